/*
 * Builds a profile body with StandInManager, puts the 8-byte hash the decoder reads first in front
 * of it, and has ProfileDecoder parse it; the decoded Profile and ProfileJMX are then asked
 * whether class, method and exception checks follow the enabled, disabled, exclusion and formatter
 * rules that went in.
 */
package com.gardedor.agent.conf;

import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.rules.AccessModifier;
import com.gardedor.common.rules.Rule;
import com.gardedor.stubs.StandInManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.Opcodes;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProfileDecoderTest {

    @BeforeClass
    public static void logger() throws Exception {
        FS2Logger.initLogger(Files.createTempDirectory("profile").toString(), "t", 10);
    }

    /** Encodes rules the way a manager does: the hash, then ProfileCoder's encoding. */
    static ByteBuffer profile(List<Rule> rules, Set<ObjectName> names, UUID uuid, long flags, long threshold)
            throws Exception {
        // The last argument, 1000 ms, sits below Protocol.KV_MIN_TIME_FREQ_MS, which is why the
        // JMX period is expected as 5000 further down.
        byte[] body = StandInManager.encodeProfile(rules, names, uuid, flags, threshold, 1000L);
        ByteBuffer bb = ByteBuffer.allocate(8 + body.length);
        // Flipped so the decoder starts at the hash value 77 that getHash must report.
        bb.putLong(77L).put(body).flip();
        return bb;
    }

    @Test
    public void decodedProfileMatchesWhatItsRulesSay() throws Exception {
        List<Rule> rules = Arrays.asList(
                new Rule(Rule.TYPE.CLASS_NAME, "com.acme.*", 0, false, true),
                new Rule(Rule.TYPE.CLASS_NAME, "com.other.*", 0, false, false),
                new Rule(Rule.TYPE.CLASS_NAME, "com.acme.skip.*", 0, true, true),
                new Rule(Rule.TYPE.METHOD_NAME, "get.*", 0, true, true),
                new Rule(Rule.TYPE.CLASS_EXCEPTION, "java/io/IOException", 0, true, true),
                new Rule(Rule.TYPE.METHOD_ACCESS, "", AccessModifier.PUBLIC.getAccess(), false, true),
                Rule.createFormattedRule("com.acme.Fmt", "java.lang.String format(int)", "standard", 1),
                Rule.createFormattedRule("*", "void broken()", "nodot", 0));
        UUID uuid = new UUID(5L, 6L);
        ProfileDecoder decoder = new ProfileDecoder();
        decoder.parse(profile(rules, Collections.singleton(new ObjectName("java.lang:type=Memory")), uuid, 1L, 3L));

        Profile p = decoder.getProfile();
        assertEquals(77L, decoder.getHash());
        // UUID(5, 6) has most significant bits 5 and least significant bits 6, so uuid1 reads back
        // the low half, 6, and uuid2 the high half, 5.
        assertEquals(6L, p.getUuid1());
        assertEquals(5L, p.getUuid2());
        assertEquals(3L, p.getThreshold());
        // The flags value 1 passed to the encoder is what turns CPU time on.
        assertTrue(p.isCpuTime());
        assertTrue(p.classMatched("com/acme/Foo", "java/lang/Object", new String[0]));
        assertFalse("disabled rule", p.classMatched("com/other/Foo", "java/lang/Object", new String[0]));
        assertTrue(p.isClassExcluded("com/acme/skip/Bar"));
        assertEquals("get.*", p.getExcludedMethods().iterator().next().pattern());
        assertTrue(p.ignoreException("java/io/IOException"));
        assertEquals(Instrumentable.TYPE_ACCESS,
                p.methodMatched("run", "()V", Opcodes.ACC_PUBLIC, null, "com/acme/Foo").getType());
        // A private method outside any formatter rule finds no filter, as the only access rule
        // lets PUBLIC through.
        assertNull(p.methodMatched("hidden", "()V", Opcodes.ACC_PRIVATE, null, "com/acme/Foo"));
        // Private access does not block it: the formatter rule for com/acme/Fmt matches the
        // descriptor (I)Ljava/lang/String; against the pattern java.lang.String format(int).
        assertEquals(Instrumentable.TYPE_FSTANDARD,
                p.methodMatched("format", "(I)Ljava/lang/String;", Opcodes.ACC_PRIVATE, null, "com/acme/Fmt").getType());
        assertTrue("the formatter rule selects its class", p.classMatched("com/acme/Fmt", "java/lang/Object", new String[0]));
        // The "nodot" formatter has no class part before a method name, and dropping it must not
        // take the other formatter or the access rule with it.
        assertEquals("the broken formatter is skipped alone", 2, p.getMethodFilters().size());

        ProfileJMX jmx = decoder.getJmxProfile();
        assertEquals(1, jmx.getMbeansPatterns().size());
        assertEquals("period below the minimum is raised", 5000L, jmx.getJmxPeriod());
    }
}
