/*
 * Drives the cloud sign-in sheet through SheetDriver for Dropbox and Google: on the service's page
 * it presses authorize, waits for the success alert and for OK to enable, then checks the returned
 * UriInfo, the token saved in SecurePrefsUtil under the full scheme plus email, and that the
 * factory opens the account root as a folder. It reopens the sheet with that info, deauthorizes,
 * and checks that Cancel returns null, that the saved token is gone and that CloudDeauthFlow on
 * the old token throws IOException. The edition is PRO during each run and reset to FREE
 * afterwards.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.VfsService;

import java.io.File;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DropboxStandIn;
import standin.GoogleStandIn;
import standin.StandIns;

/**
 * Authorize and Deauthorize on the cloud pages: the browser is stubs/browser (installed by
 * stubs/browser/install.sh), the services are the stand-ins on port $VFS_STANDINS.
 */
public class CloudSignInTest {
	@BeforeClass
	public static void needsBrowserStandIn() throws Exception {
		String data = System.getenv("XDG_DATA_HOME");
		// An assumption failing in @BeforeClass skips the whole class, so machines without a
		// display or these settings report skipped tests, not failures.
		Assume.assumeTrue("needs the browser stand-in (stubs/browser/install.sh) and VFS_STANDINS",
				System.getenv("DISPLAY") != null && System.getenv("VFS_STANDINS") != null && data != null
						&& new File(data, "applications/vfs-browser.desktop").isFile());
		StandIns.start();
	}

	@After
	public void free() {
		// Resets the edition that signInAndOut set to PRO, so later tests see FREE.
		AddonInfoUtil.addonInfo().setEdition(Addon.Edition.FREE);
	}

	@Test
	public void dropbox() throws Exception {
		DropboxStandIn.addAccount("ann@example.org", "Ann");
		DropboxStandIn.signInAs("ann@example.org");
		signInAndOut(VfsService.DROPBOX, "ann@example.org");
	}

	@Test
	public void google() throws Exception {
		GoogleStandIn.addAccount("bob@example.org", "Bob");
		signInAndOut(VfsService.GOOGLE, "bob@example.org");
	}

	private void signInAndOut(VfsService service, String email) throws Exception {
		// Set before the sheet opens, so the cloud pages are available.
		AddonInfoUtil.addonInfo().setEdition(Addon.Edition.PRO);
		SheetDriver d = new SheetDriver();
		String name = service.displayName();
		// null means a new info; the lambda runs the sheet and returns what OK produced.
		UriInfo info = d.show(false, null, x -> {
			x.page(name);
			WebAuthComposite c = x.composite(WebAuthComposite.class);
			Button ok = x.find(x.sheet.getShell(), Button.class, "OK").get(0);
			// OK stays disabled until authorization succeeds.
			assertFalse(ok.getEnabled());
			x.press(Msg.WebAuthComposite_auth);
			x.waitFor(() -> NLS.bind(Msg.WebAuthComposite_authSucceeded, name).equals(x.alert(c)));
			x.waitFor(ok::getEnabled);
			x.press("OK");
		});
		assertEquals(email, info.email());
		// "" is the default when nothing is saved under the key.
		String token = SecurePrefsUtil.get(service.fullScheme() + email, "");
		assertEquals(info.authToken(), token);
		IResource root = new VfsResourceFactory().createResource(info, false, false);
		assertTrue(root.isFolder());

		// Reopening with info shows the signed-in account with its deauthorize button.
		UriInfo none = d.show(false, info, x -> {
			WebAuthComposite c = x.composite(WebAuthComposite.class);
			x.waitFor(() -> x.find(c, Button.class, Msg.WebAuthComposite_deauth).get(0).getEnabled());
			x.press(Msg.WebAuthComposite_deauth);
			x.waitFor(() -> NLS.bind(Msg.WebAuthComposite_deauthSucceeded, name).equals(x.alert(c)));
			x.waitFor(() -> !x.find(c, Button.class, Msg.WebAuthComposite_deauth).get(0).getEnabled());
			x.waitFor(() -> !x.find(x.sheet.getShell(), Button.class, "OK").get(0).getEnabled());
			x.press("Cancel");
		});
		// Cancel gives no info back.
		assertEquals(null, none);
		assertEquals("", SecurePrefsUtil.get(service.fullScheme() + email, ""));
		try {
			// The old token must now be rejected; a normal return means revocation did not reach
			// the service.
			CloudDeauthFlow.createFlow(service.scheme(), new AuthToken(token, null)).deauth();
			fail("the stand-in still knows the token");
		} catch (IOException expected) {
		}
	}
}
