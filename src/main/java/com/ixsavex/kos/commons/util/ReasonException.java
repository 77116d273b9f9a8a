/*
 * Unchecked exception whose message is a reason string, optionally carrying data rendered through
 * a JSON view as ReasonData. Every constructor funnels into the last one.
 */
package com.ixsavex.kos.commons.util;

import lombok.Getter;

@Getter
public class ReasonException extends RuntimeException {
    private String reason;
    private ReasonData reasonData;

    public ReasonException(String reason) {
        this(reason, null, null, null);
    }

    public ReasonException(String reason, Object data, Class<?> view) {
        this(reason, data, view, null);
    }

    public ReasonException(String reason, ReasonData reasonData) {
        // The cast picks the constructor taking a Throwable; a bare null would match both it and
        // the (String, Object, Class) form.
        this(reason, reasonData, (Throwable) null);
    }

    public ReasonException(String reason, Throwable causedBy) {
        this(reason, null, null, causedBy);
    }

    public ReasonException(String reason, Object data, Class<?> view, Throwable causedBy) {
        // Null data means no ReasonData, even when a view is given.
        this(reason,
                data == null ? null : new ReasonData(data, view),
                causedBy);
    }

    public ReasonException(String reason, ReasonData reasonData, Throwable causedBy) {
        super(reason, causedBy);
        this.reason = reason;
        this.reasonData = reasonData;
    }
}
