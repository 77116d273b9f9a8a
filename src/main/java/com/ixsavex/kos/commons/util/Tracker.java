/*
 * Bounds tracker strings: setTracker cuts anything longer than MAX_TRACKER_LEN before storing it
 * through _setTracker, so a 300-character value keeps its first 256, and null passes through.
 */
package com.ixsavex.kos.commons.util;

public interface Tracker {
    public static final int MAX_TRACKER_LEN = 256;

    String getTracker();

    void _setTracker(String tracker);

    default void setTracker(String tracker) {
        if ((tracker != null) && (tracker.length() > MAX_TRACKER_LEN)) {
            _setTracker(tracker.substring(0, MAX_TRACKER_LEN));
        } else {
            _setTracker(tracker);
        }
    }
}
