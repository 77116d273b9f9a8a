/*
 * Defines the four end states a FutureWork can take, each paired with the FutureEvent that fires
 * the matching callbacks when the state is reached. The predicates group the states: done is
 * success or fail, terminate is cancel or abort, and unsuccessful is fail or abort. So abort
 * counts as both terminate and unsuccessful.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * {@code FutureState} is used to define state for a {@link FutureWork}.
 *
 */
@AllArgsConstructor
@ToString
public enum FutureState {
	/** Success state */
	SUCCESS(FutureEvent.SUCCESS),
	/** Fail state */
	FAIL(FutureEvent.FAIL),
	/** Cancel state */
	CANCEL(FutureEvent.CANCEL),
	/** Abort state */
	ABORT(FutureEvent.ABORT);

	/**
	 * The event that reachedEndState fires first for this state. The grouped DONE or TERMINATE
	 * event follows, then COMPLETE and FINISHED.
	 */
	@Getter
	private final FutureEvent futureEvent;

	/**
	 * Indicates if this state is success.
	 * 
	 * @return {@code true} if success, otherwise {@code false}
	 */
	public boolean isSuccess() {

		return this == SUCCESS;
	}

	/**
	 * Indicates if this state is fail.
	 * 
	 * @return {@code true} if fail, otherwise {@code false}
	 */
	public boolean isFail() {

		return this == FAIL;
	}

	/**
	 * Indicates if this state is cancel.
	 * 
	 * @return {@code true} if cancel, otherwise {@code false}
	 */
	public boolean isCancel() {

		return this == CANCEL;
	}

	/**
	 * Indicates if this state is abort.
	 * 
	 * @return {@code true} if abort, otherwise {@code false}
	 */
	public boolean isAbort() {

		return this == ABORT;
	}

	/**
	 * Indicates if this state is done, includes both success and fail.
	 * 
	 * @return {@code true} if done, otherwise {@code false}
	 */
	public boolean isDone() {

		return isSuccess() || isFail();
	}

	/**
	 * Indicates if this state is terminate, includes both cancel and
	 * abort.
	 * 
	 * @return {@code true} if terminate, otherwise {@code false}
	 */
	public boolean isTerminate() {

		return isCancel() || isAbort();
	}

	/**
	 * Indicates if this state is unsuccessful, includes both fail and
	 * abort.
	 * 
	 * @return {@code true} if fail or abort, otherwise {@code false}
	 */
	public boolean isUnsuccess() {

		// Cancel is left out, so a cancelled future is neither done nor unsuccessful.
		return isFail() || isAbort();
	}
}
