package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceSheet;
import com.deltopia.StringUtil;
import com.deltopia.io.FileUtil;
import com.deltopia.io.IFile;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.dropbox.DropboxFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;

/** Singleton factory for VFS files and folders (including archive files). */
public class VfsResourceFactory extends ResourceFactory {

	private static final String ARCHIVE_SUFFIX = "!/";

	/**
	 * Determines from specified URI a <b>recursive</b> array of archive schemes
	 * which contain in the URI.
	 * @param uri			An arbitrary URI to search in.
	 * @return			The recursive array of contained archive scheme names.
	 */
	private static String[] extractArchiveShemes(String uri) {
		final int pos = uri.indexOf("://");
		final List<String> schemes = new ArrayList<String>();
		if (pos != -1) {
			final String scheme = uri.substring(0, pos);
			for (int curPos = 0, endPos = scheme.length(); curPos < endPos; ) {
				final int p = scheme.indexOf(':', curPos);
				final String token;
				// The last token has no trailing ':'. Setting curPos to endPos ends the loop after
				// it.
				if (p == -1) {
					token = scheme.substring(curPos);
					curPos = endPos;
				} else {
					token = scheme.substring(curPos, p);
					curPos = p + 1;
				}
				if (VfsUtil.isArchiveExtension(token)) {
					schemes.add(token);
				}
			}
		}
		// Never null; an empty array means no archive schemes.
		return schemes.toArray(new String[schemes.size()]);
	}


	/**
	 * Returns the current VfsResourceFactory instance.
	 * @return		The current VfsResourceFactory.
	 **/
	public static VfsResourceFactory getInstance() {
		return factory;
	}


	/**
	 * Prepares the specified URI into a URI string that can be used for resolving
	 * the file as an archive.
	 * <p>
	 * If the UriInfo 'hasArchiveUri()' returns true and the URI doesn't already
	 * specify the archive as 'archive:uri', the last extension is assumed to be the
	 * relevant archive ('zip' if it isn't an archive extension) and the URI is
	 * supplemented accordingly.
	 * </p>
	 * @param info			The UriInfo with base URI info.
	 * @param uri		An arbitrary URI.
	 * @return			The prepared URI
	 */
	private static String prepareArchiveUri(UriInfo info, URI uri) {
		String path = uri.getEscapedPath();
		String ext = FileUtil.getExtension(path);
		String sURI = uri.getEscapedURI();								// new URI automatically escapes, if was not escape before!
		// Without a path, or when the info does not ask for archive handling, the escaped URI is
		// returned as is.
		if (path != null && info.hasArchiveUri()) {
			String recursiveArchives[] = extractArchiveShemes(sURI);
			int count = recursiveArchives.length;
			boolean checkCurExt = true;
			if (count != 0) {
				int curPos = 0;
				final int colonSlashLen = ARCHIVE_SUFFIX.length();
				// Walks from the innermost scheme outwards. Each must be followed by its own
				// "scheme!/" marker at or after the end of the previous match.
				index: for (int index = count-1; index >= 0; index-- ) {	// check for valid user constructed archive URIs
					String scheme = recursiveArchives[index];
					int pos = sURI.indexOf(scheme+ARCHIVE_SUFFIX, curPos);
					if (pos == -1) {
						// If an inner scheme has no marker, the URI is left unchanged. If only the
						// outermost lacks it, the last extension is prepended only when it differs
						// from that scheme.
						if (index == 0) {
							checkCurExt = !scheme.equalsIgnoreCase(ext);
						} else {
							return sURI;									// No valid URI, return original URI
						}
						break index;
					}
					curPos = pos+scheme.length()+colonSlashLen;
				}
			}
			if (checkCurExt) {
				//NB: User has not specified 'archive://sURI' !! Assume it!
				if (!VfsUtil.isArchiveExtension(ext)) {
					ext = "zip";								// result is e.g. 'zip://sftp://server/path/my.xxx!/'
				}
				String scheme = UriParser.extractScheme(sURI);
				String postfix = StringUtil.isEmpty(scheme) ? "://" : ":";
				sURI = new StringBuilder().append(ext).append(postfix).append(sURI).toString();
				++count;
			}
			// "!/" is appended only for nested archives (two or more levels), and only if the path
			// does not already end with it.
			if (count > 1 && !path.endsWith(ARCHIVE_SUFFIX)) {
				sURI += ARCHIVE_SUFFIX;
			}
		}
		return sURI;
	}

	/**
	 * Creates a VFS FileObject instance from specified UriInfo, preparing
	 * archive URIs.
	 * @param info		The URI info for which a VFS FileObject should be resolved.
	 * @return			FileObject instance
	 */
	public static FileObject staticResolveFile(UriInfo info) throws FileSystemException, URIException {
		return staticResolveFile(info, false);
	}

	/**
	 * Creates a VFS FileObject instance from specified UriInfo. The file system options
	 * are set up depending on the scheme (FTP, SFTP, FTPS, Dropbox, Google Drive) and
	 * a user authenticator is installed if a user name is given.
	 * @param info			The URI info for which a VFS FileObject should be resolved.
	 * @param skipArchives	If <code>true</code>, the URI isn't prepared as archive URI.
	 * @return				FileObject instance
	 */
	public static FileObject staticResolveFile(UriInfo info, boolean skipArchives) throws FileSystemException, URIException {
		String uri = info.uri();
		String prefixPath = null;

		// Determine the root name of the innermost URI:
		StringBuilder sb = new StringBuilder(uri);
		// Each round strips one scheme from sb, so prefixPath ends as the root name of the
		// innermost URI. It stays null if the URI has no scheme. It keys the stored password and
		// passphrase lookups below.
		while (UriParser.extractScheme(sb.toString(), sb) != null) {
			prefixPath = VfsUtil.getRootName(sb);
		}

		// Backslashes become slashes so Windows-style paths parse as a URI.
		uri = uri.replace("\\", "/");
		// The flag tells URI whether the text is already escaped, so it is not escaped twice.
		URI urin = new URI(uri, UriUtil.isEscaped(uri));
		// With skipArchives the slash-converted text is passed, not the escaped form from urin.
		String uriFittedToCommonsVfs = skipArchives ? uri : prepareArchiveUri(info, urin);

		String scheme = urin.getScheme();
		// 1. Construct Commons-VFS authentication
		String userName = info.username();
		String email = info.email();

		// SFTP and FTPS require a user name. This fails before any VFS access.
		if (userName.isEmpty() && ("sftp".equals(scheme) || "ftps".equals(scheme))) {
			throw new URIException(NLS.bind(Msg.VfsResourceFactory_errNoUsername, scheme.toUpperCase()));
		}

		String pw = info.password();
		if (!userName.isEmpty() && StringUtil.isEmpty(pw)) {		// no password given, use the stored one
			pw = SecurePrefsUtil.get(UriUtil.constructUriPasswordPrefKey(prefixPath, userName), "");
		}

		// 2. Construct Commons-VFS FileSystemManager
		FileSystemManager manager = VFS.getManager();

		// 3. Construct VFS FileSystemOptions depending on the scheme
		FileSystemOptions opts = new FileSystemOptions();

		boolean userDirRoot = info.isUserDirRoot();
		boolean passiveMode = info.isPassiveMode();
		if ("ftp".equals(scheme)) {
			FtpFileSystemConfigBuilder builder = FtpFileSystemConfigBuilder.getInstance();
			builder.setPassiveMode(opts, passiveMode);
			builder.setUserDirIsRoot(opts, userDirRoot);
		} else if ("sftp".equals(scheme)) {
			SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();
			builder.setStrictHostKeyChecking(opts, "yes");	 // host keys are checked against known_hosts
			builder.setUserDirIsRoot(opts, userDirRoot);

			byte[] passphr = null;
			String sshKey = info.sshKey();
			// A key file is used only when a path is given. The passphrase stays null when none is
			// stored.
			if (!sshKey.isEmpty()) {
				String pp = SecurePrefsUtil.get(UriUtil.constructSshPassphrasePrefKey(prefixPath, userName), "");
				if (!pp.isEmpty())
					passphr = pp.getBytes();
				builder.setIdentityInfo(opts, new IdentityInfo(new File(sshKey), passphr));
			}
		} else if ("ftps".equals(scheme)) {
			FtpsFileSystemConfigBuilder builder = FtpsFileSystemConfigBuilder.getInstance();
			builder.setPassiveMode(opts, passiveMode);
			builder.setFtpsType(opts, info.isExplicitMode() ? "explicit" : "implicit");
			builder.setUserDirIsRoot(opts, userDirRoot);
		// token setup for external folder URIs
		} else if (VfsService.DROPBOX.scheme().equals(scheme) || !email.isEmpty() && uriFittedToCommonsVfs.contains(VfsService.DROPBOX.fullScheme())) {
			DropboxFileSystemConfigBuilder builder = DropboxFileSystemConfigBuilder.getInstance();
			// Access tokens are stored under the full scheme followed by the email.
			builder.setAccessToken(opts, SecurePrefsUtil.get(VfsService.DROPBOX.fullScheme() + email, ""));
		} else if (VfsService.GOOGLE.scheme().equals(scheme) || !email.isEmpty() && uriFittedToCommonsVfs.contains(VfsService.GOOGLE.fullScheme())) {
			GoogleFileSystemConfigBuilder builder = GoogleFileSystemConfigBuilder.getInstance();
			builder.setClientId(opts, "YOUR_GOOGLE_CLIENT_ID");
			builder.setClientSecret(opts, "YOUR_GOOGLE_CLIENT_SECRET");
			builder.setAppName(opts, "GarmeDor");
			builder.setRefreshToken(opts, SecurePrefsUtil.get(VfsService.GOOGLE.fullScheme() + email, ""));
		}
		// The authenticator is installed for every scheme when a user name exists, including
		// schemes without their own options above.
		if (!StringUtil.isEmpty(userName)) {
			// in case it was an URL with embedded login
			StaticUserAuthenticator auth = new StaticUserAuthenticator(urin.getHost(), userName, StringUtil.makeSafe(pw));
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, auth);
		}

		// 4. Now construct the VFS FileObject instance or throw FileSystemException on failure.
		return manager.resolveFile(uriFittedToCommonsVfs, opts);
	}

	/** The current VfsResourceFactory. */
	private static VfsResourceFactory factory;

	/** Constructs a VfsResourceFactory instance and sets the internal instance of this class. */
	public VfsResourceFactory() {
		// Each construction replaces the shared instance. getInstance() returns null until the
		// first one is built.
		factory = this;
	}


	/**
	 * Resolves the resource, optionally creating it, as file or folder resource.
	 * @throws IOException
	 */
	@Override
	public IResource createResource(UriInfo info, boolean create, boolean allowWriting) throws IOException {
		FileObject obj = staticResolveFile(info);
		// Whether a file or a folder is created depends on the info's file type, not on the URI.
		if (create && ! obj.exists()) {
			if (info.fileType().isFile()) {
				obj.createFile();
			} else {
				obj.createFolder();
			}
		}
		String ctype = info.contentType();
		FileType fileType = obj.getType();
		// FILE_OR_FOLDER is treated as a file here.
		if (fileType == FileType.FILE || fileType == FileType.FILE_OR_FOLDER) {
			return new VfsFileResource(obj, ctype, allowWriting);
		} else if (fileType == FileType.FOLDER) {
			return new VfsFolderResource(obj, allowWriting, false);
		}
		// Reached for a missing object when create is false.
		throw new IOException(Msg.VfsResourceFactory_errNoResource);
	}

	@Override
	public IResourceDialog createResourceWindow(
			Role role, boolean forFile,  boolean allowWriting,  String roleName, 
			IPreferenceStore prefs,  UriInfo initial) {

		return new RemoteResourceSheet(role, forFile, allowWriting, roleName,  prefs, initial);
	}

	/**
	 * Determines the resource type; archives are treated as folders.
	 **/
	@Override
	public com.deltopia.io.FileType getResourceType(UriInfo info) throws IOException {
		String uri = info.uri();
		URI urin = new URI(uri, UriUtil.isEscaped(uri));
		com.deltopia.io.FileType result = com.deltopia.io.FileType.UNKNOWN;
		// An archive extension counts as a folder without resolving anything, so its existence is
		// not checked.
		if (VfsUtil.hasArchiveExtension(urin.getPath())) {
			result = com.deltopia.io.FileType.FOLDER;
		} else {
			FileObject obj = staticResolveFile(info);
			FileType type = obj.getType();
			if (type == FileType.FILE || type == FileType.FILE_OR_FOLDER) {
				// A FILE_OR_FOLDER entry can have children and is reported as a folder.
				result = type.hasChildren() ? com.deltopia.io.FileType.FOLDER : com.deltopia.io.FileType.FILE;
			} else if (type == FileType.FOLDER) {
				result = com.deltopia.io.FileType.FOLDER;
			}
		}
		return result;
	}

	@Override
	public boolean isLocal() {
		return false;
	}
	
	/**
	 * Resolves the file for the specified URI info, or <code>null</code> on failure.
	 */
	@Override
	public IFile resolveFile(UriInfo info) {
		try {
			FileObject obj = staticResolveFile(info);
			return new VfsFile(obj, null);
		} catch (IOException ioex) {
			// Any failure, including URI parse errors, yields null, so callers must check for it.
			ioex.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean resourceExists(UriInfo info) {
		try {
			// Archive URIs always count as existing, because getResourceType does not resolve
			// them.
			return getResourceType(info) != com.deltopia.io.FileType.UNKNOWN;
		} catch (IOException exc) {
			return false;
		}
	}


}
