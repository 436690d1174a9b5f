/*
 * Entry point of the Java agent. premain, also reached through agentmain on late attach, checks an
 * environment switch and the class-file version of the running JVM, then guards against a second
 * initialization. It then enables module support on Java 9 and later and initializes the Manager
 * singleton and extension loading. Last, it registers a retransform-capable GardedorTransformer
 * and a shutdown hook that stops logging. The Instrumentation passed in is kept for getObjectSize
 * and getInstrumentation, while main offers the same JVM check plus command-line self-tests in
 * AgentCommChecker.
 */
package com.gardedor.agent.in;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.ext.ExtScanner;
import com.gardedor.agent.instrument.GardedorTransformer;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.agent.utils.Java9;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import com.gardedor.common.JvmVersion;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

/**
 * Gardedor Java Agent.
 * 
 */
public class Gardedor {

    /**
     * Null until premain passes its early checks; getObjectSize needs it set.
     */
    private static Instrumentation instrumentation;
    /**
     * Set under the class lock so only one premain call proceeds past the guard. It is reset to
     * false if Manager or extension initialization throws, so a later attach can try again.
     */
    private static boolean initialized = false;
    /**
     * Stays UNSUPPORTED if the class-file read in isJVMUnsupported fails.
     */
    private static JvmVersion jvmVersion = JvmVersion.UNSUPPORTED;

    private static final String OPTIONS = "options";
    private static final String OPTION_TEST = "test";
    private static final String OPTION_DATATEST = "datatest";
    private static final String OPTION_LONGTEST= "longtest";//test without exit

    private static void usage() {
        System.out.println(FS2Logger.getHeader());
        System.out.println("Available arguments:");
        System.out.printf(" %s%n", OPTIONS);
        System.out.printf(" %s%n", OPTION_TEST);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        System.err.println("Agent attached: " + agentArgs);
        premain(agentArgs, inst);
    }

    private static boolean isJVMUnsupported() {
        try {
            ClassReader cr = new ClassReader(Object.class.getName());
            // Bytes 6 and 7 of a class file hold its major version, so reading java.lang.Object's
            // own file yields the runtime's version, e.g. 52 on Java 8. Anything above
            // Opcodes.V15, which is 59, is refused, and the value is narrowed to a byte for
            // JvmVersion.from.
            int versionCode = cr.readUnsignedShort(6);
            jvmVersion = JvmVersion.from((byte) versionCode);
            boolean unsupported = versionCode > Opcodes.V15;
            if (unsupported) {
                System.err.printf("JVM version (%d) not supported: %s%n", versionCode,
                        System.getProperty("java.version"));
            }
            return unsupported;
        } catch (IOException e) {
            // Ignore
        }
        // An unreadable class file is treated as supported.
        return false;
    }

    private static void loadExts(Instrumentation inst, Set<String> exts, File gardedorHome) throws Exception {
        String extClassName = "com.gardedor.agent.ext.ExtScanner";
        URL[] urls = new URL[] {};
        // ClassLoader is bootstrap-loaded, so this returns null and the fallback is used: an empty
        // URLClassLoader whose parent is the bootstrap loader. ExtScanner then resolves only if
        // the bootstrap path can see it, and initAndLoad is invoked reflectively as a static
        // method.
        ClassLoader bootLoader = ClassLoader.class.getClassLoader();
        ClassLoader loader = bootLoader != null ? bootLoader : new URLClassLoader(urls, null);
        FS2Logger.info(String.format("CL [%s] loading ExtScanner.", loader));
        Class<?> extClass = loader.loadClass(extClassName);
        Method initAndLoad = extClass.getDeclaredMethod("initAndLoad", Set.class, File.class);
        initAndLoad.invoke(null, exts, gardedorHome);
    }

    private static boolean isGardedorDisabled() {
        try {
            // Only the value NO, in any letter case, disables the agent. An unset variable, any
            // other value or a failed read leaves it enabled.
            String enabled = System.getenv(GardedorConfig.GARDEDOR_ENABLE_ENV);
            return enabled != null && enabled.equalsIgnoreCase("NO");
        } catch (Throwable tx) {
            System.err.println("Gardedor enable check failed: " + tx.getMessage());
            return false;
        }
    }

    private static void enableJvm9Support(Instrumentation inst) {
        try {
            System.out.println("Gardedor Agent detected JVM9+.");
            // Loaded by name and used through the Java9 interface, so this class has no
            // compile-time reference to the implementation class.
            Class<?> java9Class = Class.forName("com.gardedor.agent.java9.Java9Support");
            Constructor<?> java9Constructor = java9Class.getConstructor();
            Java9 java9 = (Java9) java9Constructor.newInstance();
            java9.redefineModule(inst);
            System.out.println("Gardedor module redefined.");
        } catch (Exception e) {
            // Failures are printed and startup continues without the module redefinition.
            e.printStackTrace();
        }
    }

    public static void premain(String agentArgs, Instrumentation inst) {
        if (isGardedorDisabled()) {
            System.err.println("Gardedor Agent is disabled.");
            return;
        }
        if (isJVMUnsupported())
            return;
        // The disabled and unsupported checks run before the guard, so they never mark the agent
        // initialized.
        synchronized (Gardedor.class) {
            if (initialized) {
                System.err.println("Gardedor Agent startup failure.");
                System.err.println("Gardedor Agent already initialized. Are you trying to run multiple agents?");
                return;
            }
            initialized = true;
        }
        preloadRequiredClasses();
        // Runs before Manager init, so any module redefinition is done before the transformer is
        // registered.
        if (jvmVersion.num >= JvmVersion.V9.num) {
            // JVM9
            enableJvm9Support(inst);
        }

        instrumentation = inst;
        Manager controller = Manager.getInstance();
        try {
            controller.init(agentArgs);
            // Extension packages and the home directory come from the Manager, so controller.init
            // must finish first.
            ExtScanner.initAndLoad(controller.getExtPackages(), controller.getGardedorHome());
        } catch (Throwable tx) {
            System.err.println("Gardedor Agent startup failure.");
            tx.printStackTrace();
            initialized = false;
            return;
        }


        GardedorTransformer transformer = new GardedorTransformer(controller);
        // The true flag lets the transformer act on retransformed classes; it is started only
        // after being added.
        inst.addTransformer(transformer, true);
        transformer.start();
        // The hook only logs and stops FS2Logger; the transformer stays registered.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                FS2Logger.info("Gardedor is being shut down!");
                FS2Logger.stopLogger();
            }
        });
    }

    public static long getObjectSize(Object o) {
        return instrumentation.getObjectSize(o);
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static JvmVersion getJvmVersion() {
        return jvmVersion;
    }

    private static void preloadRequiredClasses() {
    }

    public static void main(String[] argv) {
       // The version check comes first, so on an unsupported JVM no option is handled, not even
       // the usage text.
       if (isJVMUnsupported())
           return;
       if (argv.length < 1) {
           usage();
           return;
       }

       // Only the first argument is read; longtest polls forever and datatest streams records
       // until the process is stopped.
       if (OPTIONS.equals(argv[0]))
           GardedorConfig.usage_info();
       else if (OPTION_TEST.equals(argv[0]))
           AgentCommChecker.testConnection(false);
       else if (OPTION_LONGTEST.equals(argv[0]))
           AgentCommChecker.testConnection(true);
       else if (OPTION_DATATEST.equals(argv[0]))
           AgentCommChecker.testDataFlow();
       else
           System.err.println("Invalid argument: " + argv[0]);
   }
}
