/*
 * Declares the gram mass unit; the no-argument form uses alias g with def set to true.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class GramUnit extends Unit {

    public GramUnit() {
        this("g", true);
    }
    public GramUnit(String alias, boolean def) {
        super("mass", "gram", alias,def, 1.0, 0.0, 0);
    }
}
