package com.ixsavex.kos.commons.kab.util;

import com.ixsavex.kos.commons.kab.KabFile;

/**
 * The interface Kab source.
 */
public interface KabSource {
    /**
     * Gets kab by identifier.
     *
     * @param identifier the identifier
     * @return the kab by identifier
     */
    KabFile getKabByIdentifier(String identifier);

}
