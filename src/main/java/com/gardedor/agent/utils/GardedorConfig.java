/*
 * Reads the agent's settings either from '+'-separated key=value agent arguments or, when there
 * are none, from JVM system properties, and keeps the results for later getters. loadConfig drives
 * the flow: getGardedorConfiguration builds the option map, and the eval and check helpers each
 * turn one option into a value or print the problem to standard error. A missing id, manager
 * address or home directory aborts with IllegalStateException. Only then is FS2Logger started in
 * the home directory, followed by logging, encoder setup, the log level and forced class loaders.
 * agentId, encoder and debug are static, so every instance sees the values of the last loadConfig
 * call.
 */
package com.gardedor.agent.utils;

import com.gardedor.agent.control.Database;
import com.gardedor.agent.instrument.cl.ClassLoaderInstrumentor;
import com.gardedor.api.AbstractLoggerLevel;
import com.gardedor.api.AgentId;
import org.objectweb.asm.Type;
import com.gardedor.common.JavaPlatform;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class GardedorConfig {

    public static final long SYSTEM_STARTUP = ManagementFactory.getRuntimeMXBean().getStartTime();

    public static final String GARDEDOR_ENABLE_ENV = "GARDEDOR_ENABLE";
    public static final JavaPlatform platform = JavaPlatform.detectPlatform();
    public static final String EXT_DIR = "ext";

    /**
     * ASM internal name of Object, slash-separated rather than dotted.
     */
    public static final String OBJECT = Type.getType(Object.class).getInternalName();

    /**
     * Kept with its trailing dot so it works as a name prefix, like the entries readExtPackages
     * builds.
     */
    private static final String GARDEDOR_DEFAULT_EXT_PACKAGE = "org.gardedor.ext.";

    /**
     * This is a regular expression for String.split, so the plus sign must be escaped; a bare "+"
     * is not a valid pattern.
     */
    private static final String OPTION_SEPARATOR = "\\+";
    public static final String JVM_OPT_GARDEDOR_ID = "gardedor.id";
    private static final String JVM_OPT_GARDEDOR_ID_DYN = "gardedor.id.dyn";
    public static final String JVM_OPT_GARDEDOR_COMM = "gardedor.manager";
    private static final String JVM_OPT_GARDEDOR_HOME = "gardedor.home";
    private static final String JVM_OPT_GARDEDOR_ERROR_LINES = "gardedor.errline";
    private static final String JVM_OPT_GARDEDOR_LOGSIZE = "gardedor.logsize";
    private static final String JVM_OPT_GARDEDOR_QSIZE = "gardedor.qsize";
    private static final String JVM_OPT_GARDEDOR_QRATIO = "gardedor.qratio";
    private static final String JVM_OPT_GARDEDOR_DEBUG = "gardedor.debug";
    private static final String JVM_OPT_GARDEDOR_ENCODING = "gardedor.encoding";
    private static final String JVM_OPT_GARDEDOR_EXT_PACKAGE = "gardedor.ext.packages";
    private static final String JVM_OPT_GARDEDOR_CL_FORCE = "gardedor.cl";
    private static final String JVM_OPT_GARDEDOR_CL_EXCLUDE = "gardedor.cl.exclude";
    private static final String JVM_OPT_GARDEDOR_LOGL_INIT = "gardedor.loglevel";

    private static AgentId agentId;
    private InetSocketAddress serverAddress;
    private File homeDir = null;
    private boolean skipDebug = false;
    /**
     * After loadConfig, qsize is in bytes (0 when unset or invalid) and qratio is a percentage
     * from 1 to 100.
     */
    private long qsize, qratio;

    /**
     * Name prefixes ending in a dot, rebuilt by readExtPackages on each loadConfig.
     */
    private final Set<String> extPackages = new HashSet<String>();
    /**
     * Uses the platform default charset until a valid gardedor.encoding replaces this encoder.
     */
    private static ParametersEncoder encoder = new ParametersEncoder() {
        @Override
        public byte[] getBytes(String s) {
            return s.getBytes();
        }
    };
    /**
     * Static, so isDebug works without an instance; true only when gardedor.debug is exactly
     * "true".
     */
    private static boolean debug = false;

    /**
     * %1$-30s left-aligns each key in a 30-character column so the expected value forms line up.
     */
    public static void usage_info(){
        System.out.println("\nGardedor Agent mandatory options:");
        System.out.printf(" -%1$-30s: %2$s%n","javaagent","string");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_ID,"string");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_COMM,"ip:port");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_HOME,"string");
        System.out.println("\nGardedor Agent extra options:");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_ERROR_LINES,"true|false");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_DEBUG,"true|false");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_LOGSIZE,"number");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_QSIZE,"number");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_QRATIO,"number");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_LOGL_INIT,"finest|finer|fine|info|warning|severe");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_EXT_PACKAGE,"[string]");
        System.out.printf("-D%1$-30s= %2$s%n",JVM_OPT_GARDEDOR_CL_FORCE,"[string]");
        System.out.println("\nSee http://docs.agent-vendor.example for more details.\n");
    }

    /**
     * The id, manager address and home directory are checked first because FS2Logger.initLogger
     * needs the home path and agent name, and until then errors can only go to standard error. If
     * any of these three fails, the method throws IllegalStateException with the same message,
     * after the helper has printed the specific cause. The optional values that follow fall back
     * to defaults instead of failing.
     */
    public void loadConfig(String agentargs) {
        Map<String,String> args = getGardedorConfiguration(agentargs);
        if (null == args){
            throw new IllegalStateException("Invalid configuration.");
        }
        agentId = evalGardedorId(args);
        if (null == agentId){
            throw new IllegalStateException("Invalid configuration.");
        }
        serverAddress = evalManagerAddress(args);
        if (null == serverAddress){
            throw new IllegalStateException("Invalid configuration.");
        }
        homeDir = checkHomeDir(args.get(JVM_OPT_GARDEDOR_HOME));
        if (null == homeDir){
            throw new IllegalStateException("Invalid configuration.");
        }
        // 0 when the log size is missing or not a number; passed to initLogger as parsed.
        int loggerSize = evalLoggerSize(args);

        String qSize = args.get(JVM_OPT_GARDEDOR_QSIZE);
        qsize = 0;
        if (qSize != null) {
            try {
                // declared in megabytes, stored in bytes
                qsize = Integer.parseInt(qSize);
                // Example: "64" gives 64 << 20 = 67,108,864 bytes. Zero or a negative value is
                // reset to 0, and a non-numeric one leaves the 0 set above because parseInt throws
                // before the assignment.
                qsize = qsize << 20;
                if (qsize <= 0) {
                    System.err.println("Invalid qsize value.");
                    qsize = 0;
                }
            } catch (Throwable tx) {
                System.err.println("Invalid qsize.");
            }
        }

        qratio = evalDataQueueSizeRatio(args);

        String extP = args.get(JVM_OPT_GARDEDOR_EXT_PACKAGE);
        readExtPackages(extP);

        // Error lines are skipped only when gardedor.errline is exactly "false"; a key absent from
        // agent arguments leaves them on, like the "true" default used for system properties.
        skipDebug = "false".equals(args.get(JVM_OPT_GARDEDOR_ERROR_LINES));

        debug = "true".equals(args.get(JVM_OPT_GARDEDOR_DEBUG));

        FS2Logger.initLogger(homeDir.getPath(),agentId.getName(), loggerSize);

        FS2Logger.info("Logger initialized");
        Runtime runtime = Runtime.getRuntime();
        FS2Logger.info("<<<MEMORY STATS>>>");
        // >>> 20 divides byte counts by 1,048,576 to print whole megabytes.
        FS2Logger.info(String.format("Max Memory = %d MB", runtime.maxMemory() >>> 20 ));
        FS2Logger.info(String.format("Total Memory = %d MB", runtime.totalMemory() >>> 20 ));
        FS2Logger.info(String.format("Free Memory = %d MB", runtime.freeMemory() >>> 20));
        FS2Logger.info(String.format("Available CPUs = %d", runtime.availableProcessors()));
        FS2Logger.info("<<<JVM PROPERTIES>>>");
        Properties props = System.getProperties();
        for (Object k : props.keySet()){
            FS2Logger.info(String.format("%s = %s", k, props.get(k)));
        }

        FS2Logger.info("<<<LOADED OPTIONS>>>");
        FS2Logger.info(String.format("Agent [%s][%s]", agentId.getName(), Long.toHexString(agentId.id).toUpperCase()));
        FS2Logger.info(String.format("Manager address [%s:%d]",serverAddress.getAddress().getHostAddress(),serverAddress.getPort()));
        FS2Logger.info("Skipping error lines: " + skipDebug);
        for (String pkg : extPackages){
            FS2Logger.info(String.format("Extension Package [%s]", pkg));
        }

        // A missing or unsupported encoding keeps the current static encoder, which starts as the
        // platform default charset.
        final String encoding = args.get(JVM_OPT_GARDEDOR_ENCODING);

        if (encoding != null) {
            try {
                // probe the encoding before installing the encoder
                "test".getBytes(encoding);
                // The anonymous encoder captures the final local encoding; replacing the static
                // field changes every later GardedorConfig.getBytes call.
                encoder = new ParametersEncoder() {
                    @Override
                    public byte[] getBytes(String s) {
                        try {
                            return s.getBytes(encoding);
                        } catch (UnsupportedEncodingException e) {
                            return s.getBytes();
                        }
                    }
                };
            } catch(UnsupportedEncodingException ex){
                FS2Logger.warn("Invalid character encoding specified: " + encoding);
            }
        }

        // The first level whose name matches, ignoring case, is applied; equalsIgnoreCase returns
        // false for null, so an absent option or unknown name leaves the logger level unchanged.
        String initLoggerLevel = args.get(JVM_OPT_GARDEDOR_LOGL_INIT);
        for (AbstractLoggerLevel l : AbstractLoggerLevel.values()){
            if (l.level.getName().equalsIgnoreCase(initLoggerLevel)){
                FS2Logger.setLevel(l);
                break;
            }
        }

        // Runs last, so class loaders are registered only after everything above has loaded.
        parseCL(args);
    }

    private InetSocketAddress evalManagerAddress(Map<String, String> args) {
        String destination = args.get(JVM_OPT_GARDEDOR_COMM);

        if (null == destination || destination.trim().isEmpty()){
            System.err.printf(" Gardedor >> Invalid %s option value. Gardedor Agent disabled.%n",JVM_OPT_GARDEDOR_COMM);
            return null;
        }
        String[] addr = destination.split(":");
        if (addr.length != 2){
            System.err.printf(" Gardedor >> Invalid %s option value. Gardedor Agent disabled.%n",JVM_OPT_GARDEDOR_COMM);
            return null;
        } else {
            try {
                int port = Integer.parseInt(addr[1]);
                return new InetSocketAddress(addr[0],port);
            } catch (NumberFormatException e) {
                System.err.printf(" Gardedor >> Invalid %s option value. Gardedor Agent disabled.%n",JVM_OPT_GARDEDOR_COMM);
                return null;
            }
        }
    }

    /**
     * Each comma-separated class name is stored in internal form, e.g. "com.acme.MyLoader" becomes
     * "com/acme/MyLoader", in the set returned by ClassLoaderInstrumentor.getRootClassLoaders().
     * Without the option nothing is added.
     */
    private void parseCL(Map<String, String> args) {
        String classLoadersArray = args.get(JVM_OPT_GARDEDOR_CL_FORCE);
        if (null == classLoadersArray){
            return;
        }
        String[] cls = classLoadersArray.split(",");
        for (String cl : cls){
            ClassLoaderInstrumentor.getRootClassLoaders().add(cl.replace('.','/'));
        }
    }

    /**
     * Clearing first keeps repeated loads from mixing old and new prefixes. Each entry is trimmed,
     * a trailing "*" dropped and a dot appended, so "com.acme.*" and "com.acme" both become
     * "com.acme.", and duplicates collapse in the set. A missing or blank option gives the default
     * package, but an option of only commas, such as ",", leaves the set empty.
     */
    private void readExtPackages(String extPackagesEntry){
        extPackages.clear();
        if (null == extPackagesEntry || extPackagesEntry.trim().isEmpty()){
            extPackages.add(GARDEDOR_DEFAULT_EXT_PACKAGE);
            return;
        }
        String[] pkgs = extPackagesEntry.trim().split(",");
        for (String p : pkgs){
            if (null == p || p.trim().isEmpty()){
                continue;
            }
            String pt = p.trim();
            if (pt.endsWith("*")){
                pt = pt.substring(0,pt.length()-1);
            }
            if (!pt.endsWith(".")){
                pt = pt.concat(".");
            }
            extPackages.add(pt);
        }
    }

    /**
     * Returns null when any agent argument is not exactly one key and one value:
     * "gardedor.id=app+gardedor.manager=h:1" yields two entries, while "a=b=c" or "a=" make the
     * whole configuration fail. The system-property branch fills every key, with defaults for
     * errline, debug, ext packages and log level. In the argument branch absent keys are simply
     * missing, so each consumer handles null.
     */
    private static Map<String,String> getGardedorConfiguration(String agentargs) {
        Map<String, String> map = new HashMap<String, String>();
        if (null == agentargs) {
            map.put(JVM_OPT_GARDEDOR_ID, System.getProperty(JVM_OPT_GARDEDOR_ID, null));
            map.put(JVM_OPT_GARDEDOR_COMM, System.getProperty(JVM_OPT_GARDEDOR_COMM, null));
            map.put(JVM_OPT_GARDEDOR_ID_DYN, System.getProperty(JVM_OPT_GARDEDOR_ID_DYN, null));
            map.put(JVM_OPT_GARDEDOR_HOME, System.getProperty(JVM_OPT_GARDEDOR_HOME, null));
            map.put(JVM_OPT_GARDEDOR_LOGSIZE, System.getProperty(JVM_OPT_GARDEDOR_LOGSIZE, null));
            map.put(JVM_OPT_GARDEDOR_QSIZE, System.getProperty(JVM_OPT_GARDEDOR_QSIZE, null));
            map.put(JVM_OPT_GARDEDOR_QRATIO, System.getProperty(JVM_OPT_GARDEDOR_QRATIO, null));
            map.put(JVM_OPT_GARDEDOR_ERROR_LINES, System.getProperty(JVM_OPT_GARDEDOR_ERROR_LINES, "true"));
            map.put(JVM_OPT_GARDEDOR_ENCODING, System.getProperty(JVM_OPT_GARDEDOR_ENCODING, null));
            map.put(JVM_OPT_GARDEDOR_EXT_PACKAGE, System.getProperty(JVM_OPT_GARDEDOR_EXT_PACKAGE, GARDEDOR_DEFAULT_EXT_PACKAGE));
            map.put(JVM_OPT_GARDEDOR_CL_FORCE, System.getProperty(JVM_OPT_GARDEDOR_CL_FORCE, null));
            map.put(JVM_OPT_GARDEDOR_DEBUG, System.getProperty(JVM_OPT_GARDEDOR_DEBUG, "false"));
            map.put(JVM_OPT_GARDEDOR_LOGL_INIT, System.getProperty(JVM_OPT_GARDEDOR_LOGL_INIT, FS2Logger.defaultInitLevel.level.getName()));
        } else {
            // agent arguments: key=value pairs separated by '+'
            String[] args = agentargs.split(OPTION_SEPARATOR);
            for (String o : args){
                String[] kv = o.split("=");
                if (2 != kv.length){
                    System.err.println("Invalid option detected: " + o);
                    return null;
                }
                map.put(kv[0],kv[1]);
            }
        }
        return map;
    }

    /**
     * Without an id, AgentId is built from the agent type alone. gardedor.id.dyn names another
     * system property whose value is appended: id "app", dyn "node" and -Dnode=3 give "app_3".
     */
    private AgentId evalGardedorId(Map<String,String> args) {
        String gardedorID = args.get(JVM_OPT_GARDEDOR_ID);
        if (null == gardedorID){
            return new AgentId(AgentId.AgentType.JVM_AGENT);
        }

        String dynkey = args.get(JVM_OPT_GARDEDOR_ID_DYN);
        if (null != dynkey){
            // If the named property is unset, the id is used unchanged.
            String locd = System.getProperty(dynkey,null);
            if (null != locd){
                System.out.println(" Gardedor >> Dynamic id found: " + locd);
                gardedorID = gardedorID.concat("_" + locd);
            }
        }

        // Any Throwable from the AgentId constructor becomes null, which loadConfig reports as an
        // invalid configuration.
        try {
            return new AgentId(gardedorID);
        } catch (Throwable ex){
            System.err.println(" Gardedor >> Invalid -D" + JVM_OPT_GARDEDOR_ID + " option. Gardedor Agent disabled.");
            return null;
        }
    }

    /**
     * Example: "30" gives 30. "0", "-5" or "150" print a message and fall back to
     * Database.DEFAULT_MEMORY_PERCENTAGE_USAGE, and a non-numeric value keeps that default because
     * parseInt throws before the assignment.
     */
    private long evalDataQueueSizeRatio(Map<String, String> args) {
        String qRatio = args.get(JVM_OPT_GARDEDOR_QRATIO);
        long dqsRatio = Database.DEFAULT_MEMORY_PERCENTAGE_USAGE;
        if (qRatio != null) {
            try {
                dqsRatio = Integer.parseInt(qRatio);
                if (dqsRatio > 100 || dqsRatio <= 0) {
                    System.err.println("Invalid qratio value.");
                    dqsRatio = Database.DEFAULT_MEMORY_PERCENTAGE_USAGE;
                }
            } catch (Throwable tx) {
                System.err.println("Invalid qratio.");
            }
        }
        return dqsRatio;
    }

    private int evalLoggerSize(Map<String, String> args) {
        String logSize = args.get(JVM_OPT_GARDEDOR_LOGSIZE);
        int lsize = 0;
        if (logSize != null) {
            try {
                lsize = Integer.parseInt(logSize);
            } catch (Throwable tx) {
                System.err.println("Invalid log size.");
            }
        }
        return lsize;
    }

    /**
     * The home File is returned only when both it and its ext subdirectory exist or can be
     * created; otherwise null, which loadConfig treats as fatal.
     */
    private File checkHomeDir(String homeDirectory) {
        if (null == homeDirectory){
            System.err.println("Missing option -D" + JVM_OPT_GARDEDOR_HOME);
            return null;
        }
        File home = getOrCreateDirectory(homeDirectory);
        if (null != home){
            File ext = getOrCreateDirectory(home.getAbsolutePath()
                    + File.separator
                    + EXT_DIR);
            return ext != null ? home : null;
        }
        return null;
    }

    /**
     * mkdir creates only the last path element, so a missing parent directory gives null, as does
     * an existing plain file with that name.
     */
    private File getOrCreateDirectory(String dir) {
        File directory = new File(dir);
        if (!directory.exists()){
            if (!directory.mkdir()){
                System.err.println("Unable to create " + directory.getAbsolutePath());
                return null;
            }
        } else if (!directory.isDirectory()){
            System.err.println(directory.getAbsolutePath() + " is not a directory.");
            return null;
        }
        return directory;
    }

    /**
     * agentId is null until a loadConfig call sets it, so calling this or getBflopsarID earlier
     * throws NullPointerException.
     */
    public String getGardedorID() {
        return agentId.getName();
    }

    public InetSocketAddress getServerAddress() {
        return serverAddress;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public byte[] getBflopsarID() {
        return agentId.getBinary();
    }

    public boolean isSkipDebug() {
        return skipDebug;
    }

    public long getDeclaredQueueSize() {
        return qsize;
    }

    public long getDeclaredQueueRatio() {
        return qratio;
    }

    public static boolean isDebug(){
        return debug;
    }

    /**
     * Uses the encoder installed by the last loadConfig, or the platform default charset before
     * then.
     */
    public static byte[] getBytes(String p){
        return encoder.getBytes(p);
    }

    public Set<String> getExtPackages() {
        return extPackages;
    }

    /**
     * Example: "org.gardedor.ext." becomes "org/gardedor/ext/", and "a.b" becomes "a/b/".
     */
    public static String convertPackageToInternal(String pkg){
        pkg = pkg.replace('.','/');
        return pkg.endsWith("/") ? pkg : pkg.concat("/");
    }
}
