/*
 * Lets a caller drive an ASM class visitor, then ask whether any method got instrumented.
 */
package com.gardedor.agent.instrument;

import org.objectweb.asm.ClassVisitor;

public interface GardedorVisitable {

    boolean isAtLeastOneInstrumented();

    ClassVisitor getClassVisitor();
}
