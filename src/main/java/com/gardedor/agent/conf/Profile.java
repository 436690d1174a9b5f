package com.gardedor.agent.conf;

import com.gardedor.agent.collector.SymbolsRegistry;
import com.gardedor.agent.ext.SocketsStats;
import com.gardedor.agent.instrument.ClassInstrumentor;
import com.gardedor.agent.instrument.FormatterInstrumentor;
import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.instrument.InvocationStack;
import com.gardedor.agent.instrument.SimpleInstrumentor;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.common.rules.FormattedRule;
import com.gardedor.common.rules.Rule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Gardedor client configuration. Contains predefined methods filters and
 * excluded classes filters.
 */
public class Profile implements Serializable {
    /**
     * Internal, slash-separated form, because the global exclusions are prefix-matched against
     * internal class names.
     */
    public final static String GARDEDOR_PACKAGE = "com/gardedor/";
    /**
     * Methods that are excluded by default from instrumentation.
     */
    private final static Set<String> globalMethodsExclusions = new HashSet<String>();

    /**
     * Class that are globally excluded by default.
     */
    private final static Set<String> globalClassesExclusions = new HashSet<String>();

    /**
     * Class name rules that are not allowed.
     */
    private final static Set<String> forbiddenClassNameRules = new HashSet<String>();

    /**
     * Configuration version LSB.
     */
    private final long uuid1;

    /**
     * Configuration version MSB.
     */
    private final long uuid2;

    /**
     * Configuration hash 
     */
    private final long hash;

    /**
     * Map of instrumented classes.
     */
    private final ConcurrentHashMap<String, String> instrumentedClassesMap = new ConcurrentHashMap<String, String>();

    /**
     * List of class level instrumentors. Can be empty.
     */
    private final ConcurrentLinkedQueue<ClassInstrumentor> classSuperFilters = new ConcurrentLinkedQueue<ClassInstrumentor>();

    /**
     * List of annotations that should be instrumented.
     */
    private ConcurrentLinkedQueue<String> annotations;

    /**
     * List of interfaces that agent should look for.
     */
    private ConcurrentLinkedQueue<String> ifaces;

    /**
     * List of exceptions that should be not taken into consideration.
     */
    private ConcurrentLinkedQueue<String> ignoredExceptions;

    /**
     * Class hierarchy map.
     */
    private final ConcurrentHashMap<String, Set<String>> superClassHierarchies = new ConcurrentHashMap<String, Set<String>>();

    /**
     * List of method level instrumentors, Can be empty.
     */
    private final ConcurrentLinkedQueue<Instrumentable> methodFilters = new ConcurrentLinkedQueue<Instrumentable>();

    /**
     * Set of class exclusions.
     */
    private final Set<Exclusion> excludedClasses = new HashSet<Exclusion>();

    /**
     * Set of regex instances for filtering method names.
     */
    private final Set<Pattern> excludedMethods = new HashSet<Pattern>();

    /**
     * Exclude getters and setters flag.
     */
    private boolean excludeAccessors = false;

    /**
     * Defines whether CPU flag is enabled.
     */
    private boolean cpuTime = false;

    /**
     * Calls threshold.
     */
    private long threshold = 1;

    /**
     * Total number of instrumented methods.
     */
    public final AtomicLong instrumentedMethodsCount = new AtomicLong(0);

    /**
     * Total number of instrumented classes.
     */
    public final AtomicLong instrumentedClassesCount = new AtomicLong(0);

    /**
     * Id map.
     */
    private final ConcurrentHashMap<Long, Long> instrumentedClassMethodsId = new ConcurrentHashMap<Long, Long>();

    static {
        globalMethodsExclusions.add("toString");
        globalMethodsExclusions.add("hashCode");

        globalClassesExclusions.add(GARDEDOR_PACKAGE);
        globalClassesExclusions.add("com/sun/");
        globalClassesExclusions.add("sun/reflect/");
        globalClassesExclusions.add("java/lang/invoke/");
        globalClassesExclusions.add("org/objectweb/");
        globalClassesExclusions.add("javassist/");
        globalClassesExclusions.add("org/apache/bcel/");
        // Exclusions are matched with startsWith, so this drops only names that begin with "$".
        globalClassesExclusions.add("$");

        // This entry has no trailing slash, so any name starting with these characters is
        // excluded.
        globalClassesExclusions.add("jdk/internal/org/objectweb/asm");
        globalClassesExclusions.add("org/jboss/vfs/VFSUtils");
        globalClassesExclusions.add("org/springframework/security/");
        globalClassesExclusions.add("weblogic/jdbc/wrapper/");
        globalClassesExclusions.add("org/springframework/jdbc/datasource/TransactionAwareDataSourceProxy");
        globalClassesExclusions.add("org/apache/tomcat/dbcp/dbcp/DelegatingStatement");

        // Compared as an exact string with the raw rule pattern in addRule, so only this literal
        // spelling is refused.
        forbiddenClassNameRules.add("com.*");
    }

    /**
     * Configuration update time (creation time).
     */
    private static long configurationUpdateTime = 0;

    /**
     * Internal profile, present when internal profiling is enabled.
     */
    private Profile internalProfile;

    /**
     * @param u1
     *            - LSB
     * @param u2
     *            - MSB
     * @param threshold
     *            - threshold
     * @param h
     *            - hash
     * @param flags
     *            - flags
     */
    public Profile(long u1, long u2, long threshold, long h, long flags) {
        // Flags bit 0 (value 1) turns on CPU time and bit 1 (value 2) turns on internal profiling,
        // so flags 3 turns on both. The setters also update the global InvocationStack state, so
        // building a Profile has global effects.
        this.hash = h;
        this.uuid1 = u1;
        this.uuid2 = u2;

        setThreshold(threshold);
        setCpuTime((flags & 1L) != 0);
        switchInternalProfiling((flags & 2L) != 0);
    }

    /**
     * Private configuration constructor.
     */
    private Profile() {
        // Builds the internal profile with zero version and hash, threshold 0, accessors excluded
        // and only the socket rules below. The threshold is assigned directly, so the global
        // InvocationStack settings stay unchanged.
        this.hash = 0;
        this.uuid1 = 0;
        this.uuid2 = 0;

        this.threshold = 0;
        setExcludeAccessors(true);

        // socket formatting rules
        classSuperFilters.add(new ClassInstrumentor("sun.nio.*"));
        classSuperFilters.add(new ClassInstrumentor("com.sun.*"));

        classSuperFilters.add(new ClassInstrumentor("java.net.*"));
        classSuperFilters.add(new ClassInstrumentor("java.nio.channels.*"));

        classSuperFilters.add(new ClassInstrumentor("java.nio.channels.SocketChannel"));
        // The same class is added twice: once as a name filter, and once with the second argument
        // set, which is the form addRule uses for super-class rules.
        classSuperFilters.add(new ClassInstrumentor("java.nio.channels.SocketChannel", true));

        classSuperFilters.add(new ClassInstrumentor("java.net.SocketInputStream"));
        classSuperFilters.add(new ClassInstrumentor("java.net.SocketOutputStream"));

        // Class "*" adds no class filter in addRule, so these formatters only apply inside classes
        // selected by the filters above.
        FormattedRule socketWriteRule = Rule.createFormattedRule("*", "void socketWrite(byte[],int,int)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketWrite", 3);

        FormattedRule socketChannelWriteRule = Rule.createFormattedRule("*", "int write(java.nio.ByteBuffer)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketChannelWrite", 3);

        FormattedRule socketChannelWriteRule2 = Rule.createFormattedRule("*",
                "long write(java.nio.ByteBuffer[], int, int)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketChannelWrite2", 3);

        FormattedRule socketReadRule = Rule.createFormattedRule("*", "int read(byte[], int, int, int)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketRead", 3);

        FormattedRule socketChannelReadRule = Rule.createFormattedRule("*", "int read(java.nio.ByteBuffer)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketChannelRead", 3);

        FormattedRule socketChannelReadRule2 = Rule.createFormattedRule("*", "long read(java.nio.ByteBuffer[], int, int)",
                "com.gardedor.agent.ext.SocketFormatters.formatSocketChannelRead2", 3);

        // Insertion order sets the order of methodFilters, and methodMatched returns the first
        // filter that accepts a method.
        addRule(socketWriteRule);
        addRule(socketReadRule);
        addRule(socketChannelReadRule);
        addRule(socketChannelReadRule2);
        addRule(socketChannelWriteRule);
        addRule(socketChannelWriteRule2);
    }

    public void registerInstrumentedMethod(long counter, long symbolId) {
        // The first symbol registered for a counter is kept; later registrations for it are
        // ignored.
        instrumentedClassMethodsId.putIfAbsent(counter, symbolId);
    }

    /**
     * Overwrites the output file with one line per method, in the form "#counter: class > method".
     * Only a missing or unopenable file is caught and logged.
     */
    public void dumpInstrumentedMethods(File output, SymbolsRegistry symbolsRegistry) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(output, false);
            // Auto-flush writes out each println, because the finally block closes only the
            // stream, not the writer.
            PrintWriter writer = new PrintWriter(fos, true);

            Enumeration<Long> counters = instrumentedClassMethodsId.keys();
            // Reused on every iteration; decodeSymbolId fills index 0 with the class id and index
            // 1 with the name id.
            int ids[] = new int[2];

            while (counters.hasMoreElements()) {
                long c = counters.nextElement();
                // This class never removes entries, so every enumerated key still has a value to
                // unbox.
                long symbolId = instrumentedClassMethodsId.get(c);

                symbolsRegistry.decodeSymbolId(symbolId, ids);

                String clazz = symbolsRegistry.getClassSymbol(ids[0]);
                String method = symbolsRegistry.getNameSymbol(ids[1]);

                writer.println(String.format("#%d: %s > %s", c, clazz, method));
            }
        } catch (FileNotFoundException e) {
            FS2Logger.error(e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing required here.
                }
            }
        }
    }

    /**
     * Static accessor to check globally excluded classes.
     * 
     * @param className
     *            - agent qualified class name
     * @return true if class is excluded false otherwise.
     */
    public static boolean isClassGloballyExcluded(String className) {
        // A null name is never treated as globally excluded.
        if (className == null) {
            return false;
        }

        for (String clazz : globalClassesExclusions) {
            if (className.startsWith(clazz)) {
                FS2Logger.fine(String.format("Class %s dropped.", className));
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a simple method instrumentor for the given access modifiers, if
     * any are set.
     * 
     * @param maccess
     *            - method access modifier
     */
    void addMethodAccessorsRule(int maccess) {
        // Zero means no access bits were collected, so no filter is added.
        if (0 != maccess) {
            methodFilters.add(new SimpleInstrumentor(maccess));
        }
    }

    /**
     * @param r
     *            - rule to be added
     */
    void addRule(Rule r) {
        // Accessor rules are checked before the class-level branch and only set the exclusion
        // flag.
        if (Rule.TYPE.METHOD_ACCESSOR == r.getType()) {
            excludeAccessors = true;
            FS2Logger.fine("Rule [!Accessors]");
        } else if (r.isClassLevel()) {
            if (r.isExclusion()) {
                // Exception exclusions go to the ignored-exception list, not to the class
                // exclusions. The list is created lazily, so null means none are configured.
                if (Rule.TYPE.CLASS_EXCEPTION == r.getType()) {
                    if (ignoredExceptions == null) {
                        ignoredExceptions = new ConcurrentLinkedQueue<String>();
                    }

                    ignoredExceptions.add(r.getPattern());
                } else {
                    excludedClasses.add(new Exclusion(r.getPattern()));
                    FS2Logger.fine("Rule [!Class]: " + r.getPattern());
                }
            } else if (Rule.TYPE.CLASS_NAME == r.getType()) {
                // The pattern is compared as given, in dotted form, against the forbidden set.
                if (forbiddenClassNameRules.contains(r.getPattern())) {
                    FS2Logger.warn("Class name rule not allowed: " + r.getPattern());
                } else {
                    classSuperFilters.add(new ClassInstrumentor(r.getPattern()));
                    FS2Logger.fine("Rule [Class]: " + r.getPattern());
                }
            } else if (Rule.TYPE.CLASS_SUPER == r.getType()) {
                // A super-class rule equal to GardedorConfig.OBJECT is dropped without a log entry.
                if (!GardedorConfig.OBJECT.equals(r.getPattern())) {
                    classSuperFilters.add(new ClassInstrumentor(r.getPattern(), true));
                    FS2Logger.fine("Rule [Super class]: " + r.getPattern());
                }
            } else if (Rule.TYPE.CLASS_INTERFACE == r.getType()) {
                if (ifaces == null) {
                    ifaces = new ConcurrentLinkedQueue<String>();
                }

                // Stored in slash form, because interface checks compare against internal names,
                // e.g. "java.io.Closeable" becomes "java/io/Closeable".
                String ifacePattern = r.getPattern().replaceAll("\\.", "/");
                ifaces.add(ifacePattern);

                FS2Logger.fine("Rule [Interface]: " + ifacePattern);
            } else if (Rule.TYPE.CLASS_ANNOTATION == r.getType()) {
                if (annotations == null) {
                    annotations = new ConcurrentLinkedQueue<String>();
                }

                // Stored exactly as given, so it must use the same form that callers pass to
                // classAnnotationsMatched.
                annotations.add(r.getPattern());
                FS2Logger.fine("Rule [Annotation]: " + r.getPattern());
            } else {
                FS2Logger.warn("Unknown rule detected on class level.");
            }
        } else if (r.isExclusion()) {
            // An invalid regex is logged and skipped, and the remaining rules still load.
            try {
                Pattern pattern = Pattern.compile(r.getPattern());
                excludedMethods.add(pattern);
                FS2Logger.fine("Rule [!Method]: " + r.getPattern());
            } catch (Throwable tx) {
                FS2Logger.error("Invalid method exclusion rule: " + r.getPattern());
                FS2Logger.error(tx);
            }
        } else if (Rule.TYPE.METHOD_FORMATTER == r.getType()) {
            FormattedRule fr = (FormattedRule) r;
            FS2Logger.fine("Rule [MethodF]: " + r);

            FormatterInstrumentor mfi = new FormatterInstrumentor(fr);
            methodFilters.add(mfi);

            // A formatter bound to a specific class also adds a name filter for that class, so the
            // class gets selected. "*" adds none.
            if (!mfi.getClassNameToInstrument().equals("*")) {
                classSuperFilters.add(new ClassInstrumentor(mfi.getClassNameToInstrument()));
            }

        } else if (Rule.TYPE.METHOD_EXCEPTION == r.getType()) {
            FS2Logger.fine("Rule [Method]: " + r);
            methodFilters.add(new SimpleInstrumentor(r.getPattern()));

        } else {
            FS2Logger.warn("Unexpected rule: " + r);
        }
    }

    /**
     * Prints all method instrumentors.
     */
    void printMethodFilters() {
        FS2Logger.fine("Configuration decoded method filters:");
        for (Instrumentable mi : methodFilters) {
            FS2Logger.fine(mi.getDescription());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Profile)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        Profile c = (Profile) obj;
        // Two profiles are equal exactly when switching between them needs no retransformation.
        return !isRetransformationRequired(c);
    }

    /**
     * Compares the version UUID, the accessor flag and the sizes of both exclusion sets. Filters
     * are compared by count and by each of this profile's filters having an equal one in newConf.
     * Threshold, CPU time, hash, interfaces, annotations and ignored exceptions are not compared.
     */
    public boolean isRetransformationRequired(Profile newConf) {
        if (uuid1 != newConf.getUuid1() || uuid2 != newConf.getUuid2()) {
            return true;
        } else {
            if (this.excludeAccessors != newConf.isExcludeAccessors()) {
                return true;
            } else if (this.excludedMethods.size() != newConf.getExcludedMethods().size()) {
                return true;
            } else if (this.excludedClasses.size() != newConf.getExcludedClasses().size()) {
                return true;
            } else {
                if (newConf.getClassSuperFilters() == null) {
                    return true;
                }

                if (this.classSuperFilters.size() != newConf.getClassSuperFilters().size()) {
                    return true;
                }

                for (ClassInstrumentor c : this.classSuperFilters) {
                    boolean notFound = true;
                    for (ClassInstrumentor nc : newConf.getClassSuperFilters()) {
                        if (c.equals(nc)) {
                            notFound = false;
                            break;
                        }
                    }

                    if (notFound) {
                        return true;
                    }
                }

                if (newConf.getMethodFilters() == null) {
                    return true;
                }

                if (this.methodFilters.size() != newConf.getMethodFilters().size()) {
                    return true;
                }

                for (Instrumentable m : this.methodFilters) {
                    boolean notFound = true;
                    for (Instrumentable nm : newConf.methodFilters) {
                        if (m.equals(nm)) {
                            notFound = false;
                            break;
                        }
                    }

                    if (notFound) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns true if given class name is part of the configuration - should be
     * instrumented.
     * 
     * @param superClassHierarchy
     * @param internalClassName
     * @param c
     * @return
     */
    public final boolean shouldInstrument(Map<String, Set<String>> superClassHierarchy, String internalClassName, Class<?> c) {
        // Class exclusions are checked first and override every filter.
        for (Exclusion cex : excludedClasses) {
            if (cex.match(internalClassName)) {
                return false;
            }
        }

        // Name and super-class filters are checked only for classes that have a superclass.
        // Classes without one can match only through an interface.
        if (c.getSuperclass() != null) {
            Class<?> superClass = c.getSuperclass();
            // Converted to internal form, e.g. "java.net.Socket" becomes "java/net/Socket".
            String superClassInternalName = superClass.getName().replaceAll("\\.", "/");

            for (ClassInstrumentor cfe : classSuperFilters) {
                if (c.getSuperclass() != null && cfe.isSuperClass()) {
                    if (cfe.isDeep()) {
                        // The rule's class maps to its subclasses found so far in this pass.
                        Set<String> hierarchy = superClassHierarchy.get(cfe.getPattern());

                        // check super classes only
                        if (superClassInternalName.equals(cfe.getPattern())) {
                            if (hierarchy == null) {
                                hierarchy = new HashSet<String>();
                            }
                            hierarchy.add(internalClassName);

                            // Writes into the caller's map, so this call mutates shared state.
                            superClassHierarchy.put(superClassInternalName, hierarchy);

                            return true;
                        } else if (hierarchy != null && hierarchy.contains(superClassInternalName)) {
                            hierarchy.add(internalClassName);
                            return true;
                        }
                    } else {
                        if (superClassInternalName.equals(cfe.getPattern())) {
                            return true;
                        }
                    }
                } else if (!cfe.isSuperClass()) {
                    if (checkClassName(internalClassName, cfe)) {
                        return true;
                    }
                }
            }
        }

        if (annotations != null) {
            // Only annotations retained at run time are seen here; transform checks the class file.
            for (Annotation a : c.getDeclaredAnnotations()) {
                if (annotations.contains("L" + a.annotationType().getName().replace('.', '/') + ";")) {
                    return true;
                }
            }
        }

        if (ifaces != null) {
            // getInterfaces returns only the interfaces the class declares directly, not inherited
            // ones.
            Class<?> interfaces[] = c.getInterfaces();

            for (Class<?> iface : interfaces) {
                // check interfaces
                String interfaceInternalName = iface.getName().replaceAll("\\.", "/");

                if (ifaces.contains(interfaceInternalName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean checkClassName(String internalClassName, ClassInstrumentor cfe) {
        // A start-with pattern matches by prefix; any other pattern must equal the whole internal
        // name.
        if (cfe.isStartWithPattern()) {
            return internalClassName.startsWith(cfe.getPattern());
        } else {
            return cfe.getPattern().equals(internalClassName);
        }
    }

    /**
     * Returns true if configuration contain class exclusion for given class
     * name.
     * 
     * @param internalClassName
     * @return
     */
    public boolean isClassExcluded(String internalClassName) {
        for (Exclusion cfe : getExcludedClasses()) {
            if (cfe.match(internalClassName)) {
                FS2Logger.finest(String.format("Class %s dropped by configuration.", internalClassName));
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the class matches one of the class filters or
     * interfaces.
     * 
     * @param name
     * @param superName
     * @param interfaces
     * @return
     */
    public final boolean classMatched(String name, String superName, String interfaces[]) {
        // Works on class-file names in slash form. A subclass of a deep super-class pattern is
        // recorded under the pattern; a class whose super name is recorded there matches and is
        // recorded too, so deeper subclasses match once their parent has been seen.
        for (ClassInstrumentor cfe : classSuperFilters) {
            if (superName != null && cfe.isSuperClass()) {
                if (cfe.isDeep()) {
                    Set<String> hierarchy = superClassHierarchies.get(cfe.getPattern());

                    // check super classes only
                    if (superName.equals(cfe.getPattern())) {
                        if (hierarchy == null) {
                            // Classes may be transformed on several threads at once.
                            superClassHierarchies.putIfAbsent(superName, ConcurrentHashMap.<String>newKeySet());
                            hierarchy = superClassHierarchies.get(superName);
                        }

                        hierarchy.add(name);

                        return true;
                    } else if (hierarchy != null && hierarchy.contains(superName)) {
                        hierarchy.add(name);
                        return true;
                    }
                } else {
                    if (superName.equals(cfe.getPattern())) {
                        return true;
                    }
                }
            } else if (name != null && !cfe.isSuperClass()) {
                if (checkClassName(name, cfe)) {
                    return true;
                }
            }
        }

        if (ifaces != null) {
            // interfaces must not be null once any interface rule exists. Only the listed (direct)
            // interfaces are checked.
            for (String iface : interfaces) {
                // check interfaces
                if (ifaces.contains(iface)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method is used during the class instrumentation. Check if a method
     * has to be instrumented with one of default filters.
     * 
     * @param name
     *            - method name
     * @param signature
     *            - method signature
     * @param access
     *            - method access
     * @param exceptions
     *            - thrown exceptions
     * @param className
     *            - agent qualified class name
     * @return a reference of a instrumentor object or null if method doesn't
     *         match any of filters
     */
    public final Instrumentable methodMatched(String name, String signature, int access, String exceptions[], String className) {

        // toString and hashCode are never instrumented, whatever their signature or the filters.
        if (globalMethodsExclusions.contains(name)) {
            return null;
        }

        FS2Logger.finest("Checking method for instrumentation...");

        // The first matching filter wins, so the order in which rules were added decides which
        // instrumentor applies.
        for (Instrumentable mfe : methodFilters) {
            if (mfe.shouldInstrument(className, name, signature, access, exceptions)) {
                return mfe;
            }
        }

        return null;
    }

    /**
     * Returns true if given annotation should be matched.
     * 
     * @param ann
     *            - Annotation name
     * @return true if annotation mathces false otherwise
     */
    public final boolean classAnnotationsMatched(String ann) {
        // Returns false when ann is null or no annotation rules exist.
        return ((ann != null) && (annotations != null) && annotations.contains(ann));
    }

    /**
     * Enable/disable internal profiling.
     */
    private void switchInternalProfiling(boolean enable) {
        if (enable) {
            // Enabling twice keeps the existing internal profile and does not clear the socket
            // statistics.
            if (internalProfile != null) {
                FS2Logger.info("Internal profiling already enabled.");
            } else {
                this.internalProfile = new Profile();
                SocketsStats.stats.clear();

                FS2Logger.info("Internal profiling enabled.");
            }
        } else {
            // Every disable clears the socket statistics, even if profiling was already off.
            this.internalProfile = null;
            SocketsStats.stats.clear();

            FS2Logger.info("Internal profiling disabled.");
        }
    }

    /**
     * Returns internal profile.
     * 
     * @return
     */
    public Profile getInternalProfile() {
        return internalProfile;
    }

    /**
     * @return the excludeAccessors
     */
    public boolean isExcludeAccessors() {
        return excludeAccessors;
    }

    /**
     * @param excludeAccessors
     *            the excludeAccessors to set
     */
    public void setExcludeAccessors(boolean excludeAccessors) {
        this.excludeAccessors = excludeAccessors;
    }

    /**
     * @return the excludedMethods
     */
    public Set<Pattern> getExcludedMethods() {
        return excludedMethods;
    }

    /**
     * @return the threshold
     */
    public long getThreshold() {
        return threshold;
    }

    /**
     * @return the excludedClasses
     */
    public Set<Exclusion> getExcludedClasses() {
        return excludedClasses;
    }

    /**
     * @return the classSuperFilters
     */
    public ConcurrentLinkedQueue<ClassInstrumentor> getClassSuperFilters() {
        return classSuperFilters;
    }

    /**
     * @return the instrumentedClassesMap
     */
    public ConcurrentHashMap<String, String> getInstrumentedClassesMap() {
        return instrumentedClassesMap;
    }

    public ConcurrentLinkedQueue<Instrumentable> getMethodFilters() {
        return methodFilters;
    }

    /**
     * Returns configuration update time.
     * 
     * @return configuration update time.
     */
    public static long getUpdateTime() {
        return configurationUpdateTime;
    }

    /**
     * Sets the configuration update time to the current time.
     */
    public static void configurationUpdateTime() {
        // Static, so the value is shared by all profiles.
        Profile.configurationUpdateTime = System.currentTimeMillis();
    }

    /**
     * @return the uuid1
     */
    public long getUuid1() {
        return uuid1;
    }

    public long getHash() {
        return hash;
    }

    /**
     * @return the uuid2
     */
    public long getUuid2() {
        return uuid2;
    }

    /**
     * @return the cpuTime
     */
    public boolean isCpuTime() {
        return cpuTime;
    }

    /**
     * Returns true if such exception has been defined.
     * 
     * @param exceptionClass
     *            - exception class name
     * @return true if exception should be ignored.
     */
    public boolean ignoreException(String exceptionClass) {
        // Matching is by exact class name; a null name, or no ignored exceptions configured, gives
        // false.
        if (exceptionClass != null && ignoredExceptions != null) {
            return ignoredExceptions.contains(exceptionClass);
        }

        return false;
    }

    /**
     * @param cpuTime
     *            the cpuTime to set
     */
    public void setCpuTime(boolean cpuTime) {
        // Logs only when the value actually changes, but the global CPU-time setting is updated on
        // every call.
        if (this.cpuTime ^ cpuTime) {
            FS2Logger.info("CPU Time flag changed to: " + cpuTime);
        }

        InvocationStack.setGlobalCPUTime(cpuTime);
        this.cpuTime = cpuTime;
    }

    /**
     * @param threshold
     *            the threshold to set
     */
    public void setThreshold(long threshold) {
        // Updates the global invocation threshold as well as this profile.
        InvocationStack.updateThreshold(threshold);
        this.threshold = threshold;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Current Configuration\n");

        if (!classSuperFilters.isEmpty()) {
            sb.append("== Classes\n");

            for (ClassInstrumentor ci : classSuperFilters) {
                sb.append(ci.getPattern()).append(" ").append(ci.isSuperClass()).append("\n");
            }
        }

        if (ifaces != null && !ifaces.isEmpty()) {
            sb.append("== Interfaces\n");

            for (String i : ifaces) {
                sb.append(i).append("\n");
            }
        }

        if (!methodFilters.isEmpty()) {
            sb.append("== Methods\n");

            for (Instrumentable mi : methodFilters) {
                sb.append(mi.getDescription()).append("\n");
            }
        }

        // This header is printed even when there are no exclusions.
        sb.append("== Class Exclusions\n");
        for (Exclusion mi : excludedClasses) {
            sb.append(mi.getPattern()).append("\n");
        }

        return sb.toString();
    }
}
