/*
 * Gives an application a connection that sends its own metrics and invocation records to a
 * manager. Construction builds a Database keyed by a free-agent id, a ManagerLink that will run on
 * a daemon thread, and a daemon scheduler that queues a heartbeat on the link at once and then
 * every five seconds; createConnection then starts the link thread. submitAsKV and submitAsStack
 * turn caller data into protocol records, interning names through the database's symbols registry,
 * and enqueue them in the database rather than on the link. close shuts the database down, stops
 * the scheduler and clears the link's runnable flag.
 */
package com.gardedor.api.agent;

import com.gardedor.agent.collector.HeartBeat;
import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.control.Database;
import com.gardedor.agent.instrument.InvocationStack;
import com.gardedor.agent.instrument.cl.ClassLoaderInstrumentor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.AgentId;
import com.gardedor.api.agent.comm.ManagerLink;
import com.gardedor.common.Utils;
import com.gardedor.common.protocol.AgentDataId;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.Protocol;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentConnection {
    /**
     * Passed to FS2Logger.initLogger by setupLogger as the log name.
     */
    private static final String LOGGER_NAME = "gardedor-api";

    private final ManagerLink managerLink;
    private final Database database;
    /**
     * Per-connection counter; each submitAsStack call takes the next value, starting at 1, to
     * build a distinct stack id.
     */
    private final AtomicInteger sidSequence;
    private final Thread managerLinkThread;
    private final HeartBeat hb;
    private final ScheduledExecutorService scheduledExecutorService;

    private static final int SCHEDULER_FREQUENCY = 5; // 5 seconds


    private AgentConnection(String gardedorId, InetSocketAddress address) {
        database = new Database();
        sidSequence = new AtomicInteger(0);
        hb = new HeartBeat();

        AgentId id = new AgentId(gardedorId, AgentId.AgentType.FREE_AGENT);

        // The binary form of the agent id keys the database, which uses the default queue size.
        database.init(id.getBinary(), Database.DEFAULT_QUEUE_SIZE, 0L);

        managerLink = new ManagerLink(address, id, database);
        managerLinkThread = new Thread(managerLink);
        managerLinkThread.setName("[FLP] Manager Link");
        // Daemon threads, here and in the scheduler, do not keep the JVM alive once the
        // application's own threads end.
        managerLinkThread.setDaemon(true);

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("[FLP] Scheduler");
                t.setDaemon(true);
                return t;
            }
        });
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();

                FS2Logger.finest("Scheduler fired");
                // Catching Throwable keeps the fixed-rate task alive, because a
                // ScheduledExecutorService cancels all later runs once a run throws.
                try {
                    // Heartbeats go straight onto the link's outbound queue, unlike submitted
                    // data, which goes through the database.
                    ByteBuffer bb = hb.encode(now, null, 0L, 0L, 0L, 0L, 0L);
                    managerLink.enqueueOutboundMessage(bb.array());

                    SymbolsRegistry.printSymbolsStats();
                    ClassLoaderInstrumentor.printRegisteredClassLoaders();
                } catch (Throwable t) {
                    FS2Logger.error(t);
                }
            }
        }, 0, SCHEDULER_FREQUENCY, TimeUnit.SECONDS);
    }

    /**
     * Configures FS2Logger through its static methods under LOGGER_NAME and needs no connection
     * instance.
     */
    public static void setupLogger(String loggerDirectory, int logSize, AbstractLoggerLevel level) {
        FS2Logger.initLogger(loggerDirectory, LOGGER_NAME, logSize);
        FS2Logger.setLevel(level);
    }

    /**
     * A null address is rejected before any thread or database is created; gardedorId is passed on
     * unchecked.
     */
    public static AgentConnection createConnection(String gardedorId, InetSocketAddress address) {
        if (address == null)
            throw new IllegalArgumentException("Address cannot be null.");

        // The constructor has already started the heartbeat scheduler, so heartbeats can be queued
        // before connect starts the link thread.
        AgentConnection a = new AgentConnection(gardedorId, address);
        a.connect();
        return a;
    }

    /**
     * Shuts down the database, the heartbeat scheduler and the manager link thread.
     */
    public final void close() {
        database.executeCommand(Database.Command.SHUTDOWN, null, 0);
        // shutdown does not wait for a heartbeat that is already running; it only stops further
        // runs.
        scheduledExecutorService.shutdown();
        managerLink.setRunnable(false);
    }

    public boolean isConnected() {
        return managerLink.isConnected();
    }

    public final void submitAsKV(String key, long timestamp, long value) {
        // Null, empty and whitespace-only keys are rejected; otherwise the symbols registry maps
        // the key to an int id, and only that id is written into the record.
        if (key == null || key.trim().isEmpty())
            throw new IllegalArgumentException("Key cannot be empty.");

        int keyId = database.getSymbolsRegistry().getKVId(key);

        byte[] bb = AgentProtocol.encodeKeyValue(keyId, timestamp, value);
        database.enqueue(bb);
    }

    public final String buildKey(String... element) {
        return Utils.buildKey(element);
    }

    public final void submitAsStack(String name, String signature, long timestamp, int duration, Map<String, String> parameters) {
        long mid = database.getSymbolsRegistry().getSymbolId(name, signature, null);
        // Turns the given end time into a start time: a call ending at 10000 with duration 250 is
        // recorded at 9750.
        timestamp -= duration;

        long sid = InvocationStack.generateStackId(sidSequence.incrementAndGet(), timestamp);
        // Every record built here has co and sd set to 1 and threadId set to 0.
        int co = 1;
        int sd = 1;
        int threadId = 0;


        // The fixed part is 41 bytes: byte 0 stays zero, type at 1–2, stack id 3–10, symbol id
        // 11–18, co 19–22, sd 23–24, timestamp 25–30, bytes 31–33 zero, duration 34–36 and thread
        // id 37–40.
        int size = 41;
        // The high byte is the INVOCATION id and the low byte is 0x03; when parameters are present
        // the low byte becomes 0x07.
        short t = (short)((AgentDataId.INVOCATION.rawValue << 8) | 0x03);
        byte[] sb = null;
        String s = serializeMap(parameters);
        int sbl = 0; // string byte length
        if (s != null) {
            sb = Protocol.encodeString(s);
            sbl = sb.length;
            // The cap bounds the payload behind its 2-byte length prefix; longer encoded strings
            // are cut to 8192 bytes.
            if (sbl > 8192)
                sbl = 8192;
            size += 2 + sbl;
            t |= 0x04; // flag the 3rd bit for the string
        }

        byte[] bb = new byte[size];
        int offset = 1;
        bb[offset++] = (byte)(t >> 8);
        bb[offset++] = (byte)t;

        offset = 3;
        bb[offset++] = (byte)(sid >> 56);
        bb[offset++] = (byte)(sid >> 48);
        bb[offset++] = (byte)(sid >> 40);
        bb[offset++] = (byte)(sid >> 32);
        bb[offset++] = (byte)(sid >> 24);
        bb[offset++] = (byte)(sid >> 16);
        bb[offset++] = (byte)(sid >> 8);
        bb[offset++] = (byte)sid;

        offset = 11;
        bb[offset++] = (byte)(mid >> 56);
        bb[offset++] = (byte)(mid >> 48);
        bb[offset++] = (byte)(mid >> 40);
        bb[offset++] = (byte)(mid >> 32);
        bb[offset++] = (byte)(mid >> 24);
        bb[offset++] = (byte)(mid >> 16);
        bb[offset++] = (byte)(mid >> 8);
        bb[offset++] = (byte)mid;

        offset = 19;
        bb[offset++] = (byte)(co >> 24);
        bb[offset++] = (byte)(co >> 16);
        bb[offset++] = (byte)(co >> 8);
        bb[offset++] = (byte)co;

        offset = 23;
        bb[offset++] = (byte)(sd >> 8);
        bb[offset++] = (byte)sd;

        offset = 25;
        // Only the low 48 bits of the timestamp are written.
        bb[offset++] = (byte)(timestamp >> 40);
        bb[offset++] = (byte)(timestamp >> 32);
        bb[offset++] = (byte)(timestamp >> 24);
        bb[offset++] = (byte)(timestamp >> 16);
        bb[offset++] = (byte)(timestamp >> 8);
        bb[offset++] = (byte)timestamp;

        offset = 34;
        // Only the low 24 bits of duration are written, so values of 16777216 or more wrap around.
        bb[offset++] = (byte)(duration >> 16);
        bb[offset++] = (byte)(duration >> 8);
        bb[offset++] = (byte)duration;

        offset = 37;
        bb[offset++] = (byte)(threadId >> 24);
        bb[offset++] = (byte)(threadId >> 16);
        bb[offset++] = (byte)(threadId >> 8);
        bb[offset++] = (byte)threadId;

        // The length goes at bytes 41–42 and the string from byte 43; the last copied byte is
        // forced to zero first, so the string in the record always ends in a zero byte.
        if (sbl > 0) {
            bb[offset++] = (byte)(sbl >> 8);
            bb[offset++] = (byte)sbl;

            sb[sbl - 1] = 0;
            System.arraycopy(sb, 0, bb, offset, sbl);
        }

        database.enqueue(bb);
    }

    private void connect() {
        // The thread is started only when it is not running, so a second call does not start it
        // twice.
        if (!managerLinkThread.isAlive())
            managerLinkThread.start();
    }

    /**
     * Writes key, separator and value for each entry, with the separator also between entries, in
     * the map's iteration order: {a=1, b=2} may become a S 1 S b S 2, where S is
     * PARAMETER_SEPARATOR_CHAR. A null or empty map gives null, which leaves the string flag
     * unset.
     */
    private String serializeMap(Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty())
            return null;

        StringBuilder out = new StringBuilder();

        Set<String> keys = parameters.keySet();
        int i = 0;
        for (String k : keys) {
            if (i++ > 0)
                out.append(Formatter.PARAMETER_SEPARATOR_CHAR);

            out.append(k);
            out.append(Formatter.PARAMETER_SEPARATOR_CHAR);
            out.append(parameters.get(k));
        }

        return out.toString();
    }
}
