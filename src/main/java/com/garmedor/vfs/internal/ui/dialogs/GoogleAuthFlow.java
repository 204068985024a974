/*
 * Runs the Google OAuth authorization-code sign-in for Drive access. initFlowImpl builds a
 * GoogleAuthorizationCodeFlow and returns the consent URL, and finishFlowImpl exchanges the
 * returned code for tokens. The refresh token becomes the stored AuthToken. The short-lived access
 * token is used only to look up the account when retrieveAccount is set. initFlowImpl must run
 * first, since it creates the HTTPS transport and the flow that finishFlowImpl and getAccount both
 * use, and the flow is dropped after each finish.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.User;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GoogleAuthFlow extends CloudAuthFlow {
	public static final String APP_NAME = "GarmeDor"; //$NON-NLS-1$
	public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID"; //$NON-NLS-1$
	public static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET"; //$NON-NLS-1$
	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive");
	private GoogleAuthorizationCodeFlow flow;
	private NetHttpTransport httpTransport;

	GoogleAuthFlow(String redirectUrl, boolean retrieveAccount) {
		super(redirectUrl, retrieveAccount);
	}

	@Override
	protected AuthToken finishFlowImpl(Map<String, String[]> params) throws IOException {
		try {
			// Only the first "code" value is used. If the parameter is absent, get returns null
			// and a NullPointerException escapes, since this method has no catch.
			String code = params.get("code")[0]; //$NON-NLS-1$
			GoogleTokenResponse response = flow.newTokenRequest(code).setRedirectUri(redirectUrl).execute();
			String refreshToken = response.getRefreshToken();
			return new AuthToken(refreshToken,
					retrieveAccount ? getAccount(response.getAccessToken(), refreshToken) : null);
		}
		finally {
			// Cleared even on failure, so a retry needs a fresh initFlowImpl.
			flow = null;
		}
	}

	private CloudAccount getAccount(String accessToken, String refreshToken) {
		// Reuses the transport made in initFlowImpl; the refresh token lets the credential renew
		// the access token if it has expired.
		GoogleCredential credential = new GoogleCredential.Builder().setClientSecrets(CLIENT_ID, CLIENT_SECRET)
				.setJsonFactory(JacksonFactory.getDefaultInstance()).setTransport(httpTransport).build();
		credential.setAccessToken(accessToken);
		credential.setRefreshToken(refreshToken);
		Drive.Builder builder = new Drive.Builder(credential.getTransport(), credential.getJsonFactory(), credential);
		builder.setApplicationName(APP_NAME);
		Drive drive = builder.build();
		About about = null;
		try {
			about = drive.about().get().execute();
		}
		catch (Exception e) {
			LOG.warn("Cannot get account info", e); //$NON-NLS-1$
		}
		String accountId = null;
		// retrieve fields
		String userName = null;
		String email = null;
		if (about != null) {
			User user = about.getUser();
			userName = user.getDisplayName();
			email = user.getEmailAddress();
			// The email is the only id source here. If it is empty or the About request failed,
			// the timestamp fallback below applies, giving "GD_" followed by the current
			// milliseconds.
			accountId = email;
		}
		if (StringUtil.isEmpty(accountId)) {
			accountId = String.valueOf(System.currentTimeMillis());
			LOG.warn("Cannot get account info: " + about + ". Will use current date: " + accountId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new CloudAccount("GD_" + accountId, userName, email); //$NON-NLS-1$
	}

	@Override
	public String initFlowImpl() throws IOException {
		// build flow
		if (httpTransport == null) {
			try {
				httpTransport = GoogleNetHttpTransport.newTrustedTransport();
			}
			catch (GeneralSecurityException e) {
				throw new IOException("Failed to create HTTPS transport", e); //$NON-NLS-1$
			}
		}
		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, CLIENT_ID, CLIENT_SECRET, SCOPES)
				.setAccessType("offline").setApprovalPrompt("force").build();
		return flow.newAuthorizationUrl().setRedirectUri(redirectUrl).build();
	}
}
