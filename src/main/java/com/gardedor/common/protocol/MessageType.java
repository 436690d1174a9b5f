package com.gardedor.common.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Type of a frame (the FSMHeader type field) and, inside an UNSPEC frame, of each message: a
 * message built by data or queryResponse starts with its 2-byte type id.
 */
public enum MessageType {
    UNSPEC(0),
    HELLO(1),
    AGENT_COMMAND(2),
    QUERY_AGENT(3),
    QUERY_RESPONSE(4),
    PUSH_AGENT_HEARTBEAT(5),
    AGENT_BULK_DATA(6);

    private final short id;

    MessageType(int id) {
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }

    public static MessageType from(int id) {
        for (MessageType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /**
     * A buffer of exactly 2 + size bytes, the type id written, positioned at the body.
     */
    public ByteBuffer data(int size) {
        ByteBuffer bb = ByteBuffer.allocate(2 + size);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(id);
        return bb;
    }

    /**
     * Type id, request id and status, then size bytes of body: the body starts with the client id
     * the query carried.
     */
    public ByteBuffer queryResponse(long requestId, QueryResponseStatus status, int size) {
        ByteBuffer bb = data(8 + 1 + size);
        bb.putLong(requestId);
        bb.put(status.code);
        return bb;
    }
}
