/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

/** A window that lets the user choose a resource. */
public interface IResourceDialog {
	/** The chosen resource, or null on cancel. */
	UriInfo show();
}
