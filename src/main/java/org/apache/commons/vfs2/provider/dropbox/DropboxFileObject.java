/*
 * Maps one Dropbox path onto the commons-vfs file object contract through the DbxClient shared by
 * its file system. doAttach caches the metadata entry that doGetType, doGetContentSize and
 * doGetLastModifiedTime read; onChange fetches it again and doDetach drops it. Reads stream the
 * download body, while writes buffer everything in memory and upload it in one request when the
 * stream closes.
 */
package org.apache.commons.vfs2.provider.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Dropbox file or folder; its metadata is fetched on attach and after each change.
 */
public final class DropboxFileObject extends AbstractFileObject<DropboxFileSystem>
{
    private static final Logger LOG = LoggerFactory.getLogger(DropboxFileObject.class);

    /** The metadata, or null when the file does not exist. */
    private DbxEntry entry;

    public DropboxFileObject(final AbstractFileName name, final DropboxFileSystem fs)
    {
        super(name, fs);
    }

    /**
     * @return The Dropbox path, "/" for the root.
     */
    private String path() throws FileSystemException
    {
        // Decoded, so names with spaces reach the API as plain text rather than escaped.
        return getName().getPathDecoded();
    }

    private DbxClient client()
    {
        return getAbstractFileSystem().getClient();
    }

    @Override
    protected void doAttach() throws Exception
    {
        // A missing path leaves entry null, which doGetType reports as IMAGINARY.
        entry = client().getMetadata(path());
    }

    @Override
    protected void doDetach()
    {
        entry = null;
    }

    @Override
    protected void onChange() throws Exception
    {
        // Fetches the metadata again after a change, so type and size follow the server.
        doAttach();
    }

    @Override
    protected FileType doGetType()
    {
        if (entry == null)
        {
            return FileType.IMAGINARY;
        }
        return entry.isFolder() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    protected long doGetContentSize()
    {
        // Reached for FILE types only, so entry is a file entry here.
        return entry.asFile().numBytes;
    }

    @Override
    protected long doGetLastModifiedTime()
    {
        // Folders report 0, since only file entries carry a modification time.
        return entry.isFile() ? entry.asFile().lastModified.getTime() : 0L;
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        // Uses a separate listing call rather than the cached entry; a null result is passed on as
        // null.
        final DbxEntry.WithChildren list = client().getMetadataWithChildren(path());
        if (list == null)
        {
            return null;
        }
        final List<DbxEntry> children = list.children;
        final String[] names = new String[children.size()];
        for (int i = 0; i < names.length; i++)
        {
            // Encoded, so a child such as "some folder" resolves back to the same decoded path.
            names[i] = UriParser.encode(children.get(i).name);
        }
        return names;
    }

    @Override
    protected InputStream doGetInputStream() throws Exception
    {
        final DbxClient.Downloader downloader = client().startGetFile(path(), null);
        if (downloader == null)
        {
            // No downloader means no file at the path.
            throw new FileNotFoundException(path());
        }
        return new FilterInputStream(downloader.body)
        {
            @Override
            public void close()
            {
                // Closes the downloader itself rather than only its body stream.
                downloader.close();
            }
        };
    }

    @Override
    protected OutputStream doGetOutputStream(final boolean append) throws Exception
    {
        // The content is buffered and uploaded in one request on close.
        return new ByteArrayOutputStream()
        {
            // Keeps a second close from uploading again.
            private boolean closed;

            @Override
            public void close() throws IOException
            {
                if (closed)
                {
                    return;
                }
                closed = true;
                try
                {
                    // force() replaces any file already at the path; size() and count are both the
                    // number of bytes written, for example 5 for "hello".
                    client().uploadFile(path(), DbxWriteMode.force(), size(), new ByteArrayInputStream(buf, 0, count));
                }
                catch (final DbxException ex)
                {
                    // close may throw only IOException, so the SDK error is wrapped with the file
                    // name.
                    throw new IOException("Cannot upload " + getName(), ex);
                }
                LOG.debug("Uploaded {} bytes to {}", count, getName());
            }
        };
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        client().createFolder(path());
    }

    @Override
    protected void doDelete() throws Exception
    {
        client().delete(path());
    }

    @Override
    protected void doRename(final FileObject newFile) throws Exception
    {
        // The target path is taken decoded from the destination's name, the same way path() gives
        // the source.
        client().move(path(), newFile.getName().getPathDecoded());
    }
}
