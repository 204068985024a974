/*
 * Creates Dropbox file systems for dropbox: URIs. doCreateFileSystem reads the access token from
 * the options, builds one DbxClient for it and checks it with an account-info call before handing
 * the client to a new DropboxFileSystem. CAPS is the capability set reported by both the provider
 * and the file system.
 */
package org.apache.commons.vfs2.provider.dropbox;

import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.local.GenericFileNameParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dropbox file provider (Dropbox API v1 through dropbox-core-sdk).
 */
public final class DropboxFileProvider extends AbstractOriginatingFileProvider
{
    private static final Logger LOG = LoggerFactory.getLogger(DropboxFileProvider.class);

    /**
     * Shared with DropboxFileSystem.addCapabilities so both report the same set; wrapped
     * unmodifiable so callers cannot change it.
     */
    static final Collection<Capability> CAPS = Collections.unmodifiableCollection(Arrays.asList(
            Capability.CREATE,
            Capability.DELETE,
            Capability.GET_LAST_MODIFIED,
            Capability.GET_TYPE,
            Capability.LIST_CHILDREN,
            Capability.READ_CONTENT,
            Capability.RENAME,
            Capability.URI,
            Capability.WRITE_CONTENT));

    public DropboxFileProvider()
    {
        super();
        // Host-less URIs: dropbox:///path
        setFileNameParser(GenericFileNameParser.getInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(final FileName name, final FileSystemOptions options)
            throws FileSystemException
    {
        // Null options, an unset token and an empty token all end in the same no-access-token
        // error, before any request is made.
        final String token = options == null ? null : DropboxFileSystemConfigBuilder.getInstance().getAccessToken(options);
        if (token == null || token.isEmpty())
        {
            throw new FileSystemException("vfs.provider.dropbox/no-access-token");
        }
        // The request config carries the client identifier and the default locale, and the token
        // authenticates every call.
        final DbxClient client = new DbxClient(new DbxRequestConfig("vfs", Locale.getDefault().toString()), token);
        try
        {
            // Fails early on a bad or revoked token.
            final DbxAccountInfo info = client.getAccountInfo();
            LOG.info("Dropbox account " + info.displayName);
        }
        catch (final DbxException ex)
        {
            // Any API failure, including a rejected token, becomes a connect error naming the URI.
            throw new FileSystemException("vfs.provider/connect.error", ex, name);
        }
        return new DropboxFileSystem(name, options, client);
    }

    @Override
    public Collection<Capability> getCapabilities()
    {
        return CAPS;
    }

    @Override
    public FileSystemConfigBuilder getConfigBuilder()
    {
        return DropboxFileSystemConfigBuilder.getInstance();
    }
}
