package com.gardedor.it;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertTrue;

/** Job 1: the agent started with -javaagent. */
public class AgentStartIT extends ITSupport {

    @Test
    public void agentConnectsAndStreamsMetricsWhileTheProgramRuns() throws Exception {
        // Twelve seconds of SampleApp leave time for the heartbeat and the JVM metrics before "app
        // done".
        File out = java(null, concat(agentOptions("start"), "-cp", TEST_CLASSES, SampleApp.class.getName(), "12"));
        await("\\[start\\] manager hello", 20);
        await("\\[start\\] database hello", 20);
        await("\\[start\\] heartbeat: .*database /127.0.0.1:" + manager.getPort(), 20);
        await("\\[start\\] kv JVM.threads.count = [1-9]", 20);
        await("\\[start\\] kv JVM.gc.* = ", 20);
        awaitOutput(out, "app done", 30);
        // The log name is the agent id followed by ".0.log", the same form awaitLog reads.
        String log = new String(Files.readAllBytes(new File(home, "start.0.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("Gardedor Agent") && log.contains("<<<LOADED OPTIONS>>>") && log.contains("Agent [start]"));
    }

    @Test
    public void refusedStartsLeaveTheProgramRunning() throws Exception {
        // The agent must refuse "nohost" as the manager value, and the program must still reach
        // "app done".
        File bad = java(null, "-javaagent:" + JAR, "-Dgardedor.id=bad", "-Dgardedor.manager=nohost",
            "-Dgardedor.home=" + home, "-cp", TEST_CLASSES, SampleApp.class.getName(), "1");
        String text = awaitOutput(bad, "app done", 30);
        assertTrue(text.contains("Invalid gardedor.manager option value. Gardedor Agent disabled."));

        // agentOptions supplies valid options here, so only GARDEDOR_ENABLE set to "no" can turn
        // the agent off.
        File off = java(Collections.singletonMap("GARDEDOR_ENABLE", "no"),
            concat(agentOptions("off"), "-cp", TEST_CLASSES, SampleApp.class.getName(), "1"));
        text = awaitOutput(off, "app done", 30);
        assertTrue(text.contains("Gardedor Agent is disabled."));
    }
}
