package com.gardedor.agent.conf;

import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.ProfileCoder;
import com.gardedor.common.rules.Rule;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

public class ProfileDecoder extends ProfileCoder {
    private Profile c;
    private ProfileJMX jmx;

    private int maccess = 0;
    private long cHash = 0;

    /**
     * The first 8 bytes are the hash and are read before decoding. State is reset so nothing from
     * a previous parse survives.
     */
    public void parse(ByteBuffer bb) throws Exception {
        this.cHash = bb.getLong();

        this.c = null;
        this.jmx = null;

        this.maccess = 0;

        // decode must call onHeader before any rule or object name, since those callbacks use c
        // and jmx.
        decode(bb);

        // Access bits from all rules become one filter, added after every other rule.
        c.addMethodAccessorsRule(maccess);
        c.printMethodFilters();
    }

    public void clear() {
        this.cHash = 0;
        this.c = null;
        this.jmx = null;
        this.maccess = 0;
    }

    public Profile getProfile() {
        return c;
    }

    public ProfileJMX getJmxProfile() {
        return jmx;
    }

    @Override
    protected void onRule(Rule rule) {
        if (!rule.isEnabled()) {
            FS2Logger.info("Rule marked as disabled: " + rule);
        } else {
            if (Rule.TYPE.METHOD_ACCESS == rule.getType()) {
                // Flags are ORed across rules, e.g. 1 and 8 give 9.
                maccess |= rule.getFlags();
            } else {
                c.addRule(rule);
            }
        }
    }

    @Override
    protected void onRuleDecodingError(Throwable tx) {
        FS2Logger.error("Invalid rule detected!");
        FS2Logger.error(tx);
    }

    @Override
    protected void onObjectName(ObjectName objectName) {
        FS2Logger.fine("Parsing ObjectName: " + objectName.getCanonicalName());
        jmx.addMBean(objectName);
    }

    @Override
    protected void onHeader(UUID uuid, long flags, long threshold, long jmxPeriod, long instrHash, long jmxHash) {
        FS2Logger.info(String.format("Parsing profile [%s.%s]", Long.toHexString(uuid.getLeastSignificantBits()).toUpperCase(),
                Long.toHexString(uuid.getMostSignificantBits()).toUpperCase()));

        // The low UUID bits become uuid1 and the high bits uuid2.
        this.c = new Profile(uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(), threshold, instrHash, flags);
        this.jmx = new ProfileJMX(jmxHash, jmxPeriod);
    }

    @Override
    protected List<Rule> getInstrumentationRules() {
        return null;
    }

    @Override
    protected Set<ObjectName> getObjectNames() {
        return null;
    }

    public long getHash() {
        return cHash;
    }
}
