/*
 * Reports an MBean attribute holding a Long; any other type fails the cast and that sample is
 * dropped.
 */
package com.gardedor.agent.collector.jmx;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXObjectLong extends JMXObject
{
	public JMXObjectLong(final ObjectName on, final String attributeName, final MBeanServer ms)
	{
		super(on, attributeName, ms);
	}

	@Override
	public long valueOf(Object value)
	{
		return (Long) value;
	}
}
