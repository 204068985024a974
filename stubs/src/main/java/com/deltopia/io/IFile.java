/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/** The host's view of a file or folder, local or remote. */
public interface IFile {
	IFile[] NO_FILES = new IFile[0];

	long createdTime();

	InputStream createInputStream(boolean forWriting) throws IOException;

	void createNewFile() throws IOException;

	OutputStream createOutputStream(boolean forReading) throws IOException;

	void createSymbolicLink(IFile link) throws IOException;

	boolean delete();

	boolean exists();

	int getAttributes();

	String getDisplayUri();

	FileInfo getFileInfo();

	IPrincipal getGroup();

	long getLastModifiedTime();

	String getName();

	IPrincipal getOwner();

	String getParentUri();

	String getPath();

	String getUri();

	boolean isDirectory(boolean isMaster);

	boolean isHidden();

	boolean isLocal();

	boolean isMoveToTrashSupported();

	boolean isReadable();

	boolean isRoot();

	boolean isSymbolicLink();

	boolean isWritable();

	long lastOpenedTime();

	IFile[] listFiles(int showHiddenFiles, IProgressMonitor monitor) throws IOException;

	void mkdir() throws IOException;

	boolean moveToTrash();

	IFile parent();

	String readSymbolicLink() throws IOException;

	void renameTo(String name, Map<UriInfoKey, Object> infoMap, boolean isMaster) throws IOException;

	IFile resolveFile(String path, IFile parent, boolean skipUpdate) throws IOException;

	long resourceForkSize();

	String rootlessPath();

	String scheme();

	void setAttributes(int attributes) throws IOException;

	void setFileInfo(FileInfo fileInfo) throws IOException;

	void setHidden(boolean isHidden) throws IOException;

	void setLastModifiedTime(long t) throws IOException;

	void setWritable(boolean setWritable) throws IOException;

	long size();

	void updateFileInfo();
}
