/*
 * Decodes agent commands and runs them on a shared executor. The first long of the buffer selects
 * an AgentCommand, and any arguments after it are read on the calling thread before the work is
 * queued. The queued work acts on the HotMethods collector, the ProfileHandler and the Database.
 * Database retargeting is guarded by a lock that a second request only tries to take, so
 * overlapping requests are dropped rather than queued.
 */
package com.gardedor.agent.control;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.common.protocol.AgentCommand;
import com.gardedor.common.protocol.Protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class AgentCommandHandler {

    private final ThreadPoolExecutor handleRequestExecutor;
    private final ReentrantLock databaseUpdateLock = new ReentrantLock();
    private final HotMethods hmCollector;
    private final ProfileHandler profileHandler;
    private final Database database;
    private final InetSocketAddress managerAddress;

    public AgentCommandHandler(ThreadPoolExecutor executor, InetSocketAddress managerAddress, HotMethods hmCollector,
            Database database, ProfileHandler profileHandler) {
        this.handleRequestExecutor = executor;
        this.hmCollector = hmCollector;
        this.database = database;
        this.profileHandler = profileHandler;
        this.managerAddress = managerAddress;
    }

    /**
     * An unknown command id is logged and nothing is scheduled; exceptions thrown while reading
     * arguments or submitting are logged here, but exceptions raised later inside a queued task
     * are not caught by this method.
     */
    public void handle(final ByteBuffer command) {
        FS2Logger.fine("Handling agent command ...");

        long commandId = command.getLong();

        AgentCommand agentCommand = AgentCommand.from(commandId);

        if (null == agentCommand) {
            FS2Logger.error("Incorrect command id: " + commandId);
            return;
        }

        try {
            FS2Logger.fine("Handling command " + agentCommand.name());
            handleCommand(agentCommand, command);
        } catch (Exception e) {
            FS2Logger.error(e);
        }
    }

    /**
     * Each case reads its arguments from the buffer before calling execute, so the queued task
     * holds its own final values and never reads the caller's buffer after this method returns.
     */
    private void handleCommand(AgentCommand commandId, ByteBuffer data) throws Exception {
        switch (commandId) {

            case LOGGER_UPDATE: {

                final int level = data.getInt();
                handleRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        commandUpdateLogger(level);
                    }
                });
                break;
            }

            case HOTMETHOD_ENABLE: {

                handleRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Enabling needs a loaded profile; HOTMETHOD_DISABLE below runs without
                        // this check.
                        if (!profileHandler.profileExists()) {
                            FS2Logger.warn("No profile in use. Hot methods cannot be activated.");
                            return;
                        }
                        commandHotMethods(true);
                    }
                });
                break;
            }

            case INSTR_METHODS_DUMP: {

                handleRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        profileHandler.dumpInstrumentedMethods(database.getSymbolsRegistry());
                    }
                });
                break;
            }

            case HOTMETHOD_DISABLE: {

                handleRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        commandHotMethods(false);
                    }
                });

                break;
            }

            case DATABASE_UPDATE: {
                // Parsed now from the rest of the buffer, on the caller's thread, so the task only
                // captures the resulting address.
                final InetSocketAddress newAddress = Protocol.nUrl(data);

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // tryLock does not wait: if another retarget holds the lock, this request
                        // is logged and discarded.
                        if (databaseUpdateLock.tryLock()) {
                            try {
                                commandDatabaseRetarget(managerAddress, database, newAddress);
                            } finally {
                                databaseUpdateLock.unlock();
                            }
                        } else {
                            FS2Logger.warn("Unable to redirect database. Operation already in progress.");
                        }
                    }
                });

                break;
            }

            case PROFILE_UNLOAD: {
                final long uuid1 = data.getLong();
                final long uuid2 = data.getLong();

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Hot methods are switched off only when deactivateProfile returns true
                        // for the given pair of ids.
                        if (profileHandler.deactivateProfile(uuid1, uuid2)) {
                            hmCollector.setHotMethodsEnabled(false);
                        }
                    }
                });
                break;

            }
            case PROFILE_RELOAD: {
                // Copies all remaining bytes into a new big-endian buffer owned by the task,
                // independent of the caller's buffer.
                final ByteBuffer profile = ByteBuffer.allocate(data.remaining());
                profile.order(ByteOrder.BIG_ENDIAN);
                profile.put(data);

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // After a successful reload, hot method collection is switched on and the
                        // database link is told to resume.
                        if (profileHandler.reloadProfile(profile)) {
                            hmCollector.setHotMethodsEnabled(true);
                            database.executeCommand(Database.Command.RESUME, null, 0);
                        }
                    }
                });
                break;
            }

            default: {
                break;
            }
        }

    }

    private void commandDatabaseRetarget(InetSocketAddress managerAddress, Database database,
            InetSocketAddress newAddress) {
        FS2Logger.info("Database address update procedure initiated.");

        InetSocketAddress currentSocketAddress = database.getAddress();

        try {
            InetAddress addr = newAddress.getAddress();
            int port = newAddress.getPort();

            if (addr.isAnyLocalAddress()) {
                if (0 == port) {
                    FS2Logger.info("Unlink database command received.");
                    database.executeCommand(Database.Command.SHUTDOWN, null, 0);
                    database.databaseRetargeted();
                    FS2Logger.info("Database connection closed.");
                    profileHandler.unloadProfile();
                    return;
                }
                FS2Logger.info("Database rerouting to the Manager address.");
                port = managerAddress.getPort();
                addr = managerAddress.getAddress();
            }

            FS2Logger.info(String.format("Database address update requested to %s:%d", addr.getHostAddress(), port));

            // Compares host address strings and the port; when no address is set yet, the code
            // always goes on to a restart.
            if (currentSocketAddress != null && port == currentSocketAddress.getPort() && currentSocketAddress.getAddress().getHostAddress().equals(addr.getHostAddress())) {
                database.executeCommand(Database.Command.RESUME, null, 0);

                FS2Logger.info("No database address update needed.");
                return;
            }

            database.executeCommand(Database.Command.RESTART, addr, port);

            FS2Logger.info("Database address updated. New database address: " + addr.getHostAddress() + ":" + port);

            database.databaseRetargeted();
        } catch (Throwable e) {
            FS2Logger.error("Database address update failed.");
            FS2Logger.error(e);
        }

    }

    private void commandHotMethods(boolean enabled) {
        hmCollector.setHotMethodsEnabled(enabled);
    }

    /**
     * Scans AbstractLoggerLevel for a matching code; when none matches, only the request is logged
     * and the level stays as it was.
     */
    private void commandUpdateLogger(int code) {
        FS2Logger.info("Logger level update requested.");

        for (AbstractLoggerLevel l : AbstractLoggerLevel.values()) {
            if (l.code == code) {
                FS2Logger.setLevel(l);
                FS2Logger.info(String.format("Logger level switched to [%s].", l.level.getName()));
                return;
            }
        }
    }
}
