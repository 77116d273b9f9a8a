/*
 * Checks conversion between the SI and US unit systems, lookup of units by name and by alias, and
 * the exceptions for mixed measures and unknown measures.
 */
package com.ixsavex.kos.commons.util.units;

import static org.junit.jupiter.api.Assertions.*;

import com.ixsavex.kos.commons.util.units.impl.CelsiusUnit;

import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void convertsBetweenSystems() {
        UnitSystem si = new SiUnitSystem();
        UnitSystem us = new UsUnitSystem();
        Unit celsius = si.getDefaultUnit(Unit.MEASURE_TEMPERATURE);
        // 100 degrees Celsius is exactly 212 degrees Fahrenheit, so the tolerance is tiny.
        assertEquals(212, celsius.convert(100, us.getDefaultUnit(Unit.MEASURE_TEMPERATURE)), 1e-9);
        Unit ml = si.getUnit(Unit.MEASURE_VOLUME, "ML");
        // 500 mL is about 16.907 US fluid ounces, checked to within 1e-3.
        assertEquals(16.907, ml.convert(500, us.getUnit(Unit.MEASURE_VOLUME, "fluid-ounce")), 1e-3);
        // Lookup with a null measure and upper-case "F" is expected to find the unit whose alias
        // is "f".
        assertEquals("f", us.getAliasUnit(null, "F").getAlias());

        // A name from another measure gives null rather than an exception, while the next two
        // calls expect exceptions.
        assertNull(si.getUnit(Unit.MEASURE_VOLUME, "celsius"));
        assertThrows(IllegalArgumentException.class, () -> celsius.convert(1, ml));
        assertThrows(IllegalArgumentException.class, () -> si.getDefaultUnit("length"));
    }

    @Test
    void aUnitWithoutAnAliasMatchesNoAlias() {
        // The single temperature unit here has a null alias, and the test expects it to be
        // returned for "kelvin".
        UnitSystem system = new UnitSystem("plain") { };
        Unit celsius = new CelsiusUnit(null, true);
        system.add(celsius);
        assertSame(celsius, system.getAliasUnit(Unit.MEASURE_TEMPERATURE, "kelvin"));
    }
}
