/*
 * Declares the bar pressure unit; the no-argument form uses alias bar with def set to true.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class BarUnit extends Unit {

    public BarUnit() {
        this("bar", true);
    }
    public BarUnit(String alias, boolean def) {
        super("pressure", "bar", alias,def, 1.0, 0.0, 2);
    }
}
