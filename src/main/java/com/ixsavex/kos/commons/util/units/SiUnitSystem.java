package com.ixsavex.kos.commons.util.units;

import com.ixsavex.kos.commons.util.units.impl.BarUnit;
import com.ixsavex.kos.commons.util.units.impl.CelsiusUnit;
import com.ixsavex.kos.commons.util.units.impl.GramUnit;
import com.ixsavex.kos.commons.util.units.impl.MilliliterUnit;

/**
 * An SI based unit system with metric standard measures for things like temperature,
 * mass, volume, etc. The units in this unit system are as follows:
 * <ul>mass         grams (g)</ul>
 * <ul>volume       milliliters (ml)</ul>
 * <ul>pressure     bars</ul>
 * <ul>temperature  Celsius (C)</ul>
 */
public class SiUnitSystem extends UnitSystem {
    public static final String ID = "si";

    public SiUnitSystem() {
        // The ID is used for UnitSystem equality, so two system instances with the same ID are
        // equal.
        super(ID);

        // create the default units
        add(new GramUnit());
        add(new BarUnit());
        add(new CelsiusUnit());
        // No default flag is set here, so getDefaultUnit depends on flags the unit classes set
        // themselves.
        add(new MilliliterUnit());
    }
}
