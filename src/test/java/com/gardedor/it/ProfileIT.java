package com.gardedor.it;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 7, 21 and 22: profiles sent from the stand-in to a program running with the agent. */
public class ProfileIT extends ITSupport {
    /**
     * The prefix of every Shop invocation record for id "p"; each test appends a method name.
     */
    private static final String SHOP = "\\[p\\] invocation sample/Shop.";

    private void startShop() throws Exception {
        java(null, concat(agentOptions("p"), "-cp", TEST_CLASSES, "sample.Main", "60"));
        await("\\[p\\] database hello", 20);
    }

    @Test
    public void profileInstrumentsWhatItsRulesSelectAndAgainOnlyUpdatesThreshold() throws Exception {
        startShop();
        // Shop is picked by class and Marked by annotation. Lines starting with "!" leave out
        // accessors, methods matching pri.* and the IOException, and the format line shapes buy's
        // params checked below.
        File rules = profile("threshold 0\nflags 1\nclass sample.Shop\nannotation Lsample/Marked$Traced;\naccess public protected default\n!accessors\n"
            + "!method pri.*\n!exception java/io/IOException\nformat sample.Shop standard 0 int buy(java.lang.String,int)\n");
        String uuid = await("^profile .* uuid ", 5).replaceAll(".* uuid ", "");
        await(SHOP + "buy \\(Ljava/lang/String;I\\)I: .*params 1\\|apple\\|2\\|\\d+", 30);
        await(SHOP + "pkg \\(\\)I", 10);
        await("\\[p\\] invocation sample/Marked.mark", 10);
        await(SHOP + "boom \\(\\)V: .*exception java/lang/IllegalStateException", 10);
        // Because of "!exception java/io/IOException", the record for io carries no exception.
        assertFalse(await(SHOP + "io \\(\\)V", 10).contains("exception"));
        // Without dashes, the uuid is 32 hex digits, which the \G.{16} lookbehind splits into two
        // 16-digit halves. The heartbeat shows the second half, a dot, then the first, in
        // uppercase hex. parseUnsignedLong is used because a half can exceed Long.MAX_VALUE.
        String[] u = uuid.replace("-", "").split("(?<=\\G.{16})");
        await(String.format("\\[p\\] heartbeat: profile %X.%X hash", Long.parseUnsignedLong(u[1], 16), Long.parseUnsignedLong(u[0], 16)), 15);
        mark();
        await(SHOP + "boom", 5);
        await(SHOP + "slow", 5);
        // Waiting for boom, slow and boom after the mark makes a whole loop of calls fall after
        // it. getStock and setStock fall under !accessors, and price falls under !method pri.*.
        await(SHOP + "boom", 5);
        assertFalse(sinceMark().matches("(?s).*(getStock|setStock|secret|price|Derived).*"));

        // Only the threshold changes, from 0 to 50, so the agent must not reload the profile.
        Files.write(rules.toPath(), new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8)
            .replace("threshold 0", "threshold 50").getBytes(StandardCharsets.UTF_8));
        manager.command("profile " + rules);
        awaitLog("p", "No profile reload needed", 10);
        await(SHOP + "slow", 5);
        mark();
        await(SHOP + "slow", 5);
        // A whole loop passes between two slow records after the mark with no pkg record, so the
        // new threshold took effect.
        assertFalse(sinceMark().contains("Shop.pkg"));
    }

    @Test
    public void unloadWithTheLoadedUuidStopsTheRecords() throws Exception {
        startShop();
        profile("class sample.Shop\naccess public\n");
        await(SHOP + "slow", 30);
        // This uuid splits into halves 0 and 1, printed in the heartbeat's second.first order as
        // [1.0]; records keep arriving.
        manager.command("unload 00000000-0000-0000-0000-000000000001");
        awaitLog("p", "No such profile \\[1.0\\] to unload", 10);
        mark();
        await(SHOP + "slow", 5);
        manager.command("unload");
        awaitLog("p", "Profile unloading procedure completed", 10);
        // Two seconds let records already on their way arrive before the mark; then no invocation
        // may appear for three seconds.
        Thread.sleep(2000);
        mark();
        Thread.sleep(3000);
        assertFalse(sinceMark().contains("invocation"));
    }

    @Test
    public void internalProfilingCountsSocketBytes() throws Exception {
        java(null, concat(agentOptions("n"), "-cp", TEST_CLASSES, "sample.Net", "60"));
        await("\\[n\\] database hello", 20);
        // The rules text is only "flags 2", applied to sample.Net running under id "n".
        profile("flags 2\n");
        String activity = "\\[n\\] net activity 127.0.0.1 -> 127.0.0.1: in [1-9]";
        await(activity, 30);
        // The first report may start within a second's exchange, as the profile arrives there; the next holds whole ones.
        mark();
        // await returns the first activity line after the mark.
        Matcher m = Pattern.compile("in (\\d+) bytes, out (\\d+) bytes").matcher(await(activity, 30));
        assertTrue(m.find());
        // Each second: 1000 bytes through the socket streams, 300 and 200 through the channel.
        assertEquals(0, Long.parseLong(m.group(1)) % 1500);
        // sample.Net reads back everything it writes in the same process, so the in and out totals
        // are equal.
        assertEquals(m.group(1), m.group(2));
    }

    @Test
    public void formatterFromAnExtensionJarFormatsTheArguments() throws Exception {
        File src = tmp.newFolder("ext-src");
        File java = new File(src, "Upper.java");
        // fmt joins a[1] and a[2] with ":" and uppercases the result; bad always throws.
        Files.write(java.toPath(), ("package org.gardedor.ext; public class Upper { public static String fmt(Object[] a) {"
            + " return (a[1] + \":\" + a[2]).toUpperCase(); } public static String bad(Object[] a) { throw new IllegalStateException(\"bad\"); } }").getBytes(StandardCharsets.UTF_8));
        // The compiler's run method returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "11", "-d", src.getPath(), java.getPath()));
        new File(home, "ext").mkdirs();
        // The jar holds only the compiled class, under the home's ext directory.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(home, "ext/upper.jar").toPath()))) {
            jar.putNextEntry(new JarEntry("org/gardedor/ext/Upper.class"));
            jar.write(Files.readAllBytes(new File(src, "org/gardedor/ext/Upper.class").toPath()));
        }
        // With "load", Main retries until the agent serves the class, then prints whether a second
        // load returns the same Class.
        File twice = java(null, concat(agentOptions("x"), "-cp", TEST_CLASSES, "sample.Main", "0", "load", "org.gardedor.ext.Upper"));
        awaitOutput(twice, "loaded again: true", 30);
        startShop();
        awaitLog("p", "extension class \\[org.gardedor.ext.Upper\\] from \\[upper.jar\\]", 10);
        // fmt's uppercase output must show in price's params. bad's exception must show in buy's
        // params as a formatter error.
        profile("format sample.Shop org.gardedor.ext.Upper.fmt 1 java.lang.String price(java.lang.String)\n"
            + "format sample.Shop org.gardedor.ext.Upper.bad 1 int buy(java.lang.String,int)\n");
        await(SHOP + "price .*params PEAR:PEAR=9", 30);
        await(SHOP + "buy .*params Formatter error\\|java.lang.IllegalStateException: bad", 5);
        mark();
        // After the mark, a fresh price record shows that formatting continues on later calls.
        await(SHOP + "price .*params PEAR:PEAR=9", 5);
    }
}
