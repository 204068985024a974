/*
 * Wraps a VFS folder object as an IResource for the host: uri() gives its full URI and isFolder()
 * is always true.
 */
package com.garmedor.vfs.internal;

import com.garmedor.resources.IResource;

import org.apache.commons.vfs2.FileObject;

/** A remote folder (or archive) the host compares. */
public class VfsFolderResource implements IResource {
	private final FileObject folder;
	private final boolean allowWriting;
	private final boolean recursive;

	public VfsFolderResource(FileObject folder, boolean allowWriting, boolean recursive) {
		this.folder = folder;
		this.allowWriting = allowWriting;
		this.recursive = recursive;
	}

	@Override
	public String uri() {
		return folder.getName().getURI();
	}

	@Override
	public boolean isFolder() {
		return true;
	}

	@Override
	public String toString() {
		// Example: a writable folder that is not recursive prints as its URI followed by "
		// (writable)".
		return uri() + (allowWriting ? " (writable" : " (read-only") + (recursive ? ", recursive)" : ")");
	}
}
