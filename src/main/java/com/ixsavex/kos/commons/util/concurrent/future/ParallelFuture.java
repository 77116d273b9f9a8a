/*
 * Runs a set of child FutureWork items at once and completes only after every child has finished.
 * When the run begins, the runnable hooks childFinished onto each child's FINISHED event and hands
 * each child to the KosUtil scheduler. childFinished removes finished children from the shared
 * set, records the first aborted and first failed child, optionally cancels the remaining
 * siblings, and settles this future once the set is empty. The children set is also the lock and
 * wait/notify monitor shared by childFinished and reachedEndState, which blocks on it after a
 * terminate end state, once the children were started, until every child has reported in.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;

/**
 * The set of {@link FutureWork}s that are executed in parallel (at the same
 * time).
 */
public class ParallelFuture extends FutureWork {
    /**
     * Children still outstanding; each child leaves the set when it finishes, so an empty set
     * means all have reported. Because it is a HashSet, adding the same future twice keeps one
     * entry.
     */
    private final Set<FutureWork> children;

    /**
     * Cancel reason given to the remaining siblings when terminateOnAbort is set and a child
     * finishes in a terminate state.
     */
    public static final String REASON_errAbortedSibling = "errAbortedSibling";
    /**
     * Cancel reason given to the remaining siblings when terminateOnFail is set and a child fails.
     */
    public static final String REASON_errFailedSibling = "errFailedSibling";

    /**
     * State this future takes when a child failed or aborted; null means that outcome does not
     * stop the future ending in success.
     */
    private FutureState failState;
    private FutureState abortState;

    /**
     * First child seen to finish in a terminate state and first child seen to fail; only the first
     * of each is kept, and its reason and reason data become this future's when it settles.
     */
    private FutureWork abortedChild;
    private FutureWork failedChild;

    /**
     * Both flags default to false, so by default siblings keep running after one of them fails or
     * aborts.
     */
    @JsonIgnore
    private boolean terminateOnFail;
    @JsonIgnore
    private boolean terminateOnAbort;

    /**
     * Set when the runnable hooks and schedules the children; a future cancelled before it runs
     * never does, and then has no children to wait for.
     */
    private volatile boolean childrenStarted;

    /**
     * Constructs a parallel future with the specified name.
     * 
     * @param name Name of the work.
     */
    public ParallelFuture(String name) {
        super(name);

        extend();

        children = new HashSet<FutureWork>();

        failState = FutureState.FAIL;
        abortState = FutureState.ABORT;

        // Callbacks are attached to every child before any child is scheduled, so even a child
        // that finishes at once still reaches childFinished. With no children there is nothing
        // to wait for, so the future succeeds.
        super.setRunnable(fw -> {
            childrenStarted = true;
            if (children.isEmpty()) {
                super.success();
            }
            for (FutureWork child : children) {
                child.append("ParallelFuture-childFinished", FutureEvent.FINISHED, this::childFinished);
            }
            synchronized (children) {
                for (FutureWork child : children) {
                    KosUtil.getScheduler().execute(child);
                }
            }
        });
    }

    /**
     * Returns true, if the set of parallel futures should be terminated on a child
     * failure.
     * 
     * @return True, if a child failure results in the rest of the children
     *         being cancelled.
     */
    public boolean isTerminateOnFail() {
        return terminateOnFail;
    }

    /**
     * Indicates if this parallel set of futures should be terminated on the first
     * child failure.
     * 
     * @param enable True if a child failure leads to other children being
     *               cancelled. False if child failures do not affect the other
     *               children.
     */
    public void setTerminatelOnFail(boolean enable) {
        terminateOnFail = enable;
    }

    /**
     * Returns true if the set of parallel futures should be terminated on a child
     * abort.
     * 
     * @return If true, the first child that is aborted will cause the
     *         rest of the children to be cancelled.
     */
    public boolean isTerminateOnAbort() {
        return terminateOnAbort;
    }

    /**
     * Indicates if this parallel set of futures should be terminated on the first
     * child abort.
     * 
     * @param enable True if a child abort leads to other children being cancelled.
     *               False if a child abort, does not affect the other children.
     */
    public void setTerminateOnAbort(boolean enable) {
        terminateOnAbort = enable;
    }

    /**
     * Indicates the state to set is one of the children fails.
     * 
     * @param state May be {@link FutureState#ABORT} or {@link FutureState#FAIL}.
     *              Defaults to {@link FutureState#FAIL}. May also be set to
     *              {@code null}, if no state transition is needed.
     * @throws IllegalArgumentException Thrown if the state is not {@code null},
     *                                  {@link FutureState#ABORT} or
     *                                  {@link FutureState#FAIL}.
     */
    public void setFailState(FutureState state) {
        // Rejects changes once the run has begun, because childFinished reads failState when the
        // last child ends.
        ensureRunHasNotStarted();
        if (state == null || state == FutureState.ABORT || state == FutureState.FAIL) {
            failState = state;
        } else {
            throw new IllegalArgumentException("Fail state must be abort or fail");
        }
    }

    /**
     * Indicates the state to set, if any of the child futures are aborted.
     * 
     * @param state May be {@link FutureState#ABORT} or {@link FutureState#FAIL}.
     *              Defaults to {@link FutureState#ABORT}. May also be set to
     *              {@code null}, if no state transition is needed.
     * @throws IllegalArgumentException Thrown if the state is not {@code null},
     *                                  {@link FutureState#ABORT} or
     *                                  {@link FutureState#FAIL}.
     */
    public void setAbortState(FutureState state) {
        ensureRunHasNotStarted();
        if (state == null || state == FutureState.ABORT || state == FutureState.FAIL) {
            abortState = state;
        } else {
            throw new IllegalArgumentException("Abort state must be abort or fail");
        }
    }

    /**
     * Called on each child's FINISHED event, possibly from several scheduler threads at once.
     */
    private void childFinished(FutureWork fw) {
        List<FutureWork> cancelList = null;
        String cancelReason = null;

        synchronized (children) {
            children.remove(fw);
            // Abort and fail are checked separately; if a child matches both, the fail check runs
            // last and its flag decides cancelReason.
            if (abortedChild == null && fw.isTerminate()) {
                abortedChild = fw;
                cancelReason = terminateOnAbort ? REASON_errAbortedSibling : null;
            }
            if (failedChild == null && fw.isFail()) {
                failedChild = fw;
                cancelReason = terminateOnFail ? REASON_errFailedSibling : null;
            }
            if (cancelReason != null) {
                // Snapshot of the siblings still running, taken under the lock so the cancels run
                // outside it and never iterate the live set that later childFinished calls remove
                // from.
                cancelList = new ArrayList<>(children);
            }
        }
        if (cancelList != null) {
            for (FutureWork f : cancelList) {
                f.cancel(cancelReason);
            }
        }
        // Last child done: wake any thread blocked in reachedEndState, then settle. Aborted takes
        // precedence over failed; for example, with one aborted child, abortState null and a
        // failed sibling, failState decides, and if that is also null the future succeeds.
        if (children.isEmpty()) {
            synchronized (children) {
                children.notify();
            }
            if (abortedChild != null && abortState != null) {
                setState(abortState, abortedChild.getReason(), abortedChild.getReasonData());
            } else if (failedChild != null && failState != null) {
                setState(failState, failedChild.getReason(), failedChild.getReasonData());
            } else {
                // Goes through super.success because this class's own success() always throws.
                super.success();
            }
        }
    }

    /**
     * Overridden to indicate that a runnable cannot be set on {@link ParallelFuture}.
     * 
     * @param runnable -unused
     * @throws UnsupportedOperationException Always
     */
    @Override
    public FutureWork setRunnable(FutureRunnable runnable) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden to indicate that {@link #fail(String)} cannot be called on {@link ParallelFuture}.
     * 
     * @param reason -unused
     * @throws UnsupportedOperationException Always
     */
    @Override
    public void fail(String reason) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden to indicate that {@link #success()} cannot be called on {@link ParallelFuture}.
     * 
     * @throws UnsupportedOperationException Always
     */
    @Override
    public void success() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void reachedEndState() {
        // On a terminate end state after the children were started, cancels every outstanding
        // child with this future's reason and then blocks until childFinished has emptied the set
        // and notified, so the base end-state handling runs only after all children are done.
        if (getEndState().isTerminate() && childrenStarted) {
            Set<FutureWork> set = new HashSet<FutureWork>();
            synchronized (children) {
                set.addAll(children);
            }
            for (FutureWork child : set) {
                child.cancel(getReason());
            }
            synchronized (children) {
                // The loop re-checks the set after every wake-up; an interrupt is ignored and the
                // wait resumes.
                while (!children.isEmpty()) {
                    try {
                        add(new FutureTraceEvent("waitForChildren"));
                        children.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        super.reachedEndState();
    }

    /**
     * Adds a child future, that will be run in parallel.
     * 
     * @param future Child future to add.
     * @throws IllegalStateException Thrown if this parallel future has already
     *                               started.
     */
    public void add(FutureWork future) {
        ensureRunHasNotStarted();
        children.add(future);
        future.setParent(this);
    }

    /**
     * Children run together, so the estimate is the longest child: children estimated at 200 and
     * 500 ms give 500, and no children give 1.
     */
    @Override
    public long getEstimatedTimeMs() {
        synchronized (children) {
            OptionalLong estimate = children.stream().mapToLong(FutureWork::getEstimatedTimeMs).max();
            return estimate.isPresent() ? estimate.getAsLong() : 1;
        }
    }
}
