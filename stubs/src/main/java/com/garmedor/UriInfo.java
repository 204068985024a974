/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.vfs2.provider.UriParser;

/** A URI the host opens, with its type, content type and properties (user, password, modes, ...). */
public class UriInfo {
	private final String uri;
	private final FileType type;
	private final ContentType contentType;
	private final String displayUri;
	private final Map<UriInfoKey, Object> properties = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);

	public UriInfo(String uri, FileType type, Map<UriInfoKey, Object> properties) {
		this(uri, type, null, null, properties);
	}

	/** A null content type is UNKNOWN; a null display URI is the URI without its password. */
	public UriInfo(String uri, FileType type, ContentType contentType, String displayUri,
			Map<UriInfoKey, Object> properties) {
		this.uri = uri == null ? "" : uri;
		this.type = type == null ? FileType.UNKNOWN : type;
		this.contentType = contentType == null ? ContentType.UNKNOWN : contentType;
		this.displayUri = displayUri;
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	public String uri() {
		return uri;
	}

	public FileType fileType() {
		return type;
	}

	/** The name of the content type. */
	public String contentType() {
		return contentType.name();
	}

	public boolean isEmpty() {
		return uri.isEmpty();
	}

	public Map<UriInfoKey, Object> properties() {
		return Collections.unmodifiableMap(properties);
	}

	public Object property(UriInfoKey key, Object defaultValue) {
		Object value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	private String string(UriInfoKey key) {
		return String.valueOf(property(key, ""));
	}

	private boolean flag(UriInfoKey key) {
		return Boolean.TRUE.equals(properties.get(key));
	}

	/** The user-info part of the URI ("user:password"), or "". */
	private String userInfo() {
		String rest = uri;
		StringBuilder sb = new StringBuilder(uri);
		while (UriParser.extractScheme(sb.toString(), sb) != null) {
			rest = sb.toString();
		}
		if (!rest.startsWith("//")) {
			return "";
		}
		int end = rest.indexOf('/', 2);
		String authority = end == -1 ? rest.substring(2) : rest.substring(2, end);
		int at = authority.lastIndexOf('@');
		return at == -1 ? "" : authority.substring(0, at);
	}

	private static String decode(String s) {
		try {
			return UriParser.decode(s);
		} catch (org.apache.commons.vfs2.FileSystemException e) {
			return s;
		}
	}

	/** The USERNAME property, else the user part of the URI. */
	public String username() {
		String user = string(UriInfoKey.USERNAME);
		if (user.isEmpty()) {
			String info = userInfo();
			int colon = info.indexOf(':');
			user = decode(colon == -1 ? info : info.substring(0, colon));
		}
		return user;
	}

	/** The PASSWORD property, else the password part of the URI. */
	public String password() {
		String pw = string(UriInfoKey.PASSWORD);
		if (pw.isEmpty()) {
			String info = userInfo();
			int colon = info.indexOf(':');
			pw = colon == -1 ? "" : decode(info.substring(colon + 1));
		}
		return pw;
	}

	public String email() {
		return string(UriInfoKey.EMAIL);
	}

	public String accountId() {
		return string(UriInfoKey.ACCOUNT_ID);
	}

	public String authToken() {
		return string(UriInfoKey.AUTH_TOKEN);
	}

	public String sshKey() {
		return string(UriInfoKey.SSH_KEY);
	}

	public String sshPassphrase() {
		return string(UriInfoKey.SSH_PASSPHRASE);
	}

	public boolean isUserDirRoot() {
		return flag(UriInfoKey.USER_DIR_IS_ROOT);
	}

	public boolean isPassiveMode() {
		return flag(UriInfoKey.PASSIVE_MODE);
	}

	public boolean isExplicitMode() {
		return flag(UriInfoKey.EXPLICIT_MODE);
	}

	/**
	 * True when the URI's last path segment names an archive ("a.zip", also "zip:file:///a.zip!/b.zip");
	 * not for an entry or the root inside one ("zip:file:///a.zip!/c.txt", "zip:file:///a.zip!/").
	 */
	public boolean hasArchiveUri() {
		String u = uri;
		while (u.endsWith("/") && !u.endsWith("!/")) {
			u = u.substring(0, u.length() - 1);
		}
		return VfsUtil.hasArchiveExtension(u);
	}

	/** The URI for display: without a password. */
	public String displayUri() {
		if (displayUri != null) {
			return displayUri;
		}
		String info = userInfo();
		int colon = info.indexOf(':');
		return colon == -1 ? uri : uri.replace(info + "@", info.substring(0, colon) + "@");
	}

	@Override
	public String toString() {
		return displayUri();
	}
}
