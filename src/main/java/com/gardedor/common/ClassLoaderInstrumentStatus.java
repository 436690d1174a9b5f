/*
 * A class loader's instrumentation state, listed by name in status responses.
 */
package com.gardedor.common;

public enum ClassLoaderInstrumentStatus {
    PENDING,
    INSTRUMENTED,
    INSTRUMENT_NOT_NEEDED,
    DONT_INSTRUMENT;

    public String getName() {
        return name();
    }
}
