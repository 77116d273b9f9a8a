package com.ixsavex.kos.commons.util.concurrent.future;

/**
 * Future lifecycle event.
 *
 */
public enum FutureEvent {
	/** Future start */
	START,
	/** Future success */
	SUCCESS,
	/** Future fail */
	FAIL,
	/** Future cancel */
	CANCEL,
	/** Future abort */
	ABORT,
	/** Future done (success or fail) */
	DONE,
	/** Future terminate (cancel or abort) */
	TERMINATE,
	/** Future complete (done or terminate) */
	COMPLETE,
	/** Future finished (success, fail, cancel or abort) */
	FINISHED,
	/** Future interrupted */
	INTERRUPT
}
