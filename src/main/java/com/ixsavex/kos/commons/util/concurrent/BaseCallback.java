/*
 * Schedules a Runnable on the shared KOS scheduler. When the timer fires, it optionally renews the
 * timer and then runs the Runnable through a RunnableQueues queue keyed by this instance. Renewal
 * happens before the callback runs, so the next delay is measured from the start of a run. The
 * queue keeps runs of one instance from executing at the same time on different threads. timer,
 * recurringActive and startTimeMono are shared between the scheduling and firing threads and are
 * changed under the instance monitor. Subclasses set the callback, delays and flags, then call
 * startTimer, cancel or force.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.KosUtil;

import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * Base class for various types of timer implementations.  A callback function
 * can be scheduled to run after an amount of time has elapsed.  This does not
 * provide accurate time synchronization with the system clock because an
 * offset of the specified delay from the current time is used.
 * <p>
 * Callback instances can be set to recurring, which causes them to run again
 * after the specified delay has expired.  If a callback is scheduled for repeat
 * execution, and the callback takes a while to execute, an immediate
 * recall will occur on the next event loop.  The next execution might actually
 * occur almost immediately.
 */
@Slf4j
public abstract class BaseCallback {
    /**
     * The function to run the next time this callback's timer expires.
     */
    protected Runnable callback;

    /**
     * Holds the scheduled task, or null if nothing is scheduled.
     */
    protected ScheduledFuture<?> timer;

    /**
     * The timestamp when the timer was started.
     */
    protected long startTimeMono;

    /**
     * The number of milliseconds between repeat callbacks.
     */
    protected int recurringDelay;

    /**
     * Specifies if the callback should be renewed at the end of its execution.
     */
    protected boolean recurring;

    /**
     * Tracks if the recurring prop being true.  This allows a callback that is
     * currently running to be stopped.
     */
    protected boolean recurringActive;

    /**
     * The lower factor applied to the delay times.  The actual delay is chosen
     * randomly between this factor and maxVariance times the delay.
     */
    protected double minVariance = 1;

    /**
     * The upper factor applied to the delay times.  The actual delay is chosen
     * randomly between minVariance and this factor times the delay.
     */
    protected double maxVariance = 1;

    /**
     * Used to queue up notified or forced callbacks.
     */
    private final RunnableQueues runnableQueues = new RunnableQueues();

    /**
     * Creates a base callback instance.
     */
    BaseCallback() {
    }

    /**
     * Gets the callback this timer executes.
     * @return The callback.
     */
    public Runnable getCallback() {
        return this.callback;
    }

    /**
     * Returns true if the timer is currently running.
     * @return True if running, false if needs to be started.
     */
    public synchronized boolean isRunning() {
        // A task that has already run or been cancelled counts as stopped even if timer is not
        // null. A non-recurring timer sets timer to null once it fires.
        return this.timer != null && !this.timer.isDone();
    }

    /**
     * Returns the opposite of isRunning.
     * @return True if the timer is stopped
     */
    public boolean isStopped() {
        return !this.isRunning();
    }

    /**
     * Stops the timer if it is running or deactivates it if currently running.
     * This will also prevent recurring flagged timers from continuing to restart.
     * @return True if the timer was stopped, false if it was already stopped.
     */
    public synchronized boolean cancel() {
        // The live flag is cleared under the same monitor runCallback uses for renewal. A fire
        // that has not yet reached its renewal step will therefore not schedule another run, and a
        // renewal already made is cancelled by _cancel.
        this.recurringActive = false;
        return this._cancel();
    }

    /**
     * Cancels the timer if running.
     * @return True if the timer was running and then canceled.
     */
    protected synchronized boolean _cancel() {
        if (this.isRunning()) {
            // Cancel the task using the "don't interrupt" option
            this.timer.cancel(false);
            // Nulling the reference lets isRunning report stopped without asking the cancelled
            // future.
            this.timer = null;

            // Indicate a successful cancel
            return true;
        } else {
            // Indicate that the timer was already stopped
            return false;
        }
    }

    /**
     * Flushes the timer if it has any scheduled flushable operations.
     * This runs the callback on an available KOS thread, that way
     * it returns immediately.  The invocation of the callback will occur at the
     * next opportunity.
     * @return True if the timer was running and now stopped, false if it was
     * not running and no action was taken.
     */
    public synchronized boolean flush() {
        // Only a pending timer is flushed. A stopped one is left alone and false is returned.
        boolean ran = this.isRunning();
        if (ran) {
            // Cancel the task and run it
            this.force();
        }
        return ran;
    }

    /**
     * Inline results in the callback function being run immediately.  The
     * invocation of the callback will occur immediately.
     * @return True if the timer was running and now ran, false if it was not
     * running and no action was taken.
     */
    public boolean flushInline() {
        // Not synchronized here. forceInline waits for the callback, and the instance monitor is
        // not held while it does.
        boolean ran = this.isRunning();
        if (ran) {
            // Cancel the task and run it
            this.forceInline();
        }
        return ran;
    }

    /**
     * Flushes the timer.  This runs the callback on an available KOS thread, that
     * way it returns immediately.
     */
    public synchronized void force() {
        // Cancelling first prevents a second run from the old timer. runCallback then renews the
        // timer if recurringActive is set, so a recurring callback restarts its full delay from
        // now.
        this._cancel();
        // Returns at once, and the callback runs on a KOS worker thread.
        KosUtil.execute(() -> {
            this.runCallback(false);
        });
    }

    /**
     * Inline results in the callback function being run immediately.  The
     * invocation of the callback will occur immediately.
     */
    public void forceInline() {
        // Runs on the caller's thread and returns only after the callback, and anything queued
        // before it for this instance, has finished.
        this._cancel();
        this.runCallback(true);
    }

    /**
     * Starts the timer for the specified number of milliseconds.  Any
     * previously running task is cancelled.
     * @param delayMs Time to wait for callback execution.
     */
    protected synchronized void startTimer(long delayMs) {
        // Cancel the timer, if running
        this._cancel();

        // Start the timer
        this.timer = KosUtil.getScheduler().scheduleCallback(() -> {
            // Run the callback method, which will renew the timer if needed
            this.runCallback(false);
        }, delayMs, minVariance, maxVariance);
    }

    /**
     * This is called once the timer delay expires.  It starts a new timer using
     * the current delay if this timer recurs.
     * @param block True to wait until the callback queue has been processed.
     */
    protected void runCallback(boolean block) {
        // The renewal decision and the new timer are made under the monitor, so they cannot
        // interleave with cancel or startTimer from another thread.
        synchronized (this) {
            // Renew timer if we're a recurring timer
            if (this.recurringActive) {
                // Reset callback for a new future execution
                this.startTimeMono = KosUtil.currentMonoMs();

                // Run callback after the specified recurring delay
                this.startTimer(this.recurringDelay);
            } else {
                // Non-recurring timer is no longer scheduled
                this.timer = null;
            }
        }

        // Queue the runnable
        this.runnableQueues.addToQueue(this, this::performCallback);

        // If inline is specified, block until this queue is emptied
        if (block) {
            // waitForQueue appends a marker after the callback and blocks until the marker runs,
            // even if another thread is draining this instance's queue.
            this.runnableQueues.waitForQueue(this);
        } else {
            // If another thread is already draining this instance's queue, this call skips it and
            // that thread runs the new entry. Two runs of one instance therefore never overlap.
            this.runnableQueues.run();
        }
    }

    /**
     * Runs the callback function and catches exceptions.
     */
    private void performCallback() {
        try {
            // Exceptions are logged and swallowed, so the queue keeps draining and a recurring
            // timer keeps the renewal it already made. Errors reach RunnableQueues, which logs
            // them.
            this.callback.run();
        } catch (Exception ex) {
            log.error("Callback failed", ex);
        }
    }

    /**
     * Returns the number of milliseconds the timer has run thus far.  If the
     * timer is stopped this will return -1 instead.
     * @return Wait time or -1.
     */
    public long getWaitTime() {
        // Time since the last start or renewal, on the monotonic clock. For example, started at
        // 10,000 ms and read at 10,250 gives 250.
        return this.isStopped() ? -1 : KosUtil.currentMonoMs() - this.startTimeMono;
    }
}
