/*
 * Rewrites a socket class's methods while ASM visits them, injecting calls to SocketInstrumentor's
 * static logging hooks. visitMethod compares each concrete method's name and descriptor against
 * the private Method constants and wraps each match in an AdviceAdapter. Constructors, bind and
 * connect log their address arguments on entry, while accept variants pass the returned object to
 * a hook on exit. visit records the class name first so the later log lines can report it, and
 * methods that match nothing pass through unchanged.
 */
package com.gardedor.agent.instrument.socket;

import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class SocketVisitor extends ClassVisitor implements Opcodes {
	private static final String CONSTRUCTORNAME = "<init>";

	/**
	 * Abstract and native methods have no bytecode body to add advice to; synthetic ones are left
	 * alone too.
	 */
	final private static int forbiddenMethodsAccess = ACC_SYNTHETIC | ACC_ABSTRACT | ACC_NATIVE;

	/**
	 * The constants below are only patterns that visitMethod compares against the visited method's
	 * name and descriptor; none of them is ever called.
	 */
	private final static Method CONSTRUCTOR1 = new Method(CONSTRUCTORNAME, Type.getType("V"), new Type[] {
			Type.getType(InetAddress.class), Type.getType("I") });

	private final static Method CONSTRUCTOR2 = new Method(CONSTRUCTORNAME, Type.getType("V"), new Type[] {
			Type.getType(String.class), Type.getType("I") });

	/**
	 * Takes (String, int, InetAddress, int); only the first two arguments reach the hook.
	 */
	private final static Method CONSTRUCTOR3 = new Method(CONSTRUCTORNAME, Type.getType("V"), new Type[] {
			Type.getType(String.class), Type.getType("I"), Type.getType(InetAddress.class), Type.getType("I") });

	private final static Method CONSTRUCTOR4 = new Method(CONSTRUCTORNAME, Type.getType("V"), new Type[] {
			Type.getType(InetAddress.class), Type.getType("I"), Type.getType(InetAddress.class), Type.getType("I") });

	private final static Method BIND = new Method("bind", Type.getType("V"), new Type[] {
			Type.getType(SocketAddress.class) });

	private final static Method BIND4 = new Method("bind", Type.getType("V"), new Type[] {
			Type.getType(SocketAddress.class), Type.getType("I") });

	/**
	 * Bind variants that return ServerSocketChannel still get instrumentBind, since argument 0 is
	 * a SocketAddress here as well.
	 */
	private final static Method BIND2 = new Method("bind", Type.getType(ServerSocketChannel.class), new Type[] {
			Type.getType(SocketAddress.class), Type.getType("I") });

	private final static Method BIND3 = new Method("bind", Type.getType(ServerSocketChannel.class), new Type[] {
			Type.getType(SocketAddress.class) });

	private final static Method ACCEPT = new Method("accept", Type.getType(Socket.class), new Type[] {});

	// java.nio.channels.ServerSocketChannel.accept zwraca SocketChannel, wiec ma osobny deskryptor
	private final static Method ACCEPT2 = new Method("accept", Type.getType(SocketChannel.class), new Type[] {});

	private final static Method IMPLACCEPT = new Method("implAccept", Type.getType(Socket.class), new Type[] {});

	/**
	 * Only a connect that takes a SocketAddress and returns boolean matches this pattern.
	 */
	private final static Method CONNECT = new Method("connect", Type.getType("Z"), new Type[] {
			Type.getType(SocketAddress.class) });

	/**
	 * Takes (int, int, InetAddress).
	 */
	private final static Method SSCONSTRUCTOR1 = new Method(CONSTRUCTORNAME, Type.getType("V"), new Type[] {
			Type.getType("I"), Type.getType("I"), Type.getType(InetAddress.class) });

	/**
	 * Internal name set by visit and used only in log messages; each visitor handles one class.
	 */
	private String className;

	SocketVisitor(final int api, final ClassVisitor cv) {
		super(api, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		FS2Logger.finer("SOCKETS: Visiting socket class: " + name);
		className = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	/**
	 * In a constructor, AdviceAdapter fires onMethodEnter after the call to the superclass or this
	 * constructor, so the hook runs on an initialised object. loadArgs pushes both arguments in
	 * declared order, which matches CONSTRUCTOR1M's (InetAddress, int).
	 */
	private MethodVisitor instrumentConstructor1(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket constructor [%s] method [%s][%s]", className, name,
				desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArgs();
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.CONSTRUCTOR1M);
			}
		};
	}

	private MethodVisitor instrumentConstructor2(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket constructor [%s] method [%s][%s]", className, name,
				desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArgs();
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.CONSTRUCTOR2M);
			}
		};
	}

	/**
	 * The descriptor has four arguments but the hook takes two, so only the String and the int are
	 * pushed; loadArgs would push all four and fail to match the hook's descriptor.
	 */
	private MethodVisitor instrumentConstructor3(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket constructor [%s] method [%s][%s]", className, name,
				desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArg(0);
				loadArg(1);
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.CONSTRUCTOR3M);
			}
		};
	}

	private MethodVisitor instrumentConstructor4(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket constructor [%s] method [%s][%s]", className, name,
				desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArg(0);
				loadArg(1);
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.CONSTRUCTOR4M);
			}
		};
	}

	/**
	 * For (int, int, InetAddress), loadArg(2) pushes the InetAddress and loadArg(0) the first int,
	 * giving the (InetAddress, int) order that SSCONSTRUCTOR1M expects; the middle int is not
	 * passed.
	 */
	private MethodVisitor instrumentConstructorSS1(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting server socket constructor [%s] method [%s][%s]",
				className, name, desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArg(2);
				loadArg(0);
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.SSCONSTRUCTOR1M);
			}
		};
	}

	/**
	 * Shared by all four bind descriptors, each of which has a SocketAddress at argument 0, the
	 * hook's only argument. The advice runs on entry, so the address is logged even if binding
	 * then fails.
	 */
	private MethodVisitor instrumentBind(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket [%s] method [%s][%s]", className, name, desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArg(0);
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.BINDM);
			}
		};
	}

	/**
	 * onMethodExit fires before every return and before athrow, so the ARETURN check limits
	 * logging to normal returns. On the stack, [socket] becomes [socket, socket] after dup, and
	 * the hook consumes one, leaving the socket to be returned.
	 */
	private MethodVisitor instrumentAccept(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket [%s] method [%s][%s]", className, name, desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodExit(int opcode) {
				if (ARETURN == opcode) {
					dup(); // returnValue -> returnValue, returnValue
					invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.ACCEPTM);
				}
			}
		};
	}

	/**
	 * Same as instrumentAccept, but the returned SocketChannel goes to the ACCEPTM2 hook.
	 */
	private MethodVisitor instrumentAccept2(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket [%s] method [%s][%s]", className, name, desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodExit(int opcode) {
				if (ARETURN == opcode) {
					dup(); // returnValue -> returnValue, returnValue
					invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.ACCEPTM2);
				}
			}
		};
	}

	/**
	 * Entry advice that passes argument 0, the SocketAddress, to the CONNECTM hook.
	 */
	private MethodVisitor instrumentConnect(MethodVisitor methodVisitor, int access, String name, String desc) {
		FS2Logger.fine(String.format("SOCKETS: Instrumenting socket [%s] method [%s][%s]", className, name, desc));
		return new AdviceAdapter(api, methodVisitor, access, name, desc) {
			@Override
			protected void onMethodEnter() {
				loadArg(0);
				invokeStatic(SocketInstrumentor.TYPE, SocketInstrumentor.CONNECTM);
			}
		};
	}

	/**
	 * super.visitMethod is called first so that every method is still written, with or without
	 * advice. Constructors are checked against five descriptors and bind against four. ACCEPT and
	 * IMPLACCEPT share the Socket exit advice, while ACCEPT2 differs only in its return type. A
	 * matching name with an unlisted descriptor falls through to the plain visitor.
	 */
	@Override
	public MethodVisitor visitMethod(

	final int access, final String name, final String desc, final String signature, final String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ((forbiddenMethodsAccess & access) != 0) {
			return mv;
		}
		if (CONSTRUCTORNAME.equals(name)) {
			if (desc.equals(CONSTRUCTOR1.getDescriptor()))
				return instrumentConstructor1(mv, access, name, desc);
			else if (desc.equals(CONSTRUCTOR2.getDescriptor()))
				return instrumentConstructor2(mv, access, name, desc);
			else if (desc.equals(CONSTRUCTOR3.getDescriptor()))
				return instrumentConstructor3(mv, access, name, desc);
			else if (desc.equals(CONSTRUCTOR4.getDescriptor()))
				return instrumentConstructor4(mv, access, name, desc);
			else if (desc.equals(SSCONSTRUCTOR1.getDescriptor()))
				return instrumentConstructorSS1(mv, access, name, desc);
		} else if (name.equals(BIND.getName())) {
			if (desc.equals(BIND.getDescriptor()))
				return instrumentBind(mv, access, name, desc);
			if (desc.equals(BIND2.getDescriptor()))
				return instrumentBind(mv, access, name, desc);
			if (desc.equals(BIND3.getDescriptor()))
				return instrumentBind(mv, access, name, desc);
			if (desc.equals(BIND4.getDescriptor()))
				return instrumentBind(mv, access, name, desc);
		} else if (name.equals(ACCEPT.getName()) && desc.equals(ACCEPT.getDescriptor()))
			return instrumentAccept(mv, access, name, desc);
		else if (name.equals(IMPLACCEPT.getName()) && desc.equals(IMPLACCEPT.getDescriptor()))
			return instrumentAccept(mv, access, name, desc);
		else if (name.equals(ACCEPT2.getName()) && desc.equals(ACCEPT2.getDescriptor()))
			return instrumentAccept2(mv, access, name, desc);
		else if (name.equals(CONNECT.getName()) && desc.equals(CONNECT.getDescriptor()))
			return instrumentConnect(mv, access, name, desc);

		// Reached by every method no rule matched, including unmatched constructor and bind
		// overloads.
		return mv;
	}
}
