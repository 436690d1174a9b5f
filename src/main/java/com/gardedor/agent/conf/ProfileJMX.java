/*
 * Holds the JMX settings of one profile: an identifying hash, a polling period kept at or above
 * Protocol.KV_MIN_TIME_FREQ_MS, the ObjectName patterns added through addMBean, a separately
 * supplied queue of JMXObject entries, a flag marking the patterns as invalid, and the time the
 * object was built.
 */
package com.gardedor.agent.conf;

import com.gardedor.agent.collector.jmx.JMXObject;
import com.gardedor.common.protocol.Protocol;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.ObjectName;

public class ProfileJMX {

    private final long hash;

    private long jmxPeriod = Protocol.KV_MIN_TIME_FREQ_MS;
    private final ConcurrentLinkedQueue<ObjectName> mbeansPatterns = new ConcurrentLinkedQueue<ObjectName>();
    /**
     * Has no initializer, so getMbeans returns null until setMbeans has been called.
     */
    private ConcurrentLinkedQueue<JMXObject> mbeans;
    private boolean invalidPatterns = false;
    private final long createTime;

    ProfileJMX(long h, long jmxPeriod) {
        this.createTime = System.currentTimeMillis();
        this.hash = h;
        setJmxPeriod(jmxPeriod);
    }

    void addMBean(ObjectName on) {
        mbeansPatterns.add(on);
    }

    public long getJmxPeriod() {
        return jmxPeriod;
    }

    /**
     * Clamps instead of rejecting: 0 or any value below Protocol.KV_MIN_TIME_FREQ_MS is stored as
     * that minimum, and the constructor calls this method so the initial value follows the same
     * rule.
     */
    public void setJmxPeriod(long jmxPeriod) {
        this.jmxPeriod = jmxPeriod;

        if (jmxPeriod < Protocol.KV_MIN_TIME_FREQ_MS) {
            this.jmxPeriod = Protocol.KV_MIN_TIME_FREQ_MS;
        }
    }

    public long getHash() {
        return hash;
    }

    public ConcurrentLinkedQueue<JMXObject> getMbeans() {
        return mbeans;
    }

    public void setMbeans(ConcurrentLinkedQueue<JMXObject> mbeans) {
        this.mbeans = mbeans;
    }

    public ConcurrentLinkedQueue<ObjectName> getMbeansPatterns() {
        return mbeansPatterns;
    }

    public boolean isInvalidPatterns() {
        return invalidPatterns;
    }

    public void setInvalidPatterns(boolean invalidPatterns) {
        this.invalidPatterns = invalidPatterns;
    }

    public long getCreateTime() {
        return createTime;
    }

}
