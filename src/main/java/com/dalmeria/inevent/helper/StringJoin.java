/*
 * Appends the separator only between neighbouring values, so an empty array yields an empty string
 * and a single value comes back with no separator.
 */
package com.dalmeria.inevent.helper;

/**
 * Joins strings with a separator, e.g. join(";", {"4", "7"}) gives "4;7".
 */
public class StringJoin {

    public static String join(String separator, String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
