/*
 * Agent-side connection to the manager, built on Link. The constructor prepares one hello message
 * from the startup time, agent id, platform and JVM version, and getHelloBuffer returns it.
 * Incoming messages are dispatched by type: a HELLO reply marks the link authenticated, and an
 * AGENT_COMMAND carrying DATABASE_UPDATE retargets the shared Database to a new address.
 * commandDatabaseRetarget is public and static, so the retarget logic can run against any Link and
 * Database pair.
 */
package com.gardedor.api.agent.comm;

import com.gardedor.agent.comm.Link;
import com.gardedor.agent.control.Database;
import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.api.AgentId;
import com.gardedor.common.protocol.AgentCommand;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.MessageType;
import com.gardedor.common.protocol.Protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class ManagerLink extends Link {
    private final ByteBuffer hello;
    /**
     * The same Database the connection enqueues data into; retarget commands act on it.
     */
    private final Database database;


    public ManagerLink(InetSocketAddress address, AgentId agentId, Database database) {
        super(true);

        this.database = database;

        hello = AgentProtocol.helloManager(
                GardedorConfig.SYSTEM_STARTUP, agentId.getBinary(), GardedorConfig.platform,
                Gardedor.getJvmVersion(), 0);

        setAddress(address);
    }

    @Override
    protected ByteBuffer getHelloBuffer() {
        // rewind resets the position to 0, so the same buffer is sent in full each time it is
        // requested.
        hello.rewind();

        return hello;
    }

    @Override
    protected void onConnectionLost() {
        // nothing to do here now
    }

    @Override
    protected void onMessageReceived(MessageType messageType, ByteBuffer byteBuffer) {
        switch (messageType) {
            case HELLO:
                handleHello(byteBuffer);

                break;
            case AGENT_COMMAND:
                handleAgentCommand(byteBuffer);

                break;
            // Messages of any other type are logged and dropped.
            default: // Invalid message type
                FS2Logger.error("Unsupported message type: " + messageType);
        }
    }

    private void handleHello(ByteBuffer response) {
        FS2Logger.info("Hello message response received.");

        // manager id, not used
        response.getLong();

        // The 8-byte manager id is read only to advance the buffer; any HELLO reply authenticates
        // the link without its contents being checked.
        setAuthenticated(true);
    }

    private void handleAgentCommand(ByteBuffer command) {
        FS2Logger.fine("Handling agent command ...");

        long commandId = command.getLong();
        // Only DATABASE_UPDATE is handled; any other id is logged and ignored.
        if (commandId != AgentCommand.DATABASE_UPDATE.rawValue) {
            FS2Logger.error("Incorrect command id: " + commandId);
            return;
        }

        try {
            FS2Logger.info("Handling database retarget command");
            InetSocketAddress newAddress = Protocol.nUrl(command);

            commandDatabaseRetarget(this, database, newAddress);
        } catch (Exception e) {
            FS2Logger.error(e);
        }
    }

    /**
     * A wildcard address with port 0 shuts the database down. A wildcard address with any other
     * port redirects to the manager link's own address and port, and the given port is dropped.
     * Any other address is used as given. A database already at that host and port is resumed;
     * otherwise it restarts there, and a null current address always counts as different. Every
     * failure, null input included, is caught and logged.
     */
    public static void commandDatabaseRetarget(Link link, Database database, InetSocketAddress newAddress) {
        FS2Logger.info("Database address update procedure initiated.");
        InetSocketAddress currentSocketAddress = database.getAddress();

        try {
            InetAddress addr = newAddress.getAddress();
            int port = newAddress.getPort();

            if (addr.isAnyLocalAddress()) {
                if (0 == port) {
                    FS2Logger.info("Undeploy database command received.");
                    database.executeCommand(Database.Command.SHUTDOWN, null, 0);

                    FS2Logger.info("Database address updating succeeded.");
                    database.databaseRetargeted();

                    return;
                }

                // forward to Manager
                FS2Logger.info("Database rerouting to the Manager address.");
                InetSocketAddress currentManagerAddress = link.getAddress();

                port = currentManagerAddress.getPort();
                addr = currentManagerAddress.getAddress();
            }

            FS2Logger.info(String.format("Database address update requested to %s:%d", addr.getHostAddress(), port));

            if (currentSocketAddress == null
                    || port != currentSocketAddress.getPort()
                    || !currentSocketAddress.getAddress().getHostAddress().equals(addr.getHostAddress())) {
                database.executeCommand(Database.Command.RESTART, addr, port);
                FS2Logger.info("Database address updated. New database address: " + addr.getHostAddress() + ":" + port);

                database.databaseRetargeted();
            } else {
                database.executeCommand(Database.Command.RESUME, null, 0);
                FS2Logger.info("No database address update needed.");
            }
        } catch (Throwable e) {
            FS2Logger.error("Database address update failed.");
            FS2Logger.error(e);
        }
    }
}
