package com.ixsavex.kos.commons.util.concurrent.future;

/**
 * {@code FutureRunnable} is used to define work for a {@link FutureWork}.
 *
 */
@FunctionalInterface
public interface FutureRunnable {

	/**
	 * Executes the runnable with the specified {@link FutureWork} argument.
	 * 
	 * @param work
	 *            the work argument
	 * @throws Exception
	 *            if the runnable fails
	 */
	void run(FutureWork work) throws Exception;

}
