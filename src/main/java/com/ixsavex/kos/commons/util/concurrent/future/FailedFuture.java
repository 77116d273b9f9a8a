/*
 * Builds a future that gets a FAIL state in its constructor, before it has run.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.ixsavex.kos.commons.util.ReasonData;

/**
 * {@code FailedFuture} is a convenience class that fails immediately.
 * 
 */
public class FailedFuture extends FutureWork {

	/**
	 * Creates new {@code FailedFuture} with reason and no reason data.
	 * 
	 * @param name
	 *            the future name
	 * @param reason
	 *            the failure reason
	 */
	public FailedFuture(String name, String reason) {
		this(name, reason, null);
	}

	/**
	 * Creates new {@code FailedFuture} with reason and reason data.
	 * 
	 * @param name
	 *            the future name
	 * @param reason
	 *            the failure reason
	 * @param reasonData
	 *            the reason data
	 */
	public FailedFuture(String name, String reason, ReasonData reasonData) {
		super(name);
		// Run has not completed here, so fail only queues FAIL as a pending state. When run()
		// later executes, it skips START callbacks and any runnable, and FAIL becomes the end
		// state.
		fail(reason, reasonData);
	}

}
