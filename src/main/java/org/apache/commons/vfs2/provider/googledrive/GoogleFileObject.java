/*
 * Maps one Drive file or folder, found by its path below the file system root, onto the VFS
 * AbstractFileObject operations. Metadata is kept in the file field. It is fetched lazily by
 * resolveFile, or filled in directly by a parent's listing, an upload, folder creation or rename.
 * Operations that call Drive borrow a GoogleClientWrapper from the file system and give it back,
 * mostly in a finally block, or for downloads when the returned stream is closed. Native Google
 * Apps documents are read in the export formats from MIME_TYPE_MAP, which also sets their
 * display-name extension and reported mime type. Files Drive does not find are cached as the
 * UNKNOWN sentinel and reported as imaginary.
 */
package org.apache.commons.vfs2.provider.googledrive;

import com.deltopia.StringUtil;
import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.interfaces.IMimeTypeAccessor;
import com.deltopia.interfaces.ISyncProgressMonitor;
import com.deltopia.io.ProgressMonitorInputStream;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.IFileObjectWithId;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents remote drive file.
 */
public final class GoogleFileObject extends AbstractFileObject<GoogleFileSystem> implements FileObject, ICopyFrom, IFileObjectWithId, IMimeTypeAccessor
{
    private static final Logger LOG = LoggerFactory.getLogger(GoogleFileObject.class);

    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    private static final String MIME_TYPE_GOOGLE_APPS = "application/vnd.google-apps.";
    /**
     * Keys are Google Apps mime types. Each value gives the export format used to download the
     * document and the extension added to its display name; for example, a Google spreadsheet is
     * read as .xlsx.
     */
    private static final Map<String, GoogleMimeType> MIME_TYPE_MAP;
    private static final String MIME_TYPE_UNKNOWN = "application/vnd.google-apps.unknown";

    /**
     * Sentinel for a file that Drive reported as not found. It is compared by identity and is a
     * fresh File with no ID, title or mime type.
     */
    private static final File UNKNOWN = new File();

    static
    {
        MIME_TYPE_MAP = new LinkedHashMap<String, GoogleMimeType>();
        MIME_TYPE_MAP.put("application/vnd.google-apps.spreadsheet",
                new GoogleMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"));
        MIME_TYPE_MAP.put("application/vnd.google-apps.document",
                new GoogleMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"));
        MIME_TYPE_MAP.put("application/vnd.google-apps.presentation",
                new GoogleMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx"));
        MIME_TYPE_MAP.put("application/vnd.google-apps.drawing",
                new GoogleMimeType("application/pdf", ".pdf"));
    }

    /** Related RFS file. */
    private File file = null;

    /** Currently in refresh operation. */
    protected boolean inRefresh = false;

    /** Relative path from root beginning from '/'. '/' means root folder. */
    protected String relPath = null;

    /**
     * Normalises relPath so that it always starts with '/'; for example the root's relative name
     * "." becomes "/", and "a/b" becomes "/a/b", which lets isRoot compare against "/".
     */
    public GoogleFileObject(final AbstractFileName name, final GoogleFileSystem fs)
            throws FileSystemException 
    {
        super(name, fs);
        relPath = UriParser.decode(fs.getRootName().getRelativeName(name));

        // Ensure beginning from /
        if (relPath.equals("."))
        {
            relPath = "/";
        }
        else if (!relPath.startsWith("/"))
        {
            relPath = "/" + relPath;
        }
    }

    @Override
    public long copyFrom(final InputStream sourceStream, 
            final String srcPath,
            final String mimeType, 
            final long modifiedTime,
            final ISyncProgressMonitor progress) 
            throws IOException
    {
        // Existence depends only on metadata already held with an ID; copyFrom does not call
        // resolveFile itself, so an object not yet resolved is inserted as a new file.
        final boolean isExists = ((file != null) && (file.getId() != null));

        // Create new meta-data to update.
        // If file does not exist then newMetadata will be used for insert
        File newMetadata;
        if (isExists)
        {
            // The clone keeps the other fields of the existing metadata, such as the ID and
            // parents, while title, mime type and date are replaced.
            newMetadata = file.clone();
            newMetadata.setTitle(srcPath);
            newMetadata.setMimeType(mimeType);
            newMetadata.setModifiedDate(new DateTime(modifiedTime));
        }
        else
        {
            newMetadata = createFile(srcPath, mimeType, modifiedTime);
        }
        // The wrapper counts the bytes read during the upload, so progress can be reported and the
        // uploaded size returned.
        final ProgressMonitorInputStream progressStream = new ProgressMonitorInputStream(srcPath, sourceStream, progress);
        final InputStreamContent mediaContent = new InputStreamContent(newMetadata.getMimeType(), progressStream);

        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final Drive.Files filesResource = client.drive.files();
            DriveRequest<File> request;
            if (isExists)
            {
                final Drive.Files.Update update = filesResource.update(file.getId(), newMetadata, mediaContent);
                // This makes Drive apply the requested modified date on update; the insert branch
                // sets no such flag.
                update.setSetModifiedDate(true);
                request = update;
            }
            else
            {
                request = filesResource.insert(newMetadata, mediaContent);
            }
            // Metadata and stream content go up in one request; an IOException from it propagates
            // after the finally block has given back the client.
            final File copied = request.execute();
            if (copied == null)
            {
                LOG.warn("GD API returns null on " + (isExists ? "updated" : "created") + " file: " + newMetadata);
                throw new IOException("Cannot upload file " + srcPath);
            }
    
            if (LOG.isInfoEnabled())
            {
                LOG.info(
                        (isExists ? "Replace" : "Create") + " file " + copied.getTitle()
                        + ", ID=" + copied.getId() 
                        + ", mimeType=" + copied.getMimeType()
                        + ", date=" + copied.getModifiedDate() 
                        + ", required=" + newMetadata.getModifiedDate()
                        );
            }
            // Update local file object
            this.file = copied;
            // A failure in endOutput is only logged, so a finished upload still returns its byte
            // count.
            try
            {
                endOutput();
            }
            catch (final Exception ex)
            {
                LOG.warn("Cannot finish output", ex);
            }
            return progressStream.getTotalBytes();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    /**
     * Builds metadata for an insert: title, mime type (defaulting to application/octet-stream),
     * modified date, and a single parent reference unless this is the root. An empty srcPath
     * throws IllegalArgumentException.
     */
    private File createFile(final String srcPath, final String mimeType, final long modifiedTime)
            throws IOException
    {
        if (StringUtil.isEmpty(srcPath))
        {
            throw new IllegalArgumentException("No display name");
        }
        String realMimeType = mimeType;
        if (StringUtil.isEmpty(realMimeType))
        {
            LOG.warn("Unknown mime type when create: " + srcPath);
            realMimeType = "application/octet-stream";
        }
        final File result = new File();
        result.setTitle(srcPath);
        result.setMimeType(realMimeType);
        if (modifiedTime == 0)
        {
            LOG.warn("No valid date defined for: " + srcPath);
        }
        // A time of 0 is still sent and becomes the epoch, after the warning above.
        result.setModifiedDate(new DateTime(modifiedTime));

        // Set/Update parent
        final List<ParentReference> parentsFile = new LinkedList<ParentReference>();
        // The root has an empty parent list. If Drive does not find the parent it is UNKNOWN, and
        // its ID is null.
        if (!isRoot())
        {
            final GoogleFileObject parentFile = (GoogleFileObject) getParent();
            // The parent's ID comes from its own metadata, which is fetched here if it was not
            // resolved yet.
            parentFile.resolveFile();
            parentsFile.add(new ParentReference().setId(parentFile.file.getId()));
        }
        result.setParents(parentsFile);
        return result;
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            // The base name becomes the title, and the time 0L means createFile logs its
            // missing-date warning for each folder created this way.
            final File fileMeta = createFile(getName().getBaseName(), MIME_TYPE_FOLDER, 0L);
            // Location is set with parent ID
            this.file = client.drive.files().insert(fileMeta).execute();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @Override
    protected void doDelete() throws Exception
    {
        // Resolving first lets getIDForRequest return the Drive ID instead of falling back to the
        // base name.
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final FileSystemOptions options = getFS().getFileSystemOptions();
            DriveRequest<?> request;
            // The deleteInTrash option selects between moving the file to the trash and deleting
            // it permanently.
            if (GoogleFileSystemConfigBuilder.getInstance().getDeleteInTrash(options))
            {
                // Move to trash
                request = client.drive.files().trash(getIDForRequest());
            }
            else
            {
                // Direct delete
                request = client.drive.files().delete(getIDForRequest());
            }
            request.execute();
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    /**
     * Nothing is released on detach: metadata stays cached in file, and clients are borrowed only
     * per call.
     */
    @Override
    protected void doDetach() throws Exception 
    {
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        resolveFile();
        // Note that folders and Google Doc files don't have a size!
        final String mimeType = file.getMimeType();
        // Folders and the unknown mime type report size 0 before any size field is read.
        if (mimeType.equals(MIME_TYPE_FOLDER) || mimeType.equals(MIME_TYPE_UNKNOWN))
        {
            return 0L;
        }
        Long size;
        // Google Apps documents have no file size, so the storage quota they use stands in for it;
        // for example, a document whose quota is 0 or missing yields -1.
        if (mimeType.startsWith(MIME_TYPE_GOOGLE_APPS))
        {
            // Get user occupied size of file
            size = file.getQuotaBytesUsed();
            if ((size == null) || (size <= 0))
            {
                // Do not know the real size
                return -1L;
            }
        }
        else
        {
            size = file.getFileSize();
        }
        if (size == null)
        {
            LOG.warn("No size for " + this);
            return -1L;
        }

        if (LOG.isInfoEnabled())
        {
            LOG.info("Size of file: " + this + " mimeType=" + mimeType + ": " + size);
        }
        return size;
    }

    /**
     * Picks the direct download URL, or else the export link for the format in MIME_TYPE_MAP. The
     * client is given back on each failure path shown here; on success, WrappedInputStream owns it
     * until the stream is closed.
     */
    @Override
    protected InputStream doGetInputStream() throws Exception
    {
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();

        // Get download URL from resolved file
        String downloadURL = file.getDownloadUrl();
        if (StringUtil.isEmpty(downloadURL))
        {
            final Map<String, String> exportUrls = file.getExportLinks();
            if ((exportUrls != null) && !exportUrls.isEmpty())
            {
                // Only Google Apps types listed in MIME_TYPE_MAP are exported; any other type
                // without a direct URL ends in the IOException below.
                final GoogleMimeType gMT = MIME_TYPE_MAP.get(file.getMimeType());
                if (gMT != null)
                {
                    // Select download url for the expected mime type
                    downloadURL = exportUrls.get(gMT.exportMime);
                    if (downloadURL != null)
                    {
                        if (LOG.isInfoEnabled())
                        {
                            LOG.info("Use export download url " + downloadURL + " for mime " + gMT + " for " + this);
                        }
                    }
                }
            }
            if (StringUtil.isEmpty(downloadURL))
            {
                // The client is given back before throwing, since no stream will own it.
                getFS().putClient(client);
                throw new IOException("No URL to download " + this);
            }
        }
        else if (LOG.isInfoEnabled())
        {
            LOG.info("Use direct download url " + downloadURL + " for " + this);
        }

        final GenericUrl gurl = new GenericUrl(downloadURL);
        final HttpResponse resp;
        try
        {
            final HttpRequest req = client.drive.getRequestFactory().buildGetRequest(gurl);
            resp = req.execute();
        }
        catch (final IOException ex)
        {
            // If this request fails, the borrowed client is returned here.
            getFS().putClient(client);
            throw ex;
        }
        // The response body is streamed as it is read, and the borrowed client travels with the
        // stream.
        return new WrappedInputStream(client, resp.getContent());
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        resolveFile();
        // Drive's modified date is turned into milliseconds; a missing date gives 0.
        final DateTime lastMTime = file.getModifiedDate();
        if (lastMTime == null)
        {
            LOG.warn("Cannot determine date of " + this);
            return 0L;
        }
        else
        {
            return lastMTime.getValue();
        }
    }

    @Override
    protected OutputStream doGetOutputStream(final boolean append)
            throws Exception
    {
        throw new IOException("doGetOutputStream not implemented");
    }

    @Override
    protected RandomAccessContent doGetRandomAccessContent(
            final RandomAccessMode mode) throws Exception
    {
        return new GoogleRandomAccessContent(this, mode);
    }

    @Override
    protected FileType doGetType() throws Exception 
    {
        // An UNKNOWN result is reported as IMAGINARY, the folder mime type as FOLDER, and anything
        // else, including Google Apps documents, as FILE.
        resolveFile();
        if (file == UNKNOWN)
        {
            return FileType.IMAGINARY;
        }
        else if (file.getMimeType().equals(MIME_TYPE_FOLDER))
        {
            return FileType.FOLDER;
        }
        else
        {
            return FileType.FILE;
        }
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        // Names are taken from the resolved children
        final FileObject[] children = doListChildrenResolved();
        // The names come from the child FileNames that resolveList builds from encoded Drive IDs,
        // not from titles.
        final String[] result = new String[children.length];
        for (int i = 0; i < children.length; ++i)
        {
            result[i] = String.valueOf(children[i].getName());
        }
        return result;
    }

    @Override
    protected FileObject[] doListChildrenResolved()
            throws Exception
    {
        // The served AbstractFileObject passes no monitor, so the listing cannot be cancelled
        final IProgressMonitor monitor = null;
        resolveFile();
        final Map<String, FileObject> result = new LinkedHashMap<String, FileObject>();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final Drive.Files.List list = client.drive.files().list();
            // The query selects children of this folder by its Drive ID (or "root") and leaves out
            // trashed items.
            list.setQ("'" + getIDForRequest() + "' in parents AND trashed=false");
            // Use smaller pages when the listing can be cancelled
            list.setMaxResults(monitor == null ? 1000 : 300);
            // Pages are fetched until Drive returns no next-page token; results collect in one map
            // keyed by title, so titles are checked against earlier pages too.
            while (true)
            {
                final FileList flist = list.execute();
                resolveList(flist.getItems(), result);
                final String pageToken = flist.getNextPageToken();
                if ((pageToken == null) || pageToken.isEmpty())
                {
                    break;
                }

                if ((monitor != null) && monitor.isCanceled())
                {
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Cancelled list of " + this);
                    }
                    throw new InterruptedIOException();
                }
                // Continue for next part of the list
                list.setPageToken(pageToken);
            }
        }
        finally
        {
            getFS().putClient(client);
        }
        // LinkedHashMap keeps insertion order, so children come back in Drive's listing order.
        return result.values().toArray(new FileObject[result.size()]);
    }

    @Override
    protected void doRename(final FileObject newName) throws Exception
    {
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final File fileRename = new File();
            fileRename.setTitle(newName.getName().getBaseName());
            // Only the title is patched, and setFields limits the response to the title. The
            // cached metadata is updated, and that same File is handed to the target object so
            // both refer to the same Drive ID.
            final Drive.Files.Patch request = client.drive.files().patch(file.getId(), fileRename);
            request.setFields("title");
            final File resultFile = request.execute();
            file.setTitle(resultFile.getTitle());
            ((GoogleFileObject) newName).file = file;
        }
        finally
        {
            getFS().putClient(client);
        }
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime) throws Exception
    {
        resolveFile();
        final GoogleClientWrapper client = getFS().getClient();
        try
        {
            final File updated = new File();
            updated.setModifiedDate(new DateTime(modtime));
            final String id = file.getId();
            final Drive.Files.Patch request = client.drive.files().patch(id, updated);
            // Without this flag Drive ignores the modified date in the body
            request.setSetModifiedDate(true);
            // Only modifiedDate is requested back, and it is copied into the cached metadata; the
            // method returns true once the patch succeeds, while failures propagate.
            request.setFields("modifiedDate");
            final File result = request.execute();
            file.setModifiedDate(result.getModifiedDate());
        }
        finally
        {
            getFS().putClient(client);
        }
        return true;
    }

    /**
     * Does not call resolveFile, so it uses whatever metadata is held. For example, a spreadsheet
     * titled "Budget" shows as "Budget.xlsx". Without metadata or a title, the request ID is used
     * instead.
     */
    @Override
    public String getDisplayName()
    {
        String result = null;
        if (file != null)
        {
            result = file.getTitle();
            final GoogleMimeType gMT = MIME_TYPE_MAP.get(file.getMimeType());
            if (gMT != null)
            {
                // Add extension of the export format
                result = gMT.appendExtension(result);
            }
        }
        if (result == null)
        {
            LOG.warn("Cannot find name of " + this);
            result = getIDForRequest();
        }
        return result;
    }

    private GoogleFileSystem getFS()
    {
        return (GoogleFileSystem) getFileSystem();
    }

    /**
     * The fallback uses the base name; for objects created by resolveList, that name was built
     * from the Drive ID.
     */
    private String getIDForRequest()
    {
        // 'root' is the special ID of the root folder
        if (isRoot())
        {
            return "root";
        }
        if ((file == null) || (file.getId() == null))
        {
            LOG.warn("File is not resolved: " + this);
            // Fall back to the name
            return getName().getBaseName();
        }
        else
        {
            return file.getId();
        }
    }

    /**
     * Relies on the constructor having normalised relPath to start with '/'.
     */
    private boolean isRoot()
    {
        return (relPath.equals("/"));
    }

    /**
     * Returns the export type for Google Apps files. Returns null for folders and for files that
     * Drive does not find.
     */
    public String mimeType()
            throws IOException
    {
        // For example, a Google document reports the .docx export mime type, while an uploaded PDF
        // reports Drive's own mime type unchanged.
        resolveFile();
        if ((file == null) || (file == UNKNOWN) || file.getMimeType().equals(MIME_TYPE_FOLDER))
        {
            // No mime type for folders, root and non-existing files
            return null;
        }
        final GoogleMimeType gMT = MIME_TYPE_MAP.get(file.getMimeType());
        return gMT != null ? gMT.exportMime : file.getMimeType();
    }

    @Override
    protected void onChange() throws IOException 
    {
        // getType can reach doGetType and so resolveFile. An imaginary file is reset to UNKNOWN;
        // otherwise resolveFile fetches only if no metadata is held.
        if (getType().equals(FileType.IMAGINARY))
        {
            // if file is inaccessible, it is likely to be deleted
            if (LOG.isInfoEnabled())
            {
                LOG.info("OnChange for missing file: " + this);
            }
            file = UNKNOWN;
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("OnChange for existing file: " + this);
            }
            resolveFile();
        }
    }

    @Override
    public void refresh() throws FileSystemException 
    {
        // no refresh in refresh()
        if (!inRefresh)
        {
            try
            {
                inRefresh = true;
                super.refresh();
            }
            finally
            {
                inRefresh = false;
            }
        }
    }

    /**
     * Fetches metadata at most once, while file is null. A file Drive does not find (404) is
     * cached as UNKNOWN; any other I/O error, such as a network failure, is thrown.
     */
    private void resolveFile() 
            throws IOException 
    {
        if (file == null)
        {
            // For a non-root object with no metadata, this is the base name rather than a Drive
            // ID.
            String id = getIDForRequest();
            final GoogleClientWrapper client = getFS().getClient();
            try
            {
                file = client.drive.files().get(id).execute();
                // A null result is rethrown below, since it is not an HttpResponseException. file
                // stays null, so the next call tries again.
                if (file == null)
                {
                    throw new IOException("Null returned on execute");
                }
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Resolve file: " + this);
                }
            }
            catch (final IOException ex)
            {
                // Only a file Drive does not find is taken as missing; other errors are thrown, and
                // the next call tries again.
                if (!(ex instanceof HttpResponseException) || ((HttpResponseException) ex).getStatusCode() != 404)
                {
                    throw ex;
                }
                LOG.warn("Cannot resolve " + this + ": ", ex);
                // Once UNKNOWN is cached, file is no longer null, so later calls make no request.
                file = UNKNOWN;
            }
            finally
            {
                getFS().putClient(client);
            }
        }
    }

    private final void resolveList(final List<File> flist, final Map<String, FileObject> queue) 
            throws FileSystemException
    {
        // Files with duplicated titles are skipped
        final FileSystemManager mgr = getFS().getFileSystemManager();
        for (final File item : flist)
        {
            // Create GoogleFileObject for child untouched 
            final FileName name = mgr.resolveName(this.getName(), UriParser.encode(item.getId()), NameScope.CHILD);
            final GoogleFileObject itemFile = (GoogleFileObject) getFS().resolveFile(name);
            // Set meta for GoogleFileObject
            itemFile.file = item;
            if (!queue.containsKey(item.getTitle()))
            {
                queue.put(item.getTitle(), itemFile);
            }
            else
            {
                // The first file with this title is kept
                LOG.warn("Duplicated file which will not be used: " + item.getTitle() + " [" + item.getId() + "]");
            }
        }        
    }

    @Override
    public String toString()
    {
        // Reads only cached metadata, so logging never triggers a Drive call; output looks like
        // "/a/b (Title [ID])" or "/a/b (No file)".
        return relPath 
                + (file != null ? " (" + file.getTitle() + " [" + file.getId() + "])" : " (No file)");
    }

    /**
     * Links mime type to be downloadable to extension for downloaded file.
     */
    private static final class GoogleMimeType
    {
        /** Export mime type for file. */
        public final String exportMime;
        /** Extension starting with dot. */
        public final String extension;

        private GoogleMimeType(final String exportMime, final String extension)
        {
            super();
            this.exportMime = exportMime;
            this.extension = extension;
        }

        /**
         * The check is case-sensitive: "Report" becomes "Report.docx" and "Report.docx" stays as
         * it is, but "Report.DOCX" becomes "Report.DOCX.docx".
         */
        private String appendExtension(final String fileName)
        {
            // Append the extension only when it is missing
            return fileName.endsWith(extension) ? fileName : fileName + extension;
        }

        @Override
        public String toString()
        {
            return "mime='" + exportMime + ", extension=" + extension;
        }
    }

    /**
     * Owns the client borrowed by doGetInputStream until the stream is closed.
     */
    private class WrappedInputStream extends MonitorInputStream 
    {
        private GoogleClientWrapper client = null;

        public WrappedInputStream(final GoogleClientWrapper client, final InputStream in)
        {
            super(in);
            if (LOG.isInfoEnabled())
            {
                LOG.info("Create stream for: " + GoogleFileObject.this);
            }
            this.client = client;
        }

        @Override
        protected void onClose() throws IOException
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("Close stream for: " + GoogleFileObject.this);
            }
            // Already closed?
            if (client != null)
            {
                getFS().putClient(client);
                client = null;
            }
        }
    }
}
