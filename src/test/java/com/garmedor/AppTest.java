package com.garmedor;

import static org.junit.Assert.*;

import com.garmedor.vfs.internal.Servers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start: App with an sftp:// URI lists the folder of a local SSH server. */
public class AppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsSftpFolder() throws Exception
    {
        Path homes = tmp.newFolder("home").toPath().toRealPath();
        Files.write(Files.createDirectories(homes.resolve("u/dir")).resolve("hello.txt"), "hi".getBytes());
        SshServer sshd = Servers.startSftp(homes, null);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            System.setOut(new PrintStream(buf, true));
            assertEquals(0, App.run(new String[] { "sftp://127.0.0.1:" + sshd.getPort() + homes + "/u/dir", "u", "pw" }));
        }
        finally
        {
            System.setOut(out);
            sshd.stop(true);
        }
        String printed = buf.toString();
        assertTrue(printed, printed.startsWith("Folder sftp://127.0.0.1:" + sshd.getPort() + homes + "/u/dir"));
        assertTrue(printed, printed.matches("(?s).*\nhello.txt +2 .*"));
    }
}
