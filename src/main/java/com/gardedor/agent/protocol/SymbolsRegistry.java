/*
 * Assigns integer ids to class names, method name and signature pairs, thread names and key
 * strings. The first time a string gets an id, an encoded symbol record is queued on the
 * submitter. All maps, counters and spare-id queues are static and shared by every instance, while
 * the submitter belongs to each instance and must be set by init before any new string is looked
 * up. Lookups do a get and then a putIfAbsent, so only the thread whose insert succeeds sends the
 * symbol.
 */
package com.gardedor.agent.protocol;

import com.gardedor.agent.control.Submitter;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.core.protocol.AgentDataId;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolsRegistry
{
	private static final AtomicInteger CLASS_CNT = new AtomicInteger(0);
	private static final AtomicInteger NAME_CNT = new AtomicInteger(0);
	private static final AtomicInteger THREADS_CNT = new AtomicInteger(0);
	private static final AtomicInteger JMX_CNT = new AtomicInteger(0);

	private static final ConcurrentHashMap<String, Integer> classes = new ConcurrentHashMap<String, Integer>();
	private static final ConcurrentHashMap<String, Integer> names = new ConcurrentHashMap<String, Integer>();
	private static final ConcurrentHashMap<String, Integer> threads = new ConcurrentHashMap<String, Integer>();
	private static final ConcurrentHashMap<String, Integer> jmxMap = new ConcurrentHashMap<String, Integer>();
	
	/**
	 * Ids drawn for an insert that another thread won are put back here and handed out first for
	 * the next new string; threads have no such queue.
	 */
	private static final ConcurrentLinkedQueue<Integer> spareClassIdentifiers = new ConcurrentLinkedQueue<Integer>();
	private static final ConcurrentLinkedQueue<Integer> spareNameIdentifiers = new ConcurrentLinkedQueue<Integer>();
	private static final ConcurrentLinkedQueue<Integer> spareKVIdentifiers = new ConcurrentLinkedQueue<Integer>();
	
	/**
	 * Reverse maps from id to text, filled only for method names and classes and read by
	 * getNameSymbol and getClassSymbol.
	 */
	private static final ConcurrentHashMap<Integer, String> namesIds = new ConcurrentHashMap<Integer, String>();
	private static final ConcurrentHashMap<Integer, String> classesIds = new ConcurrentHashMap<Integer, String>();
	
	private Submitter submitter;

	/**
	 * Counts only class and method-name entries, not threads or keys.
	 */
	public static long getSymbolsSize()
	{
		return classes.size() + names.size();
	}
	
	public void init(Submitter submitter)
	{
		this.submitter = submitter;
	}
	
	public int getThreadId(String thread)
	{
		Integer tid = threads.get(thread);
		if (tid != null)
			return tid;

		// If the putIfAbsent below loses to another thread, this counter value is left unused and
		// the winner's id is returned.
		int nextTid = THREADS_CNT.incrementAndGet();

		if ((tid = threads.putIfAbsent(thread, nextTid)) == null)
		{
			tid = nextTid;

			FS2Logger.finer("Thread " + thread);
			submitter.enqueueSymbol(encodeGenericSymbol(tid, thread, AgentDataId.SYMBOL_THREAD));
		}

		return tid;
	}

	public String getClassSymbol(int cid)
	{
		return classesIds.get(cid);
	}

	public String getNameSymbol(int nid)
	{
		return namesIds.get(nid);
	}

	public int getKVId(String kv)
	{
		Integer id = jmxMap.get(kv);
		if (id != null)
			return id;

		Integer nextId = spareKVIdentifiers.poll();
		if (nextId == null)
			nextId = JMX_CNT.incrementAndGet();

		if ((id = jmxMap.putIfAbsent(kv, nextId)) == null)
		{
			id = nextId;

			FS2Logger.finer("KV " + kv);
			submitter.enqueueSymbol(encodeGenericSymbol(id, kv, AgentDataId.SYMBOL_KEY));
		}
		else
		{
			// Another thread inserted this key first; its id is returned and the drawn id goes
			// back to the spare queue.
			spareKVIdentifiers.add(nextId);
		}

		return id;
	}

	public int getSymbolId(String className)
	{
		Integer cid = classes.get(className);
		if (cid != null)
		{
			return cid;
		}

		Integer nextCid = spareClassIdentifiers.poll();
		if (nextCid == null)
			nextCid = CLASS_CNT.incrementAndGet();

		if ((cid = classes.putIfAbsent(className, nextCid)) == null)
		{
			cid = nextCid;

			// Only the inserting thread records the reverse mapping and sends the symbol, so each
			// class is announced once.
			classesIds.put(cid, className);

			FS2Logger.fine(String.format("Symbol class: [%d] -> [%s]", cid, className));
			submitter.enqueueSymbol(encodeGenericSymbol(cid, className, AgentDataId.SYMBOL_CLASS));
		}
		else
		{
			spareClassIdentifiers.add(nextCid);
		}

		return cid;
	}

	public void decodeSymbolId(long symbolId, int ids[])
	{
		// The high 32 bits are the class id and the low 32 bits the name id: class 3 and name 5
		// pack to 12884901893, which splits back into 3 and 5. ids needs at least two slots.
		ids[0] = (int) (symbolId >>> 32);
		ids[1] = (int) (symbolId);
	}

	public long getSymbolId(String c, String m, String s)
	{
		if (s == null)
			s = "NA";

		if (m == null || m.isEmpty())
		{
			m = "NA";
		}

		// Method and signature are joined with the unit separator character. Name ids do not
		// depend on the class, so the same method and signature in two classes share one name id.
		String name = m + '\u001F' + s;

		// Registers the class first, which can send the class symbol before the method symbol.
		long cid = getSymbolId(c);
		Integer nid = names.get(name);
		if (nid != null)
			return (cid << 32) | nid;

		Integer nextNid = spareNameIdentifiers.poll();
		if (nextNid == null)
			nextNid = NAME_CNT.incrementAndGet();

		if ((nid = names.putIfAbsent(name, nextNid)) == null)
		{
			nid = nextNid;

			namesIds.put(nid, name);

			FS2Logger.fine(String.format("Symbol method: [%d][%d] -> [%s][%s]", cid, nid, c, name));
			submitter.enqueueSymbol(encodeGenericSymbol(nid, name, AgentDataId.SYMBOL_METHOD));
		}
		else
		{
			spareNameIdentifiers.add(nextNid);
		}

		return (cid << 32) | nid;
	}

	/**
	 * Re-enqueues every current mapping in the order classes, method names, threads and keys,
	 * without checking whether each was already sent.
	 */
	public void flushSymbols()
	{
		Set<Map.Entry<String, Integer>> entrySet = classes.entrySet();

		for (Map.Entry<String, Integer> e : entrySet)
		{
			submitter.enqueueSymbol(encodeGenericSymbol(e.getValue(), e.getKey(), AgentDataId.SYMBOL_CLASS));
		}

		entrySet = names.entrySet();
		for (Map.Entry<String, Integer> e : entrySet)
		{
			submitter.enqueueSymbol(encodeGenericSymbol(e.getValue(), e.getKey(), AgentDataId.SYMBOL_METHOD));
		}

		entrySet = threads.entrySet();
		for (Map.Entry<String, Integer> e : entrySet)
		{
			submitter.enqueueSymbol(encodeGenericSymbol(e.getValue(), e.getKey(), AgentDataId.SYMBOL_THREAD));
		}

		entrySet = jmxMap.entrySet();
		for (Map.Entry<String, Integer> e : entrySet)
		{
			FS2Logger.fine("FLUSH: id=" + e.getValue() + " l=" + e.getKey().length() + " " + e.getKey());
			submitter.enqueueSymbol(encodeGenericSymbol(e.getValue(), e.getKey(), AgentDataId.SYMBOL_KEY));
		}
	}

	public static void printSymbolsStats()
	{
		FS2Logger.fine(String.format("Symbols Registry Stats: CLASSES = %d METHODS = %d THREADS = %d", classes.size(), names.size(), threads.size()));
	}


	private static byte[] encodeGenericSymbol(int id, String text, AgentDataId dataId)
	{
		// Uses the platform default charset, so the length field counts encoded bytes, not
		// characters.
		byte[] nbytes = text.getBytes();
		short slen = (short) nbytes.length;

		// Layout is a 1-byte data id, a 4-byte big-endian id, a 2-byte big-endian length, then the
		// text. For example, id 258 with text ab gives 0,0,1,2 then 0,2 then the two text bytes, 9
		// bytes in all.
		byte[] buffer = new byte[(7 + slen)];

		int offset = 0;
		buffer[offset++] = dataId.getId();

		buffer[offset++] = (byte) (id >> 24);
		buffer[offset++] = (byte) (id >> 16);
		buffer[offset++] = (byte) (id >> 8);
		buffer[offset++] = (byte) (id);

		buffer[offset++] = (byte) (slen >> 8);
		buffer[offset++] = (byte) slen;
		
		System.arraycopy(nbytes, 0, buffer, offset, nbytes.length);
		
		return buffer;
	}	
}
