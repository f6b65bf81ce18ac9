/*
 * Holds static string helpers; the private constructor keeps the class from being instantiated.
 */
package com.soldelin.core.frontend.commons;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
