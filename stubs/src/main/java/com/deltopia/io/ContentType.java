/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

public enum ContentType {
	UNKNOWN, FOLDER
}
