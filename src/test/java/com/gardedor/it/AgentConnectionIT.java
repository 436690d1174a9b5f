package com.gardedor.it;

import org.junit.Test;

import java.io.File;

/** Job 24: the AgentConnection client API. */
public class AgentConnectionIT extends ITSupport {

    @Test
    public void apiSubmitsKeyValuesUntilClosedEvenWithoutALogFile() throws Exception {
        File out = java(null, "-cp", JAR + File.pathSeparator + TEST_CLASSES, ApiClient.class.getName(), "127.0.0.1",
            String.valueOf(manager.getPort()), new File(tmp.getRoot(), "no-such-dir").getPath());
        awaitOutput(out, "refused: Address cannot be null.", 20);
        await("\\[api\\] invocation Till.checkout\\(int\\).*: 25 ms.* params till\\|7\\|cashier\\|ana", 20);
        // The client submits 40 + i from i = 0, so the first values, 40 to 49, match 4\d.
        await("\\[api\\] kv API.orders.count = 4\\d", 20);
        awaitOutput(out, "refused: Key cannot be empty.", 5);
        awaitOutput(out, "closed", 20);
        await("\\[api\\] database link closed", 10);
        awaitOutput(out, "threads left after close: 0", 20);
    }
}
