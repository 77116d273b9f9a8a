/*
 * Declares the celsius temperature unit; the no-argument form uses alias c with def set to true.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class CelsiusUnit extends Unit {

    public CelsiusUnit() {
        this("c", true);
    }
    public CelsiusUnit(String alias, boolean def) {
        super("temperature", "celsius", alias,def, 1.0, 0.0, 0);
    }
}
