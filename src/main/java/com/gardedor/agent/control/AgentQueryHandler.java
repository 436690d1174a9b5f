/*
 * Answers queries from the manager. Each query begins with a header: a request id, a query id and
 * a length-prefixed block of metadata bytes, which the handlers pass back as the client id in
 * their responses. After parsing the header, the matching task runs on a shared executor. Most
 * tasks build a response with AgentProtocol or MessageType and put it on the ManagerLink outbound
 * queue; the JMX and HotMethods tasks pass the request and client ids to those collectors instead.
 */
package com.gardedor.agent.control;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.JMX;
import com.gardedor.agent.collector.Threads;
import com.gardedor.agent.comm.ManagerLink;
import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.instrument.GardedorTransformer;
import com.gardedor.agent.instrument.cl.ClassLoaderInstrumentor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.PackageLevel;
import com.gardedor.common.ClassLoaderInstrumentStatus;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.AgentQuery;
import com.gardedor.common.protocol.MessageType;
import com.gardedor.common.protocol.QueryResponseStatus;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

public class AgentQueryHandler {

    private final ThreadPoolExecutor handleRequestExecutor;
    private final ManagerLink link;

    private final JMX jmx;
    private final HotMethods hm;

    public AgentQueryHandler(ThreadPoolExecutor executor, ManagerLink managerLink, JMX jmxCollector, HotMethods hmCollector) {
        this.handleRequestExecutor = executor;

        this.link = managerLink;
        this.jmx = jmxCollector;
        this.hm = hmCollector;

    }

    /**
     * The header is read in this order: a long request id, a long query id and a short metadata
     * length, followed by that many bytes. An unknown query id is logged, and nothing is scheduled
     * for it.
     */
    public void handle(final ByteBuffer query) {
        FS2Logger.fine("Handling agent query ...");

        final long requestId = query.getLong();
        long queryId = query.getLong();
        // Read as a signed short, so metadata larger than 32767 bytes cannot be described.
        short queryMetadataSize = query.getShort();

        final byte[] queryMetadata = new byte[queryMetadataSize];
        query.get(queryMetadata);

        AgentQuery agentQuery = AgentQuery.from(queryId);

        if (null == agentQuery) {
            FS2Logger.error("Incorrect query id: " + queryId);
            return;
        }

        FS2Logger.fine(String.format("Agent query: RID=%s QID=%s", Long.toHexString(requestId), agentQuery.name()));

        handleQuery(requestId, agentQuery, queryMetadata, query);
    }

    /**
     * Only PULL_CLASSBYTES reads the payload after the metadata; the other tasks use only the
     * request id and the metadata.
     */
    private void handleQuery(final long requestId, AgentQuery queryId, final byte[] queryMetadata, final ByteBuffer data) {
        switch (queryId) {

            case PULL_LOGS: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryLogs(requestId, queryMetadata);
                    }
                });

                break;
            }

            case PULL_THREAD_DUMP: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryThreadDump(requestId, queryMetadata);
                    }
                });

                break;

            }

            case PULL_CLASSLOADERS: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryClassloaders(requestId, queryMetadata);
                    }
                });

                break;

            }

            case PULL_PACKAGES: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryPackages(requestId, queryMetadata);
                    }
                });

                break;

            }

            case PULL_JVM_PROPS: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        querySysProperties(requestId, queryMetadata);
                    }
                });

                break;
            }

            case PULL_HOTMETHODS: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryHotMethods(requestId, queryMetadata);
                    }
                });

                break;
            }

            case PULL_JMX_MBEANS: {

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryJMXDump(requestId, queryMetadata);
                    }
                });

                break;
            }

            case PULL_CLASSBYTES: {
                final ByteBuffer bb = ByteBuffer.allocate(data.remaining());
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.put(data);
                // After put, the position is at the end; rewinding lets queryClassBytes read its
                // getShort from offset 0 instead of running out of data.
                bb.rewind();

                handleRequestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        queryClassBytes(requestId, queryMetadata, bb);
                    }
                });

                break;
            }

            default: {
                break;
            }

        }
    }

    /**
     * Allocates a response of 1048576 bytes (1 MiB) holding the query-response header, writes the
     * client id, lets FS2Logger append the recent logs, then rewinds so the link sends the buffer
     * from its start.
     */
    private void queryLogs(final long requestId, final byte[] clientId) {
        FS2Logger.fine("Getting recent logs ...");
        int maxSize = 1048576;

        final ByteBuffer response = MessageType.QUERY_RESPONSE.queryResponse(requestId, QueryResponseStatus.SUCCESS, maxSize);

        response.put(clientId);

        FS2Logger.getRecentLogs(response);
        response.rewind();

        link.enqueueOutboundMessage(response);

        FS2Logger.fine("Recent logs enqueued.");
    }

    private void queryThreadDump(final long requestId, final byte[] clientId) {
        FS2Logger.fine("Dumping JVM threads ...");

        ThreadMXBean threadMXBean = Threads.threadMXBean;

        // A depth of 10 limits each stack trace to its top 10 frames; the ThreadMXBean API puts
        // null in the array for threads that ended after the ids were taken.
        ThreadInfo[] tinfo = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 10);

        ByteBuffer response = AgentProtocol.encodeThreadsDumpMessage(requestId, clientId, threadMXBean, tinfo);

        link.enqueueOutboundMessage(response);

        FS2Logger.fine("Thread dump enqueued.");
    }

    private void queryClassloaders(final long requestId, final byte[] clientId) {
        FS2Logger.alwaysNote("Classloaders stats requested.");
        // Copies the static classLoaders map, so the encoder works from a snapshot and not from
        // the shared map itself.
        Map<String, ClassLoaderInstrumentStatus> map = new HashMap<String, ClassLoaderInstrumentStatus>(ClassLoaderInstrumentor.classLoaders);

        ByteBuffer response = AgentProtocol.encodeClassLoadersStatusMessage(requestId, clientId, map);

        link.enqueueOutboundMessage(response);
    }

    private void queryJMXDump(final long requestId, final byte[] clientId) {
        FS2Logger.fine("JMX dump initialized.");

        jmx.dumpMBeans(requestId, clientId);

        FS2Logger.fine("JMX dump completed.");
    }

    private void queryClassBytes(final long requestId, final byte[] clientId, final ByteBuffer payload) {
        try {
            // Masking makes the length unsigned, so bytes 0xFFFF give 65535 rather than -1. A
            // length larger than what remains, for example 300 with 200 bytes left, is logged and
            // no response is sent.
            int cl = payload.getShort() & 0x0000FFFF;
            
            if(cl > payload.remaining()){
                FS2Logger.error(String.format("Invalid class name length: %d/%d", cl, payload.remaining()));
                return;
            }
            
            byte[] clb = new byte[cl];
            payload.get(clb);

            // Decodes the name with the platform default charset.
            String clname = new String(clb);

            FS2Logger.info(String.format("Requesting for class [%s] bytes ...", clname));

            byte[] bytes = null;

            Class<?>[] loadedClasses = Gardedor.getInstrumentation().getAllLoadedClasses();

            for (Class<?> c : loadedClasses) {

                try {
                    // Skips synthetic, array and primitive classes; if querying a class throws,
                    // the error is logged and only that class is skipped.
                    if (c.isSynthetic() || (c.isArray() || c.isPrimitive()) || c.getName() == null) {
                        continue;
                    }
                } catch (Throwable tx) {
                    FS2Logger.error("Getting class info failure.");
                    FS2Logger.error(tx);
                    continue;
                }

                // The first loaded class with the matching name wins, so a name defined by several
                // class loaders yields the bytes of whichever one getAllLoadedClasses lists first.
                // If none matches, bytes stays null and a response is still encoded with it.
                if (clname.equals(c.getName())) {
                    bytes = GardedorTransformer.getClassBytes(c);
                    break;
                }
            }

            ByteBuffer response = AgentProtocol.encodeQueryResponseMessage(requestId, clientId, bytes);

            link.enqueueOutboundMessage(response);
        } catch (Throwable tx) {
            FS2Logger.error(tx);
        }

    }

    private void queryHotMethods(final long requestId, final byte[] clientId) {
        FS2Logger.info("HotMethods report requested.");
        // HotMethods builds and sends the report itself, using the request and client ids.
        hm.hotMethodsReport(requestId, clientId);
    }

    private void querySysProperties(final long requestId, final byte[] clientId) {
        FS2Logger.fine("System properties retrieve in progress...");

        Properties props = System.getProperties();

        // Builds one "key : value" line per property, in key-set iteration order, then encodes the
        // text with the default charset.
        StringBuilder sb = new StringBuilder();

        Set<Object> keys = props.keySet();
        for (Object k : keys) {
            sb.append(k);
            sb.append(" : ");
            sb.append(props.get(k));
            sb.append("\n");
        }

        byte[] bprops = sb.toString().getBytes();

        link.enqueueOutboundMessage(AgentProtocol.encodeQueryResponseMessage(requestId, clientId, bprops));

        FS2Logger.info("System properties collected.");
    }

    private void queryPackages(final long requestId, final byte[] clientId) {
        FS2Logger.fine("Packages retrieve in progress...");

        Set<PackageLevel> roots = new HashSet<PackageLevel>();

        // Fills roots with the top-level packages of every loaded class; each root then writes its
        // own subtree into sb.
        PackageLevel.createPackagesRegistry(Gardedor.getInstrumentation().getAllLoadedClasses(), roots);

        StringBuilder sb = new StringBuilder();

        for (PackageLevel p : roots) {
            p.dump(null, sb);
        }
        // Drops the last character that the dumps leave at the end of the text.
        sb.deleteCharAt(sb.length() - 1);

        byte[] data = sb.toString().getBytes();
        link.enqueueOutboundMessage(AgentProtocol.encodeQueryResponseMessage(requestId, clientId, data));

        FS2Logger.fine("Packages collected.");
    }
}
