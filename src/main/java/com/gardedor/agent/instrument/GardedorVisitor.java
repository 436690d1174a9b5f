/*
 * Wraps an ASM class visitor and, for each method that is not a constructor, initializer, native,
 * abstract or synthetic, asks the profile for an Instrumentable that then wraps the method
 * visitor. ClassReader visits fields before methods, so visitField fills the accessor ignore set
 * before visitMethod reads it. visit and visitAnnotation decide whether methods are considered at
 * all. After accept finishes, isAtLeastOneInstrumented tells the caller whether the rewritten
 * bytes are worth using.
 */
package com.gardedor.agent.instrument;

import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GardedorVisitor is a {@link org.objectweb.asm.ClassVisitor ClassVisitor} extension that is responsible for
 * instrumenting selected methods and executing {@link com.gardedor.agent.instrument.Instrumentable Instrumentables}
 * upon those methods.
 * <p>
 * Gardedor visitor is specific in that it can ignore some methods that reflect fields.
 *
 */
public class GardedorVisitor extends ClassVisitor implements Opcodes, GardedorVisitable {

    private static final int forbiddenMethodsAccess = ACC_NATIVE + ACC_ABSTRACT + ACC_SYNTHETIC;
    private static final String CLASS_INITIALIZER = "<clinit>";
    private static final String CONSTRUCTOR = "<init>";
    private String className;
    /**
     * Gates visitMethod: visit sets it for every non-annotation type, and for annotation types
     * only a matching class annotation can set it.
     */
    private boolean instrument = false;
    // skip setx and getx methods
    private Set<String> ignore;
    private final Profile profile;

    // must be set if at least one method is instrumented, then we skip classes that have no instrumented methods
    private boolean atLeastOneInstrumented = false;

    public GardedorVisitor(int api, ClassVisitor cv, Profile configuration) {
        super(api, cv);
        this.profile = configuration;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Only private fields that are neither static nor final produce accessor names to skip,
        // and only when the profile excludes accessors.
        if (this.profile.isExcludeAccessors() && (access&ACC_PRIVATE) != 0 && (access&(ACC_STATIC|ACC_FINAL)) == 0) {
            try {
                // initialize list of methods that should be skipped
                if (ignore == null) {
                    ignore = new HashSet<>();
                }
                char first = Character.toUpperCase(name.charAt(0));
                String capitalized = first + name.substring(1);
                // Builds name-plus-descriptor keys in the form visitMethod checks: a field "count"
                // of type "I" yields "getCount()I" and "setCount(I)V", while a boolean "active"
                // yields "isActive()Z" and "setActive(Z)V".
                String key = ("Z".equals(desc)? "is" : "get") + capitalized +"()"+desc;
                ignore.add(key);
                key = "set" + capitalized +"("+desc+")V";
                ignore.add(key);
            }
            catch (Throwable tx) {
                FS2Logger.error(tx);
            }
        }
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public void visit(int version,
                      int access,
                      String name,
                      String signature,
                      String superName,
                      String[] interfaces) {

        this.className = name;

        FS2Logger.finest(String.format("Visiting class %s %s", name, superName));

        if ( (access & ACC_ANNOTATION) == 0) {
            // for annotations first annotation visitors have to be called
            instrument = true;
            FS2Logger.finer("Class matched: " + name);
        }

        cv.visit(version, access, name, signature, superName, interfaces);
    }

// for annotations first annotation visitors have to be called
    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        FS2Logger.finest(String.format("Visiting class with annotation %s", desc));

        // Once a matching annotation sets the flag, it stays true for the rest of the class.
        if (!instrument)
            instrument = profile.classAnnotationsMatched(desc);

        return cv.visitAnnotation(desc, visible);
    }

    @Override
    public MethodVisitor visitMethod(int access,
                                     String name,
                                     String desc,
                                     String signature,
                                     String[] exceptions) {

        // The method is always forwarded to the next visitor first, so returning this mv unchanged
        // copies the method without instrumentation.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // we do not instrument static constructor and constructor
        if (instrument &&
                !CLASS_INITIALIZER.equals(name) &&
                !CONSTRUCTOR.equals(name) &&
                (forbiddenMethodsAccess & access) == 0) {

            FS2Logger.finest(String.format("Visiting method %s %s", name, desc));

            for (Pattern pattern : profile.getExcludedMethods()) {
                Matcher matcher = pattern.matcher(name);
                // matches() requires the whole method name to fit the exclusion pattern, not just
                // part of it.
                if (matcher.matches()) return mv;
            }

            if (ignore != null && ignore.contains(name+desc)) return mv;

            // get instrumentable for method
            Instrumentable instrumentable = profile.methodMatched(name, desc, access, exceptions, className);

            if (instrumentable != null) {

                long methodCount = profile.instrumentedMethodsCount.incrementAndGet();
                // Gets an id for this class, method and descriptor triple; the instrumentable
                // receives it, and the profile records it with the method count.
                long symbolId = Manager.getSymbolsRegistry().getSymbolId(className.intern(), name.intern(), desc.intern());

                mv = instrumentable.instrument(mv, symbolId, access, name, desc);

                this.profile.registerInstrumentedMethod(methodCount, symbolId);
                FS2Logger.finer(String.format("#%d [%s] instrumented method: %s", methodCount, instrumentable.getType(), name+desc));
                // The transformer reads this flag and returns null when no method was
                // instrumented, which keeps the original class.
                this.atLeastOneInstrumented = true;
            }
        }

        return mv;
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
