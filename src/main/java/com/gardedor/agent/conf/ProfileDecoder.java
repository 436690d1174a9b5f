/*
 * Decodes a binary profile into a Profile and a ProfileJMX. parse reads a leading hash, resets its
 * state, then lets the inherited decode drive the callbacks: the header creates both objects, and
 * each enabled rule or object name is added to them. Method-access rules are only OR-ed into one
 * mask, which becomes a single method filter after decoding ends.
 */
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
    private Profile profile;
    private ProfileJMX jmx;

    /**
     * Flag bits gathered from all enabled METHOD_ACCESS rules of one parse; a zero mask adds no
     * filter.
     */
    private int maccess = 0;
    private long hash = 0;

    public void parse(ByteBuffer bb) throws Exception {
        this.hash = bb.getLong();

        // Reset here so nothing from an earlier parse survives into this one.
        this.profile = null;
        this.jmx = null;

        this.maccess = 0;

        // decode must call onHeader before any rule or object name, since those callbacks use
        // profile and jmx.
        decode(bb);

        profile.addMethodAccessorsRule(maccess);
        profile.printMethodFilters();
    }

    public void clear() {
        this.hash = 0;
        this.profile = null;
        this.jmx = null;
        this.maccess = 0;
    }

    public Profile getProfile() {
        return profile;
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
                // Flags 1 and 8 from two rules combine to 9 here.
                maccess |= rule.getFlags();
            } else {
                profile.addRule(rule);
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

        // In the Profile constructor, flag bit 1 turns on CPU time and bit 2 turns on internal
        // profiling.
        this.profile = new Profile(uuid.getLeastSignificantBits(), uuid.getMostSignificantBits(), threshold, instrHash, flags);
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
        return hash;
    }
}
