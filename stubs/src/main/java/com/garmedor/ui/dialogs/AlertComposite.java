/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.IAlert;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** A composite that can show one alert line below its other controls. */
public class AlertComposite extends Composite {
	private CLabel alertLabel;

	private final IAlert alert = new IAlert() {
		@Override
		public String getText() {
			return alertLabel != null && !alertLabel.isDisposed() && alertLabel.isVisible() ? alertLabel.getText()
					: null;
		}
	};

	public AlertComposite(Composite parent, int style) {
		super(parent, style);
	}

	/** Keeps room for the alert line while it is hidden, so that it shows at the size the window opens with. */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (hHint == SWT.DEFAULT && (alertLabel == null || !alertLabel.isVisible())) {
			// the label's icon with its margins (3 above and below) and the layout's spacing above it
			size.y += getDisplay().getSystemImage(SWT.ICON_ERROR).getBounds().height + 6
					+ ((GridLayout) getLayout()).verticalSpacing;
		}
		return size;
	}

	/** The alert shown, or null. */
	public IAlert alert() {
		return alert.getText() != null ? alert : null;
	}

	/**
	 * Shows or hides the alert; the icon is SWT.NONE, SWT.ICON_ERROR or SWT.ICON_INFORMATION.
	 */
	public void showAlert(boolean show, String text, int icon) {
		if (alertLabel == null || alertLabel.isDisposed()) {
			alertLabel = new CLabel(this, SWT.NONE);
			alertLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		alertLabel.setText(text);
		alertLabel.setImage(icon == SWT.NONE ? null
				: getDisplay().getSystemImage(icon == SWT.ICON_ERROR ? SWT.ICON_ERROR : SWT.ICON_INFORMATION));
		((GridData) alertLabel.getLayoutData()).exclude = !show;
		alertLabel.setVisible(show);
		layout(true, true);
	}
}
