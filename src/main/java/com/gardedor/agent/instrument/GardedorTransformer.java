package com.gardedor.agent.instrument;

import com.gardedor.agent.conf.Profile;
import com.gardedor.agent.control.Manager;
import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.instrument.cl.ClassLoaderInstrumentor;
import com.gardedor.agent.instrument.internal.SocketGardedorVisitor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.gardedor.common.ClassLoaderInstrumentStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transformer responsible for inspecting and instrumenting loaded classes. The class is responsible to decide which
 * classes should be instrumented.
 */
public class GardedorTransformer implements ClassFileTransformer {
    /**
     * Bitmask of access flags: a class file with any of the annotation, enum or interface bits is
     * never instrumented.
     */
    private static final int forbiddenClassesAccess = Opcodes.ACC_ANNOTATION + Opcodes.ACC_ENUM + Opcodes.ACC_INTERFACE;

    /**
     * Internal name of the class of the loader that defined Gardedor. The system loader's class is
     * used when Gardedor came from the bootstrap loader.
     */
    final static public String GARDEDOR_CLASSLOADER =
            Type.getType(
                    (Gardedor.class.getClassLoader() == null? ClassLoader.getSystemClassLoader() : Gardedor.class.getClassLoader()).getClass())
                                    .getInternalName();
    private final Manager controller;
    private final ClassLoaderInstrumentor classLoaderTransformer;
    private final int readerFlags;
    /**
     * Internal names of exception types, checked by direct superclass only. It starts with the
     * four roots and grows as subclasses are seen, so each subclass extends the set for its own
     * subclasses. The values are never read; only key presence matters.
     */
    private static final ConcurrentHashMap<String, Integer> exceptionClasses = new ConcurrentHashMap<>();

    static {
        exceptionClasses.put("java/lang/Throwable", 1);
        exceptionClasses.put("java/lang/Exception", 1);
        exceptionClasses.put("java/lang/RuntimeException", 1);
        exceptionClasses.put("java/lang/Error", 1);
    }

    /**
     * Instantiates the transformer with specified managing component.
     */
    public GardedorTransformer(Manager controller) {
        this.controller = controller;
        this.classLoaderTransformer = new ClassLoaderInstrumentor();
        this.readerFlags = controller.getConfig().isSkipDebug() ? ClassReader.SKIP_DEBUG : 0;
    }

    /**
     * The method responsible for inspecting and performing instrumentation of loaded class.
     *
     * @param loader the defining loader of the class to be transformed,
     *               or {@code null} if the class is being defined by the bootstrap class loader
     * @param className the name of the class in the internal form of fully
     * qualified class and interface names as defined in
     * <i>The Java Virtual Machine Specification</i>.
     * For example, <code>"java/util/List"</code>.
     * @param classBeingRedefined if this is triggered by a redefine or retransform,
     *                            the class being redefined or retransformed;
     *                            if this is a class load, {@code null}
     * @param protectionDomain the protection domain of the class being defined or redefined
     * @param classfileBuffer the input byte buffer in class file format - must not be modified
     *
     * @return The instrumented class if class was instrumented, <code>null</code> otherwise.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        // check if classloader is processed, now when new class is loaded mark CL for retransform
        if (loader != null) {
            // Loader keys are stored in dotted form.
            String loaderName = loader.getClass().getName().replace('/', '.');
            // putIfAbsent returns null only the first time a loader class name is seen, so
            // retransforming is scheduled once per loader type, not once per loaded class.
            if (null == ClassLoaderInstrumentor.classLoaders.putIfAbsent(loaderName, ClassLoaderInstrumentStatus.PENDING)) {
                this.classLoaderTransformer.scheduleForRetransforming();
            }
        }

        if (GardedorConfig.isDebug()) {
            String loaderName = loader!=null? loader.getClass().getName() : "BS";
            FS2Logger.fine(String.format("CL[%s] LOADING [%s]", loaderName, className));
        }

        // The agent's own classes and the extension packages are never transformed, whatever the
        // profile says.
        // A class the JVM defines without a name, such as a lambda class, is left alone too.
        if (className == null || className.startsWith("com/gardedor/") || isClassPrefixContained(className))
        {
            return null;
        }
        // May be null. Class loaders are still transformed; every other class is then returned
        // unchanged by transformClass.
        Profile profile = controller.profileHandler.getCurrentProfile();

        // class loaders are checked before the profile so they get transformed even without one
        if (classLoaderTransformer.isClassLoaderEarlyCheck(className))
            return transformClass(loader, className, classfileBuffer, profile, true);

        //class names and packages excluded completely
        if (Profile.isClassGloballyExcluded(className))
            return null;

        // A redefinition is only logged and then goes through the same path as a fresh load.
        if (classBeingRedefined != null) {
            FS2Logger.finest("Class being redefined " + className);
        }

        return transformClass(loader, className, classfileBuffer, profile, false);
    }

    /**
     * Prefix test against internal names: the dotted extension packages are converted to their
     * '/' form first.
     */
    private boolean isClassPrefixContained(String className)
    {
        for (String pkg : controller.getExtPackages())
        {
            if (className.startsWith(GardedorConfig.convertPackageToInternal(pkg)))
                return true;

        }
        return false;
    }

    /**
     * True when the class carries an annotation that an annotation rule of the profile names.
     */
    private static boolean isClassAnnotationMatched(ClassReader cr, final Profile profile) {
        final boolean[] matched = {false};
        cr.accept(new ClassVisitor(Opcodes.ASM8) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                matched[0] |= profile.classAnnotationsMatched(desc);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return matched[0];
    }

    public void start() {
        this.classLoaderTransformer.scheduleForRetransforming();
    }


    /**
     * Returns null to keep the original bytes. Any Throwable is logged and turned into null, so a
     * failure here never breaks loading of the class.
     */
    private byte[] transformClass(ClassLoader loader, String className, byte[] classfileBuffer, Profile profile, boolean isClassLoader) {
        ClassReader cr = new ClassReader(classfileBuffer);
        try {
            int access = cr.getAccess();
            if ((access & forbiddenClassesAccess) != 0) return null;

            // if class loader class, process separately
            if (isClassLoader || this.classLoaderTransformer.isClassLoaderClass(cr)) {
                FS2Logger.info("ClassLoader class detected: " + className);
                String classNameDotted = className.replace('/', '.');
                if (!this.classLoaderTransformer.canTransformClassLoader(className, classNameDotted)) return null;
                return this.classLoaderTransformer.transform(loader, classNameDotted, classfileBuffer);
            }

            // is class excluded?
            if (profile == null || profile.isClassExcluded(className)) return null;

            String superClassName = cr.getSuperName();

            // if class is child of exception class, exclude it
            if (null != exceptionClasses.get(superClassName)) {
                // Recording this class means its own subclasses are dropped by the same superclass
                // lookup.
                exceptionClasses.putIfAbsent(className, 1);
                FS2Logger.fine(String.format("[%d] Dropping exception class: %s", exceptionClasses.size(), className));
                return null;
            }

            String[] interfaces = cr.getInterfaces();

            // get internal profile
            Profile internalProfile = profile.getInternalProfile();
            boolean useInternalProfiling = false;

            // The internal profile takes precedence. A class it matches gets SocketGardedorVisitor
            // with both profiles, even if the main profile would also match.
            if (internalProfile != null && internalProfile.classMatched(className, superClassName, interfaces)) {
                useInternalProfiling = true;
            } else if (!profile.classMatched(className, superClassName, interfaces)
                    && !isClassAnnotationMatched(cr, profile)) {         // if class does not match, don't instrument
                return null;
            }

            int wFlags = ClassWriter.COMPUTE_MAXS;
            // Original frames are skipped: they are either recomputed through COMPUTE_FRAMES or
            // not required for version 50 and below.
            int rFlags = this.readerFlags | ClassReader.SKIP_FRAMES;
            ClassWriter cw;
            // class file major version above 50 (Java 6) needs computed frames
            if (cr.readUnsignedShort(6)  > Opcodes.V1_6) {
                wFlags |= ClassWriter.COMPUTE_FRAMES;
                cw = new GardedorClassWriter(cr, wFlags, loader);
            } else {
                cw = new ClassWriter(cr, wFlags);
            }

            GardedorVisitable visitor = useInternalProfiling? new SocketGardedorVisitor(Opcodes.ASM8, cw, profile, internalProfile) : new GardedorVisitor(Opcodes.ASM8, cw, profile);
            cr.accept(visitor.getClassVisitor(), rFlags);

            if (!visitor.isAtLeastOneInstrumented())
                return null;     // if no method was instrumented, return the original class as is

            // Counted only when at least one method was actually rewritten.
            long classCount = profile.instrumentedClassesCount.incrementAndGet();

            String dottedName = className.replaceAll("/", ".");
            // Stored with the dotted name as both key and value. retransform depends on the value,
            // because it calls contains().
            profile.getInstrumentedClassesMap().putIfAbsent(dottedName, dottedName);
            FS2Logger.fine(String.format("CL[%s] Class instrumented [%d]: %s", loader!=null? loader.getClass().getName() : "", classCount, dottedName));

            return cw.toByteArray();
        } catch (Throwable t) {
            FS2Logger.warn("Unable to instrument class: " + className);
            FS2Logger.error(t);
            return null;
        }
    }


    /**
     * With no new profile, only classes in the map are retransformed, so each one passes through
     * transform again under the current profile.
     */
    public static void retransform(ConcurrentHashMap<String, String> previouslyInstrumentedClasses)
    {
        retransform(null, previouslyInstrumentedClasses);
    }

    /**
     * Retransforms classes when configuration changes.
     *
     */
    public static void retransform(Profile newConfiguration, ConcurrentHashMap<String, String> instrumentedClassesMap)
    {
        FS2Logger.finer("Selecting classes to retransform ...");

        Instrumentation instrumentation = Gardedor.getInstrumentation();

        //check if retransformation is supported
        if (!instrumentation.isRetransformClassesSupported()) {
            FS2Logger.warn("Retransformer: Unable to retransform classes. Retransformation not supported.");
            return;
        }

        // Shared across every shouldInstrument call in this pass.
        Map<String,Set<String>> superClassHierarchy = new HashMap<>();

        boolean previouslyInstrumented = instrumentedClassesMap != null;
        if (previouslyInstrumented)
            FS2Logger.info("Previously instrumented classes: " + instrumentedClassesMap.size());

        // getting all loaded classes
        Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();
        List<Class<?>> modifiableClasses = new ArrayList<>();

        if (loadedClasses != null) {
            FS2Logger.fine("Already loaded classes: " + loadedClasses.length);

            for (Class<?> c : loadedClasses)
            {

                try {
                    // Class loaders are skipped here; they are left to ClassLoaderInstrumentor's
                    // own retransform scheduling.
                    if (c.isInterface()
                            || c.isAnnotation()
                            || c.isSynthetic()
                            || c.isArray()
                            || c.isPrimitive()
                            || c.isEnum()
                            || !instrumentation.isModifiableClass(c)
                            || c.getName() == null
                            || ClassLoader.class.isAssignableFrom(c)) {
                        continue;
                    }
                }
                catch (Throwable tx) {
                    FS2Logger.error("Getting class info failure.");
                    FS2Logger.error(tx);
                    continue;
                }

                // replace dots with forward slash
                String className = c.getName();
                String classInternalName = className.replaceAll("\\.", "/");

                // if it is an exception
                if (Throwable.class.isAssignableFrom(c)) {
                    exceptionClasses.putIfAbsent(classInternalName, 1);
                    FS2Logger.fine("Retransformer detected exception class: " + classInternalName);
                }

                if (previouslyInstrumented && instrumentedClassesMap.contains(className)) {
                    modifiableClasses.add(c);
                    continue;
                }
                if (newConfiguration == null)
                    continue;

                //class names and packages excluded completely
                if (Profile.isClassGloballyExcluded(classInternalName))
                    continue;

                // check if it is matched with internal profile
                Profile internalProfile = newConfiguration.getInternalProfile();
                // The internal profile is checked before the main profile, matching the order used
                // in transformClass.
                if (internalProfile != null && internalProfile.shouldInstrument(superClassHierarchy, classInternalName, c)) {
                    modifiableClasses.add(c);
                    continue;
                }

                //check if it is matched with profile
                if (newConfiguration.shouldInstrument(superClassHierarchy, classInternalName, c)) {
                    modifiableClasses.add(c);
                }
            }

            FS2Logger.fine("Modifiable classes: " + modifiableClasses.size() + "/" + loadedClasses.length);

            // Classes are retransformed in pairs so that a failing call affects only its pair. An
            // odd count sends the first class alone, e.g. 5 classes give [0], [1,2], [3,4].
            if (!modifiableClasses.isEmpty()) {
                int count = modifiableClasses.size();
                Class<?> c;
                int j = 0;
                if (count % 2 != 0) {
                    c = modifiableClasses.get(j++);
                    try {
                        instrumentation.retransformClasses(c);
                    } catch (Throwable e) {
                        FS2Logger.error("Class retransformation failure.");
                        FS2Logger.error("Offending class: " + c.getName());
                        FS2Logger.error(e);
                    }
                }
                for (int i = j; i < count; i+=2) {
                    Class<?> c1 = modifiableClasses.get(i);
                    Class<?> c2 = modifiableClasses.get(i+1);
                    try {
                        instrumentation.retransformClasses(c1, c2);
                    } catch (Throwable e) {
                        FS2Logger.error("Class retransformation failure.");
                        FS2Logger.error("Offending class: " + c1.getName());
                        FS2Logger.error("Offending class: " + c2.getName());
                        FS2Logger.error(e);
                    }
                }
            }
        }
        else {
            FS2Logger.warn("Already loaded classes: 0");
        }
    }

    /**
     * Gets class bytes loaded by classloader.
     */
    public static byte[] getClassBytes(Class<?> clazz) {
        ClassLoader cl = clazz.getClassLoader();
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = cl.getResourceAsStream(clazz.getName().replace('.', '/') + ".class");
            // read class stream
            if (is != null) {
                byte[] data = new byte[16384];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
                return buffer.toByteArray();
            }
        }
        catch (Throwable tx) {
            tx.printStackTrace();
            FS2Logger.error(tx);
        }
        finally {
            try {buffer.close();} catch (IOException e) {}
            try {if (is != null) is.close();} catch (IOException e) {}
        }
        return null;
    }
}
