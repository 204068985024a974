/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class UIUtil {
	public enum HelpContext {
		DIALOG
	}

	private static Shell hiddenShell;

	private UIUtil() {
	}

	/** The active shell, or a hidden one of the default display when no window is active. */
	public static Shell getActiveWindowShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null) {
			if (hiddenShell == null || hiddenShell.isDisposed()) {
				hiddenShell = new Shell(display);
			}
			shell = hiddenShell;
		}
		return shell;
	}

	/** The host has no help viewer here: the topic is only logged. */
	public static void showHelp(String topic, HelpContext context) {
		System.out.println("Help: " + topic + " (" + context + ")");
	}

	public static void setHelpContextId(Shell shell, String contextId) {
		shell.setData("helpContextId", contextId);
	}

	/** The width in pixels of the text in the control's font. */
	public static int stringExtent(String text, Control control) {
		GC gc = new GC(control);
		try {
			return gc.textExtent(text).x;
		} finally {
			gc.dispose();
		}
	}

	/** Makes the shell's current preferred size its minimum size. */
	public static void enforceMinDialogSize(Shell shell) {
		Point size = shell.computeSize(-1, -1);
		shell.setMinimumSize(size);
	}
}
