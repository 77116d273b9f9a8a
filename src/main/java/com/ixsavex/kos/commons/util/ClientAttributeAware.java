/*
 * Lets an object carry named extra values alongside its own data, each stored together with the
 * JSON view class it belongs to. Every default method works on the one map returned by
 * _getClientAttributeMap, so the implementer owns the storage and all reads and writes share it.
 * Serialized, the map appears as the "attrs" property.
 */
package com.ixsavex.kos.commons.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsavex.kos.commons.util.json.JsonViewWrapper;

import java.util.Map;

/**
 * Interface for enabling client attributes on an object.
 * The interface requires a _getClientAttributeMap() method that
 * returns a non-null Map for use in storing this interfaces
 * attributes.
 *
 */
public interface ClientAttributeAware {

    /**
     * Get the attribute map for this interface.
     * @return A non-null map
     */
    @JsonIgnore
    Map<String, JsonViewWrapper> _getClientAttributeMap();

    /**
     * Set a client attribute.
     * @param name Name of the attribute
     * @param value Value of attribute
     * @param view json view where attribute is to appear
     */
    default void setClientAttribute(String name, Object value,
                                    Class<?> view) {
        // Replaces any earlier value stored under the same name.
        _getClientAttributeMap().put(name,
                new JsonViewWrapper(value, view));
    }

    /**
     * Set a client attribute that is not visible via any view.
     * @param name Name of the attribute
     * @param value Value of attribute
     */
    default void setHiddenClientAttribute(String name, Object value) {
        setClientAttribute(name, value, Hidden.class);
    }

    /**
     * Get the client attribute
     * @param name Name of the attribute
     * @return The wrapped attribute or null if attribute does not exist
     */
    default Object getClientAttribute(String name) {
        // Returns the JsonViewWrapper rather than the raw value, even though the declared type is
        // Object.
        return _getClientAttributeMap().get(name);
    }

    /**
     * Remove a client attribute
     * @param name name of attribute to remove
     * @return The removed wrapped attribute
     */
    default Object removeClientAttribute(String name) {
        return _getClientAttributeMap().remove(name);
    }

    /**
     * Get all client attributes
     * @return All attributes or null if none exist.
     */
    @JsonProperty("attrs")
    @JsonInclude(content = JsonInclude.Include.NON_EMPTY)
    default Map<String, JsonViewWrapper> getClientAttributes() {
        Map<String, JsonViewWrapper> map = _getClientAttributeMap();
        // An empty map is returned as null, so "attrs" comes out as null rather than as an empty
        // object.
        return map != null && !map.isEmpty() ? map : null;
    }

    /**
     * Empty marker view used by setHiddenClientAttribute.
     */
    interface Hidden {}
}
