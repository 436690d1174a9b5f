/*
 * A class exclusion pattern: dots are turned into slashes, a single trailing '*' makes it a prefix
 * match, and anything else must match exactly.
 */
package com.gardedor.agent.control.conf;

public class Exclusion {

	private final String pattern;
	private final boolean exactMatch;

	public Exclusion(String p) {
		// For example, "org.acme.*" becomes the prefix "org/acme/", "org.acme.Foo" is exact, and
		// "org.*.Foo" is also exact because its '*' is not last.
		int index = p.indexOf('*');
		exactMatch = ((-1 == index) || (p.length() - 1 != index));

		if (exactMatch) {
			this.pattern = p.replaceAll("\\.", "/");
		} else {
			this.pattern = p.substring(0, p.length() - 1).replaceAll("\\.", "/");
		}
	}

	boolean match(String p) {
		if (exactMatch) {
			return pattern.equals(p);
		}

		return p.startsWith(pattern);
	}

	public String getPattern() {
		return pattern;
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof Exclusion)) {
			return false;
		}

		if (this == o) {
			return true;
		}

		Exclusion exc = (Exclusion) o;
		return this.exactMatch == exc.exactMatch && this.pattern.equals(exc.pattern);
	}

	/**
	 * Uses only the pattern, which stays consistent with equals because equal exclusions share a
	 * pattern.
	 */
	@Override
	public int hashCode() {
		return pattern.hashCode();
	}
}
