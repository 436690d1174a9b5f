/*
 * Connects to the manager endpoint with a fully readable channel, so every incoming message is
 * parsed and dispatched. The hello carries the current profile's two UUID halves, its hash and the
 * encoded database address after the standard header. A hello reply authenticates the link.
 * Commands and queries go to handlers that share one small thread pool.
 */
package com.gardedor.agent.comm;

import com.gardedor.agent.collector.HotMethods;
import com.gardedor.agent.collector.JMX;
import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.control.AgentCommandHandler;
import com.gardedor.agent.control.AgentQueryHandler;
import com.gardedor.agent.control.Database;
import com.gardedor.agent.control.ProfileHandler;
import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.common.protocol.AgentProtocol;
import com.gardedor.common.protocol.MessageType;
import com.gardedor.common.protocol.Protocol;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ManagerLink extends Link
{
	private static final int THREADPOOL_LONG_RUN_CORE_SIZE = 3;
	private static final int THREADPOOL_LONG_RUN_POOL_SIZE = 3;
	private static final int THREADPOOL_LONG_RUN_KEEP_ALIVE = 120;
	private static final int THREADPOOL_LONG_RUN_QUEUE_SIZE = 5;


	private final byte[] gardedorId;
	private final AgentCommandHandler commandHandler;
	private final AgentQueryHandler queryHandler;
	private final ProfileHandler profileHandler;
	private final Database database;


	public ManagerLink(final byte[] gardedorId, final InetSocketAddress address, final ProfileHandler profileHandler,
		final HotMethods hmCollector, final Database database, final JMX jmx)
	{
		super(true);

		this.gardedorId = gardedorId;
		// Runs before any connection exists, so it only stores the address.
		setAddress(address);

		// Three daemon threads with a five-slot queue. With the default abort policy, a ninth task
		// while all are busy is rejected.
		ThreadPoolExecutor handleRequestExecutor = new ThreadPoolExecutor(THREADPOOL_LONG_RUN_CORE_SIZE,
			THREADPOOL_LONG_RUN_POOL_SIZE,
			THREADPOOL_LONG_RUN_KEEP_ALIVE,
			TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(THREADPOOL_LONG_RUN_QUEUE_SIZE),
			new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r);
					t.setDaemon(true);
					t.setName(String.format("[FLP] Command Executor-%d", t.getId()));
					return t;
				}
			});

		commandHandler = new AgentCommandHandler(handleRequestExecutor, address, hmCollector, database, profileHandler);
		queryHandler = new AgentQueryHandler(handleRequestExecutor, this, jmx, hmCollector);
		this.profileHandler = profileHandler;
		this.database = database;
	}

	@Override
	protected ByteBuffer getHelloBuffer()
	{
		// Zeros are sent when no profile is loaded.
		long uuid1 = 0;
		long uuid2 = 0;
		long profileHash = profileHandler.getProfileHash();
		Profile profile = profileHandler.getCurrentProfile();
		if (profile != null)
		{
			uuid1 = profile.getUuid1();
			uuid2 = profile.getUuid2();
		}
		ByteBuffer url = Protocol.nUrl(database.getAddress());
		// 24 bytes cover three longs (uuid1, uuid2, profile hash), followed by the encoded
		// database URL. The 20-byte URL gives 44.
		int helloManagerSize = 24 + url.remaining();

		ByteBuffer helloMessage = AgentProtocol.helloManager(GardedorConfig.SYSTEM_STARTUP, gardedorId,
				GardedorConfig.platform, Gardedor.getJvmVersion(), helloManagerSize);

		helloMessage.putLong(uuid1);
		helloMessage.putLong(uuid2);
		helloMessage.putLong(profileHash);

		helloMessage.put(url);
		// Rewound because the puts above left the position at the end; sending starts from the
		// header.
		helloMessage.rewind();
		return helloMessage;
	}

	@Override
	protected void onConnectionLost()
	{
		//nothing to be done here
	}

	@Override
	protected void onMessageReceived(MessageType messageType, ByteBuffer byteBuffer)
	{
		switch (messageType)
		{
			case HELLO: handleHello(byteBuffer); break;
			case AGENT_COMMAND: commandHandler.handle(byteBuffer); break;
			case QUERY_AGENT: queryHandler.handle(byteBuffer); break;
			default:
				FS2Logger.error("Unsupported message type: " + messageType); break;
		}

	}

	private void handleHello(ByteBuffer response)
	{
		FS2Logger.info("Hello message response received.");

		// The leading long of the reply is skipped; unlike the database link, no symbol flush
		// precedes authentication.
		response.getLong();
		setAuthenticated(true);
	}

}
