/*
 * Counts calls per symbol id while enabled, periodically logs a ranked list, and switches itself
 * off after a fixed number of report cycles. Instrumented code calls the static updateHotData;
 * collect is driven with the current time to run the cycles; setHotMethodsEnabled restarts
 * everything; hotMethodsReport sends the ranked list to a requester. All counting state is static,
 * so every instance shares it.
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.HotMethodsDump;
import com.gardedor.common.HotMethodsDump.HotMethod;
import com.gardedor.common.protocol.AgentProtocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HotMethods {
	/**
	 * Symbol id to call counters; concurrent because updateHotData runs on many threads.
	 */
	private final static ConcurrentHashMap<Long, HotMethod> hotMethods = new ConcurrentHashMap<Long, HotMethod>();
	/**
	 * Number of report cycles before automatic disable.
	 */
	private final static int HOT_MAX_CYCLES = 10;
	/**
	 * At most this many entries are reported or kept after harvest.
	 */
	private final static int HOT_LIMIT = 30;
	/**
	 * Report interval in milliseconds (30 s).
	 */
	private final static long HOT_REPORT_FREQ = 30 * 1000;
	private static long hotMethodsLastHarvestTime;
	/**
	 * Volatile so calling threads see a toggle without locking.
	 */
	private static volatile boolean hotMethodsEnabled = false;
	private static int cyclesLeft = HOT_MAX_CYCLES;
	private final static AtomicLong totalCalls = new AtomicLong(0);

	/**
	 * Clears all counters, refills the cycle budget and restarts the interval clock, whichever way
	 * it is switched.
	 */
	public synchronized void setHotMethodsEnabled(boolean enabled) {
		HotMethods.hotMethodsEnabled = enabled;
		hotMethodsLastHarvestTime = System.currentTimeMillis();
		hotMethods.clear();
		cyclesLeft = HOT_MAX_CYCLES;
		totalCalls.set(0);
		FS2Logger.info("HotMethods reset to: " + enabled);
	}

	/**
	 * Per instrumented call: bumps the total, the method's call count and, when passed is true,
	 * its passed count.
	 */
	public static void updateHotData(long symbolId, boolean passed) {
		if (!hotMethodsEnabled)
			return;
		totalCalls.incrementAndGet();
		HotMethod h = hotMethods.get(symbolId);
		if (null == h) {
			h = new HotMethod(symbolId);
			// Another thread may have added the entry since the get; its entry is kept.
			HotMethod added = hotMethods.putIfAbsent(symbolId, h);
			if (null != added)
				h = added;
		}

		h.incrementCallsCount();
		if (passed)
			h.incrementPassedCallsCount();
	}

	/**
	 * Sorts a snapshot with sortHots and removes everything past the first HOT_LIMIT; e.g. 45
	 * entries leaves indexes 0 to 29 and removes 30 to 44.
	 */
	private void hotMethodsHarvestEnd() {
		List<HotMethod> hots = new ArrayList<HotMethod>(hotMethods.values());
		HotMethodsDump.sortHots(hots);
		short limit = (short) Math.min(hots.size(), HOT_LIMIT);
		for (int i = limit; i < hots.size(); i++) {
			HotMethod entry = hots.get(i);
			hotMethods.remove(entry.getSymbolId());
		}
	}

	public void collect(long now) {
		if (!hotMethodsEnabled)
			return;

		// With ten cycles, the tenth report leaves 0 and the next collect call disables counting
		// and trims the map.
		if (cyclesLeft <= 0) {
			hotMethodsEnabled = false;
			FS2Logger.info("Hot methods disabled automatically.");
			hotMethodsHarvestEnd();
			return;
		}

		// Strict comparison: with last harvest at 0, now 30000 does not report and 30001 does.
		if (hotMethodsLastHarvestTime + HOT_REPORT_FREQ < now) {
			cyclesLeft--;
			hotMethodsLastHarvestTime = now;
			printHotMethodsReport();
		}
	}

	/**
	 * Names are resolved from the registry only when missing and then stored on the shared
	 * HotMethod, so later reports reuse them; entries still lacking a name are skipped, so a dump
	 * may hold fewer than HOT_LIMIT.
	 */
	private HotMethodsDump prepareReport() {
		HotMethodsDump dump = new HotMethodsDump();

		dump.setHotMethodsLastHarvestTime(hotMethodsLastHarvestTime);
		List<HotMethod> hits = new ArrayList<HotMethod>(hotMethods.values());

		short limit = (short) Math.min(hits.size(), HOT_LIMIT);

		HotMethodsDump.sortHots(hits);
		for (int i = 0; i < limit; i++) {
			HotMethod h = hits.get(i);
			String c = (null == h.getClassName()) ? Manager.getSymbolsRegistry().getClassSymbol(h.getCid()) : h
					.getClassName();
			String m = (null == h.getMethod()) ? Manager.getSymbolsRegistry().getNameSymbol(h.getMid()) : h
					.getMethod();

			if (c == null || m == null) {
				FS2Logger.warn("Missing symbol in Hot Methods.");
				continue;
			}

			h.setClassName(c);
			h.setMethod(m);
			dump.getHots().add(h);
		}

		return dump;
	}

	private void printHotMethodsReport() {
		// Without FINE logging nothing is printed, though collect has already used up a cycle.
		if (!FS2Logger.isLoggable(AbstractLoggerLevel.FINE) || !hotMethodsEnabled)
			return;

		HotMethodsDump dump = prepareReport();

		StringBuilder sb = new StringBuilder(
				String.format(
						"\n>>>>>>>>>>>>>>>>>>>>>>> Hot Methods Report [Cycles left %d] <<<<<<<<<<<<<<<<<<<<<<<<\n",
						cyclesLeft));

		for (int i = 0; i < dump.getHots().size(); i++) {
			HotMethod v = dump.getHots().get(i);
			String c = v.getClassName();
			String m = v.getMethod();

			sb.append("[");
			sb.append(v.getPassedCalls());
			sb.append("/");
			sb.append(v.getCalls());
			sb.append("] -> [");
			sb.append(c);
			sb.append("][");
			sb.append(m);
			sb.append("]\n");
		}

		FS2Logger.fine(sb.toString());
	}

	/**
	 * Does not check hotMethodsEnabled; it reports whatever counters are currently held. The
	 * request id is logged in hex.
	 */
	public void hotMethodsReport(long requestId, byte[] clientId) {
		FS2Logger.fine("Preparing Hot Methods report...");

		HotMethodsDump dump = prepareReport();

		FS2Logger.fine("Hot Methods report prepared.");

		ByteBuffer bb = AgentProtocol.encodeHotMethodsReportMessage(requestId, clientId, dump);

		FS2Logger.fine("Hot Methods report serialized.");

		Manager controller = Manager.getInstance();
		controller.enqueueMessage(bb);

		FS2Logger.fine("Hot Methods report enqueued for TID: " + Long.toHexString(requestId));
	}

	public static boolean isHotMethodsEnabled() {
		return hotMethodsEnabled;
	}
}
