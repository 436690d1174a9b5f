package com.gardedor.common.contrib;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 64-bit MurmurHash3 (the first half of the x64 128-bit hash), from commons-codec.
 */
public final class Murmur3 {

    private Murmur3() {
    }

    public static long hash64(byte[] data) {
        return MurmurHash3.hash128x64(data, 0, data.length, 0)[0];
    }

    /**
     * Hashes at most max leading bytes.
     */
    public static long hash64WithMax(byte[] data, int max) {
        return MurmurHash3.hash128x64(data, 0, Math.min(data.length, max), 0)[0];
    }
}
