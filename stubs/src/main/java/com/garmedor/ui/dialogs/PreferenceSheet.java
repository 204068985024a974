/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** A dialog of pages chosen from a tree. */
public class PreferenceSheet extends PreferenceDialog {
	public PreferenceSheet(Shell parent, PreferenceManager manager) {
		super(parent, manager);
	}

	/** The host's sheets say OK, not JFace's "Apply and Close". */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText(IDialogConstants.OK_LABEL);
	}
}
