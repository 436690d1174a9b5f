package com.gardedor.agent.utils;

import org.junit.Test;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class GardedorConfigTest {

    @Test
    public void invalidQueueSizeFallsBackToTheHeapRatio() throws Exception {
        String home = Files.createTempDirectory("config").toString();
        GardedorConfig config = new GardedorConfig();
        config.loadConfig("gardedor.id=q+gardedor.manager=127.0.0.1:1+gardedor.home=" + home + "+gardedor.qsize=-5+gardedor.qratio=30");
        assertEquals(0L, config.getDeclaredQueueSize());
        assertEquals(30L, config.getDeclaredQueueRatio());

        config.loadConfig("gardedor.id=q+gardedor.manager=127.0.0.1:1+gardedor.home=" + home + "+gardedor.qsize=4+gardedor.qratio=500");
        assertEquals(4L << 20, config.getDeclaredQueueSize());
        assertEquals(20L, config.getDeclaredQueueRatio());
    }
}
