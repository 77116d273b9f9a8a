/*
 * Runs child FutureWork items one after another in list order. The runnable calls startNextChild,
 * which advances idx, hooks childFinished onto that child's FINISHED event and schedules it.
 * childFinished either starts the next child or, for an aborted or failed child whose configured
 * state is non-null, sets this future's state instead of continuing. Once idx passes the last
 * child the sequence ends through fail or success. idx is shared between the running chain and
 * setIndex or skipToEnd, which may only move it forward.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The set of futures executed in a sequence (one after another).
 */
public class SequencedFuture extends FutureWork {
    /**
     * Synchronized list whose own lock also guards the idx checks in startNextChild, setIndex and
     * reachedEndState and every stream over the list.
     */
    private final List<FutureWork> children;
    /**
     * Index of the child most recently started, -1 before the first start; startNextChild
     * increments it before use.
     */
    private int idx = -1;
    /**
     * State applied when a child fails or aborts; null means that outcome is ignored and the
     * sequence moves on to the next child.
     */
    private FutureState failState = FutureState.FAIL;
    private FutureState abortState = FutureState.ABORT;
    /**
     * Set by the first aborted or failed child whose configured state is non-null, together with
     * that child's reason; read when the sequence runs past its end to choose fail over success.
     */
    private boolean unsuccessful;
    private String unsuccessReason;

    /**
     * Instantiates a new sequenced future.
     *
     * @param name Name for the work
     */
    public SequencedFuture(String name) {
        super(name);
        extend();
        children = Collections.synchronizedList(new ArrayList<>());

        super.setRunnable(x -> startNextChild());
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
        ensureRunHasNotStarted();
        if (state == null || state == FutureState.ABORT || state == FutureState.FAIL) {
            failState = state;
        } else {
            throw new IllegalArgumentException("Fail state must be null, ABORT or FAIL");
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
            throw new IllegalArgumentException("Fail state must be null, ABORT or FAIL");
        }
    }

    /**
     * Utility to set both the actual abort and fail state to the same value. Useful
     * if any deviation from the normal execution of a series of futures should
     * cause the rest of the futures in the sequence to not be executed.
     * 
     * @param state Either {@link FutureState#ABORT}, {@link FutureState#FAIL} or
     *              {@code null}
     * @see #setAbortState(FutureState)
     * @see #setFailState(FutureState)
     */
    public void setUnsuccessState(FutureState state) {
        // Both setters check that the run has not started, so this also throws once the sequence
        // is running.
        setFailState(state);
        setAbortState(state);
    }

    /**
     * Gets the index of the currently executing child future.
     * 
     * @return The current child index, -1 if the sequence is not yet started or
     *         higher if it has started and is progressing through the list of
     *         children.
     */
    public int getIndex() {
        return idx;
    }

    /**
     * Sets the current index to perform. Setting an index that is higher than the
     * size of the list causes the remaining futures to be skipped.
     * 
     * @param index New index.
     * @throws IllegalStateException Thrown if the index is less than the current
     *                               index. Can only move forwards in the sequence.
     */
    public void setIndex(int index) {
        // Because startNextChild increments before choosing, the next child started is index + 1:
        // with idx at 0, setIndex(2) makes child 3 run next and skips children 1 and 2. Setting
        // the current value is allowed.
        synchronized (children) {
            if (index < idx) {
                throw new IllegalStateException("Attempt to move index backwards from " + idx + " to " + index);
            }
            idx = index;
        }
    }

    /**
     * Setting the index to a higher value than the size of the list.
     * 
     * @see #setIndex(int)
     */
    public void skipToEnd() {
        // With three children idx becomes 3, the next increment gives 4, which is past the end, so
        // the sequence finishes without running more children.
        setIndex(children.size());
    }

    private void startNextChild() {
        synchronized (children) {
            // Once an end state has been reached, for example after a cancel or a configured fail
            // or abort, the chain stops here.
            if (getEndState() != null) {
                return;
            }
            idx++;
            if (idx < children.size()) {
                FutureWork fw = children.get(idx);
                fw.append("SequencedFuture-childFinished", FutureEvent.FINISHED, this::childFinished);

                // Returning here leaves completion to childFinished, which calls back into
                // startNextChild.
                KosUtil.getScheduler().execute(fw);
                return;
            }
        }
        // Past the last child: completes through the superclass methods, since this class's own
        // fail and success always throw.
        if (unsuccessful) {
            super.fail(unsuccessReason);
        } else {
            super.success();
        }
    }

    private void childFinished(FutureWork fw) {
        // Aborted is checked before failed. A configured state ends the chain without starting the
        // next child. Only the first unsuccessful child's reason is kept in unsuccessReason, while
        // each call passes its own reason to setState.
        if (fw.isAbort() && abortState != null) {
            if (!unsuccessful) {
                unsuccessful = true;
                unsuccessReason = fw.getReason();
            }
            super.setState(abortState, fw.getReason(), fw.getReasonData());
        } else if (fw.isFail() && failState != null) {
            if (!unsuccessful) {
                unsuccessful = true;
                unsuccessReason = fw.getReason();
            }
            super.setState(failState, fw.getReason(), fw.getReasonData());

        } else {
            // Covers success and any abort or fail whose configured state is null.
            startNextChild();
        }
    }

    /**
     * Overridden to indicate that a runnable cannot be set on {@link SequencedFuture}.
     * 
     * @param runnable -unused
     * @return This future.
     * @throws UnsupportedOperationException Always
     */
    @Override
    public FutureWork setRunnable(FutureRunnable runnable) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden to indicate that {@link #fail(String)} cannot be called on {@link SequencedFuture}.
     * 
     * @param reason -unused
     * @throws UnsupportedOperationException Always
     */
    @Override
    public void fail(String reason) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden to indicate that {@link #success()} cannot be called on {@link SequencedFuture}.
     * 
     * @throws UnsupportedOperationException Always
     */
    @Override
    public void success() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void reachedEndState() {
        // On a terminate end state, cancels only the child at idx, the one currently running, and
        // defers the base end-state handling until that child finishes; the return keeps it from
        // running twice. With no running child (idx -1 or past the end) it proceeds at once.
        if (getEndState().isTerminate()) {
            FutureWork child = null;
            synchronized (children) {
                if (idx >= 0 && idx < children.size()) {
                    child = children.get(idx);
                }
            }
            if (child != null) {
                child.cancel(getReason());
                add(new FutureTraceEvent("waitForChildCancel"));
                child.whenFinished(() -> SequencedFuture.super.reachedEndState());
                return;
            }
        }
        super.reachedEndState();
    }

    /**
     * Adds a child future to the end of the sequence.
     * 
     * @param future Future to add.
     */
    public void add(FutureWork future) {
        // Unlike add(int, FutureWork) there is no started check; startNextChild reads the size on
        // each step, so a child appended before the chain passes the end still runs.
        children.add(future);
        future.setParent(this);
    }
    
    /**
     * Adds a child future to the sequence at the specified position.
     * 
     * @param index  Position in the sequence.
     * @param future Future to add.
     * @throws IllegalStateException Thrown if the sequence has already started
     */
    public void add(int index, FutureWork future) {
        ensureRunHasNotStarted();
        children.add(index, future);
        future.setParent(this);
    }

    /**
     * Adds a delay future of the specified number of milliseconds.
     * 
     * @param delay Delay time in milliseconds.
     * @see DelayFuture
     */
    public void addDelay(int delay) {
        // The delay child gets the name "delay".
        addDelay("delay", delay);
    }

    /**
     * Adds a delay future of the specified number of milliseconds.
     * 
     * @param name Name for the delay future.
     * @param delay Delay time in milliseconds.
     * @see DelayFuture
     */
    public void addDelay(String name, int delay) {
        add(new DelayFuture(name, delay));
    }

    /**
     * Children run one after another, so the estimate is the sum: 200 and 500 ms give 700, and an
     * empty list gives 0.
     */
    @Override
    public long getEstimatedTimeMs() {
        // A synchronized list does not lock streams by itself, so the list's own lock is held
        // while the stream runs.
        synchronized (children) {
            return children.stream().mapToLong(FutureWork::getEstimatedTimeMs).sum();
        }
    }

}
