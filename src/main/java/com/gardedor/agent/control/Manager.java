package com.gardedor.agent.control;

import com.gardedor.agent.collector.CPU;
import com.gardedor.agent.collector.GC;
import com.gardedor.agent.collector.HeartBeat;
import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.JMX;
import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.collector.Threads;
import com.gardedor.agent.collector.cpu.CPUDefault;
import com.gardedor.agent.comm.DatabaseLink;
import com.gardedor.agent.comm.ManagerLink;
import com.gardedor.agent.ext.SocketsStats;
import com.gardedor.agent.instrument.cl.ClassLoaderInstrumentor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.protocol.AgentProtocol;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Manager is the class that handles agent control. It handles communication and
 * configuration messages, the database, and collects & manages global system
 * data such as hot methods, the heartbeat and the internal jmx interface.
 */
public final class Manager {
    /** 
     * Agent instance
     */
    private static final Manager instance = new Manager();
    
    /**
     * JVM Instrumentation configuration
     */
    private static final GardedorConfig config = new GardedorConfig();

    /**
     * The main repository of all performance data
     */
    private static final Database database = new Database();

    /**
     * Handles incoming profiles and redefines the instrumentation
     */
    public final ProfileHandler profileHandler = new ProfileHandler();

    /**
     * The default (optional) hot methods collector 
     */
    private final HotMethods hmCollector = new HotMethods();

    /**
     * Points to the JMX capturing component
     */
    private final JMX jmx = new JMX();

    /**
     * The provider of CPU information.
     */
    private final CPU cpuProvider;

    /**
     * The default (optional) heartbeat agent
     */
    private final HeartBeat hb = new HeartBeat();

    /**
     * The JMX GC monitor
     */
    private final GC gcCollector = new GC();

    /**
     * The JMX threads monitor
     */
    private final Threads threadsCollector = new Threads();

    /**
     * Connection to the manager server
     */
    private ManagerLink link;


    /**
     * Returns the one eager instance; every caller shares the same scheduler, link and database.
     */
    public static Manager getInstance() {
        return instance;
    }

    /**
     * Static initializers run in textual order, so this constructor runs while config and database
     * are still null. It must not touch either of them.
     */
    private Manager() {
        // singleton
        this.cpuProvider = CPUDefault.getCPUProvider();
    }


    // Single daemon thread running all periodic tasks
    private final ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactory() {
                // Daemon threads do not keep the JVM alive at shutdown. With a single thread,
                // tasks never overlap, and a slow tick delays the next one.
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("[FLP] Scheduler");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Measured from init, so verbose logging is switched off about two minutes after start.
     */
    private final static int VERBOSE_AUTOOFF_DELAY = 120; // in seconds

    private final static int SCHEDULER_FREQUENCY = 5; // in seconds

    /**
     * Runs five seconds after the verbose auto-off task, on the same scheduler thread.
     */
    private final static int JMX_INITIALIZATION_DELAY = 125; // in seconds

    /**
     * Inits and starts the unique scheduler
     * @throws Exception
     */
    public void init(String agentargs) throws Exception {
        /**
         * Load configuration
         */
        config.loadConfig(agentargs);

        /**
         * Initiate the database..
         */
        database.init(config.getBflopsarID(), config.getDeclaredQueueSize(), config.getDeclaredQueueRatio());

        /**
         * .. and link to the server!
         */
        final InetSocketAddress managerAddress = config.getServerAddress();
        // The link must be assigned before the periodic task is scheduled. That task fires at once
        // with no delay, and heartBeat dereferences link.
        link = new ManagerLink(config.getBflopsarID(), managerAddress, profileHandler, hmCollector, database, jmx);
        Thread t = new Thread(link);
        t.setName("[FLP] Manager Link");
        t.setDaemon(true);
        t.start();


        // Everything in run is wrapped in catch Throwable. Without it, one exception would
        // silently cancel all later executions of this fixed-rate task.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // One timestamp is shared by every sample of this tick, so all records of a tick
                // line up.
                long now = System.currentTimeMillis();
                FS2Logger.finest("Scheduler fired");
                try {
                    // CPU usage
                    long cpuUsage = cpuProvider.getCPUPercentageUsage();
                    // An id of -1 means there is no CPU metric to store. The reading is still
                    // passed to the heart-beat.
                    if (-1 != cpuProvider.getId()) {
                        database.enqueue(AgentProtocol.encodeKeyValue(cpuProvider.getId(), now, cpuUsage));
                    }

                    // Heart-beat!
                    heartBeat(now, cpuUsage);

                    // collect JMX if defined
                    jmx.collect(now, profileHandler.getCurrentJmxProfile());
                    // push hot methods
                    hmCollector.collect(now);
                    // collect gc
                    gcCollector.collect(now);
                    // collect threads
                    byte[] threads = threadsCollector.collect(now);
                    enqueue(threads);
                    // collect socket stats
                    SocketsStats.report(database, now);

                    SymbolsRegistry.printSymbolsStats();

                    ClassLoaderInstrumentor.printRegisteredClassLoaders();

                } catch (Throwable t) {
                    FS2Logger.error(t);
                }
            }
        }, 0, SCHEDULER_FREQUENCY, TimeUnit.SECONDS);

        // A secondary schedule task to disable verbose data if enabled after VERBOSE_AUTOOFF_DELAY
        scheduledExecutorService.schedule(new Runnable() {
            public void run() {
                // Fires once and only lowers FINEST to INFO; any other level is left as set.
                if (FS2Logger.getLevel() == AbstractLoggerLevel.FINEST) {
                    FS2Logger.info("Verbose mode disabled automatically.");
                    FS2Logger.setLevel(AbstractLoggerLevel.INFO);
                }
            }
        }, VERBOSE_AUTOOFF_DELAY, TimeUnit.SECONDS);

        // A one-shot task to initialize the MBean server after JMX_INITIALIZATION_DELAY
        scheduledExecutorService.schedule(new Runnable() {
            public void run() {
                try {
                    // A failure is only logged, and the initialization is not retried.
                    jmx.initializeMBeanServer();
                } catch (Throwable t) {
                    FS2Logger.error(t);
                }
            }
        }, JMX_INITIALIZATION_DELAY, TimeUnit.SECONDS);
    }

    /**
     * Queues a message to be sent over the manager link
     */
    public void enqueueMessage(ByteBuffer bb) {
        // Throws NullPointerException if called before init has created the link.
        link.enqueueOutboundMessage(bb);
    }

    /**
     * Sends an encoded heart-beat over the manager link
     */
    private void heartBeat(long now, final long cpuPercentageUsage) {
        // Reads the database link three times, so the dropped, sent and size counters may come
        // from slightly different moments.
        link.enqueueOutboundMessage(hb.encode(
                now,
                profileHandler.getCurrentProfile(),
                profileHandler.getCurrentJmxProfile(),
                profileHandler.getProfileHash(),
                database.getAddress(),
                database.getDatabaseUpdateTimestamp(),
                getDatabaseLink().getDroppedCalls(),
                getDatabaseLink().getSentCalls(),
                getDatabaseLink().getSentDataSize(),
                cpuPercentageUsage));
    }

    /**
     * Returns the home directory of the Gardedor agent.
     */
    public File getGardedorHome() {
        return config.getHomeDir();
    }

    /**
     * Returns the extension package names from the configuration
     */
    public Set<String> getExtPackages() {
        return config.getExtPackages();
    }

    /**
     * Returns the symbols registry of the database
     */
    public static SymbolsRegistry getSymbolsRegistry() {
        return database.getSymbolsRegistry();
    }


    /**
     * Called by instrumented methods, often.
     */
    public static boolean enqueue(final byte[] bb) {
        // Static, so instrumented code can call it without holding the instance. Returns whether
        // the database accepted the record.
        return database.enqueue(bb);
    }

    /**
     * Return the database instance that encapsulates
     * database creation and internals
     */
    public Database getDatabase() {
        return database;
    }

    /**
     * Returns the database link handler object.
     */
    public static DatabaseLink getDatabaseLink() {
        return database.getDatabaseLink();
    }

    /**
     * Returns the agent configuration
     */
    public GardedorConfig getConfig() {
        return config;
    }

    /**
     * Returns whether the manager link is connected.
     */
    public boolean isAuthenticated() {
        // False before init, since link is only created there.
        return link != null && link.isConnected();
    }
}
