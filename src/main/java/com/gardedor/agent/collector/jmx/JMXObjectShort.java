/*
 * Reports an MBean attribute holding a Short; any other type fails the cast and that sample is
 * dropped.
 */
package com.gardedor.agent.collector.jmx;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXObjectShort extends JMXObject
{
	public JMXObjectShort(final ObjectName on, final String attributeName, final MBeanServer ms)
	{
		super(on, attributeName, ms);
	}

	@Override
	public long valueOf(Object value)
	{
		return (Short) value;
	}
}
