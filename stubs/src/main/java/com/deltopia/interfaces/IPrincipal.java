/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.interfaces;

/** An owner or group of a file. */
public interface IPrincipal {
	int id();
}
