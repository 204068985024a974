package com.garmedor.vfs.internal;

/** Help context ids of the plug-in's windows. */
public final class VfsContextId {
	/**
	 * The id that ties the remote resource dialog to its help.
	 */
	public static final String REMOTE_RESOURCE_DIALOG = "com.garmedor.vfs.remote_resource_dialog"; //$NON-NLS-1$

	private VfsContextId() {
	}
}
