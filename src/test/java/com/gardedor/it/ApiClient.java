/*
 * Drives the AgentConnection API from a plain program. It first shows that a connection with no
 * address and a key of one space are refused. It then connects and sends one stack record and a
 * key-value every half second. It closes the connection after the eleventh value and later counts
 * the agent threads still alive.
 */
package com.gardedor.it;

import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.agent.AgentConnection;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A program that reports through the AgentConnection API: args are the manager's host and port,
 * and the log directory.
 */
public class ApiClient {
    public static void main(String[] args) throws Exception {
        AgentConnection.setupLogger(args[2], 10, AbstractLoggerLevel.INFO);
        try {
            AgentConnection.createConnection("api", null);
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        }
        AgentConnection c = AgentConnection.createConnection("api", new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        // This polls every 100 ms with no limit of its own; the test's waits fail if the
        // connection never comes up.
        while (!c.isConnected()) {
            Thread.sleep(100);
        }
        try {
            c.submitAsKV(" ", 1L, 1L);
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("till", "7");
        params.put("cashier", "ana");
        // The 25 is the duration the test expects as "25 ms". LinkedHashMap keeps insertion order,
        // so the params read till|7|cashier|ana.
        c.submitAsStack("Till", "checkout(int)", System.currentTimeMillis(), 25, params);
        String key = c.buildKey("API", "orders", "count");
        for (int i = 0; i < 30; i++) {
            c.submitAsKV(key, System.currentTimeMillis(), 40 + i);
            Thread.sleep(500);
            // The close at i == 10 comes after eleven submissions, about 5.5 s in, and the loop
            // keeps calling submitAsKV afterwards.
            if (i == 10) {
                c.close();
                System.out.println("closed");
            }
            if (i == 20) {
                int left = 0;
                // Threads are counted by these two names only. The check at i == 20 runs ten
                // half-second sleeps, 5 s, after the close.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    left += t.getName().equals("[FLP] Scheduler") || t.getName().equals("[FLP] Manager Link") ? 1 : 0;
                }
                System.out.println("threads left after close: " + left);
            }
        }
    }
}
