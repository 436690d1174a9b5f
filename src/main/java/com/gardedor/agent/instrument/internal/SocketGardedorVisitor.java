/*
 * Class visitor that wraps socket I/O methods with the internal profile's instrumentation and
 * records each one's traffic direction. visit stores the class name and enables instrumentation
 * unless the class is an annotation type. visitMethod then skips static initializers, constructors
 * and native, abstract or synthetic methods, and asks the internal profile for a matching
 * Instrumentable. For each match it counts the method on the master profile, gets its symbol id,
 * files its direction in SocketsStats and returns the wrapped visitor. isAtLeastOneInstrumented
 * reports whether any method was wrapped.
 */
package com.gardedor.agent.instrument.internal;

import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.ext.SocketsStats;
import com.gardedor.agent.ext.SocketsStats.Direction;
import com.gardedor.agent.instrument.GardedorVisitable;
import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class SocketGardedorVisitor extends ClassVisitor implements Opcodes, GardedorVisitable {
	/**
	 * Native and abstract methods have no body to rewrite and synthetic ones are
	 * compiler-generated, so methods with any of these flags pass through.
	 */
	private static final int forbiddenMethodsAccess = ACC_NATIVE | ACC_ABSTRACT | ACC_SYNTHETIC;

	/**
	 * Only the internal profile is checked for null; the master profile is used unchecked for
	 * counting and registration.
	 */
	public SocketGardedorVisitor(int api, ClassVisitor cv, Profile masterProfile, Profile internalProfile) {
		super(api, cv);

		this.masterProfile = masterProfile;
		this.internalProfile = internalProfile;
		if (this.internalProfile == null) {
			throw new IllegalStateException("No internal profile.");
		}
	}

	private static final String CLASS_INITIALIZER = "<clinit>";
	private static final String CONSTRUCTOR = "<init>";
	private String className;
	/**
	 * Set true in visit unless the class is an annotation type and never reset afterwards.
	 */
	private boolean instrument = false;
	private final Profile masterProfile;
	private final Profile internalProfile;
	private boolean atLeastOneInstrumented = false;

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		className = name;

		FS2Logger.finest(String.format("Visiting class %s %s", name, superName));

		if ((access & Opcodes.ACC_ANNOTATION) == 0) {
			instrument = true;
			FS2Logger.finer("Class matched: " + name);
		}

		cv.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (!instrument || CLASS_INITIALIZER.equals(name) || CONSTRUCTOR.equals(name) || ((forbiddenMethodsAccess & access) != 0)) {
			return mv;
		}
		FS2Logger.finest(String.format("Visiting method %s %s", name, desc));

		Instrumentable mi = internalProfile.methodMatched(name, desc, access, exceptions, className);
		if (mi == null) {
			return mv;
		}
		// The counter is raised before instrument is called, so im is this method's sequence
		// number for registration and logging.
		long im = masterProfile.instrumentedMethodsCount.incrementAndGet();
		long symbolId = Manager.getSymbolsRegistry().getSymbolId(className.intern(), name.intern(), desc.intern());
		// The low 32 bits of the symbol id key the direction map: 0x0000000500000007 gives 7.
		long methodId=symbolId&0xFFFFFFFFl;
		// A method whose name starts with "read" counts as inbound; every other matched method,
		// such as write, counts as outbound.
		Direction direction = name.startsWith("read")?Direction.INBOUND:Direction.OUTBOUND;
		// putIfAbsent keeps the first direction recorded for an id.
		SocketsStats.socketIOMethods.putIfAbsent(methodId, direction);
		MethodVisitor methodVisitor = mi.instrument(mv, symbolId, access, name, desc);
		masterProfile.registerInstrumentedMethod(im, symbolId);
		FS2Logger.finer(String.format("#%d [%s] instrumented method: %s", im, mi.getType(), name + desc));

		this.atLeastOneInstrumented = true;
		return methodVisitor;
	}

	@Override
	public ClassVisitor getClassVisitor() {
		return this;
	}

	@Override
	public boolean isAtLeastOneInstrumented() {
		return atLeastOneInstrumented;
	}
}
