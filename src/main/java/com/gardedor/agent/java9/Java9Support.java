/*
 * Opens the java.base module to the platform class loader's unnamed module through
 * Instrumentation.redefineModule. It exports jdk.internal.module, java.lang.reflect and java.lang
 * to that module and also opens java.lang for deep reflection.
 */
package com.gardedor.agent.java9;

import com.gardedor.agent.utils.Java9;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Java9Support implements Java9 {
	@Override
	public void redefineModule(Instrumentation instrumentation) {
		Module baseModule = Object.class.getModule();
		Module agentModule = ClassLoader.getPlatformClassLoader().getUnnamedModule();
		Map<String, Set<Module>> exports = new HashMap<>();
		Map<String, Set<Module>> opens = new HashMap<>();
		// One single-module set is shared by every export and open entry; no reads, uses or
		// provides are added.
		Set<Module> modules = new HashSet<>();
		modules.add(agentModule);
		exports.put("jdk.internal.module", modules);
		exports.put("java.lang.reflect", modules);
		exports.put("java.lang", modules);
		opens.put("java.lang", modules);
		instrumentation.redefineModule(baseModule, Collections.emptySet(), exports, opens, Collections.emptySet(), Collections.emptyMap());
	}
}
