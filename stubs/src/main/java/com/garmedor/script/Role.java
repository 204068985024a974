/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.script;

/** The side of a comparison a resource is opened for. */
public enum Role {
	LEFT, RIGHT, ANCESTOR
}
