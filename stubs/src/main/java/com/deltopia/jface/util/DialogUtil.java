/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.jface.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public final class DialogUtil {
	private DialogUtil() {
	}

	/** A composite with a grid layout of <code>columns</code> columns and no margins, laid out with the GridData style. */
	public static Composite createComposite(Composite parent, int columns, int gridDataStyle, boolean equalWidth) {
		Composite cmp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, equalWidth);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(gridDataStyle));
		return cmp;
	}

	/** Adds an empty row; grabs the free space when <code>small</code> is false. */
	public static void insertSpace(Composite parent, boolean small) {
		Label space = new Label(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, !small);
		gd.heightHint = small ? 4 : SWT.DEFAULT;
		space.setLayoutData(gd);
	}

	/** Leaves the control out of its parent's tab order. */
	public static void removeControlFromTabOrder(Control control, Composite parent) {
		Control[] tabs = parent.getTabList();
		java.util.List<Control> list = new java.util.ArrayList<Control>(java.util.Arrays.asList(tabs));
		if (list.remove(control)) {
			parent.setTabList(list.toArray(new Control[list.size()]));
		}
	}

	/** Converts dialog units (a quarter of the average character width or an eighth of its height) to pixels. */
	public static int convertDLUsToPixels(int dlus, boolean horizontal) {
		GC gc = new GC(Display.getDefault());
		try {
			return horizontal ? (int) Math.round(dlus * gc.getFontMetrics().getAverageCharacterWidth() / 4)
					: (dlus * gc.getFontMetrics().getHeight() + 4) / 8;
		} finally {
			gc.dispose();
		}
	}
}
