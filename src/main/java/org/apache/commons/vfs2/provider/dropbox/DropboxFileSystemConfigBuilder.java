package org.apache.commons.vfs2.provider.dropbox;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The configuration builder for Dropbox file systems.
 */
public final class DropboxFileSystemConfigBuilder extends FileSystemConfigBuilder
{
    /** The access token. */
    private static final String ACCESS_TOKEN = DropboxFileSystemConfigBuilder.class.getName() + ".ACCESS_TOKEN";

    /** Singleton instance. */
    private static final DropboxFileSystemConfigBuilder INSTANCE = new DropboxFileSystemConfigBuilder();

    /**
     * @return The singleton instance. not null.
     */
    public static DropboxFileSystemConfigBuilder getInstance()
    {
        return INSTANCE;
    }

    private DropboxFileSystemConfigBuilder()
    {
        // The prefix belongs to this builder's option names.
        super("dropbox.");
    }

    /**
     * @param options The options. not null.
     * @return The access token, or null.
     */
    public String getAccessToken(final FileSystemOptions options)
    {
        // Null when no token was set on these options.
        return (String) getParam(options, ACCESS_TOKEN);
    }

    /**
     * @param options The options. not null.
     * @param accessToken The OAuth2 access token of the account.
     */
    public void setAccessToken(final FileSystemOptions options, final String accessToken)
    {
        // The provider refuses null or empty tokens when it creates the file system.
        setParam(options, ACCESS_TOKEN, accessToken);
    }

    @Override
    protected Class<? extends FileSystem> getConfigClass()
    {
        // Options are kept per this class, so the token only applies to Dropbox file systems.
        return DropboxFileSystem.class;
    }
}
