/*
 * Declares the milliliter volume unit; the no-argument form uses alias ml with def set to true.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class MilliliterUnit extends Unit {

    public MilliliterUnit() {
        this("ml", true);
    }
    public MilliliterUnit(String alias, boolean def) {
        super("volume", "milliliter", alias,def, 1.0, 0.0, 0);
    }
}
