/*
 * Trace event recording a callback run for a FutureEvent, with the callback's name and,
 * optionally, the exception it threw.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import com.ixsavex.kos.commons.util.concurrent.future.FutureEvent;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper=true)
@Getter
@Setter
public class FutureTraceCallbackEvent extends FutureTraceEvent {
    private FutureEvent event;
    private String name;

    public FutureTraceCallbackEvent(String traceType, FutureEvent event, String name) {
        // Passes no exception, so ex stays null.
        this(traceType, event, name, null);
    }

    public FutureTraceCallbackEvent(String traceType, FutureEvent event, String name, Exception ex) {
        super(traceType, ex);

        this.event = event;
        this.name = name;
    }
}
