/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** Chooses the line ending of a file, or none to keep the file's own. */
public class LineEndingChooser extends Composite {
	private static final String[] NAMES = { "Unchanged", "LF (Unix)", "CRLF (Windows)", "CR (classic Mac)" };
	private static final String[] ENDINGS = { "", "\n", "\r\n", "\r" };

	private final Combo combo;

	public LineEndingChooser(Composite parent, int style, boolean showAll, boolean open, IPreferenceStore prefs) {
		super(parent, 0);
		setLayout(new FillLayout());
		combo = new Combo(this, style);
		combo.setItems(NAMES);
		combo.select(0);
	}

	/** The chosen line ending, or "" to keep the file's own. */
	public String getSelectedLineEnding() {
		return ENDINGS[Math.max(combo.getSelectionIndex(), 0)];
	}

	public void setSelectedDelimiter(String ending) {
		combo.select(Math.max(java.util.Arrays.asList(ENDINGS).indexOf(ending), 0));
	}
}
