/*
 * Wraps a VFS file object as an IResource for the host: uri() gives the object's full URI,
 * isFolder() is always false, and toString() adds the content type and a writable marker.
 */
package com.garmedor.vfs.internal;

import com.garmedor.resources.IResource;

import org.apache.commons.vfs2.FileObject;

/** A remote file the host compares. */
public class VfsFileResource implements IResource {
	private final FileObject file;
	private final String contentType;
	private final boolean allowWriting;

	public VfsFileResource(FileObject file, String contentType, boolean allowWriting) {
		this.file = file;
		this.contentType = contentType;
		this.allowWriting = allowWriting;
	}

	@Override
	public String uri() {
		return file.getName().getURI();
	}

	@Override
	public boolean isFolder() {
		return false;
	}

	@Override
	public String toString() {
		return uri() + " (" + contentType + (allowWriting ? ", writable)" : ")");
	}
}
