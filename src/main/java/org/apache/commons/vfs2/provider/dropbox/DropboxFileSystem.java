/*
 * Represents one authenticated Dropbox account as a commons-vfs file system whose objects are
 * DropboxFileObjects sharing a single client. The provider builds and checks the client and passes
 * it in, and getClient is package-private so only this package reaches it.
 */
package org.apache.commons.vfs2.provider.dropbox;

import com.dropbox.core.DbxClient;

import java.util.Collection;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;

/**
 * A Dropbox account as a file system; its root is the account root.
 */
public final class DropboxFileSystem extends AbstractFileSystem
{
    /** The client, built by the provider from the access token. */
    private final DbxClient client;

    protected DropboxFileSystem(final FileName rootName, final FileSystemOptions opts, final DbxClient client)
    {
        // No parent layer is passed, so this file system is not stacked on another file object.
        super(rootName, null, opts);
        this.client = client;
    }

    @Override
    protected void addCapabilities(final Collection<Capability> caps)
    {
        // Reports the provider's capability set so the two stay in step.
        caps.addAll(DropboxFileProvider.CAPS);
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException
    {
        return new DropboxFileObject(name, this);
    }

    DbxClient getClient()
    {
        return client;
    }
}
