/*
 * Lets a pause reason supply its own text for Pause log lines.
 */
package com.ixsavex.kos.commons.util;

public interface PauseReason {

    String getPauseReasonString();
}
