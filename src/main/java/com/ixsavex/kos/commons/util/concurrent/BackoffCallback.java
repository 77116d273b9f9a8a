/*
 * Reruns a callback repeatedly with a growing gap between runs, taking each delay from a Backoff
 * helper instead of a fixed interval. start clears the backoff and schedules the first run. Every
 * run then passes through BaseCallback.runCallback, which calls the overridden startTimer; that
 * method asks the backoff for the next delay and then advances it.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.Backoff;
import com.ixsavex.kos.commons.util.BackoffConfig;
import com.ixsavex.kos.commons.util.KosUtil;

import lombok.Getter;

/**
 * Creates a recurring callback that will exponentially back off its execution
 * time if it is repeatedly called.
 */
public class BackoffCallback extends BaseCallback {
    /** The backoff assistant for processing the delay exponentially */
    @Getter
    private Backoff backoff;

    /**
     * Creates a backoff callback with a standard backoff configuration.  The
     * timer will not be started until the start method is run.
     * @param callback The target to be run
     */
    public BackoffCallback(Runnable callback) {
        // Passes the null config straight to the Backoff constructor.
        this(null, callback);
    }

    /**
     * Creates a backoff callback with the specified backoff configuration.  The
     * timer will not be started until the start method is run.
     * @param config The configuration
     * @param callback The target to be run
     */
    public BackoffCallback(BackoffConfig config, Runnable callback) {
        this.callback = callback;
        this.recurring = true;
        this.backoff = new Backoff(config);
    }

    /**
     * Gets the backoff configuration the backoff assistant uses to process
     * its exponential backoff.
     * @return The configuration
     */
    public BackoffConfig getConfig() {
        return this.backoff.getConfig();
    }

    /**
     * Sets the backoff configuration the backoff assistant uses to process
     * its exponential backoff.
     * @param config The configuration
     */
    public void setConfig(BackoffConfig config) {
        this.backoff.setConfig(config);
    }

    /**
     * Starts the callback if it is stopped.
     */
    public synchronized void start() {
        // Only a stopped callback is started: the backoff is cleared and the first run scheduled,
        // so calling start again does not push a pending run back.
        if (this.isStopped()) {
            this.backoff.clear();
            this.recurringActive = true;
            this.startTimeMono = KosUtil.currentMonoMs();
            // The 0 is ignored, because startTimer always takes its delay from the backoff.
            this.startTimer(0);
        }
    }

    /**
     * Stops the callback if it is running.
     */
    public void stop() {
        this.cancel();
    }

    @Override
    protected void startTimer(long delayMs) {
        this._cancel();
        // Replaces the requested delay, including the recurringDelay passed on renewal. The gap is
        // read and then incremented on every schedule, so each renewal waits longer than the last.
        delayMs = this.backoff.getDelay();
        this.backoff.inc();

        // Create new task
        this.timer = KosUtil.getScheduler().scheduleCallback(() -> this.runCallback(false), delayMs,
                this.minVariance, this.maxVariance);
    }
}
