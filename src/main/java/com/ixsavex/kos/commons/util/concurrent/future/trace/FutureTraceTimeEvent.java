/*
 * Trace event that carries a millisecond value along with its type and time.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Describes a trace event that carries a time value recorded during a future
 * run.
 */

@ToString(callSuper=true)
@Getter
@Setter
public class FutureTraceTimeEvent extends FutureTraceEvent {
    private long ms;

    /**
     * Constructs an instance of FutureTraceTimeEvent.
     *
     * @param type The type of trace event.
     * @param ms   The time value of the event.
     */
    public FutureTraceTimeEvent(String type, long ms) {
        // ms is stored as passed, with no range check.
        super(type);
        this.ms = ms;
    }
}
