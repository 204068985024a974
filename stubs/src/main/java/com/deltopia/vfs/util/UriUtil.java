/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.vfs.util;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public final class UriUtil {
	private static final String UNRESERVED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~";

	private UriUtil() {
	}

	/** True when the URI is already percent-escaped, that is, it parses as a URI as it is. */
	public static boolean isEscaped(String uri) {
		try {
			new URI(uri);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** Percent-escapes (UTF-8) every character but the unreserved ones and those in <code>allowed</code>. */
	public static String escapeUriComponent(String s, String allowed) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (UNRESERVED.indexOf(c) != -1 || allowed.indexOf(c) != -1) {
				sb.append(c);
				continue;
			}
			bytes.reset();
			int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
			bytes.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
			for (byte b : bytes.toByteArray()) {
				sb.append('%').append(String.format("%02X", b & 0xFF));
			}
			i = end - 1;
		}
		return sb.toString();
	}

	/**
	 * The preference key of a password: the same for a full URI ("sftp://host:2222/path") and for
	 * its root name ("//user@host:2222/").
	 */
	public static String constructUriPasswordPrefKey(String uri, String user) {
		return "pw:" + user + "@" + hostAndPort(uri);
	}

	/** The preference key of an SSH key passphrase, joined like the password key. */
	public static String constructSshPassphrasePrefKey(String uri, String user) {
		return "ssh:" + user + "@" + hostAndPort(uri);
	}

	/** "host:port" (lower case) of a URI or root name; any scheme, user and path are dropped. */
	private static String hostAndPort(String uri) {
		String s = uri == null ? "" : uri;
		int pos = s.lastIndexOf("://");
		s = pos != -1 ? s.substring(pos + 3) : s.startsWith("//") ? s.substring(2) : s;
		int slash = s.indexOf('/');
		s = slash == -1 ? s : s.substring(0, slash);
		return s.substring(s.lastIndexOf('@') + 1).toLowerCase();
	}
}
