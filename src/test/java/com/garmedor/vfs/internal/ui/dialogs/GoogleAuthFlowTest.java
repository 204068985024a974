/*
 * Exercises the gdrive sign-in and sign-out flows end to end against the local Google service that
 * StandIns starts. Each test plays the browser itself. approve() follows the URL from initFlow()
 * to the redirect and pulls out the code, which finishFlow() then exchanges for a token.
 * refreshes() checks a token on its own through Google's client library, so a revoked or unknown
 * token gives false rather than an exception.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GoogleStandIn;
import standin.StandIns;

/** Google sign-in and sign-out through the flows, against the Google stand-in. */
public class GoogleAuthFlowTest {
	private static final String REDIRECT = "http://localhost:8000/auth-finish-gdrive";

	@BeforeClass
	public static void startStandIns() throws IOException {
		System.setProperty(StandIns.SETTING, "0");
		StandIns.start();
	}

	/** What the browser does: opens the authorization URL and takes the code from the redirect. */
	private static String approve(String authUrl) throws IOException {
		HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith(REDIRECT + "?code="));
		// The code begins right after REDIRECT and the six characters of "?code=". It is
		// URL-decoded because the redirect carries it encoded.
		return URLDecoder.decode(location.substring(REDIRECT.length() + 6), StandardCharsets.UTF_8);
	}

	private static boolean refreshes(String refreshToken) throws IOException {
		GoogleCredential credential = new GoogleCredential.Builder()
				.setClientSecrets(GoogleAuthFlow.CLIENT_ID, GoogleAuthFlow.CLIENT_SECRET)
				.setTransport(new NetHttpTransport()).setJsonFactory(JacksonFactory.getDefaultInstance()).build()
				.setRefreshToken(refreshToken);
		try {
			// refreshToken() returns false when no token comes back, and throws
			// TokenResponseException on an error answer; both count here as "does not refresh".
			return credential.refreshToken();
		}
		catch (TokenResponseException e) {
			return false;
		}
	}

	@Test
	public void authorizeGivesAccountTokenAndDeauthorizeRevokesIt() throws IOException {
		GoogleStandIn.addAccount("ann@example.com", "Ann Example");
		GoogleStandIn.signInAs("ann@example.com");
		CloudAuthFlow flow = CloudAuthFlow.createFlow("gdrive", REDIRECT, true);
		// The code from approve() is passed as a single-valued "code" parameter, the same shape as
		// the query parameters of the redirect.
		AuthToken token = flow.finishFlow(Map.of("code", new String[] {approve(flow.initFlow())}));

		assertEquals("ann@example.com", token.getAccount().getEmail());
		assertEquals("Ann Example", token.getAccount().getDisplayName());
		// What the flow returns as the token is a refresh token, since refreshes() succeeds with
		// it.
		assertTrue(refreshes(token.getToken()));

		// Once deauth() has run, the same token no longer refreshes, and a second deauth() must
		// fail with an IOException that carries a message.
		CloudDeauthFlow.createFlow("gdrive", token).deauth();
		assertTrue(!refreshes(token.getToken()));
		try {
			CloudDeauthFlow.createFlow("gdrive", token).deauth();
			fail("a revoked token was revoked again");
		}
		catch (IOException expected) {
			assertNotNull(expected.getMessage());
		}
	}

	@Test
	public void unknownOrReusedCodeIsRefused() throws IOException {
		GoogleStandIn.addAccount("bob@example.com", "Bob");
		CloudAuthFlow flow = CloudAuthFlow.createFlow("gdrive", REDIRECT, false);
		String code = approve(flow.initFlow());
		try {
			// A made-up code is refused with 400 before the real code is used, so a failed
			// exchange must not spoil the flow for the real one.
			flow.finishFlow(Map.of("code", new String[] {"4/unknown"}));
			fail("unknown code accepted");
		}
		catch (TokenResponseException expected) {
			assertEquals(400, expected.getStatusCode());
		}
		// initFlow() is called again before each further finishFlow(), so each exchange has its
		// own start; the second use of the same code is still refused with 400.
		flow.initFlow();
		assertTrue(refreshes(flow.finishFlow(Map.of("code", new String[] {code})).getToken()));
		flow.initFlow();
		try {
			flow.finishFlow(Map.of("code", new String[] {code}));
			fail("a code was used twice");
		}
		catch (TokenResponseException expected) {
			assertEquals(400, expected.getStatusCode());
		}
	}
}
