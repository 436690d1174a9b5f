/*
 * Builds one key-value record holding the JVM's current live thread count, tagged with the
 * registry id of the key built from "JVM", "threads" and "count".
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.control.Manager;
import com.gardedor.common.Utils;
import com.gardedor.common.protocol.AgentProtocol;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class Threads {

    private static final String KV_CLASS = "JVM";
    private static final String THREADS_COUNT = Utils.buildKey ( KV_CLASS, "threads", "count" );

    public static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean ();

    public Threads () {
    }

    public byte[] collect ( final long timestamp ) {
        // The registry caches the key's id, so only the first collect enqueues its symbol record.
        final int mid = Manager.getSymbolsRegistry ().getKVId ( THREADS_COUNT );
        return AgentProtocol.encodeKeyValue ( mid, timestamp, threadMXBean.getThreadCount () );
    }

}
