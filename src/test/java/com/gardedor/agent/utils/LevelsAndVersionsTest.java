package com.gardedor.agent.utils;

import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.JvmVersion;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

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
    public void linesFromConcurrentThreadsKeepTheirTimestampsAndSurviveRotation() throws Exception {
        File dir = Files.createTempDirectory("rotate").toFile();
        FS2Logger.initLogger(dir.getPath(), "r", 5);
        long start = System.currentTimeMillis() - 1000;
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 5000; i++) {
                        FS2Logger.info("concurrent line " + i + " of a run that crosses the 1 MB file size more than once");
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        long end = System.currentTimeMillis() + 1000;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        int lines = 0;
        for (int i = 0; i < 5; i++) {
            File f = new File(dir, "r." + i + ".log");
            if (!f.exists()) {
                continue;
            }
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.contains("concurrent line")) {
                    lines++;
                    long at = df.parse(line.substring(0, line.indexOf(" ["))).getTime();
                    assertTrue(line, at >= start && at <= end);
                }
            }
        }
        assertTrue("rotation happened", new File(dir, "r.1.log").exists());
        assertEquals(4 * 5000, lines);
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
