/*
 * Declares the ounce mass unit with a fixed factor; its default alias oz is also the default alias
 * of FluidOunceUnit.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class OunceUnit extends Unit {
    public OunceUnit() {
        this("oz", true);
    }
    public OunceUnit(String alias, boolean def) {
        super("mass", "ounce", alias,def, .0352739619497048354064930764194, 0.0, 1);
    }
}
