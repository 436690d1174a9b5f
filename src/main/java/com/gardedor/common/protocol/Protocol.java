package com.gardedor.common.protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Encodings shared by the agent and the manager.
 */
public final class Protocol {

    /**
     * The shortest JMX collection period, in milliseconds: one scheduler tick.
     */
    public static final long KV_MIN_TIME_FREQ_MS = 5000L;

    /**
     * An encoded address: 16 address bytes (IPv4 as IPv4-mapped IPv6) and a 4-byte port.
     */
    public static final int NURL_SIZE = 20;

    private Protocol() {
    }

    /**
     * A null address, or one that is not resolved, encodes as the wildcard address with port 0.
     */
    public static void nUrl(InetSocketAddress address, ByteBuffer bb) {
        byte[] a = new byte[16];
        int port = 0;
        if (address != null && address.getAddress() != null) {
            byte[] raw = address.getAddress().getAddress();
            if (raw.length == 4) {
                a[10] = (byte) 0xFF;
                a[11] = (byte) 0xFF;
                System.arraycopy(raw, 0, a, 12, 4);
            } else {
                a = raw;
            }
            port = address.getPort();
        }
        bb.put(a);
        bb.putInt(port);
    }

    public static ByteBuffer nUrl(InetSocketAddress address) {
        ByteBuffer bb = ByteBuffer.allocate(NURL_SIZE);
        bb.order(ByteOrder.BIG_ENDIAN);
        nUrl(address, bb);
        bb.rewind();
        return bb;
    }

    /**
     * Reads what nUrl wrote; an IPv4-mapped address comes back as an IPv4 address.
     */
    public static InetSocketAddress nUrl(ByteBuffer bb) throws UnknownHostException {
        byte[] a = new byte[16];
        bb.get(a);
        int port = bb.getInt();
        return new InetSocketAddress(InetAddress.getByAddress(a), port);
    }

    /**
     * UTF-8 bytes followed by one zero byte.
     */
    public static byte[] encodeString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[b.length + 1];
        System.arraycopy(b, 0, out, 0, b.length);
        return out;
    }
}
