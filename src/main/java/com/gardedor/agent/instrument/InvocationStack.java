/*
 * Records one thread's nested calls as fixed-layout byte records and turns finished ones into
 * messages for the submitter. onBegin pushes a 37-byte record (45 when a parameter hash is kept)
 * with flags, CPU start, symbol id, call order, depth and start time. onEnd pops it, filters it by
 * a threshold that doubles every 10000 enqueued calls, fills in stack id, CPU time and duration,
 * and appends parameter and exception data through encodeInvocation. Before any inner call is
 * enqueued, one stack-start record from encodeStackStart is sent. encodeStack finishes the root
 * record. clearStack resets all per-stack state.
 */
package com.gardedor.agent.instrument;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.control.Submitter;
import com.gardedor.agent.ext.SocketsStats;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.contrib.Murmur3;
import com.gardedor.common.protocol.AgentDataId;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class InvocationStack extends ArrayDeque<byte[]> {

	private static final long serialVersionUID = 7743026208290018563L;
	/**
	 * Shared by every stack; generateStackId keeps its low 20 bits.
	 */
	private static final AtomicInteger sidSequence = new AtomicInteger(0);
	/**
	 * Base duration in milliseconds, shared by all stacks and set by updateThreshold.
	 */
	private static volatile long threshold = 0L;
	/**
	 * Read only by the constructor and clearStack, so a change reaches a stack at its next
	 * clearStack.
	 */
	private static volatile boolean globalCPU = false;
	private static final int MAX_CALLS_ENQUEUED = 39999;
	/**
	 * limits[0] is the step at which the effective threshold doubles; past MAX_CALLS_ENQUEUED,
	 * inner calls are no longer sent.
	 */
	private static final int[] limits = new int[] { 10000, 20000, 30000,
			MAX_CALLS_ENQUEUED };
	private final Submitter submitter;
	private final AtomicReference<Profile> currentProfile;
	private final SymbolsRegistry symbolsRegistry;

	/**
	 * Parameter bytes by hash, held softly so GC may reclaim them before the call ends; onEnd then
	 * sets flag 8 instead.
	 */
	private final Map<Long, SoftReference<byte[]>> parametersMap = new HashMap<Long, SoftReference<byte[]>>();
	/**
	 * Hashes of parameters and exception traces already sent in full; later matches carry only the
	 * hash, with flag 0x20 or 0x40.
	 */
	private final Set<Long> paramsExcsSent = new HashSet<Long>();

	private final ThreadMXBean cpuBean = ManagementFactory.getThreadMXBean();
	private final boolean cpuSupported;
	private final int threadId;

	/**
	 * Snapshot of the link's reconnect counter; it starts at 0 and only clearStack refreshes it.
	 */
	private int reconnectCounter = 0;
	private int callOrder = 0;
	private int stackDepth = 0;
	private long currentCallSymbolId = 0;
	private int callsEnqueuedCount = 0;
	private volatile boolean cpu = false;
	/**
	 * Set from the last submitter.enqueue result; once false, onEnd sends nothing more until
	 * clearStack.
	 */
	private boolean canEnqueue = true;

	private long stackId = 0;
	private boolean stackInitiatorSent = false;
	/**
	 * Start time, symbol and parameter hash of the call with call order 0.
	 */
	private long stackPushTimestamp;
	private long stackSymbolId;
	private long stackParametersHash = 0L;

	public InvocationStack(final Submitter submitter,
			final AtomicReference<Profile> currentProfile,
			final SymbolsRegistry symbolsRegistry, final int threadId) {
		super();
		this.symbolsRegistry = symbolsRegistry;
		this.submitter = submitter;
		this.currentProfile = currentProfile;

		boolean isCPUTimeSupported;
		// Enabling thread CPU timing can throw where the JVM lacks it; any Throwable turns CPU
		// timing off for this stack.
		try {
			cpuBean.setThreadCpuTimeEnabled(true);
			isCPUTimeSupported = cpuBean.isCurrentThreadCpuTimeSupported();
		} catch (Throwable e) {
			isCPUTimeSupported = false;
		}
		cpuSupported = isCPUTimeSupported;
		cpu = cpuSupported && globalCPU;
		this.threadId = threadId;
	}

	/**
	 * Resets all per-stack state for reuse and re-reads the reconnect counter that onEnd compares
	 * against.
	 */
	public void clearStack() {
		stackInitiatorSent = false;
		stackDepth = 0;

		stackId = 0;
		stackSymbolId = 0;

		callOrder = 0;
		callsEnqueuedCount = 0;
		currentCallSymbolId = 0;
		cpu = cpuSupported && globalCPU;
		stackParametersHash = 0L;
		canEnqueue = true;

		clear();

		parametersMap.clear();
		paramsExcsSent.clear();
		reconnectCounter = Manager.getDatabaseLink().reconnectCounter.get();
	}

	/**
	 * The threshold doubles for each full 10000 enqueued calls: with threshold 5 and 25000 calls,
	 * 25000 / 10000 = 2 gives 1 << 2 = 4, so 20 ms. Above 39999 calls it returns -1.
	 */
	private long evaluateEffectiveThreshold() {
		long multiplier = 1;

		if (callsEnqueuedCount > MAX_CALLS_ENQUEUED) {
			return -1;
		}

		multiplier <<= callsEnqueuedCount / limits[0];

		return multiplier * threshold;
	}

	/**
	 * An inner call needs a non-negative effective threshold and a duration at least that long. A
	 * root call fails only when no call was enqueued and it ran under the base threshold.
	 */
	private boolean thresholdTestPassed(boolean stack, long duration) {
		final long effectiveThreshold = evaluateEffectiveThreshold();

		if (0L > effectiveThreshold && !stack) {
			return false;
		}

		if (duration < effectiveThreshold && !stack) {
			return false;
		}

		if (stack && callsEnqueuedCount < 1 && duration < threshold) {
			return false;
		}
		return true;
	}

	/**
	 * A root call is never dropped once inner calls or the stack-start record went out, so the
	 * stack can be closed.
	 */
	private boolean shouldDropCall(boolean stack) {
		if (stack && (callsEnqueuedCount >= 1 || stackInitiatorSent)) {
			return false;
		}

		return submitter.shouldDropData();
	}

	/**
	 * Pushes one record per entered method; the matching onEnd must pop it in reverse order.
	 */
	public void onBegin(final long classMethodId, final byte type,
			final String parameters) {
		currentCallSymbolId = classMethodId;

		long pushTimestamp = System.currentTimeMillis();
		int co = callOrder++;
		int sd = stackDepth++;

		// Null, empty and "NA" all mean no parameters.
		final boolean hasParameters = parameters != null
				&& !parameters.isEmpty() && !"NA".equals(parameters);
		long pHash = 0L;
		// The call type takes the high flag byte; the low byte holds flags such as 4 (parameters
		// cached) and 0x20 (hash already sent).
		short t = (short) (type << 8);

		byte[] bb;
		if (hasParameters) {
			final byte[] bParams = parameters.getBytes();
			pHash = Murmur3.hash64WithMax(bParams, 8 * 1024);
			if (paramsExcsSent.contains(pHash)) {
				t |= 0x20;
			} else {
				t |= 4;
				parametersMap.put(pHash, new SoftReference<byte[]>(bParams));
			}

			// The 8-byte parameter hash sits at bytes 37..44, after the 37-byte base record.
			bb = new byte[45];
			int offset = 8 + 21 + 8;

			bb[offset++] = (byte) (pHash >> 56);
			bb[offset++] = (byte) (pHash >> 48);
			bb[offset++] = (byte) (pHash >> 40);
			bb[offset++] = (byte) (pHash >> 32);
			bb[offset++] = (byte) (pHash >> 24);
			bb[offset++] = (byte) (pHash >> 16);
			bb[offset++] = (byte) (pHash >> 8);
			bb[offset] = (byte) (pHash);
		} else {
			bb = new byte[37];
		}

		// The first call fixes the stack's identity. A later call that starts at least threshold
		// ms after it sends the stack-start record, so long stacks announce themselves before they
		// end.
		if (0 == co) {
			stackSymbolId = classMethodId;
			stackPushTimestamp = pushTimestamp;
			stackId = generateStackId(sidSequence.incrementAndGet(),
					stackPushTimestamp);
			stackParametersHash = pHash;
		} else if (!stackInitiatorSent
				&& (pushTimestamp - stackPushTimestamp) >= threshold) {
			stackInitiatorSent = submitter.enqueue(encodeStackStart());
		}

		int offset = 0;

		bb[offset++] = AgentDataId.INVOCATION.rawValue;
		bb[offset++] = (byte) (t >> 8);
		bb[offset++] = (byte) (t);
		// 3

		offset = 3 + 8;
		// Bytes 3..10 stay free for the CPU start time; onEnd replaces them with the stack id.
		bb[offset++] = (byte) (classMethodId >> 56);
		bb[offset++] = (byte) (classMethodId >> 48);
		bb[offset++] = (byte) (classMethodId >> 40);
		bb[offset++] = (byte) (classMethodId >> 32);
		bb[offset++] = (byte) (classMethodId >> 24);
		bb[offset++] = (byte) (classMethodId >> 16);
		bb[offset++] = (byte) (classMethodId >> 8);
		bb[offset++] = (byte) (classMethodId);
		// 19

		offset = 19;

		bb[offset++] = (byte) (co >> 24);
		bb[offset++] = (byte) (co >> 16);
		bb[offset++] = (byte) (co >> 8);
		bb[offset++] = (byte) (co);
		// 23

		offset = 23;
		// Only the low 16 bits of the depth fit.
		bb[offset++] = (byte) (sd >> 8);
		bb[offset++] = (byte) (sd);
		// 25

		offset = 25;

		// Only the low 48 bits of the start time are kept; onEnd reads the same 6 bytes back.
		bb[offset++] = (byte) (pushTimestamp >> 40);
		bb[offset++] = (byte) (pushTimestamp >> 32);
		bb[offset++] = (byte) (pushTimestamp >> 24);
		bb[offset++] = (byte) (pushTimestamp >> 16);
		bb[offset++] = (byte) (pushTimestamp >> 8);
		bb[offset++] = (byte) (pushTimestamp);
		// 31

		if (cpu) {
			// CPU start in nanoseconds, read again by onEnd before the stack id overwrites it.
			long cput = cpuBean.getCurrentThreadCpuTime();

			offset = 3;
			bb[offset++] = (byte) (cput >> 56);
			bb[offset++] = (byte) (cput >> 48);
			bb[offset++] = (byte) (cput >> 40);
			bb[offset++] = (byte) (cput >> 32);
			bb[offset++] = (byte) (cput >> 24);
			bb[offset++] = (byte) (cput >> 16);
			bb[offset++] = (byte) (cput >> 8);
			bb[offset++] = (byte) (cput);
			// 11
		}

		push(bb);
	}

	/**
	 * Pops the current call's record and, if it passes the filters, completes it and enqueues it
	 * with any stack-start or stack data it needs.
	 */
	public void onEnd(String parameters, Throwable tx) {
		final long popTime = System.currentTimeMillis();

		final boolean exceptionThrown = tx != null;

		byte[] bb = pop();
		// An empty deque after the pop means the root call just ended.
		boolean isRoot = isEmpty();
		stackDepth--;

		// A stack made of one call whose symbol's low 32 bits are listed in
		// SocketsStats.socketIOMethods is skipped before any statistics.
		if (isRoot && callOrder < 2
				&& SocketsStats.socketIOMethods.get(stackSymbolId & 0xffffffffL) != null) {
			return;
		}

		int offset = 1;
		short t = (short) ((bb[offset] & 0xFF) << 8
				| bb[offset + 1] & 0xFF);

		offset = 25;

		final long pushTime = ((long) (bb[offset] & 0xff)) << 40
				| ((long) (bb[offset + 1] & 0xff)) << 32
				| ((long) (bb[offset + 2] & 0xff)) << 24
				| ((long) (bb[offset + 3] & 0xff)) << 16
				| ((long) (bb[offset + 4] & 0xff)) << 8
				| ((long) (bb[offset + 5] & 0xff));

		final long duration = (popTime - pushTime);

		final byte cFlags = (byte) (t >>> 8);

		// Bit 2 of the call type makes the call bypass the threshold, as a thrown exception does.
		final boolean ignoreThresholdHint = (cFlags & 2) != 0;
		final boolean thresholdPassed = exceptionThrown
				|| ignoreThresholdHint
				|| thresholdTestPassed(isRoot, duration);

		// Counted under the call ending here, whose symbol id is at bytes 11..18 of its record.
		offset = 11;
		final long endingCallSymbolId = ((long) (bb[offset] & 0xff)) << 56
				| ((long) (bb[offset + 1] & 0xff)) << 48
				| ((long) (bb[offset + 2] & 0xff)) << 40
				| ((long) (bb[offset + 3] & 0xff)) << 32
				| ((long) (bb[offset + 4] & 0xff)) << 24
				| ((long) (bb[offset + 5] & 0xff)) << 16
				| ((long) (bb[offset + 6] & 0xff)) << 8
				| ((long) (bb[offset + 7] & 0xff));
		// Hot-method data counts every ending call, even those filtered out below.
		HotMethods.updateHotData(endingCallSymbolId, thresholdPassed);

		if (!canEnqueue || !thresholdPassed) {
			return;
		}

		// Counted as dropped on the database link.
		if (shouldDropCall(isRoot)) {
			Manager.getDatabaseLink().incrementCallsDropped();
			return;
		}

		// After a reconnect both caches are emptied, so parameters and traces go out in full
		// again. Until clearStack re-reads the counter, each later call in this stack also returns
		// here.
		if (reconnectCounter != Manager.getDatabaseLink().reconnectCounter
				.get()) {
			parametersMap.clear();
			paramsExcsSent.clear();
			return;
		}

		byte[] params = null;
		long pHash = 0L;

		// Parameters were already seen at onBegin; passing them again here throws, outside the try
		// below, to the caller.
		if ((t & (4 | 0x20)) != 0) {
			if (parameters != null)
				throw new IllegalStateException("Duplicated parameters.");

			offset = 37;

			pHash = ((long) (bb[offset] & 0xff)) << 56
					| ((long) (bb[offset + 1] & 0xff)) << 48
					| ((long) (bb[offset + 2] & 0xff)) << 40
					| ((long) (bb[offset + 3] & 0xff)) << 32
					| ((long) (bb[offset + 4] & 0xff)) << 24
					| ((long) (bb[offset + 5] & 0xff)) << 16
					| ((long) (bb[offset + 6] & 0xff)) << 8
					| ((long) (bb[offset + 7] & 0xff));

			// Flag 4 becomes 0x20 if the hash was sent meanwhile, for example by encodeStackStart.
			// It becomes 8, with hash 0, if GC cleared the cached bytes. Otherwise the bytes are
			// sent and the hash is marked sent.
			if ((t & 4) != 0) {
				t &= ~4;
				if (paramsExcsSent.contains(pHash)) {
					t |= 0x20;
				} else {
					final SoftReference<byte[]> parametersWrapper = parametersMap
							.remove(pHash);
					params = parametersWrapper != null ? parametersWrapper
							.get() : null;
					if (params == null) {
						t |= 8;
						pHash = 0;
					} else {
						paramsExcsSent.add(pHash);
					}
				}
			}
		}

		// Parameters given only at method end take the same hash path as onBegin.
		if (parameters != null && !parameters.isEmpty()
				&& !"NA".equals(parameters)) {
			final byte[] bParams = parameters.getBytes();
			pHash = Murmur3.hash64WithMax(bParams, 8 * 1024);
			if (paramsExcsSent.contains(pHash)) {
				t |= 0x20;
			} else {
				paramsExcsSent.add(pHash);
				parametersMap.remove(pHash);
				params = bParams;
			}
		}

		// Drops the call-type byte, so only the low flag byte reaches the sent record.
		t &= 0xff;

		if (cpu) {
			long cpuEnd = cpuBean.getCurrentThreadCpuTime();

			offset = 3;

			long cpuStart = ((long) (bb[offset] & 0xff)) << 56
					| ((long) (bb[offset + 1] & 0xff)) << 48
					| ((long) (bb[offset + 2] & 0xff)) << 40
					| ((long) (bb[offset + 3] & 0xff)) << 32
					| ((long) (bb[offset + 4] & 0xff)) << 24
					| ((long) (bb[offset + 5] & 0xff)) << 16
					| ((long) (bb[offset + 6] & 0xff)) << 8
					| ((long) (bb[offset + 7] & 0xff));

			// CPU nanoseconds become milliseconds, capped at wall time: 7,400,000 ns gives 7 ms.
			// Bytes 31..33 keep the low 24 bits.
			long cput = (cpuEnd - cpuStart) / 1000000L;

			if (cput > duration)
				cput = duration;

			offset = 31;

			bb[offset++] = (byte) (cput >> 16);
			bb[offset++] = (byte) (cput >> 8);
			bb[offset] = (byte) (cput);
			// 33
		}

		// The stack id overwrites bytes 3..10 only after the CPU start there has been read.
		offset = 3;

		bb[offset++] = (byte) (stackId >> 56);
		bb[offset++] = (byte) (stackId >> 48);
		bb[offset++] = (byte) (stackId >> 40);
		bb[offset++] = (byte) (stackId >> 32);
		bb[offset++] = (byte) (stackId >> 24);
		bb[offset++] = (byte) (stackId >> 16);
		bb[offset++] = (byte) (stackId >> 8);
		bb[offset] = (byte) (stackId);
		// 11

		offset = 34;

		// Duration in milliseconds, low 24 bits, at bytes 34..36.
		bb[offset++] = (byte) (duration >> 16);
		bb[offset++] = (byte) (duration >> 8);
		bb[offset] = (byte) (duration);

		try {
			// callsEnqueuedCount rises before the enqueue, so encodeStack's count includes the
			// root itself.
			bb = encodeInvocation(bb, t, pHash, params, tx);
			callsEnqueuedCount++;

			// The root carries the complete stack data when no stack-start record was sent. An
			// inner call is held back if the stack-start record cannot be enqueued.
			if (isRoot) {
				encodeStack(bb, !stackInitiatorSent);
			} else if (!stackInitiatorSent
					&& !(stackInitiatorSent = submitter
							.enqueue(encodeStackStart()))) {
				return;
			}

			canEnqueue = submitter.enqueue(bb);
		} catch (Throwable exc) {
			FS2Logger.error(exc);
		}
	}

	/**
	 * Layout: id, flags 1 (plus 4 with parameters), stack id at 3..10, root symbol at 11..18,
	 * thread id at 19..22, then an optional length and at most 8192 parameter bytes.
	 */
	private byte[] encodeStackStart() {
		stackInitiatorSent = true;

		byte[] parameters = null;
		int sbl = 0;
		short flags = 1;
		int size = 23;

		// The root's parameters move from the cache to the sent set here, so the root record later
		// carries only their hash.
		if (stackParametersHash != 0L) {
			final SoftReference<byte[]> parametersWrapper = parametersMap
					.remove(stackParametersHash);
			parameters = parametersWrapper != null ? parametersWrapper.get()
					: null;

			if (parameters != null) {
				paramsExcsSent.add(stackParametersHash);

				flags |= 4;

				sbl = parameters.length;

				if (sbl > 8192)
					sbl = 8192;

				size += 2 + sbl;
			}
		}

		byte[] bb = new byte[size];
		int offset = 0;
		bb[offset++] = AgentDataId.INVOCATION.rawValue;
		bb[offset++] = (byte) (flags >> 8);
		bb[offset++] = (byte) (flags);
		// 3

		offset = 3;
		bb[offset++] = (byte) (stackId >> 56);
		bb[offset++] = (byte) (stackId >> 48);
		bb[offset++] = (byte) (stackId >> 40);
		bb[offset++] = (byte) (stackId >> 32);
		bb[offset++] = (byte) (stackId >> 24);
		bb[offset++] = (byte) (stackId >> 16);
		bb[offset++] = (byte) (stackId >> 8);
		bb[offset++] = (byte) (stackId);

		// 11
		offset = 11;
		bb[offset++] = (byte) (stackSymbolId >> 56);
		bb[offset++] = (byte) (stackSymbolId >> 48);
		bb[offset++] = (byte) (stackSymbolId >> 40);
		bb[offset++] = (byte) (stackSymbolId >> 32);
		bb[offset++] = (byte) (stackSymbolId >> 24);
		bb[offset++] = (byte) (stackSymbolId >> 16);
		bb[offset++] = (byte) (stackSymbolId >> 8);
		bb[offset++] = (byte) (stackSymbolId);

		// 19
		offset = 19;

		bb[offset++] = (byte) (threadId >> 24);
		bb[offset++] = (byte) (threadId >> 16);
		bb[offset++] = (byte) (threadId >> 8);
		bb[offset++] = (byte) (threadId);

		if (sbl > 0) {
			offset = 23;
			bb[offset++] = (byte) (sbl >> 8);
			bb[offset++] = (byte) (sbl);
			System.arraycopy(parameters, 0, bb, offset, sbl);
		}
		return bb;
	}

	/**
	 * Marks the root record with flag 2, or 3 for complete data. It reuses bytes 19..24 for the
	 * total call count and enqueued-call count. Complete data also puts the thread id over the
	 * start time at 25..30.
	 */
	private void encodeStack(byte[] bb, final boolean completeStackData) {
		int local_offset = 1;
		short flags = (short) (((bb[local_offset++] & 0xFF) << 8) | bb[local_offset] & 0xFF);

		flags |= completeStackData ? 3 : 2;

		local_offset = 19;
		bb[local_offset++] = (byte) (callOrder >> 24);
		bb[local_offset++] = (byte) (callOrder >> 16);
		bb[local_offset++] = (byte) (callOrder >> 8);
		bb[local_offset++] = (byte) (callOrder);

		int cSent = callsEnqueuedCount;

		bb[local_offset++] = (byte) (cSent >> 8);
		bb[local_offset] = (byte) (cSent);

		if (completeStackData) {
			local_offset = 25;
			long tid = threadId;
			bb[local_offset++] = (byte) (tid >> 40);
			bb[local_offset++] = (byte) (tid >> 32);
			bb[local_offset++] = (byte) (tid >> 24);
			bb[local_offset++] = (byte) (tid >> 16);
			bb[local_offset++] = (byte) (tid >> 8);
			bb[local_offset] = (byte) (tid);
		}

		local_offset = 1;
		bb[local_offset++] = (byte) (flags >> 8);
		bb[local_offset] = (byte) (flags);
	}

	/**
	 * Writes the final flags and, when needed, builds a larger array. It adds the parameter hash,
	 * exception symbol id, trace hash, trace bytes and parameter bytes after byte 37, in that
	 * order.
	 */
	private byte[] encodeInvocation(final byte[] bb, short flags,
			final long paramsHash, final byte[] bParameters,
			final Throwable tx) {
		byte[] out = bb;

		int extraSize = 0;
		int sbl = 0;

		// Handle parameters
		if (bParameters != null) {
			sbl = bParameters.length;
			if (sbl > 8192)
				sbl = 8192;
			extraSize += 2 + sbl;
			flags |= 4;
		}

		// A 37-byte record that gained a hash needs 8 more bytes; a 45-byte record whose hash
		// became 0 gives 8 back.
		if (paramsHash != 0L
				&& 37 == bb.length) {
			extraSize += 8;
		} else if (45 == bb.length && paramsHash == 0L) {
			extraSize -= 8;
		}

		// Handle Exception
		int exbl = 0;
		byte[] exb = null;
		long xHash = 0;
		int excId = 0;

		if (tx != null) {
			Profile profile = currentProfile.get();
			try {
				if (profile != null) {
					// Class names are compared in slash form, as in "java/io/IOException".
					String exceptionClassName = tx.getClass().getName()
							.intern().replaceAll("\\.", "/");

					FS2Logger.finer(String.format(
							"Checking exception [%d] %s", excId,
							exceptionClassName));

					if (!profile.ignoreException(exceptionClassName)) {
						excId = symbolsRegistry
								.getSymbolId(exceptionClassName);

						extraSize += 12;

						FS2Logger.finer(String.format("Exception [%d] %s",
								excId, exceptionClassName));

						StringWriter sw = new StringWriter();
						tx.printStackTrace(new PrintWriter(sw));

						final String exceptionStackTrace = sw.toString();

						final byte[] bException = exceptionStackTrace
								.getBytes();

						xHash = Murmur3.hash64WithMax(bException,
								8 * 1024);

						// A trace sent before goes out as its hash with flag 0x40. A new one is
						// sent once, capped at 8192 bytes, with flag 0x10.
						if (paramsExcsSent.contains(xHash)) {
							flags |= 0x40;
						} else {
							flags |= 0x10;
							paramsExcsSent.add(xHash);

							exb = bException;

							exbl = exb.length;
							if (exbl > 8192)
								exbl = 8192;

							extraSize += 2 + exbl;
						}
					}
				}
			} catch (Throwable e) {
				// A trace that fails to print leaves no exception data, and no room for it.
				if (excId != 0 && xHash == 0) {
					extraSize -= 12;
					excId = 0;
				}
				FS2Logger.error(e);
			}
		}

		// Flags go into the original array first, so the copy below carries them.
		int offset = 1;
		out[offset++] = (byte) (flags >> 8);
		out[offset] = (byte) (flags);

		if (extraSize == 0)
			return out;

		out = new byte[bb.length + extraSize];

		// A 45-byte record whose parameters were lost shrinks to 37 bytes.
		System.arraycopy(bb, 0, out, 0, Math.min(bb.length, out.length));
		offset = 37;

		if (paramsHash != 0L) {
			out[offset++] = (byte) (paramsHash >> 56);
			out[offset++] = (byte) (paramsHash >> 48);
			out[offset++] = (byte) (paramsHash >> 40);
			out[offset++] = (byte) (paramsHash >> 32);
			out[offset++] = (byte) (paramsHash >> 24);
			out[offset++] = (byte) (paramsHash >> 16);
			out[offset++] = (byte) (paramsHash >> 8);
			out[offset++] = (byte) (paramsHash);
		}

		if (excId != 0) {
			out[offset++] = (byte) (excId >> 24);
			out[offset++] = (byte) (excId >> 16);
			out[offset++] = (byte) (excId >> 8);
			out[offset++] = (byte) (excId);
		}

		if (xHash != 0) {
			out[offset++] = (byte) (xHash >> 56);
			out[offset++] = (byte) (xHash >> 48);
			out[offset++] = (byte) (xHash >> 40);
			out[offset++] = (byte) (xHash >> 32);
			out[offset++] = (byte) (xHash >> 24);
			out[offset++] = (byte) (xHash >> 16);
			out[offset++] = (byte) (xHash >> 8);
			out[offset++] = (byte) (xHash);
		}

		if (exbl > 0) {
			out[offset++] = (byte) (exbl >> 8);
			out[offset++] = (byte) (exbl);

			// The last copied trace byte is zeroed.
			exb[exbl - 1] = 0;
			System.arraycopy(exb, 0, out, offset, exbl);

			offset += exbl;
		}

		if (sbl > 0) {
			out[offset++] = (byte) (sbl >> 8);
			out[offset++] = (byte) (sbl);
			System.arraycopy(bParameters, 0, out, offset, sbl);
		}
		return out;
	}

	/**
	 * The low 20 bits of the sequence fill bits 48..67 and the low 44 bits of the time fill the
	 * rest: sequence 1, time 1000 gives 0x10000000003E8.
	 */
	public static long generateStackId(final long sequenceNumber,
			final long stackPushTimestamp) {
		return ((sequenceNumber & 0xFFFFF) << 12 * 4)
				| (stackPushTimestamp & 0xFFFFFFFFFFFL);
	}

	public static void setGlobalCPUTime(final boolean enable) {
		globalCPU = enable;
		FS2Logger.info("Instrumentation CPU time updated to: " + enable);
	}

	public static void updateThreshold(final long threshold) {
		InvocationStack.threshold = threshold;
		FS2Logger.info("Instrumentation threshold updated to: " + threshold);
	}

	public int getThreadId() {
		return threadId;
	}

}
