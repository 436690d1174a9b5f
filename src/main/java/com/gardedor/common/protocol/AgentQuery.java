package com.gardedor.common.protocol;

/**
 * Queries the manager sends in a QUERY_AGENT message, after the request id.
 */
public enum AgentQuery {
    PULL_LOGS(1),
    PULL_THREAD_DUMP(2),
    PULL_CLASSLOADERS(3),
    PULL_PACKAGES(4),
    PULL_JVM_PROPS(5),
    PULL_HOTMETHODS(6),
    PULL_JMX_MBEANS(7),
    PULL_CLASSBYTES(8);

    public final long rawValue;

    AgentQuery(long rawValue) {
        this.rawValue = rawValue;
    }

    public static AgentQuery from(long rawValue) {
        for (AgentQuery q : values()) {
            if (q.rawValue == rawValue) {
                return q;
            }
        }
        return null;
    }
}
