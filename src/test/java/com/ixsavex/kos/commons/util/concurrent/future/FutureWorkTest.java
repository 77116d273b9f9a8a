/*
 * Drives FutureWork and its composites through full runs and checks end states, reasons and the
 * order callbacks fire. One helper attaches a logging callback for every FutureEvent, and another
 * executes work and waits for it to finish. Tests cover success, timeouts, exceptions,
 * cancel-before-fail precedence, start callback failure, fixed failures and delays, then sequenced
 * and parallel groups with their failure handling.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.ReasonData;
import com.ixsavex.kos.commons.util.ReasonException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class FutureWorkTest {
    /**
     * Callbacks may fire on threads other than the test's, so a CopyOnWriteArrayList, which allows
     * concurrent adds, collects them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private FutureWork record(FutureWork work) {
        for (FutureEvent event : FutureEvent.values()) {
            // Each callback is named after its event and records "work:EVENT", so the list shows
            // both which work fired and in what order.
            work.append(event.name(), event, w -> events.add(w.getName() + ":" + event));
        }
        return work;
    }

    private static FutureWork runToEnd(FutureWork work) {
        work.execute();
        // Fails the test if the work has not finished within five seconds.
        assertTrue(work.waitUntilFinished(5000));
        return work;
    }

    @Test
    void successFiresItsCallbacksInOrder() {
        FutureWork work = runToEnd(record(new FutureWork("w", w -> w.setProgress(50))));
        assertEquals(FutureState.SUCCESS, work.getEndState());
        assertEquals(List.of("w:START", "w:SUCCESS", "w:DONE", "w:COMPLETE", "w:FINISHED"), events);
        // With no timeout set, no time remains once finished.
        assertEquals(0, work.getRemainingTimeMs());
    }

    @Test
    void timeoutAbortsRunningWork() {
        FutureWork work = new FutureWork("slow", w -> {
            // Marking the work interruptable lets the timeout cut short the five-second sleep, so
            // runToEnd returns well within its wait.
            w.setInterruptable(true);
            KosUtil.sleep(5000);
        }).setTimeout(50);
        runToEnd(record(work));
        assertEquals(FutureState.ABORT, work.getEndState());
        assertEquals(FutureWork.REASON_errTimedOut, work.getReason());
        assertTrue(events.contains("slow:TERMINATE"));
    }

    @Test
    void timeoutIsCancelledWhenWorkEndsDuringRun() throws Exception {
        AtomicBoolean timedOut = new AtomicBoolean();
        FutureWork work = new FutureWork("quick", w -> KosUtil.sleep(20)).setTimeout(200, w -> timedOut.set(true));
        runToEnd(work);
        // Waits past the 200 ms timeout to show its callback never fires once the work has
        // succeeded.
        Thread.sleep(300);
        assertEquals(FutureState.SUCCESS, work.getEndState());
        assertFalse(timedOut.get());
    }

    @Test
    void endStateRules() {
        // a thrown exception aborts with its message, a ReasonException with its reason
        assertEquals("boom", runToEnd(new FutureWork("ex", w -> { throw new IllegalStateException("boom"); })).getReason());
        assertEquals("errX", runToEnd(new FutureWork("rex", w -> { throw new ReasonException("errX"); })).getReason());

        // the first state wins
        FutureWork first = runToEnd(new FutureWork("first", w -> { w.cancel("c"); w.fail("f"); }));
        assertEquals(FutureState.CANCEL, first.getEndState());
        assertEquals("c", first.getReason());

        // a failing START callback aborts before the runnable runs
        AtomicBoolean ran = new AtomicBoolean();
        FutureWork start = new FutureWork("start", w -> ran.set(true));
        start.append("bad", FutureEvent.START, w -> { throw new IllegalStateException(); });
        // The failed start callback aborts the work, and the runnable never runs.
        assertEquals(FutureWork.REASON_errStartCallbackFailed, runToEnd(start).getReason());
        assertFalse(ran.get());

        // a FailedFuture ends failed without running anything
        assertEquals(FutureState.FAIL, runToEnd(new FailedFuture("failed", "why")).getEndState());
        // A DelayFuture just waits its time and then succeeds.
        assertEquals(FutureState.SUCCESS, runToEnd(new DelayFuture("delay", 10)).getEndState());
    }

    @Test
    void reasonExceptionGivesItsReasonData() {
        ReasonData data = new ReasonData(Map.of("id", 4), null);
        FutureWork work = runToEnd(new FutureWork("sensor", w -> { throw new ReasonException("errSensor", data); }));
        assertEquals("errSensor", work.getReason());
        // The same ReasonData object is handed on, not a copy.
        assertSame(data, work.getReasonData());
    }

    @Test
    void sequencedRunsChildrenInOrderAndStopsAtAFailure() {
        SequencedFuture seq = new SequencedFuture("seq");
        seq.add(record(new FutureWork("a", w -> { })));
        seq.add(record(new FutureWork("b", w -> { })));
        runToEnd(seq);
        assertEquals(FutureState.SUCCESS, seq.getEndState());
        // All of a's events fire before b starts, so children run one after another.
        assertEquals(List.of("a:START", "a:SUCCESS", "a:DONE", "a:COMPLETE", "a:FINISHED",
                "b:START", "b:SUCCESS", "b:DONE", "b:COMPLETE", "b:FINISHED"), events);

        SequencedFuture failing = new SequencedFuture("failing");
        FutureWork skipped = new FutureWork("skipped", w -> { });
        failing.add(new FailedFuture("bad", "errBad"));
        failing.add(skipped);
        runToEnd(failing);
        assertEquals(FutureState.FAIL, failing.getEndState());
        assertEquals("errBad", failing.getReason());
        // The failure of the first child ends the sequence before the next child starts.
        assertFalse(skipped.isRunStarted());

        SequencedFuture tolerant = new SequencedFuture("tolerant");
        // With no fail state set, a failing child does not fail the sequence.
        tolerant.setFailState(null);
        tolerant.add(new FailedFuture("bad", "errBad"));
        assertEquals(FutureState.SUCCESS, runToEnd(tolerant).getEndState());
    }

    @Test
    void parallelWaitsForAllChildrenAndCancelsSiblingsOnFailure() {
        ParallelFuture par = new ParallelFuture("par");
        FutureWork a = new DelayFuture("a", 50);
        FutureWork b = new DelayFuture("b", 10);
        par.add(a);
        par.add(b);
        runToEnd(par);
        assertEquals(FutureState.SUCCESS, par.getEndState());
        assertTrue(a.isSuccess() && b.isSuccess());

        ParallelFuture failing = new ParallelFuture("failing");
        FutureWork sibling = new DelayFuture("sibling", 50);
        failing.add(sibling);
        failing.add(new FailedFuture("bad", "errBad"));
        runToEnd(failing);
        assertEquals(FutureState.FAIL, failing.getEndState());
        assertEquals("errBad", failing.getReason());
        // By default a failing child does not cancel its siblings; the 50 ms sibling runs to
        // success and the group still fails with the child's reason.
        assertTrue(sibling.isSuccess());

        ParallelFuture terminating = new ParallelFuture("terminating");
        // With this flag a failure cancels the running siblings; the 5000 ms sibling would
        // otherwise keep the group running for five seconds.
        terminating.setTerminatelOnFail(true);
        FutureWork slow = new DelayFuture("slow", 5000);
        terminating.add(slow);
        terminating.add(new FailedFuture("bad", "errBad"));
        runToEnd(terminating);
        assertFalse(terminating.isSuccess());
        assertEquals(FutureState.CANCEL, slow.getEndState());
        assertEquals(ParallelFuture.REASON_errFailedSibling, slow.getReason());
    }

    @Test
    void parallelCancelledBeforeItRunsFinishesAsCancel() {
        ParallelFuture cancelled = new ParallelFuture("cancelled");
        cancelled.add(new DelayFuture("a", 200));
        cancelled.add(new DelayFuture("b", 300));
        cancelled.cancel("errStop");
        // Cancelled before execute, the group still fires its CANCEL and FINISHED callbacks once
        // executed.
        record(cancelled).execute();
        assertTrue(cancelled.waitUntilFinished(8000));
        assertEquals(FutureState.CANCEL, cancelled.getEndState());
        assertTrue(events.containsAll(List.of("cancelled:CANCEL", "cancelled:FINISHED")));
    }

    @Test
    void parallelWithNoChildrenSucceeds() {
        // An empty parallel group has nothing to wait for and succeeds.
        assertEquals(FutureState.SUCCESS, runToEnd(new ParallelFuture("empty")).getEndState());
    }
}
