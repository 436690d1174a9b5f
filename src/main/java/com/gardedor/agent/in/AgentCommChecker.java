/*
 * Command-line self-tests for the agent, both reached from Gardedor.main. testConnection
 * initializes the Manager singleton without agent arguments and polls until it reports
 * authentication. testDataFlow skips the Manager: it opens its own AgentConnection from JVM system
 * properties and then submits a sample record every second.
 */
package com.gardedor.agent.in;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.agent.AgentConnection;

import java.net.InetSocketAddress;

/**
 * Gardedor AgentCommChecker
 * 
 */
class AgentCommChecker {
    /**
     * Agent id used when the id property is unset or blank.
     */
    private static final String DATA_FLOW_AGENTID = "DATA_FLOW_TEST";

    /**
     * Polls every 3 ms. With forever true the loop never ends, so the pass message is printed only
     * in the finite mode, once isAuthenticated returns true.
     */
    static void testConnection(boolean forever) {
        Manager controller = Manager.getInstance();
        try {
            controller.init(null);
        } catch (Throwable tx) {
            System.err.println("Gardedor Agent startup failure.");
            tx.printStackTrace();
            return;
        }
        while (forever || !controller.isAuthenticated()) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
            }
        }

        System.out.println("Connection Test: Passed.");
    }

    //#brief Agent Data flow test
    static void testDataFlow() {
        // The property default covers an unset id; the blank check below covers one set to
        // whitespace only.
        String gardedorId = System.getProperty(GardedorConfig.JVM_OPT_GARDEDOR_ID, DATA_FLOW_AGENTID);
        if (gardedorId.trim().isEmpty())
        {
            gardedorId = DATA_FLOW_AGENTID;
        }
        else
        {
            gardedorId = gardedorId.trim();
        }

        String destination = System.getProperty(GardedorConfig.JVM_OPT_GARDEDOR_COMM);
        if (destination == null || destination.trim().isEmpty())
        {
            System.err.println(String.format(" Gardedor >> Invalid %s option value.", GardedorConfig.JVM_OPT_GARDEDOR_COMM));
            return;
        }

        // The destination must split into exactly two parts: "localhost:9000" gives host
        // "localhost" and port 9000, while a value with extra colons is rejected.
        String[] addr = destination.split(":");
        if (addr.length != 2) {
            System.err.println(String.format(" Gardedor >> Invalid %s option value.", GardedorConfig.JVM_OPT_GARDEDOR_COMM));
            return;
        }

        int managerPort;
        try {
            managerPort = Integer.valueOf(addr[1]);
        } catch (NumberFormatException e) {
            System.err.println(String.format(" Gardedor >> Invalid %s option value.", GardedorConfig.JVM_OPT_GARDEDOR_COMM));
            return;
        }

        AgentConnection.setupLogger(".", 10, AbstractLoggerLevel.INFO);
        InetSocketAddress address = new InetSocketAddress(addr[0], managerPort);

        AgentConnection connection = AgentConnection.createConnection(gardedorId, address);
        // Waits in one-second steps, with no timeout, until the connection reports connected.
        while (!connection.isConnected()) {
            sleep(1000);
        }
        while (true) {
            long now = System.currentTimeMillis();
            // Sends a fixed entry stamped with the current time; the loop has no exit.
            connection.submitAsStack("DataFlowTest", "dataFlowTest", now, 100, null);
            sleep(1000);
        }
    }

    /**
     * Interruption is swallowed, so the calling loops keep running.
     */
    private static void sleep(long t){
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
        }
    }
}
