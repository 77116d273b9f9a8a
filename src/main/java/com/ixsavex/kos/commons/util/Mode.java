/*
 * Two ordered modes in which trust(m) holds when m ranks at or above this one, so PROD trusts only
 * PROD and TEST trusts both.
 */
package com.ixsavex.kos.commons.util;

public enum Mode {
    // Don't change the order of these enum values.
    // The order is used to determine trust
    // when compared with another mode.

    TEST,
    PROD;

    public boolean trust(Mode mode) {
        if (mode == null)
            return false;

        return mode.ordinal() >= this.ordinal();
    }
}
