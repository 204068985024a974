/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia;

public final class ObjectUtil {
	private ObjectUtil() {
	}

	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
