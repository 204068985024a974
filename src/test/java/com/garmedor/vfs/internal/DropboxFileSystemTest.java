/*
 * Exercises the Dropbox provider through two layers against the service StandIns.start launches
 * once for the class. One path uses the host's VfsResourceFactory and VfsFile with a token stored
 * through SecurePrefsUtil; the other uses plain commons-vfs with the token set in
 * FileSystemOptions. The tests cover creating, writing, copying, listing, reading, renaming and
 * deleting, the IMAGINARY type of a missing path, the file and folder types, and refusal of a
 * token that DropboxStandIn did not issue.
 */
package com.garmedor.vfs.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.garmedor.UriInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.dropbox.DropboxFileSystemConfigBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DropboxStandIn;
import standin.StandIns;

/** The Dropbox provider (dropbox://) against the Dropbox stand-in. */
public class DropboxFileSystemTest {
	@BeforeClass
	public static void startStandIns() throws IOException {
		// The setting is made before start so that start sees it.
		System.setProperty(StandIns.SETTING, "0");
		StandIns.start();
	}

	/** As the Dropbox page leaves it: the account's token stored under the scheme and email. */
	private static UriInfo signedIn(String email, String token) {
		// The key is the full scheme followed by the email, the layout the Dropbox page writes.
		SecurePrefsUtil.put(VfsService.DROPBOX.fullScheme() + email, token);
		return new UriInfo("dropbox://", FileType.FOLDER, Map.of(UriInfoKey.EMAIL, email));
	}

	private static String read(IFile file) throws IOException {
		// try-with-resources closes the stream, which for Dropbox closes the downloader.
		try (InputStream in = file.createInputStream(false)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String[] names(IFile folder) throws IOException {
		// Sorted so the assertions do not depend on the order the server lists children.
		return Arrays.stream(folder.listFiles(0, new NullProgressMonitor())).map(IFile::getName).sorted().toArray(String[]::new);
	}

	@Test
	public void hostOpensAccountRootAndWorksOnFiles() throws IOException {
		UriInfo info = signedIn("dora@example.com", DropboxStandIn.issueToken("dora@example.com"));
		assertTrue(new VfsResourceFactory().createResource(info, false, false).isFolder());

		IFile root = new VfsFile(VfsResourceFactory.staticResolveFile(info), null);
		IFile docs = root.resolveFile("docs", root, false);
		docs.mkdir();
		IFile a = docs.resolveFile("a.txt", docs, false);
		try (OutputStream out = a.createOutputStream(false)) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		VfsFile b = (VfsFile) docs.resolveFile("b.txt", docs, false);
		// The size 4 matches the four bytes of "copy"; the progress callback ignores the counts.
		b.copyFrom(new ByteArrayInputStream("copy".getBytes(StandardCharsets.UTF_8)), "a.txt", "b.txt", 4, bytes -> { });

		assertArrayEquals(new String[] {"docs"}, names(root));
		assertArrayEquals(new String[] {"a.txt", "b.txt"}, names(docs));
		assertEquals("hello", read(a));
		assertEquals("copy", read(b));
		// Resolved again, so type and size are read as the server now reports them.
		assertFalse(docs.resolveFile("b.txt", docs, false).isDirectory(false));
		assertEquals(4, docs.resolveFile("b.txt", docs, false).size());

		// Resolved again before renaming; afterwards the same object shows the new name and the
		// old content.
		a = docs.resolveFile("a.txt", docs, false);
		a.renameTo("c.txt", info.properties(), true);
		assertEquals("c.txt", a.getName());
		assertEquals("hello", read(a));
		// Only c.txt is then left, so the rename moved rather than copied.
		assertTrue(b.delete());
		assertArrayEquals(new String[] {"c.txt"}, names(docs));
	}

	@Test
	public void missingIsImaginaryFolderAndFileAreToldApartRenameStaysInFolder() throws IOException {
		FileSystemOptions opts = new FileSystemOptions();
		DropboxFileSystemConfigBuilder.getInstance().setAccessToken(opts, DropboxStandIn.issueToken("rules@example.com"));
		// Three slashes give an empty host, which the provider's generic name parser accepts.
		FileObject root = VFS.getManager().resolveFile("dropbox:///", opts);
		assertEquals(org.apache.commons.vfs2.FileType.FOLDER, root.getType());

		FileObject missing = root.resolveFile("no such.txt");
		assertEquals(org.apache.commons.vfs2.FileType.IMAGINARY, missing.getType());

		FileObject folder = root.resolveFile("some folder");
		folder.createFolder();
		FileObject file = folder.resolveFile("x.txt");
		try (OutputStream out = file.getContent().getOutputStream()) {
			// A single byte, so the size of 1 below shows the buffered upload happened on close.
			out.write('1');
		}
		assertEquals(org.apache.commons.vfs2.FileType.FOLDER, folder.getType());
		assertEquals(org.apache.commons.vfs2.FileType.FILE, file.getType());
		assertEquals(1, file.getContent().getSize());

		FileObject renamed = folder.resolveFile("y.txt");
		file.moveTo(renamed);
		assertFalse(file.exists());
		assertTrue(renamed.exists());
		// Refreshed so getChildren lists the folder again after the move.
		folder.refresh();
		assertEquals(1, folder.getChildren().length);
		// The decoded path, from the account root, keeps the space in the folder name.
		assertEquals("/some folder/y.txt", folder.getChildren()[0].getName().getPathDecoded());
	}

	@Test
	public void unknownTokenIsRefused() throws IOException {
		// The token is stored but was never issued, so the provider's account-info check fails.
		UriInfo info = signedIn("mallory@example.com", "not-a-token-it-issued");
		try {
			// Only a FileSystemException passes; any other exception fails the test.
			new VfsResourceFactory().createResource(info, false, false);
			fail("opened with an unknown token");
		}
		catch (FileSystemException expected) {
		}
	}
}
