package com.ixsavex.kos.commons.util.ready;

/**
 * Callback when ready
 * To use, create a callback method and register it to
 * get notified when subcomponents are ready.
 */
public interface ReadyCallback {
    /**
     * Notification method called when all of the ready events are complete.
     */
    public void onReady();
}
