/*
 * Assigns integer ids to class names, method name and signature strings, thread names and metric
 * keys. The first time a string gets an id, the pairing is enqueued on the Submitter as a binary
 * symbol record. The maps and counters are static, so every instance shares one id space. The
 * Submitter is per instance, so init must run before any lookup that may create an id. Each lookup
 * first checks its map, then draws an id and claims the string with putIfAbsent, and only the
 * winning caller enqueues the record; flushSymbols resends every known pairing.
 */
package com.gardedor.agent.collector;

import com.gardedor.agent.control.Submitter;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.SymbolType;
import com.gardedor.api.agent.Formatter;
import com.gardedor.common.protocol.AgentDataId;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SymbolsRegistry {

    /**
     * Counters start at 0 and are incremented before use, so the first id in each space is 1. The
     * four spaces are independent, so a class and a method can hold the same number.
     */
    private static final AtomicInteger CLASS_CNT = new AtomicInteger ( 0 );
    private static final AtomicInteger NAME_CNT = new AtomicInteger ( 0 );
    private static final AtomicInteger THREADS_CNT = new AtomicInteger ( 0 );
    private static final AtomicInteger JMX_CNT = new AtomicInteger ( 0 );
    /**
     * String-to-id maps, one per symbol kind; no code here removes an entry, so an id stays bound
     * to its string.
     */
    private static final ConcurrentHashMap<String, Integer> classes = new ConcurrentHashMap<> ();
    private static final ConcurrentHashMap<String, Integer> names = new ConcurrentHashMap<> ();
    private static final ConcurrentHashMap<String, Integer> threads = new ConcurrentHashMap<> ();
    private static final ConcurrentHashMap<String, Integer> jmxMap = new ConcurrentHashMap<> ();

    /**
     * Ids drawn by a caller that then lost the putIfAbsent race are parked here and polled before
     * the counter advances again, so a lost race leaves no gap; threads have no such queue.
     */
    private static final ConcurrentLinkedQueue<Integer> spareClassIdentifiers = new ConcurrentLinkedQueue<> ();
    private static final ConcurrentLinkedQueue<Integer> spareNameIdentifiers = new ConcurrentLinkedQueue<> ();
    private static final ConcurrentLinkedQueue<Integer> spareKVIdentifiers = new ConcurrentLinkedQueue<> ();

    /**
     * Reverse maps, filled only by the caller that won the insert, so there is a brief window in
     * which the forward map holds an id this map lacks. Keys and threads have no reverse map.
     */
    private static final ConcurrentHashMap<Integer, String> namesIds = new ConcurrentHashMap<> ();

    private static final ConcurrentHashMap<Integer, String> classesIds = new ConcurrentHashMap<> ();

    private Submitter submitter;

    /**
     * Counts class and method symbols only; thread and key entries are not included.
     */
    public static long getSymbolsSize () {
        return classes.size () + names.size ();
    }

    public void init ( final Submitter subm ) {
        this.submitter = subm;
    }

    /**
     * Returns the cached id if present, otherwise draws the next counter value and tries to claim
     * it. If another thread inserted the same name first, its id is returned and the drawn number
     * is dropped, leaving a gap in thread ids.
     */
    public int getThreadId ( final String t ) {
        Integer tid = threads.get ( t );
        if ( tid != null )
            return tid;

        final int nextTid = THREADS_CNT.incrementAndGet ();

        tid = threads.putIfAbsent ( t, nextTid );
        if ( tid == null ) {
            tid = nextTid;
            FS2Logger.finer ( "Thread " + t );
            submitter.enqueueSymbol ( encodeGenericSymbol ( tid, t, SymbolType.THREAD ) );
        }

        return tid;
    }

    /**
     * Returns null for an id never assigned, as ConcurrentHashMap.get does for a missing key.
     */
    public String getClassSymbol ( final int cid ) {
        return classesIds.get ( cid );
    }

    public String getNameSymbol ( final int nid ) {
        return namesIds.get ( nid );
    }

    /**
     * Same claim-and-recover scheme as getSymbolId(String), but for metric keys, sent with
     * SymbolType.KEY.
     */
    public int getKVId ( final String kv ) {

        Integer id = jmxMap.get ( kv );
        if ( id != null )
            return id;

        // Prefers a parked id: if 7 was returned by a lost race, the next new key gets 7 before
        // the counter moves.
        Integer nextId = spareKVIdentifiers.poll ();
        if ( nextId == null )
            nextId = JMX_CNT.incrementAndGet ();

        id = jmxMap.putIfAbsent ( kv, nextId );
        if ( id == null ) {
            id = nextId;
            FS2Logger.finer ( "KV " + kv );
            submitter.enqueueSymbol ( encodeGenericSymbol ( id, kv, SymbolType.KEY ) );
        } else
            spareKVIdentifiers.add ( nextId );

        return id;
    }

    /**
     * When two threads ask for the same new class at once, both may draw ids. putIfAbsent lets one
     * win; the other returns the winner's id and parks its own draw for the next new class.
     */
    public int getSymbolId ( final String c ) {

        Integer cid = classes.get ( c );
        if ( cid != null )
            return cid;

        Integer nextCid = spareClassIdentifiers.poll ();

        if ( nextCid == null )
            nextCid = CLASS_CNT.incrementAndGet ();

        cid = classes.putIfAbsent ( c, nextCid );
        if ( cid == null ) {
            cid = nextCid;
            // Written only after winning the forward insert, so each id gets exactly one reverse
            // entry.
            classesIds.put ( cid, c );
            FS2Logger.fine ( String.format ( "Symbol class: [%d] -> [%s]", cid, c ) );
            submitter.enqueueSymbol ( encodeGenericSymbol ( cid, c, SymbolType.CLASS ) );
        } else
            spareClassIdentifiers.add ( nextCid );

        return cid;
    }

    /**
     * Inverse of getSymbolId(String, String, String): the high 32 bits go to ids[0] and the low 32
     * bits to ids[1], so ids needs at least two elements.
     */
    public void decodeSymbolId ( final long symbolId, final int[] ids ) {
        //classId, methodId
        ids[0] = (int) ( symbolId >>> 32 );
        ids[1] = (int) symbolId;
    }

    /**
     * The method key joins the name with the signature, so overloads get separate ids, and method
     * ids are shared across classes. Example: class id 3 and method id 5 give (3 << 32) | 5 =
     * 12884901893.
     */
    public long getSymbolId ( final String c, String m, String s ) {

        // A null signature, or a null or empty method name, is replaced by "NA" so the key is
        // never built from null.
        if ( s == null )
            s = "NA";

        if ( m == null || m.isEmpty () )
            m = "NA";

        final String name = m + Formatter.SYMBOL_SEPARATOR_CHAR + s;
        // Resolved before the method name, so a new class record is enqueued ahead of its method
        // record.
        final long cid = getSymbolId ( c );
        Integer nid = names.get ( name );
        if ( nid != null )
            return ( cid << 32 ) | nid;

        Integer nextNid = spareNameIdentifiers.poll ();

        if ( nextNid == null )
            nextNid = NAME_CNT.incrementAndGet ();

        nid = names.putIfAbsent ( name, nextNid );
        if ( nid == null ) {
            nid = nextNid;
            namesIds.put ( nid, name );
            FS2Logger.fine ( String.format ( "Symbol method: [%d][%d] -> [%s][%s]", cid, nid, c, name ) );
            submitter.enqueueSymbol ( encodeGenericSymbol ( nid, name, SymbolType.METHOD ) );
        } else
            spareNameIdentifiers.add ( nextNid );

        return ( cid << 32 ) | nid;
    }

    /**
     * Re-enqueues every current pairing of all four maps, in the order classes, methods, threads,
     * keys, whether or not it was sent before. Entries added during the loop may be missed, since
     * ConcurrentHashMap iteration is weakly consistent.
     */
    public void flushSymbols () {
        Set<Map.Entry<String, Integer>> entrySet = classes.entrySet ();
        for ( final Map.Entry<String, Integer> e: entrySet )
            submitter.enqueueSymbol ( encodeGenericSymbol ( e.getValue (), e.getKey (), SymbolType.CLASS ) );

        entrySet = names.entrySet ();
        for ( final Map.Entry<String, Integer> e: entrySet )
            submitter.enqueueSymbol ( encodeGenericSymbol ( e.getValue (), e.getKey (), SymbolType.METHOD ) );

        entrySet = threads.entrySet ();
        for ( final Map.Entry<String, Integer> e: entrySet )
            submitter.enqueueSymbol ( encodeGenericSymbol ( e.getValue (), e.getKey (), SymbolType.THREAD ) );

        entrySet = jmxMap.entrySet ();
        for ( final Map.Entry<String, Integer> e: entrySet ) {
            FS2Logger.fine ( "FLUSH: id=" + e.getValue () + " l=" + e.getKey ().length () + " " + e.getKey () );
            submitter.enqueueSymbol ( encodeGenericSymbol ( e.getValue (), e.getKey (), SymbolType.KEY ) );
        }
    }

    public static void printSymbolsStats () {
        FS2Logger.fine ( String.format ( "Symbols Registry Stats: CLASSES = %d METHODS = %d THREADS = %d", classes.size (), names.size (),
            threads.size () ) );
    }

    /**
     * Layout: one SYMBOL marker byte, one type byte, a four-byte big-endian id, a two-byte
     * big-endian length, then the name bytes. For "Foo" with id 2 that is 8 + 3 = 11 bytes: id
     * bytes 0 0 0 2, length bytes 0 3.
     */
    private static byte[] encodeGenericSymbol ( final int id, final String c, final SymbolType type ) {

        // Encoded in the platform default charset; the length counts bytes, not characters.
        final byte[] nbytes = c.getBytes ();

        final short slen = ( short ) nbytes.length;

        // + len + metric id + symbol type
        final byte[] bb = new byte[8 + slen];

        int offset = 0;

        bb[offset++] = AgentDataId.SYMBOL.rawValue;
        bb[offset++] = type.getId ();

        bb[offset++] = ( byte ) ( id >> 24 );
        bb[offset++] = ( byte ) ( id >> 16 );
        bb[offset++] = ( byte ) ( id >> 8 );
        bb[offset++] = ( byte ) id;

        bb[offset++] = ( byte ) ( slen >> 8 );
        bb[offset++] = ( byte ) ( slen );

        // symbol name
        System.arraycopy ( nbytes, 0, bb, offset, nbytes.length );

        return bb;
    }

}
