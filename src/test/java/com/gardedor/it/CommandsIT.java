package com.gardedor.it;

import com.gardedor.stubs.StandInManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8 to 17, 19 and 23: commands and queries from the stand-in, answered by a running program. */
public class CommandsIT extends ITSupport {

    private void startShop(String... options) throws Exception {
        // Extra options go after the agent options and before -cp, so the JVM takes them as its
        // own; sample.Main runs 120 seconds.
        java(null, concat(concat(agentOptions("c"), options), "-cp", TEST_CLASSES, "sample.Main", "120"));
        await("\\[c\\] database hello", 20);
    }

    private String response(String query, int seconds) throws Exception {
        return await("\\[c\\] response \\d+ to " + query + " \\(client stand-in\\), status 0: ", seconds);
    }

    @Test
    public void loggerUpdateChangesTheLevel() throws Exception {
        startShop();
        manager.command("logger finest");
        awaitLog("c", "Logger level switched to \\[FINEST\\]", 10);
        // The Scheduler thread logging at FINEST shows that the new level took effect.
        awaitLog("c", "\\[FINEST\\] <\\[FLP\\] Scheduler> Scheduler fired", 10);
        mark();
        // A heartbeat sent after the switch must carry logger level 0.
        await("\\[c\\] heartbeat: .*logger level 0", 10);
    }

    @Test
    public void hotMethodsNeedAProfileAndCountEachMethod() throws Exception {
        startShop();
        manager.command("hotmethods on");
        // Turning hot methods on before any profile is refused. The Shop.secret record below shows
        // that the profile is in use before the second attempt.
        awaitLog("c", "No profile in use. Hot methods cannot be activated.", 10);
        profile("class sample.Shop\naccess public private\n");
        await("\\[c\\] invocation sample/Shop.secret", 20);
        manager.command("hotmethods on");
        awaitLog("c", "HotMethods reset to: true", 10);
        // Three seconds let the program call buy and secret several times before the report is
        // pulled.
        Thread.sleep(3000);
        manager.command("query hotmethods");
        String report = response("PULL_HOTMETHODS", 10);
        assertTrue(report, report.matches("(?s).*\\[\\d+/[1-9]\\d*\\] sample/Shop buy .*"));
        assertTrue(report, report.matches("(?s).*\\[\\d+/[1-9]\\d*\\] sample/Shop secret .*"));
        // Apart from the pulled answer, the agent also writes a report to its log; the test allows
        // up to 40 s for it.
        awaitLog("c", "Hot Methods Report", 40);
        manager.command("hotmethods off");
        awaitLog("c", "HotMethods reset to: false", 10);
        mark();
        await("\\[c\\] heartbeat: .*hot methods false", 10);
    }

    @Test
    public void dumpWritesTheInstrumentedMethods() throws Exception {
        startShop();
        profile("class sample.Shop\naccess default\n");
        // The pkg record proves that instrumentation happened before the dump is asked for.
        await("\\[c\\] invocation sample/Shop.pkg", 20);
        manager.command("dump");
        // The path is the first run of non-space characters after the phrase in the log.
        String path = awaitLog("c", "Instrumented methods dumped to: ", 10).replaceAll("(?s).*Instrumented methods dumped to: (\\S+).*", "$1");
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains(": sample/Shop > pkg"));
        // The dump file must lie under the agent home.
        assertTrue(path.startsWith(home.getAbsolutePath()));
    }

    private static String printed(List<String> lines) {
        // print adds lines under this same lock, so the list is read while no line is being added.
        synchronized (lines) {
            return String.valueOf(lines);
        }
    }

    @Test
    public void databaseUpdateMovesTheDatabaseLink() throws Exception {
        final List<String> second = new ArrayList<String>();
        StandInManager db = new StandInManager(0) {
            @Override
            protected void print(String line) {
                synchronized (second) {
                    second.add(line);
                }
            }
        };
        db.start();
        try {
            startShop();
            // A retarget still running refuses the next one, so each command waits for the last to end.
            awaitLog("c", "Database address updated", 10);
            profile("class sample.Shop\naccess default\n");
            manager.command("database 127.0.0.1:" + db.getPort());
            for (int i = 0; i < 100 && !printed(second).contains("invocation sample/Shop.pkg"); i++) {
                Thread.sleep(100);
            }
            assertTrue(printed(second), printed(second).contains("[c] database hello"));
            assertTrue(printed(second).contains("invocation sample/Shop.pkg"));
            // {2} needs the message twice in the log: once from startup, once from the move.
            awaitLog("c", "(?s)(Database address updated.*){2}", 10);
            manager.command("database 127.0.0.1:" + db.getPort());
            // Sending the current address again changes nothing.
            awaitLog("c", "No database address update needed.", 10);
            mark();
            manager.command("database *:" + manager.getPort());
            await("\\[c\\] database hello", 10);
            await("\\[c\\] invocation sample/Shop.pkg", 10);
            awaitLog("c", "(?s)(Database address updated.*){3}", 10);
            // Unlinking closes the database connection and unloads the profile; the heartbeat
            // after the mark must show no profile and the expected address.
            manager.command("database unlink");
            awaitLog("c", "Database connection closed.", 10);
            awaitLog("c", "Profile unloading procedure completed", 10);
            mark();
            await("\\[c\\] heartbeat: profile 0.0 hash 0, .*database /0:0:0:0:0:0:0:0:0", 10);
        } finally {
            db.close();
        }
    }

    @Test
    public void queriesAreAnsweredWithRequestAndClientId() throws Exception {
        startShop();
        manager.command("query logs");
        // Each query names the request it becomes. The checks look for a known part of each
        // answer, such as the main thread in the dump and this agent's own id among the
        // properties.
        assertTrue(response("PULL_LOGS", 10).contains("<<<LOADED OPTIONS>>>"));
        manager.command("query threads");
        assertTrue(response("PULL_THREAD_DUMP", 10).contains("\"main\" #1"));
        manager.command("query classloaders");
        assertTrue(response("PULL_CLASSLOADERS", 10).contains("jdk.internal.loader.ClassLoaders$AppClassLoader : "));
        manager.command("query packages");
        assertTrue(response("PULL_PACKAGES", 10).contains("sample"));
        manager.command("query props");
        assertTrue(response("PULL_JVM_PROPS", 10).contains("gardedor.id : c"));
        manager.command("query classbytes sample.Shop");
        // A class that exists gives a nonzero byte count with the class-file magic; an unknown
        // class gives 0 bytes.
        await("PULL_CLASSBYTES .* [1-9]\\d* class bytes \\(magic CAFEBABE\\)", 10);
        manager.command("query classbytes no.such.Class");
        await("PULL_CLASSBYTES .*: 0 class bytes", 10);
        // "sample.Shop" has 11 characters, the second number in the expected message, against the
        // 300 given.
        manager.command("query classbytes sample.Shop 300");
        awaitLog("c", "Invalid class name length: 300/11", 10);
    }

    @Test
    public void aSlowDatabaseMakesTheAgentDropAndCountCalls() throws Exception {
        // gardedor.qsize=1 and "busy", which has sample.Main call pkg without pause for 60
        // seconds.
        java(null, concat(agentOptions("c"), "-Dgardedor.qsize=1", "-cp", TEST_CLASSES, "sample.Main", "60", "busy"));
        await("\\[c\\] database hello", 20);
        manager.command("hold on");
        profile("class sample.Shop\naccess default\n");
        // After "hold on" and a profile that selects pkg, the agent's log must report memory
        // pressure.
        awaitLog("c", "Memory pressure. State elevated", 20);
        String hb = await("\\[c\\] heartbeat: .*dropped [1-9]", 15);
        // This also rejects a line whose dropped count reads 0, in case the pattern matched
        // elsewhere in the line.
        assertFalse(hb.contains("dropped 0,"));
    }
}
