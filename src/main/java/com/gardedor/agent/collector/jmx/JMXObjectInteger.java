/*
 * Reports an MBean attribute holding an Integer; any other type fails the cast and that sample is
 * dropped.
 */
package com.gardedor.agent.collector.jmx;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXObjectInteger extends JMXObject
{
	public JMXObjectInteger(final ObjectName on, final String attributeName, final MBeanServer ms)
	{
		super(on, attributeName, ms);
	}

	@Override
	public long valueOf(Object value)
	{
		return (Integer) value;
	}
}
