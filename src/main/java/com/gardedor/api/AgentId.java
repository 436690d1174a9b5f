package com.gardedor.api;

import com.gardedor.common.contrib.Murmur3;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An agent's name and the 64-bit id hashed from it. Without a given name, a JVM agent is named
 * after its type and the JVM's pid@host.
 */
public class AgentId {

    public static enum AgentType {
        JVM_AGENT,
        FREE_AGENT
    }

    public final long id;
    private final String name;
    private final AgentType type;

    public AgentId(String name, AgentType type) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Agent name cannot be empty.");
        }
        this.name = name;
        this.type = type;
        this.id = Murmur3.hash64(name.getBytes(StandardCharsets.UTF_8));
    }

    public AgentId(String name) {
        this(name, AgentType.JVM_AGENT);
    }

    public AgentId(AgentType type) {
        this(type.name().toLowerCase() + "-" + ManagementFactory.getRuntimeMXBean().getName(), type);
    }

    public String getName() {
        return name;
    }

    /**
     * The id (8 bytes), the type (1 byte), then the name in UTF-8.
     */
    public byte[] getBinary() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(9 + n.length);
        bb.putLong(id);
        bb.put((byte) type.ordinal());
        bb.put(n);
        return bb.array();
    }
}
