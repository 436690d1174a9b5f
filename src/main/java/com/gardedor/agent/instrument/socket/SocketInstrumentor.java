/*
 * Finds socket-related classes already loaded in the JVM and rewrites their bytecode so that their
 * constructors and their bind, connect and accept methods call the static logging hooks at the
 * bottom of this class. start() schedules one scan two seconds later on a daemon thread. The scan
 * records each matching class's internal name in socketClasses and asks the Instrumentation to
 * retransform it. isSocketClass accepts those names alongside five fixed JDK names, and transform
 * runs SocketVisitor over a class's bytes. Each public Method constant describes one hook by name
 * and descriptor, which the injected invokestatic instructions rely on.
 */
package com.gardedor.agent.instrument.socket;

import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.instrument.GardedorClassWriter;
import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SocketInstrumentor {

	/**
	 * Owner type of the hooks; SocketVisitor passes it to invokeStatic, so injected calls target
	 * this class by its internal name.
	 */
	public final static Type TYPE = Type.getType(SocketInstrumentor.class);

	/**
	 * Has a single daemon thread, so a pending scan never keeps the JVM alive.
	 */
	private final ScheduledExecutorService scheduledExecutorService;

	/**
	 * Used as a concurrent set of internal (slash-separated) class names, whose values are always
	 * 0; the scan thread writes it while isSocketClass may read it from other threads.
	 */
	private final ConcurrentHashMap<String, Integer> socketClasses = new ConcurrentHashMap<String, Integer>();

	public SocketInstrumentor() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("[FLP] Socket Reloader");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Expects an internal name such as java/net/Socket, not a dotted one; subclasses match only
	 * after reloadSocket has added them.
	 */
	public boolean isSocketClass(String className) {
		return className.equals("java/net/Socket")
			|| className.equals("java/net/SocketImpl")
			|| className.equals("java/net/ServerSocket")
			|| className.equals("java/nio/channels/ServerSocketChannel")
			|| className.equals("java/nio/channels/SocketChannel")
			|| socketClasses.get(className) != null;
	}

	/**
	 * The loader goes only to the class writer, and clazzDotted only to the log line.
	 * EXPAND_FRAMES is needed because the AdviceAdapter-based visitors remap locals, and
	 * COMPUTE_FRAMES with COMPUTE_MAXS rebuilds frames and stack limits after calls are injected.
	 */
	public byte[] transform(final ClassLoader loader, final String clazzDotted, final byte[] classfileBuffer) {
		final ClassReader reader = new ClassReader(classfileBuffer);
		final ClassWriter writer = new GardedorClassWriter(reader, ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS, loader);
		final SocketVisitor visitor = new SocketVisitor(Opcodes.ASM6, writer);
		reader.accept(visitor, ClassReader.EXPAND_FRAMES);
		FS2Logger.fine(String.format("SOCKETS: Socket class visited: [%s]", clazzDotted));
		return writer.toByteArray();
	}

	/**
	 * isAssignableFrom also catches subclasses and implementations. For a loaded subclass
	 * com.x.MySocket, cn becomes com/x/MySocket and is stored before the retransform, so
	 * isSocketClass already accepts it when retransformClasses runs.
	 */
	private void reloadSocket(Instrumentation instrumentation) {
		FS2Logger.fine("SOCKETS: Socket scheduler fired.");
		List<Class<?>> toRetransform = new ArrayList<Class<?>>();
		Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();
		for (Class<?> clazz : loadedClasses) {
			if (Socket.class.isAssignableFrom(clazz)
				|| ServerSocket.class.isAssignableFrom(clazz)
				|| ServerSocketChannel.class.isAssignableFrom(clazz)
				|| SocketChannel.class.isAssignableFrom(clazz)
				|| SocketImpl.class.isAssignableFrom(clazz)
				|| clazz.getName().equals("java.net.Socket")
				|| clazz.getName().equals("java.net.ServerSocket")
				|| clazz.getName().equals("java.nio.channels.ServerSocketChannel")) {
				String cn = clazz.getName().replace('.', '/');
				socketClasses.putIfAbsent(cn, 0);
				FS2Logger.finer("SOCKETS: Socket class found: " + cn);
				FS2Logger.fine("SOCKETS: Socket class added to retransform: " + clazz.getName());
				toRetransform.add(clazz);
			}
		}
		if (!toRetransform.isEmpty()) {
			FS2Logger.fine("SOCKETS: Socket class to reload: " + toRetransform.size());
			for (Class<?> socketClass : toRetransform) {
				// Classes are retransformed one at a time, so an unmodifiable class is logged and
				// skipped without stopping the rest.
				try {
					instrumentation.retransformClasses(socketClass);
				} catch (UnmodifiableClassException e) {
					FS2Logger.error("SOCKETS: Socket class reload failure: " + socketClass.getName());
				}
			}
		}
	}

	/**
	 * Runs the scan once, two seconds after the call, not periodically; each further call queues
	 * another scan. Throwable is caught so a failure is logged rather than only held in the
	 * discarded future.
	 */
	public void start() {
		scheduledExecutorService.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					reloadSocket(Gardedor.getInstrumentation());
				} catch (Throwable t) {
					FS2Logger.error(t);
				}
			}
		}, 2, TimeUnit.SECONDS);
	}

	/**
	 * Descriptor (Ljava/net/InetAddress;I)V. Name and descriptor must equal a static method of
	 * this class, because the injected invokestatic is resolved by them alone when the rewritten
	 * code runs.
	 */
	public final static Method CONSTRUCTOR1M = new Method("CONSTRUCTOR1", Type.getType("V"), new Type[] {
			Type.getType(InetAddress.class), Type.getType("I") });

	public static void CONSTRUCTOR1(InetAddress addr, int port) {
		FS2Logger.info("SOCKETS: Lacze1 sie z " + addr + " " + port);
	}

	public final static Method CONSTRUCTOR2M = new Method("CONSTRUCTOR2", Type.getType("V"), new Type[] {
			Type.getType(String.class), Type.getType("I") });

	public static void CONSTRUCTOR2(String addr, int port) {
		FS2Logger.info("SOCKETS: Lacze2 sie z " + addr + " " + port);
	}

	public final static Method CONSTRUCTOR3M = new Method("CONSTRUCTOR3", Type.getType("V"), new Type[] {
			Type.getType(String.class), Type.getType("I") });

	public static void CONSTRUCTOR3(String addr, int port) {
		FS2Logger.info("SOCKETS: Lacze3 sie z " + addr + " " + port);
	}

	public final static Method CONSTRUCTOR4M = new Method("CONSTRUCTOR1", Type.getType("V"), new Type[] {
			Type.getType(InetAddress.class), Type.getType("I") });

	public static void CONSTRUCTOR4(InetAddress addr, int port) {
		FS2Logger.info("SOCKETS: Lacze1 sie z " + addr + " " + port);
	}

	/**
	 * Takes (InetAddress, int); the visitor reorders a server constructor's arguments to fit this
	 * order.
	 */
	public final static Method SSCONSTRUCTOR1M = new Method("SSCONSTRUCTOR1", Type.getType("V"), new Type[] {
			Type.getType(InetAddress.class), Type.getType("I") });

	public static void SSCONSTRUCTOR1(InetAddress addr, int port) {
		FS2Logger.info("SOCKETS: Binduje SS sie z " + addr + " " + port);
	}

	/**
	 * Its name is that of the static method CONNECTM below, not connect.
	 */
	public final static Method CONNECTM = new Method("CONNECTM", Type.getType("V"), new Type[] {
			Type.getType(SocketAddress.class) });

	public static void CONNECTM(SocketAddress addr) {
		FS2Logger.info("SOCKETS: Connect do " + addr);
	}

	public final static Method BINDM = new Method("bind", Type.getType("V"), new Type[] {
			Type.getType(SocketAddress.class) });

	public static void bind(SocketAddress addr) {
		FS2Logger.info("SOCKETS: Binduje sie do " + addr);
	}

	/**
	 * Takes the Socket returned by accept: the injected code duplicates the return value and this
	 * call consumes the copy, leaving the original to be returned.
	 */
	public final static Method ACCEPTM = new Method("accept", Type.getType("V"), new Type[] { Type.getType(Socket.class) });

	public static void accept(Socket addr) {
		FS2Logger.info("SOCKETS: Accepting " + addr.getInetAddress());
	}

	/**
	 * Same pattern as ACCEPTM, for a SocketChannel result.
	 */
	public final static Method ACCEPTM2 = new Method("accept", Type.getType("V"), new Type[] { Type
			.getType(SocketChannel.class) });

	public static void accept(SocketChannel addr) {
		FS2Logger.info("SOCKETS: Accepting 2 " + addr);
	}
}
