package com.gardedor.common;

/**
 * The operating system the JVM runs on, sent in the manager hello.
 */
public enum JavaPlatform {
    OTHER,
    LINUX,
    WINDOWS,
    MAC;

    public static JavaPlatform detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("linux")) {
            return LINUX;
        }
        if (os.contains("windows")) {
            return WINDOWS;
        }
        if (os.contains("mac")) {
            return MAC;
        }
        return OTHER;
    }
}
