/*
 * Samples JVM memory, garbage-collector and memory-pool figures from the platform MXBeans and
 * sends each one as a key/value message. The bean handles are fetched once in the constructor, and
 * collect walks them again on every call with the caller's sample timestamp. Every value goes
 * through reportData, which turns the key string into a numeric id via the symbols registry,
 * encodes id, timestamp and value, and hands the bytes to Manager's queue. Per-collector key
 * strings are cached in two maps that persist across calls.
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.Utils;
import com.gardedor.common.protocol.AgentProtocol;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GC {

	/**
	 * First segment of every key built in this class, so all these metrics share one prefix.
	 */
	private final static String KV_CLASS = "JVM";

	private final static String MEMORY_HEAP_COMMITED = Utils.buildKey(KV_CLASS, "memory", "heap", "committed");
	private final static String MEMORY_HEAP_INIT = Utils.buildKey(KV_CLASS, "memory", "heap", "init");
	private final static String MEMORY_HEAP_MAX = Utils.buildKey(KV_CLASS, "memory", "heap", "max");
	private final static String MEMORY_HEAP_USED = Utils.buildKey(KV_CLASS, "memory", "heap", "used");

	private final static String MEMORY_NONHEAP_COMMITTED = Utils.buildKey(KV_CLASS, "memory", "nonheap", "committed");
	private final static String MEMORY_NONHEAP_INIT = Utils.buildKey(KV_CLASS, "memory", "nonheap", "init");
	private final static String MEMORY_NONHEAP_MAX = Utils.buildKey(KV_CLASS, "memory", "nonheap", "max");
	private final static String MEMORY_NONHEAP_USED = Utils.buildKey(KV_CLASS, "memory", "nonheap", "used");

	/**
	 * The bean lists are taken once at construction and reused by every collect call rather than
	 * re-queried.
	 */
	private final List<GarbageCollectorMXBean> gcbeans;
	private final List<MemoryPoolMXBean> mpbeans;
	private final MemoryMXBean mmbean;
	/**
	 * Collector name to its prebuilt count key, so buildKey runs once per collector instead of on
	 * every sample; the time keys are cached the same way in the next map.
	 */
	private final Map<String, String> garbageCollectorMXBeanCountKeys;
	private final Map<String, String> garbageCollectorMXBeanTimeKeys;

	public GC() {
		gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
		mpbeans = ManagementFactory.getMemoryPoolMXBeans();
		mmbean = ManagementFactory.getMemoryMXBean();

		garbageCollectorMXBeanCountKeys = new HashMap<String, String>();
		garbageCollectorMXBeanTimeKeys = new HashMap<String, String>();
	}

	/**
	 * The registry decides the numeric id for the key; the encoded record carries that id rather
	 * than the key string.
	 */
	private void reportData(String name, long timestamp, long value) {
		int mid = Manager.getSymbolsRegistry().getKVId(name);
		byte[] bb = AgentProtocol.encodeKeyValue(mid, timestamp, value);
		Manager.enqueue(bb);
	}

	/**
	 * Reports heap, then non-heap, then per-collector, then per-pool values; a Throwable anywhere
	 * ends the sample after logging, and values already enqueued stay queued.
	 */
	public void collect(long timestamp) {
		try {
			reportData(MEMORY_HEAP_COMMITED, timestamp, mmbean.getHeapMemoryUsage().getCommitted());

			reportData(MEMORY_HEAP_INIT, timestamp, mmbean.getHeapMemoryUsage().getInit());

			// MemoryUsage.getMax returns -1 when no maximum is defined, and that -1 is sent as is.
			reportData(MEMORY_HEAP_MAX, timestamp, mmbean.getHeapMemoryUsage().getMax());

			reportData(MEMORY_HEAP_USED, timestamp, mmbean.getHeapMemoryUsage().getUsed());

			reportData(MEMORY_NONHEAP_COMMITTED, timestamp, mmbean.getNonHeapMemoryUsage().getCommitted());

			reportData(MEMORY_NONHEAP_INIT, timestamp, mmbean.getNonHeapMemoryUsage().getInit());

			reportData(MEMORY_NONHEAP_MAX, timestamp, mmbean.getNonHeapMemoryUsage().getMax());

			reportData(MEMORY_NONHEAP_USED, timestamp, mmbean.getNonHeapMemoryUsage().getUsed());

			for (GarbageCollectorMXBean gc : gcbeans) {
				// A collector no longer valid in the JVM is only logged at fine level; the loop
				// moves on to the next one.
				if (!gc.isValid()) {
					FS2Logger.fine(gc.getName() + " is not valid.");
					continue;
				}

				// The key is built from "JVM", "gc", the collector name and "count" the first time
				// that name is seen, then read from the cache.
				String key = garbageCollectorMXBeanCountKeys.get(gc.getName());
				if (null == key) {
					key = Utils.buildKey(KV_CLASS, "gc", gc.getName(), "count");
					garbageCollectorMXBeanCountKeys.put(gc.getName(), key);
				}
				// Count and time are cumulative totals since JVM start and are sent raw, not as
				// differences between samples; getCollectionTime is in milliseconds and may be -1
				// when undefined.
				reportData(key, timestamp, gc.getCollectionCount());

				key = garbageCollectorMXBeanTimeKeys.get(gc.getName());
				if (null == key) {
					key = Utils.buildKey(KV_CLASS, "gc", gc.getName(), "time");
					garbageCollectorMXBeanTimeKeys.put(gc.getName(), key);
				}
				reportData(key, timestamp, gc.getCollectionTime());
			}

			for (MemoryPoolMXBean p : mpbeans) {
				if (!p.isValid()) {
					FS2Logger.fine(p.getName() + " is not valid.");
					continue;
				}

				// The heap/nonheap segment keeps pools of different memory types under separate
				// keys; this prefix is rebuilt on every pass.
				String prefix = Utils.buildKey(KV_CLASS, "memory", "pools",
						p.getType() == MemoryType.HEAP ? "heap" : "nonheap", p.getName());
				// getCollectionUsage returns null for pools that do not support it, so such pools
				// send only their current usage figures.
				if (p.getCollectionUsage() != null) {
					String name = Utils.buildKey(prefix, "collection", "committed");
					reportData(name, timestamp, p.getCollectionUsage().getCommitted());

					name = Utils.buildKey(prefix, "collection", "init");
					reportData(name, timestamp, p.getCollectionUsage().getInit());

					name = Utils.buildKey(prefix, "collection", "max");
					reportData(name, timestamp, p.getCollectionUsage().getMax());

					name = Utils.buildKey(prefix, "collection", "used");
					reportData(name, timestamp, p.getCollectionUsage().getUsed());
				}

				// getUsage returns null once the pool is no longer valid, in which case nothing is
				// sent for it.
				if (p.getUsage() != null) {
					String name = Utils.buildKey(prefix, "usage", "committed");
					reportData(name, timestamp, p.getUsage().getCommitted());

					name = Utils.buildKey(prefix, "usage", "init");
					reportData(name, timestamp, p.getUsage().getInit());

					name = Utils.buildKey(prefix, "usage", "max");
					reportData(name, timestamp, p.getUsage().getMax());

					name = Utils.buildKey(prefix, "usage", "used");
					reportData(name, timestamp, p.getUsage().getUsed());
				}
			}
		} catch (Throwable e) {
			FS2Logger.error(e);
		}
	}
}
