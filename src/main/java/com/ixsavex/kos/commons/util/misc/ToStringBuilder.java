package com.ixsavex.kos.commons.util.misc;

import java.util.Arrays;

/**
 * A toString StringBuilder that provides special handling array.toString().
 *
 */
public class ToStringBuilder {

    private StringBuilder buffer = new StringBuilder(128);
    private int count;

    /**
     * Constructs an instance for the given {@link Object}
     * @param object The object
     */
    public ToStringBuilder(Object object) {
        buffer.append(object.getClass().getSimpleName());

        buffer.append("[");
    }

    /**
     * Appends the fieldName, fieldValue pair to the internal {@link StringBuilder}.
     * @param fieldName The field name.
     * @param fieldValue The field value.
     * @return Returns the {@link ToStringBuilder} instance.
     */
    public ToStringBuilder append(String fieldName, Object fieldValue) {
        if (count++ > 0) {
            buffer.append(", ");
        }
        buffer.append(fieldName).append("=").append(convertToString(fieldValue));

        return this;
    }

    private String convertToString(Object value) {
        if (value == null) {
            return null;
        }
        Class clazz = value.getClass();
        if (clazz.isArray()) {
            if (value instanceof Object[] objects) {
                return Arrays.toString(objects);
            }
            // primitive arrays cannot be cast to Object[]; wrap and strip the outer brackets
            String wrapped = Arrays.deepToString(new Object[] {value});
            return wrapped.substring(1, wrapped.length() - 1);
        }

        return value.toString();
    }

    @Override
    public String toString() {
        return buffer.toString() + "]";
    }
}
