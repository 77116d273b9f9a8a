/*
 * Trace event recording a FutureState and the reason given when a future's state was set.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import com.ixsavex.kos.commons.util.concurrent.future.FutureState;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Describes a trace event that contains information about the state
 * set when running a future.
 */

@ToString(callSuper=true)
@Getter
@Setter
public class FutureTraceStateEvent extends FutureTraceEvent {
    private FutureState state;
    private String reason;

    /**
     * Instantiates a new future trace state event.
     *
     * @param type   state change
     * @param state  the state
     * @param reason the reason
     */
    public FutureTraceStateEvent(String type, FutureState state, String reason) {
        // The superclass stamps the time; state and reason are stored as given, and either may be
        // null.
        super(type);
        this.state = state;
        this.reason = reason;
    }

}
