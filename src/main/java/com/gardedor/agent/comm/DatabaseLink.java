/*
 * Connects to a database endpoint, sends a hello built by init, and waits for the reply. On that
 * reply it flushes the symbol registry and authenticates the link, which opens it to queued bulk
 * data. init must run before the first connection, because getHelloBuffer returns the buffer it
 * stores. A dropped-call counter is kept beside the base class statistics.
 */
package com.gardedor.agent.comm;

import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.MessageType;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseLink extends Link {

    private final AtomicLong callsDropped = new AtomicLong(0);
    private ByteBuffer hello;
    private final SymbolsRegistry symbolsRegistry;

    public DatabaseLink(final SymbolsRegistry symbolsRegistry) {
        // Outbound payloads carry the bulk-data type; false makes the base loop read only to
        // detect a peer close once authenticated.
        super(MessageType.AGENT_BULK_DATA, false);
        this.symbolsRegistry = symbolsRegistry;
    }

    public void init(byte[] gardedorId)
    {
        this.hello = AgentProtocol.helloDatabase(GardedorConfig.SYSTEM_STARTUP, gardedorId);
    }

    @Override
    protected ByteBuffer getHelloBuffer(){
        // Rewound so a hello already sent on an earlier connection goes out whole again.
        hello.rewind();
        return hello;
    }

    @Override
    protected void onMessageReceived(MessageType messageType, ByteBuffer byteBuffer)
    {
        switch(messageType)
        {
            case HELLO: handleHello(byteBuffer); break;
            default:
                FS2Logger.error("Unsupported message type in the database link: " + messageType); break;
        }

    }

    @Override
    protected void onConnectionLost() {
        //nothing to be done here
    }


    private void handleHello(ByteBuffer response)
    {
        FS2Logger.info("Hello message response received from a database.");

        // The leading long of the reply is skipped; its value is not used here.
        response.getLong();
        // This runs on every accepted hello, so the registry is flushed again after each
        // reconnect.
        symbolsRegistry.flushSymbols();
        setAuthenticated(true);
    }

    @Override
    public void clearStats()
    {
        super.clearStats();
        // Resets the dropped-call counter along with the sent statistics.
        callsDropped.set(0);
    }

    public long getDroppedCalls()
    {
        return callsDropped.get();
    }
    public void incrementCallsDropped()
    {
        callsDropped.incrementAndGet();
    }

}
