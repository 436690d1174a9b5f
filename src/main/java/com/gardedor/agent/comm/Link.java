/*
 * Runs a single-threaded NIO client loop. The loop connects, sends a hello payload, and after a
 * subclass marks the link authenticated, packs queued byte arrays into a shared outbound Payload
 * and writes it. Other threads add messages through the enqueue methods, and each enqueue wakes
 * the selector. Any failure, a peer close, or a connect left pending past the timeout closes the
 * connection and empties the queue. It also sets a flag so the next pass reconnects. Subclasses
 * supply the hello bytes, handle incoming messages and react to a lost connection.
 */
package com.gardedor.agent.comm;

import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.common.protocol.MessageType;
import com.gardedor.common.protocol.net.Payload;
import com.gardedor.common.protocol.net.TcpConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Link implements Runnable
{
	private static final long SELECTOR_TIMEOUT = 2000;
	/**
	 * Caps one payload at 2 MiB; any single queued message larger than this is discarded.
	 */
	private static final int OUTBOUND_MAXSZ = (1024 * 1024 * 2);
	/**
	 * With 2 s per idle select, a pending connect times out on the sixth idle select: 12000 >
	 * 10000.
	 */
	private static final long CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
	private final ConcurrentLinkedQueue<byte[]> outboundQueue = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * Running byte total of the queued messages, adjusted on each add and removal and reset
	 * whenever the queue is cleared.
	 */
	private final AtomicLong outboundQueueSize = new AtomicLong(0);
	private final AtomicLong dataSentSize = new AtomicLong(0);
	private final AtomicLong packetsSentCount = new AtomicLong(0);
	private TcpConnection connection;
	private final Payload outbound;
	private InetSocketAddress address;
	private Selector selector;
	private SelectionKey selectionKey;

	/**
	 * Means authenticated by a subclass's hello handling, not merely TCP-connected.
	 */
	private volatile boolean connected = false;
	/**
	 * Starts true so the first pass of run connects.
	 */
	private volatile boolean isReconnectRequired = true;
	private volatile boolean runnable = true;
	/**
	 * When true, every read goes to TcpConnection for parsing. When false, reads after
	 * authentication only look for end of stream.
	 */
	private final boolean channelReadable;

	public final AtomicInteger reconnectCounter = new AtomicInteger(0);


	public Link(MessageType globalType, boolean isChannelReadable)
	{
		channelReadable = isChannelReadable;
		outbound = new Payload(globalType, OUTBOUND_MAXSZ);
	}

	public Link(boolean isChannelReadable)
	{
		this(MessageType.UNSPEC, isChannelReadable);
	}

	protected abstract ByteBuffer getHelloBuffer();

	protected abstract void onMessageReceived(MessageType messageType, ByteBuffer byteBuffer);

	protected abstract void onConnectionLost();

	/**
	 * Moves queued messages into the payload in order until put refuses one, which stays at the
	 * head for a later payload. Returns false only when the queue is empty; otherwise it packs the
	 * payload and adds its packed size to the statistics.
	 */
	private boolean payloadHasDataToSend(Payload payload)
	{
		if (outboundQueue.isEmpty())
			return false;

		boolean outboundHasRoom = true;
		int dataPackets = 0;
		byte[] data;

		// The loop ends at an empty queue or at the first message put could not fit;
		// outboundHasRoom records that put result.
		while (null != (data = outboundQueue.peek()) && outboundHasRoom)
		{
			if (data.length > OUTBOUND_MAXSZ)
			{

				FS2Logger.error("Message exceeds a maximum payload size!");
				outboundQueue.poll();
				outboundQueueSize.addAndGet(-data.length);
			}
			else if (outboundHasRoom = payload.put(data))
			{
				outboundQueue.poll();
				outboundQueueSize.addAndGet(-data.length);
				dataPackets++;
			}
		}
		packetsSentCount.addAndGet(dataPackets);

		final int packedSize = payload.pack();
		dataSentSize.addAndGet(packedSize);

		return true;
	}

	private void configureChannel(SocketChannel channel) throws IOException
	{
		channel.configureBlocking(false);
		channel.socket().setKeepAlive(true);
		channel.socket().setReceiveBufferSize(1024 * 1024);
		channel.socket().setTcpNoDelay(true);
		int snd_buf = channel.socket().getSendBufferSize();
		// Asks for about 16 MiB; the OS may grant less, and the log shows the granted size against
		// the previous one.
		channel.socket().setSendBufferSize(16 * 1024 * 1024 - 4);
		FS2Logger.info(String.format("Send buffer size increased to: %d/%d", channel.socket().getSendBufferSize(), snd_buf));


	}

	/**
	 * Interrupts are swallowed, so only setRunnable(false) ends run.
	 */
	private void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{}
	}

	/**
	 * Clears the queue and its byte count, marks the link unauthenticated and flags a reconnect for the next pass of
	 * run. Every close counts in reconnectCounter.
	 */
	private void closeConnection()
	{
		try
		{
			if (selector != null)
				selector.close();

			if (connection != null)
				connection.getSocketChannel().close();

		}
		catch (IOException e1)
		{
			FS2Logger.error(e1);
		}
		reconnectCounter.addAndGet(1);
		outboundQueue.clear();
		outboundQueueSize.set(0);
		connected = false;
		isReconnectRequired = true;
	}

	/**
	 * true only opens the gate for enqueueing and queued writes; false also tears down the
	 * connection.
	 */
	public final void setAuthenticated(boolean connected)
	{
		this.connected = connected;
		if (!connected)
			closeConnection();
	}

	/**
	 * Clears the authentication flag, the queue and the shared payload so nothing from an earlier
	 * session is sent. It then opens a fresh channel and selector. Returns false when there is no
	 * resolved address or opening fails.
	 */
	private boolean connect()
	{
		try
		{
			FS2Logger.info("Connecting to " + address);
			if (address == null || address.getAddress() == null)
			{
				FS2Logger.warn("No address to connect to.");
				return false;
			}

			connected = false;
			outboundQueue.clear();
			outboundQueueSize.set(0);
			outbound.reset();

			connection = new TcpConnection(SocketChannel.open())
			{
				@Override
				public void onMessage(MessageType messageType, ByteBuffer message)
				{
					FS2Logger.fine("Outbound queue size " + outboundQueue.size());
					// Called on the run thread from within connection.recv, so subclass handlers
					// block the loop while they work.
					onMessageReceived(messageType, message);
					FS2Logger.fine("Outbound queue size2 " + outboundQueue.size());
				}
			};

			selector = Selector.open();
			SocketChannel channel = connection.getSocketChannel();
			if (!channel.isOpen())
			{
				FS2Logger.error("Unable to open the channel.");
				closeConnection();
				return false;
			}
			configureChannel(channel);
			// A connect that completes at once registers for reads and writes, and run sends the
			// hello. Otherwise completion arrives as OP_CONNECT in run.
			int ops = channel.connect(address) ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT;
			selectionKey = channel.register(selector, ops);

			return true;

		}
		catch (Throwable e)
		{
			FS2Logger.error(e);
			closeConnection();
			return false;
		}
	}

	/**
	 * Finishes a partly sent payload first. Only when it is drained and the link is authenticated
	 * does it refill from the queue. With nothing to write it drops write interest so the selector
	 * does not spin; an idle select in run sets it again.
	 */
	private void writeChannel(Payload payload, SocketChannel socketChannel) throws IOException
	{

		if (!payload.hasDataToSend())
		{

			if (!connected)
			{
				// while we are not authenticated we are not going to write
				selectionKey.interestOps(SelectionKey.OP_READ);
				return; //client not ready yet
			}

			if (!payloadHasDataToSend(payload))
			{
				selectionKey.interestOps(SelectionKey.OP_READ);
				return;
			}

		}

		if (payload.send(socketChannel))
			FS2Logger.finer("Payload sent successfully. Outbound queue size: " + outboundQueue.size());

	}

	/**
	 * Built fresh for each connection and sized to the hello buffer's capacity, separate from the
	 * shared outbound payload.
	 */
	private Payload createHelloPayload()
	{
		ByteBuffer hello = getHelloBuffer();
		Payload helloMessage = new Payload(hello.capacity());
		helloMessage.put(hello, MessageType.HELLO);
		helloMessage.pack();
		return helloMessage;
	}

	public void run()
	{
		int bread;
		// One 4096-byte buffer is cleared and reused for every read; each read hands whatever
		// arrived to recv.
		ByteBuffer rcvBuffer = ByteBuffer.allocate(4096);
		rcvBuffer.order(ByteOrder.BIG_ENDIAN);

		// Holds the hello payload until authentication, after which each pass switches to the
		// shared outbound payload.
		Payload currentPayload = outbound;
		long waitingTime = 0;

		while (runnable)
		{

			// A reconnect that completes at once sends the hello on this pass; a pending one waits
			// for OP_CONNECT.
			if (isReconnectRequired)
				if (!connect())
				{
					sleep(SELECTOR_TIMEOUT);
					continue;
				}
				else
				{
					isReconnectRequired = false;
					waitingTime = 0;
					if (connection.getSocketChannel().isConnected())
						currentPayload = createHelloPayload();
				}
			else if (connected)
				currentPayload = outbound;

			try
			{

				// Zero ready keys means a timeout or a wakeup from an enqueue. If authenticated,
				// write interest is set again so new messages get drained; otherwise a pending
				// connect moves toward its timeout.
				if (selector.select(SELECTOR_TIMEOUT) <= 0)
				{
					FS2Logger.finest("Selector woken.");
					if (connected)
					{

						if (SelectionKey.OP_WRITE != (SelectionKey.OP_WRITE & selectionKey.interestOps()))
						{
							int ops = selectionKey.interestOps() | SelectionKey.OP_WRITE;
							selectionKey.interestOps(ops);
						}
					}
					else
					{
						// connect pending?
						if (connection.getSocketChannel().isConnectionPending())
						{
							FS2Logger.info(String.format("Connecting to %s:%d ...", address.getAddress().getHostAddress(), address.getPort()));
							waitingTime += SELECTOR_TIMEOUT;
							if (CONNECTION_TIMEOUT < waitingTime)
							{
								FS2Logger.error("Connection timed out. Waited for " + TimeUnit.SECONDS.convert(waitingTime, TimeUnit.MILLISECONDS) + " s");
								waitingTime = 0;
								closeConnection();
							}
						}
					}
					continue;
				}

				Iterator<SelectionKey> it = selector.selectedKeys().iterator();

				while (it.hasNext())
				{
					SelectionKey key = it.next();
					SocketChannel channel = (SocketChannel) key.channel();

					// Completes the connect, then arms reads and writes so the hello goes out on
					// the writable check just below.
					if (key.isConnectable())
					{
						channel.finishConnect();
						FS2Logger.info(String.format("Connection to %s:%d established.", address.getAddress().getHostAddress(), address.getPort()));
						key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
						currentPayload = createHelloPayload();
					}

					if (key.isWritable())
					{
						FS2Logger.finest("Socket writable.");
						writeChannel(currentPayload, channel);
					}

					if (key.isReadable())
					{
						FS2Logger.finest("Socket readable.");
						if (connected && !channelReadable)
						{
							ByteBuffer connectionClosedDetectBuffer = ByteBuffer.allocate(1);
							bread = channel.read(connectionClosedDetectBuffer);

							if (-1 == bread)
							{
								channel.close();
								// Thrown so a peer close takes the same catch path as other
								// failures.
								throw new Exception("Connection closed by peer.");
							}
						}
						else
						{
							rcvBuffer.clear();
							bread = channel.read(rcvBuffer);
							if (-1 == bread)
							{
								channel.close();
								throw new Exception("Connection closed by peer.");
							}

							connection.recv(rcvBuffer);
						}
					}
					// The key is removed so the next select does not report it again.
					it.remove();
				}

			}
			catch (Throwable e)
			{
				// Any failure, including one thrown by a subclass handler, closes the connection,
				// notifies the subclass and pauses before the next pass reconnects.
				FS2Logger.error(e);
				closeConnection();
				onConnectionLost();
				sleep(SELECTOR_TIMEOUT);
			}

		}
		FS2Logger.info("Server stopped.");
		// Reached once setRunnable(false) is seen at the top of a pass.
		closeConnection();

	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	/**
	 * Closing the selector makes run's next select fail. That goes through the catch and
	 * reconnects to the new address.
	 */
	public void setAddress(InetSocketAddress address)
	{

		try
		{
			if (selector != null)
			{
				selector.close();
			}
			if (connection != null)
			{
				connection.getSocketChannel().close();
			}
		}
		catch (Exception e)
		{
			FS2Logger.error(e);
		}

		this.address = address;
	}

	/**
	 * The queue has no size limit; the wakeup ends a blocked select early so the message is picked
	 * up quickly.
	 */
	private void enqueueMessage(byte[] data)
	{
		outboundQueue.add(data);
		outboundQueueSize.addAndGet(data.length);
		FS2Logger.finest("Message enqueued. Outbound queue count: " + outboundQueue.size());
		if (this.selector != null)
		{
			this.selector.wakeup();
		}
	}

	public final void enqueueOutboundMessage(ByteBuffer bb)
	{
		// Sends the whole backing array whatever the buffer's position and limit are, and a
		// refusal while not authenticated goes unreported.
		enqueueOutboundMessage(bb.array());
	}

	/**
	 * Queues even before authentication. Such messages still wait for authentication to be
	 * written, and a close or reconnect clears them.
	 */
	public final void enqueueMessageForce(byte[] data)
	{
		enqueueMessage(data);
	}

	public final boolean enqueueOutboundMessage(byte[] data)
	{
		if (!connected)
			return false;

		enqueueMessage(data);
		return true;
	}

	public void clearStats()
	{
		dataSentSize.set(0);
		packetsSentCount.set(0);
	}

	/**
	 * Clears only the queue; a payload already being sent is kept.
	 */
	public void clearAllBuffers()
	{
		outboundQueue.clear();
		outboundQueueSize.set(0);

		FS2Logger.alwaysNote("All buffers cleared.");
	}

	public boolean isConnected()
	{
		return connected;
	}

	public long getOutboundQueueSize()
	{
		return outboundQueueSize.get();
	}

	public void setRunnable(boolean running)
	{
		this.runnable = running;
	}

	public long getSentCalls()
	{
		return packetsSentCount.get();
	}

	public long getSentDataSize()
	{
		return dataSentSize.get();
	}
}
