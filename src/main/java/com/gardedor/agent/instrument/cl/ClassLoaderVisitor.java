/*
 * Rewrites a class loader's loadClass(String), loadClass(String, boolean) and findClass(String) so
 * that names under the extension packages reported by ExtScanner are defined from extension bytes.
 * On entry, a matching name first returns a class this loader has already defined. Otherwise
 * ExtScanner's result is passed to defineClass and, for the two-argument loadClass when its flag
 * is true, resolved. When no class comes back, the original body runs inside an added
 * ClassNotFoundException handler that tries the same lookup once more before rethrowing. The
 * shared AtomicBoolean tells ClassLoaderInstrumentor whether any method was rewritten.
 */
package com.gardedor.agent.instrument.cl;

import com.gardedor.agent.ext.ExtScanner;
import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassLoaderVisitor extends ClassVisitor implements Opcodes {

    /**
     * Matched by name and exact descriptor in visitMethod, so overloads with other parameters are
     * not rewritten.
     */
    private static final Method LOAD_CLASS = new Method("loadClass", Type.getType(Class.class), new Type[]{Type.getType(String.class), Type.getType(boolean.class)});

    private static final Method LOAD_CLASS2 = new Method("loadClass", Type.getType(Class.class), new Type[]{Type.getType(String.class)});

    /**
     * Called with the name, the scanner's ByteBuffer result and a null protection domain.
     */
    private static final Method DEFINE_CLASS = new Method("defineClass", Type.getType(Class.class), new Type[]{Type.getType(String.class), Type.getType(ByteBuffer.class), Type.getType(ProtectionDomain.class)});

    private static final Method RESOLVE_CLASS = new Method("resolveClass", Type.getType("V"), new Type[]{Type.getType(Class.class)});

    private static final Method FIND_LOADED_CLASS = new Method("findLoadedClass", Type.getType(Class.class), new Type[]{Type.getType(String.class)});

    private static final Method FIND_CLASS = new Method("findClass", Type.getType(Class.class), new Type[]{Type.getType(String.class)});

    /**
     * Internal name of the visited class, set in visit and pushed as a constant into the generated
     * debug log calls.
     */
    private String className;

    private final AtomicBoolean loadClassInstrumented;

    ClassLoaderVisitor(int api, ClassVisitor cv, AtomicBoolean loadClassInstrumented) {
        super(api, cv);
        this.loadClassInstrumented = loadClassInstrumented;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        FS2Logger.finer("Visiting ClassLoader class: " + name);
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }


    /**
     * resolve is true only for loadClass(String, boolean), the one variant whose argument 1 is the
     * boolean that resolveExtClass reads. The flag is set before any code is generated, as soon as
     * a method matches.
     */
    private MethodVisitor instrumentLoadClass(MethodVisitor delegate, int access, String name, String desc, final boolean resolve) {

        this.loadClassInstrumented.set(true);

        FS2Logger.fine(String.format("Instrumenting ClassLoader [%s] method [%s][%s]", className, name, desc));

        return new AdviceAdapter(api, delegate, access, name, desc) {

            // Marks the start of the original body; it is created in onMethodEnter and used in
            // visitMaxs as the start of the added try range.
            Label tryLabel;

            // Stack trace of the define path: this, name, name; after the scanner call this, name,
            // result. A non-null result plus ACONST_NULL gives defineClass its receiver and three
            // arguments. A null result jumps to notLoaded with this, name, null left, hence the
            // three pops.
            private void loadExtClass() {

                if (GardedorConfig.isDebug()) {
                    visitLdcInsn(ClassLoaderVisitor.this.className);
                    loadArg(0);
                    invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_LOADING_EXTENSION_CLASS);
                }

                Label notLoaded = newLabel();
                Label notDefined = newLabel();

                // A class this loader has already defined is returned as it is, since defining
                // it again fails.
                loadThis();
                loadArg(0);
                invokeVirtual(Type.getType(ClassLoader.class), FIND_LOADED_CLASS);
                // dup keeps a copy for ARETURN because ifNull consumes one; on the null branch the
                // leftover null is popped.
                dup();
                ifNull(notDefined);
                if (resolve) {
                    resolveExtClass();
                }
                visitInsn(ARETURN);
                visitLabel(notDefined);
                pop();

                loadThis();
                loadArg(0);

                dup();
                invokeStatic(ExtScanner.TYPE_EXT_SCANNER, ExtScanner.LOAD_EXT_CLASS);
                dup();
                ifNull(notLoaded);

                // null ProtectionDomain for the defined extension class
                visitInsn(ACONST_NULL);
                invokeVirtual(Type.getType(ClassLoader.class), DEFINE_CLASS);
                if (resolve) {
                    resolveExtClass();
                }
                visitInsn(ARETURN);
                visitLabel(notLoaded);
                pop();
                pop();
                pop();
            }

            // Expects a Class reference on top and leaves it there. A null class or a false
            // resolve argument skips the call; otherwise dup, loadThis and swap arrange this and
            // the Class as receiver and argument for resolveClass.
            private void resolveExtClass() {

                if (GardedorConfig.isDebug()) {
                    visitLdcInsn(ClassLoaderVisitor.this.className);
                    loadArg(0);
                    invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_RESOLVING_CLASS);
                }

                Label noResolve = newLabel();
                Label classNull = newLabel();

                dup();

                ifNull(classNull);
                loadArg(1);
                visitJumpInsn(IFEQ, noResolve);
                dup();
                loadThis();
                swap();
                invokeVirtual(Type.getType(ClassLoader.class), RESOLVE_CLASS);

                visitLabel(noResolve);
                visitLabel(classNull);
            }

            // The package list is read while the method is rewritten, so one startsWith test per
            // package is fixed into the bytecode. With packages a.b. and c., the name c.D fails
            // the first test and jumps on the second; a name with no match skips the extension
            // lookup.
            private void onLoadClass() {

                Label noExtLabel = newLabel();
                Label extLabel = newLabel();

                for (String pkg : ExtScanner.getExtPackages()) {

                    loadArg(0);
                    visitLdcInsn(pkg);
                    invokeVirtual(Type.getType(String.class), Instrumentable.STRING_STARTSWITH);
                    visitJumpInsn(IFNE, extLabel);
                }

                goTo(noExtLabel);

                visitLabel(extLabel);
                loadExtClass();

                visitLabel(noExtLabel);
            }

            // The extension lookup runs before the original body; control reaches tryLabel and the
            // body only when the lookup does not return.
            @Override
            protected void onMethodEnter() {

                tryLabel = newLabel();
                if (GardedorConfig.isDebug()) {
                    visitLdcInsn(ClassLoaderVisitor.this.className);
                    loadArg(0);
                    visitLdcInsn(name + desc);
                    invokeStatic(FS2Logger.LOGGER_TYPE, FS2Logger.LOGGER_LOADING_CLASS);
                }

                onLoadClass();

                visitLabel(tryLabel);
            }

            // Appended after the original body, just before the maxs are written. The try range
            // covers only the body, so neither the entry-time lookup nor the handler itself is
            // protected by it.
            @Override
            public void visitMaxs(int maxStack, int maxLocals) {

                Label catchLabel = newLabel();
                Label handler = newLabel();
                Label outLabel = newLabel();

                // on ClassNotFoundException retry with extension classes, otherwise rethrow
                visitTryCatchBlock(tryLabel, catchLabel, handler, Type.getType(ClassNotFoundException.class).getInternalName());

                // catchLabel ends the range. The goto after it is not reached from the body, which
                // ends in its own return or throw, and only jumps to the rethrow.
                visitLabel(catchLabel);

                goTo(outLabel);

                // The handler starts with the caught ClassNotFoundException on the stack. The
                // lookup leaves it there, so when no extension class is returned, ATHROW rethrows
                // that same exception.
                visitLabel(handler);

                onLoadClass();

                visitLabel(outLabel);

                visitInsn(ATHROW);

                super.visitMaxs(maxStack, maxLocals);
            }


        };


    }


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The delegate is obtained first, so unmatched methods are copied through unchanged.
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (LOAD_CLASS.getName().equals(name) && desc.equals(LOAD_CLASS.getDescriptor())) {
            return instrumentLoadClass(mv, access, name, desc, true);
        } else if (FIND_CLASS.getName().equals(name) && desc.equals(FIND_CLASS.getDescriptor())) {
            return instrumentLoadClass(mv, access, name, desc, false);
        } else if (LOAD_CLASS2.getName().equals(name) && desc.equals(LOAD_CLASS2.getDescriptor())) {
            return instrumentLoadClass(mv, access, name, desc, false);
        }
        return mv;
    }


}
