/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import java.io.File;

public final class FileUtil {
	private FileUtil() {
	}

	/** The extension of the last path segment without the dot, or "" (also for null). */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	public static boolean absolutelyExists(String path) {
		return path != null && new File(path).exists();
	}
}
