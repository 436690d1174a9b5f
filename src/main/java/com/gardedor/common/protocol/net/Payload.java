package com.gardedor.common.protocol.net;

import com.gardedor.common.protocol.MessageType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame: the 26-byte header FSMHeader reads (magic, type, compressed and original size, tid,
 * extData), then each message as a 4-byte length and its bytes. Nothing is compressed, so both
 * sizes are the body size.
 */
public class Payload {
    public static final short MAGIC = (short) 0x4744;
    public static final int HEADER_SIZE = 26;

    private MessageType type;
    private final int maxSize;
    private final List<byte[]> messages = new ArrayList<byte[]>();
    private int dataSize = 0;
    private long tid = 0;
    private ByteBuffer packed;

    /**
     * @param maxSize the most message bytes one frame holds, length fields aside
     */
    public Payload(MessageType type, int maxSize) {
        this.type = type;
        this.maxSize = maxSize;
    }

    public Payload(int maxSize) {
        this(MessageType.UNSPEC, maxSize);
    }

    /**
     * Returns false, and takes nothing, when the message does not fit.
     */
    public boolean put(byte[] data) {
        if (dataSize + data.length > maxSize) {
            return false;
        }
        messages.add(data);
        dataSize += data.length;
        return true;
    }

    /**
     * Takes the buffer's remaining bytes as one message and makes the frame of the given type.
     */
    public boolean put(ByteBuffer bb, MessageType messageType) {
        byte[] data = new byte[bb.remaining()];
        bb.get(data);
        this.type = messageType;
        return put(data);
    }

    /**
     * Builds the frame from the messages put since the last pack and returns its size.
     */
    public int pack() {
        int body = 4 * messages.size() + dataSize;
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + body);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(MAGIC);
        bb.putShort(type.getId());
        for (int i = 0; i < 2; i++) {
            bb.put((byte) (body >> 16));
            bb.put((byte) (body >> 8));
            bb.put((byte) body);
        }
        bb.putLong(tid++);
        bb.putLong(0L);
        for (byte[] m : messages) {
            bb.putInt(m.length);
            bb.put(m);
        }
        bb.flip();
        packed = bb;
        messages.clear();
        dataSize = 0;
        return bb.limit();
    }

    public boolean hasDataToSend() {
        return packed != null && packed.hasRemaining();
    }

    /**
     * Writes what the channel takes; true once the whole packed frame is out.
     */
    public boolean send(SocketChannel channel) throws IOException {
        if (packed == null) {
            return false;
        }
        channel.write(packed);
        if (packed.hasRemaining()) {
            return false;
        }
        packed = null;
        return true;
    }

    public void reset() {
        messages.clear();
        dataSize = 0;
        packed = null;
    }
}
