/*
 * A JFace dialog with one masked text field for an SSH key passphrase. A value set with
 * setPassphrase before open is copied into the field by createDialogArea, and okPressed copies the
 * field back, so getPassphrase returns the typed text after OK and the preset value after Cancel.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.vfs.internal.Msg;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for the passphrase of an SSH key in one password field. */
public class PassphraseDialog extends Dialog {
	private String passphrase = ""; //$NON-NLS-1$
	private Text txtPassphrase;

	public PassphraseDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The title reuses the menu label with its ellipsis removed.
		shell.setText(Msg.RemoteResourceDialog_specifyPassphrase.replace("...", "")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		txtPassphrase = new Text(area, SWT.BORDER | SWT.PASSWORD);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width is given in dialog units, so it scales with the dialog font.
		gd.widthHint = convertHorizontalDLUsToPixels(160);
		txtPassphrase.setLayoutData(gd);
		txtPassphrase.setText(passphrase);
		return area;
	}

	@Override
	protected void okPressed() {
		// Read before the field is disposed.
		passphrase = txtPassphrase.getText();
		// Must come after the read, since closing disposes the field.
		super.okPressed();
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
}
