/*
 * Maps each record kind to its leading byte and back; from returns null for an unknown byte, which
 * callers must handle.
 */
package com.gardedor.common.protocol;

/**
 * First byte of every record on the database link.
 */
public enum AgentDataId {
    INVOCATION(0),
    SYMBOL(1),
    KEY_VALUE(2),
    NET_ACTIVITY(3);

    public final byte rawValue;

    AgentDataId(int rawValue) {
        this.rawValue = (byte) rawValue;
    }

    public static AgentDataId from(byte rawValue) {
        for (AgentDataId d : values()) {
            if (d.rawValue == rawValue) {
                return d;
            }
        }
        return null;
    }
}
