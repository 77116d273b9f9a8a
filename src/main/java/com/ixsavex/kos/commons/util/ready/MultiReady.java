package com.ixsavex.kos.commons.util.ready;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ready tracker that waits for reports from muliple objects and then triggers
 * ready.
 * To use, create this bean in the constructor of any object that wants to know when
 * all of the subcomponents are ready.
 * Then when all of the subcomponents are ready will will receive a setReady
 * call.
 */
public class MultiReady {
    /** The ready instance to set when ready */
    private Ready ready;

    /** Callback when ready */
    private ReadyCallback callback;

    /** The set of states that are not ready */
    private final Set<Object> states;

    /**
     * Constructor notifies the given Ready listener when the list of reporters
     * all set to ready.
     * @param ready The parent ready object to notify when ready
     * @param states A list of reportsers to wait for (can be anything that resolves to equals() true)
     */
    public MultiReady(Ready ready, Object... states) {
        // Only one of ready or callback is set by each constructor, and the other stays null.
        this.ready = ready;
        this.states = new HashSet<Object>();
        // Duplicate states collapse in the set, so one setReady call clears each distinct state.
        Collections.addAll(this.states, states);
    }

    /**
     * Constructpr notifies the gien callback when the list of reporters
     * all set to ready.
     * @param callback The callback to notify when ready
     * @param states A list of reporters to wait for (can be anything that resolves to equals() true)
     */
    public MultiReady(ReadyCallback callback, Object... states) {
        this.callback = callback;
        this.states = new HashSet<Object>();
        Collections.addAll(this.states, states);
    }

    /**
     * Set the ready state for the given object
     * @param state The object to set to ready
     */
    public void setReady(Object state) {
        // The callback fires only on the removal that empties the set, so a repeated or unknown
        // state never triggers it twice.
        if (states.remove(state) && states.isEmpty()) {
            // If a Ready was given, it takes precedence and the callback is not called.
            if (ready != null) {
                ready.setReady();
            }
            else if (callback != null) {
                callback.onReady();
            }
        }
    }
}
