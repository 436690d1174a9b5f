/*
 * Holds a static helper that builds one key string from parts.
 */
package com.gardedor.common;

import com.gardedor.api.agent.Formatter;

public final class Utils {

    private Utils() {
    }

    /**
     * Joins the elements with char 31, e.g. ("JVM", "threads", "count").
     */
    public static String buildKey(String... element) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < element.length; i++) {
            // The separator goes only between elements: ("a", "b") gives a, separator, b, and no
            // arguments give an empty string.
            if (i > 0) {
                sb.append(Formatter.SYMBOL_SEPARATOR_CHAR);
            }
            sb.append(element[i]);
        }
        return sb.toString();
    }
}
