/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

public enum PrefKey {
	R_EXPLICIT_MODE, R_PASSIVE_MODE, R_USER_DIR_IS_ROOT
}
