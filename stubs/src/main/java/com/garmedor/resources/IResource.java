/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.resources;

/** A file or folder the host compares. */
public interface IResource {
	String uri();

	boolean isFolder();
}
