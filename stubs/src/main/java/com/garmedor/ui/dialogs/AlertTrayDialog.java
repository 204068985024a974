/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.IAlert;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** A dialog that can show one alert line below its dialog area. */
public class AlertTrayDialog extends TrayDialog {
	private CLabel alertLabel;

	public AlertTrayDialog(Shell shell) {
		super(shell);
	}

	/** The alert shown, or null. */
	public IAlert alert() {
		if (alertLabel == null || alertLabel.isDisposed() || !alertLabel.isVisible()) {
			return null;
		}
		final String text = alertLabel.getText();
		return new IAlert() {
			@Override
			public String getText() {
				return text;
			}
		};
	}

	/** Shows or hides the alert; the icon is SWT.NONE, SWT.ICON_ERROR or SWT.ICON_INFORMATION. */
	public void showAlert(boolean show, String text, int icon) {
		Composite area = (Composite) dialogArea;
		if (area == null || area.isDisposed()) {
			return;
		}
		if (alertLabel == null || alertLabel.isDisposed()) {
			alertLabel = new CLabel(area, SWT.NONE);
			alertLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		alertLabel.setText(text);
		alertLabel.setImage(icon == SWT.NONE ? null
				: getShell().getDisplay().getSystemImage(icon == SWT.ICON_ERROR ? SWT.ICON_ERROR : SWT.ICON_INFORMATION));
		((GridData) alertLabel.getLayoutData()).exclude = !show;
		alertLabel.setVisible(show);
		area.layout(true, true);
	}
}
