/*
 * Connects collectors to the database link. It owns a DatabaseLink and a SymbolsRegistry and
 * serves as their Submitter. init sets a memory budget and starts a once-per-second check that
 * turns the outbound queue size into a green, yellow or orange state; the data-drop methods read
 * that state. Starting, stopping and retargeting the link thread happen only through the
 * synchronized executeCommand.
 */
package com.gardedor.agent.control;

import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.comm.DatabaseLink;
import com.gardedor.agent.utils.FS2Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Database implements Submitter {

    /**
     * Period of the queue-size check, in milliseconds.
     */
    private static final int SCHEDULER_FREQUENCY = 1000;
    public static final long DEFAULT_MEMORY_PERCENTAGE_USAGE = 20L;
    /**
     * 200 << 20 bytes, which is 200 MiB; used when no size is given and the heap limit is unknown.
     */
    public static final long DEFAULT_QUEUE_SIZE = 200L << 20;
    private final DatabaseLink link;
    private Thread thread;

    private long queueSize100 = DEFAULT_QUEUE_SIZE;
    private long queueSize70 = queueSize100 / 70;

    private long databaseRetargetedTimestamp;

    private static final int STATE_GREEN = 0;
    private static final int STATE_YELLOW = 1;
    private static final int STATE_ORANGE = 2;

    private volatile int state = STATE_GREEN;

    private final ScheduledExecutorService scheduledExecutorService;
    private final SymbolsRegistry symbolsRegistry = new SymbolsRegistry();

    public Database() {
        link = new DatabaseLink(symbolsRegistry);

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("[FLP] Database Link");
                t.setDaemon(true);
                return t;
            }
        });

        symbolsRegistry.init(this);
    }

    /**
     * A queueSize of 0 derives the budget from the heap. For example, a 1 GiB heap with ratio 20
     * gives 1073741824 * 20 / 100 = 214748364 bytes. If maxMemory reports Long.MAX_VALUE, meaning
     * no limit, the default 200 MiB is used. A nonzero queueSize is taken as given. The yellow
     * threshold is then 70% of the budget, so 200 MiB gives 140 MiB.
     */
    public void init(byte[] gardedorId, long queueSize, final long queueRatio) {
        link.init(gardedorId);

        if (0 == queueSize) {
            Runtime runtime = Runtime.getRuntime();
            long maxMem = runtime.maxMemory();

            if (Long.MAX_VALUE == maxMem) {
                FS2Logger.warn("Unable to detect the maximum amount of memory available to use.");
                queueSize100 = DEFAULT_QUEUE_SIZE;
            } else {
                queueSize100 = (maxMem * queueRatio) / 100;
            }
        } else {
            queueSize100 = queueSize;
        }

        FS2Logger.info(String.format("Gardedor can use up to %d KB of memory.", queueSize100 >> 10));

        queueSize70 = (queueSize100 * 7) / 10;

        FS2Logger.info(String.format("Gardedor memory levels: [%d][%d] KB", queueSize100 >> 10, queueSize70 >> 10));

        // The first check runs immediately, with zero delay; a Throwable is caught so the periodic
        // task keeps running after one failure.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {
                    updateState(link.getOutboundQueueSize());
                } catch (Throwable t) {
                    FS2Logger.error(t);
                }
            }
        }, 0, SCHEDULER_FREQUENCY, TimeUnit.MILLISECONDS);
    }

    public void databaseRetargeted() {
        link.clearStats();
        databaseRetargetedTimestamp = System.currentTimeMillis();
    }

    boolean isExtDropOn() {
        // Yellow or orange state triggers the drop, and so does a disconnected link.
        return state >= STATE_YELLOW || !link.isConnected(); //check if database is connected
    }

    @Override
    public boolean shouldDropData() {
        // Only orange signals dropping, so this is stricter than isExtDropOn.
        return state >= STATE_ORANGE;
    }

    @Override
    public boolean enqueue(byte[] bb) {
        return link.enqueueOutboundMessage(bb);
    }

    @Override
    public void enqueueSymbol(byte[] bb) {
        // Symbols go through enqueueMessageForce, while regular data uses enqueueOutboundMessage
        // and returns its boolean result.
        link.enqueueMessageForce(bb);
    }

    /**
     * With a 200 MiB budget, a 250 MiB queue is orange, 150 MiB is yellow and 100 MiB is green.
     * The warning is logged only when the state first becomes orange, and maxQSize only chooses
     * which limit the trace line shows.
     */
    private void updateState(long qsize) {
        long maxQSize = queueSize100;

        if (qsize > queueSize100) {
            if (state != STATE_ORANGE) {
                FS2Logger.warn(String.format("Memory pressure. State elevated to [%d]. OQS= %d KB", STATE_ORANGE, qsize >> 10));
            }
            state = STATE_ORANGE;
        } else if (qsize > queueSize70) {
            state = STATE_YELLOW;
            maxQSize = queueSize70;
        } else {
            state = STATE_GREEN;
        }

        FS2Logger.finer(String.format("State [%d]. OQS= %d/%d KB", state, qsize >> 10, maxQSize >> 10));
    }

    private void start() {
        FS2Logger.info("Starting database link thread...");
        link.setRunnable(true);

        thread = new Thread(link, "[FLP] Database Link");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Keeps clearing the runnable flag and joining until the thread is dead, so an interrupted
     * join just starts another round; afterwards the field is null, so start can create a new
     * thread.
     */
    private void stopThreadBlocking() {
        FS2Logger.info("Stopping database connector ...");
        while (thread != null && thread.isAlive()) {
            link.setRunnable(false);

            try {
                // Wait for the link thread to finish
                thread.join();
            } catch (InterruptedException ex) {
            }
        }

        FS2Logger.info("Database connector stopped.");
        thread = null;
    }

    /**
     * Clears the buffers and the address, so a later RESUME stops at the no-address check until a
     * RESTART sets a new one.
     */
    private void shutdownThread() {
        stopThreadBlocking();

        link.clearAllBuffers();
        link.setAddress(null);
    }

    /**
     * Does nothing if the link is connected or has no address; otherwise it stops any old thread
     * and starts a new one on the same address.
     */
    private void resumeThread() {
        FS2Logger.info("Resuming database connector thread ...");

        if (link.isConnected()) {
            FS2Logger.info("Database connection already established.");
            return;
        }

        if (link.getAddress() == null) {
            FS2Logger.info("No database address specified.");
            return;
        }

        stopThreadBlocking();
        start();
    }

    private void restartThread(InetAddress host, int port) {
        stopThreadBlocking();
        // Stores the address by its host string and port before the new thread starts, so the
        // thread connects to the new target.
        link.setAddress(new InetSocketAddress(host.getHostAddress(), port));
        start();
    }

    public static enum Command {

        SHUTDOWN,
        RESTART,
        RESUME
    }

    /**
     * Synchronized, so commands from different threads never interleave the stop and start steps.
     * Every value other than SHUTDOWN and RESUME restarts the link, which uses host and port. Any
     * Throwable is logged and not rethrown.
     */
    public synchronized void executeCommand(Command command, InetAddress host, int port) {
        FS2Logger.info("Executing database connection command: " + command);

        try {
            switch (command) {

                case SHUTDOWN:
                    shutdownThread();
                    break;

                case RESUME:
                    resumeThread();
                    break;

                default:
                    restartThread(host, port);
                    break;
            }
        } catch (Throwable tx) {
            FS2Logger.error(tx);
        }
    }

    public SymbolsRegistry getSymbolsRegistry() {
        return symbolsRegistry;
    }

    public DatabaseLink getDatabaseLink() {
        return link;
    }

    public InetSocketAddress getAddress() {
        return link.getAddress();
    }

    public boolean isDatabaseConnected() {
        return link.isConnected();
    }

    public long getDatabaseUpdateTimestamp() {
        return databaseRetargetedTimestamp;
    }

}
