/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

public final class UIMsg {
	public static final String FileDlg_encoding = "Encoding:";
	public static final String FileDlg_lineEnding = "Line ending:";

	private UIMsg() {
	}
}
