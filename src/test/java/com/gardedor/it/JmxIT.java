package com.gardedor.it;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Jobs 18 and 20: JMX collection and the MBean list, once the MBean servers are found (125 s). */
public class JmxIT extends ITSupport {

    @Test
    public void mbeanPatternsAreCollectedAndListed() throws Exception {
        java(null, concat(agentOptions("j"), "-cp", TEST_CLASSES, "sample.Main", "300", "jmx"));
        await("\\[j\\] database hello", 20);
        profile("jmxperiod 5000\nmbean nothing:type=None\n");
        // 150 s leaves room above the 125 s the class comment gives.
        awaitLog("j", "MBeanServers ready.", 150);
        awaitLog("j", "JMX patterns do not match any MBean.", 15);
        profile("jmxperiod 5000\nmbean java.lang:type=Memory\nmbean java.lang:type=Threading\n");
        // Each matched attribute arrives as a key of the form JMX.<object name>.<attribute>.
        await("\\[j\\] kv JMX.java.lang:type=Memory.HeapMemoryUsage.used = [1-9]", 20);
        await("\\[j\\] kv JMX.java.lang:type=Threading.ThreadCount = [1-9]", 10);
        manager.command("query jmx");
        String list = await("\\[j\\] response \\d+ to PULL_JMX_MBEANS \\(client stand-in\\), status 0: ", 10);
        assertTrue(list, list.contains("java.lang:type=Memory"));
    }
}
