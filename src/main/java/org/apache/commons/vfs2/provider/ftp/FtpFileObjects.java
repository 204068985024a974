package org.apache.commons.vfs2.provider.ftp;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * FTP operations missing from commons-vfs2 2.1. Each call borrows a client from the file system
 * of the given file and returns it in finally.
 */
public final class FtpFileObjects
{
    private FtpFileObjects()
    {
    }

    /**
     * Lists the parent folder and returns the entry named like the file, as FtpFileObject does.
     * The root, which has no parent, gets a plain folder entry.
     * @return The entry, or an empty entry (as FtpFileObject keeps for an unknown file) if the
     *         parent holds none with that name.
     * @throws UncheckedIOException If the parent cannot be listed.
     */
    public static FTPFile getFileInfo(final FtpFileObject file)
    {
        try
        {
            final FileName parentName = file.getName().getParent();
            // Only the root has no parent, and it is always reported as a folder.
            if (parentName == null)
            {
                final FTPFile root = new FTPFile();
                root.setType(FTPFile.DIRECTORY_TYPE);
                return root;
            }
            // Decoded, since the server lists raw names.
            final String name = UriParser.decode(file.getName().getBaseName());
            final FtpFileSystem fs = (FtpFileSystem) file.getFileSystem();
            // Path relative to the root, decoded as FtpFileObject does; null stands for the root
            final String parentPath = UriParser.decode(fs.getRootName().getRelativeName(parentName));
            final FtpClient client = fs.getClient();
            try
            {
                // The parent's relative name is "." when it is the root. Passing null then lists
                // the client's working directory.
                final FTPFile[] list = client.listFiles(".".equals(parentPath) ? null : parentPath);
                if (list != null)
                {
                    for (final FTPFile item : list)
                    {
                        // Null entries in the listing are skipped.
                        if ((item != null) && name.equals(item.getName()))
                        {
                            return item;
                        }
                    }
                }
                // Has no name and no set type, like FtpFileObject's entry for an unknown file.
                return new FTPFile();
            }
            finally
            {
                // The client goes back to the file system even when listing fails.
                fs.putClient(client);
            }
        }
        catch (final IOException ex)
        {
            // Unchecked, so the method can be called where IOException cannot be declared.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @return The target of the link, or an empty string if the file is no link.
     */
    public static String readSymbolicLink(final FtpFileObject file)
            throws IOException
    {
        final FTPFile info;
        try
        {
            info = getFileInfo(file);
        }
        catch (final UncheckedIOException ex)
        {
            // Gives callers the plain IOException again.
            throw ex.getCause();
        }
        final String link = info.getLink();
        // "" rather than null, so callers need no null check.
        return (link != null) ? link : "";
    }
}
