/*
 * Holds a class-name pattern in internal '/' form and tests names against it. A pattern given with
 * a single trailing '*' is a prefix test, and any other pattern must match exactly. The
 * two-argument constructor also sets superClass and records deep, which only the getters read
 * here. equals and hashCode let instances serve as set or map keys.
 */
package com.gardedor.agent.instrument;

import java.io.Serializable;

public class ClassInstrumentor implements Serializable {

    private String pattern;
    private boolean startWithPattern;
    private boolean superClass = false;
    private boolean deep = false;

    public ClassInstrumentor (String input) {
        // True only when the first '*' is the last character: "com.acme.*" gives the prefix
        // "com/acme/", while "com.*.Dao" stays a literal pattern that must match exactly.
        startWithPattern = input.indexOf('*') == input.length() - 1;
        if (startWithPattern) {
            pattern = input.substring(0, input.length() - 1);
        } else {
            pattern = input;
        }
        pattern = pattern.replaceAll("\\.", "/");
    }

    public ClassInstrumentor(String input, boolean deep) {
        superClass = true;
        this.deep = deep;
        startWithPattern = input.indexOf('*') == input.length() - 1;
        if (startWithPattern) {
            pattern = input.substring(0, input.length() - 1);
        } else {
            pattern = input;
        }
        pattern = pattern.replaceAll("\\.", "/");
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isStartWithPattern() {
        return startWithPattern;
    }

    public boolean isDeep() {
        return deep;
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

    public boolean isSuperClass() {
        return superClass;
    }

    public boolean isPatternMatched(String className) {
        if (className == null) return false;
        if (startWithPattern) {
            return className.startsWith(pattern);
        } else {
            return className.equals(pattern);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClassInstrumentor)) return false;
        if (obj == this) return true;
        ClassInstrumentor other = (ClassInstrumentor) obj;
        // Ignores startWithPattern and deep; hashCode uses only the pattern, so equal instances
        // always share a hash.
        return other.isSuperClass() == superClass && other.getPattern().equals(pattern);
    }
}
