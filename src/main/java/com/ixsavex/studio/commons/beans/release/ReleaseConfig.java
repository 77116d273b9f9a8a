/*
 * Holds a set of keys and tests whether a list of candidate keys overlaps it.
 */
package com.ixsavex.studio.commons.beans.release;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class ReleaseConfig {
    
    @Getter
    @Setter
    Set<String> keys;
    
    /**
     * A null keys set always fails, and a null anyKeys list always matches. Otherwise one shared
     * key is enough: with keys {a}, the list [b,a] gives true and [] gives false.
     */
    public boolean containsKey(List<String> anyKeys) {
        if (keys == null) {
            return false;
        }
        if (anyKeys == null) {
            return true;
        }
        for (String anyKey : anyKeys) {
            if (keys.contains(anyKey)) {
                return true;
            }
        }
        return false;
    }
}
