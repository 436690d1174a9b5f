package com.gardedor.common.rules;

/**
 * One profile rule: a class-level filter or exclusion, or a method-level one.
 */
public class Rule {

    public static enum TYPE {
        CLASS_NAME,
        CLASS_SUPER,
        CLASS_INTERFACE,
        CLASS_ANNOTATION,
        /** An exclusion of this type names an exception to ignore. */
        CLASS_EXCEPTION,
        /** An exclusion of this type is a regular expression on method names. */
        METHOD_NAME,
        /** Flags hold AccessModifier bits. */
        METHOD_ACCESS,
        /** Excludes getters and setters. */
        METHOD_ACCESSOR,
        /** Pattern names an exception the method declares. */
        METHOD_EXCEPTION,
        METHOD_FORMATTER;

        public boolean isClassLevel() {
            return ordinal() <= CLASS_EXCEPTION.ordinal();
        }
    }

    private final TYPE type;
    private final String pattern;
    private final int flags;
    private final boolean exclusion;
    private final boolean enabled;

    public Rule(TYPE type, String pattern, int flags, boolean exclusion, boolean enabled) {
        this.type = type;
        this.pattern = pattern;
        this.flags = flags;
        this.exclusion = exclusion;
        this.enabled = enabled;
    }

    /**
     * Flags: 1 formats on exit (with the return value), 2 ignores the threshold.
     */
    public static FormattedRule createFormattedRule(String className, String methodSignature, String formatter,
            int flags) {
        return new FormattedRule(className, methodSignature, formatter, flags, true);
    }

    public TYPE getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isExclusion() {
        return exclusion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isClassLevel() {
        return type.isClassLevel();
    }

    @Override
    public String toString() {
        return String.format("%s%s %s 0x%s", exclusion ? "!" : "", type, pattern, Integer.toHexString(flags));
    }
}
