/*
 * Times the callback helpers against real clocks with short sleeps, counting runs in a shared
 * counter: backoff-driven, fixed-rate, movable, triggered, retry-until-done and queued callbacks.
 * Each test checks how many runs land in a window and that stopping ends them.
 */
package com.ixsavex.kos.commons.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.BackoffConfig;
import com.ixsavex.kos.commons.util.KosUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CallbackTest {
    private final AtomicInteger runs = new AtomicInteger();

    @Test
    void backoffCallbackStartIgnoredWhileRunning() throws Exception {
        BackoffCallback callback = new BackoffCallback(
                new BackoffConfig().setType(BackoffConfig.TYPE_FIXED).setBaseDelayMs(300), runs::incrementAndGet);
        callback.start();
        Thread.sleep(200);
        // With a 300 ms delay the first run lands at 300 ms; restarting here would push it to 500
        // ms, after the stop at 400 ms, so one run shows the second start was ignored.
        callback.start();
        Thread.sleep(200);
        callback.stop();
        assertEquals(1, runs.get());
    }

    @Test
    void backoffCallbackDelaysGrow() throws Exception {
        BackoffCallback callback = new BackoffCallback(new BackoffConfig().setType(BackoffConfig.TYPE_LINEAR)
                .setBaseDelayMs(50).setUnitDelayMs(100), runs::incrementAndGet);
        callback.start();
        // runs at 50, 200, 450 ms
        Thread.sleep(300);
        callback.stop();
        assertEquals(2, runs.get());
        // The backoff count is one ahead of the two runs made.
        assertEquals(3, callback.getBackoff().getCount());
    }

    @Test
    void adjustableCallbackRecursAndStops() throws Exception {
        AdjustableCallback callback = new AdjustableCallback(true, 40, runs::incrementAndGet);
        Thread.sleep(150);
        callback.stop();
        int count = runs.get();
        // A 40 ms period over 150 ms gives about three runs; the range allows for timing jitter.
        assertTrue(count >= 2 && count <= 4, "runs: " + count);
        Thread.sleep(100);
        // No run happens after stop.
        assertEquals(count, runs.get());
        assertTrue(callback.isStopped());
    }

    @Test
    void pushPullAndTriggeredCallbacksMoveOrAbsorbTheirRun() throws Exception {
        PushPullCallback pushPull = new PushPullCallback(runs::incrementAndGet);
        pushPull.push(100, false);
        // Pushing without the start flag does not start a stopped callback.
        assertTrue(pushPull.isStopped());
        pushPull.push(300, true);
        long waited = pushPull.getWaitTime();
        assertTrue(waited >= 0 && waited < 100, "waited: " + waited);
        // Pulling to 50 ms makes the run fall inside the 200 ms sleep; left at 300 ms, no run
        // would have happened yet.
        pushPull.pull(50, false);
        Thread.sleep(200);
        assertEquals(1, runs.get());

        TriggeredCallback triggered = new TriggeredCallback(80, runs::incrementAndGet);
        triggered.trigger();
        Thread.sleep(40);
        // This second trigger, 40 ms after the first and inside the 80 ms delay, is absorbed: the
        // counter only moves from 1 to 2.
        triggered.trigger();
        Thread.sleep(200);
        assertEquals(2, runs.get());
    }

    @Test
    void runOnceRetriesUntilDone() {
        // The runnable reports done by returning true, which here happens on its second run.
        RunOnce once = new RunOnce(() -> runs.incrementAndGet() >= 2);
        once.run();
        assertFalse(once.isDone());
        once.run();
        // Once done, further runs are skipped, so the count stays at 2 until reset.
        once.run();
        assertTrue(once.isDone());
        assertEquals(2, runs.get());
        once.reset();
        once.run();
        assertEquals(3, runs.get());
    }

    @Test
    void queuedRunnablesRunInOrderOnceEach() throws Exception {
        StringBuffer order = new StringBuffer();
        RunnableQueues queues = new RunnableQueues();
        queues.addToQueue("k", () -> order.append('a')).addToQueue("k", () -> order.append('b'));
        queues.run();
        // Each queued runnable runs once; a second run finds the queue empty.
        queues.run();
        assertEquals("ab", order.toString());

        KosUtil.execute(() -> order.append('c'));
        KosUtil.scheduleCallback(() -> order.append('d'), 20);
        // 100 ms leaves room for the 20 ms scheduled callback to follow the executed one.
        Thread.sleep(100);
        assertEquals("abcd", order.toString());
    }
}
