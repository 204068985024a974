/*
 * Checks the local redirect server used for web sign-in. A GET to a redirect URL hands its query
 * parameters to the listener, and the server answers 200 with the listener's text. It answers 400
 * with an error text when code is missing or the listener throws.
 */
package com.garmedor.webauth;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WebAuthServerTest {
	private static String get(String url, int status) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(status, c.getResponseCode());
		// HttpURLConnection gives the body of an error status only through getErrorStream(), so
		// the stream is picked by the expected status.
		try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void answersWithTheListenersTextOr400() throws Exception {
		WebAuthServer server = WebAuthServer.getInstance();
		String url = server.getRedirectUrl("dropbox");
		assertEquals("http://localhost:8000/auth-finish-dropbox", url);
		server.startWebServer(params -> {
			if (params.get("code")[0].equals("bad")) {
				throw new IllegalStateException("refused");
			}
			return "signed in with " + params.get("code")[0];
		});
		try {
			assertEquals("signed in with c1", get(url + "?code=c1&state=s", 200));
			assertEquals("Missing parameter 'code'", get(url + "?state=s", 400));
			assertEquals("refused", get(server.getRedirectUrl("gdrive") + "?code=bad", 400));
		} finally {
			server.stopWebServer();
		}
	}
}
