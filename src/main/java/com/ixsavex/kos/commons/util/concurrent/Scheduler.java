package com.ixsavex.kos.commons.util.concurrent;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Provides central functionality to system threading, including a thread pool
 * and task scheduling capabilities.
 */
public interface Scheduler {
    /**
     * Shutsdown the scheduler, which attempts to stop all in-flight tasks and
     * prepares the scheduler to be shutdown.
     * @throws Exception If shutting down fails
     */
    void shutdown() throws Exception;

    /**
     * Starts a unique thread with the given name.
     * @param name The name of the thread
     * @param daemon True if this thread is a daemon thread
     * @param runnable The code to run
     * @return A reference to the created thread
     */
    Thread startThread(String name, boolean daemon, Runnable runnable);

    /**
     * Adds a new task to the thread pool.
     * @param command The function to execute
     */
    void execute(Runnable command);

    /**
     * Adds a new task to the thread pool to be run after the specified delay.
     * @param command The function to execute
     * @param delay The delay in milliseconds
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallback(Runnable command, long delay);

    /**
     * Adds a new task to the thread pool to be run after the specified delay.
     * The time actually waited is randomly selected between the min and max
     * factors times the delay.
     * @param command The function to execute
     * @param delay The delay in milliseconds
     * @param min The lower factor applied to the delay
     * @param max The upper factor applied to the delay
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallback(Runnable command, long delay, double min, double max);

    /**
     * Adds a new task to the thread pool to be run at the specified date/time.
     * @param command The function to execute
     * @param date The time when the task is to be executed
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallback(Runnable command, Date date);

    /**
     * Schedules a command to run at fixed intervals.  This is not the same as
     * a recurring task.  For more information on the difference, read the
     * JavaDoc associated with the ScheduledThreadPoolExecutor.
     * @param command The function to execute
     * @param initialDelay The initial delay before the task is run.
     * @param period The fixed repeat time.
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallbackAtFixedRate(Runnable command, long initialDelay, long period);

    /**
     * Schedules a command to run at fixed intervals.  This is not the same as
     * a recurring task.  For more information on the difference, read the
     * JavaDoc associated with the ScheduledThreadPoolExecutor.
     * @param command The function to execute
     * @param date The time when the task is to be executed
     * @param period The fixed repeat time.
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallbackAtFixedRate(Runnable command, Date date, long period);

    /**
     * Schedules a command to run at fixed delays.  This is not the same as
     * a recurring task.  For more information on the difference, read the
     * JavaDoc associated with the ScheduledThreadPoolExecutor.
     * @param command The function to execute
     * @param initialDelay The initial delay before the task is run.
     * @param delay The fixed repeat delay.
     * @return Reference to the future
     */
    ScheduledFuture<?> scheduleCallbackWithFixedDelay(Runnable command, long initialDelay, long delay);

    /**
     * Thread sleeps up to the specified number of milliseconds.
     * @param msec The time to sleep in milliseconds
     */
    void sleep(long msec);

    /**
     * Returns a reference to the worker thread pool.
     * @return The Executor service
     */
    ExecutorService getWorkerThreadPool();

    /**
     * Returns a reference to the scheduled thread pool.
     * @return The ScheduledThreadPoolExecutor
     */
    ScheduledThreadPoolExecutor getScheduledThreadPool();

    /**
     * Creates a new Thread factory with the provided name.
     * @param name The base name of the created threads
     * @return The thread factory
     */
    ThreadFactory getNamedThreadFactory(String name);
}
