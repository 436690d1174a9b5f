package com.gardedor.common.protocol;

/**
 * Commands the manager sends in an AGENT_COMMAND message: the 8-byte raw value, then the
 * command's arguments.
 */
public enum AgentCommand {
    LOGGER_UPDATE(1),
    HOTMETHOD_ENABLE(2),
    HOTMETHOD_DISABLE(3),
    INSTR_METHODS_DUMP(4),
    DATABASE_UPDATE(5),
    PROFILE_UNLOAD(6),
    PROFILE_RELOAD(7);

    public final long rawValue;

    AgentCommand(long rawValue) {
        this.rawValue = rawValue;
    }

    public static AgentCommand from(long rawValue) {
        for (AgentCommand c : values()) {
            if (c.rawValue == rawValue) {
                return c;
            }
        }
        return null;
    }
}
