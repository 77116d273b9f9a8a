package com.ixsavex.kos.commons.util.units;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Abstract base class for defining units of measure.
 * Units contain a type of measure (like volume), a unit (like fluid ounces),
 * an optional alias (like 'fl-oz'), a scale that converts the unit to the standard measure
 * and offset. The base unit of a device is the standard measure and units other
 * than the standard measure scale and offset their measure to the standard measure. Offset is
 * used to offset the scaled measure to the standard measure, but translating additively
 * instead of multiplicatively. Most unit measures will have an offset of zero.
 * <p>
 * <b>Example:</b>
 * Degrees Fahrenheit (F) vs degrees Celsius (C). 32 F is 0 degrees C and 212 F is 100 degrees C,
 * so F = 1.8 x C + 32 and C = (F - 32) / 1.8. With Celsius as the standard, a Fahrenheit unit
 * would use an offset of 32 and a scale of 1.8.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class Unit {
    /** Measure field values */
    public static final String MEASURE_TEMPERATURE = "temperature";
    /**
     * These strings are compared with case-sensitive equals by convert and the UnitSystem lookups.
     */
    public static final String MEASURE_VOLUME = "volume";
    public static final String MEASURE_MASS = "mass";
    public static final String MEASURE_PRESSURE = "pressure";

    /** The measure */
    @Getter
    @EqualsAndHashCode.Include
    private String measure;

    /** The unit name */
    @Getter
    @EqualsAndHashCode.Include
    private String name;

    /** The alias for this unit in a specified unit system */
    @Getter
    private String alias;

    /** The default flag for this unit (if there are more than one in the same system) */
    private boolean def;

    /** The scaling (to convert from measure) */
    @Getter
    private double scale;

    /** The offset (to convert from measure to precise) */
    @Getter
    private double offset;

    /** The number of decimals to use for scaling */
    @Getter
    private int decimals;

    /**
     * Constructor
     * @param measure The measure the device is measuring
     * @param name The unit name
     * @param alias Alias shorthand for the unit measure
     * @param def Default flag set to true if the unit is the default for the unit system
     * @param scale The unit scaling
     * @param offset The unit offset
     * @param decimals The number of decimals to use
     */
    public Unit(String measure, String name, String alias, boolean def, double scale, double offset, int decimals) {
        this.measure = measure;
        this.name = name;
        this.alias = alias;
        this.def = def;
        this.scale = scale;
        this.offset = offset;
        this.decimals = decimals;
    }

    /**
     * Set the default flag for this unit
     * @param def true if this unit is the default for its unit system
     */
    public void setDefault(boolean def) { this.def = def; }

    /**
     * Return true if this unit is the default unit for its unit system
     * @return true if the default unit for the system, false otherwise
     */
    public boolean isDefault() { return def; }

    /**
     * Set the alias for this unit
     * @param alias The new alias for this unit
     */
    public void setAlias(String alias) { this.alias = alias; }

    /**
     * Convert the given value from unit value to standard value
     * @param val The unit value
     * @return The scaled value of the unit
     */
    public double toStandard(double val) {
        // Subtract the offset, then divide by scale. With offset 32 and scale 1.8, 212 gives
        // (212-32)/1.8 = 100.
        return (val - offset) / scale;
    }

    /**
     * Convert a standardized value to this unit value
     * @param val The standard unit value
     * @return The scaled value of the unit
     */
    public double fromStandard(double val) {
        // This is the inverse of toStandard. With scale 1.8 and offset 32, 100 gives 100*1.8+32 =
        // 212.
        return (val * scale) + offset;
    }

    /**
     * Convert the given value into the given unit represented by this instance.
     * This converts from the type of unit represented to the standard unit for
     * that type, and then converts from the standard unit to the given unit.
     * If the given unit is using a different measure, then an exception is thrown.
     * @param val The value to convert from this unit to the given unit
     * @param unit The unit to convert to
     */
    public double convert(double val, Unit unit) {
        // Measures must match exactly (case sensitive) before a value can pass through the shared
        // standard unit.
        if (!unit.measure.equals(this.measure)) {
            throw new IllegalArgumentException("Incompatible measure conversion");
        }

        // otherwise, convert to standard from this unit,
        // and from standard to the unit from this unit to the given unit
        double stdVal = toStandard(val);
        // Example: 212 in a unit with scale 1.8 and offset 32 goes to 100, then to 100 in a unit
        // with scale 1 and offset 0.
        return unit.fromStandard(stdVal);
    }

    /**
     * Returns true if this unit measure matches the given measure 
     * @param measure The measure to match
     * @return true if matches, false otherwise
     */
    protected boolean matchMeasure(String measure) {
        // A null measure acts as a wildcard that matches any unit.
        return measure == null || measure.equals(this.measure);
    }

    /**
     * Returns true if the given name matches this unit, ignoring case
     * @param name The name to match
     * @return true if matches, false otherwise
     */
    protected boolean matchName(String name) {
        // The comparison ignores case, and a null name never matches.
        return this.name.equalsIgnoreCase(name);
    }

    /**
     * Returns true if the given alias matches this unit, ignoring case
     * @param alias The alias to match
     * @return true if matches, false otherwise
     */
    protected boolean matchAlias(String alias) {
        return this.alias != null && this.alias.equalsIgnoreCase(alias);
    }
}
