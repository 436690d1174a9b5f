/*
 * Builds heartbeat messages that report this agent's state. One BaseAgentState, created from the
 * agent id and GardedorConfig.SYSTEM_STARTUP, lives as long as this object. Each encode call
 * updates it in place with memory, CPU, instrumentation and logger counts, then writes it into a
 * new AGENT_DATA buffer. Database connection status is set separately through setFdbConnected and
 * carried into every later heartbeat.
 */
package com.gardedor.agent.protocol;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.control.conf.Configuration;
import com.gardedor.agent.control.conf.ConfigurationJMX;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.AgentId;
import com.gardedor.core.BaseAgentState;
import com.gardedor.core.Version;
import com.gardedor.core.protocol.AgentDataId;
import com.gardedor.core.protocol.net.MessageType;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class ManagerHeartBeat 
{
	private final Runtime runtime = Runtime.getRuntime();
	private final BaseAgentState state;	
	private final short version = Version.CURRENT.getEncoded();
	

	public ManagerHeartBeat(AgentId id) 
	{
		this.state = new BaseAgentState(id.getId(), GardedorConfig.SYSTEM_STARTUP);
		state.setEncodedVersion(version);
	}
	
	/**
	 * Passes null for both configurations, so configuration data stored by an earlier full call
	 * stays unchanged.
	 */
	public ByteBuffer encode(long timestamp, InetSocketAddress fdbAddress, long databasetRetargetedTimestamp, long droppedCalls, long sentCalls, long sentSize, long cpuPercentage)
	{
		return encode(timestamp, null, null, fdbAddress, databasetRetargetedTimestamp, droppedCalls, sentCalls, sentSize, cpuPercentage);
	}
	
	public ByteBuffer encode(long timestamp,  Configuration configuration, ConfigurationJMX configurationJmx, InetSocketAddress fdbAddress, long databasetRetargetedTimestamp, long droppedCalls, long sentCalls, long sentSize,long cpuPercentage)
	{
		// Sized to exactly BaseAgentState.ENCODED_SIZE for the heartbeat data id; state.encode
		// fills it at the end.
		ByteBuffer heartBeat = MessageType.AGENT_DATA.data(AgentDataId.HEART_BEAT.getId(), BaseAgentState.ENCODED_SIZE);
		
		if(configuration != null)
		{
			state.setConfigurationData(configuration.getUuid1(), configuration.getUuid2(), configuration.isCpuTime(), configuration.instrumentedMethodsCount.get());
		}
		
		state.setMemoryStats(runtime.totalMemory(), runtime.freeMemory());
		state.setCpuPercentageUsage100(cpuPercentage);
		
		// Keeps the later of the two times: a configuration update time of 1000 and a JMX create
		// time of 1500 give 1500.
		long configurationUpdatedTimestamp = Configuration.getConfigurationUpdateTime();
		if(configurationJmx != null && configurationJmx.getCreateTime() > configurationUpdatedTimestamp)
		{
			configurationUpdatedTimestamp = configurationJmx.getCreateTime();
		}
		
		boolean isHotMethods = HotMethods.isHotMethodsEnabled();
		state.setInstrumentationStats(configurationUpdatedTimestamp, droppedCalls, sentCalls, sentSize, isHotMethods);
		
		// Copies each logger level's current count into the state map, overwriting the counts from
		// the previous heartbeat.
		for (AbstractLoggerLevel level : FS2Logger.loggerLevelEvents.keySet())
			state.getLoggerCount().put(level, FS2Logger.loggerLevelEvents.get(level).get());
		
		state.encode(heartBeat, timestamp, fdbAddress, FS2Logger.getLevel().getCode()); 
		
		return heartBeat;
	}

	
	public void setFdbConnected(boolean fdbConnected)
	{
		state.setDatabaseConnected(fdbConnected);
	}
}
