/*
 * Reads one numeric MBean attribute, turns it into a long through the subclass's valueOf, and
 * enqueues it as an encoded key-value record. The record key is an id resolved once in the
 * constructor from a symbol built from "JMX", the canonical object name, the attribute and an
 * optional item. queryAndReport is the per-sample entry point, and each call sends one value with
 * the given time.
 */
package com.gardedor.agent.collector.jmx;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.protocol.AgentProtocol;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class JMXObject
{
	public static enum SupportedType
	{
		SHORT,
		INT,
		LONG
	}
	private final ObjectName on;
	private final String attrName;
	private final MBeanServer server;
	final String item;
	private final int id;
	private static final String KV_CLASS = "JMX";


	JMXObject(final ObjectName on, final String attributeName, final MBeanServer ms)
	{
		this(on, attributeName, null, ms);

	}

	JMXObject(final ObjectName on, final String attributeName, final String item, final MBeanServer ms)
	{
		this.on = on;
		this.item = item;
		this.attrName = attributeName;
		this.server = ms;

		// The parts are joined with the unit-separator character, so each object/attribute/item
		// combination yields its own symbol and id.
		String symbol = KV_CLASS + '\u001f' + on.getCanonicalName() + '\u001f' + attributeName;
		if(item != null) {
			symbol = symbol + '\u001f' + item;
		}

		this.id = Manager.getSymbolsRegistry().getKVId(symbol);
	}

	public String toString()
	{
		return on.getCanonicalName() + "/" + attrName;
	}

	/**
	 * Only the canonical name is hashed, so attributes of the same MBean share a bucket and equals
	 * tells them apart.
	 */
	public int hashCode()
	{
		return getOn().getCanonicalName().hashCode();
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof JMXObject))
			return false;
		JMXObject jmx = (JMXObject) obj;
		return jmx.getOn().getCanonicalName().equals(getOn().getCanonicalName()) && jmx.getAttrName().equals(getAttrName());
	}

	/**
	 * Returns false when there is no server, the attribute is null, or anything is thrown; a
	 * ClassCastException from valueOf counts. Returns true only after the record is enqueued.
	 */
	public boolean queryAndReport(long time)
	{
		try
		{
			if (null == server)
				return false;

			Object value = server.getAttribute(on, attrName);
			if(null == value) {
				return false;
			}

			long v = valueOf(value);


			byte[] bb = AgentProtocol.encodeKeyValue(id, time, v);
			Manager.enqueue(bb);
		}
		catch (Throwable e)
		{
			FS2Logger.error(e);
			return false;
		}

		return true;
	}

	public ObjectName getOn()
	{
		return on;
	}

	public String getAttrName()
	{
		return attrName;
	}

	public abstract long valueOf(Object value);

	public long getId() {
		return id;
	}
}
