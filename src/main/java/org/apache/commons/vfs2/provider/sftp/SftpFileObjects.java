package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * SFTP operations missing from commons-vfs2 2.1. Each call borrows a channel from the file system
 * of the given file and returns it in finally.
 */
public final class SftpFileObjects
{
    private SftpFileObjects()
    {
    }

    /**
     * Reads the attributes of the file without following a link, so links show as links.
     * @throws UncheckedIOException If the attributes cannot be read.
     */
    public static SftpATTRS getAttributes(final SftpFileObject file)
    {
        try
        {
            final SftpFileSystem fs = getFS(file);
            final ChannelSftp channel = fs.getChannel();
            try
            {
                // lstat, not stat, so a link reports its own attributes.
                return channel.lstat(relPath(file));
            }
            finally
            {
                // The channel is returned on every path, failures included.
                fs.putChannel(channel);
            }
        }
        catch (final SftpException ex)
        {
            // The SftpException is wrapped so the file name goes into the message.
            throw new UncheckedIOException(new IOException("Cannot read attributes of " + file, ex));
        }
        catch (final IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Creates the link linkPath (a path of this file system) pointing to targetPath, used as given.
     */
    public static void createSymbolicLink(final SftpFileObject file, final String linkPath, final String targetPath)
            throws IOException
    {
        final SftpFileSystem fs = getFS(file);
        final ChannelSftp channel = fs.getChannel();
        try
        {
            // The channel's working directory is the root, which is the user dir with userDirIsRoot
            channel.symlink(targetPath, relPath(fs.resolveFile(linkPath)));
        }
        catch (final SftpException ex)
        {
            throw new IOException("Cannot create link " + linkPath + " to " + targetPath, ex);
        }
        finally
        {
            fs.putChannel(channel);
        }
        // Done after the channel is returned, so the cached state is dropped.
        file.refresh();
    }

    /**
     * @return The target of the link.
     */
    public static String readSymbolicLink(final SftpFileObject file)
            throws IOException
    {
        final SftpFileSystem fs = getFS(file);
        final ChannelSftp channel = fs.getChannel();
        try
        {
            // The target comes back as the server stores it, possibly relative.
            return channel.readlink(relPath(file));
        }
        catch (final SftpException ex)
        {
            throw new IOException("Cannot read link " + file, ex);
        }
        finally
        {
            fs.putChannel(channel);
        }
    }

    /**
     * Sets the permission bits and the modification time; the time is sent in seconds.
     */
    public static void setAttributes(final SftpFileObject file, final long mtimeMillis, final int permissions)
            throws IOException, SftpException
    {
        final SftpFileSystem fs = getFS(file);
        final ChannelSftp channel = fs.getChannel();
        try
        {
            final String path = relPath(file);
            // The mode is set first.
            channel.chmod(permissions, path);
            // The time is set last, so the mode change cannot touch it
            channel.setMtime(path, (int) (mtimeMillis / 1000L));
        }
        finally
        {
            fs.putChannel(channel);
        }
        // The served object caches its attributes
        file.refresh();
    }

    private static SftpFileSystem getFS(final SftpFileObject file)
    {
        return (SftpFileSystem) file.getFileSystem();
    }

    /**
     * Path relative to the root, decoded as SftpFileObject does; the root itself is ".".
     */
    private static String relPath(final FileObject file)
            throws IOException
    {
        // The root gives "." because the channel's working directory is the root.
        return UriParser.decode(file.getFileSystem().getRootName().getRelativeName(file.getName()));
    }
}
