/*
 * Runs App end to end against an SFTP server from Servers.startSftp and checks what it prints to
 * standard output. One test passes a folder URI, user and password as arguments. The other passes
 * none and drives the chooser through SheetDriver: it picks a UTF-16 file, checks that the next
 * chooser shows that choice again, then cancels. printedBy swaps System.out, runs App, and always
 * restores the stream and stops the server.
 */
package com.garmedor;

import static org.junit.Assert.*;

import com.garmedor.vfs.internal.Servers;
import com.garmedor.vfs.internal.ui.dialogs.SheetDriver;
import com.garmedor.vfs.internal.ui.dialogs.UserPwdAuthComposite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.eclipse.swt.widgets.Combo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start: App with an sftp:// URI, or with the chooser until Cancel, against a local SSH server. */
public class AppTest
{
    /**
     * A fresh folder for each test, used as the server's home root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsSftpFolder() throws Exception
    {
        // The real path is used because the same absolute path goes into the URI and into the
        // expected output.
        Path homes = tmp.newFolder("home").toPath().toRealPath();
        Files.write(Files.createDirectories(homes.resolve("u/dir")).resolve("hello.txt"), "hi".getBytes());
        SshServer sshd = Servers.startSftp(homes, null);
        String printed = printedBy(sshd, "sftp://127.0.0.1:" + sshd.getPort() + homes + "/u/dir", "u", "pw");
        assertTrue(printed, printed.startsWith("Folder sftp://127.0.0.1:" + sshd.getPort() + homes + "/u/dir"));
        // (?s) lets .* cross newlines; the entry line must show the name, then spaces and the size
        // 2 for the two bytes of "hi".
        assertTrue(printed, printed.matches("(?s).*\nhello.txt +2 .*"));
    }

    @Test
    public void choosesUntilCancelAndOffersTheLastChoiceAsRecent() throws Exception
    {
        Path homes = tmp.newFolder("home").toPath().toRealPath();
        Path file = Files.createDirectories(homes.resolve("u")).resolve("utf16.txt");
        // The é is there to check that the chosen encoding, not a default, decodes the first line.
        Files.write(file, "h\u00e9llo\nsecond\n".getBytes(StandardCharsets.UTF_16));
        SshServer sshd = Servers.startSftp(homes, null);
        String uri = "sftp://127.0.0.1:" + sshd.getPort() + file;
        SheetDriver d = new SheetDriver();
        d.whenShown(x -> {
            x.page("SFTP");
            // Text fields are addressed by index: host, port, path, user, password.
            x.type(0, "127.0.0.1");
            x.type(1, String.valueOf(sshd.getPort()));
            x.type(2, file.toString());
            x.type(3, "u");
            x.type(4, "pw");
            // The second combo of the auth composite is the encoding; the first, checked in the
            // next chooser, holds the recent URI.
            Combo encoding = x.find(x.composite(UserPwdAuthComposite.class), Combo.class, null).get(1);
            encoding.select(encoding.indexOf("UTF-16"));
            x.press("OK");
            x.whenShown(y -> {
                assertEquals(uri, y.find(y.composite(UserPwdAuthComposite.class), Combo.class, null).get(0).getText());
                assertEquals("u", y.text(3));
                assertEquals("pw", y.text(4));
                assertEquals("UTF-16", y.find(y.composite(UserPwdAuthComposite.class), Combo.class, null).get(1).getText());
                y.press("Cancel");
            });
        });
        String printed = printedBy(sshd);
        d.rethrow();
        assertTrue(printed, printed.startsWith("File " + uri + "\nEncoding: UTF-16\n"));
        // After Cancel the run ends with the message that nothing was chosen.
        assertTrue(printed, printed.endsWith("First line: h\u00e9llo\nNothing was chosen.\n"));
    }

    /** Runs App with the arguments, expecting exit code 0, and gives what it printed; stops the server after. */
    private static String printedBy(SshServer sshd, String... args) throws Exception
    {
        // Kept so the stream can be restored whatever App does.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            // Autoflush pushes each println into the buffer.
            System.setOut(new PrintStream(buf, true));
            assertEquals(0, App.run(args));
        }
        finally
        {
            System.setOut(out);
            // stop(true) stops at once; in finally, a failing run still frees the server.
            sshd.stop(true);
        }
        // Decoded with the platform default charset, which the PrintStream also used.
        return buf.toString();
    }
}
