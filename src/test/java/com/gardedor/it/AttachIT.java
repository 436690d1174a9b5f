/*
 * Starts SampleApp for 30 seconds without the agent, then loads the jar into it twice through
 * Attach. The first load must connect and report, and the second must be refused in the program's
 * own output.
 */
package com.gardedor.it;

import org.junit.Test;

import java.io.File;

/** Job 2: the agent loaded into a running JVM through the attach API. */
public class AttachIT extends ITSupport {

    @Test
    public void attachedAgentConnectsAndASecondLoadIsRefused() throws Exception {
        File out = java(null, "-cp", TEST_CLASSES, SampleApp.class.getName(), "30");
        // The one-second pause gives the child JVM time to start before it is attached.
        Thread.sleep(1000);
        // The agent arguments are joined with "+" into the single string that loadAgent takes.
        String args = "gardedor.id=attached+gardedor.manager=" + managerAddress() + "+gardedor.home=" + home.getAbsolutePath();
        String pid = String.valueOf(lastProcess().pid());
        Attach.main(new String[] {pid, JAR, args});
        await("\\[attached\\] heartbeat: ", 20);
        await("\\[attached\\] kv CPU.usage = ", 20);
        Attach.main(new String[] {pid, JAR, args});
        awaitOutput(out, "Gardedor Agent already initialized", 10);
    }
}
