/*
 * Drives the remote-resource chooser through its widgets with SheetDriver and checks the UriInfo
 * it returns. An Apache FtpServer on a loopback port chosen by the system serves one user, whose
 * home holds a.txt, so connection tests and opened resources reach a real server. Each show()
 * takes a lambda of steps that runs once the sheet is visible, and returns what the chooser gives
 * back, or null on Cancel. Text fields are addressed by index, in the order host, port, path,
 * user, password. Entered passwords and passphrases are checked in SecurePrefsUtil under keys
 * built by UriUtil.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.vfs.util.UriUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The chooser in a real window (run under Xvfb), against an FTP server in this process. */
public class RemoteResourceSheetTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FtpServer server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		File home = tmp.newFolder("home");
		Files.writeString(new File(home, "a.txt").toPath(), "hello\n");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 asks the system for a free port, and the listener reports the port it actually
		// got once the server has started.
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("joe");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(user);
		server = sf.createServer();
		server.start();
		port = sf.getListener("default").getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void choosesAFileThroughTheWidgetsAndOpensIt() throws Exception {
		SheetDriver d = new SheetDriver();
		// true asks for a file rather than a folder; null means there is no recent entry to
		// restore.
		UriInfo info = d.show(true, null, x -> {
			x.page("FTP");
			UserPwdAuthComposite c = x.composite(UserPwdAuthComposite.class);
			// A fresh FTP page shows only the scheme until a host is typed.
			assertEquals("ftp://", x.shownUri(c));
			x.type(0, "127.0.0.1");
			x.type(1, String.valueOf(port));
			x.type(2, "a.txt");
			x.type(3, "joe");
			x.type(4, "secret");
			assertEquals("ftp://127.0.0.1:" + port + "/a.txt", x.shownUri(c));
			x.press(Msg.RemoteResourceDialog_testConnection);
			String ok = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, "ftp");
			// The connection test's result is not there when press() returns. waitFor() keeps the
			// event loop running until the alert shows the success message bound to the scheme
			// name.
			x.waitFor(() -> ok.equals(x.alert(c)));
			x.press("OK");
		});
		assertEquals("ftp://127.0.0.1:" + port + "/a.txt", info.uri());
		assertEquals(FileType.FILE, info.fileType());
		assertEquals("joe", info.username());
		// Pressing OK also stores the password in secure preferences under the key for this URI
		// and user, not only in the returned info.
		assertEquals("secret", SecurePrefsUtil.get(UriUtil.constructUriPasswordPrefKey(info.uri(), "joe"), ""));
		// the host opens it with the user name only: the password is found where the chooser kept it
		Map<UriInfoKey, Object> props = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);
		props.put(UriInfoKey.USERNAME, "joe");
		UriInfo again = new UriInfo(info.uri(), FileType.FILE, props);
		VfsResourceFactory factory = new VfsResourceFactory();
		assertTrue(factory.resourceExists(again));
		IResource resource = factory.createResource(again, false, false);
		assertFalse(resource.isFolder());
	}

	@Test
	public void menusSetTheirProperties() throws Exception {
		SheetDriver d = new SheetDriver();
		UriInfo ftp = d.show(false, null, x -> {
			x.page("FTP");
			x.type(0, "h");
			// Each menu() call toggles its check item, which turns both options on, as the asserts
			// after OK show.
			x.menu(Msg.RemoteResourceDialog_options, Msg.RemoteResourceDialog_passive);
			x.menu(Msg.RemoteResourceDialog_options, Msg.RemoteResourceDialog_userDir);
			x.type(3, "joe");
			x.type(4, "pw");
			// Anonymous, pressed after credentials were typed, disables the user field. The result
			// then carries an empty user name and password, so the typed values are dropped.
			x.press(Msg.RemoteResourceDialog_anonymous);
			assertFalse(x.find(x.composite(UserPwdAuthComposite.class), Text.class, null).get(3).getEnabled());
			x.press("OK");
		});
		assertTrue(ftp.isPassiveMode());
		assertTrue(ftp.isUserDirRoot());
		assertEquals("", ftp.username());
		assertEquals("", ftp.password());
		UriInfo ftps = d.show(false, null, x -> {
			x.page("FTPS");
			x.type(0, "h");
			// FTPS starts at port 990. Choosing explicit mode switches the field to 21, and the
			// URI then carries no port.
			assertEquals("990", x.text(1));
			x.menu(Msg.RemoteResourceDialog_options, Msg.RemoteResourceDialog_explicit);
			assertEquals("21", x.text(1));
			x.press("OK");
		});
		assertTrue(ftps.isExplicitMode());
		assertEquals("ftps://h", ftps.uri());
		UriInfo sftp = d.show(false, null, x -> {
			x.page("SFTP");
			x.type(0, "h");
			x.type(3, "joe");
			// answerDialog() is armed before the menu call, so its timer answers the passphrase
			// dialog that the selection opens.
			x.answerDialog("pp");
			x.menu(Msg.RemoteResourceDialog_ssh, Msg.RemoteResourceDialog_specifyPassphrase);
			// Clearing the settings drops the first passphrase. Only the second one, "pp2", ends
			// up in the result and in secure preferences.
			x.menu(Msg.RemoteResourceDialog_ssh, Msg.RemoteResourceDialog_clearSettings);
			x.answerDialog("pp2");
			x.menu(Msg.RemoteResourceDialog_ssh, Msg.RemoteResourceDialog_specifyPassphrase);
			x.press("OK");
		});
		assertEquals("pp2", sftp.sshPassphrase());
		assertEquals("pp2", SecurePrefsUtil.get(UriUtil.constructSshPassphrasePrefKey(sftp.uri(), "joe"), ""));
	}

	@Test
	public void cancelGivesNull() throws Exception {
		SheetDriver d = new SheetDriver();
		// Cancel makes show() return null even though a host was typed.
		assertNull(d.show(false, null, x -> {
			x.type(0, "example.org");
			x.press("Cancel");
		}));
	}

	@Test
	public void buildsUrisAndFallsBackToTheDefaultPort() throws Exception {
		SheetDriver d = new SheetDriver();
		d.show(true, null, x -> {
			x.page("SFTP");
			UserPwdAuthComposite c = x.composite(UserPwdAuthComposite.class);
			assertEquals("22", x.text(1));
			// A full URI typed into the host field is reduced to its host.
			x.type(0, "sftp://host.example/");
			// The path is normalized: backslashes and doubled slashes become single slashes, and
			// the trailing slash goes, so dir\sub//file.txt/ shows as /dir/sub/file.txt.
			x.type(2, "dir\\sub//file.txt/");
			assertEquals("sftp://host.example/dir/sub/file.txt", x.shownUri(c));
			x.type(2, "my docs/a.txt");
			// Spaces in the path are percent-encoded, so "my docs" shows as my%20docs.
			assertEquals("sftp://host.example/my%20docs/a.txt", x.shownUri(c));
			x.type(1, "2222");
			assertEquals("sftp://host.example:2222/my%20docs/a.txt", x.shownUri(c));
			// 70000 is above the largest port, 65535. The URI falls back to having no port and the
			// page shows the out-of-range alert, which typing 22 clears.
			x.type(1, "70000");
			assertEquals("sftp://host.example/my%20docs/a.txt", x.shownUri(c));
			assertEquals(Msg.RemoteResourceDialog_portNumberOutOfRange, x.alert(c));
			x.type(1, "22");
			assertNull(x.alert(c));
			x.page("WebDAV");
			UserPwdAuthComposite w = x.composite(UserPwdAuthComposite.class);
			x.type(0, "http://dav.example");
			x.type(1, "8080");
			assertEquals("webdav://dav.example:8080", x.shownUri(w));
			x.press("Cancel");
		});
		d.show(false, null, x -> {
			x.page("FTP");
			UserPwdAuthComposite c = x.composite(UserPwdAuthComposite.class);
			x.type(0, "h");
			x.type(2, "docs");
			// In folder mode (false) the path gets a trailing slash, so docs becomes /docs/.
			assertEquals("ftp://h/docs/", x.shownUri(c));
			x.press("OK");
		});
	}

	@Test
	public void restoresTheMostRecentUri() throws Exception {
		String uri = "ftp://127.0.0.1:" + port + "/a.txt";
		// The password is stored first because the recent entry carries only the user name, and
		// the page has to find the password in secure preferences.
		SecurePrefsUtil.put(UriUtil.constructUriPasswordPrefKey(uri, "joe"), "secret");
		Map<UriInfoKey, Object> props = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);
		props.put(UriInfoKey.USERNAME, "joe");
		UriInfo older = new UriInfo("ftp://old.example/x.txt", FileType.FILE, null);
		UriInfo recent = new UriInfo(uri, FileType.FILE, props);
		// older is added first and recent last, so the combo lists recent at index 0 and older,
		// which has no user, at index 1.
		App.instance().docBoss().addRecent(older);
		App.instance().docBoss().addRecent(recent);
		SheetDriver d = new SheetDriver();
		UriInfo info = d.show(true, recent, x -> {
			UserPwdAuthComposite c = x.composite(UserPwdAuthComposite.class);
			Combo recentCombo = x.find(c, Combo.class, null).get(0);
			assertEquals(2, recentCombo.getItemCount());
			assertEquals(0, recentCombo.getSelectionIndex());
			assertEquals("127.0.0.1", x.text(0));
			assertEquals(String.valueOf(port), x.text(1));
			assertEquals("/a.txt", x.text(2));
			assertEquals("joe", x.text(3));
			assertEquals("secret", x.text(4));
			assertEquals(uri, x.shownUri(c));
			// the anonymous entry, then the one with a user: its fields are in use again
			select(x, recentCombo, 1);
			assertTrue(x.find(c, Button.class, Msg.RemoteResourceDialog_anonymous).get(0).getSelection());
			select(x, recentCombo, 0);
			assertFalse(x.find(c, Button.class, Msg.RemoteResourceDialog_anonymous).get(0).getSelection());
			assertTrue(x.find(c, Text.class, null).get(3).getEnabled());
			x.press(Msg.RemoteResourceDialog_testConnection);
			String ok = NLS.bind(Msg.RemoteResourceDialog_connectSucceeded, "ftp");
			x.waitFor(() -> ok.equals(x.alert(c)));
			x.press("OK");
		});
		assertEquals(uri, info.uri());
		assertEquals("joe", info.username());
	}

	/**
	 * Combo.select() sends no event, so the Selection a user's pick would send is fired by hand.
	 * Events are then pumped so the page has updated before the next assertion.
	 */
	private static void select(SheetDriver x, Combo combo, int index) {
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
		x.flush();
	}

	@Test
	public void testConnectionReportsFailures() throws Exception {
		SheetDriver d = new SheetDriver();
		d.show(true, null, x -> {
			x.page("FTP");
			UserPwdAuthComposite c = x.composite(UserPwdAuthComposite.class);
			x.type(0, "no-such-host.invalid");
			x.press(Msg.RemoteResourceDialog_testConnection);
			x.waitFor(() -> NLS.bind(Msg.RemoteResourceDialog_unknownHost, "no-such-host.invalid").equals(x.alert(c)));
			x.type(0, "127.0.0.1");
			x.type(1, String.valueOf(port));
			x.type(2, "missing.txt");
			x.type(3, "joe");
			x.type(4, "secret");
			x.press(Msg.RemoteResourceDialog_testConnection);
			// A server that answers, but a path that does not exist on it, is reported as an
			// invalid URI.
			x.waitFor(() -> Msg.RemoteResourceDialog_invalidUri.equals(x.alert(c)));
			x.type(4, "wrong");
			x.press(Msg.RemoteResourceDialog_testConnection);
			// A wrong password gives a message containing " as user "; only that part of it is
			// checked.
			x.waitFor(() -> x.alert(c) != null && x.alert(c).contains(" as user "));
			x.press("Cancel");
		});
	}

	@Test
	public void cloudPagesFollowTheLicence() throws Exception {
		SheetDriver d = new SheetDriver();
		// The test relies on starting in the free edition, where both cloud pages are disabled.
		assertEquals(Addon.Edition.FREE, AddonInfoUtil.addonInfo().edition());
		d.show(false, null, x -> {
			x.page("Dropbox");
			assertFalse(x.composite(WebAuthComposite.class).getEnabled());
			x.page("Google Drive");
			assertFalse(x.composite(WebAuthComposite.class).getEnabled());
			x.press("Cancel");
		});
		// Switching to PRO enables the cloud pages; the finally block sets FREE back even if a
		// step fails.
		AddonInfoUtil.addonInfo().setEdition(Addon.Edition.PRO);
		try {
			d.show(false, null, x -> {
				x.page("Dropbox");
				WebAuthComposite c = x.composite(WebAuthComposite.class);
				assertTrue(c.getEnabled());
				// With no token, the Dropbox page keeps OK disabled.
				x.waitFor(() -> !x.find(x.sheet.getShell(), Button.class, "OK").get(0).getEnabled());
				x.press("Cancel");
			});
			// a recent token without email or account id is kept under the key the factory reads
			UriInfo token = new UriInfo("dropbox://", FileType.FOLDER, Map.of(UriInfoKey.AUTH_TOKEN, "t"));
			UriInfo noToken = new UriInfo("dropbox://", FileType.FOLDER, Map.of(UriInfoKey.EMAIL, "nobody@example.org"));
			App.instance().docBoss().addRecent(noToken);
			// token is added last, so it is the newest entry at index 0, and noToken sits at index
			// 1, which the last show() selects.
			App.instance().docBoss().addRecent(token);
			UriInfo chosen = d.show(false, token, x -> {
				x.waitFor(() -> x.find(x.sheet.getShell(), Button.class, "OK").get(0).getEnabled());
				x.press("OK");
			});
			assertEquals("t", chosen.authToken());
			assertEquals("t", SecurePrefsUtil.get("dropbox://", ""));
			// switching to a recent entry without token leaves nothing authorized
			d.show(false, token, x -> {
				Button ok = x.find(x.sheet.getShell(), Button.class, "OK").get(0);
				x.waitFor(ok::getEnabled);
				// Index 1 is noToken; choosing it must disable OK again.
				select(x, x.find(x.composite(WebAuthComposite.class), Combo.class, null).get(0), 1);
				x.waitFor(() -> !ok.getEnabled());
				x.press("Cancel");
			});
		} finally {
			AddonInfoUtil.addonInfo().setEdition(Addon.Edition.FREE);
		}
	}
}
