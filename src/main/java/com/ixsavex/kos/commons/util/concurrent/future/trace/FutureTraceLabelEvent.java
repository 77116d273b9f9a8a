/*
 * Trace event that carries a free-form label as well as its type and time.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Describes a trace event that has an associated label.
 */

@ToString(callSuper=true)
@Getter
@Setter
public class FutureTraceLabelEvent extends FutureTraceEvent {
    private String label;

    /**
     * Instantiates a new future trace label event.
     *
     * @param type  the type of trace event
     * @param label the label
     */
    public FutureTraceLabelEvent(String type, String label) {
        // The superclass constructor stamps the time, and no exception is recorded.
        super(type);
        this.label = label;
    }
}
