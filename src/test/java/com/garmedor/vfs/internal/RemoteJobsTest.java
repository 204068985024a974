package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.Servers.info;
import static org.junit.Assert.*;

import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.garmedor.UriInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FTP, FTPS, HTTP and zip jobs through the factory, against servers on loopback. */
public class RemoteJobsTest
{
    /**
     * The rule creates the folder before start() and deletes it after stop(), so the keystore, zip
     * and FTP home last as long as the servers.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static FtpServer ftp;

    private static HttpServer http;

    private static Path ftpHome, zip;

    /**
     * Read from the listeners after ftp.start(), because both listeners are created with port 0.
     */
    private static int ftpPort, ftpsPort;

    @BeforeClass
    public static void start() throws Exception
    {
        ftpHome = tmp.newFolder("ftp").toPath();
        zip = tmp.getRoot().toPath().resolve("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            // The entry sits under "in/", so listing the archive root gives the single folder "in"
            // that zipLocalAndRemote opens first.
            out.putNextEntry(new ZipEntry("in/z.txt"));
            out.write("zipped".getBytes());
        }
        File ks = new File(tmp.getRoot(), "ks.p12");
        // Uses keytool from the running JDK; the store type and password must match the
        // SslConfigurationFactory settings below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-dname", "CN=localhost").inheritIO().start();
        // Waiting makes the keystore exist before createSslConfiguration reads it; a non-zero exit
        // fails the whole class in setup.
        assertEquals(0, keytool.waitFor());

        FtpServerFactory sf = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName("f");
        user.setPassword("pw");
        user.setHomeDirectory(ftpHome.toString());
        List<Authority> auths = new ArrayList<Authority>();
        // The uploads of b.txt and new/n.txt in ftpPassiveUserDirAsRoot need this write authority.
        auths.add(new WritePermission());
        user.setAuthorities(auths);
        sf.getUserManager().save(user);
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        // The "default" listener is created before the SSL settings are added to the same
        // ListenerFactory, so only the later "ftps" listener gets SSL and implicit TLS.
        sf.addListener("default", lf.createListener());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(ks);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret");
        lf.setSslConfiguration(ssl.createSslConfiguration());
        lf.setImplicitSsl(true);
        sf.addListener("ftps", lf.createListener());
        ftp = sf.createServer();
        ftp.start();
        // getListener is called on DefaultFtpServer, hence the cast; the ports are the ones the
        // system bound.
        ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
        ftpsPort = ((DefaultFtpServer) ftp).getListener("ftps").getPort();

        // A backlog of 0 lets the JDK choose its default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Any path ending in ".zip" gets the zip bytes and every other path the 10-byte "over
            // http\n", so "/h.txt" and "/r/a.zip" need no files.
            byte[] body = ex.getRequestURI().getPath().endsWith(".zip") ? Files.readAllBytes(zip) : "over http\n".getBytes();
            // For HEAD the length -1 tells the JDK server there is no body, and nothing is written
            // below.
            ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(ex.getRequestMethod()))
                ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    @AfterClass
    public static void stop()
    {
        ftp.stop();
        http.stop(0);
    }

    private static String read(IFile f) throws Exception
    {
        return IOUtils.toString(f.createInputStream(false), StandardCharsets.UTF_8);
    }

    @Test
    public void ftpPassiveUserDirAsRoot() throws Exception
    {
        Files.write(ftpHome.resolve("a.txt"), "hello".getBytes());
        UriInfo info = info("ftp://127.0.0.1:" + ftpPort + "/", FileType.FOLDER, UriInfoKey.USERNAME, "f",
                UriInfoKey.PASSWORD, "pw", UriInfoKey.PASSIVE_MODE, true, UriInfoKey.USER_DIR_IS_ROOT, true);
        assertTrue(new VfsResourceFactory().createResource(info, false, true).isFolder());
        IFile dir = new VfsResourceFactory().resolveFile(info);
        IFile[] files = dir.listFiles(0, new NullProgressMonitor());
        // The listing order is not fixed and other tests leave b.txt, s.txt and "new" in ftpHome;
        // all sort after "a.txt", so index 0 is a.txt.
        Arrays.sort(files, (x, y) -> x.getName().compareTo(y.getName()));
        assertEquals("a.txt", files[0].getName());
        // "hello" is 5 bytes.
        assertEquals(5, files[0].size());
        assertTrue(files[0].getLastModifiedTime() > 0);
        // Apache FtpServer lists "rw-------" for a writable file; it lists no links, so readSymbolicLink finds none
        assertEquals(0x10000 | 0x20000, files[0].getAttributes());
        assertEquals("", files[0].readSymbolicLink());
        assertEquals("hello", read(files[0]));
        // b.txt does not exist yet; the resolved IFile is used to create it by writing.
        IFile b = dir.resolveFile("b.txt", dir, false);
        assertEquals("", b.readSymbolicLink());
        assertTrue(b.isReadable()); // reads the info of a missing file
        try (OutputStream out = b.createOutputStream(false))
        {
            out.write("written".getBytes());
        }
        // The check reads the server's disk directly, so it proves the upload landed in the user's
        // home.
        assertEquals("written", new String(Files.readAllBytes(ftpHome.resolve("b.txt"))));
        // Neither "new" nor n.txt exists; with the first boolean true the factory is expected to
        // make both, as the disk check below requires.
        UriInfo create = info("ftp://127.0.0.1:" + ftpPort + "/new/n.txt", FileType.FILE, UriInfoKey.USERNAME, "f",
                UriInfoKey.PASSWORD, "pw", UriInfoKey.PASSIVE_MODE, true, UriInfoKey.USER_DIR_IS_ROOT, true);
        assertFalse(new VfsResourceFactory().createResource(create, true, true).isFolder());
        assertTrue(Files.isRegularFile(ftpHome.resolve("new/n.txt")));
    }

    @Test
    public void ftpsImplicit() throws Exception
    {
        Files.write(ftpHome.resolve("s.txt"), "secure".getBytes());
        UriInfo info = info("ftps://127.0.0.1:" + ftpsPort + "/s.txt", FileType.FILE, UriInfoKey.USERNAME, "f",
                UriInfoKey.PASSWORD, "pw", UriInfoKey.PASSIVE_MODE, true, UriInfoKey.USER_DIR_IS_ROOT, true);
        // The ftps URI targets the implicit-TLS listener, so this only succeeds if the client
        // starts TLS on connect.
        assertEquals(FileType.FILE, new VfsResourceFactory().getResourceType(info));
        assertEquals("secure", read(new VfsResourceFactory().resolveFile(info)));
    }

    @Test
    public void noUserNameIsRefused() throws Exception
    {
        // Neither the URI nor the properties carry a user name; each scheme must fail with the
        // message bound to its upper-case name, "SFTP" or "FTPS".
        for (String scheme : new String[] { "sftp", "ftps" })
            try
            {
                VfsResourceFactory.staticResolveFile(info(scheme + "://127.0.0.1/", FileType.FOLDER));
                // Names the scheme that was not refused.
                fail(scheme);
            }
            catch (org.apache.commons.httpclient.URIException e)
            {
                assertEquals(NLS.bind(Msg.VfsResourceFactory_errNoUsername, scheme.toUpperCase()), e.getMessage());
            }
    }

    @Test
    public void httpFile() throws Exception
    {
        UriInfo info = info("http://127.0.0.1:" + http.getAddress().getPort() + "/h.txt", FileType.FILE);
        // The handler answers 200 for any path, so h.txt exists and is a file.
        assertFalse(new VfsResourceFactory().createResource(info, false, false).isFolder());
        assertTrue(new VfsResourceFactory().resourceExists(info));
        assertEquals("over http\n", read(new VfsResourceFactory().resolveFile(info)));
    }

    @Test
    public void zipLocalAndRemote() throws Exception
    {
        // The same archive bytes as a local file URI and as an HTTP URI, checking that both open
        // as folders.
        for (String uri : new String[] { zip.toUri().toString(), "http://127.0.0.1:" + http.getAddress().getPort() + "/r/a.zip" })
        {
            UriInfo info = info(uri, FileType.FOLDER);
            // Both URIs end in ".zip", which marks the info as pointing at an archive.
            assertTrue(info.hasArchiveUri());
            assertTrue(uri, new VfsResourceFactory().createResource(info, false, false).isFolder());
            // The archive root holds only "in", and "in" holds only z.txt, so index 0 is safe at
            // both levels.
            IFile in = new VfsResourceFactory().resolveFile(info).listFiles(0, new NullProgressMonitor())[0];
            assertEquals("in", in.getName());
            assertEquals("zipped", read(in.listFiles(0, new NullProgressMonitor())[0]));
        }
    }
}
