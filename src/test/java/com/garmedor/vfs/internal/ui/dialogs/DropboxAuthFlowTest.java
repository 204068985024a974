/*
 * Runs CloudAuthFlow and CloudDeauthFlow for "dropbox" with no browser: approve plays the browser
 * by fetching the authorization URL and parsing the redirect's query, and the Dropbox SDK client
 * then tests the resulting token against the server StandIns starts. One test checks that the
 * signed-in account comes back and that deauthorizing revokes the token; the other checks that a
 * changed code is refused.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DropboxStandIn;
import standin.StandIns;

/** Dropbox sign-in and sign-out through the flows, against the Dropbox stand-in. */
public class DropboxAuthFlowTest {
	private static final String REDIRECT = "http://localhost:8000/auth-finish-dropbox";

	@BeforeClass
	public static void startStandIns() throws IOException {
		System.setProperty(StandIns.SETTING, "0");
		StandIns.start();
	}

	/** What the browser does: opens the authorization URL and takes code and state from the redirect. */
	private static Map<String, String[]> approve(String authUrl) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
		// A 302 means the server approves at once, with no login page.
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith(REDIRECT + "?"));
		Map<String, String[]> params = new HashMap<>();
		// Splits the query at "&" and each pair at its first "=", URL-decoding the value into a
		// one-element array, the form finishFlow takes; "code=a%2Bb&state=s" gives code ["a+b"]
		// and state ["s"].
		for (String pair : location.substring(REDIRECT.length() + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], new String[] {URLDecoder.decode(kv[1], StandardCharsets.UTF_8)});
		}
		return params;
	}

	private static DbxClient client(AuthToken token) {
		// "test" is the client identifier and "en" the locale sent with requests.
		return new DbxClient(new DbxRequestConfig("test", "en"), token.getToken());
	}

	@Test
	public void authorizeGivesAccountTokenAndDeauthorizeRevokesIt() throws Exception {
		DropboxStandIn.addAccount("eve@example.com", "Eve Example");
		DropboxStandIn.signInAs("eve@example.com");
		CloudAuthFlow flow = CloudAuthFlow.createFlow("dropbox", REDIRECT, true);
		// initFlow supplies the URL, approve the redirect parameters, finishFlow exchanges them
		// for the token.
		AuthToken token = flow.finishFlow(approve(flow.initFlow()));

		assertEquals("eve@example.com", token.getAccount().getEmail());
		assertEquals("Eve Example", token.getAccount().getDisplayName());
		// The token must work against the API, not just carry the account.
		assertEquals("eve@example.com", client(token).getAccountInfo().email);

		CloudDeauthFlow.createFlow("dropbox", token).deauth();
		try {
			client(token).getAccountInfo();
			fail("a revoked token was accepted");
		}
		catch (DbxException expected) {
			// A revoked token is expected to fail with HTTP 401.
			assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
		}
	}

	@Test
	public void unknownCodeIsRefused() throws IOException {
		DropboxStandIn.addAccount("finn@example.com", "Finn");
		DropboxStandIn.signInAs("finn@example.com");
		CloudAuthFlow flow = CloudAuthFlow.createFlow("dropbox", REDIRECT, false);
		Map<String, String[]> params = approve(flow.initFlow());
		// Only the code changes; the state from the redirect stays valid, so the refusal is due to
		// the code.
		params.put("code", new String[] {"unknown"});
		try {
			flow.finishFlow(params);
			fail("unknown code accepted");
		}
		catch (IOException expected) {
			// The flow wraps the SDK's BadRequest in an IOException.
			assertTrue(expected.getCause() instanceof DbxException.BadRequest);
		}
	}
}
