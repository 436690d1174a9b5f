/*
 * Builds the agent heartbeat message. One reused AgentState is filled with profile identity, JVM
 * memory, the CPU figure, instrumentation and logger counters, and the database retarget time,
 * then encoded into a buffer from MessageType.PUSH_AGENT_HEARTBEAT. The short overload passes no
 * profile and a zero hash.
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.conf.ProfileJMX;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.AgentState;
import com.gardedor.common.protocol.MessageType;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class HeartBeat {
	private final Runtime r = Runtime.getRuntime();
	/**
	 * One state object serves every call; each encode overwrites its fields before encoding.
	 */
	private final AgentState state;

	public HeartBeat() {
		this.state = new AgentState();
	}

	/**
	 * For use with no profile loaded: profile fields become zeros and false through the null
	 * branch below.
	 */
	public ByteBuffer encode(long timestamp, InetSocketAddress fdbAddress, long dbRetargetedTimestamp,
			long droppedCalls, long sentCalls, long sentSize, long cpuPercentage) {
		return encode(timestamp, null, null, 0, fdbAddress, dbRetargetedTimestamp, droppedCalls, sentCalls, sentSize,
				cpuPercentage);
	}

	public ByteBuffer encode(long timestamp, Profile c, ProfileJMX cjmx, long profileHash, InetSocketAddress fdbAddress,
			long dbRetargetedTimestamp, long droppedCalls, long sentCalls, long sentSize, long cpuPercentage) {
		ByteBuffer hb = MessageType.PUSH_AGENT_HEARTBEAT.data(142);

		// Without a profile the fields are zeroed explicitly, since the reused state would
		// otherwise keep the previous profile's ids.
		if (c != null)
			state.updateProfileData(c.getUuid1(), c.getUuid2(), profileHash, c.isCpuTime(),
					c.instrumentedMethodsCount.get(), c.getInternalProfile() != null);
		else
			state.updateProfileData(0, 0, 0, false, 0, false);

		state.setMemoryStats(r.totalMemory(), r.freeMemory());
		state.cpuPercentageUsage100 = cpuPercentage;

		// Uses whichever is later; e.g. profile update 1000 and JMX create 1500 gives 1500.
		long profileUpdatedTimestamp = Profile.getUpdateTime();
		if (cjmx != null && cjmx.getCreateTime() > profileUpdatedTimestamp)
			profileUpdatedTimestamp = cjmx.getCreateTime();

		state.updateInstrumentationStats(profileUpdatedTimestamp, droppedCalls, sentCalls, sentSize, HotMethods
				.isHotMethodsEnabled());

		// Counts come from the logger's per-level counters.
		state.warningsCount = FS2Logger.loggerLevelEvents.get(AbstractLoggerLevel.WARNING).get();
		state.errorsCount = FS2Logger.loggerLevelEvents.get(AbstractLoggerLevel.SEVERE).get();

		state.databaseUpdateTime = dbRetargetedTimestamp;

		state.encode(hb, timestamp, fdbAddress, FS2Logger.getLevel().code);

		return hb;
	}
}
