package com.gardedor.agent.instrument;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.control.Submitter;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;

import org.junit.Test;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void parametersClearedByTheCollectorAreMarkedLost() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        Submitter submitter = new Submitter() {
            public void enqueueSymbol(byte[] b) {
            }

            public boolean enqueue(byte[] b) {
                return sent.add(b);
            }

            public boolean shouldDropData() {
                return false;
            }
        };
        InvocationStack stack = new InvocationStack(submitter, new AtomicReference<>(), Manager.getSymbolsRegistry(), 1);
        stack.clearStack();
        // type flag 2 bypasses the threshold that other tests may have set
        stack.onBegin(Manager.getSymbolsRegistry().getSymbolId("t/Lost", "run", "()V"), (byte) 2, "1|a");
        Field f = InvocationStack.class.getDeclaredField("parametersMap");
        f.setAccessible(true);
        for (Object ref : ((Map<?, ?>) f.get(stack)).values()) {
            ((SoftReference<?>) ref).clear();
        }
        stack.onEnd(null, null);
        assertEquals(1, sent.size());
        assertEquals(37, sent.get(0).length);
        assertEquals(8, sent.get(0)[2] & 8);
    }
}
