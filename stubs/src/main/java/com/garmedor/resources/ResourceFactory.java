/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

/** What the host calls to open resources of one kind. */
public abstract class ResourceFactory {
	public abstract IResource createResource(UriInfo info, boolean create, boolean allowWriting) throws IOException;

	public abstract IResourceDialog createResourceWindow(Role role, boolean forFile, boolean allowWriting,
			String roleName, IPreferenceStore prefs, UriInfo initial);

	public abstract FileType getResourceType(UriInfo info) throws IOException;

	public abstract boolean isLocal();

	public abstract IFile resolveFile(UriInfo info);

	public abstract boolean resourceExists(UriInfo info);
}
