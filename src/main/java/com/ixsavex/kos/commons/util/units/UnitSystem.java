package com.ixsavex.kos.commons.util.units;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Abstract base class for defining different types of unit systems.
 * For instance, legacy US units and SI units. A unit system is a collection
 * of different units that are either stored directly as an instance or read from
 * a configuration file.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class UnitSystem {
    @EqualsAndHashCode.Include
    private final String id;
    /**
     * Units are stored in a hash set, so lookups over several matches return whichever comes first
     * in unspecified order.
     */
    private final Set<Unit> units = new HashSet<>();

    /**
     * Constructor
     * @param id The system id
     */
    public UnitSystem(String id) {
        this.id = id;
    }

    /**
     * Add a unit to this unit system
     * @param unit The unit to add
     */
    public void add(Unit unit) { units.add(unit); }

    /**
     * Return the default unit for the unit system. When a unit system is created, the units that
     * are part of the default must indicate whether a unit is the default or not. When a default
     * is requested for a given measure, then the default for that measure is returned. Each
     * measure can have only one default and if no default is found, the implementation
     * would throw an exception.
     * @param measure The measure to get the default unit for
     * @return The default unit
     */
    public Unit getDefaultUnit(String measure) {
        for (Unit unit : units) {
            // The check compares the measure with equals, so a null measure finds no default and
            // throws.
            if (unit.isDefault() && unit.getMeasure().equals(measure)) {
                return unit;
            }
        }

        // A missing default throws rather than returning null, unlike getUnit.
        throw new IllegalArgumentException("No default unit for measure: " + measure);
    }

    /**
     * Return the aliased unit with the given measure and given unit alias value.
     * If the given maeasure is null, then any alias can match. If it is valued, then
     * the measure has to match the measure that the alias is looking for. If there
     * is no matches for the given measure and unit value, then the default unit for the
     * given measure is returned, which will throw an exception if the given measure
     * is not valid.
     * @param measure The measure of the unit to get the alias for (can be null for any measure)
     * @param alias The alias of the unit to find
     * @return The matching unit or the default unit otherwise
     */
    public Unit getAliasUnit(String measure, String alias) {
        // if an alias is given, try to find the underlying unit
        if (alias != null) {
            // With a null measure, the first unit with a matching alias is taken across all
            // measures.
            for (Unit unit : units) {
                if (unit.matchMeasure(measure)) {
                    if (unit.matchAlias(alias)) {
                        return unit;
                    }
                }
            }
        }

        // otherwise, use the default unit for the unit system
        return getDefaultUnit(measure);
    }

    /**
     * Return the unit with the given measure and given unit name or alias.
     * If no match is found via nameOrAlias, then 'null' is returned.
     * @param measure The measure of the unit to get the alias for (can be null for any measure)
     * @param nameOrAlias The name or alias of the unit to find
     * @return The matching unit or null otherwise
     */
    public Unit getUnit(String measure, String nameOrAlias) {
        // if an alias is given, try to find the underlying unit
        if (nameOrAlias != null) {
            for (Unit unit : units) {
                if (unit.matchMeasure(measure)) {
                    // The name is tried before the alias for each unit, and only units of the
                    // requested measure are considered.
                    if (unit.matchName(nameOrAlias) || unit.matchAlias(nameOrAlias)) {
                        return unit;
                    }
                }
            }
        }

        // Unlike getAliasUnit, there is no default fallback here.
        return null;
    }
}
