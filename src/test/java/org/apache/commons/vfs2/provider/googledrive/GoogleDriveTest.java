/*
 * Exercises the gdrive provider through VfsResourceFactory, IFile and plain Commons VFS, against
 * the Drive service that StandIns starts. account() registers an account with GoogleStandIn and
 * stores its refresh token in secure preferences under the Google scheme plus the email. The only
 * credential the factory is given is the EMAIL property, so the token has to be found under that
 * key. Files are seeded and inspected directly in GoogleStandIn by id, so each test can compare
 * what the provider did with what the service holds. list() keys children by name in a TreeMap,
 * which gives sorted key lists that compare as strings.
 */
package org.apache.commons.vfs2.provider.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsResourceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GoogleStandIn;
import standin.StandIns;

/** Google Drive through the factory and VfsFile, against the Drive stand-in. */
public class GoogleDriveTest {
	private static final String DOC = "application/vnd.google-apps.document";

	@BeforeClass
	public static void startStandIns() throws IOException {
		System.setProperty(StandIns.SETTING, "0");
		StandIns.start();
	}

	/** A signed-in account whose refresh token is stored as the Google page stores it. */
	private static Map<UriInfoKey, Object> account(String email) {
		SecurePrefsUtil.put(VfsService.GOOGLE.fullScheme() + email, GoogleStandIn.addAccount(email, "Someone"));
		return Map.of(UriInfoKey.EMAIL, email);
	}

	private static Map<String, IFile> list(IFile folder) throws IOException {
		Map<String, IFile> children = new TreeMap<>();
		for (IFile child : folder.listFiles(0, new NullProgressMonitor())) {
			children.put(child.getName(), child);
		}
		return children;
	}

	private static String read(IFile file) throws IOException {
		try (InputStream in = file.createInputStream(false)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void driveThroughTheFactory() throws IOException {
		String email = "job@example.com";
		Map<UriInfoKey, Object> props = account(email);
		GoogleStandIn.addFile(email, null, "notes.txt", "text/plain", "0123456789".getBytes(StandardCharsets.UTF_8));
		GoogleStandIn.addFile(email, null, "Plan", DOC, "exported plan".getBytes(StandardCharsets.UTF_8));
		UriInfo info = new UriInfo("gdrive://", FileType.FOLDER, props);
		VfsResourceFactory factory = new VfsResourceFactory();
		factory.createResource(info, false, false);
		IFile root = factory.resolveFile(info);

		Map<String, IFile> children = list(root);
		// A Google document has no bytes of its own. It is listed under its export name, so Plan
		// becomes Plan.docx, and reading it gives the exported content.
		assertEquals("[Plan.docx, notes.txt]", children.keySet().toString());
		assertEquals("0123456789", read(children.get("notes.txt")));
		assertEquals("exported plan", read(children.get("Plan.docx")));
		assertEquals("gdrive:///notes.txt", children.get("notes.txt").getDisplayUri());

		// copyFrom creates, then replaces, keeping title, mime type and modified time
		((ICopyFrom) root.resolveFile("report.csv", root, false)).copyFrom(bytes("a,b"), "report.csv", "text/csv", 1_000_000_000_000L, null);
		// The id is taken after the first copy so the second copy can be shown to replace content,
		// type and time in the same file instead of creating a new one.
		String id = GoogleStandIn.idOf(email, "report.csv");
		assertEquals("text/csv", GoogleStandIn.file(email, id).getMimeType());
		assertEquals(1_000_000_000_000L, GoogleStandIn.file(email, id).getModifiedDate().getValue());
		((ICopyFrom) list(root).get("report.csv")).copyFrom(bytes("a,b,c"), "report.csv", "text/plain", 1_100_000_000_000L, null);
		assertEquals("a,b,c", new String(GoogleStandIn.content(email, id), StandardCharsets.UTF_8));
		assertEquals("text/plain", GoogleStandIn.file(email, id).getMimeType());
		assertEquals(1_100_000_000_000L, GoogleStandIn.file(email, id).getModifiedDate().getValue());
		assertEquals(id, GoogleStandIn.idOf(email, "report.csv"));

		// mkdir() creates an entry with the Drive folder mime type, and the listing shows it as a
		// directory.
		root.resolveFile("Folder", root, true).mkdir();
		assertEquals(GoogleStandIn.FOLDER, GoogleStandIn.file(email, GoogleStandIn.idOf(email, "Folder")).getMimeType());
		assertTrue(list(root).get("Folder").isDirectory(false));

		IFile notes = list(root).get("notes.txt");
		String notesId = GoogleStandIn.idOf(email, "notes.txt");
		// renameTo() changes both the IFile's name and the title held by the service, and the id
		// stays the same.
		notes.renameTo("renamed.txt", props, true);
		assertEquals("renamed.txt", notes.getName());
		assertEquals("renamed.txt", GoogleStandIn.file(email, notesId).getTitle());
		notes = list(root).get("renamed.txt");
		notes.setLastModifiedTime(1_200_000_000_000L);
		assertEquals(1_200_000_000_000L, GoogleStandIn.file(email, notesId).getModifiedDate().getValue());

		// Random access goes through the Commons VFS FileObject. In "0123456789", seek(6) followed
		// by readByte() gives '6' and moves the pointer to 7; skipping 2 more puts it at 9.
		FileObject object = VfsResourceFactory.staticResolveFile(new UriInfo(notes.getUri(), FileType.FILE, props));
		RandomAccessContent content = object.getContent().getRandomAccessContent(RandomAccessMode.READ);
		content.seek(6);
		assertEquals('6', content.readByte());
		assertEquals(7, content.getFilePointer());
		content.skipBytes(2);
		assertEquals(9, content.getFilePointer());
		content.close();

		// delete() moves the file to the trash by default: the service keeps it, marked trashed,
		// and it drops out of listings.
		assertTrue(notes.delete());
		assertTrue(GoogleStandIn.file(email, notesId).getLabels().getTrashed());
		assertEquals("[Folder, Plan.docx, report.csv]", list(root).keySet().toString());
	}

	/** With the account's token revoked, a failed read hands its client back, and a file not yet read is not taken for missing. */
	@Test
	public void failedRequestsKeepTheClientAndTheFile() throws IOException {
		String email = "revoked@example.com";
		Map<UriInfoKey, Object> props = account(email);
		String a = GoogleStandIn.addFile(email, null, "a.txt", "text/plain", new byte[1]);
		String b = GoogleStandIn.addFile(email, null, "b.txt", "text/plain", new byte[1]);
		FileObject fa = VfsResourceFactory.staticResolveFile(new UriInfo("gdrive:///" + a, FileType.FILE, props));
		assertTrue(fa.exists());
		// getClient() takes a client from the file system and putClient() hands it back; this pair
		// records which client the system holds.
		GoogleFileSystem fs = (GoogleFileSystem) fa.getFileSystem();
		GoogleClientWrapper client = fs.getClient();
		fs.putClient(client);
		// Revoking the stored refresh token at Google's revoke endpoint makes every later request
		// for this account fail.
		new URL("https://accounts.google.com/o/oauth2/revoke?token=" + SecurePrefsUtil.get(VfsService.GOOGLE.fullScheme() + email, "")).openStream().close();
		try {
			fa.getContent().getInputStream();
			fail("read with a revoked token");
		} catch (FileSystemException expected) {
		}
		GoogleClientWrapper again = fs.getClient();
		fs.putClient(again);
		// The failed read returned its client, so the next getClient() gives the same object.
		assertSame(client, again);
		try {
			// b was never read, so exists() has to ask the service. The refusal must surface as
			// FileSystemException rather than as a missing file.
			VfsResourceFactory.staticResolveFile(new UriInfo("gdrive:///" + b, FileType.FILE, props)).exists();
			fail("a refused request was taken for a missing file");
		} catch (FileSystemException expected) {
		}
	}

	@Test
	public void deleteGoesToTheTrashUnlessToldOtherwise() throws IOException {
		String email = "trash@example.com";
		account(email);
		String kept = GoogleStandIn.addFile(email, null, "kept", "text/plain", new byte[1]);
		String gone = GoogleStandIn.addFile(email, null, "gone", "text/plain", new byte[1]);
		// Without the factory, the options themselves carry the client id, the secret and the
		// refresh token.
		GoogleFileSystemConfigBuilder builder = GoogleFileSystemConfigBuilder.getInstance();
		FileSystemOptions opts = new FileSystemOptions();
		builder.setClientId(opts, "YOUR_GOOGLE_CLIENT_ID");
		builder.setClientSecret(opts, "YOUR_GOOGLE_CLIENT_SECRET");
		builder.setRefreshToken(opts, SecurePrefsUtil.get(VfsService.GOOGLE.fullScheme() + email, ""));
		assertTrue(VFS.getManager().resolveFile("gdrive:///" + kept, opts).delete());
		assertTrue(GoogleStandIn.file(email, kept).getLabels().getTrashed());

		// With deleteInTrash set to false the file is removed outright, and the service no longer
		// knows it.
		builder.setDeleteInTrash(opts, false);
		assertTrue(VFS.getManager().resolveFile("gdrive:///" + gone, opts).delete());
		assertNull(GoogleStandIn.file(email, gone));
	}

	@Test
	public void firstOfDuplicateTitlesIsKeptAcrossPages() throws IOException {
		String email = "dup@example.com";
		Map<UriInfoKey, Object> props = account(email);
		GoogleStandIn.addFile(email, null, "same", "text/plain", "first".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 1000; i++) { // the second "same" comes on the second page of the listing
			GoogleStandIn.addFile(email, null, "f" + i, "text/plain", new byte[0]);
		}
		GoogleStandIn.addFile(email, null, "same", "text/plain", "second".getBytes(StandardCharsets.UTF_8));
		Map<String, IFile> children = list(new VfsResourceFactory().resolveFile(new UriInfo("gdrive://", FileType.FOLDER, props)));
		// 1000 f-files plus one "same" make 1001. The second "same", on the second page of the
		// listing, is dropped and the first is kept.
		assertEquals(1001, children.size());
		assertEquals("first", read(children.get("same")));
	}

	@Test
	public void googleDocsShowAndReadTheirExportFormat() throws IOException {
		String email = "docs@example.com";
		Map<UriInfoKey, Object> props = account(email);
		// Each case is {mime type, title, expected name}, and the stored bytes spell the expected
		// name, so reading one back proves its export was served. A title that already ends in the
		// export extension, Letter.docx, is not extended again.
		String[][] cases = {{"application/vnd.google-apps.spreadsheet", "Sheet", "Sheet.xlsx"}, {DOC, "Letter.docx", "Letter.docx"},
				{"application/vnd.google-apps.presentation", "Slides", "Slides.pptx"},
				{"application/vnd.google-apps.drawing", "Sketch", "Sketch.pdf"}};
		for (String[] c : cases) {
			GoogleStandIn.addFile(email, null, c[1], c[0], c[2].getBytes(StandardCharsets.UTF_8));
		}
		Map<String, IFile> children = list(new VfsResourceFactory().resolveFile(new UriInfo("gdrive://", FileType.FOLDER, props)));
		assertEquals("[Letter.docx, Sheet.xlsx, Sketch.pdf, Slides.pptx]", children.keySet().toString());
		for (String[] c : cases) {
			assertEquals(c[2], read(children.get(c[2])));
		}
		FileObject sheet = VfsResourceFactory.staticResolveFile(new UriInfo(children.get("Sheet.xlsx").getUri(), FileType.FILE, props));
		sheet.getType();
		// After getType(), the file object reports the xlsx export mime type rather than the
		// Google spreadsheet type.
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ((GoogleFileObject) sheet).mimeType());
	}
}
