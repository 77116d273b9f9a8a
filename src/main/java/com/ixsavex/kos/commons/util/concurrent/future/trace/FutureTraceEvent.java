/*
 * Base trace event holding a type, a creation time and the simple class name of any exception;
 * subclasses add their own fields.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Contains time information about an event that occurred while a future was
 * running.
 */

@ToString
@Getter
@Setter
public class FutureTraceEvent {
    /**
     * Not set by either constructor; stays 0 until setIdx is called.
     */
    private int idx;
    private ZonedDateTime time;
    private String type;
    private String ex;

    /**
     * Constructs an instance of FutureTraceEvent with the current time and a type name.
     *
     * @param type - type of event
     */
    public FutureTraceEvent(String type) {
        this.type = type;
        // The time is taken at construction, in the system default zone.
        time = ZonedDateTime.now();
    }

    /**
     * Constructs an instance of FutureTraceEvent with the current time, a type name, and
     * an exception.
     *
     * @param type - type of event
     * @param ex   - the exception thrown
     */
    public FutureTraceEvent(String type, Exception ex) {
        this(type);
        // Only the exception's simple class name is kept, not its message or stack trace.
        this.ex = ex != null ? ex.getClass().getSimpleName() : null;
    }
}
