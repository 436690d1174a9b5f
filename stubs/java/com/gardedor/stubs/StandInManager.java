package com.gardedor.stubs;

import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.AgentId;
import com.gardedor.api.SymbolType;
import com.gardedor.api.agent.Formatter;
import com.gardedor.common.AgentState;
import com.gardedor.common.ProfileCoder;
import com.gardedor.common.contrib.Murmur3;
import com.gardedor.common.protocol.AgentCommand;
import com.gardedor.common.protocol.AgentDataId;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.AgentQuery;
import com.gardedor.common.protocol.MessageType;
import com.gardedor.common.protocol.Protocol;
import com.gardedor.common.protocol.net.Payload;
import com.gardedor.common.protocol.net.TcpConnection;
import com.gardedor.common.rules.AccessModifier;
import com.gardedor.common.rules.Rule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

/**
 * STAND-IN for the manager and database servers, which command agents and are not rebuilt here.
 * It listens on 127.0.0.1, answers both links' hellos, routes the database link to itself, sends
 * the typed commands and queries read from standard input, and prints everything it receives,
 * decoded with the project's own protocol classes.
 */
public class StandInManager {
    private static final long MANAGER_ID = 1L;
    private static final byte[] CLIENT_ID = "stand-in".getBytes(StandardCharsets.UTF_8);

    private final ServerSocketChannel server;
    private final List<Peer> managers = new CopyOnWriteArrayList<Peer>();
    private final Map<Integer, String> classes = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String> methods = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String> threads = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, String> keys = new ConcurrentHashMap<Integer, String>();
    private final Map<Long, AgentQuery> queries = new ConcurrentHashMap<Long, AgentQuery>();
    private final AtomicLong requestIds = new AtomicLong(0);
    private volatile UUID lastProfile;
    /** While set, database links are not read: a database too slow for its agents. */
    private volatile boolean hold;

    public StandInManager(int port) throws IOException {
        server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public int getPort() {
        return server.socket().getLocalPort();
    }

    /**
     * Every line the stand-in reports goes through here.
     */
    protected void print(String line) {
        System.out.println(line);
    }

    public void start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread p = new Thread(new Peer(server.accept()));
                        p.setDaemon(true);
                        p.start();
                    }
                } catch (IOException e) {
                    print("stand-in stopped: " + e);
                }
            }
        }, "stand-in accept");
        t.setDaemon(true);
        t.start();
        print("stand-in manager and database listening on 127.0.0.1:" + getPort());
    }

    public void close() throws IOException {
        server.close();
    }

    /**
     * One typed command: see the README for the list.
     */
    public void command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        try {
            switch (w[0]) {
                case "profile":
                    sendProfile(new File(w[1]));
                    break;
                case "unload": {
                    UUID u = w.length > 1 ? UUID.fromString(w[1]) : lastProfile;
                    ByteBuffer bb = agentCommand(AgentCommand.PROFILE_UNLOAD, 16);
                    bb.putLong(u.getLeastSignificantBits());
                    bb.putLong(u.getMostSignificantBits());
                    send(bb);
                    break;
                }
                case "logger":
                    send(agentCommand(AgentCommand.LOGGER_UPDATE, 4).putInt(AbstractLoggerLevel.valueOf(w[1].toUpperCase()).code));
                    break;
                case "hotmethods":
                    send(agentCommand("on".equals(w[1]) ? AgentCommand.HOTMETHOD_ENABLE : AgentCommand.HOTMETHOD_DISABLE, 0));
                    break;
                case "dump":
                    send(agentCommand(AgentCommand.INSTR_METHODS_DUMP, 0));
                    break;
                case "database":
                    send(databaseUpdate("unlink".equals(w[1]) ? "*:0" : w[1]));
                    break;
                case "query":
                    query(w);
                    break;
                case "hold":
                    hold = "on".equals(w[1]);
                    break;
                default:
                    print("unknown command: " + line);
            }
        } catch (Exception e) {
            print("command failed: " + line + ": " + e);
        }
    }

    private static ByteBuffer agentCommand(AgentCommand command, int size) {
        ByteBuffer bb = MessageType.AGENT_COMMAND.data(8 + size);
        bb.putLong(command.rawValue);
        return bb;
    }

    /**
     * HOST:PORT, where HOST * is the wildcard address.
     */
    private static ByteBuffer databaseUpdate(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        InetSocketAddress a = "*".equals(host) ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port);
        ByteBuffer bb = agentCommand(AgentCommand.DATABASE_UPDATE, Protocol.NURL_SIZE);
        Protocol.nUrl(a, bb);
        return bb;
    }

    private void query(String[] w) throws IOException {
        AgentQuery q;
        byte[] data = new byte[0];
        switch (w[1]) {
            case "logs": q = AgentQuery.PULL_LOGS; break;
            case "threads": q = AgentQuery.PULL_THREAD_DUMP; break;
            case "classloaders": q = AgentQuery.PULL_CLASSLOADERS; break;
            case "packages": q = AgentQuery.PULL_PACKAGES; break;
            case "props": q = AgentQuery.PULL_JVM_PROPS; break;
            case "hotmethods": q = AgentQuery.PULL_HOTMETHODS; break;
            case "jmx": q = AgentQuery.PULL_JMX_MBEANS; break;
            case "classbytes": {
                // classbytes NAME [LENGTH]: a LENGTH other than the name's tests the agent's check.
                q = AgentQuery.PULL_CLASSBYTES;
                String[] a = w[2].split("\\s+");
                byte[] name = a[0].getBytes(StandardCharsets.UTF_8);
                int length = a.length > 1 ? Integer.parseInt(a[1]) : name.length;
                data = ByteBuffer.allocate(2 + name.length).putShort((short) length).put(name).array();
                break;
            }
            default:
                print("unknown query: " + w[1]);
                return;
        }
        long rid = requestIds.incrementAndGet();
        queries.put(rid, q);
        ByteBuffer bb = MessageType.QUERY_AGENT.data(8 + 8 + 2 + CLIENT_ID.length + data.length);
        bb.putLong(rid).putLong(q.rawValue).putShort((short) CLIENT_ID.length).put(CLIENT_ID).put(data);
        send(bb);
    }

    private void send(ByteBuffer message) throws IOException {
        if (managers.isEmpty()) {
            print("no agent connected");
        }
        for (Peer p : managers) {
            p.send(message.array());
        }
    }

    /**
     * Rules file: one rule a line, # starts a comment. See the README for the words.
     */
    private void sendProfile(File file) throws Exception {
        final List<Rule> rules = new ArrayList<Rule>();
        final Set<ObjectName> mbeans = new LinkedHashSet<ObjectName>();
        long threshold = 0;
        long flags = 0;
        long jmxPeriod = Protocol.KV_MIN_TIME_FREQ_MS;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            boolean not = line.startsWith("!");
            String[] w = (not ? line.substring(1) : line).split("\\s+", 2);
            String arg = w.length > 1 ? w[1].trim() : "";
            switch (w[0]) {
                case "threshold": threshold = Long.parseLong(arg); break;
                case "flags": flags = Long.parseLong(arg); break;
                case "jmxperiod": jmxPeriod = Long.parseLong(arg); break;
                case "mbean": mbeans.add(new ObjectName(arg)); break;
                case "class": rules.add(new Rule(Rule.TYPE.CLASS_NAME, arg, 0, not, true)); break;
                case "super": rules.add(new Rule(Rule.TYPE.CLASS_SUPER, arg, 0, not, true)); break;
                case "interface": rules.add(new Rule(Rule.TYPE.CLASS_INTERFACE, arg, 0, not, true)); break;
                case "annotation": rules.add(new Rule(Rule.TYPE.CLASS_ANNOTATION, arg, 0, not, true)); break;
                case "exception": rules.add(new Rule(Rule.TYPE.CLASS_EXCEPTION, arg, 0, not, true)); break;
                case "method": rules.add(new Rule(Rule.TYPE.METHOD_NAME, arg, 0, not, true)); break;
                case "throws": rules.add(new Rule(Rule.TYPE.METHOD_EXCEPTION, arg, 0, not, true)); break;
                case "accessors": rules.add(new Rule(Rule.TYPE.METHOD_ACCESSOR, "", 0, not, true)); break;
                case "access": {
                    int access = 0;
                    for (String m : arg.split("\\s+")) {
                        access |= AccessModifier.valueOf(m.toUpperCase()).getAccess();
                    }
                    rules.add(new Rule(Rule.TYPE.METHOD_ACCESS, "", access, false, true));
                    break;
                }
                case "format": {
                    // format CLASS FORMATTER FLAGS return name(arguments)
                    String[] f = arg.split("\\s+", 4);
                    rules.add(Rule.createFormattedRule(f[0], f[3], f[1], Integer.parseInt(f[2])));
                    break;
                }
                default:
                    print("unknown rule line: " + raw);
            }
        }
        UUID uuid = UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        byte[] profile = encodeProfile(rules, mbeans, uuid, flags, threshold, jmxPeriod);
        ByteBuffer bb = agentCommand(AgentCommand.PROFILE_RELOAD, 8 + profile.length);
        bb.putLong(Murmur3.hash64(profile));
        bb.put(profile);
        lastProfile = uuid;
        print(String.format("profile %s: %d rules, %d mbean patterns, uuid %s", file, rules.size(), mbeans.size(), uuid));
        send(bb);
    }

    /**
     * A profile as PROFILE_RELOAD carries it after its hash, encoded by ProfileCoder.
     */
    public static byte[] encodeProfile(final List<Rule> rules, final Set<ObjectName> mbeans, UUID uuid, long flags,
            long threshold, long jmxPeriod) throws IOException {
        return new ProfileCoder() {
            protected void onHeader(UUID u, long f, long t, long p, long ih, long jh) {
            }

            protected void onRule(Rule rule) {
            }

            protected void onRuleDecodingError(Throwable tx) {
            }

            protected void onObjectName(ObjectName objectName) {
            }

            protected List<Rule> getInstrumentationRules() {
                return rules;
            }

            protected Set<ObjectName> getObjectNames() {
                return mbeans;
            }
        }.encode(uuid, flags, threshold, jmxPeriod);
    }

    private static String name(String symbol) {
        return symbol == null ? "?" : symbol.replace(Formatter.SYMBOL_SEPARATOR_CHAR, ' ');
    }

    private String method(long symbolId) {
        return name(classes.get((int) (symbolId >>> 32))) + "." + name(methods.get((int) symbolId));
    }

    /**
     * One connection: a manager link or a database link, told apart by its hello.
     */
    private class Peer implements Runnable {
        private final SocketChannel channel;
        private String agent = "?";
        private boolean database;
        private boolean free;

        Peer(SocketChannel channel) {
            this.channel = channel;
        }

        synchronized void send(byte[] message) throws IOException {
            Payload p = new Payload(message.length);
            p.put(message);
            p.pack();
            while (!p.send(channel)) {
            }
        }

        public void run() {
            TcpConnection connection = new TcpConnection(channel) {
                @Override
                public void onMessage(MessageType type, ByteBuffer message) {
                    try {
                        received(type, message);
                    } catch (Exception e) {
                        print("[" + agent + "] undecodable " + type + ": " + e);
                    }
                }
            };
            ByteBuffer rcv = ByteBuffer.allocate(64 * 1024);
            try {
                while (channel.read(rcv) >= 0) {
                    connection.recv(rcv);
                    rcv.clear();
                    while (database && hold) {
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // connection dropped
            }
            managers.remove(this);
            print("[" + agent + "] " + (database ? "database" : "manager") + " link closed");
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void received(MessageType type, ByteBuffer m) throws Exception {
            switch (type) {
                case HELLO: hello(m); break;
                case PUSH_AGENT_HEARTBEAT: heartbeat(m); break;
                case QUERY_RESPONSE: response(m); break;
                case AGENT_BULK_DATA: record(m); break;
                default: print("[" + agent + "] " + type);
            }
        }

        private void hello(ByteBuffer m) throws IOException {
            database = m.get() == AgentProtocol.HELLO_DATABASE;
            long startup = m.getLong();
            byte[] id = new byte[m.getShort()];
            m.get(id);
            ByteBuffer idb = ByteBuffer.wrap(id);
            long agentId = idb.getLong();
            free = idb.get() == AgentId.AgentType.FREE_AGENT.ordinal();
            agent = new String(id, 9, id.length - 9, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(String.format("[%s] %s hello: id %X, JVM started %d", agent,
                    database ? "database" : "manager", agentId, startup));
            if (!database) {
                sb.append(String.format(", platform %d, Java %d", m.get(), m.get()));
                if (m.remaining() >= 24 + Protocol.NURL_SIZE) {
                    sb.append(String.format(", profile %X.%X hash %X, database %s", m.getLong(), m.getLong(), m.getLong(),
                            Protocol.nUrl(m)));
                }
            }
            print(sb.toString());
            send(MessageType.HELLO.data(8).putLong(MANAGER_ID).array());
            if (!database) {
                managers.add(this);
                send(databaseUpdate("*:" + getPort()).array());
            }
        }

        private void heartbeat(ByteBuffer m) throws IOException {
            AgentState s = AgentState.decode(m);
            print(String.format("[%s] heartbeat: profile %X.%X hash %X, %d methods instrumented, cpu %d.%02d%%, "
                    + "free memory %d of %d, dropped %d, sent %d calls %d bytes, hot methods %s, cpu time %s, internal %s, "
                    + "warnings %d, errors %d, database %s, logger level %d", agent, s.uuid1, s.uuid2, s.profileHash,
                    s.instrumentedMethods, s.cpuPercentageUsage100 / 100, s.cpuPercentageUsage100 % 100, s.freeMemory,
                    s.totalMemory, s.droppedCalls, s.sentCalls, s.sentSize, s.hotMethods, s.cpuTime, s.internalProfile,
                    s.warningsCount, s.errorsCount, s.databaseAddress, s.loggerLevel));
        }

        private void response(ByteBuffer m) {
            long rid = m.getLong();
            byte status = m.get();
            byte[] cid = new byte[Math.min(CLIENT_ID.length, m.remaining())];
            m.get(cid);
            AgentQuery q = queries.get(rid);
            String head = String.format("[%s] response %d to %s (client %s), status %d: ", agent, rid, q,
                    new String(cid, StandardCharsets.UTF_8), status);
            if (AgentQuery.PULL_CLASSBYTES == q) {
                print(head + m.remaining() + " class bytes"
                        + (m.remaining() >= 4 ? String.format(" (magic %X)", m.getInt(m.position())) : ""));
            } else {
                String text = new String(m.array(), m.position(), m.remaining(), StandardCharsets.UTF_8);
                print(head + "\n" + text.replace("\u0000", "").replace(Formatter.SYMBOL_SEPARATOR_CHAR, ' '));
            }
        }

        private void record(ByteBuffer m) throws IOException {
            AgentDataId id = AgentDataId.from(m.get());
            if (id == null) {
                print("[" + agent + "] unknown record");
                return;
            }
            switch (id) {
                case SYMBOL: {
                    SymbolType t = SymbolType.from(m.get());
                    int sid = m.getInt();
                    byte[] n = new byte[m.getShort() & 0xFFFF];
                    m.get(n);
                    String s = new String(n, StandardCharsets.UTF_8);
                    (t == SymbolType.CLASS ? classes : t == SymbolType.METHOD ? methods : t == SymbolType.THREAD ? threads : keys)
                            .put(sid, s);
                    print(String.format("[%s] symbol %s %d = %s", agent, t, sid, name(s)));
                    break;
                }
                case KEY_VALUE: {
                    int key = m.getInt();
                    long ts = m.getLong();
                    long value = m.getLong();
                    print(String.format("[%s] kv %s = %d at %d", agent, String.valueOf(keys.get(key)).replace(Formatter.SYMBOL_SEPARATOR_CHAR, '.'), value, ts));
                    break;
                }
                case NET_ACTIVITY: {
                    int links = m.getShort();
                    m.getLong();
                    for (int i = 0; i < links; i++) {
                        print(String.format("[%s] net activity %s -> %s: in %d bytes, out %d bytes", agent,
                                Protocol.nUrl(m).getAddress().getHostAddress(), Protocol.nUrl(m).getAddress().getHostAddress(),
                                m.getLong(), m.getLong()));
                    }
                    break;
                }
                case INVOCATION:
                    invocation(m);
                    break;
                default:
                    break;
            }
        }

        /**
         * InvocationStack's layout: flags at byte 2, stack id, symbol, order, depth, start, cpu,
         * duration, then the optional blocks its flags name. A FREE_AGENT (the AgentConnection API)
         * sends a thread id after the duration, then the optional parameter string.
         */
        private void invocation(ByteBuffer m) {
            m.get();
            int flags = m.get() & 0xFF;
            long stackId = m.getLong();
            long symbol = m.getLong();
            if ((flags & 3) == 1) {
                int thread = m.getInt();
                String params = (flags & 4) != 0 ? string(m) : null;
                print(String.format("[%s] stack %X start: %s thread %s%s", agent, stackId, method(symbol),
                        threads.get(thread), params == null ? "" : " params " + params));
                return;
            }
            int order = m.getInt();
            int depth = m.getShort() & 0xFFFF;
            m.position(m.position() + 6);
            int cpu = (m.get() & 0xFF) << 16 | (m.get() & 0xFF) << 8 | (m.get() & 0xFF);
            int duration = (m.get() & 0xFF) << 16 | (m.get() & 0xFF) << 8 | (m.get() & 0xFF);
            StringBuilder sb = new StringBuilder(String.format("[%s] invocation %s: %d ms, cpu %d ms, stack %X%s", agent,
                    method(symbol), duration, cpu, stackId, (flags & 2) != 0 ? ", root of " + order + " calls" : ", order " + order + " depth " + depth));
            if (free) {
                sb.append(", thread ").append(m.getInt());
                if ((flags & 4) != 0) {
                    sb.append(", params ").append(string(m));
                }
            } else if (m.remaining() > 0) {
                if ((flags & (4 | 0x20)) != 0) {
                    m.getLong();
                }
                if ((flags & (0x10 | 0x40)) != 0) {
                    sb.append(", exception ").append(name(classes.get(m.getInt())));
                    m.getLong();
                    if ((flags & 0x10) != 0) {
                        string(m);
                    }
                }
                if ((flags & 4) != 0) {
                    sb.append(", params ").append(string(m));
                }
            }
            print(sb.toString());
        }

        private String string(ByteBuffer m) {
            byte[] s = new byte[m.getShort() & 0xFFFF];
            m.get(s);
            return new String(s, StandardCharsets.UTF_8).replace("\u0000", "").replace(Formatter.PARAMETER_SEPARATOR_CHAR, '|');
        }
    }

    /**
     * java ... com.gardedor.stubs.StandInManager PORT, then typed commands on standard input.
     */
    public static void main(String[] args) throws Exception {
        StandInManager m = new StandInManager(Integer.parseInt(args[0]));
        m.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                m.command(line);
            }
        }
        // Without input (started in the background) it serves until stopped.
        Thread.currentThread().join();
    }
}
