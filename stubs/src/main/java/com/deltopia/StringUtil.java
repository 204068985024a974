/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Returns the string, or "" for null. */
	public static String makeSafe(String s) {
		return s == null ? "" : s;
	}
}
