package com.gardedor.agent.utils;

import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.JvmVersion;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelsAndVersionsTest {

    @Test
    public void loggerLevelsOrderFromFinestToSevere() {
        AbstractLoggerLevel[] levels = AbstractLoggerLevel.values();
        for (int i = 1; i < levels.length; i++) {
            assertTrue(levels[i - 1].code < levels[i].code);
            assertTrue(levels[i - 1].level.intValue() < levels[i].level.intValue());
        }
        AbstractLoggerLevel before = FS2Logger.getLevel();
        try {
            FS2Logger.initLogger(System.getProperty("java.io.tmpdir"), "levels", 10);
            FS2Logger.setLevel(AbstractLoggerLevel.INFO);
            assertTrue(FS2Logger.isLoggable(AbstractLoggerLevel.WARNING));
            assertTrue(FS2Logger.isLoggable(AbstractLoggerLevel.INFO));
            assertFalse(FS2Logger.isLoggable(AbstractLoggerLevel.FINE));
        } finally {
            FS2Logger.setLevel(before);
        }
    }

    @Test
    public void jvmVersionFromClassFileMajor() {
        assertEquals(JvmVersion.V8, JvmVersion.from((byte) 52));
        assertEquals(JvmVersion.V11, JvmVersion.from((byte) 55));
        assertEquals(11, JvmVersion.from((byte) 55).num);
        assertTrue(JvmVersion.from((byte) 53).num >= JvmVersion.V9.num);
        assertEquals(JvmVersion.UNSUPPORTED, JvmVersion.from((byte) 61));
        assertEquals(JvmVersion.UNSUPPORTED, JvmVersion.from((byte) 0));
    }
}
