/*
 * Keeps a method-formatter rule's class, signature pattern and formatter name apart, while the
 * base Rule sees class and signature joined as one pattern; the two low flag bits are read back
 * through the on-exit and ignore-threshold accessors.
 */
package com.gardedor.common.rules;

/**
 * A METHOD_FORMATTER rule: the class ("*" for any), the method as "return name(arguments)" and the
 * formatter, "standard" or "package.Class.method".
 */
public class FormattedRule extends Rule {
    private final String className;
    private final String methodSignaturePattern;
    private final String formatter;

    public FormattedRule(String className, String methodSignaturePattern, String formatter, int flags, boolean enabled) {
        // Passes exclusion as false, so a formatter rule never prints with a leading "!" and its
        // pattern reads like "com.acme.Fmt java.lang.String format(int)".
        super(TYPE.METHOD_FORMATTER, className + " " + methodSignaturePattern, flags, false, enabled);
        this.className = className;
        this.methodSignaturePattern = methodSignaturePattern;
        this.formatter = formatter;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodSignaturePattern() {
        return methodSignaturePattern;
    }

    public String getFormatter() {
        return formatter;
    }

    public boolean isInstrumentOnExit() {
        return (getFlags() & 1) != 0;
    }

    public boolean isIgnoreThreshold() {
        return (getFlags() & 2) != 0;
    }

    @Override
    public String toString() {
        return super.toString() + " " + formatter;
    }
}
