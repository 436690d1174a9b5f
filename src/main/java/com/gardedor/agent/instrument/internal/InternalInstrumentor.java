/*
 * Builds ASM method adapters that insert a call to a configured static formatter, passing an
 * Object[] of the receiver (null for static methods), every boxed argument and, in exit mode, the
 * boxed return value. The constructor turns a rule into the formatter's owner type and method plus
 * the target class and method. shouldInstrument picks the methods to rewrite and instrument wraps
 * their visitor. In entry mode the call runs once at method start, inside a try/catch whose
 * handler hands the Throwable to FS2Logger.formatterErrorVoid; in exit mode it runs unguarded
 * before each return instruction.
 */
package com.gardedor.agent.instrument.internal;

import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;
import com.gardedor.common.rules.FormattedRule;

public class InternalInstrumentor implements Instrumentable {

	private final boolean instrumentOnExit;
	private final Method formatter;
	private final Type formatterClass;
	private final Method methodToInstrument;
	private final String classNameToInstrument;

	public InternalInstrumentor(FormattedRule formattedRule) {
		String formatterClassMethod = formattedRule.getFormatter();

		// Only a named formatter method can be called from the emitted code, so the "standard"
		// value is refused up front.
		if ("standard".equals(formatterClassMethod)) {
			throw new IllegalArgumentException("InternalInstrumentor can be used only with formatter body.");
		}

		// FORMATTER PART
		String[] ftab = formatterClassMethod.split("\\.");

		// The formatter string is split at its last dot: for "com.x.Fmt.format" the method is
		// "format" and the owner is "com.x.Fmt", stored in internal form as "com/x/Fmt". A string
		// with no dot makes the substring end negative and throws.
		String formatterMethod = ftab[ftab.length - 1];

		formatterClass = Type
				.getObjectType(formatterClassMethod.substring(0, formatterClassMethod.length() - formatterMethod.length() - 1).replaceAll("\\.", "/"));

		// Every formatter is called as static void <name>(Object[]), so the configured method must
		// have exactly that shape or the call throws NoSuchMethodError when reached.
		formatter = new Method(formatterMethod, Type.getType("V"), new Type[] { Type.getType("[Ljava/lang/Object;") });

		instrumentOnExit = formattedRule.isInstrumentOnExit();

		classNameToInstrument = formattedRule.getClassName().replaceAll("\\.", "/");
		// Method.getMethod parses a Java-style declaration such as "void read(byte[])" into the
		// name and descriptor that shouldInstrument compares.
		methodToInstrument = Method.getMethod(formattedRule.getMethodSignaturePattern());
	}

	@Override
	public String getDescription() {
		return String.format("RULE[IF] %s %s. FORMATTER: %s", methodToInstrument.getName(), methodToInstrument.getDescriptor(),
				formatter.getName() + formatter.getDescriptor());
	}

	@Override
	public String getType() {
		return TYPE_FORMATTER;
	}

	@Override
	public MethodVisitor instrument(MethodVisitor mv, final long symbolId, final int access, final String name, final String desc) {
		// isStatic decides whether slot 0 of the array gets null or this.
		final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
		final Method thisMethod = new Method(name, desc);
		final Type[] argumentTypes = thisMethod.getArgumentTypes();

		return new AdviceAdapter(Opcodes.ASM8, mv, access, name, desc) {
			// Marks the start of the range that visitMaxs covers with a catch-all handler; it is
			// visited in onMethodEnter, which AdviceAdapter calls after the super call in
			// constructors.
			private final Label startFinally = new Label();

			// Leaves the original return value on the stack and pushes a copy above it: null for
			// void, dup2 for the two-slot long and double, dup for the rest. ARETURN values are
			// already objects and are only duplicated; the others are boxed.
			private void loadReturnObject(int opcode) {
				if (opcode == Opcodes.RETURN) {
					visitInsn(Opcodes.ACONST_NULL);
				} else if (opcode == Opcodes.ARETURN) {
					dup();
				} else if (opcode == Opcodes.LRETURN || opcode == Opcodes.DRETURN) {
					dup2();
					box(Type.getReturnType(desc));
				} else {
					dup();
					box(Type.getReturnType(desc));
				}
			}

			@Override
			protected void onMethodEnter() {
				// The label is visited in both modes because visitMaxs always refers to it.
				visitLabel(startFinally);
				if (instrumentOnExit) {
					return;
				}

				FS2Logger.fine(String.format("[Enter] Instrumenting with internal formatter %s.%s", formatterClass.getClassName(), formatter.getName()));

				instrumentWithCustomFormatterWrapped();
			}

			@Override
			public void visitInsn(int opcode) {
				// IRETURN through RETURN are the six return opcodes; exits through ATHROW are not
				// instrumented.
				if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
					if (instrumentOnExit) {
						FS2Logger.fine(String.format("[Exit] Instrumenting with internal formatter %s.%s", formatterClass.getClassName(), formatter.getName()));

						instrumentWithCustomFormatter(opcode, true);
					}
				}
				super.visitInsn(opcode);
			}

			@Override
			public void visitMaxs(int maxStack, int maxLocals) {
				// Appends a handler for any exception type (null) covering startFinally to the end
				// of the body; it only rethrows what it caught, so exceptions leave the method
				// unchanged. It is emitted before super.visitMaxs closes the method.
				Label endFinally = new Label();
				visitLabel(endFinally);
				visitInsn(Opcodes.ATHROW);
				visitTryCatchBlock(startFinally, endFinally, endFinally, null);
				super.visitMaxs(maxStack, maxLocals);
			}

			// If the formatter call throws, the handler receives the Throwable on the stack and
			// formatterErrorVoid consumes it, so the original body still runs. On the normal path
			// goTo skips the handler.
			private void instrumentWithCustomFormatterWrapped() {
				Label tryLabel = new Label();
				Label tryEndLabel = new Label();
				Label exceptionHandler = new Label();
				visitTryCatchBlock(tryLabel, tryEndLabel, exceptionHandler, "java/lang/Throwable");
				visitLabel(tryLabel);
				instrumentWithCustomFormatter(0, false);
				visitLabel(tryEndLabel);
				Label end = new Label();
				goTo(end);
				visitLabel(exceptionHandler);
				invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_ERROR_FORMATTER_VOID);
				visitLabel(end);
			}

			// Example for an instance method (int, String) returning long in exit mode: size is 4
			// and the array becomes [this, Integer, String, Long]. With withReturn the stack ...,
			// ret, boxed, arr is turned by dupX1 and swaps into ..., ret, arr, arr, idx, boxed.
			// AASTORE then stores the boxed value and leaves arr for invokeStatic, with ret still
			// below for the return instruction.
			private void instrumentWithCustomFormatter(final int opcode, final boolean withReturn) {
				int size = 1 + argumentTypes.length;

				if (withReturn) {
					size++;
					loadReturnObject(opcode);
				}

				// BIPUSH carries a signed byte, so the array size and indexes fit only up to 127.
				visitIntInsn(Opcodes.BIPUSH, size);
				newArray(Type.getType(Object.class));
				dup();

				visitIntInsn(Opcodes.BIPUSH, 0);

				if (isStatic) {
					FS2Logger.fine("Instrumenting static method with custom formatter...");
					visitInsn(Opcodes.ACONST_NULL);
				} else {
					FS2Logger.fine("Instrumenting instance method with custom formatter...");
					loadThis();
				}
				visitInsn(Opcodes.AASTORE);

				int arg;
				// Indexes 1 to n hold the arguments in declaration order, primitives boxed.
				for (arg = 0; arg < argumentTypes.length; arg++) {
					dup();
					visitIntInsn(Opcodes.BIPUSH, arg + 1);
					loadArg(arg);
					box(argumentTypes[arg]);
					visitInsn(Opcodes.AASTORE);
				}

				if (withReturn) {
					dupX1();
					swap();
					// arg equals argumentTypes.length after the loop, so the return value goes
					// into the array's last slot.
					visitIntInsn(Opcodes.BIPUSH, arg + 1);
					swap();
					visitInsn(Opcodes.AASTORE);
				}

				invokeStatic(formatterClass, formatter);
			}

		};

	}

	/**
	 * Both name and descriptor must equal the rule's. The class must then equal the rule's
	 * internal name, or the rule's class is "*" to match any class.
	 */
	@Override
	public boolean shouldInstrument(String className, String name, String signature, int access, String[] exceptions) {
		if (!methodToInstrument.getName().equals(name) || !methodToInstrument.getDescriptor().equals(signature)) {
			return false;
		}

		return (classNameToInstrument.equals("*") || classNameToInstrument.equals(className));
	}

	public String getClassNameToInstrument() {
		return classNameToInstrument;
	}

}
