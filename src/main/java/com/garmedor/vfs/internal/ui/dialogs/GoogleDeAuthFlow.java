/*
 * Revokes a Google OAuth token by sending a GET request to Google's revocation endpoint with the
 * token as a query parameter. The HTTPS transport is created lazily on first use and kept for the
 * instance. A failure to create it is rethrown as an IOException.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.security.GeneralSecurityException;

final class GoogleDeAuthFlow extends CloudDeauthFlow {
	private NetHttpTransport httpTransport;

	protected GoogleDeAuthFlow(AuthToken aToken) {
		super(aToken);
	}

	@Override
	protected void deauthImpl() throws IOException {
		if (httpTransport == null) {
			try {
				httpTransport = GoogleNetHttpTransport.newTrustedTransport();
			}
			catch (GeneralSecurityException e) {
				throw new IOException("Failed to create HTTPS transport", e); //$NON-NLS-1$
			}
		}
		HttpRequest request = httpTransport.createRequestFactory()
				.buildGetRequest(
						new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + token.getToken())); //$NON-NLS-1$
		// Makes a non-success HTTP status throw an HttpResponseException, an IOException, from
		// execute. A failed revocation therefore reaches the caller instead of only being logged.
		request.setThrowExceptionOnExecuteError(true);
		HttpResponse response = request.execute();
		if (LOG.isInfoEnabled()) {
			LOG.info("Revoke Google token response: " + response); //$NON-NLS-1$
		}
		response.disconnect();
	}
}
