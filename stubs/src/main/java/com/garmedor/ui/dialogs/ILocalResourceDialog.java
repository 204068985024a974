/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui.dialogs;

public interface ILocalResourceDialog {
	String[] getFilterExtensions();

	String[] getFilterNames();

	String getFilterPath();
}
