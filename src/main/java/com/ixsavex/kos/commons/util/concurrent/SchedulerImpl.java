/*
 * Implements Scheduler with two JDK pools. A fixed worker pool takes immediate tasks, and a
 * ScheduledThreadPoolExecutor takes delayed and periodic ones; NamedThreadFactory names the
 * threads of both. The one-shot delayed calls all funnel into the two-argument scheduleCallback,
 * which enforces a minimum of 1 ms. The jittered form computes a random delay first, and the Date
 * forms convert the date to a delay from now. shutdown stops both pools.
 */
package com.ixsavex.kos.commons.util.concurrent;

import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public class SchedulerImpl implements Scheduler {
    /**
     * Floors for the constructor arguments. Asking for 2 workers and 1 scheduled thread yields 10
     * and 4.
     */
    private static final int MIN_REGULAR_THREADS = 10;
    private static final int MIN_SCHEDULED_THREADS = 4;

    private ExecutorService workerPool;
    private ScheduledThreadPoolExecutor scheduledPool;
    /**
     * Source of the random fraction for the variance overload.
     */
    private SecureRandom random;

    /**
     * Creates a new scheduler.
     * @param threadPoolSize The number of threads in the thread pool
     * @param scheduledPoolSize The number of threads in the scheduler thread pool
     */
    public SchedulerImpl(int threadPoolSize, int scheduledPoolSize) {
        // Adjust thread pool sizes
        threadPoolSize = Math.max(threadPoolSize, MIN_REGULAR_THREADS);
        scheduledPoolSize = Math.max(scheduledPoolSize, MIN_SCHEDULED_THREADS);

        this.random = new SecureRandom();
        this.workerPool = Executors.newFixedThreadPool(threadPoolSize,
                new NamedThreadFactory("Scheduler::worker"));
        // The cast lets getScheduledThreadPool expose the concrete executor type.
        this.scheduledPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(scheduledPoolSize,
                new NamedThreadFactory("Scheduler::scheduled"));
    }

    @Override
    public void shutdown() throws Exception {
        // shutdownNow interrupts running tasks and discards queued ones without waiting for them
        // to finish.
        this.scheduledPool.shutdownNow();
        this.workerPool.shutdownNow();
    }

    @Override
    public Thread startThread(String name, boolean daemon, Runnable runnable) {
        // A standalone thread outside both pools, started before this method returns.
        Thread t = new Thread(runnable);
        t.setName(name);
        t.setDaemon(daemon);
        t.start();
        return t;
    }

    @Override
    public void execute(Runnable command) {
        // Add this task to the thread pool.
        workerPool.execute(command);
    }

    /**
     * Zero or negative delays become 1 ms. The jittered and Date one-shot overloads both end here.
     */
    @Override
    public ScheduledFuture<?> scheduleCallback(Runnable command, long delay) {
        // Schedule this request
        return this.scheduledPool.schedule(command, delay > 0 ? delay : 1,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleCallback(Runnable command, long delay, double min, double max) {
        // If max is below min, max is raised to min, collapsing the range to a fixed factor.
        max = Math.max(min, max);
        // Computes delay × (min + (max − min) × r), with r in [0, 1), then truncates. Delay 1000
        // with min 0.8 and max 1.2 gives 800 up to just under 1200; min = max = 1 gives exactly
        // 1000.
        long actualDelay = (long) ((min * delay) + ((max - min) * delay * this.random.nextDouble()));
        return this.scheduleCallback(command, actualDelay);
    }

    @Override
    public ScheduledFuture<?> scheduleCallback(Runnable command, Date date) {
        // dateDelay throws for a null or past date instead of scheduling.
        return this.scheduleCallback(command, dateDelay(date));
    }

    @Override
    public ScheduledFuture<?> scheduleCallbackAtFixedRate(Runnable command, long initialDelay, long period) {
        return this.scheduledPool.scheduleAtFixedRate(command,
                initialDelay, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleCallbackAtFixedRate(Runnable command, Date date, long period) {
        // Here the date delay goes straight to the pool, without the 1 ms floor.
        // ScheduledThreadPoolExecutor rejects a period that is not positive.
        return this.scheduledPool.scheduleAtFixedRate(command,
                dateDelay(date), period, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleCallbackWithFixedDelay(Runnable command, long initialDelay, long delay) {
        return this.scheduledPool.scheduleWithFixedDelay(command,
                initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    @SneakyThrows
    public void sleep(long msec) {
        // SneakyThrows lets InterruptedException escape without being declared.
        Thread.sleep(msec);
    }

    @Override
    public ExecutorService getWorkerThreadPool() {
        return this.workerPool;
    }

    @Override
    public ScheduledThreadPoolExecutor getScheduledThreadPool() {
        return this.scheduledPool;
    }

    @Override
    public ThreadFactory getNamedThreadFactory(String name) {
        return new NamedThreadFactory(name);
    }

    /**
     * Creates a scheduled time based on a date time.
     * @param date The date
     * @return The delay
     */
    private static long dateDelay(Date date) {
        // Starting at -1 sends a null date into the past-date check. A date exactly now yields 0.
        long ms = -1;
        if (date != null) {
            ms = date.getTime() - System.currentTimeMillis();
        }
        if (ms < 0) {
            throw new RuntimeException("Can't schedule because date is in the past: " + date);
        }
        return ms;
    }

    /**
     * Creates a named thread factory.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count;

        public NamedThreadFactory(String name) {
            this.name = name;
            this.count = new AtomicInteger();
        }
        @Override
        public Thread newThread(Runnable runnable) {
            // The default factory supplies the thread group, non-daemon status and normal
            // priority.
            Thread thread = Executors.defaultThreadFactory().newThread(runnable);
            // Numbers threads in creation order from 0, for example Scheduler::worker-0 and then
            // Scheduler::worker-1.
            thread.setName(this.name + "-" + this.count.getAndAdd(1));
            return thread;
        }
    }
}
