/*
 * Conversions between value types that fail rather than lose information.
 */
package com.ixsavex.kos.commons.util.convert;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Convert {

    /**
     * The simple value classes, each mapped to its primitive type (String to itself).
     */
    public static final Map<Class<?>, Class<?>> SIMPLE_TYPES = Map.of(
            String.class, String.class,
            Boolean.class, boolean.class,
            Character.class, char.class,
            Byte.class, byte.class,
            Short.class, short.class,
            Integer.class, int.class,
            Long.class, long.class,
            Float.class, float.class,
            Double.class, double.class);

    /**
     * Narrows a long to an int, throwing ArithmeticException when the value doesn't fit.
     */
    public static int toInt(long value) {
        return Math.toIntExact(value);
    }
}
