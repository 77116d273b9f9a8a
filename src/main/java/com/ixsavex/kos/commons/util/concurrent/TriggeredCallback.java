/*
 * Debounces events. The first trigger on a stopped timer schedules one run after recurringDelay,
 * and triggers that arrive while that run is pending are absorbed into it. Nothing here sets
 * recurringActive, so the base class does not renew the timer after it fires, and the next trigger
 * opens a new window.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.KosUtil;

/**
 * Executes a callback at a set delay after being triggered.  Further
 * triggers have no effect while the timer is running.
 */
public class TriggeredCallback extends BaseCallback {
    /**
     * Creates a triggered callback having a 100 ms trigger.
     * @param callback The callback
     */
    public TriggeredCallback(Runnable callback) {
        // A 100 ms window.
        this(100, callback);
    }

    /**
     * Creates a callback having the given trigger delay.
     * @param delay The delay in milliseconds
     * @param callback The callback
     */
    public TriggeredCallback(int delay, Runnable callback) {
        // Stored in recurringDelay, which trigger passes to startTimer.
        this.recurringDelay = delay;
        this.callback = callback;
    }

    /**
     * Returns the trigger delay in milliseconds.
     * @return Delay time
     */
    public int getDelay() {
        return this.recurringDelay;
    }

    /**
     * Sets the time before running the callback when triggered.
     * @param delay The delay in milliseconds
     */
    public synchronized void setDelay(int delay) {
        this.recurringDelay = delay;
        // An idle timer just keeps the new value for its next trigger.
        if (this.isRunning()) {
            // Cancel the timer
            this.timer.cancel(false);

            // Keeps the time already waited. Triggered 30 ms ago, a new delay of 100 fires in 70
            // ms, and a new delay of 20 fires after 1 ms.
            long newDelay = Math.max(delay - (KosUtil.currentMonoMs() - this.startTimeMono), 1);
            this.startTimer(newDelay);
        }
    }

    /**
     * Get the minimum variance for timer delays.  See setMinVariance.
     * @return Variance
     */
    public double getMinVariance() {
        return minVariance;
    }

    /**
     * Sets the lower factor applied to the delay.  The actual delay is chosen
     * randomly between the minimum and maximum factors times the delay.
     * @param minVariance Minimum variance
     * @return This object
     */
    public TriggeredCallback setMinVariance(double minVariance) {
        // Takes effect at the next trigger; a pending run keeps its delay.
        this.minVariance = minVariance;
        return this;
    }

    /**
     * Get the maximum variance for timer delays.  See setMaxVariance.
     * @return Variance
     */
    public double getMaxVariance() {
        return maxVariance;
    }

    /**
     * Sets the upper factor applied to the delay.  The actual delay is chosen
     * randomly between the minimum and maximum factors times the delay.
     * @param maxVariance Maximum variance
     * @return This object
     */
    public TriggeredCallback setMaxVariance(double maxVariance) {
        this.maxVariance = maxVariance;
        return this;
    }

    /**
     * Triggers the task.    This will start the task if it is stopped.
     */
    public synchronized void trigger() {
        // Only a stopped timer starts, so a burst of triggers within the delay produces one run,
        // timed from the first trigger.
        if (this.isStopped()) {
            // Update the start time for a new task execution
            this.startTimeMono = KosUtil.currentMonoMs();

            // Run a timer posting an event
            this.startTimer(this.recurringDelay);
        }
    }
}
