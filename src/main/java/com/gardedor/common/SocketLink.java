package com.gardedor.common;

import java.net.InetSocketAddress;

/**
 * Bytes counted between a local and a remote address.
 */
public class SocketLink {
    public final InetSocketAddress localAddress;
    public final InetSocketAddress remoteAddress;
    public long inbound;
    public long outbound;

    public SocketLink(InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }
}
