/*
 * Holds the JMX part of a decoded configuration: the ObjectName patterns that ConfigurationParser
 * adds, a hash for this part, the polling period, and the creation time. The period is clamped so
 * that it is never below Protocol.KV_MIN_TIME_FREQ_MS, both in the constructor and in the setter.
 * mbeans and invalidPatterns are left for other code to set, and mbeans stays null until then.
 */
package com.gardedor.agent.control.conf;

import com.gardedor.agent.collector.jmx.JMXObject;
import com.gardedor.core.protocol.Protocol;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.ObjectName;

public class ConfigurationJMX {

	private final long hash;
	private long jmxPeriod = Protocol.KV_MIN_TIME_FREQ_MS;
	private final ConcurrentLinkedQueue<ObjectName> mbeansPatterns = new ConcurrentLinkedQueue<ObjectName>();
	private ConcurrentLinkedQueue<JMXObject> mbeans;
	private boolean invalidPatterns = false;
	/**
	 * Wall-clock milliseconds at construction.
	 */
	private final long createTime;
	
	ConfigurationJMX(long h, long jmxPeriod) {
		this.createTime = System.currentTimeMillis();
		this.hash = h;
		setJmxPeriod(jmxPeriod);
	}
	
	void addMBean(ObjectName on) {
		this.mbeansPatterns.add(on);
	}

	public long getJmxPeriod() {
		return jmxPeriod;
	}

	/**
	 * Any smaller value, including zero or a negative one, is replaced by the protocol minimum.
	 */
	public void setJmxPeriod(long jmxPeriod) {
		this.jmxPeriod = jmxPeriod;
		
		if (jmxPeriod < Protocol.KV_MIN_TIME_FREQ_MS) {
			this.jmxPeriod = Protocol.KV_MIN_TIME_FREQ_MS;
		}
	}

	public long getHash() {
		return hash;
	}
	
	public ConcurrentLinkedQueue<JMXObject> getMbeans() {
		return mbeans;
	}

	public void setMbeans(ConcurrentLinkedQueue<JMXObject> mbeans) {
		this.mbeans = mbeans;
	}

	public ConcurrentLinkedQueue<ObjectName> getMbeansPatterns() {
		return mbeansPatterns;
	}

	public boolean isInvalidPatterns() {
		return invalidPatterns;
	}

	public void setInvalidPatterns(boolean invalidPatterns) {
		this.invalidPatterns = invalidPatterns;
	}

	public long getCreateTime() {
		return createTime;
	}
}
