package org.apache.commons.vfs2.provider;

/**
 * A file object addressed by an id, whose display name differs from its base name.
 */
public interface IFileObjectWithId
{
    /**
     * @return The name to show to the user instead of the id based base name.
     */
    String getDisplayName();
}
