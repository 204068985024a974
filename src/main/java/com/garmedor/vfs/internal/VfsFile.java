/*
 * Wraps an Apache Commons VFS FileObject as an IFile, so that local, FTP, SFTP, WebDAV, HTTP,
 * archive and ID-based (Google Drive) files share one interface for listing, metadata, streaming,
 * renaming and attribute changes. The constructor optionally loads a FileInfo snapshot (name,
 * attribute bits, size, modification time) through updateFileInfo. Most getters read that cached
 * snapshot instead of querying the server again. FTP and SFTP get their attribute bits from
 * protocol-specific listings, which the static converters translate to and from the IFile bit
 * layout. Owner and group principals are interned in two static maps shared by every instance. A
 * missing parent is resolved by recursively wrapping each ancestor.
 */
package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IPrincipal;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.FileInfo;
import com.deltopia.io.IFile;
import com.deltopia.io.Principal;
import com.deltopia.io.StreamUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.IFileObjectWithId;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.ftp.FtpFileObjects;
import org.apache.commons.vfs2.provider.googledrive.GoogleFileObject;
import org.apache.commons.vfs2.provider.gzip.GzipFileObject;
import org.apache.commons.vfs2.provider.http.HttpFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObjects;
import org.apache.commons.vfs2.provider.webdav.WebdavFileObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also implements ICopyFrom, so callers can stream content straight into the wrapped object
 * through copyFrom.
 */
public class VfsFile implements IFile, ICopyFrom
{
    private static final Logger LOG = LoggerFactory.getLogger(VfsFile.class);

    /**
     * Interns group principals by numeric gid, autoboxed as the key. The map is static, so every
     * VfsFile on every file system shares it, and equal gids on different hosts map to the same
     * Principal.
     */
    private static final Map<Object, Principal> groupCache = new ConcurrentHashMap<Object, Principal>(2);

    /**
     * Interns owner principals by numeric uid, with the same sharing and lookup scheme as
     * groupCache.
     */
    private static final Map<Object, Principal> ownerCache = new ConcurrentHashMap<Object, Principal>(2);

    /**
     * The underlying, wrapped file object.
     */
    private FileObject file;

    /**
     * Information about the file struct kept in memory. Use this field exclusively to elide the expensive recomputation of this information after the first
     * access.
     */
    private FileInfo fileInfo;

    /**
     * The parent or 'null'.
     */
    private IFile parent;

    /**
     * Memoized result of isReadable: null means not yet computed. listFiles also sets it to false
     * when listing fails, so later isReadable calls return false without re-checking.
     */
    private Boolean readable = null;

    /**
     * Converts from FtpFile attributes to IFile attributes.
     * @param ftp The Apache 'commons-net-ftp' attributes.
     * @return The equivalent IFile attributes.
     */
    private static final int fromFtpAttributes(FtpFileObject ftp)
    {
        FTPFile info = FtpFileObjects.getFileInfo(ftp);
        // Each matching permission sets one IFile bit. For example, a directory with only user
        // read and write yields 0x10000 | 0x20000 | 1 = 0x30001.
        int attr = 0;

        if (info.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION))
            attr |= 0x10000;
        if (info.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION))
            attr |= 0x20000;
        if (info.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION))
            attr |= 0x40000;
        if (info.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION))
            attr |= 0x80000;
        if (info.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION))
            attr |= 0x100000;
        if (info.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION))
            attr |= 0x200000;
        if (info.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION))
            attr |= 0x400000;
        if (info.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION))
            attr |= 0x800000;
        if (info.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION))
            attr |= 0x1000000;
        // Bits 1 (directory) and 0x40 (symbolic link) are the two that isReadable masks out when
        // deciding whether any permission information exists.
        if (info.isDirectory())
            attr |= 1;
        if (info.isSymbolicLink())
            attr |= 0x40;

        return attr;
    }

    /**
     * Converts from SftpAttrs attributes to IFile attributes.
     * @param sftp The JSch 'SftpAttrs' attributes.
     * @return The equivalent IFile attributes.
     */
    private static final int fromSftpAttributes(SftpFileObject sftp)
    {
        SftpATTRS attrs = SftpFileObjects.getAttributes(sftp);
        int attr = 0;

        // Permission bits are copied only when the server reported them. Otherwise only the
        // directory and link bits can be set, and a plain file gets 0.
        if ((attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_PERMISSIONS) != 0)
        {
            // Each of the nine lower mode bits maps to one IFile bit in the same order as the FTP
            // mapping. For example, perm 0x1A4 (bits 0x100, 0x80, 0x20, 0x4) gives 0x10000 |
            // 0x20000 | 0x80000 | 0x400000 = 0x4B0000.
            int perm = attrs.getPermissions();

            if ((perm & 0x100) != 0)
                attr |= 0x10000;
            if ((perm & 0x80) != 0)
                attr |= 0x20000;
            if ((perm & 0x40) != 0)
                attr |= 0x40000;
            if ((perm & 0x20) != 0)
                attr |= 0x80000;
            if ((perm & 0x10) != 0)
                attr |= 0x100000;
            if ((perm & 8) != 0)
                attr |= 0x200000;
            if ((perm & 4) != 0)
                attr |= 0x400000;
            if ((perm & 2) != 0)
                attr |= 0x800000;
            if ((perm & 1) != 0)
                attr |= 0x1000000;
            // The three mode bits above the lower nine go to the top three IFile bits, which
            // fromFtpAttributes never sets.
            if ((perm & 0x800) != 0)
                attr |= 0x2000000;
            if ((perm & 0x400) != 0)
                attr |= 0x4000000;
            if ((perm & 0x200) != 0)
                attr |= 0x8000000;
        }

        if (attrs.isDir())
            attr |= 1;
        if (attrs.isLink())
            attr |= 0x40;

        return attr;
    }

    /**
     * Converts from FileInfo attributes to SftpAttrs attributes.
     * @param info The IFile attributes.
     * @return The equivalent JSch SftpAttrs flags.
     */
    private static final int toSftpPermissions(FileInfo info)
    {
        // Exact inverse of the permission part of fromSftpAttributes. The directory and link bits
        // are dropped, so 0x4B0001 converts back to 0x1A4.
        int permissions = 0;

        if (info.hasPermission(0x10000))
            permissions |= 0x100;
        if (info.hasPermission(0x20000))
            permissions |= 0x80;
        if (info.hasPermission(0x40000))
            permissions |= 0x40;
        if (info.hasPermission(0x80000))
            permissions |= 0x20;
        if (info.hasPermission(0x100000))
            permissions |= 0x10;
        if (info.hasPermission(0x200000))
            permissions |= 8;
        if (info.hasPermission(0x400000))
            permissions |= 4;
        if (info.hasPermission(0x800000))
            permissions |= 2;
        if (info.hasPermission(0x1000000))
            permissions |= 1;
        if (info.hasPermission(0x2000000))
            permissions |= 0x800;
        if (info.hasPermission(0x4000000))
            permissions |= 0x400;
        if (info.hasPermission(0x8000000))
            permissions |= 0x200;

        return permissions;
    }

    /**
     * Creates the 'VfsFile' from the given arguments. The parent of 'file' will be obtained from its 'parent' if 'parent' has not been supplied. It is
     * advised to supply 'parent' as it saves traffic.
     * @param file The 'FileObject' to be wrapped. Must not be 'null'.
     * @param parent The file's parent; 'null' if it shall be created.
     * @throws NullPointerException If 'file' is 'null'.
     */
    public VfsFile(FileObject file, IFile parent)
    {
        // Passes skipUpdate false, so the file's metadata is fetched during construction.
        this(file, parent, false);
    }

    /**
     * Creates the 'VfsFile' from the given arguments. The parent of 'file' will be obtained from its 'parent' if 'parent' has not been supplied. It is
     * advised to supply 'parent' as it saves traffic.
     * @param file The 'FileObject' to be wrapped. Must not be 'null'.
     * @param parent The file's parent; 'null' if it shall be created.
     * @throws NullPointerException If 'file' is 'null'.
     */
    public VfsFile(FileObject file, IFile parent, boolean skipUpdate)
    {
        if (file == null)
            throw new NullPointerException("file");

        // The wrapped object is replaced only by renameTo. All other methods operate on whatever
        // it currently holds.
        this.file = file;

        if (parent != null)
            this.parent = parent;
        else
            try
            {
                // With no parent supplied, each ancestor is wrapped recursively with the same
                // skipUpdate flag, building the chain up to the root, where getParent() returns
                // null and the recursion stops. A FileSystemException is only logged and leaves
                // parent null.
                if (file.getParent() != null)
                    this.parent = new VfsFile(file.getParent(), null, skipUpdate);
            }
            catch (FileSystemException e)
            {
                LOG.warn("getParent() failed for " + file, e);
            }

        // Skipping the update leaves fileInfo null, so size, times and attributes report 0 and
        // getName falls back to the FileObject's base name until updateFileInfo is called.
        if (!skipUpdate)
            this.updateFileInfo();
    }

    /**
     * Tries to assemble the path of this <code>File</code> invoking itself recursively.
     * @param rootless If 'true' the resulting path will designate a rootless path.
     * @return The (partial) path.
     */
    private String constructPath(boolean rootless)
    {
        // The path is built from the parent's path plus this name. For example, parent rootless
        // path "a/b" and name "c" give "a/b/c", and a parent path ending in "/" gets no second
        // slash.
        String path = parentPath(rootless);
        String name = getName();

        // An empty parent path yields just the name, except for a rootless path with no parent
        // (the root), which stays empty.
        if (!StringUtil.isEmpty(path))
            if (path.endsWith("/"))
                path = path + name;
            else
                path = path + "/" + name;
        else if (!rootless || parent != null)
            path = name;
        else
            // 'path' is the empty string.
            return path;

        return path;
    }

    @Override
    public long copyFrom(InputStream src, String srcName, String destName, long size, final ISyncProgressMonitor monitor) throws IOException
    {
        long numBytes = 0;

        // Backends that implement ICopyFrom themselves get the whole transfer, including the names
        // and size. Otherwise only the byte stream is copied.
        if (file instanceof ICopyFrom)
            numBytes = ((ICopyFrom) file).copyFrom(src, srcName, destName, size, monitor);
        else
        {
            // The output stream is opened without append, so existing content is replaced. The
            // destination is always closed in the finally block, but src is left open for the
            // caller.
            OutputStream dest = file.getContent().getOutputStream(false);

            try
            {
                numBytes = StreamUtil.copyStream(src, dest, 0, monitor);
            }
            finally
            {
                StreamUtil.closeSilently(dest);
            }

        }

        return numBytes;
    }

    public long createdTime()
    {
        // No creation time is tracked, so this returns the cached modification time, or 0 without
        // fileInfo.
        return getLastModifiedTime();
    }

    public InputStream createInputStream(boolean forWriting) throws IOException
    {
        // The forWriting flag does not change how the stream is opened.
        return file.getContent().getInputStream();
    }

    public void createNewFile() throws IOException
    {
        file.createFile();
    }

    public OutputStream createOutputStream(boolean forReading) throws IOException
    {
        // The forReading flag is not used. The stream comes from the VFS content object of the
        // current file.
        return file.getContent().getOutputStream();
    }

    public void createSymbolicLink(IFile link) throws IOException
    {
        // file is the link to be created
        if (file instanceof SftpFileObject)
        {
            String linkName = getPath();
            String path = link.readSymbolicLink();
            SftpFileObjects.createSymbolicLink((SftpFileObject) file, linkName, path);
        }
        else
        {
            LOG.warn("The API for accessing the destination file system does not support creation of symbolic links. Creating a new VFS file instead.");
            this.createNewFile();
        }
    }

    public boolean delete()
    {
        try
        {
            // AllFileSelector deletes the file and, for a folder, all of its descendants. A
            // missing file deletes 0 objects and so returns false, as does a logged
            // FileSystemException.
            if (file.delete(new AllFileSelector()) > 0)
                return true;
            else
                return false;
        }
        catch (FileSystemException e)
        {
            LOG.error("delete() failed for " + file, e);
            return false;
        }
    }

    public boolean exists()
    {
        try
        {
            // Errors are logged and reported as non-existence.
            return file.exists();
        }
        catch (FileSystemException e)
        {
            LOG.error("exists() failed for " + file, e);
            return false;
        }
    }

    private String friendlyUri()
    {
        return file.getName().getFriendlyURI();
    }

    public int getAttributes()
    {
        int attributes;

        // Returns 0 when fileInfo was never loaded, for example with skipUpdate or for the root.
        if (fileInfo != null)
            attributes = fileInfo.attributes();
        else
            attributes = 0;

        return attributes;
    }

    public String getDisplayUri()
    {
        // Files that are not ID-based use their plain URI. ID-based files get a URI built from
        // display names, so it reflects names rather than the IDs in the VFS URI.
        if (!(file instanceof IFileObjectWithId))
            return getUri();

        String fullScheme = VfsService.GOOGLE.fullScheme();

        if (isRoot())
            return fullScheme + "/";

        // Recurses through the ancestors. For a child of the root named "doc", path is "/doc" and
        // the scheme prefix is added. Deeper paths already start with the prefix from the parent's
        // result and are returned as is. A non-root file therefore needs a non-null parent here.
        String path = (parent.isRoot() ? "" : parent.getDisplayUri()) + "/" + getName();

        if (path.startsWith(fullScheme))
            return path;
        else
            return fullScheme + path;
    }

    public FileInfo getFileInfo()
    {
        return fileInfo;
    }

    public IPrincipal getGroup()
    {
        // Only SFTP exposes a gid. Every other scheme returns null.
        if (file instanceof SftpFileObject)
        {
            int gid = SftpFileObjects.getAttributes((SftpFileObject) file).getGId();
            Principal principal = groupCache.get(gid);
            if (principal == null)
            {
                Principal newPrincipal = new Principal(gid);
                // put returns any Principal already stored under the gid by another thread, and
                // the caller then uses that one. Otherwise the newly created instance is returned.
                principal = groupCache.put(gid, newPrincipal);
                if (principal == null)
                    principal = newPrincipal;
            }

            return principal;
        }

        return null;
    }

    public long getLastModifiedTime()
    {
        long lastModifiedTime = 0;

        if (fileInfo != null)
            lastModifiedTime = fileInfo.lastModifiedTime();

        return lastModifiedTime;
    }

    public String getName()
    {
        String name;

        // Precedence is the display name for ID-based files, then the cached fileInfo name (which
        // renameTo keeps current), then the VFS base name.
        if (file instanceof IFileObjectWithId)
            name = ((IFileObjectWithId) file).getDisplayName();
        else

        if (fileInfo != null)
            name = fileInfo.name();
        else
            name = file.getName().getBaseName();

        // Only the root may have an empty name. Any other empty result is treated as a broken
        // state and throws.
        if (!isRoot() && StringUtil.isEmpty(name))
            throw new IllegalStateException("Returns invalid name " + name + " of " + this);

        return name;
    }

    public IPrincipal getOwner()
    {
        if (file instanceof SftpFileObject)
        {
            int uid = SftpFileObjects.getAttributes((SftpFileObject) file).getUId();
            Principal principal = ownerCache.get(uid);
            if (principal == null)
            {
                Principal newPrincipal = new Principal(uid);
                principal = ownerCache.put(uid, newPrincipal);
                if (principal == null)
                    principal = newPrincipal;
            }

            return principal;
        }

        return null;
    }

    public String getParentUri()
    {
        // Returns null for the root, whose FileName has no parent.
        FileName parent = file.getName().getParent();

        return parent == null ? null : parent.getURI();
    }

    @Override
    public String getPath()
    {
        return file.getName().getPath();
    }

    public String getUri()
    {
        return file.getName().getURI();
    }

    public boolean isDirectory(boolean isMaster)
    {
        boolean isDir = false;

        try
        {
            // isMaster is not used. Any type other than FOLDER, and any lookup failure, counts as
            // not a directory.
            FileType type = file.getType();

            if (type == FileType.FOLDER)
                isDir = true;
        }
        catch (FileSystemException e)
        {
            LOG.error("Couldn't get the file type");
        }

        return isDir;
    }

    public boolean isHidden()
    {
        // If the check fails, the file is reported as hidden.
        boolean isHidden = true;

        try
        {
            isHidden = file.isHidden();
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }

        return isHidden;
    }

    public boolean isLocal()
    {
        // A URI without a VFS scheme counts as local.
        return !VfsUtil.hasVfsScheme(getUri());
    }

    public boolean isMoveToTrashSupported()
    {
        return false;
    }

    public boolean isReadable()
    {
        // The result is computed once and then served from the memo until listFiles resets it.
        if (readable != null)
            return readable;

        boolean isReadable = true;
        String fsScheme = file.getName().getScheme();

        // Archive schemes and the root are always treated as readable without looking at
        // attributes.
        if (VfsUtil.isArchiveExtension(fsScheme))
            isReadable = true;
        else
            if (isRoot())
                isReadable = true;
            else
                if (fileInfo != null)
                    isReadable = ((fileInfo.attributes() & ~1 & ~0x40) != 0) ? fileInfo.isReadable() : true;
                else
                {
                    LOG.warn("fileInfo is 'null' for " + friendlyUri());
                    // The metadata is loaded on demand here, bypassing updateFileInfo's skip for
                    // imaginary files. The root never reaches this branch.
                    this.updateFileInfoImpl();

                    if (fileInfo != null)
                        isReadable = ((fileInfo.attributes() & ~1 & ~0x40) != 0) ? fileInfo.isReadable() : true;
                }

        readable = isReadable;

        return isReadable;
    }

    public boolean isRoot()
    {
        boolean result = false;

        // Depth 0 in the VFS FileName marks the file-system root.
        if (file.getName().getDepth() == 0)
            result = true;

        return result;
    }

    private enum Field
    {
        /**
         * The string names are passed as VFS attribute keys by setHidden and setWritable.
         */
        SET_HIDDEN("hidden"), SET_LAST_MODIFIED("lastModified"), SET_READ_ONLY("readOnly");

        private final String name;

        Field(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * Checks whether the given field can be set on this file's file system.
     * @param field The field to query.
     * @return 'True' if the given field is settable; 'false' otherwise.
     */
    private boolean isSupported(Field field) throws FileSystemException
    {
        boolean isSupported = false;
        FileSystem fs = file.getFileSystem();

        // Hidden and read-only depend on the generic ATTRIBUTES capability. The last-modified
        // check depends on the file's current type.
        switch (field)
        {
        case SET_HIDDEN:
        case SET_READ_ONLY:
            isSupported = fs.hasCapability(Capability.ATTRIBUTES);
            break;
        case SET_LAST_MODIFIED:
            FileType fileType = file.getType();

            // Types other than FOLDER and FILE, such as IMAGINARY, leave the field unsupported.
            if (fileType == FileType.FOLDER)
                isSupported = fs.hasCapability(Capability.SET_LAST_MODIFIED_FOLDER);
            else if (fileType == FileType.FILE)
                isSupported = fs.hasCapability(Capability.SET_LAST_MODIFIED_FILE);
            break;
        default:
            break;
        }

        return isSupported;
    }

    public boolean isSymbolicLink()
    {
        boolean isSymbolicLink = false;

        if (fileInfo != null)
            isSymbolicLink = fileInfo.isSymbolicLink();

        return isSymbolicLink;
    }

    public boolean isWritable()
    {
        try
        {
            // Errors are logged and treated as not writable.
            return file.isWriteable();
        }
        catch (FileSystemException e)
        {
            if (LOG.isWarnEnabled())
                LOG.warn("canWrite() failed for " + file, e);
            return false;
        }
    }

    public long lastOpenedTime()
    {
        return getLastModifiedTime();
    }

    public IFile[] listFiles(int showHiddenFiles, IProgressMonitor monitor) throws IOException
    {
        // A non-folder returns the empty NO_FILES array rather than null.
        IFile[] files = NO_FILES;

        try
        {
            final FileType type = file.getType();

            if (type == FileType.FOLDER)
            {

                FileObject[] children = file.getChildren();

                // Because of the short-circuit, the monitor is only consulted when there are
                // children, so a null monitor only fails for a non-empty folder. A cancel is
                // checked once, before any child is wrapped.
                if (children.length == 0 || monitor.isCanceled())
                    return NO_FILES;

                files = new IFile[children.length];

                // Each child gets this object as its parent, avoiding the upward recursion, but a
                // full metadata update runs for every child. showHiddenFiles is not used, so
                // hidden children are included.
                for (int i = 0; i < children.length; i++)
                    files[i] = new VfsFile(children[i], this);
            }
        }
        catch (Throwable t)
        {
            // Any failure, including runtime errors, marks this file unreadable for later
            // isReadable calls and is rethrown as an IOException.
            readable = false;
            throw new IOException(t.getLocalizedMessage(), t);
        }

        return files;
    }

    public void mkdir() throws IOException
    {
        file.createFolder();
    }

    public boolean moveToTrash()
    {
        return delete();
    }

    public IFile parent()
    {
        return parent;
    }

    private String parentPath(boolean rootless)
    {
        String path;

        // With a parent, its own path method supplies the prefix. Without one, the rootless form
        // is the empty string that lets constructPath end at the root.
        if (parent != null)
            path = rootless ? parent.rootlessPath() : parent.getPath();
        else
            path = rootless ? "" : file.getName().getPath();

        return path;
    }

    @Override
    public String readSymbolicLink() throws IOException
    {
        String path = "";

        // Only SFTP and FTP can resolve link targets. Every other scheme returns an empty string.
        if (file instanceof SftpFileObject)
            path = SftpFileObjects.readSymbolicLink((SftpFileObject) file);
        else

        if (file instanceof FtpFileObject)
            path = FtpFileObjects.readSymbolicLink((FtpFileObject) file);

        return path;
    }

    public void renameTo(String name, Map<UriInfoKey, Object> infoMap, boolean isMaster) throws IOException
    {
        // The entry keeps its type: a folder is resolved as a folder and anything else as a file.
        com.deltopia.io.FileType type = isDirectory(false) ? com.deltopia.io.FileType.FOLDER : com.deltopia.io.FileType.FILE;
        String newUri = getParentUri() + '/' + name;
        UriInfo dest = new UriInfo(newUri, type, infoMap);
        FileObject newFile = VfsResourceFactory.staticResolveFile(dest, true);
        // Options with an SSH key never compare equal, so the sibling may come from a second file system
        if (newFile.getFileSystem() != file.getFileSystem())
            newFile = file.getFileSystem().resolveFile(newFile.getName());

        // When the backend refuses the rename, nothing happens and no error is raised.
        if (file.canRenameTo(newFile))
        {
            file.moveTo(newFile);
            // After the move, this object wraps the new FileObject. fileInfo keeps its size, time
            // and attributes and gets only the new name. A null fileInfo (skipUpdate, or a root)
            // stays null, and the name then comes from the new FileObject.
            file = newFile;

            if (fileInfo != null && file instanceof IFileObjectWithId)
            {
                IFileObjectWithId fileId = (IFileObjectWithId) file;
                fileInfo = fileInfo.cloneUsingNewName(fileId.getDisplayName());
            }
            else if (fileInfo != null)
                fileInfo = fileInfo.cloneUsingNewName(newFile.getName().getBaseName());

            if (LOG.isInfoEnabled())
                LOG.info("Rename to: " + file + ", name=" + getName());
        }
    }

    public IFile resolveFile(String path, IFile parent, boolean skipUpdate) throws IOException
    {
        // The path is resolved relative to the wrapped object. The caller chooses the parent and
        // whether to skip the metadata load.
        return new VfsFile(file.resolveFile(path), parent, skipUpdate);
    }

    public long resourceForkSize()
    {
        // Resource forks are not supported.
        return 0;
    }

    @Override
    public String rootlessPath()
    {
        String path = constructPath(true);
        if (LOG.isDebugEnabled())
            LOG.debug("VFS rootless path: " + path);
        return path;
    }

    public String scheme()
    {
        return file.getName().getScheme();
    }

    public void setAttributes(int attributes) throws IOException
    {
        // Requires fileInfo to be loaded already. Its clone, with only the attribute bits
        // replaced, is applied through setFileInfo.
        setFileInfo(fileInfo.cloneUsingNewAttributes(attributes));
    }

    public void setFileInfo(FileInfo fileInfo) throws IOException
    {
        if (fileInfo == null)
            throw new NullPointerException("fileInfo");

        // SFTP writes both the modification time and the permission bits, and the new snapshot is
        // cached only after the server call succeeds. Failures are logged and rethrown as
        // IOException.
        if (file instanceof SftpFileObject)
            try
            {
                SftpFileObjects.setAttributes((SftpFileObject) file, fileInfo.lastModifiedTime(), toSftpPermissions(fileInfo));

                this.fileInfo = fileInfo;
            }
            catch (IOException e)
            {
                if (LOG.isWarnEnabled())
                    LOG.warn("setFileInfo() failed for " + friendlyUri(), e);
                throw e;
            }
            catch (SftpException e)
            {
                if (LOG.isWarnEnabled())
                    LOG.warn("setFileInfo() failed for " + friendlyUri(), e);
                throw new IOException(e);
            }
        else
            if (file instanceof GoogleFileObject)
            {
                // Google Drive files are left unchanged.
            }
            else
            {
                boolean isSupported = false;

                // Other schemes can only take the modification time, so the attribute bits are
                // ignored and the cached fileInfo is not replaced. FILE_OR_FOLDER accepts either
                // capability.
                switch (file.getType())
                {
                case FILE:
                    isSupported = file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE);
                    break;
                case FOLDER:
                    isSupported = file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER);
                    break;
                case FILE_OR_FOLDER:
                    isSupported =
                                  file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FOLDER)
                                          || file.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE);
                    break;
                default:
                    isSupported = false;
                }

                if (isSupported)
                    file.getContent().setLastModifiedTime(fileInfo.lastModifiedTime());
                else
                    LOG.warn("Calling setFileInfo() for an object whose attributes cannot be modified: " + this);
            }

    }

    public void setHidden(boolean isHidden) throws IOException
    {

        if (this.isSupported(Field.SET_HIDDEN))
            file.getContent().setAttribute(Field.SET_HIDDEN.toString(), new Boolean(isHidden));
        else
            LOG.warn("setHidden() not supported for " + friendlyUri());
    }

    public void setLastModifiedTime(long t) throws IOException
    {

        if (this.isSupported(Field.SET_LAST_MODIFIED))
            file.getContent().setLastModifiedTime(t);
        else
            LOG.warn("setLastModified() not supported for " + friendlyUri());
    }

    public void setWritable(boolean setWritable) throws IOException
    {

        if (this.isSupported(Field.SET_READ_ONLY))
            file.getContent().setAttribute(Field.SET_READ_ONLY.toString(), new Boolean(!setWritable));
        else
            LOG.warn("setWritable() not supported for " + friendlyUri());
    }

    public long size()
    {
        long size = 0;

        // Returns 0 for files without loaded metadata. For gzip entries of unknown size, 0 is also
        // what updateFileInfoImpl stores.
        if (fileInfo != null)
            size = fileInfo.size();

        return size;
    }

    @Override
    public String toString()
    {
        return friendlyUri();
    }

    public void updateFileInfo()
    {
        // Imaginary files and the root are skipped.
        try
        {
            // For imaginary files and the root, any existing fileInfo is left unchanged, which
            // after construction means it stays null.
            if (file.getType() == FileType.IMAGINARY || isRoot())
                return;

            updateFileInfoImpl();
        }
        catch (FileSystemException e)
        {
            LOG.error("updateFileInfo()  failed for " + file, e);
        }
    }

    /**
     * Sets the 'fileInfo', ignoring the file's 'FileType'.
     * <p>
     * 'FTP(S)' and 'SFTP' have a special implementation.
     */
    private void updateFileInfoImpl()
    {
        int attr = 0;
        long size = 0, lastModifiedTime = 0;

        try
        {

            // Plain HTTP files are skipped.
            if (file instanceof HttpFileObject && !(file instanceof WebdavFileObject))
                return;
            else
                if (file instanceof FtpFileObject)
                {
                    FtpFileObject ftp = (FtpFileObject) file;

                    // FTP takes the attribute bits, size and timestamp from the single listing
                    // entry instead of the generic content API.
                    attr = fromFtpAttributes(ftp);

                    FTPFile info = FtpFileObjects.getFileInfo(ftp);

                    size = info.getSize();
                    final Calendar ts = info.getTimestamp();

                    // A missing timestamp is stored as -1. It is logged at warn level only when
                    // the file system claims to support last-modified times, and at info level
                    // otherwise.
                    if (ts == null)
                    {
                        if (file.getFileSystem().hasCapability(Capability.GET_LAST_MODIFIED))
                            LOG.warn("No timestamp of FTP file " + ftp);
                        else
                            if (LOG.isInfoEnabled())
                                LOG.info("No timestamp of FTP file " + ftp);
                        lastModifiedTime = -1;
                    }
                    else
                        lastModifiedTime = ts.getTimeInMillis();
                }
                else
                    if (file != null)
                    {
                        final FileType type = file.getType();

                        FileContent content = file.getContent();
                        if (content != null)
                        {
                            lastModifiedTime = content.getLastModifiedTime();

                            // Only regular files get a size. Folders keep 0 while still getting a
                            // modification time.
                            if (type == FileType.FILE)
                            {
                                size = content.getSize();
                                // An unknown gzip size is reported as 0.
                                if (size == -1 && content.getFile() instanceof GzipFileObject)
                                    size = 0;
                            }
                        }
                        else
                            LOG.warn("content == null");

                        // Among the non-FTP schemes, only SFTP supplies attribute bits. Everything
                        // else gets 0, which isReadable treats as no permission information.
                        if (file instanceof SftpFileObject)
                            attr = fromSftpAttributes((SftpFileObject) file);
                    }
        }
        catch (FileSystemException e)
        {
            // After a FileSystemException the values gathered so far, possibly all zero, are still
            // stored below.
            LOG.error("updateFileInfo()  failed for " + file, e);
        }

        // The snapshot's name is always the VFS base name, even for ID-based files, whose getName
        // uses the display name instead.
        if (file != null)
            fileInfo = new FileInfo(file.getName().getBaseName(), attr, size, lastModifiedTime);
        else
            LOG.warn("Cannot update 'fileInfo' as 'file' is 'null'");
    }
}
