/*
 * Builds method instrumentation rules that match methods by access flags or by a declared
 * exception, and wraps matching methods with bytecode calling Tracer on entry, on each normal
 * return and on any thrown exception. The exception escapes again after the Tracer call.
 */
package com.gardedor.agent.instrument;

import com.gardedor.agent.in.Tracer;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;
import com.gardedor.common.rules.AccessModifier;

public final class SimpleInstrumentor implements Instrumentable {

	private final int maccess;
	private final String exception;
	private final boolean instrumentDefault;

	public SimpleInstrumentor(final int accessModifiers) {
		// The DEFAULT bit is split off because package-private methods have no access bit of their
		// own to match.
		this.maccess = accessModifiers & ~(AccessModifier.DEFAULT.getAccess());
		this.instrumentDefault = (accessModifiers & AccessModifier.DEFAULT
				.getAccess()) != 0;
		this.exception = null;
	}

	/**
	 * An exception rule leaves maccess at -1, which getDescription shows as ffffffff.
	 */
	public SimpleInstrumentor(final String exception) {
		this.exception = exception;
		this.maccess = -1;
		this.instrumentDefault = false;
	}

	@Override
	public String getDescription() {
		return String.format("RULE[%s] 0x%s", getType(),
				Integer.toHexString(maccess));
	}

	@Override
	public String getType() {
		return exception != null ? TYPE_EXCEPTION : TYPE_ACCESS;
	}

	@Override
	public MethodVisitor instrument(final MethodVisitor mv,
			final long symbolId, final int access, final String name,
			final String desc) {
		return new AdviceAdapter(Opcodes.ASM8, mv, access, name, desc) {

			private Label startFinally = new Label();

			@Override
			protected void onMethodEnter() {
				// The entry label opens the try range that visitMaxs closes.
				visitLabel(startFinally);

				// The symbol id is pushed as a long constant argument.
				visitLdcInsn(symbolId);

				invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_PUSHSIMPLE);
			}

			@Override
			public void visitInsn(int opcode) {
				// IRETURN through RETURN covers every return opcode, so each normal exit pops
				// once.
				if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
					invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_POP);
				}
				super.visitInsn(opcode);
			}

			@Override
			public void visitMaxs(int maxStack, int maxLocals) {
				// The handler is appended after the body, so its range covers the whole method.
				final Label endFinally = new Label();

				visitLabel(endFinally);

				// One copy of the throwable is consumed by the pop call; the other is rethrown.
				dup();
				invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_POP_EXC);

				visitInsn(Opcodes.ATHROW);
				// A null type catches every Throwable.
				visitTryCatchBlock(startFinally, endFinally, endFinally, null);

				super.visitMaxs(maxStack, maxLocals);
			}
		};
	}

	@Override
	public boolean shouldInstrument(String className, String name,
			String signature, int access, String[] exceptions) {
		// Exception rules need an exact internal-name match among declared exceptions. Access
		// rules match any shared access bit; with DEFAULT, a method without public, private or
		// protected bits (mask 7) also matches.
		if (null != exception) {
			if (exceptions == null || exceptions.length == 0) {
				return false;
			}
			for (String exc : exceptions) {
				if (exception.equals(exc)) {
					return true;
				}
			}
		} else if ((maccess & access) != 0) {
			return true;
		} else if (instrumentDefault) {
			// neither public, private nor protected
			return (access & 7) == 0;
		}
		return false;
	}
}
