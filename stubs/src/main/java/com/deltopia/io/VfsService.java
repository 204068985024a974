/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

/** The remote services the plug-in offers, with their commons-vfs schemes. */
public enum VfsService {
	FTP("ftp", "FTP"), SFTP("sftp", "SFTP"), FTPS("ftps", "FTPS"), HTTP("http", "HTTP"), HTTPS("https", "HTTPS"),
	WEBDAV("webdav", "WebDAV"), WEBDAVS("webdavs", "WebDAVS"), DROPBOX("dropbox", "Dropbox"),
	GOOGLE("gdrive", "Google Drive");

	private final String scheme;
	private final String displayName;

	VfsService(String scheme, String displayName) {
		this.scheme = scheme;
		this.displayName = displayName;
	}

	public String scheme() {
		return scheme;
	}

	/** The scheme followed by "://". */
	public String fullScheme() {
		return scheme + "://";
	}

	public String displayName() {
		return displayName;
	}
}
