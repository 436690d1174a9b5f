package com.gardedor.common.protocol;

import com.gardedor.agent.collector.HeartBeat;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.AgentState;
import com.gardedor.common.protocol.net.Payload;
import com.gardedor.common.protocol.net.TcpConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WireTest {

    @BeforeClass
    public static void logger() throws Exception {
        FS2Logger.initLogger(Files.createTempDirectory("wire").toString(), "t", 10);
    }

    /** Packs a payload, sends it over a loopback socket and returns the bytes that arrive. */
    private static byte[] frame(Payload p) throws Exception {
        int size = p.pack();
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel out = SocketChannel.open(server.getLocalAddress()); SocketChannel in = server.accept()) {
                while (!p.send(out)) {
                }
                ByteBuffer got = ByteBuffer.allocate(size);
                while (got.hasRemaining() && in.read(got) >= 0) {
                }
                assertFalse(p.hasDataToSend());
                return got.array();
            }
        }
    }

    @Test
    public void payloadMessagesComeBackThroughTcpConnectionEvenInPieces() throws Exception {
        Payload manager = new Payload(MessageType.UNSPEC, 1024);
        ByteBuffer command = MessageType.AGENT_COMMAND.data(8);
        command.putLong(AgentCommand.HOTMETHOD_ENABLE.rawValue);
        assertTrue(manager.put(command.array()));
        assertTrue(manager.put(MessageType.PUSH_AGENT_HEARTBEAT.data(3).array()));
        assertFalse("a message past the payload size stays out", manager.put(new byte[2000]));
        Payload bulk = new Payload(MessageType.AGENT_BULK_DATA, 1024);
        bulk.put(AgentProtocol.encodeKeyValue(7, 1000L, 42L));
        byte[] a = frame(manager);
        byte[] b = frame(bulk);
        byte[] stream = new byte[a.length + b.length];
        System.arraycopy(a, 0, stream, 0, a.length);
        System.arraycopy(b, 0, stream, a.length, b.length);

        final List<MessageType> types = new ArrayList<MessageType>();
        final List<ByteBuffer> bodies = new ArrayList<ByteBuffer>();
        TcpConnection connection = new TcpConnection(null) {
            @Override
            public void onMessage(MessageType messageType, ByteBuffer message) {
                types.add(messageType);
                bodies.add(message);
            }
        };
        // Three bytes at a time: headers and bodies arrive split.
        ByteBuffer rcv = ByteBuffer.allocate(4096);
        for (int i = 0; i < stream.length; i += 3) {
            rcv.clear();
            rcv.put(stream, i, Math.min(3, stream.length - i));
            connection.recv(rcv);
        }
        assertEquals(3, types.size());
        assertEquals(MessageType.AGENT_COMMAND, types.get(0));
        assertEquals(AgentCommand.HOTMETHOD_ENABLE.rawValue, bodies.get(0).getLong());
        assertEquals(MessageType.PUSH_AGENT_HEARTBEAT, types.get(1));
        assertEquals(3, bodies.get(1).remaining());
        assertEquals(MessageType.AGENT_BULK_DATA, types.get(2));
        assertArrayEquals(AgentProtocol.encodeKeyValue(7, 1000L, 42L), bodies.get(2).array());
    }

    @Test
    public void nUrlKeepsAddressAndPortAndEncodesNullAsWildcard() throws Exception {
        InetSocketAddress a = new InetSocketAddress(InetAddress.getByName("10.1.2.3"), 9001);
        ByteBuffer bb = Protocol.nUrl(a);
        assertEquals(20, bb.remaining());
        assertEquals(a, Protocol.nUrl(bb));

        InetSocketAddress none = Protocol.nUrl(Protocol.nUrl((InetSocketAddress) null));
        assertTrue(none.getAddress().isAnyLocalAddress());
        assertEquals(0, none.getPort());

        ByteBuffer wildcard = Protocol.nUrl(new InetSocketAddress(7000));
        InetSocketAddress w = Protocol.nUrl(wildcard);
        assertTrue(w.getAddress().isAnyLocalAddress());
        assertEquals(7000, w.getPort());
    }

    @Test
    public void heartbeatFillsItsBytesExactly() throws Exception {
        InetSocketAddress db = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5555);
        FS2Logger.setLevel(AbstractLoggerLevel.INFO);
        ByteBuffer hb = new HeartBeat().encode(123L, db, 9L, 1L, 2L, 3L, 4250L);
        assertEquals(2 + 142, hb.capacity());
        assertFalse(hb.hasRemaining());
        hb.rewind();
        assertEquals(MessageType.PUSH_AGENT_HEARTBEAT.getId(), hb.getShort());
        AgentState s = AgentState.decode(hb);
        assertEquals(123L, s.timestamp);
        assertEquals(4250L, s.cpuPercentageUsage100);
        assertEquals(1L, s.droppedCalls);
        assertEquals(3L, s.sentSize);
        assertEquals(9L, s.databaseUpdateTime);
        assertEquals(db, s.databaseAddress);
        assertEquals(AbstractLoggerLevel.INFO.code, s.loggerLevel);
    }
}
