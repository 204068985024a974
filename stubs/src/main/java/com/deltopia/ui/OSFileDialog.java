/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.ui;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/** The platform's file chooser. */
public class OSFileDialog extends FileDialog {
	public OSFileDialog(Shell parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// this subclass only names the dialog
	}
}
