/*
 * Holds timing data and trace events for one FutureWork and links to the traces of its child
 * futures, forming a tree.
 */
package com.ixsavex.kos.commons.util.concurrent.future.trace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.concurrent.future.FutureState;
import com.ixsavex.kos.commons.util.concurrent.future.FutureWork;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Contains details about a {@link FutureWork} including the trace events
 * recorded while the future executed and when the future began and ended.
 */

@Getter
@Setter
public class FutureTrace {
    /**
     * id is copied from the future; parentId is not set by the constructor and stays 0 until its
     * setter is called.
     */
    private int id;
    private int parentId;
    private String name;
    /**
     * createTime is taken at construction from KosUtil.currentTimeMs; the run and end times stay 0
     * until they are set.
     */
    private long createTime;
    private long runStartTime;
    private long runEndTime;
    private long endTime;
    private FutureState endState;
    /**
     * Jackson leaves the events out of serialization, while children are serialized as nested
     * traces.
     */
    @JsonIgnore
    private List<FutureTraceEvent> events;
    private List<FutureTrace> children;

    /**
     * Instantiates a new future trace.
     *
     * @param future - The future associated with the trace.
     */
    public FutureTrace(FutureWork future) {
        name = future.getName();
        id = future.getId();
        createTime = KosUtil.currentTimeMs();
        events = new ArrayList<FutureTraceEvent>();
        children = new ArrayList<FutureTrace>();
    }

    /**
     * Adds a future trace for a child future that started from this future.
     *
     * @param child - The future trace for the child future.
     */
    public void add(FutureTrace child) {
        // Children keep their insertion order, and nothing stops the same trace being added twice.
        children.add(child);
    }
}
