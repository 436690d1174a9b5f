/*
 * Turns intercepted socket and socket-channel reads and writes into result strings while adding
 * their byte counts to SocketsStats. Each hook returns "NA" on threads whose name carries the
 * agent prefix, then finds the connected Socket, by reflecting on a socket field for stream calls
 * or through SocketChannel.socket() for channel calls. It passes local and remote endpoints, a
 * direction and the count to SocketsStats.update and returns its description, with reads as
 * INBOUND and writes as OUTBOUND. An unconnected socket gives noAddressResponse; caught failures
 * give "NA" or an EXCEPTION string carrying the message.
 */
package com.gardedor.agent.ext;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/* Formatters for most common socket classes.
 *
 */
public class SocketFormatters {

  /**
   * Sits between the key and value fields of each result string, the same character
   * SocketsStats.update places between its fields.
   */
  private static final char SEPARATOR = '\u001e';
  /**
   * Returned for a socket with no remote address, in the same key, separator, value shape as the
   * ADDRESS field that update produces.
   */
  private static final String noAddressResponse = "ADDRESS" + SEPARATOR + "none";
  
  /**
   * Threads whose names start with this prefix are skipped by every hook in this class, so their
   * I/O is neither counted nor described.
   */
  private static final String GARDEDOR_THREAD_NAME_PREFIX = "[FLP]";

  /**
   * Creates a string representation of socket write method from Socket class
   * object
   * 
   * @param args {Socket socket, byte[] bytes, int offset, int length }
   * @return a string
   */
  public static String formatSocketWrite(Object args[]) {
	  if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    final Class<?> clazz = args[0].getClass();

    Field socketField;
    final Socket socket;
    try {
      // A missing field, including one inherited rather than declared in args[0]'s own class,
      // returns an EXCEPTION string with the message.
      socketField = clazz.getDeclaredField("socket");
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }

    socketField.setAccessible(true);
    try {
      socket = (Socket) socketField.get(args[0]);
      final InetAddress remoteAddress = socket.getInetAddress();
      if (null == remoteAddress) {
        return noAddressResponse;
      }
      // The count is args[3] as a boxed Integer; a different type throws and yields the EXCEPTION
      // string, with nothing recorded.
      final int value = (Integer) args[3];
      return SocketsStats.update(socket.getLocalAddress(),
          socket.getLocalPort(), SocketsStats.Direction.OUTBOUND,
          remoteAddress, socket.getPort(), value);
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }
  }

  /**
   * Creates a string representation of socket read method from Socket class
   * object
   * 
   * @param args call arguments; index 5 holds the number of bytes read
   * @return a string
   */
  public static String formatSocketRead(Object args[]) {  
  	
	  if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
  	final Class<?> clazz = args[0].getClass();

    Field socketField;
    final Socket socket;
    try {
      socketField = clazz.getDeclaredField("socket");
    } catch (Throwable t) {
      // Unlike formatSocketWrite, a missing socket field here returns "NA" rather than an
      // EXCEPTION string.
      return "NA";
    }

    socketField.setAccessible(true);
    try {
      socket = (Socket) socketField.get(args[0]);
      final InetAddress remoteAddress = socket.getInetAddress();
      if (null == remoteAddress) {
        return noAddressResponse;
      }
      final int value = (Integer) args[5];
      return SocketsStats.update(socket.getLocalAddress(),
          socket.getLocalPort(), SocketsStats.Direction.INBOUND, remoteAddress,
          socket.getPort(), value);
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }

  }

  public static String formatSocketChannelWrite(Object args[]) {
  	
  	if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    if (!(args[0] instanceof SocketChannel)) {
      return "NA";
    }
    final SocketChannel channel = (SocketChannel) args[0];
    // The count is the last element, a boxed Integer, widened to long when passed on.
    int written = (Integer) args[args.length - 1];

    return socketChannelWrite(channel, written);
  }

  public static String formatSocketChannelWrite2(Object args[]) {
  	
  	if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    if (!(args[0] instanceof SocketChannel)) {
      return "NA";
    }

    final SocketChannel channel = (SocketChannel) args[0];
    // Here the last element is a boxed Long, so both write shapes reach socketChannelWrite with a
    // long count.
    final long written = (Long) args[args.length - 1];
    return socketChannelWrite(channel, written);
  }

  private static String socketChannelWrite(SocketChannel channel, long written) {  
  	
  	if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        return noAddressResponse;
      }

      final InetAddress remoteAddress = socket.getInetAddress();
      if (null == remoteAddress) {
        return noAddressResponse;
      }

      // update records only positive counts; a zero-byte write still returns a description, here
      // with SIZE 0, while the link totals stay unchanged.
      return SocketsStats.update(socket.getLocalAddress(),
          socket.getLocalPort(), SocketsStats.Direction.OUTBOUND, remoteAddress,
          socket.getPort(), written);
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }
  }

  public static String formatSocketChannelRead(Object args[]) {
  	
  	if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    if (!(args[0] instanceof SocketChannel)) {
      return "NA";
    }
    final SocketChannel channel = (SocketChannel) args[0];
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        return noAddressResponse;
      }

      final InetAddress remoteAddress = socket.getInetAddress();
      if (null == remoteAddress) {
        return noAddressResponse;
      }
      // A count of -1 at end of stream passes through unchanged: update returns a description with
      // SIZE -1 and records nothing.
      final int rread = (Integer) args[2];
      return SocketsStats.update(socket.getLocalAddress(),
          socket.getLocalPort(), SocketsStats.Direction.INBOUND, remoteAddress,
          socket.getPort(), rread);
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }
  }

  public static String formatSocketChannelRead2(Object args[]) {
  	
  	if ( Thread.currentThread().getName().startsWith(GARDEDOR_THREAD_NAME_PREFIX)) {
      return "NA";
    }
  	
    if (!(args[0] instanceof SocketChannel)) {
      return "NA";
    }
    final SocketChannel channel = (SocketChannel) args[0];
    try {
      final Socket socket = channel.socket();
      if (null == socket) {
        return noAddressResponse;
      }

      final InetAddress remoteAddress = socket.getInetAddress();
      if (null == remoteAddress) {
        return noAddressResponse;
      }
      // read(ByteBuffer[], int, int) returns a long, boxed as Long at args[4].
      final long rread = (Long) args[4];
      return SocketsStats.update(socket.getLocalAddress(),
          socket.getLocalPort(), SocketsStats.Direction.INBOUND, remoteAddress,
          socket.getPort(), rread);
    } catch (Throwable t) {
      return "EXCEPTION" + SEPARATOR + t.getMessage();
    }

  }

}
