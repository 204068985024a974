/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

/** The host's add-on editions. */
public final class Addon {
	public enum Edition {
		FREE, TRIAL, STANDARD, PRO, ORO
	}

	private Addon() {
	}
}
