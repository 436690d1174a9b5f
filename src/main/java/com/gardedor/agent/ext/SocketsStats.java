package com.gardedor.agent.ext;

import com.gardedor.agent.control.Database;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.SocketLink;
import com.gardedor.common.protocol.AgentDataId;
import com.gardedor.common.protocol.Protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores socket stats
 */
public class SocketsStats {

  public static enum Direction {

    INBOUND, OUTBOUND

  }

  // link id => link stats, inbound and outbound byte count
  public static final ConcurrentHashMap<String, SocketLink> stats =
      new ConcurrentHashMap<String, SocketLink>();

  // socket I/O methods and their direction
  public static final ConcurrentHashMap<Long, Direction> socketIOMethods =
      new ConcurrentHashMap<Long, Direction>();

  /**
   * Update socket connection information
   *
   * @param localAddress
   *          local address
   * @param localPort
   *          local port
   * @param direction
   *          inbound or outbound
   * @param remoteAddress
   *          remote address
   * @param remotePort
   *          remote port
   * @param amount
   *          number of bytes delivered
   * @return the address and size description
   */
  public static synchronized String update(
      final InetAddress localAddress, final int localPort,
      final Direction direction, final InetAddress remoteAddress,
      final int remotePort, final long amount) {

    final String remoteIp = remoteAddress.getHostAddress();
    final String response = "ADDRESS" + '\u001e'
        + String.format("%s:%d", remoteIp, remotePort)
        + '\u001e'
        + "SIZE"
        + '\u001e' + amount;

    // Zero or negative amounts and a missing local address are reported but never counted.
    if (amount <= 0L || null == localAddress) {
      return response;
    }

    // add socket info
    final String linkId = localAddress.getHostAddress() + remoteIp;
    SocketLink endpoint = stats.get(linkId);

    // The lookup, the put and the += all run under the class lock from synchronized.
    if (null == endpoint) {
      try {
        endpoint = new SocketLink(new InetSocketAddress(localAddress, 0),
            new InetSocketAddress(remoteAddress, 0));
      } catch (Throwable t) {
        // no connection data for some reason
        return response;
      }

      stats.put(linkId, endpoint);
    }

    switch (direction) {
      case INBOUND:
        endpoint.inbound += amount;
        break;
      case OUTBOUND:
        endpoint.outbound += amount;
        break;
      default:
        break;
    }

    return response;
  }

  /**
   * Report sockets stats to database. Synchronized like update, so no link is added or counted
   * while the report is built and cleared.
   *
   * @param database
   *          database to put report to
   * @param now
   *          time
   */
  public static synchronized void report(final Database database, final long now) {
    final Set<String> keys = stats.keySet();
    // With no links, nothing is sent to the database.
    if (keys.isEmpty()) {
      return;
    }

    // id byte + short count + long time, then 56 bytes per link
    ByteBuffer bb = ByteBuffer.allocate(11 + keys.size() * 56);
    // For 3 links the buffer is 11 + 3 * 56 = 179 bytes.
    bb.order(ByteOrder.BIG_ENDIAN);
    bb.put(AgentDataId.NET_ACTIVITY.rawValue);
    bb.putShort((short) keys.size());
    bb.putLong(now);
    FS2Logger.fine("SOCKETS REPORT");
    SocketLink endpoint;

    for (String s : keys) {
      try {
        endpoint = stats.get(s);
        Protocol.nUrl(endpoint.localAddress, bb);
        Protocol.nUrl(endpoint.remoteAddress, bb);
        bb.putLong(endpoint.inbound);
        bb.putLong(endpoint.outbound);
        FS2Logger.fine("SOCKET FROM " + endpoint.localAddress + " TO " + endpoint.remoteAddress);
      } catch (Throwable t) {
        // A link that fails to encode is logged and the loop goes on.
        FS2Logger.error(t);
      }
    }
    // Clearing resets all counters, so each report carries only the bytes counted since the
    // previous one.
    stats.clear();
    bb.rewind();
    database.enqueue(bb.array());

  }

}
