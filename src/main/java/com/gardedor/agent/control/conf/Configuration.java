/*
 * Holds one decoded instrumentation configuration: the rules that decide which classes and methods
 * get instrumented, plus the threshold and CPU-time settings, which are also pushed into
 * InvocationStack. ConfigurationParser feeds each rule to addRule, which sorts it into class
 * filters, interface and annotation lists, class or method exclusions, ignored exceptions or
 * method filters. When a class is processed, classMatched (from class-file names) or
 * shouldInstrument (from a loaded Class) decides whether the class is selected, and methodMatched
 * returns the first method filter that accepts a method. isRetransformationRequired compares two
 * configurations, and static sets hold exclusions shared by every instance.
 */
package com.gardedor.agent.control.conf;

import com.gardedor.agent.instrument.ClassInstrumentor;
import com.gardedor.agent.instrument.FormatterInstrumentor;
import com.gardedor.agent.instrument.Instrumentable;
import com.gardedor.agent.instrument.InvocationStack;
import com.gardedor.agent.instrument.SimpleInstrumentor;
import com.gardedor.agent.protocol.SymbolsRegistry;
import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import com.gardedor.core.protocol.rules.FormattedRule;
import com.gardedor.core.protocol.rules.Rule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class Configuration implements Serializable {

	/**
	 * Bit of the header flags tested in the constructor to switch CPU-time measurement on.
	 */
	public static final long CPU_FLAG = 1;
	public static final String GARDEDOR_PACKAGE = "com/gardedor/";

	private static final Set<String> globalMethodsExclusions = new HashSet<String>();
	/**
	 * Prefixes in slash form; isClassGloballyExcluded drops any class name that starts with one of
	 * them.
	 */
	private static final Set<String> globalClassesExclusions = new HashSet<String>();

	/**
	 * Class-name rule patterns that addRule refuses, compared by exact string equality.
	 */
	private static final Set<String> forbiddenClassNameRules = new HashSet<String>();

	/**
	 * A different uuid pair makes isRetransformationRequired return true without comparing any
	 * rules.
	 */
	private final long uuid1, uuid2, hash;
	private final ConcurrentHashMap<String, String> instrumentedClassesMap = new ConcurrentHashMap<String, String>();
	/**
	 * Holds both class-name filters and super-class filters; classMatched and shouldInstrument
	 * scan them in insertion order and stop at the first match.
	 */
	private final ConcurrentLinkedQueue<ClassInstrumentor> classSuperFilters = new ConcurrentLinkedQueue<ClassInstrumentor>();
	/**
	 * These three queues stay null until a rule of their kind arrives, so every reader checks for
	 * null first.
	 */
	private ConcurrentLinkedQueue<String> annotations;
	private ConcurrentLinkedQueue<String> ifaces;
	private ConcurrentLinkedQueue<String> ignoredExceptions;

	/**
	 * Keyed by a super-class internal name; classMatched adds the names of classes it matched
	 * through a deep super-class filter on that name.
	 */
	private final ConcurrentHashMap<String, Set<String>> superClassHierarchies = new ConcurrentHashMap<String, Set<String>>();
	private final ConcurrentLinkedQueue<Instrumentable> methodFilters = new ConcurrentLinkedQueue<Instrumentable>();
	private final Set<Exclusion> excludedClasses = new HashSet<Exclusion>();
	private final Set<Pattern> excludedMethods = new HashSet<Pattern>();

	private boolean excludeAccessors = false, cpuTime = false;
	private long threshold = 1;

	public final AtomicLong instrumentedMethodsCount = new AtomicLong(0);
	public final AtomicLong instrumentedClassesCount = new AtomicLong(0);

	/**
	 * Maps an instrumented-method counter to its symbol id; dumpInstrumentedMethods reads it back.
	 */
	private final ConcurrentHashMap<Long, Long> instrumentedClassMethodsId = new ConcurrentHashMap<Long, Long>();

	/**
	 * Shared by all configurations; stays 0 until configurationUpdateTime() stamps it.
	 */
	private static long configurationUpdateTime;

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
		globalClassesExclusions.add("$");
		globalClassesExclusions.add("jdk/internal/org/objectweb/asm");
		globalClassesExclusions.add("org/jboss/vfs/VFSUtils");
		globalClassesExclusions.add("org/springframework/security/");
		globalClassesExclusions.add("weblogic/jdbc/wrapper/");
		globalClassesExclusions.add("org/springframework/jdbc/datasource/TransactionAwareDataSourceProxy");
		globalClassesExclusions.add("org/apache/tomcat/dbcp/dbcp/DelegatingStatement");

		forbiddenClassNameRules.add("com.*");

		configurationUpdateTime = 0;
	}

	/**
	 * putIfAbsent keeps the first symbol id registered for a counter, so later calls with the same
	 * counter are ignored.
	 */
	public void registerInstrumentedMethod(long counter, long symbolId) {
		instrumentedClassMethodsId.putIfAbsent(counter, symbolId);
	}

	/**
	 * Built by ConfigurationParser.onHeader; because the setters write to InvocationStack,
	 * creating an instance changes the global CPU-time flag and threshold at once.
	 */
	Configuration(long uuid1Value, long uuid2Value, long thsh, long hashValue, long flags) {
		this.hash = hashValue;
		this.uuid1 = uuid1Value;
		this.uuid2 = uuid2Value;

		// For example, flags 3 gives 3 & 1 = 1, so CPU time is on; flags 2 gives 0, so it is off.
		setCpuTime(0 != (flags & CPU_FLAG));
		setThreshold(thsh);
	}

	/**
	 * Overwrites the file with one line per registered counter, in the form "#counter: class >
	 * method", in map enumeration order rather than counter order.
	 */
	public void dumpInstrumentedMethods(File output, SymbolsRegistry symbolsRegistry) {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(output, false);
			// Autoflush is on, so each println reaches the stream before fos is closed in the
			// finally block.
			PrintWriter writer = new PrintWriter(fos, true);
			Enumeration<Long> counters = instrumentedClassMethodsId.keys();
			// Reused buffer that decodeSymbolId fills, with the class symbol index in ids[0] and
			// the name symbol index in ids[1].
			final int[] ids = new int[2];

			while (counters.hasMoreElements()) {
				long c = counters.nextElement();
				long symbolId = instrumentedClassMethodsId.get(c);
				symbolsRegistry.decodeSymbolId(symbolId, ids);

				String clazz = symbolsRegistry.getClassSymbol(ids[0]);
				String method = symbolsRegistry.getNameSymbol(ids[1]);

				writer.println(String.format("#%d: %s > %s", c, clazz, method));
			}
		} catch (FileNotFoundException e) {
			FS2Logger.error(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Null is treated as not excluded; otherwise this is a prefix test, so "com/sun/proxy/Foo" is
	 * excluded through "com/sun/".
	 */
	public static boolean isClassGloballyExcluded(final String className) {
		if (className == null)
			return false;

		for (String clazz : globalClassesExclusions) {
			if (className.startsWith(clazz)) {
				FS2Logger.fine(String.format("Class %s dropped.", className));
				return true;
			}
		}

		return false;
	}

	/**
	 * maccess is the OR of all access flags the parser collected; 0 means no such rule arrived, so
	 * no filter is added.
	 */
	void addMethodAccessorsRule(int maccess) {
		if (maccess != 0) {
			methodFilters.add(new SimpleInstrumentor(maccess));
		}
	}

	/**
	 * Disabled rules are logged and dropped. METHOD_ACCESSOR is checked before the class or method
	 * level, so it only sets excludeAccessors. Exclusions become Exclusion objects, regex patterns
	 * or ignored exception names, and inclusions become filters or interface and annotation
	 * entries.
	 */
	void addRule(Rule r) {
		if (!r.isEnabled()) {
			FS2Logger.info("Rule marked as disabled: " + r);
			return;
		}

		if (Rule.TYPE.METHOD_ACCESSOR == r.getType()) {
			excludeAccessors = true;
			FS2Logger.fine("Rule [!Accessors]");
		} else if (r.isClassLevel()) {
			if (r.isExclusion()) {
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
				// The test is exact, so "com.*" is refused while "com.acme.*" is accepted.
				if (forbiddenClassNameRules.contains(r.getPattern())) {
					FS2Logger.warn("Class name rule not allowed: " + r.getPattern());
					return;
				}

				classSuperFilters.add(new ClassInstrumentor(r.getPattern()));
				FS2Logger.fine("Rule [Class]: " + r.getPattern());
			} else if (Rule.TYPE.CLASS_SUPER == r.getType()) {
				// A super-class rule naming GardedorConfig.OBJECT is skipped.
				if (!GardedorConfig.OBJECT.equals(r.getPattern())) {
					// The second argument is true only when the rule flags are positive, and a
					// true value makes the filter report isDeep.
					classSuperFilters.add(new ClassInstrumentor(r.getPattern(), r.getFlags() > 0));
					FS2Logger.fine("Rule [Super class]: " + r.getPattern());
				}
			} else if (Rule.TYPE.CLASS_INTERFACE == r.getType()) {
				if (ifaces == null) {
					ifaces = new ConcurrentLinkedQueue<String>();
				}

				// Converts to slash form to match the internal names compared later, e.g.
				// "java.util.List" becomes "java/util/List".
				String ifacePattern = r.getPattern().replaceAll("\\.", "/");
				ifaces.add(ifacePattern);
				FS2Logger.fine("Rule [Interface]: " + ifacePattern);
			} else if (Rule.TYPE.CLASS_ANNOTATION == r.getType()) {
				if (annotations == null) {
					annotations = new ConcurrentLinkedQueue<String>();
				}

				// Stored unchanged, and classAnnotationsMatched compares by exact equality.
				annotations.add(r.getPattern());
				FS2Logger.fine("Rule [Annotation]: " + r.getPattern());
			} else {
				FS2Logger.warn("Unknown rule detected on class level.");
			}
		} else {
			if (r.isExclusion()) {
				// An invalid regex is logged and skipped, and the remaining rules are still added.
				try {
					Pattern pattern = Pattern.compile(r.getPattern());

					excludedMethods.add(pattern);
					FS2Logger.fine("Rule [!Method]: " + r.getPattern());
				} catch (Throwable tx) {
					FS2Logger.error("Invalid method exclusion rule: " + r.getPattern());
					FS2Logger.error(tx);
				}
			} else {
				if (Rule.TYPE.METHOD_FORMATTER == r.getType()) {
					FormattedRule fr = (FormattedRule) r;

					if (fr.isRuleValid()) {
						FormatterInstrumentor mfi = new FormatterInstrumentor(fr);
						methodFilters.add(mfi);

						// A formatter aimed at one class also adds a class-name filter so that the
						// class is selected; "*" adds none and leaves class selection to other
						// rules.
						if (!mfi.getClassNameToInstrument().equals("*")) {
							classSuperFilters.add(new ClassInstrumentor(mfi.getClassNameToInstrument()));
						}
					} else {
						FS2Logger.warn(String.format("Invalid rule detected. Rule [%s] will be ignored.", fr.getMethodSignaturePattern()));
					}
				} else if (Rule.TYPE.METHOD_EXCEPTION == r.getType()) {
					// Other method-level inclusion types reach no branch and are dropped without a
					// log.
					methodFilters.add(new SimpleInstrumentor(r.getPattern()));
				}
			}
		}
	}

	void printMethodFilters() {
		FS2Logger.fine("Configuration decoded method filters:");
		for (Instrumentable mi : methodFilters) {
			FS2Logger.fine(mi.getDescription());
		}
	}

	/**
	 * Two configurations are equal exactly when switching from one to the other needs no
	 * retransformation.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Configuration)) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		Configuration c = (Configuration) obj;
		return !isRetransformationRequired(c);
	}

	/**
	 * With equal uuids, it compares the accessor flag, the sizes of the two exclusion sets (not
	 * their contents), and then the class and method filters by size and element membership.
	 * Annotations, interfaces, ignored exceptions, threshold and CPU time are not compared. For
	 * example, filters {A,B} against {A,C} have equal sizes, but B is not found, so the result is
	 * true.
	 */
	public boolean isRetransformationRequired(Configuration newConf) {
		if (uuid1 == newConf.getUuid1() && uuid2 == newConf.getUuid2()) {
			if (excludeAccessors != newConf.isExcludeAccessors()) {
				return true;
			}

			if (excludedMethods.size() != newConf.getExcludedMethods().size()) {
				return true;
			}

			if (excludedClasses.size() != newConf.getExcludedClasses().size()) {
				return true;
			}

			if (classSuperFilters == null) {
				if (newConf.getClassSuperFilters() != null) {
					return true;
				}
			} else {
				if (newConf.getClassSuperFilters() == null) {
					return true;
				}

				if (classSuperFilters.size() != newConf.getClassSuperFilters().size()) {
					return true;
				}

				for (ClassInstrumentor c : classSuperFilters) {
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
			}

			if (methodFilters == null) {
				if (newConf.getMethodFilters() != null) {
					return true;
				}
			} else {
				if (newConf.getMethodFilters() == null) {
					return true;
				}

				if (methodFilters.size() != newConf.getMethodFilters().size()) {
					return true;
				}

				for (Instrumentable m : methodFilters) {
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
			}

			return false;
		}

		return true;
	}

	/**
	 * Works on an already loaded Class. Class exclusions are checked first, then each class filter
	 * against the direct superclass or the class name, then the directly declared interfaces. The
	 * first match returns true, and a deep super-class match writes into the caller's map.
	 */
	public final boolean shouldInstrument(Map<String, Set<String>> superClassHierarchy, String internalClassName, Class<?> c) {
		for (Exclusion cex : excludedClasses) {
			if (cex.match(internalClassName)) {
				return false;
			}
		}

		// Interfaces, primitives and java/lang/Object have no superclass, so only interface rules
		// can select them.
		if (c.getSuperclass() != null) {
			Class<?> superClass = c.getSuperclass();
			// For example, "java.util.AbstractList" becomes "java/util/AbstractList".
			String superClassInternalName = superClass.getName().replaceAll("\\.", "/");

			for (ClassInstrumentor cfe : classSuperFilters) {
				if (c.getSuperclass() != null && cfe.isSuperClass()) {
					if (cfe.isDeep()) {
						Set<String> hierarchy = superClassHierarchy.get(superClassInternalName);

						if (superClassInternalName.equals(cfe.getPattern())) {
							if (hierarchy == null) {
								hierarchy = new HashSet<String>();
							}

							// Registers the matched super class in the caller's map, with an empty
							// set if it had none.
							superClassHierarchy.put(superClassInternalName, hierarchy);
							return true;
						}

						if (hierarchy != null && hierarchy.contains(superClassInternalName)) {
							return true;
						}
					} else if (superClassInternalName.equals(cfe.getPattern())) {
						return true;
					}
				} else if (!cfe.isSuperClass() && checkClassName(internalClassName, cfe)) {
					return true;
				}
			}
		}

		if (ifaces != null) {
			Class<?>[] interfaces = c.getInterfaces();

			for (Class<?> iface : interfaces) {
				String interfaceInternalName = iface.getName().replaceAll("\\.", "/");

				if (ifaces.contains(interfaceInternalName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * For example, a start-with filter "org/acme/" accepts "org/acme/Foo"; otherwise the whole
	 * name must equal the pattern.
	 */
	private boolean checkClassName(String internalClassName, ClassInstrumentor cfe) {
		if (cfe.isStartWithPattern()) {
			return internalClassName.startsWith(cfe.getPattern());
		}

		return cfe.getPattern().equals(internalClassName);
	}

	/**
	 * Applies the same Exclusion tests as the first loop of shouldInstrument, and adds
	 * finest-level logging.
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
	 * Works on names read from class bytes before the class exists. When a deep filter's pattern
	 * equals superName, the class name is recorded under superName; a later call whose superName
	 * maps to a set containing the name also matches.
	 */
	public final boolean classMatched(String name, String superName, String[] interfaces) {
		for (ClassInstrumentor cfe : classSuperFilters) {
			if (superName != null && cfe.isSuperClass()) {
				if (cfe.isDeep()) {
					Set<String> hierarchy = superClassHierarchies.get(superName);
					if (superName.equals(cfe.getPattern())) {
						if (hierarchy == null) {
							hierarchy = new HashSet<String>();
						}

						hierarchy.add(name);
						superClassHierarchies.put(superName, hierarchy);
						return true;
					} else if (hierarchy != null && hierarchy.contains(name)) {
						return true;
					}
				} else if (superName.equals(cfe.getPattern())) {
					return true;
				}
			} else if (name != null && !cfe.isSuperClass() && checkClassName(name, cfe)) {
				return true;
			}
		}

		if (ifaces != null) {
			// interfaces is iterated without a null check, so callers must pass an empty array
			// when interface rules exist and the class has none.
			for (String iface : interfaces) {
				if (ifaces.contains(iface)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * toString and hashCode are never instrumented, whatever the filters say. Otherwise the first
	 * filter in rule order that accepts the method wins, and null means the method is not
	 * instrumented.
	 */
	public final Instrumentable methodMatched(String name, String signature, final int access, final String[] exceptions, final String className) {
		if (globalMethodsExclusions.contains(name)) {
			return null;
		}

		FS2Logger.finest("Checking method for instrumentation...");

		for (Instrumentable mfe : methodFilters) {

			if (mfe.shouldInstrument(className, name, signature, access, exceptions)) {
				return mfe;
			}
		}

		return null;
	}

	public final boolean classAnnotationsMatched(String ann) {
		return ann != null && annotations != null && annotations.contains(ann);
	}

	public boolean isExcludeAccessors() {
		return excludeAccessors;
	}

	public void setExcludeAccessors(boolean excludeAccessors) {
		this.excludeAccessors = excludeAccessors;
	}

	public Set<Pattern> getExcludedMethods() {
		return excludedMethods;
	}

	public long getThreshold() {
		return threshold;
	}

	public Set<Exclusion> getExcludedClasses() {
		return excludedClasses;
	}

	public ConcurrentLinkedQueue<ClassInstrumentor> getClassSuperFilters() {
		return classSuperFilters;
	}

	public ConcurrentHashMap<String, String> getInstrumentedClassesMap() {
		return instrumentedClassesMap;
	}

	public ConcurrentLinkedQueue<Instrumentable> getMethodFilters() {
		return methodFilters;
	}

	public static long getConfigurationUpdateTime() {
		return configurationUpdateTime;
	}

	/**
	 * Stamps the shared update time with the current wall-clock milliseconds.
	 */
	public static void configurationUpdateTime() {
		configurationUpdateTime = System.currentTimeMillis();
	}

	public long getUuid1() {
		return uuid1;
	}
	
	public long getHash() {
		return hash;
	}

	public long getUuid2() {
		return uuid2;
	}

	public boolean isCpuTime() {
		return cpuTime;
	}

	/**
	 * Exact class-name equality, with no wildcard; null input or no exception rules gives false.
	 */
	public boolean ignoreException(String exceptionClass) {
		if (exceptionClass != null && ignoredExceptions != null) {
			return ignoredExceptions.contains(exceptionClass);
		}

		return false;
	}

	/**
	 * The XOR only detects a change for logging; the value is pushed to InvocationStack even when
	 * it is unchanged.
	 */
	public void setCpuTime(boolean cpuTime) {
		if (this.cpuTime ^ cpuTime) {
			FS2Logger.info("CPU Time flag changed to: " + cpuTime);
		}

		InvocationStack.setGlobalCPUTime(cpuTime);
		this.cpuTime = cpuTime;
	}

	public void setThreshold(long threshold) {
		InvocationStack.updateThreshold(threshold);
		this.threshold = threshold;
	}
	
	/**
	 * Each section is omitted when it is empty, except the class exclusions heading, which is
	 * always printed.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Current Configuration\n");
		
		if (!classSuperFilters.isEmpty()) {
			sb.append("== Classes\n");
			
			for (ClassInstrumentor ci : classSuperFilters) {
				sb.append(ci.getPattern());
				sb.append(" ");
				sb.append(ci.isSuperClass());
				sb.append("\n");
			}
		}
		
		if (ifaces != null && !ifaces.isEmpty()) {
			sb.append("== Interfaces\n");
			
			for (String i : ifaces) {
				sb.append(i);
				sb.append("\n");
			}	
		}
		
		if (!methodFilters.isEmpty()) {
			sb.append("== Methods\n");
			for (Instrumentable mi : methodFilters) {
				sb.append(mi.getDescription());
				sb.append("\n");
			}
		}
		
		sb.append("== Class Exclusions\n");
		for (Exclusion mi : excludedClasses) {
			sb.append(mi.getPattern());
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
