package com.garmedor.vfs.internal;

import static com.garmedor.vfs.internal.Servers.info;
import static org.junit.Assert.*;

import com.deltopia.io.FileType;
import com.deltopia.io.VfsUtil;
import com.deltopia.vfs.util.UriUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.vfs2.provider.UriParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules VfsFile and the factory rest on; the SFTP attribute mapping is in SftpJobsTest. */
public class VfsFileRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An archive path is opened as the archive's root, also inside an archive; a URI naming its archive scheme stays. */
    @Test
    public void archiveUriPreparation() throws Exception
    {
        Path zip = tmp.getRoot().toPath().resolve("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("b.zip"));
            // finish() completes b.zip's data inside the outer entry. Leaving this try also closes
            // the outer stream, which the outer try closes again.
            try (ZipOutputStream inner = new ZipOutputStream(out))
            {
                inner.putNextEntry(new ZipEntry("c.txt"));
                inner.finish();
            }
        }
        String file = zip.toUri().toString();
        String[][] cases = { { file, "zip:" + file + "!/" }, { "zip:" + file, "zip:" + file + "!/" },
                { "zip:" + file + "!/b.zip", "zip:zip:" + file + "!/b.zip!/" },
                { "zip:" + file + "!/", "zip:" + file + "!/" }, { "zip:zip:" + file + "!/b.zip!/c.txt", "zip:zip:" + file + "!/b.zip!/c.txt" } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], VfsResourceFactory.staticResolveFile(info(c[0], FileType.FOLDER)).getName().getURI());
    }

    /** The chooser stores with the full URI, the factory reads with the root name of the innermost URI. */
    @Test
    public void passwordKeyJoin()
    {
        for (String uri : new String[] { "sftp://Host.example:2222/a/b.txt", "ftp://u@host/", "zip:sftp://host/x/a.zip!/in" })
        {
            StringBuilder sb = new StringBuilder(uri);
            String root = null;
            while (UriParser.extractScheme(sb.toString(), sb) != null)
                root = VfsUtil.getRootName(sb);
            assertEquals(UriUtil.constructUriPasswordPrefKey(uri, "u"), UriUtil.constructUriPasswordPrefKey(root, "u"));
            assertEquals(UriUtil.constructSshPassphrasePrefKey(uri, "u"), UriUtil.constructSshPassphrasePrefKey(root, "u"));
        }
        // The port is part of the key, so 2222 and 22 on the same host must not share a saved
        // password.
        assertNotEquals(UriUtil.constructUriPasswordPrefKey("sftp://host:2222/", "u"), UriUtil.constructUriPasswordPrefKey("//host:22/", "u"));
    }
}
