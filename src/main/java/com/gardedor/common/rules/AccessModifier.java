package com.gardedor.common.rules;

import org.objectweb.asm.Opcodes;

/**
 * Access bits of a METHOD_ACCESS rule. DEFAULT (package-private) has no class-file flag, so it
 * takes a bit that method access flags never use.
 */
public enum AccessModifier {
    PUBLIC(Opcodes.ACC_PUBLIC),
    PRIVATE(Opcodes.ACC_PRIVATE),
    PROTECTED(Opcodes.ACC_PROTECTED),
    DEFAULT(1 << 20);

    private final int access;

    AccessModifier(int access) {
        this.access = access;
    }

    public int getAccess() {
        return access;
    }
}
