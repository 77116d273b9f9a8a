/*
 * Reports a node id that was not found, using the errUnknownNodeId reason with the id string as
 * data; a null id gives no ReasonData at all.
 */
package com.ixsavex.kos.commons.util;

public class UnknownNodeIdException extends ReasonException {
    private static final String REASON_errUnknownNodeId = "errUnknownNodeId";

    public UnknownNodeIdException(NodeId nodeId) {
        this(nodeId != null ? nodeId.toString() : null);
    }

    public UnknownNodeIdException(String nodeId) {
        super(REASON_errUnknownNodeId, nodeId, null);
    }
}
