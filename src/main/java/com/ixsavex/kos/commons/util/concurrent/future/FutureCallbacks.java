/*
 * Keeps an ordered list of named callbacks for one FutureWork, each tied to a single FutureEvent.
 * Each registration goes to the end or the front of the list and is recorded as a trace event on
 * the owning future. FutureWork fires the callbacks by event, once when its run starts and again
 * as it reaches an end state. Removal is by name and drops every entry with that name.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceCallbackEvent;

import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * {@code FutureCallbacks} is used to store and manage callbacks associated with
 * a {@link FutureWork}.
 *
 */
@Slf4j
class FutureCallbacks {

	/**
	 * Internal callback object record
	 */
	private record Info(String name, FutureEvent event, FutureRunnable callback) {
	}

	// the future work
	private final FutureWork future;

	// the callbacks
	private final List<Info> callbacks = new LinkedList<>();

	/**
	 * Creates new futures callbacks.
	 * 
	 * @param future
	 *           the associated future work
	 */
	protected FutureCallbacks(FutureWork future) {
		this.future = future;
	}

	/**
	 * Appends callback with specified name.
	 *
	 * @param name
	 *           the name
	 * @param event
	 *           the event
	 * @param callback
	 *           the callback runner
	 */
	void append(String name, FutureEvent event, FutureRunnable callback) {
		callbacks.add(new Info(name, event, callback));
		future.add(new FutureTraceCallbackEvent("appendCallback", event, name));
	}

	/**
	 * Prepends callback with specified name.
	 *
	 * @param name
	 *           the name
	 * @param event
	 *           the event
	 * @param callback
	 *           the callback runner
	 */
	void prepend(String name, FutureEvent event, FutureRunnable callback) {
		// A prepended callback goes ahead of all earlier entries, so it runs first among the
		// callbacks for the same event.
		callbacks.add(0, new Info(name, event, callback));
		future.add(new FutureTraceCallbackEvent("prependCallback", event, name));
	}

	/**
	 * Removes callback with specified name.
	 * 
	 * @param name
	 *           the name
	 */
	void remove(String name) {
		// Removes every entry with a matching name, so duplicates go together. The name must be
		// non-null because equals is called on it.
		callbacks.removeIf((info) -> name.equals(info.name));
	}

	/**
	 * Executes callbacks associated with the specified event in order of
	 * addition.
	 * 
	 * @param event
	 *           the event
	 * @param work
	 *           the work to pass to the callback
	 * @return {@code true} if no exceptions were caught during execution,
	 *         otherwise {@code false}
	 */
	protected boolean fireCallbacks(FutureEvent event, FutureWork work) {
		boolean res = true;
		// go through callbacks
		for (Info info : callbacks) {
			// only execute if correct event
			if (info.event() == event) {
				// Each callback runs inside its own try, so one that throws is traced and logged
				// and the rest still run. For example, with three START callbacks where the second
				// throws, all three run and the method returns false.
				try {

					future.add(new FutureTraceCallbackEvent("callback", event, info.name));

					// execute the callback
					info.callback().run(work);

				} catch (Exception ex) {
					// callback threw exception
					future.add(new FutureTraceCallbackEvent("callback", event, info.name, ex));
					// log error
					log.error("Exception in callback for event: {} in work: {}", event, work, ex);
					res = false;
				}
			}
		}
		// FutureWork.run aborts the work with REASON_errStartCallbackFailed when this returns
		// false for START. For end-state events the result is not used.
		return res;
	}
}
