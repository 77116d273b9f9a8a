/*
 * Runs Runnables in one of two ways. In a keyed queue, entries for one key run in order, on one
 * thread at a time; in the shared pool there is no per-key ordering. Callers add work, then drain
 * it by calling run on their own thread or through schedule on a worker. A draining thread claims
 * a queue by setting its lock, empties it, releases it, and removes it from the map once it is
 * empty. The map and each queue's lock field change under the map's monitor, which keeps two
 * threads from draining the same key.
 */
package com.ixsavex.kos.commons.util.concurrent;

import com.ixsavex.kos.commons.util.KosUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

/**
 * Maintains an internal list of Runnable instances for execution in a controlled
 * queue.  Runnable class instances can be added to queues and pools.
 * <p>
 * Each queue is assigned a key object instance.  A queue is removed once it
 * has been emptied.  This allows callbacks to add themselves to a given queue
 * with their implicit instance parameter.
 */
@Slf4j
public class RunnableQueues implements Runnable {
    /**
     * Keyed by caller-chosen objects through their equals and hashCode. An entry is removed when
     * its queue is found empty at release.
     */
    private Map<Object, RunQueue> queues = new ConcurrentHashMap<>();
    private LinkedBlockingDeque<Runnable> pool = new LinkedBlockingDeque<>();

    public RunnableQueues addToQueue(Object queueKey, Runnable runnable) {
        // A null value indicates that this event should be queued to the pool instead
        // of a specific queue
        if (queueKey != null) {
            synchronized (this.queues) {
                // Look for the queue in the current list.
                RunQueue queue = this.queues.get(queueKey);

                // Not found, need to create this
                if (queue == null) {
                    queue = new RunQueue(queueKey);
                    this.queues.put(queueKey, queue);
                }
                // Appending under the map monitor keeps the add from racing with run's
                // check-and-remove of an empty queue.
                queue.runnables.add(runnable);
            }
        } else {
            // This is a queue-less event, add it to the pool
            this.addToPool(runnable);
        }
        return this;
    }

    public RunnableQueues addToPool(Runnable runnable) {
        this.pool.add(runnable);
        return this;
    }

    @Override
    public void run() {
        // Keep looping while there is work to do
        while (true) {
            // Look for a queue to run
            RunQueue queue = null;
            synchronized (this.queues) {
                for (RunQueue candidate : this.queues.values()) {
                    // A queue locked by another thread is skipped; that thread also drains entries
                    // added after it claimed the queue.
                    if (candidate.lock == null) {
                        candidate.lock = Thread.currentThread();
                        queue = candidate;
                        break;
                    }
                }
            }

            // Process this queue till it is empty
            if (queue != null) {
                while (!queue.runnables.isEmpty()) {
                    try {
                        // Entries are removed before they run, so a runnable that throws is not
                        // retried. The catch lets the remaining entries still run.
                        Runnable r = queue.runnables.remove(0);
                        r.run();
                    } catch (Throwable ex) {
                        log.error("Error in queue: {}", queue, ex);
                    }
                }

                // Do cleanup for the queue
                synchronized (this.queues) {
                    queue.lock = null;
                    // Entries may have been added after the inner loop ended. Such a queue is
                    // kept, with its lock cleared, for a later pass.
                    if (queue.runnables.isEmpty()) {
                        this.queues.remove(queue.key);
                    }
                }
            }

            // Check for a pool event
            Runnable runnable = this.pool.poll();
            // At most one pool entry runs per pass, which interleaves pool work with keyed queues.
            if (runnable != null) {
                try {
                    runnable.run();
                } catch (Throwable ex) {
                    log.error("Error in pool", ex);
                }
            }

            // Loop again as long as we found a queue or pool event
            if (queue != null || !this.pool.isEmpty()) {
                continue;
            }

            // Stops once a pass found no unlocked queue and the pool is empty. Queues locked by
            // other threads are left to those threads.
            break;
        }
    }

    /**
     * This is a blocking call that will ensure that any pending queue is
     * complete before returning, unless the thread is interrupted, which keeps its flag.
     *
     * @param queueKey The key of the queue to wait for
     */
    public void waitForQueue(Object queueKey) {
        // The release runs after every entry already queued under this key. acquire therefore
        // returns only once they have all run, whether this thread or another drains them.
        Semaphore sem = new Semaphore(0);
        this.addToQueue(queueKey, () -> {
            sem.release();
        });
        this.run();
        try {
            sem.acquire();
        } catch(InterruptedException ex) {
            // The interrupt is kept, so the caller can tell that the wait ended early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Schedule this Runnable as a task.
     */
    public void schedule() {
        KosUtil.execute(this);
    }

    /**
     * This class holds information about a queue.  Queues run sequentially
     * and do not run concurrently with other threads.
     */
    private class RunQueue {
        private Object key;
        private Thread lock;
        private List<Runnable> runnables;

        /**
         * Create a new RunQueue.
         *
         * @param queueKey The key identifying this queue
         */
        RunQueue(Object queueKey) {
            // Store the key and create the list of runnables
            this.key = queueKey;
            // Synchronized because entries are appended under the map monitor, while the draining
            // thread reads and removes them without it.
            this.runnables = Collections.synchronizedList(new ArrayList<>());
        }
    }
}
