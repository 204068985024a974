/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** Chooses a charset, or none ("Default"), in which case the file is read in the default locale. */
public class EncodingChooser extends Composite {
	private static final String[] CHARSETS = { "UTF-8", "UTF-16", "ISO-8859-1", "windows-1252", "US-ASCII" };

	private final Combo combo;

	public EncodingChooser(Composite parent, int style, boolean showAll, boolean open, IPreferenceStore prefs) {
		super(parent, 0);
		setLayout(new FillLayout());
		combo = new Combo(this, style);
		combo.add("Default");
		for (String cs : CHARSETS) {
			combo.add(cs);
		}
		combo.select(0);
	}

	public boolean isCharsetSelected() {
		return combo.getSelectionIndex() > 0;
	}

	/** The chosen charset, or null with none; the default charset's name is given for none when asked. */
	public String getSelectedEncoding(boolean defaultIfNone) {
		return isCharsetSelected() ? combo.getText() : defaultIfNone ? java.nio.charset.Charset.defaultCharset().name()
				: null;
	}

	/** The locale used when no charset is chosen, or null when the default one is meant. */
	public Locale getSelectedLocale() {
		return null;
	}

	public void setSelectedLocale(Locale locale) {
		combo.select(0);
	}

	public void setSelectedEncoding(String encoding) {
		int index = combo.indexOf(encoding);
		combo.select(index > 0 ? index : 0);
	}
}
