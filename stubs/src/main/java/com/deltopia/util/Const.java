/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.util;

public final class Const {
	public static final String USER_HOME = System.getProperty("user.home");

	private Const() {
	}
}
