/*
 * Decodes a binary configuration message into a Configuration and a ConfigurationJMX through
 * ConfigurationCoder callbacks. parse reads a leading long hash, clears earlier results, and lets
 * decode drive onHeader, onRule and onObjectName. onHeader must run before the other callbacks,
 * because it creates the objects they write into.
 */
package com.gardedor.agent.control.conf;

import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.core.ConfigurationCoder;
import com.gardedor.core.protocol.rules.Rule;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

public class ConfigurationParser extends ConfigurationCoder {

	private Configuration c;
	private ConfigurationJMX jmx;
	private int maccess = 0;
	private long cHash = 0;

	/**
	 * If decode throws, the previous results are already cleared to null. The accessor filter is
	 * added only after decoding, so it comes after every other method filter in match order.
	 */
	public void parse(ByteBuffer bb) throws Exception {
		this.cHash = bb.getLong();
		this.c = null;
		this.jmx = null;
		maccess = 0;
		decode(bb);
		c.addMethodAccessorsRule(maccess);
		c.printMethodFilters();
	}

	public Configuration getConfiguration() {
		return c;
	}

	public ConfigurationJMX getConfigurationJMX() {
		return jmx;
	}

	@Override
	protected void onRule(Rule rule) {
		if (Rule.TYPE.METHOD_ACCESS == rule.getType()) {
			// Access rules are merged rather than added one by one, e.g. flags 1 and then 8 give
			// maccess 9.
			maccess |= rule.getFlags();
		} else {
			c.addRule(rule);
		}
	}

	@Override
	protected void onObjectName(ObjectName objectName) {
		FS2Logger.fine("Parsing ObjectName: " + objectName.getCanonicalName());
		jmx.addMBean(objectName);
	}

	@Override
	protected void onHeader(UUID uuid, long flags, long threshold, long jmxPeriod, long instrHash, long jmxHash) {
		FS2Logger.info("Parsing configuration " + Long.toHexString(uuid.getLeastSignificantBits()) + " " + Long.toHexString(uuid.getMostSignificantBits()));
		// The least significant bits become uuid1 and the most significant bits uuid2.
		c = new Configuration(uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(), threshold, instrHash, flags);
		jmx = new ConfigurationJMX(jmxHash, jmxPeriod);
	}

	@Override
	protected List<Rule> getInstrumentationRules() {
		return null;
	}

	@Override
	protected Set<ObjectName> getObjectNames() {
		return null;
	}

	/**
	 * The long read from the start of the last parsed buffer; 0 before any parse.
	 */
	public long getHash() {
		return cHash;
	}
}
