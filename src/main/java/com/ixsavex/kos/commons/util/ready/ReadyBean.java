package com.ixsavex.kos.commons.util.ready;

/**
 * Abstract implementation of ReadyListener and Ready
 * This abstract implementation combines ReadyListener and Ready
 * and has a ReadyIndicator.  If extended by a class, that class can
 * inherit onDependenciesReady support as well as use setReady to set
 * the entire bean as ready.
 */
abstract public class ReadyBean implements ReadyAndReadyListener {
    /** The ready indicator for this bean */
    private final ReadyIndicator readyIndicator = new ReadyIndicator();

    /**
     * Returns the ReadyIndicator for this ReadyBean
     * @return The ReadyIndicator for this ReadyBean
     */
    public ReadyIndicator getReady() { return readyIndicator; }
}
