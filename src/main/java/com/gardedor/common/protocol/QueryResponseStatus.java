/*
 * Status byte written after the request id in query responses.
 */
package com.gardedor.common.protocol;

public enum QueryResponseStatus {
    SUCCESS(0);

    public final byte code;

    QueryResponseStatus(int code) {
        this.code = (byte) code;
    }
}
