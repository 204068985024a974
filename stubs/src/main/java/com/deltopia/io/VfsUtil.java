/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.provider.UriParser;

public final class VfsUtil {
	public static final List<String> CLOUD_SCHEMES = Arrays.asList(VfsService.DROPBOX.scheme(),
			VfsService.GOOGLE.scheme());

	private static final List<String> ARCHIVE_EXTENSIONS = Arrays.asList("zip", "jar", "tar", "tgz", "tbz2", "gz",
			"bz2");

	private VfsUtil() {
	}

	public static boolean isCloudScheme(String scheme) {
		return CLOUD_SCHEMES.contains(scheme);
	}

	public static boolean isArchiveExtension(String ext) {
		return ext != null && ARCHIVE_EXTENSIONS.contains(ext.toLowerCase());
	}

	public static boolean hasArchiveExtension(String path) {
		return isArchiveExtension(FileUtil.getExtension(path));
	}

	/** True when the URI's scheme is one of the remote services. */
	public static boolean hasRemoteScheme(String uri) {
		String scheme = UriParser.extractScheme(uri);
		for (VfsService service : VfsService.values()) {
			if (service.scheme().equals(scheme)) {
				return true;
			}
		}
		return false;
	}

	/** True when the URI's scheme is a remote service or an archive. */
	public static boolean hasVfsScheme(String uri) {
		return hasRemoteScheme(uri) || isArchiveExtension(UriParser.extractScheme(uri));
	}

	/**
	 * The default port of a scheme, given as "ftp" or "ftp://"; FTPS uses 21 in explicit mode and
	 * 990 otherwise; -1 for a scheme without one.
	 */
	public static int getDefaultPort(String scheme, boolean explicit) {
		String s = scheme == null ? "" : scheme.endsWith("://") ? scheme.substring(0, scheme.length() - 3) : scheme;
		switch (s) {
		case "ftp":
			return 21;
		case "sftp":
			return 22;
		case "ftps":
			return explicit ? 21 : 990;
		case "http":
		case "webdav":
			return 80;
		case "https":
		case "webdavs":
			return 443;
		default:
			return -1;
		}
	}

	/**
	 * The root of a URI whose scheme was cut off (as UriParser.extractScheme leaves it, e.g.
	 * "//user@host:2222/path"): "//user@host:2222/".
	 */
	public static String getRootName(CharSequence uri) {
		String s = uri.toString();
		if (!s.startsWith("//")) {
			return "/";
		}
		int end = s.indexOf('/', 2);
		return end == -1 ? s + "/" : s.substring(0, end + 1);
	}
}
