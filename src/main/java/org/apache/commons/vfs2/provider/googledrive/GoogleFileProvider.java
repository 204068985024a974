/*
 * Registers the Drive provider with VFS. It installs the shared name parser, declares the fixed
 * capability set, and exposes GoogleFileSystemConfigBuilder for options. For each new root it
 * builds one GoogleClientWrapper from the options and passes it to a new GoogleFileSystem. Since
 * the wrapper authenticates in its constructor, missing or unusable tokens make file system
 * creation fail.
 */
package org.apache.commons.vfs2.provider.googledrive;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;

/**
 * Google drive file provider.
 */
public final class GoogleFileProvider extends AbstractOriginatingFileProvider
{
    /**
     * The capability set does not include APPEND_CONTENT; random access reads by re-reading the content.
     */
    final static Collection<Capability> CAPS = Collections.unmodifiableCollection(Arrays.asList(
            Capability.CREATE,
            Capability.DELETE,
            Capability.GET_LAST_MODIFIED,
            Capability.GET_TYPE,
            Capability.LIST_CHILDREN,
            Capability.RANDOM_ACCESS_READ,
            Capability.READ_CONTENT,
            Capability.RENAME,
            Capability.SET_LAST_MODIFIED_FILE,
            Capability.SET_LAST_MODIFIED_FOLDER,
            Capability.URI,
            Capability.WRITE_CONTENT));

    /**
     * Creates a new instance of GoogleFileProvider
     */
    public GoogleFileProvider() 
    {
        super();
        setFileNameParser(GoogleFileNameParser.getInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(final FileName name, FileSystemOptions fileSystemOptions)
            throws FileSystemException 
    {
        // Null options are replaced by empty ones; with no tokens set, the wrapper below then
        // throws its no-token FileSystemException.
        if (fileSystemOptions == null)
        {
            fileSystemOptions = new FileSystemOptions();
        }

        final GoogleClientWrapper client = new GoogleClientWrapper(name, fileSystemOptions);

        return new GoogleFileSystem(name, fileSystemOptions, client);
    }

    @Override
    public Collection<Capability> getCapabilities()
    {
        // Returns the shared unmodifiable CAPS, so callers cannot change the provider's
        // capabilities.
        return CAPS;
    }

    @Override
    public FileSystemConfigBuilder getConfigBuilder() 
    {
        return GoogleFileSystemConfigBuilder.getInstance();
    }
}
