/*
 * Exposes the running build's version name through one shared instance.
 */
package com.gardedor.common;

import com.gardedor.core.GardedorInfo;

public final class Version {

    public static final Version CURRENT = new Version(GardedorInfo.VERSION);

    private final String name;

    private Version(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
