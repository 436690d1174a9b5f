/*
 * Opens two loopback connections in one process, one with sockets and one with socket channels.
 * Each round, it writes a fixed number of bytes through each connection and reads them all on the
 * other end, so the written and read totals match every round.
 */
package sample;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/** Sends 1000 bytes over a socket and 300 + 200 over a channel once a second, on loopback. */
public class Net {
    public static void main(String[] args) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port. The client connects before accept is called; the connection
        // waits in the backlog of 5 until accept takes it.
        ServerSocket ss = new ServerSocket(0, 5, lo);
        Socket client = new Socket(lo, ss.getLocalPort());
        Socket server = ss.accept();
        // This channel pair is set up the same way, bound to loopback on a free port.
        ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress(lo, 0));
        SocketChannel out = SocketChannel.open(ssc.getLocalAddress());
        SocketChannel in = ssc.accept();
        for (int i = 0; i < Integer.parseInt(args[0]); i++) {
            client.getOutputStream().write(new byte[1000], 0, 1000);
            read(server.getInputStream(), 1000);
            // Single-buffer write and read; a read may return fewer bytes than asked, hence the
            // loop until the buffer is full.
            out.write(ByteBuffer.wrap(new byte[300]));
            ByteBuffer b = ByteBuffer.allocate(300);
            while (b.hasRemaining()) {
                in.read(b);
            }
            // Here the array forms are used, the gathering write and the scattering read, again
            // looping until all 200 bytes arrive.
            out.write(new ByteBuffer[] {ByteBuffer.wrap(new byte[200])}, 0, 1);
            ByteBuffer[] bs = {ByteBuffer.allocate(200)};
            while (bs[0].hasRemaining()) {
                in.read(bs, 0, 1);
            }
            Thread.sleep(1000);
        }
        System.out.println("app done");
    }

    /**
     * This loops because one stream read may return fewer than n bytes.
     */
    private static void read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            off += in.read(b, off, n - off);
        }
    }
}
