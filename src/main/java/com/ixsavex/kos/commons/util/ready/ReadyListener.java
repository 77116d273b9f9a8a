package com.ixsavex.kos.commons.util.ready;

/**
 * Signal when this object and all of its dependents are fully ready for use.
 * If an object is "readyable" then it should implement this class, and should surround
 * it's execution with a ready indicator via {@code private final ReadyIndicator ready = new ReadyIndicator();}.
 * The ReadyListener for that bean should be set to this object and the onDependenciesReady()
 * can thefore be used by that object.
 * When this object is ready for use, it should call ready.setReady() and then when
 * all dependents within this object are set to ready, then onDependenciesReady()
 * for this object will be called and the ready flag for this object itself should be set
 * to ready.
 * This ReadyListener should only be used internally to notify the object that it's
 * dependent objects are ready.  The object itself should allow environmental dependents
 * to set it's ready state, but the ready state should not be set ready until this
 * object's onDependenciesReady() gets called.
 */
public interface ReadyListener {
    /**
     * Called when all of the dependents are ready for a specific group
     * @param group The group ID that the object should listen to
     */
    default void onDependenciesGroupReady(String group) { }

    /**
     * Called when all of the dependents are ready
     */
    public void onDependenciesReady();
}
