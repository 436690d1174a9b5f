/*
 * Drives the socket and connect formatters directly with argument arrays shaped like a hooked
 * call's arguments, the returned value last, then checks the byte counts SocketsStats keeps per
 * link and that the connect hook leaves an HttpURLConnection unconnected.
 */
package com.gardedor.agent.ext;

import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.SocketLink;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocketFormattersTest {

    @Test
    public void channelReadsAndWritesOfBothFormsAreCounted() throws Exception {
        FS2Logger.initLogger(Files.createTempDirectory("sockets").toString(), "t", 10);
        // The stats map is static, so it is cleared first; otherwise the single link read below
        // could come from an earlier test.
        SocketsStats.stats.clear();
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel c = SocketChannel.open(server.getLocalAddress()); SocketChannel s = server.accept()) {
                // Array forms take the channel, buffers, offset, length and the byte count
                // returned, here 200 read.
                ByteBuffer[] bufs = {ByteBuffer.allocate(8)};
                String r = SocketFormatters.formatSocketChannelRead2(new Object[] {c, bufs, 0, 1, 200L});
                assertTrue(r, r.endsWith("SIZE\u001e200"));
                SocketFormatters.formatSocketChannelRead(new Object[] {c, ByteBuffer.allocate(1), 50});
                SocketFormatters.formatSocketChannelWrite2(new Object[] {c, bufs, 0, 1, 30L});
                SocketFormatters.formatSocketChannelWrite(new Object[] {c, ByteBuffer.allocate(1), 7});
            }
        }
        SocketLink link = SocketsStats.stats.values().iterator().next();
        // All four calls go to the one link of channel c: 200 from the array read plus 50 from the
        // single-buffer read give 250, and writes of 30 plus 7 give 37.
        assertEquals(250L, link.inbound);
        assertEquals(37L, link.outbound);
    }

    @Test
    public void connectHookLeavesTheRequestForTheCallerToSetUp() throws Exception {
        FS2Logger.initLogger(Files.createTempDirectory("connect").toString(), "t", 10);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", e -> {
            // A length of -1 sends no body, so the client reads only the status.
            e.sendResponseHeaders(200, -1);
            e.close();
        });
        server.start();
        try {
            URL url = new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InternalFormatters.formatConnect(new Object[] {url, conn});
            // These setters fail on a connection that is already open, so their passing after
            // formatConnect shows the hook did not connect.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            assertEquals(200, conn.getResponseCode());
        } finally {
            server.stop(0);
        }
    }
}
