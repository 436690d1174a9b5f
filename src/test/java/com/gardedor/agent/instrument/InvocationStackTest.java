package com.gardedor.agent.instrument;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

public class InvocationStackTest {

    @Test
    public void hotMethodsCountEachCallUnderItsOwnMethod() throws Exception {
        File dir = Files.createTempDirectory("hot").toFile();
        FS2Logger.initLogger(dir.getPath(), "t", 10);
        FS2Logger.setLevel(AbstractLoggerLevel.FINE);
        SymbolsRegistry symbols = Manager.getSymbolsRegistry();
        long outer = symbols.getSymbolId("t/Outer", "run", "()V");
        long inner = symbols.getSymbolId("t/Inner", "call", "()V");
        HotMethods hot = new HotMethods();
        hot.setHotMethodsEnabled(true);
        try {
            InvocationStack stack = new InvocationStack(Manager.getInstance().getDatabase(), new AtomicReference<>(), symbols, 1);
            stack.onBegin(outer, (byte) 0, null);
            stack.onBegin(inner, (byte) 0, null);
            stack.onEnd(null, null);
            stack.onEnd(null, null);
            hot.collect(System.currentTimeMillis() + 31000);
        } finally {
            hot.setHotMethodsEnabled(false);
        }
        String log = new String(Files.readAllBytes(new File(dir, "t.0.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("/1] -> [t/Outer]"));
        assertTrue(log, log.contains("/1] -> [t/Inner]"));
    }
}
