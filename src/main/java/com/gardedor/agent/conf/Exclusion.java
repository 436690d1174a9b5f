/*
 * Holds one class exclusion from a rule pattern, converted from dotted to slash form so it
 * compares with internal class names. A pattern ending in a single '*' matches by prefix; any
 * other pattern must equal the whole name.
 */
package com.gardedor.agent.conf;

public class Exclusion {
    private final String pattern;
    private final boolean exactMatch;

    /**
     * @param p
     *            - exclusion pattern
     */
    public Exclusion(String p) {
        int index = p.indexOf('*');

        // only a single trailing '*' turns the pattern into a prefix match
        exactMatch = (-1 == index) || (p.length() - 1 != index);

        if (exactMatch) {
            pattern = p.replaceAll("\\.", "/");
        } else {
            // For "org.foo.*" this keeps the prefix "org/foo/", so match("org/foo/Bar") is true,
            // while "org.*.Bar" keeps its '*' and matches only that literal text.
            pattern = p.substring(0, p.length() - 1).replaceAll("\\.", "/");
        }
    }

    boolean match(String p) {
        if (exactMatch) {
            return pattern.equals(p);
        } else {
            return p.startsWith(pattern);
        }
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Exclusion)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        Exclusion exc = (Exclusion) o;

        return (exactMatch == exc.exactMatch) && pattern.equals(exc.pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }
}
