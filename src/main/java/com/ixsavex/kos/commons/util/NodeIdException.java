/*
 * Unchecked exception NodeId throws when text or parts break its type-name format.
 */
package com.ixsavex.kos.commons.util;

public class NodeIdException extends RuntimeException {
    public NodeIdException(String message) {
        super(message);
    }
}
