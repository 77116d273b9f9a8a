/*
 * Declares the fahrenheit temperature unit, passing 1.8 and 32.0 where Celsius passes 1.0 and 0.0;
 * the default alias is f.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

/**
 * A temperature unit implementation for Fahrenheit.
 */
public class FahrenheitUnit extends Unit {

    public FahrenheitUnit() {
        this("f", true);
    }
    public FahrenheitUnit(String alias, boolean def) {
        super("temperature", "fahrenheit", alias,def, 1.8, 32.0, 0);
    }
}
