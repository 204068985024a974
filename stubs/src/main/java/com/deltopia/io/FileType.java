/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

public enum FileType {
	UNKNOWN, FILE, FOLDER;

	public boolean isFile() {
		return this == FILE;
	}

	public boolean isFolder() {
		return this == FOLDER;
	}
}
