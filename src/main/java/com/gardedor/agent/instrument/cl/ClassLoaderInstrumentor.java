/*
 * Decides which class-loader classes get their class-loading methods rewritten, and records the
 * outcome for each in a shared static map keyed by dotted class name. A caller first asks
 * canTransformClassLoader, which enters the name as PENDING. It then passes the bytes to
 * transform, which runs ClassLoaderVisitor and stores INSTRUMENTED or INSTRUMENT_NOT_NEEDED.
 * isClassLoaderEarlyCheck and isClassLoaderClass recognise loaders through that map, the root
 * loader set or a direct ClassLoader superclass. scheduleForRetransforming sweeps the loader
 * classes already loaded, on a daemon thread, and asks the JVM to retransform those not yet
 * settled.
 */
package com.gardedor.agent.instrument.cl;

import com.gardedor.agent.in.Gardedor;
import com.gardedor.agent.instrument.GardedorClassWriter;
import com.gardedor.agent.instrument.GardedorTransformer;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.api.AbstractLoggerLevel;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import com.gardedor.common.ClassLoaderInstrumentStatus;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassLoaderInstrumentor {

    private static final String CLASSLOADER_INTERNAL_NAME = "java/lang/ClassLoader";

    /**
     * Shared by all instances and by the static helpers. A key present with any status marks the
     * class as a known loader. DONT_INSTRUMENT and INSTRUMENTED are the states the retransform
     * sweep skips.
     */
    public static final ConcurrentHashMap<String, ClassLoaderInstrumentStatus> classLoaders = new ConcurrentHashMap<String, ClassLoaderInstrumentStatus>();

    /**
     * A single daemon thread, so sweeps run one at a time and this thread never keeps the JVM from
     * exiting.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("[FLP] CL Scheduler");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Internal names of the JDK loaders that are still instrumented although their packages start
     * with java.; filled once in the static block.
     */
    private static final Set<String> rootClassLoaders = new HashSet<String>();

    static {
        // Seeded as DONT_INSTRUMENT so these classes count as known loaders, but
        // canTransformClassLoader refuses them.
        classLoaders.putIfAbsent(GardedorTransformer.GARDEDOR_CLASSLOADER.replace('/', '.'), ClassLoaderInstrumentStatus.DONT_INSTRUMENT);
        classLoaders.putIfAbsent("org.springframework.data.convert.ClassGeneratingEntityInstantiator$ObjectInstantiatorClassGenerator", ClassLoaderInstrumentStatus.DONT_INSTRUMENT);

        rootClassLoaders.add(CLASSLOADER_INTERNAL_NAME);
        rootClassLoaders.add("java/security/SecureClassLoader");
        rootClassLoaders.add("java/net/URLClassLoader");
    }

    /**
     * Takes a dotted name: sun.misc.Launcher$AppClassLoader is core, app.MyLoader is not.
     */
    private boolean isCoreClassLoader(String classNameDotted) {
        return classNameDotted.startsWith("java.") || classNameDotted.startsWith("sun.");
    }

    /**
     * The flag is set by the visitor during accept, so it is read only after accept returns. The
     * PENDING entry is overwritten either way. The rewritten bytes are returned when at least one
     * method matched, otherwise null.
     */
    public byte[] transform(ClassLoader loader, String clazzDotted, byte[] classfileBuffer) {
        AtomicBoolean loadClassInstrumented = new AtomicBoolean(false);

        ClassReader reader = new ClassReader(classfileBuffer);
        // COMPUTE_FRAMES is needed because the injected branches and the added handler change the
        // stack maps; EXPAND_FRAMES on accept is what AdviceAdapter requires.
        ClassWriter writer = new GardedorClassWriter(reader, ClassWriter.COMPUTE_FRAMES, loader);
        ClassLoaderVisitor visitor = new ClassLoaderVisitor(Opcodes.ASM8, writer, loadClassInstrumented);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);

        classLoaders.put(clazzDotted, loadClassInstrumented.get() ? ClassLoaderInstrumentStatus.INSTRUMENTED : ClassLoaderInstrumentStatus.INSTRUMENT_NOT_NEEDED);

        FS2Logger.fine(String.format("ClassLoader class transformed: [%s]", clazzDotted));

        if (loadClassInstrumented.get()) {
            return writer.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * A cheap test on the internal name before any parsing: it is true for the three root loaders
     * or for any name already in the map, whatever its status, DONT_INSTRUMENT included.
     */
    public boolean isClassLoaderEarlyCheck(String classNameInternal) {
        return rootClassLoaders.contains(classNameInternal)
                || null != classLoaders.get(classNameInternal.replace('/', '.'));
    }

    /**
     * Looks only one level up: a class counts if it is registered itself, extends
     * java/lang/ClassLoader directly, or extends a class that already has a map entry. A deeper
     * subclass is found only if its direct superclass was registered earlier.
     */
    public boolean isClassLoaderClass(ClassReader cr) {
        String className = cr.getClassName();
        String superName = cr.getSuperName();
        if (null != classLoaders.get(className.replace('/', '.'))) {
            return true;
        }
        if (superName != null && !superName.equals(GardedorConfig.OBJECT)) {
            if (superName.equals(CLASSLOADER_INTERNAL_NAME)) {
                return true;
            }
            if (null != classLoaders.get(superName.replace('/', '.'))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Proceeds when the name is new or still PENDING, which also lets through a retransform queued
     * by reloadClassLoaders; any settled status returns false. Core loaders outside the root set
     * are pinned to DONT_INSTRUMENT here, e.g. sun.misc.Launcher$AppClassLoader, while
     * java.net.URLClassLoader passes because java/net/URLClassLoader is in the root set.
     */
    public boolean canTransformClassLoader(String classNameInternal, String classNameDotted) {
        ClassLoaderInstrumentStatus inst = classLoaders.putIfAbsent(classNameDotted, ClassLoaderInstrumentStatus.PENDING);
        if (inst == null || inst == ClassLoaderInstrumentStatus.PENDING) {

            if (isCoreClassLoader(classNameDotted) && !rootClassLoaders.contains(classNameInternal)) {
                classLoaders.put(classNameDotted, ClassLoaderInstrumentStatus.DONT_INSTRUMENT);
                return false;
            } else {
                return true;
            }

        } else {
            FS2Logger.fine(String.format("ClassLoader class [%s] already analyzed.", classNameDotted));
            return false;
        }
    }

    public void scheduleForRetransforming() {

        // A zero delay runs the sweep as soon as the scheduler thread is free; any Throwable is
        // logged rather than held unseen in the returned future.
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadClassLoaders(Gardedor.getInstrumentation());
                } catch (Throwable t) {
                    FS2Logger.error(t);
                }
            }
        }, 0, TimeUnit.SECONDS);

    }

    private void reloadClassLoaders(Instrumentation instrumentation) {
        FS2Logger.fine("ClassLoader scheduler fired.");

        List<Class<?>> toRetransform = new ArrayList<Class<?>>();

        // A snapshot of every loaded class; loaders defined after this call are not part of this
        // sweep.
        final Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();

        for (Class<?> clazz : loadedClasses) {

            if (ClassLoader.class.isAssignableFrom(clazz)) {

                FS2Logger.finer("ClassLoader class found: " + clazz.getName());

                if (isCoreClassLoader(clazz.getName())) {

                    String internalName = clazz.getName().replace('.', '/');

                    if (!rootClassLoaders.contains(internalName)) {
                        FS2Logger.fine("Core ClassLoader ignored: " + internalName);
                        // put, not putIfAbsent, so an earlier status of a core non-root loader is
                        // overridden.
                        classLoaders.put(clazz.getName(), ClassLoaderInstrumentStatus.DONT_INSTRUMENT);
                        continue;
                    }

                }
                // New loaders enter as PENDING so canTransformClassLoader accepts them when the
                // retransform reaches it; existing entries keep their status.
                classLoaders.putIfAbsent(clazz.getName(), ClassLoaderInstrumentStatus.PENDING);

                final ClassLoaderInstrumentStatus inst = classLoaders.get(clazz.getName());
                // PENDING and INSTRUMENT_NOT_NEEDED classes are queued; DONT_INSTRUMENT and
                // INSTRUMENTED ones are skipped.
                if (inst != ClassLoaderInstrumentStatus.DONT_INSTRUMENT && inst != ClassLoaderInstrumentStatus.INSTRUMENTED) {
                    FS2Logger.fine("ClassLoader class added to retransform: " + clazz.getName());
                    toRetransform.add(clazz);
                }


            }
        }

        if (!toRetransform.isEmpty()) {
            FS2Logger.fine("New ClassLoader classes to reload: " + toRetransform.size());
            for (Class<?> classloader : toRetransform) {
                try {
                    // Classes are retransformed one at a time, so an unmodifiable class is logged
                    // and skipped without stopping the rest.
                    instrumentation.retransformClasses(classloader);
                } catch (UnmodifiableClassException e) {
                    FS2Logger.error("ClassLoader class reload failure: " + classloader.getName());
                }
            }
        }

    }

    public static void printRegisteredClassLoaders() {
        // Lists every entry as status name and dotted class name, and is skipped entirely unless
        // FINE is loggable.
        if (FS2Logger.isLoggable(AbstractLoggerLevel.FINE)) {
            FS2Logger.finer("Registered class loaders: #" + classLoaders.size());
            Enumeration<String> cls = classLoaders.keys();
            while (cls.hasMoreElements()) {
                String cl = cls.nextElement();
                ClassLoaderInstrumentStatus inst = classLoaders.get(cl);
                FS2Logger.finer(String.format("CLASSLOADER [%s]: [%s]", inst.getName(), cl));
            }
        }
    }

    /**
     * Returns the static set itself, not a copy.
     */
    public static Set<String> getRootClassLoaders() {
        return rootClassLoaders;
    }
}
