/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.util;

public final class OS {
	public static final boolean OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	private OS() {
	}
}
