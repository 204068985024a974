/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.interfaces;

/** Receives the progress of a copy. */
public interface ISyncProgressMonitor {
	/** Called with the number of bytes just transferred. */
	void worked(long bytes);
}
