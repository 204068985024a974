/*
 * Runs SFTP operations through VfsResourceFactory against the MINA SSHD server from
 * Servers.startSftp, started once per class with password login for "u" and the RSA key generated
 * in start(). Users' folders sit under base/home; home is base/home/u, the server's default dir
 * for "u" and the folder the tests check on disk, and root is the bare server URI. dir() resolves
 * that folder either as the user dir (USER_DIR_IS_ROOT) or by its absolute path, and child()
 * resolves names under it, so checks can run in both modes. Tests share home, the server and the
 * saved secure preferences.
 */
package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.Servers.info;
import static org.junit.Assert.*;

import com.deltopia.io.FileInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.vfs.util.UriUtil;
import com.garmedor.UriInfo;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.sshd.server.SshServer;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SFTP jobs through the factory as the host calls it, against MINA SSHD on loopback. */
public class SftpJobsTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SshServer sshd;

    private static Path home;

    private static String root;

    @BeforeClass
    public static void start() throws Exception
    {
        // toRealPath removes symbolic links from the temp path, so home.toString() in dir(false)
        // is a real absolute path on the server's native file system.
        Path base = tmp.getRoot().toPath().toRealPath();
        // The private key is written encrypted with passphrase "secret", which
        // savedPasswordAndKeyWithPassphrase saves; id.pub becomes the server's authorized keys.
        KeyPair kp = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        kp.writePrivateKey(base.resolve("id").toString(), "secret".getBytes());
        kp.writePublicKey(base.resolve("id.pub").toString(), "test");
        // usersHome is base/home, so the host key file lands in base beside it.
        sshd = Servers.startSftp(Files.createDirectories(base.resolve("home")), base.resolve("id.pub"));
        // u's folder only has to exist before the first login, not before the server starts.
        home = Files.createDirectories(base.resolve("home/u"));
        root = "sftp://127.0.0.1:" + sshd.getPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        sshd.stop(true);
    }

    private static IFile dir(boolean userDirRoot) throws Exception
    {
        // home.toString() starts with "/" and root ends with one, so substring(1) avoids "//"; for
        // home "/tmp/j/home/u" this gives root + "tmp/j/home/u/".
        String uri = userDirRoot ? root : root + home.toString().substring(1) + "/";
        UriInfo info = info(uri, FileType.FOLDER, UriInfoKey.USERNAME, "u", UriInfoKey.PASSWORD, "pw",
                UriInfoKey.USER_DIR_IS_ROOT, userDirRoot);
        // Checks that the factory sees a folder before resolving it.
        assertTrue(new VfsResourceFactory().createResource(info, false, true).isFolder());
        return new VfsResourceFactory().resolveFile(info);
    }

    private static IFile child(IFile dir, String name) throws Exception
    {
        // Names may hold "/", as "d/e.txt" below shows, and resolve relative to dir.
        return dir.resolveFile(name, dir, false);
    }

    @Test
    public void listReadWriteAndChange() throws Exception
    {
        Path a = Files.write(home.resolve("a.txt"), "hello".getBytes());
        Files.setPosixFilePermissions(a, PosixFilePermissions.fromString("rw-r-----"));
        // 1_500_000_000_000 ms is a whole number of seconds, so it survives a transfer in second
        // precision.
        Files.setLastModifiedTime(a, java.nio.file.attribute.FileTime.fromMillis(1_500_000_000_000L));
        IFile dir = dir(true);
        IFile listed = null;
        // Other tests add files to home, so a.txt is picked by name.
        for (IFile f : dir.listFiles(0, new NullProgressMonitor()))
            if (f.getName().equals("a.txt"))
                listed = f;
        assertEquals(5, listed.size());
        assertEquals(1_500_000_000_000L, listed.getLastModifiedTime());
        // The mask expected for mode rw-r----- as set above.
        assertEquals(0x10000 | 0x20000 | 0x80000, listed.getAttributes());
        assertEquals("hello", IOUtils.toString(listed.createInputStream(false), StandardCharsets.UTF_8));
        // The server uses the native file system, so owner and group must be the uid and gid the
        // local file system reports.
        assertEquals(Files.getAttribute(a, "unix:uid"), listed.getOwner().id());
        assertEquals(Files.getAttribute(a, "unix:gid"), listed.getGroup().id());

        IFile b = child(dir, "b.txt");
        try (OutputStream out = b.createOutputStream(false))
        {
            out.write("written".getBytes());
        }
        assertEquals("written", new String(Files.readAllBytes(home.resolve("b.txt"))));
        ((VfsFile) b).copyFrom(new ByteArrayInputStream("copied".getBytes()), "x", "b.txt", 6, null);
        assertEquals("copied", new String(Files.readAllBytes(home.resolve("b.txt"))));
        // Another whole-second value, read back in milliseconds from disk.
        b.setLastModifiedTime(1_400_000_000_000L);
        assertEquals(1_400_000_000_000L, Files.getLastModifiedTime(home.resolve("b.txt")).toMillis());

        child(dir, "d").mkdir();
        IFile e = child(dir, "d/e.txt");
        e.createNewFile();
        assertTrue(Files.isRegularFile(home.resolve("d/e.txt")));
        e.renameTo("f.txt", Map.of(UriInfoKey.USERNAME, "u", UriInfoKey.USER_DIR_IS_ROOT, true), true);
        assertTrue(Files.exists(home.resolve("d/f.txt")));
        // renameTo updates the same IFile, so it reports the new name.
        assertEquals("f.txt", e.getName());
        // d still holds f.txt, so delete must remove a non-empty folder.
        assertTrue(child(dir, "d").delete());
        assertFalse(Files.exists(home.resolve("d")));
    }

    /** The mode and time written by setFileInfo read back the same: toSftpPermissions and fromSftpAttributes are inverse. */
    @Test
    public void attributeMappingRoundTrip() throws Exception
    {
        Files.write(home.resolve("m.txt"), new byte[0]);
        IFile m = child(dir(true), "m.txt");
        // The second value sets all nine bits from 0x10000 through 0x1000000, the first only some
        // of them; each must read back unchanged.
        for (int attr : new int[] { 0x10000 | 0x20000 | 0x40000 | 0x200000 | 0x1000000, 0x1FF0000 })
        {
            m.setFileInfo(new FileInfo("m.txt", attr, 0, 1_300_000_000_000L));
            // A fresh resolution makes the values come from the server rather than from m.
            IFile again = child(dir(true), "m.txt");
            // Hex strings make a mismatch readable in the failure message.
            assertEquals(Integer.toHexString(attr), Integer.toHexString(again.getAttributes()));
            assertEquals(1_300_000_000_000L, again.getLastModifiedTime());
        }
    }

    @Test
    public void symbolicLinks() throws Exception
    {
        Files.write(home.resolve("t.txt"), "t".getBytes());
        // The link target is the relative text "t.txt".
        Files.createSymbolicLink(home.resolve("src"), Paths.get("t.txt"));
        for (boolean userDirRoot : new boolean[] { true, false })
        {
            IFile dir = dir(userDirRoot);
            IFile src = child(dir, "src");
            assertEquals("t.txt", src.readSymbolicLink());
            assertTrue(src.isSymbolicLink());
            // The name differs per mode, so the second pass does not collide with the link made in
            // the first.
            IFile link = child(dir, "link" + userDirRoot);
            link.createSymbolicLink(src);
            // The new link holds src's target text, not a path to src.
            assertEquals("t.txt", Files.readSymbolicLink(home.resolve("link" + userDirRoot)).toString());
        }
    }

    @Test
    public void savedPasswordAndKeyWithPassphrase() throws Exception
    {
        String uri = root + "a/";
        // The info below has no PASSWORD, so the check passes only if the factory finds the
        // password saved under this key.
        SecurePrefsUtil.put(UriUtil.constructUriPasswordPrefKey(uri, "u"), "pw");
        Files.createDirectories(home.resolve("a"));
        assertTrue(new VfsResourceFactory().resourceExists(info(uri, FileType.FOLDER, UriInfoKey.USERNAME, "u",
                UriInfoKey.USER_DIR_IS_ROOT, true)));

        // user k has no password: only the key, whose passphrase was saved, lets it in
        Files.write(Files.createDirectories(home.resolveSibling("k")).resolve("k.txt"), "key".getBytes());
        // The user name comes from the URI, not from a USERNAME property.
        uri = "sftp://k@127.0.0.1:" + sshd.getPort() + "/k.txt";
        SecurePrefsUtil.put(UriUtil.constructSshPassphrasePrefKey(uri, "k"), "secret");
        // home/../../id is base/id, the encrypted private key, opened with the passphrase saved
        // above.
        UriInfo info = info(uri, FileType.FILE, UriInfoKey.SSH_KEY, home.resolve("../../id").toString(),
                UriInfoKey.USER_DIR_IS_ROOT, true);
        assertEquals(FileType.FILE, new VfsResourceFactory().getResourceType(info));
        IFile k = new VfsResourceFactory().resolveFile(info);
        assertEquals("key", IOUtils.toString(k.createInputStream(false), StandardCharsets.UTF_8));
        // Renames with the same properties, so the key login is reused.
        k.renameTo("k2.txt", info.properties(), true);
        assertTrue(Files.exists(home.resolveSibling("k/k2.txt")));
    }

    /** The same server under a name that known_hosts lacks is refused. */
    @Test
    public void unknownHostKeyIsRefused() throws Exception
    {
        // A refused host key must make resourceExists return false, not throw.
        assertFalse(new VfsResourceFactory().resourceExists(info("sftp://localhost:" + sshd.getPort() + "/", FileType.FOLDER,
                UriInfoKey.USERNAME, "u", UriInfoKey.PASSWORD, "pw", UriInfoKey.USER_DIR_IS_ROOT, true)));
    }

    @Test
    public void createMakesMissingFileAndFolder() throws Exception
    {
        Map<UriInfoKey, Object> p = new HashMap<>(Map.of(UriInfoKey.USERNAME, "u", UriInfoKey.PASSWORD, "pw", UriInfoKey.USER_DIR_IS_ROOT, true));
        // Neither "new" nor n.txt exists; the factory must create the file together with its
        // missing parent.
        assertFalse(new VfsResourceFactory().createResource(new UriInfo(root + "new/n.txt", FileType.FILE, p), true, true).isFolder());
        assertTrue(new VfsResourceFactory().createResource(new UriInfo(root + "newdir", FileType.FOLDER, p), true, true).isFolder());
        assertTrue(Files.isRegularFile(home.resolve("new/n.txt")));
        assertTrue(Files.isDirectory(home.resolve("newdir")));
    }
}
