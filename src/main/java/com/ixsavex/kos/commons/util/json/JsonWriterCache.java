/*
 * One ObjectWriter per JSON view, made from KosUtil.getMapper on first use.
 */
package com.ixsavex.kos.commons.util.json;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.ixsavex.kos.commons.util.KosUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonWriterCache {
    private final Map<Class<?>, ObjectWriter> writers = new ConcurrentHashMap<>();

    public ObjectWriter getWriter(Class<?> view) {
        return writers.computeIfAbsent(view, v -> KosUtil.getMapper().writerWithView(v));
    }
}
