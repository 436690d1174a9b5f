package com.gardedor.common.protocol.net;

import com.gardedor.agent.protocol.FSMHeader;
import com.gardedor.common.protocol.MessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Collects bytes read from the channel until whole frames are in, then hands on each message. In
 * an UNSPEC frame every message starts with its own 2-byte type; in any other frame the frame's
 * type is the message type.
 */
public abstract class TcpConnection {
    private final SocketChannel channel;
    private final FSMHeader header = new FSMHeader();
    private ByteBuffer pending = ByteBuffer.allocate(64 * 1024);

    public TcpConnection(SocketChannel channel) {
        this.channel = channel;
    }

    public SocketChannel getSocketChannel() {
        return channel;
    }

    /**
     * Each message is its own copy, positioned after its type.
     */
    public abstract void onMessage(MessageType messageType, ByteBuffer message);

    /**
     * @param received the buffer a read filled, from 0 to its position
     */
    public void recv(ByteBuffer received) {
        received.flip();
        if (pending.remaining() < received.remaining()) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(pending.capacity() * 2, pending.position() + received.remaining()));
            pending.flip();
            bigger.put(pending);
            pending = bigger;
        }
        pending.put(received);
        pending.flip();
        try {
            while (pending.remaining() >= Payload.HEADER_SIZE) {
                pending.mark();
                header.parse(pending);
                if (header.getMagic() != Payload.MAGIC) {
                    throw new IllegalStateException("Invalid frame magic: " + Integer.toHexString(header.getMagic()));
                }
                if (pending.remaining() < header.getCsize()) {
                    pending.reset();
                    break;
                }
                byte[] body = new byte[header.getCsize()];
                pending.get(body);
                dispatch(MessageType.from(header.getType()), ByteBuffer.wrap(body));
            }
        } finally {
            pending.compact();
        }
    }

    private void dispatch(MessageType frameType, ByteBuffer body) {
        while (body.remaining() >= 4) {
            byte[] m = new byte[body.getInt()];
            body.get(m);
            ByteBuffer message = ByteBuffer.wrap(m);
            message.order(ByteOrder.BIG_ENDIAN);
            MessageType type = MessageType.UNSPEC == frameType ? MessageType.from(message.getShort()) : frameType;
            if (type != null) {
                onMessage(type, message);
            }
        }
    }
}
