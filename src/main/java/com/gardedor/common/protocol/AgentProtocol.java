package com.gardedor.common.protocol;

import com.gardedor.common.ClassLoaderInstrumentStatus;
import com.gardedor.common.HotMethodsDump;
import com.gardedor.common.HotMethodsDump.HotMethod;
import com.gardedor.common.JavaPlatform;
import com.gardedor.common.JvmVersion;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds the agent's hellos, key-value records and query responses.
 */
public final class AgentProtocol {

    /**
     * First byte of a hello: which link sends it.
     */
    public static final byte HELLO_MANAGER = 1;
    public static final byte HELLO_DATABASE = 2;

    private AgentProtocol() {
    }

    private static ByteBuffer hello(byte link, long startup, byte[] agentId, int size) {
        ByteBuffer bb = ByteBuffer.allocate(1 + 8 + 2 + agentId.length + size);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(link);
        bb.putLong(startup);
        bb.putShort((short) agentId.length);
        bb.put(agentId);
        return bb;
    }

    /**
     * Link byte, JVM start time, agent id, platform and Java version; the buffer is left positioned
     * after them, with size bytes for the caller to fill.
     */
    public static ByteBuffer helloManager(long startup, byte[] agentId, JavaPlatform platform, JvmVersion jvmVersion,
            int size) {
        ByteBuffer bb = hello(HELLO_MANAGER, startup, agentId, 2 + size);
        bb.put((byte) platform.ordinal());
        bb.put((byte) jvmVersion.num);
        return bb;
    }

    /**
     * Link byte, JVM start time and agent id, positioned at its start.
     */
    public static ByteBuffer helloDatabase(long startup, byte[] agentId) {
        ByteBuffer bb = hello(HELLO_DATABASE, startup, agentId, 0);
        bb.rewind();
        return bb;
    }

    /**
     * Data id, key id (4), timestamp (8) and value (8): 21 bytes.
     */
    public static byte[] encodeKeyValue(int keyId, long timestamp, long value) {
        ByteBuffer bb = ByteBuffer.allocate(21);
        bb.put(AgentDataId.KEY_VALUE.rawValue);
        bb.putInt(keyId);
        bb.putLong(timestamp);
        bb.putLong(value);
        return bb.array();
    }

    /**
     * A SUCCESS response: the client id, then the data (none when data is null).
     */
    public static ByteBuffer encodeQueryResponseMessage(long requestId, byte[] clientId, byte[] data) {
        int size = clientId.length + (data == null ? 0 : data.length);
        ByteBuffer bb = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.SUCCESS, size);
        bb.put(clientId);
        if (data != null) {
            bb.put(data);
        }
        bb.rewind();
        return bb;
    }

    private static ByteBuffer encodeText(long requestId, byte[] clientId, CharSequence text) {
        return encodeQueryResponseMessage(requestId, clientId, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each thread as "name" #id STATE cpu=ms, then its frames.
     */
    public static ByteBuffer encodeThreadsDumpMessage(long requestId, byte[] clientId, ThreadMXBean threadMXBean,
            ThreadInfo[] threads) {
        StringBuilder sb = new StringBuilder();
        for (ThreadInfo t : threads) {
            if (t == null) {
                continue;
            }
            sb.append('"').append(t.getThreadName()).append("\" #").append(t.getThreadId()).append(' ')
                    .append(t.getThreadState());
            if (threadMXBean.isThreadCpuTimeSupported()) {
                sb.append(" cpu=").append(threadMXBean.getThreadCpuTime(t.getThreadId()) / 1000000L).append("ms");
            }
            sb.append('\n');
            for (StackTraceElement e : t.getStackTrace()) {
                sb.append("\tat ").append(e).append('\n');
            }
            sb.append('\n');
        }
        return encodeText(requestId, clientId, sb);
    }

    /**
     * One "class loader class : status" line each.
     */
    public static ByteBuffer encodeClassLoadersStatusMessage(long requestId, byte[] clientId,
            Map<String, ClassLoaderInstrumentStatus> classLoaders) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ClassLoaderInstrumentStatus> e : classLoaders.entrySet()) {
            sb.append(e.getKey()).append(" : ").append(e.getValue().getName()).append('\n');
        }
        return encodeText(requestId, clientId, sb);
    }

    /**
     * The harvest time, then one "[passed/calls] class method" line per method.
     */
    public static ByteBuffer encodeHotMethodsReportMessage(long requestId, byte[] clientId, HotMethodsDump dump) {
        StringBuilder sb = new StringBuilder();
        sb.append("Last harvest: ").append(dump.getHotMethodsLastHarvestTime()).append('\n');
        for (HotMethod h : dump.getHots()) {
            sb.append('[').append(h.getPassedCalls()).append('/').append(h.getCalls()).append("] ")
                    .append(h.getClassName()).append(' ').append(h.getMethod()).append('\n');
        }
        return encodeText(requestId, clientId, sb);
    }
}
