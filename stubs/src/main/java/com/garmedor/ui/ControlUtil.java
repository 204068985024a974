/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

import org.eclipse.swt.widgets.Control;

public final class ControlUtil {
	private ControlUtil() {
	}

	public static void enableControls(Control[] controls, boolean enabled) {
		for (Control c : controls) {
			c.setEnabled(enabled);
		}
	}
}
