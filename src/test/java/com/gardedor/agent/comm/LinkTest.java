/*
 * Checks, on a DatabaseLink given a three-byte agent id, that its hello is handed out whole on
 * each call and that queued bytes are dropped when authentication is cleared.
 */
package com.gardedor.agent.comm;

import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.utils.FS2Logger;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class LinkTest {

    @Test
    public void databaseHelloIsWholeOnEveryConnectAndACloseClearsTheQueueSize() throws Exception {
        FS2Logger.initLogger(Files.createTempDirectory("link").toString(), "t", 10);
        DatabaseLink link = new DatabaseLink(new SymbolsRegistry());
        link.init(new byte[] {1, 2, 3});
        ByteBuffer first = link.getHelloBuffer();
        int size = first.remaining();
        // Reading the first buffer to its end would leave a shared buffer with nothing remaining,
        // so equal sizes show that each call gives a full hello.
        first.get(new byte[size]);
        assertEquals("a second connect sends the hello again", size, link.getHelloBuffer().remaining());

        link.enqueueMessageForce(new byte[100]);
        assertEquals(100, link.getOutboundQueueSize());
        link.setAuthenticated(false);
        assertEquals(0, link.getOutboundQueueSize());
    }
}
