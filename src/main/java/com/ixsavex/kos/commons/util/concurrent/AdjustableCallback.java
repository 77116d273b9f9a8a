/*
 * Wraps a Runnable in a timer that tracks its first delay and its repeat delay separately.
 * nextDelay governs the run scheduled by start or setAbsDelay, and recurringDelay governs every
 * renewal the base class schedules after a run. Scheduling, renewal, cancellation and serialized
 * execution come from BaseCallback. This class adds setters that reschedule a live timer, and it
 * resets nextDelay to the repeat delay each time the callback fires. The rescheduling setters are
 * synchronized on the instance, the same monitor the base timer code uses.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.DayRelativeTime;
import com.ixsavex.kos.commons.util.KosUtil;

import java.util.Date;

/**
 * Schedules a callback function to be run at a later time, or at regular
 * intervals.  The timer can be started, stopped, and delay adjusted.
 */
public class AdjustableCallback extends BaseCallback {
    /**
     * The delay before the next execution of this task.
     */
    private int nextDelay;

    /**
     * Creates a non-recurring timer, which must be scheduled before running.
     * @param callback A reference to the function to run
     */
    public AdjustableCallback(Runnable callback) {
        this(false, callback);
    }

    /**
     * Creates a timer, setting whether it should be recurring, but does not
     * schedule it until start is run.
     * @param recurring If true, this is a recurring timer
     * @param callback A reference to the function to run
     */
    public AdjustableCallback(boolean recurring, Runnable callback) {
        this.recurring = recurring;
        this.callback = callback;
    }

    /**
     * Creates a timer, schedules it to run in the specified number of
     * milliseconds.
     * @param recurring If true, also repeat on this same delay interval
     * @param delay The time to wait before running the task
     * @param callback A reference to the function to run
     */
    public AdjustableCallback(boolean recurring, int delay, Runnable callback) {
        this(recurring, callback);
        this.recurringDelay = delay;
        this.nextDelay = delay;
        // Because this form schedules from the constructor, the timer is already running on return
        // with both delays equal. A later start is a no-op until the timer stops.
        this.start();
    }

    /**
     * Returns true if this callback reoccurs.
     * @return True if recurring, false if single-shot
     */
    public boolean isRecurring() {
        return recurring;
    }

    /**
     * Sets if this task recurs
     * @param recurring If true, repeats
     * @return This object
     */
    public AdjustableCallback setRecurring(boolean recurring) {
        this.recurring = recurring;
        // Updating the live flag too makes the change apply to a timer that is already scheduled.
        // With false, the pending run still happens but does not renew; with true, that run
        // schedules the next one.
        this.recurringActive = recurring;
        return this;
    }

    /**
     * Returns the time to wait for repeat executions.  Less important if not
     * recurring.  Same as getRecurringDelay();
     * @return The delay in milliseconds
     * @deprecated This should really be getRecurringDelay
     */
    @Deprecated
    public int getDelay() {
        return recurringDelay;
    }

    /**
     * Returns the time to wait for repeat executions.  Less important if not
     * recurring.
     * @return The delay in milliseconds
     */
    public int getRecurringDelay() {
        return recurringDelay;
    }

    /**
     * This is the delay start will use for its run. It equals recurringDelay once the callback has
     * fired.
     */
    public int getNextDelay() {
        return nextDelay;
    }

    /**
     * Sets both the recurring and next delay. The task will be rescheduled if it is
     * active. This corresponds to setRecurringDelay and setAbsDelay.
     * @param delay The new delay in milliseconds
     * @return This object
     */
    public synchronized AdjustableCallback setDelay(int delay) {
        // Clamped to at least 1 ms, so 0 or -5 both become 1.
        this.recurringDelay = Math.max(delay, 1);
        this.nextDelay = this.recurringDelay;
        if (this.isRunning()) {
            // Keeps the time already waited. Started 400 ms ago with a new delay of 1000, the run
            // is rescheduled 600 ms out. With a new delay of 300 the result is negative and is
            // clamped to 1 ms, so it fires almost at once.
            long newDelay = Math.max(this.recurringDelay - (KosUtil.currentMonoMs() - this.startTimeMono), 1);
            this.startTimer(newDelay);
        }
        return this;
    }

    /**
     * Sets the recurring delay in the specified number of milliseconds.  Setting
     * this does not affect the current state.  It will be used if the task
     * is recurring.
     * @param delay The new delay in milliseconds
     * @return This object
     */
    public AdjustableCallback setRecurringDelay(int delay) {
        // Does not reschedule: a pending run keeps its time, and renewals after it use the new
        // value. Unlike setDelay, the value is not clamped here.
        this.recurringDelay = delay;
        return this;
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
    public AdjustableCallback setMinVariance(double minVariance) {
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
    public AdjustableCallback setMaxVariance(double maxVariance) {
        this.maxVariance = maxVariance;
        return this;
    }

    /**
     * Sets the next execution of the task to occur in the specified delay from
     * now.  Setting this does not affect the repeating delay.  The next scheduled
     * execution will be at this delay, and following executions after that
     * will be on the repeating delay.
     * @param delay The new delay in milliseconds, values less than 1 become 1
     * @return This object
     */
    public synchronized AdjustableCallback setAbsDelay(int delay) {
        // Unlike setDelay, the new wait counts from now rather than from startTimeMono, and
        // recurringDelay is left unchanged.
        this.nextDelay = delay;

        // Set the timer, if this timer is currently running
        if (this.isRunning()) {
            this.startTimer(delay);
        }
        return this;
    }

    /**
     * Sets the reoccuring delay to 24 hours, then sets the next occurrence
     * to the given number of seconds relative to midnight.  See the
     * DayRelativeTime utility for more information.
     * @param secFromMidnight Seconds from midnight to schedule callback
     * @return This object
     */
    public synchronized AdjustableCallback setDayRelative(int secFromMidnight) {
        // 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int.
        this.recurringDelay = 24 * 3600 * 1000;
        // Goes through setAbsDelay, so a running timer is rescheduled immediately, while a stopped
        // one still needs start.
        this.setAbsDelay((int) DayRelativeTime.getNextOccurrenceMs(secFromMidnight));
        return this;
    }

    /**
     * Starts the timer if it is stopped.  The timer will use the delays
     * specified by the setDelay method.
     * @return This object
     */
    public synchronized AdjustableCallback start() {
        // Only a stopped timer is scheduled, so calling start twice does not push the pending run
        // back.
        if (this.isStopped()) {
            // Copies the configured recurring flag into the live flag, undoing the clear done by
            // stop or cancel.
            this.recurringActive = recurring;
            this.startTimeMono = KosUtil.currentMonoMs();
            this.startTimer(this.nextDelay);
        }
        return this;
    }

    public AdjustableCallback stop() {
        // cancel also clears recurringActive, so a fire in progress does not schedule another run.
        this.cancel();
        return this;
    }

    /**
     * Sets a timer for the specified time.  This is a convenience method
     * for setting the delay of the timer to match the given date.  A single
     * event is created.
     * @param date The target date
     * @return True if the task was scheduled, false if it happens in the past
     */
    public boolean setDate(Date date) {
        boolean ret = false;
        if (date != null) {
            // Measured against the wall clock. The timer itself then counts monotonic time, so
            // later clock changes do not move the run.
            long delta = date.getTime() - System.currentTimeMillis();
            // A null date, or one not strictly in the future, schedules nothing and returns false.
            // A date 5000 ms ahead gives a next delay of 5000.
            if (delta > 0) {
                // If the timer is already running, setAbsDelay reschedules it and the following
                // start does nothing. If it is stopped, start schedules it with the new next
                // delay.
                this.setAbsDelay((int) delta);
                this.start();
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Runs before the base class renews the timer, so both a recurring renewal and any later start
     * use recurringDelay.
     */
    @Override
    protected void runCallback(boolean block) {
        // Following executions use the recurring delay
        this.nextDelay = this.recurringDelay;
        super.runCallback(block);
    }
}
