/*
 * Rewrites the bytecode of one rule-selected method so that it reports its calls to the Tracer.
 * The constructor turns a FormattedRule into a target class and method plus an optional static
 * formatter. shouldInstrument matches candidate methods, and instrument wraps their method visitor
 * in an AdviceAdapter. That adapter pushes a tracer entry at method start and pops it before every
 * return. It also pops it from a catch-all handler, appended in visitMaxs, before rethrowing. The
 * text describing the call's arguments (and, on exit instrumentation, the return value) comes from
 * a StringBuilder or from passing an Object[] to the custom formatter.
 */
package com.gardedor.agent.instrument;

import com.gardedor.agent.in.Tracer;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.api.agent.Formatter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import com.gardedor.common.rules.FormattedRule;

public class FormatterInstrumentor implements Instrumentable {

    /**
     * When set, the tracer receives flag value 2 instead of 0 with each entry, as built in
     * instrument.
     */
    private final boolean ignoreThreshold;
    /**
     * Chooses when the argument string is built. False builds it on entry and uses
     * TRACER_PUSH/TRACER_POP. True pushes only the id on entry (TRACER_PUSH2) and builds the
     * string, including the return value, before each return (TRACER_POP2).
     */
    private final boolean instrumentOnExit;

    /**
     * Both this and formatterClass are null when the rule names the standard formatter; otherwise
     * this is the static method called as String name(Object[]) on formatterClass.
     */
    private final org.objectweb.asm.commons.Method formatter;
    private final Type formatterClass;

    /**
     * Target method parsed from the rule's Java-style signature; classNameToInstrument is a
     * slash-separated internal name or "*".
     */
    private final org.objectweb.asm.commons.Method methodToInstrument;
    private final String classNameToInstrument;

    public FormatterInstrumentor(FormattedRule formattedRule) {
        final String formatterClassMethod = formattedRule.getFormatter();
        // A custom formatter is given as a fully qualified class name plus method, e.g.
        // "a.b.Fmt.render" gives method "render" and class a/b/Fmt: the substring drops the method
        // name and the dot before it.
        if ("standard".equals(formatterClassMethod)) {
            formatter = null;
            formatterClass = null;
        } else {
            final String[] ftab = formatterClassMethod.split("\\.");
            final String formatterMethod = ftab[ftab.length - 1];
            formatterClass = Type.getObjectType(formatterClassMethod.substring(0, formatterClassMethod.length() - formatterMethod.length() - 1).replaceAll("\\.", "/"));
            // The descriptor is fixed to ([Ljava/lang/Object;)Ljava/lang/String; and the call
            // below is invokeStatic, so the named method must be static with exactly that shape to
            // link.
            formatter = new org.objectweb.asm.commons.Method(formatterMethod, Type.getType(String.class), new Type[]{Type.getType("[Ljava/lang/Object;")});
        }
        instrumentOnExit = formattedRule.isInstrumentOnExit();
        ignoreThreshold = formattedRule.isIgnoreThreshold();

        classNameToInstrument = formattedRule.getClassName().replaceAll("\\.", "/");
        // Method.getMethod parses a declaration such as "void run(int, java.lang.String)" into a
        // name and a descriptor.
        methodToInstrument = org.objectweb.asm.commons.Method.getMethod(formattedRule.getMethodSignaturePattern());
    }

    @Override
    public String getDescription() {
        return String.format("RULE[%s] %s %s. FORMATTER: %s", getType(),  methodToInstrument.getName(), methodToInstrument.getDescriptor(), (formatter == null ? "standard" : formatter.getName() + formatter.getDescriptor()));
    }

    public String getType() {
        return (formatter == null) ? TYPE_FSTANDARD : TYPE_FORMATTER;
    }

    /**
     * symbolId is baked into the generated code as a long constant that identifies the method to
     * the tracer; name and desc are those of the method being visited and supply the argument and
     * return types used below.
     */
    public MethodVisitor instrument(MethodVisitor mv, final long symbolId, int access, final String name, final String desc) {
        final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        final org.objectweb.asm.commons.Method thisMethod = new org.objectweb.asm.commons.Method(name, desc);
        final Type[] argumentTypes = thisMethod.getArgumentTypes();

        // flag 2 tells the tracer to ignore the threshold
        final byte extensionFlag = (ignoreThreshold) ? (byte) 2 : 0;
        // One push in onMethodEnter, one pop at each normal return and one pop in the visitMaxs
        // handler keep the tracer's entries balanced on every exit path.
        return new AdviceAdapter(Opcodes.ASM8, mv, access, name, desc) {

            // Start of the catch-all range, placed at entry so the handler added in visitMaxs
            // covers the whole body including the push.
            private Label startFinally = new Label();

            // Leaves a boxed copy of the value about to be returned on top, with the original kept
            // below; void methods get null. Long and double take two slots, hence dup2. E.g.
            // IRETURN of int 5 leaves [5, Integer(5)].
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

            // Stack before the tracer call is [symbolId long, flag byte], plus the argument string
            // unless instrumenting on exit.
            protected void onMethodEnter() {
                visitLabel(startFinally);
                visitLdcInsn(symbolId);
                visitLdcInsn(extensionFlag);

                if (instrumentOnExit) {
                    invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_PUSH2);
                    return;
                }
                if (formatter != null) {
                    FS2Logger.fine(String.format("[Enter] Instrumenting with custom formatter %s.%s", formatterClass.getClassName(), formatter.getName()));
                    instrumentWithCustomFormatterWrapped(extensionFlag);
                } else {
                    instrumentWithStandardFormatter(0, false);
                }
                invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_PUSH);
            }

            public void visitInsn(int opcode) {

                // IRETURN through RETURN are the six return opcodes. ACONST_NULL, AASTORE and
                // ATHROW emitted by the helpers through visitInsn fall outside this range, so they
                // are not instrumented again.
                if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                    if (!instrumentOnExit) {
                        // Entry already supplied the string, so only the pop is needed before the
                        // return.
                        invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_POP);
                        super.visitInsn(opcode);
                        return;
                    }
                    if (formatter != null) {
                        FS2Logger.fine(String.format("[Exit] Instrumenting with custom formatter %s.%s", formatterClass.getClassName(), formatter.getName()));
                        instrumentWithCustomFormatterOnExitWrapped(opcode);
                    } else {
                        instrumentWithStandardFormatter(opcode, true);
                    }
                    // Called with the built string on top of the stack, above the original return
                    // value that the return instruction then uses.
                    invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_POP2);
                }
                super.visitInsn(opcode);
            }

            // Appends a catch-all handler after the body. It duplicates the thrown exception,
            // passes one copy to TRACER_POP_EXC and rethrows the other, so an exceptional exit
            // also pops the entry. Registered last, it yields to handlers visited earlier,
            // including the formatter wrappers, within their ranges.
            public void visitMaxs(int maxStack, int maxLocals) {
                Label endFinally = new Label();
                visitLabel(endFinally);
                dup();
                invokeStatic(Tracer.TRACER_TYPE, Tracer.TRACER_POP_EXC);
                visitInsn(Opcodes.ATHROW);
                visitTryCatchBlock(startFinally, endFinally, endFinally, null);
                super.visitMaxs(maxStack, maxLocals);
            }

            // opcode matters only when withReturn is true. For (int a, String b) returning r it
            // builds "1"+S+a+S+"2"+S+b+S+"RET"+S+r, with S = Formatter.PARAMETER_SEPARATOR_CHAR;
            // the receiver is never included.
            private void instrumentWithStandardFormatter(int opcode, boolean withReturn) {
                if (withReturn) loadReturnObject(opcode);

                newInstance(Type.getType(StringBuilder.class));
                dup();
                invokeConstructor(Type.getType(StringBuilder.class), STRINGBUILDER_INIT0);
                int arg = 0;
                if (isStatic) {
                    FS2Logger.fine("Instrumenting static method with standard formatter...");
                } else {
                    FS2Logger.fine("Instrumenting instance method with standard formatter...");
                }
                for (; arg < argumentTypes.length; arg++) {
                    // The first label has no leading separator so the string does not start with
                    // one.
                    if (0 == arg) {
                        visitLdcInsn(String.valueOf(arg + 1) + Formatter.PARAMETER_SEPARATOR_CHAR);
                    } else {
                        visitLdcInsn(Formatter.PARAMETER_SEPARATOR_CHAR + String.valueOf(arg + 1) + Formatter.PARAMETER_SEPARATOR_CHAR);
                    }
                    invokeVirtual(Type.getType(StringBuilder.class), STRINGBUILDER_APPEND);
                    loadArg(arg);
                    box(argumentTypes[arg]);
                    invokeVirtual(Type.getType(StringBuilder.class), STRINGBUILDER_OBJAPPEND);
                }

                // With no arguments the RET label also drops its leading separator.
                if (withReturn) {
                    if (arg > 0) {
                        visitLdcInsn(Formatter.PARAMETER_SEPARATOR_CHAR + "RET" + Formatter.PARAMETER_SEPARATOR_CHAR);
                    } else {
                        visitLdcInsn("RET" + Formatter.PARAMETER_SEPARATOR_CHAR);
                    }
                    invokeVirtual(Type.getType(StringBuilder.class), STRINGBUILDER_APPEND);
                    // Stack is [boxed return, builder]; swapping puts the return value on top so
                    // append(Object) receives it and leaves the builder on top.
                    swap();
                    invokeVirtual(Type.getType(StringBuilder.class), STRINGBUILDER_OBJAPPEND);
                }
                invokeVirtual(Type.getType(StringBuilder.class), STRINGBUILDER_TOSTRING);

            }

            // Runs the entry formatter inside a try/catch for Throwable so a failing formatter
            // cannot abort the traced method.
            private void instrumentWithCustomFormatterWrapped(byte extensionFlag) {
                Label tryLabel = new Label();
                Label tryEndLabel = new Label();
                Label exceptionHandler = new Label();

                visitTryCatchBlock(tryLabel, tryEndLabel, exceptionHandler, "java/lang/Throwable");

                // visitLabel TRY_START
                visitLabel(tryLabel);

                // invoke custom formatter inline here
                instrumentWithCustomFormatter(0, false);

                // visitLabel TRY_END
                visitLabel(tryEndLabel);

                // go past handler
                Label afterHandler = new Label();
                goTo(afterHandler);

                // visitLabel Handler
                visitLabel(exceptionHandler);

                // handle exception
                invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_ERROR_FORMATTER);
                // After the logger call a String is on the stack; the next steps rebuild the
                // success layout for TRACER_PUSH: push id → [S, id], swap → [id, S], push flag →
                // [id, S, flag], swap → [id, flag, S].
                visitLdcInsn(symbolId);
                swap(Type.getType(String.class), Type.LONG_TYPE);
                visitLdcInsn(extensionFlag);
                swap();

                visitLabel(afterHandler);
            }

            // On exit too a throwing formatter must not break the traced method. The return value is
            // kept in a local, so the handler can put it back under the logged error's string.
            private void instrumentWithCustomFormatterOnExitWrapped(int opcode) {
                Type returnType = Type.getReturnType(desc);
                // Stays -1 for void methods, telling the handler there is no return value to
                // restore.
                int returnLocal = -1;
                if (opcode != Opcodes.RETURN) {
                    returnLocal = newLocal(returnType);
                    // Long and double occupy two stack slots and need dup2 to copy.
                    if (returnType.getSize() == 2) {
                        dup2();
                    } else {
                        dup();
                    }
                    storeLocal(returnLocal);
                }
                Label tryLabel = new Label();
                Label tryEndLabel = new Label();
                Label exceptionHandler = new Label();
                Label afterHandler = new Label();

                visitTryCatchBlock(tryLabel, tryEndLabel, exceptionHandler, "java/lang/Throwable");
                visitLabel(tryLabel);
                instrumentWithCustomFormatter(opcode, true);
                visitLabel(tryEndLabel);
                goTo(afterHandler);

                visitLabel(exceptionHandler);
                invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_ERROR_FORMATTER);
                if (returnLocal >= 0) {
                    loadLocal(returnLocal);
                    swap(Type.getType(String.class), returnType);
                }
                visitLabel(afterHandler);
            }

            // Packs [this or null, arg1..argN, return if withReturn] into an Object[] and calls
            // the static formatter, leaving its String on the stack. E.g. a static method (int x)
            // with a return value gives size 3 and [null, Integer(x), boxedReturn].
            private void instrumentWithCustomFormatter(int opcode, boolean withReturn) {
                // Object[] of size 1 (this or null) + argtypes.length + (withReturn ? 1 : 0)
                int size = 1 + argumentTypes.length;
                if (withReturn) {
                    size = size + 1;
                    loadReturnObject(opcode);
                }

                visitIntInsn(Opcodes.BIPUSH, size); 	//push size of array on stack
                newArray(Type.getType(Object.class)); 	//init array
                dup(); 									//dup array reference
                visitIntInsn(Opcodes.BIPUSH, 0);		//push position index
                if (isStatic) {
                    FS2Logger.fine("Instrumenting static method with custom formatter...");
                    visitInsn(Opcodes.ACONST_NULL);
                } else {
                    FS2Logger.fine("Instrumenting instance method with custom formatter...");
                    loadThis();
                }
                visitInsn(Opcodes.AASTORE);				//store the loaded variable to the Object[] array
                int arg = 0;
                for (; arg < argumentTypes.length; arg++) {
                    dup();									// dup array reference
                    visitIntInsn(Opcodes.BIPUSH, (arg + 1)); // push position index
                    loadArg(arg);							// load the next argument onto the stack
                    box(argumentTypes[arg]); 				// box primitive to object if needed
                    visitInsn(Opcodes.AASTORE);				// store the loaded variable to the Object[] array
                }

                // Stack starts as [boxedReturn, array]. dupX1 gives [array, boxedReturn, array]
                // and swap gives [array, array, boxedReturn]. Pushing n+1 and swapping gives
                // [array, array, n+1, boxedReturn], so AASTORE leaves [array].
                if (withReturn) {
                    // return is always last
                    dupX1();

                    swap();

                    visitIntInsn(Opcodes.BIPUSH, (arg + 1));
                    swap();

                    visitInsn(Opcodes.AASTORE);				// store the loaded variable to the Object[] array
                }

                invokeStatic(formatterClass, formatter);
            }

        };
    }

    /**
     * Matches name and descriptor first; className must then equal the slash-form name, unless the
     * rule used "*", which accepts any class. access and exceptions play no part.
     */
    public boolean shouldInstrument(String className, String name, String signature, int access, String[] exceptions) {
        if (methodToInstrument.getName().equals(name) && methodToInstrument.getDescriptor().equals(signature)) {
            return ((classNameToInstrument.equals("*")) || classNameToInstrument.equals(className));
        }
        return false;
    }

    /**
     * Returns the slash-separated internal name, or "*" when any class matches.
     */
    public String getClassNameToInstrument() {
        return classNameToInstrument;
    }

}
