/*
 * Declares the fluid-ounce volume unit with a fixed factor; its default alias oz is also the
 * default alias of OunceUnit.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class FluidOunceUnit extends Unit {
    public FluidOunceUnit() {
        this("oz", true);
    }
    public FluidOunceUnit(String alias, boolean def) {
        super("volume", "fluid-ounce", alias,def, .0338140227017172251333072693792, 0.0, 1);
    }
}
