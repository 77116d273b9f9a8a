/*
 * Builds a future whose runnable turns on interruption, sleeps the given number of milliseconds
 * through KosUtil.sleep and then succeeds. The delay is also the estimated time, so progress and
 * remaining time follow the sleep.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.ixsavex.kos.commons.util.KosUtil;

/**
 * {@code DelayFuture} is a convenience class that delays for a specified amount
 * of time and then is done. Can only delay up to {@code
 * Integer.MAX_VALUE} milliseconds.
 * 
 */
public class DelayFuture extends FutureWork {

	/**
	 * Creates new {@code DelayFuture}.
	 * 
	 * @param name
	 *            the name of the future
	 * @param delayMs
	 *            the delay duration in milliseconds
	 */
	public DelayFuture(String name, int delayMs) {
		super(name, f -> {
			// Turning interruption on first means a state already pending throws
			// InterruptedException here, before the sleep starts. A state set later from another
			// thread interrupts this thread.
			f.setInterruptable(true);
			KosUtil.sleep(delayMs);
			f.success();
		});
		setEstimatedTimeMs(delayMs);
	}

}
