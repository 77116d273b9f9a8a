/*
 * A one-shot timer whose deadline can move only later (push) or only earlier (pull). Each request
 * is compared against the stored monotonic deadline, and the base timer is restarted when the
 * request wins.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.KosUtil;

public class PushPullCallback extends BaseCallback {
    /**
     * Monotonic time at which the pending run is due. push and pull compare against it, and every
     * start replaces it.
     */
    private long endTime;

    /**
     * Creates callback for a push-pull callback timer.
     * @param callback The callback
     */
    public PushPullCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Starts the timer with the specified delay time.  If already started then
     * it will be reset.
     * @param delay The delay
     */
    public synchronized void start(long delay) {
        long now = KosUtil.currentMonoMs();
        this.endTime = now + delay;
        this.startTimeMono = now;
        // startTimer cancels any pending task, so start always replaces the deadline, in either
        // direction.
        this.startTimer(delay);
    }

    /**
     * Pushes out the callback timer if the given delay time is later.  If
     * not started and the allowStart flag is true, then the timer will be
     * started.
     * @param delay The delay
     * @param allowStart If true, start the timer if not started
     */
    public synchronized void push(long delay, boolean allowStart) {
        if (this.isStopped() && !allowStart) {
            return;
        }
        if (this.isStopped()) {
            this.start(delay);
        } else {
            long now = KosUtil.currentMonoMs();
            // For example, started with 500 at time 0: a push of 300 at time 100 gives 400 and is
            // ignored, while a push of 600 gives 700 and restarts the timer.
            if (now + delay > this.endTime) {
                this.start(delay);
            }
        }
    }

    /**
     * Pulls in the callback timer if the given delay time is earlier.  If
     * not started and the allowStart flag is true, then the timer will be
     * started.
     * @param delay The delay
     * @param allowStart If true, start the timer if not started
     */
    public synchronized void pull(long delay, boolean allowStart) {
        if (this.isStopped() && !allowStart) {
            return;
        }
        if (this.isStopped()) {
            this.start(delay);
        } else {
            long now = KosUtil.currentMonoMs();
            // Mirror of push. At time 100 with a deadline of 500, pull(300) moves the run to 400,
            // and pull(600) is ignored.
            if (now + delay < this.endTime) {
                this.start(delay);
            }
        }
    }
}
