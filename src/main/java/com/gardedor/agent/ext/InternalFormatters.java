/*
 * Static hooks that each receive an intercepted call's arguments as an Object array and log what
 * the call did through FS2Logger, covering URL connections, accepts, connects, stream and channel
 * reads and writes, disconnects and closes. Stream reads and writes and positive channel writes
 * add byte counts to the shared outgoing map under a "hostName:port" key. A socket close or a
 * negative channel write removes that key, and reportMap logs whatever totals remain. Stream hooks
 * reach the Socket by reflecting on a field named socket, while channel hooks use
 * SocketChannel.socket().
 */
package com.gardedor.agent.ext;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Test internal structures output
 *
 */
public class InternalFormatters {

  /**
   * Running byte totals per remote "hostName:port", shared by the hooks below; merge and remove
   * act on one key atomically, so concurrent hooks do not lose counts. Every hook builds the key
   * the same way, or a close would not find the entry that reads and writes created.
   */
  public static final ConcurrentHashMap<String, Long> outgoing = new ConcurrentHashMap<String, Long>();

  /**
   * Logs a snapshot of the totals; entries added or removed during the loop may or may not appear,
   * since ConcurrentHashMap iteration is weakly consistent.
   */
  public static void reportMap() {
    FS2Logger.info("------- NETWORKING ----------");
    for (Map.Entry<String, Long> e : outgoing.entrySet()) {
      FS2Logger.info("INTERNAL NET:" + e.getKey() + " wyslano " + e.getValue());
    }
  }

  /**
   * Expects the URL at args[0] and the connection at args[1]; only the protocol and host are
   * logged, plus the request method when the connection is HTTP.
   */
  public static void formatConnect(Object args[]) {
    final String infoFormat = "INTERNAL PROTOCOL=%s HOST=%s";

    final URL url = (URL) args[0];

    if ("file".equals(url.getProtocol()) || "jar".equals(url.getProtocol())) {
      // ignore internal file open operations
      return;
    }

    FS2Logger.info(String.format(infoFormat, url.getProtocol(), url.getHost()));

    if (args[1] instanceof URLConnection) {
      final URLConnection conn = (URLConnection) args[1];

      if (conn instanceof HttpURLConnection) {
        final HttpURLConnection http = (HttpURLConnection) conn;
        FS2Logger.info(String.format("INTERNAL Method=%s", http.getRequestMethod()));
      }

      // Response headers such as the content type or encoding are left alone: reading them would
      // connect before the caller has set up its request.
      FS2Logger.info(String.format("INTERNAL CONN=%s", conn.toString()));
    } else {
      FS2Logger.warn("INTERNAL URLConnectionFormatter=Blad");
    }
  }

  /**
   * Runs only for exactly two elements with a SocketChannel first; the second is cast to Socket.
   * getInetAddress returns null on an unconnected socket, which ends the hook with a warning.
   */
  public static void formatAccept(Object args[]) {
    FS2Logger.info("INTERNAL formatAccept. ");
    if (args.length != 2) {
      return;
    }

    if (!(args[0] instanceof SocketChannel)) {
      return;
    }

    final Socket socket = (Socket) args[1];
    final InetAddress address = socket.getInetAddress();
    if (null == address) {
      FS2Logger.warn("INTERNAL formatAccept not connected. ");
      return;
    }

    final String hostPort = String.format("%s:%d", address.getHostName(),
        socket.getPort());
    FS2Logger.info(String.format("INTERNAL accepting connection from: %s", hostPort));
  }

  /**
   * Same steps as formatAccept, but for a ServerSocketChannel first and an accepted SocketChannel
   * second, read through the channel's socket.
   */
  public static void formatSocketChannelAccept(Object args[]) {
    FS2Logger.info("INTERNAL formatSocketChannelAccept " + args.length);
    if (args.length != 2) {
      return;
    }
    if (!(args[0] instanceof ServerSocketChannel)) {
      return;
    }

    final SocketChannel socket = (SocketChannel) args[1];
    final InetAddress address = socket.socket().getInetAddress();
    if (null == address) {
      FS2Logger.warn("INTERNAL formatSocketChannelAccept not connected. ");
      return;
    }
    final String hostPort = String.format("%s:%d", address.getHostName(), socket
        .socket().getPort());
    FS2Logger.info(String.format("INTERNAL2 accepting connection from: %s",
        hostPort));
  }

  /**
   * Any one-element call logs the final warning; the method and content encoding are added only
   * for an HttpURLConnection.
   */
  public static void formatDisconnect(Object args[]) {
    FS2Logger.info("INTERNAL formatDisconnect. ");
    if (args.length != 1) {
      return;
    }
    if (args[0] instanceof HttpURLConnection) {
      final HttpURLConnection http = (HttpURLConnection) args[0];
      FS2Logger.info(String.format(
          "INTERNAL disconnect Method=%s Enc=%s", http.getRequestMethod(), http.getContentEncoding()));
    }
    FS2Logger.warn("INTERNAL disconnect");
  }

  /**
   * Handles a single Socket or SocketChannel; an unconnected one or any other type returns before
   * logging or removing anything.
   */
  public static void formatSocketClose(Object args[]) {
    final String format = "INTERNAL closing connection to: %s";
    if (args.length != 1) {
      return;
    }
    final InetAddress address;
    final int port;

    if (args[0] instanceof Socket) {
      final Socket socket = (Socket) args[0];
      address = socket.getInetAddress();
      port = socket.getPort();
      if (null == address) {
        return;
      }
    } else if (args[0] instanceof SocketChannel) {
      final SocketChannel channel = (SocketChannel) args[0];
      address = channel.socket().getInetAddress();
      port = channel.socket().getPort();
      if (null == address) {
        return;
      }
    } else {
      return;
    }
    // Built like the keys in the read and write hooks, so closing a socket to host:443 removes the
    // total gathered under host:443.
    final String hostPort = String.format("%s:%d", address.getHostName(), port);
    FS2Logger.warn(String.format(format, hostPort));
    // remove on close
    outgoing.remove(hostPort);
  }

  public static void formatSocketRead(Object args[]) {
    // getDeclaredField sees only fields declared in args[0]'s exact runtime class; a socket field
    // inherited from a superclass is not found, so the hook warns and counts nothing.
    final Class<?> clazz = args[0].getClass();
    final String format = "INTERNAL <<------ %s";

    Field socketField;
    final Socket socket;
    try {
      socketField = clazz.getDeclaredField("socket");
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketRead failure: " + t.getMessage());
      return;
    }

    socketField.setAccessible(true);
    try {
      socket = (Socket) socketField.get(args[0]);
      final InetAddress address = socket.getInetAddress();
      if (null == address) {
        FS2Logger.warn("INTERNAL formatSocketRead not connected. ");

        return;
      }
      // The byte count is args[3] as a boxed Integer; any other type throws inside the try and is
      // logged as a failure with nothing counted.
      final int value = (Integer) args[3];
      final String hostPort = String.format("%s:%d", address.getHostName(), socket
          .getPort());
      // Adds the new count to any earlier total in one step: 100 bytes then 50 bytes for the same
      // host:port leave 150.
      outgoing.merge(hostPort, (long) value, Long::sum);
      FS2Logger.info(String.format(format, hostPort));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketRead failure: " + t.getMessage());
    }
  }

  /**
   * Mirror of formatSocketRead for writes: same reflection, same args[3] count and same merge into
   * outgoing, differing only in the logged arrow.
   */
  public static void formatSocketWrite(Object args[]) {
    final Class<?> clazz = args[0].getClass();
    final String format = "INTERNAL ------>> %s";

    Field socketField;
    final Socket socket;
    try {
      socketField = clazz.getDeclaredField("socket");
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketWrite failure: " + t.getMessage());
      return;
    }

    socketField.setAccessible(true);
    try {
      socket = (Socket) socketField.get(args[0]);
      final InetAddress address = socket.getInetAddress();
      if (null == address) {
        FS2Logger.warn("INTERNAL formatSocketWrite not connected. ");

        return;
      }
      final int value = (Integer) args[3];
      final String hostPort = String.format("%s:%d", address.getHostName(), socket
          .getPort());
      outgoing.merge(hostPort, (long) value, Long::sum);
      FS2Logger.info(String.format(format, hostPort));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketWrite failure: " + t.getMessage());
    }
  }

  /**
   * Logs only the requested SocketAddress from args[1], for three-element calls on a
   * SocketChannel; the totals are not touched.
   */
  public static void formatSocketConnect(Object args[]) {
    final String format = "INTERNAL connecting to: %s";
    if (args.length != 3) {
      return;
    }
    if (!(args[0] instanceof SocketChannel)) {
      return;
    }

    final SocketAddress address = (SocketAddress) args[1];

    FS2Logger.info(String.format(format, address.toString()));
  }

  /**
   * The count is the last of three elements, a boxed Integer, widened to long for the shared
   * handler.
   */
  public static void formatSocketChannelWrite(Object args[]) {
    if (args.length != 3) {
      return;
    }
    if (!(args[0] instanceof SocketChannel)) {
      return;
    }
    final SocketChannel channel = (SocketChannel) args[0];
    int written = (Integer) args[args.length - 1];
    socketChannelWrite(channel, written);
  }

  /**
   * Five elements with the count last as a boxed Long; both channel write variants meet in
   * socketChannelWrite.
   */
  public static void formatSocketChannelWrite2(Object args[]) {
    if (args.length != 5) {
      return;
    }
    if (!(args[0] instanceof SocketChannel)) {
      return;
    }
    final SocketChannel channel = (SocketChannel) args[0];
    long written = (Long) args[args.length - 1];
    socketChannelWrite(channel, written);
  }

  /**
   * Every exception here, including a failed lookup of the manager's configuration, is caught and
   * logged as a warning.
   */
  private static void socketChannelWrite(SocketChannel channel, long written) {
    final String format = "INTERNAL ======>> %s";
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        FS2Logger.warn("INTERNAL socketChannelWrite no socket. ");

        return;
      }

      final InetAddress address = socket.getInetAddress();
      if (null == address) {
        FS2Logger.warn("INTERNAL socketChannelWrite not connected. ");

        return;
      }
      
      // skip traffic sent to the manager
      final InetSocketAddress managerAddress = Manager.getInstance()
          .getConfig().getServerAddress();
      // Skipped only when both the remote IP string and the port match the configured server
      // address; the same host on another port is still counted.
      if (managerAddress.getAddress().getHostAddress()
          .equals(address.getHostAddress())
          && managerAddress.getPort() == socket.getPort()) {
        return;
      }

      final String hostPort = String.format("%s:%d", address.getHostName(),
          socket.getPort());
      // A positive count is added to the host's total and zero keeps it. A negative count, a
      // closed connection, drops the host's accumulated total.
      if (written > 0) {
        outgoing.merge(hostPort, written, Long::sum);
      } else if (written < 0) {
        outgoing.remove(hostPort);
        FS2Logger.info(String.format("INTERNAL zamykamy polaczenie do: %s", hostPort));

        return;
      }
      // A zero-byte write also reaches this line, logging the arrow without changing the total.
      FS2Logger.info(String.format(format, hostPort));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL socketChannelWrite failure: " + t.getMessage());
    }
  }

  /**
   * Logs channel reads and end of stream but never changes outgoing. The count is args[2] as an
   * Integer; a negative count, as read returns at end of stream, is logged as a closed socket.
   */
  public static void formatSocketChannelRead(Object args[]) {
    SocketChannel channel = (SocketChannel) args[0];
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        FS2Logger.warn("INTERNAL formatSocketChannelRead no socket. ");
        return;
      }

      final InetAddress address = socket.getInetAddress();
      if (null == address) {
        FS2Logger.warn("INTERNAL formatSocketChannelRead not connected. ");
        return;
      }
      final int rread = (Integer) args[2];
      if (rread < 0) {
        FS2Logger.info(String.format(
            "INTERNAL socket closed %s:%d", address.getHostName(), socket.getPort()));
        return;
      }
      
      FS2Logger.info(String.format(
          "INTERNAL <<====== %s:%d", address.getHostName(), socket.getPort()));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketChannelRead failure: "
          + t.getMessage());
    }
  }

  /**
   * Five-argument variant. The count comes from args[4]: read(ByteBuffer[], int, int) returns a
   * long, boxed as Long.
   */
  public static void formatSocketChannelRead2(Object args[]) {
    // Differs from formatSocketChannelRead only in where the count sits; it too leaves outgoing
    // untouched.
    SocketChannel channel = (SocketChannel) args[0];
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        FS2Logger.warn("INTERNAL formatSocketChannelRead no socket. ");
        return;
      }

      final InetAddress address = socket.getInetAddress();
      if (null == address) {
        FS2Logger.warn("INTERNAL formatSocketChannelRead not connected. ");
        return;
      }
      final long rread = (Long) args[4];
      if (rread < 0) {
        FS2Logger.info(String.format(
            "INTERNAL2 socket closed %s:%d", address.getHostName(), socket.getPort()));
        return;
      }
      
      FS2Logger.info(String.format(
          "INTERNAL2 <<====== %s:%d", address.getHostName(), socket.getPort()));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatSocketChannelRead failure: "
          + t.getMessage());
    }
  }

  /**
   * Logs the connection's content type; any failure, such as args[0] not being an
   * HttpURLConnection, becomes a warning instead of being thrown.
   */
  public static void formatGetRequestMethod(Object args[]) {
    try {
      final HttpURLConnection http = (HttpURLConnection) args[0];
      FS2Logger.info(String.format(
          "INTERNAL formatGetRequestMethod Content-Type=%s", http.getContentType()));
    } catch (Throwable t) {
      FS2Logger.warn("INTERNAL formatGetRequestMethod failure: " + t.getMessage());
    }
  }

}
