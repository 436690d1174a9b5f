/*
 * Holds an agent's runtime and profile figures and turns them into the fixed-layout heartbeat body
 * and back. Three setters fill groups of fields together, while the other counters are public
 * fields written directly. encode writes every long in declaration order, packs the three booleans
 * into one byte, then writes the 20-byte address and the level byte; decode reads them back in the
 * same order into a new instance.
 */
package com.gardedor.common;

import com.gardedor.common.protocol.Protocol;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * The heartbeat body, 142 bytes: 15 longs, a flags byte, the encoded database address and the
 * logger level code.
 */
public class AgentState {
    /**
     * Bit values of the flags byte, one bit per boolean: cpuTime and hotMethods set with
     * internalProfile clear give 1 | 4 = 5.
     */
    private static final int FLAG_CPU_TIME = 1;
    private static final int FLAG_INTERNAL_PROFILE = 2;
    private static final int FLAG_HOT_METHODS = 4;

    public long timestamp;
    public long uuid1;
    public long uuid2;
    public long profileHash;
    public long instrumentedMethods;
    public long totalMemory;
    public long freeMemory;
    public long cpuPercentageUsage100;
    public long profileUpdateTime;
    public long droppedCalls;
    public long sentCalls;
    public long sentSize;
    public long warningsCount;
    public long errorsCount;
    public long databaseUpdateTime;
    public boolean cpuTime;
    public boolean internalProfile;
    public boolean hotMethods;
    public InetSocketAddress databaseAddress;
    public int loggerLevel;

    public void updateProfileData(long uuid1, long uuid2, long profileHash, boolean cpuTime, long instrumentedMethods,
            boolean internalProfile) {
        this.uuid1 = uuid1;
        this.uuid2 = uuid2;
        this.profileHash = profileHash;
        this.cpuTime = cpuTime;
        this.instrumentedMethods = instrumentedMethods;
        this.internalProfile = internalProfile;
    }

    public void setMemoryStats(long totalMemory, long freeMemory) {
        this.totalMemory = totalMemory;
        this.freeMemory = freeMemory;
    }

    public void updateInstrumentationStats(long profileUpdateTime, long droppedCalls, long sentCalls, long sentSize,
            boolean hotMethods) {
        this.profileUpdateTime = profileUpdateTime;
        this.droppedCalls = droppedCalls;
        this.sentCalls = sentCalls;
        this.sentSize = sentSize;
        this.hotMethods = hotMethods;
    }

    /**
     * timestamp, databaseAddress and loggerLevel come from the arguments, not from the fields of
     * the same names, which only decode fills. The buffer needs 142 bytes left: 15 longs (120),
     * the flags byte, 20 address bytes and the level byte.
     */
    public void encode(ByteBuffer bb, long timestamp, InetSocketAddress databaseAddress, int loggerLevel) {
        bb.putLong(timestamp);
        bb.putLong(uuid1);
        bb.putLong(uuid2);
        bb.putLong(profileHash);
        bb.putLong(instrumentedMethods);
        bb.putLong(totalMemory);
        bb.putLong(freeMemory);
        bb.putLong(cpuPercentageUsage100);
        bb.putLong(profileUpdateTime);
        bb.putLong(droppedCalls);
        bb.putLong(sentCalls);
        bb.putLong(sentSize);
        bb.putLong(warningsCount);
        bb.putLong(errorsCount);
        bb.putLong(databaseUpdateTime);
        bb.put((byte) ((cpuTime ? FLAG_CPU_TIME : 0) | (internalProfile ? FLAG_INTERNAL_PROFILE : 0)
                | (hotMethods ? FLAG_HOT_METHODS : 0)));
        // Writes exactly 20 bytes; a null or unresolved address becomes the wildcard address with
        // port 0.
        Protocol.nUrl(databaseAddress, bb);
        bb.put((byte) loggerLevel);
    }

    /**
     * Reads what encode wrote.
     */
    public static AgentState decode(ByteBuffer bb) throws UnknownHostException {
        // Reads must follow encode's order field for field; a field added to one method and not
        // the other shifts every later value.
        AgentState s = new AgentState();
        s.timestamp = bb.getLong();
        s.uuid1 = bb.getLong();
        s.uuid2 = bb.getLong();
        s.profileHash = bb.getLong();
        s.instrumentedMethods = bb.getLong();
        s.totalMemory = bb.getLong();
        s.freeMemory = bb.getLong();
        s.cpuPercentageUsage100 = bb.getLong();
        s.profileUpdateTime = bb.getLong();
        s.droppedCalls = bb.getLong();
        s.sentCalls = bb.getLong();
        s.sentSize = bb.getLong();
        s.warningsCount = bb.getLong();
        s.errorsCount = bb.getLong();
        s.databaseUpdateTime = bb.getLong();
        // bb.get() sign-extends, but only the low three bits are tested, so a set high bit changes
        // nothing.
        int flags = bb.get();
        s.cpuTime = (flags & FLAG_CPU_TIME) != 0;
        s.internalProfile = (flags & FLAG_INTERNAL_PROFILE) != 0;
        s.hotMethods = (flags & FLAG_HOT_METHODS) != 0;
        s.databaseAddress = Protocol.nUrl(bb);
        // Read as a signed byte, so codes 0 to 127 come back unchanged.
        s.loggerLevel = bb.get();
        return s;
    }
}
