package com.ixsavex.kos.commons.util.units;

import com.ixsavex.kos.commons.util.units.impl.FahrenheitUnit;
import com.ixsavex.kos.commons.util.units.impl.FluidOunceUnit;
import com.ixsavex.kos.commons.util.units.impl.OunceUnit;
import com.ixsavex.kos.commons.util.units.impl.PsiUnit;

/**
 * Legacy US unit systems with standards for things like fluid volume and liquid pressure. 
 * The units are as follows:
 * <ul>Fluid Volume (oz)   fluid ounces (oz)</ul>
 * <ul>liquid pressure  psi</ul>
 * <ul>temperature  Fahrenheit (F)</ul>
 */
public class UsUnitSystem extends UnitSystem {
    public static final String ID = "us";

    public UsUnitSystem() {
        // Equality uses only this ID, so every UsUnitSystem instance compares equal.
        super(ID);

        // create the default units
        add(new OunceUnit());
        add(new PsiUnit());
        add(new FahrenheitUnit());
        // Units are stored in a HashSet keyed on measure and name, so adding a unit equal to one
        // already present has no effect.
        add(new FluidOunceUnit());
    }
}
