package com.gardedor.api;

import java.util.logging.Level;

/**
 * Logger levels: a lower code is more verbose. LOGGER_UPDATE carries the code.
 */
public enum AbstractLoggerLevel {
    FINEST(0, Level.FINEST),
    FINER(1, Level.FINER),
    FINE(2, Level.FINE),
    INFO(3, Level.INFO),
    WARNING(4, Level.WARNING),
    SEVERE(5, Level.SEVERE);

    public final int code;
    public final Level level;

    AbstractLoggerLevel(int code, Level level) {
        this.code = code;
        this.level = level;
    }
}
