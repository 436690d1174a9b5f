/*
 * Finds numeric MBean attributes on this JVM's MBean servers, wraps each as a JMXObject and
 * queries them periodically for a JMX profile. initializeMBeanServer must find at least one server
 * and set ready before collect or dumpMBeans do anything. collect throttles by the profile's
 * period, discovers the object set once per profile through findMBeans and caches it on the
 * profile, then queries each object and drops those that fail. dumpMBeans sends the names of
 * MBeans with usable attributes, one response per server. Short, int and long attributes count, as
 * do such items inside non-array CompositeData.
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.collector.jmx.JMXObject;
import com.gardedor.agent.collector.jmx.JMXObjectCompositeData;
import com.gardedor.agent.collector.jmx.JMXObjectInteger;
import com.gardedor.agent.collector.jmx.JMXObjectLong;
import com.gardedor.agent.collector.jmx.JMXObjectShort;
import com.gardedor.agent.conf.ProfileJMX;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.protocol.AgentProtocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

public class JMX {

	/**
	 * Null until initialization, and set back to null when no server is found.
	 */
	private List<MBeanServer> mbservers;
	/**
	 * Set only after at least one server was found.
	 */
	private volatile boolean ready = false;
	/**
	 * Starts at construction time, so the first collect waits a full period.
	 */
	private long lastQueryTime;
	/**
	 * Scratch list reused by each collect for objects to drop.
	 */
	private final List<JMXObject> invalidObjects;

	public JMX() {
		lastQueryTime = System.currentTimeMillis();
		invalidObjects = new ArrayList<JMXObject>();
	}

	/**
	 * findMBeanServer(null) returns all servers registered with MBeanServerFactory; the platform
	 * server is among them only once ManagementFactory.getPlatformMBeanServer has been called.
	 */
	public void initializeMBeanServer() {
		FS2Logger.info("Initializing MBeanServers...");
		mbservers = MBeanServerFactory.findMBeanServer(null);

		for (MBeanServer m : mbservers)
			FS2Logger.info("MBeanServer: " + m.getDefaultDomain());

		// On no servers, ready stays false, so collect and dumpMBeans return early; calling this
		// again retries the search.
		if ((null == mbservers) || mbservers.isEmpty()) {
			FS2Logger.warn("No MBeanServers found.");
			mbservers = null;
			return;
		}

		FS2Logger.info("MBeanServers ready.");
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Applies the same type rules as findMBeans but stops at the first qualifying attribute; any
	 * exception is logged and yields false.
	 */
	private boolean isMBeanSupported(MBeanServer mserver, ObjectName on) {
		try {
			MBeanInfo mbi = mserver.getMBeanInfo(on);
			MBeanAttributeInfo[] mbas = mbi.getAttributes();

			for (MBeanAttributeInfo mba : mbas) {
				String type = mba.getType();
				if ((!mba.isReadable()) || (null == type))
					continue;

				if (type.equals("javax.management.openmbean.CompositeData")) {
					CompositeData cdata = (CompositeData) mserver.getAttribute(on, mba.getName());
					// Array composite types are ignored.
					if ((cdata != null) && (!cdata.getCompositeType().isArray())) {
						CompositeType cp = cdata.getCompositeType();
						Set<String> items = cp.keySet();
						for (String item : items) {
							String itemType = cp.getType(item).getClassName();
							if (itemType.equals("java.lang.Short") || itemType.equals("short")
									|| itemType.equals("java.lang.Integer") || itemType.equals("int")
									|| itemType.equals("java.lang.Long") || itemType.equals("long")) {
								return true;
							}
						}
					}
				} else if (type.equals("java.lang.Short") || type.equals("short") || type.equals("java.lang.Integer")
						|| type.equals("int") || type.equals("java.lang.Long") || type.equals("long")) {
					return true;
				}
			}
		} catch (Throwable e) {
			FS2Logger.error(e);
		}
		return false;
	}

	/**
	 * Generates all MBeans based on the constructed patterns.
	 * 
	 * @param mbeansPatterns
	 * @return return MBean objects if any. Otherwise null.
	 */
	private ConcurrentLinkedQueue<JMXObject> findMBeans(ConcurrentLinkedQueue<ObjectName> mbeansPatterns) {
		FS2Logger.fine("Searching for MBeans ...");

		// A null return is what collect treats as no match.
		if ((null == mbservers) || (null == mbeansPatterns) || mbeansPatterns.isEmpty())
			return null;

		// A set keeps each object once, as judged by the JMXObject classes' equality, even if
		// several patterns or servers match it.
		Set<JMXObject> jmxs = new HashSet<JMXObject>();

		for (MBeanServer mserver : mbservers) {
			for (ObjectName op : mbeansPatterns) {

				Set<ObjectName> set = mserver.queryNames(op, null);

				if (null == set)
					continue;

				for (ObjectName on : set) {
					try {
						MBeanInfo mbi = mserver.getMBeanInfo(on);
						MBeanAttributeInfo[] mbas = mbi.getAttributes();

						for (MBeanAttributeInfo mba : mbas) {
							String type = mba.getType();
							if ((!mba.isReadable()) || (null == type))
								continue;

							FS2Logger.fine(String.format("MBean [%s][%s] type: %s", on, mba.getName(), mba.getType()));

							if (type.equals("javax.management.openmbean.CompositeData")) {
								// The composite value is read now only to learn item types; each
								// numeric item becomes its own object, e.g. four long items give
								// four objects for one attribute.
								CompositeData cdata = (CompositeData) mserver.getAttribute(on, mba.getName());
								if ((cdata != null) && !cdata.getCompositeType().isArray()) {
									CompositeType cp = cdata.getCompositeType();

									JMXObject.SupportedType st;

									Set<String> items = cp.keySet();
									for (String item : items) {
										String itemType = cp.getType(item).getClassName();

										FS2Logger.fine(String.format("CompositeType [%s] = %s = %s", item, itemType, cp
												.getType(item).getTypeName()));

										if (itemType.equals("java.lang.Short") || itemType.equals("short"))
											st = JMXObject.SupportedType.SHORT;
										else if (itemType.equals("java.lang.Integer") || itemType.equals("int"))
											st = JMXObject.SupportedType.INT;
										else if (itemType.equals("java.lang.Long") || itemType.equals("long"))
											st = JMXObject.SupportedType.LONG;
										else
											continue;

										jmxs.add(new JMXObjectCompositeData(on, mba.getName(), item, mserver, st));
									}
								}
							} else if (type.equals("java.lang.Short") || type.equals("short")) {
								jmxs.add(new JMXObjectShort(on, mba.getName(), mserver));
							} else if (type.equals("java.lang.Integer") || type.equals("int")) {
								jmxs.add(new JMXObjectInteger(on, mba.getName(), mserver));
							} else if (type.equals("java.lang.Long") || type.equals("long")) {
								jmxs.add(new JMXObjectLong(on, mba.getName(), mserver));
							}
						}
					} catch (Throwable e) {
						// A failure skips the rest of that MBean's attributes; the other names and
						// servers are still searched.
						FS2Logger.error(e);
					}
				}
			}
		}

		FS2Logger.info(String.format("Found and registered %d MBeans.", jmxs.size()));
		// An empty result becomes null rather than an empty queue.
		return jmxs.isEmpty() ? null : new ConcurrentLinkedQueue<JMXObject>(jmxs);
	}

	public void collect(long now, ProfileJMX cjmx) {
		if (!ready)
			return;

		if ((null == cjmx) || cjmx.isInvalidPatterns())
			return;

		// E.g. period 60000 and last query 1000: now 60999 skips, 61000 queries.
		if (lastQueryTime + cjmx.getJmxPeriod() > now)
			return;

		lastQueryTime = now;

		// Discovery runs once per profile; if nothing matches, the invalid flag makes every later
		// call return early.
		if (cjmx.getMbeans() == null) {
			ConcurrentLinkedQueue<JMXObject> mbeans = findMBeans(cjmx.getMbeansPatterns());
			if (null == mbeans) {
				FS2Logger.warn("JMX patterns do not match any MBean.");
				cjmx.setInvalidPatterns(true);
				return;
			}
			cjmx.setMbeans(mbeans);
		}

		// Failed objects are removed only after the loop has finished iterating.
		invalidObjects.clear();
		for (JMXObject o : cjmx.getMbeans()) {
			if (!o.queryAndReport(now)) {
				FS2Logger.warn(String.format("Invalid MBean [%s]. It will be removed from query set.", o.toString()));
				invalidObjects.add(o);
			}
		}
		cjmx.getMbeans().removeAll(invalidObjects);
	}

	public void dumpMBeans(long requestId, byte[] clientId) {
		if (!ready) {
			FS2Logger.warn("Unable to dump JMX. MBean servers not ready yet.");
			return;
		}

		Manager controller = Manager.getInstance();

		StringBuilder sb = new StringBuilder();

		// Requires ready, which guarantees mbservers is non-null here.
		for (MBeanServer mserver : mbservers) {
			// Each server's response lists only its own names.
			sb.setLength(0);
			try {
				ObjectName on = new ObjectName("*:*,");
				Set<ObjectName> set = mserver.queryNames(on, null);

				Iterator<ObjectName> it = set.iterator();
				while (it.hasNext()) {
					ObjectName o = it.next();

					// Checking support reads every attribute's metadata, and composite values, for
					// each name.
					if (!isMBeanSupported(mserver, o)) {
						FS2Logger.info(String.format("MBean %s not supported.", o.getCanonicalName()));
						continue;
					}

					// stop once the names no longer fit into a single response payload
					if (sb.length() + o.getCanonicalName().length() > 16777212) {
						FS2Logger.warn("No more MBeans can be packed.");
						break;
					}
					sb.append(o.getCanonicalName());
					sb.append("\n");
				}

				// getBytes uses the platform default charset.
				byte[] data = sb.toString().getBytes();
				// Each server produces its own response, all carrying the same request id.
				controller.enqueueMessage(AgentProtocol.encodeQueryResponseMessage(requestId, clientId, data));
			} catch (Throwable ex) {
				FS2Logger.error(ex);
			}
		}
	}
}
