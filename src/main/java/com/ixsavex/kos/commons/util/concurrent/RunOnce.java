/*
 * Keeps calling a callback that reports its own completion until it returns true; after that, run
 * and execute do nothing until reset. Each invocation goes onto a RunnableQueues queue keyed by
 * this instance, so calls from several threads run the callback one at a time. The done flag is
 * checked again just before each run.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.KosUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a callback a single time.  The callback provided should return true when
 * it is completed, and the callback will not be called again if it does.
 */
@Slf4j
public class RunOnce {
    private RunnableQueues queues;
    private RunOnceCallback callback;
    /**
     * Set only after the callback returns true, and guarded by the instance monitor.
     */
    private boolean done;

    /**
     * Callback function for the run once system.
     */
    public interface RunOnceCallback {
        /**
         * Run the callback.
         * @return True if the callback is completed, false if it must be
         * called again later.
         */
        public boolean run();
    }

    /**
     * Initialize a run-once callback.
     *
     * @param callback The callback to run until it reports completion
     */
    public RunOnce(RunOnceCallback callback) {
        this.callback = callback;
        this.queues = new RunnableQueues();
    }

    /**
     * Queues the callback if it is not already done.
     */
    private boolean queueCallback() {
        synchronized (this) {
            if (!this.done) {
                this.queues.addToQueue(this, () -> this.runCallback());
            }
            // Reports whether a run was queued, so callers skip draining once the callback is
            // done.
            return !this.done;
        }
    }

    /**
     * Runs the callback on the current thread
     */
    public void run() {
        if (this.queueCallback()) {
            queues.run();
        }
    }

    /**
     * Runs the callback on an executor if not already done
     */
    public void execute() {
        if (this.queueCallback()) {
            // The queue object itself is the Runnable handed to the worker pool, which drains it
            // on that thread.
            KosUtil.execute(this.queues);
        }
    }

    /**
     * Resets the done flag, allowing the callback to run again.
     *
     * Note: Use caution if multiple threads are involved.
     */
    public void reset() {
        synchronized (this) {
            this.done = false;
        }
    }

    /**
     * Gets the done flag
     */
    public boolean isDone() {
        synchronized (this) {
            return this.done;
        }
    }

    /**
     * Runs the underlying callback if not already done
     */
    private void runCallback() {
        // Check if already done
        synchronized (this) {
            // Checked again because an earlier queued invocation may have completed between
            // queueing and now.
            if (this.done) {
                return;
            }
        }

        try {
            // Run the callback, setting the done flag if needed
            boolean res = this.callback.run();
            if (res) {
                synchronized (this) {
                    this.done = true;
                }
            }
        } catch (Exception ex) {
            // A throw leaves done false, so the next run or execute tries again.
            log.error("Failed to run callback", ex);
        }
    }
}
