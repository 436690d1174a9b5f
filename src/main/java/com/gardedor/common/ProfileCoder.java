/*
 * Serializes a profile to bytes and parses it back through callbacks. A subclass supplies the
 * rules and MBean patterns for encode and receives each decoded part in order: onHeader once, then
 * onRule or onRuleDecodingError per rule, then onObjectName per pattern. encode builds the rule
 * and pattern sections before the header, since the header carries a Murmur3 hash of each.
 */
package com.gardedor.common;

import com.gardedor.common.contrib.Murmur3;
import com.gardedor.common.rules.FormattedRule;
import com.gardedor.common.rules.Rule;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

/**
 * The profile format. Header: uuid (most, then least significant bits), flags, threshold, JMX
 * period, instrumentation hash, JMX hash. Then a count and the rules, each as a length and its
 * bytes, so a bad rule is skipped alone; then a count and the MBean patterns. Strings are a
 * 2-byte length and UTF-8.
 */
public abstract class ProfileCoder {

    /**
     * Called before any rule, with the two section hashes as read from the header, not recomputed.
     */
    protected abstract void onHeader(UUID uuid, long flags, long threshold, long jmxPeriod, long instrHash, long jmxHash);

    protected abstract void onRule(Rule rule);

    protected abstract void onRuleDecodingError(Throwable tx);

    protected abstract void onObjectName(ObjectName objectName);

    /**
     * The rules encode writes.
     */
    protected abstract List<Rule> getInstrumentationRules();

    /**
     * The MBean patterns encode writes.
     */
    protected abstract Set<ObjectName> getObjectNames();

    /**
     * An ObjectName that fails to parse throws out of decode and ends the pass.
     */
    public void decode(ByteBuffer bb) throws Exception {
        long msb = bb.getLong();
        long lsb = bb.getLong();
        long flags = bb.getLong();
        long threshold = bb.getLong();
        long jmxPeriod = bb.getLong();
        long instrHash = bb.getLong();
        long jmxHash = bb.getLong();
        onHeader(new UUID(msb, lsb), flags, threshold, jmxPeriod, instrHash, jmxHash);

        int rules = bb.getInt();
        for (int i = 0; i < rules; i++) {
            // The length and bytes are read outside the try, so a bad length still throws from
            // decode; only the rule's own parse is caught and skipped.
            byte[] r = new byte[bb.getInt()];
            bb.get(r);
            try {
                onRule(decodeRule(ByteBuffer.wrap(r)));
            } catch (Throwable tx) {
                onRuleDecodingError(tx);
            }
        }

        int names = bb.getInt();
        for (int i = 0; i < names; i++) {
            // Each pattern is a 2-byte length and its bytes, as writeUTF in encode wrote the
            // canonical name.
            onObjectName(new ObjectName(readString(bb)));
        }
    }

    /**
     * Encodes the header and what getInstrumentationRules and getObjectNames return. The two hashes
     * are those of the encoded rules and of the encoded patterns.
     */
    public byte[] encode(UUID uuid, long flags, long threshold, long jmxPeriod) throws IOException {
        ByteArrayOutputStream rulesBytes = new ByteArrayOutputStream();
        DataOutputStream rules = new DataOutputStream(rulesBytes);
        List<Rule> ruleList = getInstrumentationRules();
        rules.writeInt(ruleList.size());
        for (Rule r : ruleList) {
            byte[] b = encodeRule(r);
            rules.writeInt(b.length);
            rules.write(b);
        }

        ByteArrayOutputStream namesBytes = new ByteArrayOutputStream();
        DataOutputStream names = new DataOutputStream(namesBytes);
        Set<ObjectName> nameSet = getObjectNames();
        names.writeInt(nameSet.size());
        for (ObjectName on : nameSet) {
            names.writeUTF(on.getCanonicalName());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(out);
        header.writeLong(uuid.getMostSignificantBits());
        header.writeLong(uuid.getLeastSignificantBits());
        header.writeLong(flags);
        header.writeLong(threshold);
        header.writeLong(jmxPeriod);
        // Each hash covers its whole section, count included, so reordering the rules also changes
        // the hash.
        header.writeLong(Murmur3.hash64(rulesBytes.toByteArray()));
        header.writeLong(Murmur3.hash64(namesBytes.toByteArray()));
        // The sections follow the header in the order decode reads them, rules before patterns.
        rulesBytes.writeTo(out);
        namesBytes.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] encodeRule(Rule r) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The type is stored as its ordinal, so reordering Rule.TYPE constants changes what older
        // profiles decode to.
        out.writeByte(r.getType().ordinal());
        out.writeBoolean(r.isEnabled());
        out.writeBoolean(r.isExclusion());
        out.writeInt(r.getFlags());
        // A FormattedRule writes three strings instead of one pattern; decode picks the form by
        // type METHOD_FORMATTER, not by class, so a FormattedRule's type and the decoder's test
        // must agree.
        if (r instanceof FormattedRule) {
            FormattedRule f = (FormattedRule) r;
            out.writeUTF(f.getClassName());
            out.writeUTF(f.getMethodSignaturePattern());
            out.writeUTF(f.getFormatter());
        } else {
            out.writeUTF(r.getPattern());
        }
        return b.toByteArray();
    }

    private static Rule decodeRule(ByteBuffer bb) {
        Rule.TYPE type = Rule.TYPE.values()[bb.get()];
        boolean enabled = bb.get() != 0;
        // Read for every rule to keep the offsets right, although the formatter form is built
        // without it.
        boolean exclusion = bb.get() != 0;
        int flags = bb.getInt();
        if (Rule.TYPE.METHOD_FORMATTER == type) {
            return new FormattedRule(readString(bb), readString(bb), readString(bb), flags, enabled);
        }
        return new Rule(type, readString(bb), flags, exclusion, enabled);
    }

    private static String readString(ByteBuffer bb) {
        // The mask reads the length as unsigned, so lengths 32768 to 65535 stay positive.
        byte[] s = new byte[bb.getShort() & 0xFFFF];
        bb.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }
}
