/*
 * Represents an identifier made of a type and a name joined by "-". It can be parsed from that
 * string or built from the two parts, and the joined form is cached and used as its JSON value.
 */
package com.ixsavex.kos.commons.util;

import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsavex.kos.commons.util.misc.StringUtil;

import lombok.Data;

@Data
public class NodeId {
    private static final String SEPARATOR = "-";
    private String nodeType;
    private String nodeName;
    private String id;

    public NodeId(String nodeId) {
        // The text must split into exactly two pieces, so input without a "-" or with more than
        // one piece is rejected.
        String[] pieces = StringUtil.split(nodeId, SEPARATOR);
        if (pieces.length != 2)
            throw new NodeIdException("Invalid nodeId: " + nodeId);
        this.nodeType = StringUtil.notBlank(pieces[0]);
        this.nodeName = StringUtil.notBlank(pieces[1]);
    }

    public NodeId(String nodeType, String nodeName) {
        // Neither part may contain the separator, because the joined id could not then be parsed
        // back into the same two parts.
        if (nodeType.contains(SEPARATOR))
            throw new NodeIdException("nodeType contains \"-\"");
        if (nodeName.contains(SEPARATOR))
            throw new NodeIdException("nodeName contains \"-\"");
        this.nodeType = nodeType;
        this.nodeName = nodeName;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
        id = null; // built again from the new part
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
        id = null; // built again from the new part
    }

    public String getId() {
        // Built on first use and reused until a setter changes a part.
        if (id == null)
            id = StringUtil.notNull(nodeType) + SEPARATOR + StringUtil.notNull(nodeName);
        return id;
    }

    @Override
    @JsonValue
    public String toString() {
        return getId();
    }
}
