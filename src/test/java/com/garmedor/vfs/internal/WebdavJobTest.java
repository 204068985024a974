/*
 * Starts "rclone serve webdav" on a free loopback port over a temp folder holding a.txt, waits
 * until it accepts connections, then lists and writes through VfsResourceFactory and checks the
 * folder on disk. The test is skipped when /usr/bin/rclone is not executable, and the process is
 * destroyed in finally whether the checks pass or fail.
 */
package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.Servers.info;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.garmedor.UriInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WebDAV list and write through the factory, against "rclone serve webdav" on loopback. */
public class WebdavJobTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listAndWrite() throws Exception
    {
        assumeTrue(new File("/usr/bin/rclone").canExecute());
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("a.txt"), "dav".getBytes());
        int port;
        // Binding port 0 and closing the socket yields a port that was free at that moment, passed
        // to rclone as --addr.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // stderr is merged into stdout and both are discarded, so no unread pipe can stall rclone.
        Process rclone = new ProcessBuilder("/usr/bin/rclone", "serve", "webdav", dir.toString(), "--addr", "127.0.0.1:" + port)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try
        {
            // Polls up to 100 times at 100 ms, about 10 seconds, leaving on the first successful
            // connect; if none succeeds the checks below fail.
            for (int i = 0; i < 100; i++)
                try (Socket s = new Socket("127.0.0.1", port))
                {
                    break;
                }
                catch (java.io.IOException e)
                {
                    Thread.sleep(100);
                }
            UriInfo info = info("webdav://127.0.0.1:" + port + "/", FileType.FOLDER);
            assertTrue(new VfsResourceFactory().createResource(info, false, true).isFolder());
            IFile root = new VfsResourceFactory().resolveFile(info);
            // The folder holds only a.txt, so index 0 is it.
            IFile a = root.listFiles(0, new NullProgressMonitor())[0];
            assertEquals("a.txt", a.getName());
            // "dav" is 3 bytes.
            assertEquals(3, a.size());
            IFile b = root.resolveFile("b.txt", root, false);
            try (OutputStream out = b.createOutputStream(false))
            {
                out.write("written".getBytes());
            }
            assertEquals("written", new String(Files.readAllBytes(dir.resolve("b.txt"))));
        }
        finally
        {
            rclone.destroy();
        }
    }
}
