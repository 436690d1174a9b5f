/*
 * Declares one operation that redefines modules through a given Instrumentation.
 */
package com.gardedor.agent.utils;

import java.lang.instrument.Instrumentation;

public interface Java9 {
    void redefineModule(Instrumentation inst);
}
