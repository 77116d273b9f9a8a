package com.ixsavex.kos.commons.util.ready;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * ReadyIndicator class can be used to indicate when something is ready.
 * Can ask if something is ready or register callbacks for when it is ready.
 */
@Slf4j
public class ReadyIndicator {
    /**
     * ResetCallback to notify when the ready indicator is reset
     */
    public interface ResetCallback {
        /**
         * Method called when the ready indicator is reset
         */
        public void onReset();
    }

    /** Ready flag - means everything is ready (true if ready) */
    private volatile boolean ready;

    /** When _ready is true and all states are ready, then ready is set */
    private boolean _ready;

    /** Set of callbacks to notify when ready (must be reset to have further callbacks) */
    private Set<ReadyCallback> singleCallbacks;

    /** Set of callbacks to notify when ready (will call every time ready is set on this object) */
    private Set<ReadyCallback> recurringCallbacks;

    /** Set of reset callbacks to notify when reset is called */
    private Set<ResetCallback> resetCallbacks;

    /** Set of states that have not been added to ready yet
     * When ready is true but this set is not empty, then ready will not be true until this set is empty. */
    private Set<Object> states;

    /**
     * Add a state that must be readied before ready is true for the
     * ReadyIndicator.  The states should be unique if there are more than one.
     * Note, adding the same state a second time has no further effect and a single
     * setStateReady call clears it.
     * @param state The state (Object) to register, must not be null
     */
    public void addState(Object state) {
        synchronized(this) {
            if (states == null) {
                states = new HashSet<>();
            }
            // A HashSet ignores duplicates, so one setStateReady call clears a state added twice.
            states.add(state);
        }
    }

    /**
     * Set this indicator to ready.  This flag is set even if more states were added that
     * had not yet been set ready.  When all of the remaining states are also ready at some
     * point then ready will be set to ready.
     */
    public void setReady() {
        synchronized(this) {
            // Only the intent flag is set here; processReady decides whether all states also allow
            // ready.
            _ready = true;
        }
        processReady();
    }

    /**
     * Unregister the given state and if we have added all states and ready has been
     * called, then set to ready.
     * @param state The state that is now ready
     */
    public void setStateReady(Object state) {
        synchronized(this) {
            if (states != null) {
                states.remove(state);
                if (states.isEmpty()) {
                    // The set is nulled when empty, and processReady treats null as no pending
                    // states.
                    states = null;
                }
            }
        }
        processReady();
    }

    /**
     * After _ready is set to true or a state is marked ready, this
     * function will check if ready is true.
     * If ready is true then the ready callbacks will be processed.
     */
    private void processReady() {
        // get the list of callbacks without a lock
        Set<ReadyCallback> _singleCallbacks = null;
        List<ReadyCallback> _recurringCallbacks = null;

        // lock while we collect things together
        synchronized(this) {
            // if already ready, then nothing to process
            if (ready) {
                // The ready flag is checked first so callbacks run at most once per ready cycle,
                // until reset clears it.
                return;
            }

            // if not ready or still not ready, then nothing to process
            if (!_ready || states != null) {
                // Ready needs both setReady to have been called and every added state to be
                // cleared, in either order.
                return;
            }

            // mark ready
            ready = true;

            // notify everyone waiting for ready
            this.notifyAll();

            // get a list of callbacks
            _singleCallbacks = this.singleCallbacks;
            // Single callbacks are detached under the lock, so each one runs only for this
            // transition.
            this.singleCallbacks = null;

            if (this.recurringCallbacks != null) {
                // The recurring callbacks are copied so they can run outside the lock while other
                // threads register or remove callbacks.
                _recurringCallbacks = new ArrayList<>(this.recurringCallbacks);
            }
        }

        // call the callbacks
        if (_singleCallbacks != null) {
            // Callbacks run outside the lock so they can call back into this indicator without
            // blocking other threads.
            for (ReadyCallback callback : _singleCallbacks) {
                try {
                    callback.onReady();
                }
                catch (Exception ex) {
                    // A failing callback is logged and skipped, so the remaining callbacks still
                    // run.
                    log.error("Failed ready callback", ex);
                }
            }
        }

        if (_recurringCallbacks != null) {
            for (ReadyCallback callback : _recurringCallbacks) {
                try {
                    callback.onReady();
                }
                catch (Exception ex) {
                    log.error("Failed ready callback", ex);
                }
            }
        }
    }

    /**
     * Test if this indicator is ready
     * @return true if ready, false if not ready
     */
    public boolean isReady() {
        // The field is volatile, so this unsynchronized read sees the latest update.
        return ready;
    }

    /**
     * Pass in a callback to get notified when ready.
     * If the indicator is already ready, then the callback is not
     * registered and true is returned.
     * Otherwise, the given callback is registered to be notified
     * as soon as the indicator becomes ready and false is returned.
     * @param callback The callback to register when not ready
     * @return true if already ready, false if not
     */
    public boolean isReady(ReadyCallback callback) {
        synchronized(this) {
            if (!ready && callback != null) {
                addSingleCallback(callback);
            }
        }
        // The value is read after the lock is released, so it can already be true even when the
        // callback was registered.
        return ready;
    }

    /**
     * Register a callback to be called when the indicator is ready.
     * This is the same as the isReady(...) method except that it does
     * not return anything, so the caller must test the ready state.
     * If the indicator is not ready yet, then the callback will be
     * registered.  If it is ready, then the callback is immediately
     * called before the method returns.
     * @param callback The callback to register and wait for ready flag
     */
    public void whenReady(ReadyCallback callback) {
        whenReady(callback, false);
    }

    /**
     * Register a callback to be called when the indicator is ready.  After ready is true,
     * the callback will be notified each time that setReady() is successfully called.
     * @param callback The callback to register and wait for ready flag
     */
    public void whenReadyRecurring(ReadyCallback callback) {
        whenReady(callback, true);
    }

    private void whenReady(ReadyCallback callback, boolean recurring) {
        boolean performCallback = false;
        synchronized(this) {
            if (recurring) {
                // Recurring callbacks are always stored, and are also called at once here if
                // already ready.
                addRecurringCallback(callback);
            }
            else if (!ready) {
                addSingleCallback(callback);
            }
            // The state is captured inside the lock so the immediate call matches the registration
            // decision.
            performCallback = ready;
        }
        if (performCallback) {
            // The immediate call happens outside the lock, on the caller's thread.
            callback.onReady();
        }
    }

    /**
     * This call is very siimilar to "whenReady" but is to handle reset notifications
     * after ready becomes true and then reset is called again.  Whenevr reset is called,
     * any reset registered via whenReset callbacks are called.  If ready is already false
     * then notice is not given.
     * This calls the onReset() callback every time this indicator is reset that had been
     * ready.
     * @param callback The callback that will be notified when reset
     */
    public void whenReset(ResetCallback callback) {
        synchronized(this) {
            if (resetCallbacks == null) {
                resetCallbacks = new HashSet<>();
            }
            resetCallbacks.add(callback);
        }
    }

    /**
     * Reset the ReadyIndicator so it becomes not ready
     */
    public void reset() {
        // get a copy of any callbacks
        List<ResetCallback> _callbacks = null;

        // with lock
        synchronized(this) {
            // if already reset, then nothing to reset
            if (ready) {
                // Clearing both flags means setReady must be called again before ready returns.
                _ready = false;
                ready = false;

                // get a list of callbacks
                if (resetCallbacks != null) {
                    // Reset callbacks are copied and run outside the lock; they are not called
                    // when the indicator was not ready.
                    _callbacks = new ArrayList<>(resetCallbacks);
                }
            }
        }

        // call the callbacks
        if (_callbacks != null) {
            for (ResetCallback callback : _callbacks) {
                try {
                    callback.onReset();
                }
                catch (Exception ex) {
                    log.error("Failed reset callback", ex);
                }
            }
        }
    }

    /**
     * Adds the callback to the single list
     * @param callback The callback to register
     */
    private void addSingleCallback(ReadyCallback callback) {
        // add to the single set
        if (singleCallbacks == null) {
            singleCallbacks = new HashSet<>();
        }
        singleCallbacks.add(callback);
    }

    /**
     * Adds the callback to the recurring list
     * @param callback The callback to register
     */
    private void addRecurringCallback(ReadyCallback callback) {
        // add to the recurring set
        if (recurringCallbacks == null) {
            recurringCallbacks = new HashSet<>();
        }
        recurringCallbacks.add(callback);
    }

    /**
     * Remove the given callback (ok if not present)
     * @param callback The callback to remove
     */
    public void remove(ReadyCallback callback) {
        synchronized(this) {
            if (this.singleCallbacks != null) {
                this.singleCallbacks.remove(callback);
            }
            if (this.recurringCallbacks != null) {
                this.recurringCallbacks.remove(callback);
            }
        }
    }

    /**
     * Remove the given reset callback (ok if not present)
     * @param callback The callback to remove
     */
    public void remove(ResetCallback callback) {
        synchronized(this) {
            if (this.resetCallbacks != null) {
                this.resetCallbacks.remove(callback);
            }
        }
    }

    /**
     * Waits until this ready indicator is ready, or until the thread is interrupted
     */
    public void waitUntilReady() {
        // wait for ready
        synchronized(this) {
            // loop until we are ready
            while(!ready) {
                // wait for the next event
                try {
                    // Woken by notifyAll in processReady; the loop rechecks ready because of
                    // spurious wakeups.
                    this.wait();
                } catch (InterruptedException e) {
                    // The interrupt is kept for the caller, and the wait ends without ready.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
