package com.gardedor.it;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** Jobs 3, 4 and 5: the jar's own commands. */
public class CommandLineIT extends ITSupport {

    @Test
    public void usageOptionsAndInvalidArgument() throws Exception {
        String usage = awaitOutput(java(null, "-jar", JAR), "Available arguments:", 20);
        assertTrue(usage.contains("Gardedor Agent"));
        awaitOutput(java(null, "-jar", JAR, "options"), "-Dgardedor.manager\\s+= ip:port", 20);
        awaitOutput(java(null, "-jar", JAR, "bogus"), "Invalid argument: bogus", 20);
    }

    @Test
    public void connectionTestPassesAndLongTestStaysConnected() throws Exception {
        File test = java(null, "-Dgardedor.id=ct", "-Dgardedor.manager=" + managerAddress(), "-Dgardedor.home=" + home, "-jar", JAR, "test");
        awaitOutput(test, "Connection Test: Passed.", 30);

        java(null, "-Dgardedor.id=lt", "-Dgardedor.manager=" + managerAddress(), "-Dgardedor.home=" + home, "-jar", JAR, "longtest");
        await("\\[lt\\] heartbeat: ", 20);
        // After the mark, the second await needs a new heartbeat, which shows the long test still
        // sending while its process is alive.
        mark();
        await("\\[lt\\] heartbeat: ", 20);
        assertTrue(lastProcess().isAlive());
    }

    @Test
    public void dataFlowTestRecordsReachTheDatabase() throws Exception {
        // No gardedor.home is given here, unlike the two runs above.
        java(null, "-Dgardedor.id=dft", "-Dgardedor.manager=" + managerAddress(), "-jar", JAR, "datatest");
        await("\\[dft\\] database hello", 20);
        await("\\[dft\\] invocation DataFlowTest.dataFlowTest NA: 100 ms", 20);
        // Marking first means a second invocation record must arrive within 5 s, so records keep
        // coming.
        mark();
        await("\\[dft\\] invocation DataFlowTest.dataFlowTest NA: 100 ms", 5);

        // "nohost" fails the manager option, so the data test prints the error instead of
        // connecting.
        File bad = java(null, "-Dgardedor.manager=nohost", "-jar", JAR, "datatest");
        awaitOutput(bad, "Invalid gardedor.manager option value.", 20);
    }
}
