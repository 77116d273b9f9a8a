package com.ixsavex.kos.commons.util.concurrent.future.trace;

/**
 * Provide notification of when a trace is created and when a parent is set.
 * The trace listener may be used for monitoring, diagnosis, or other purposes.
 */
public interface FutureTraceListener {

    /**
     * Notification of a new trace created.
     *
     * @param trace The trace created.
     */
    void onTraceCreated(FutureTrace trace);

    /**
     * Notification that the parent was set on an existing trace.
     *
     * @param trace The trace for which a parent was set.
     */
    void onTraceParentSet(FutureTrace trace);

}
