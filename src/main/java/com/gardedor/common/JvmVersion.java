/*
 * Maps a class-file major version to the Java release it belongs to, e.g. major 52 gives V8 with
 * num 8.
 */
package com.gardedor.common;

/**
 * Java versions by class-file major version; num is the Java version number.
 */
public enum JvmVersion {
    UNSUPPORTED(0, 0),
    V5(5, 49),
    V6(6, 50),
    V7(7, 51),
    V8(8, 52),
    V9(9, 53),
    V10(10, 54),
    V11(11, 55),
    V12(12, 56),
    V13(13, 57),
    V14(14, 58),
    V15(15, 59);

    public final int num;
    private final int major;

    JvmVersion(int num, int major) {
        this.num = num;
        this.major = major;
    }

    public static JvmVersion from(byte major) {
        for (JvmVersion v : values()) {
            // UNSUPPORTED is skipped so that a major of 0, like any major outside 49 to 59,
            // reaches the fallback.
            if (v != UNSUPPORTED && v.major == major) {
                return v;
            }
        }
        return UNSUPPORTED;
    }
}
