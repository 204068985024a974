/*
 * Runs the Dropbox OAuth web sign-in. initFlowImpl builds a DbxWebAuth over the fixed app key,
 * request config and redirect URL, and returns the authorization URL from start(). finishFlowImpl
 * then hands the redirect's query parameters to finish() to get an access token. The two must be
 * called in that order, because finishFlowImpl reads the webAuth field that initFlowImpl sets and
 * clears it whatever the outcome. When retrieveAccount is set, getAccount looks up the user to
 * build a CloudAccount; a failed lookup only logs and falls back to a generated id.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.dropbox.core.DbxAccountInfo;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class DropboxAuthFlow extends CloudAuthFlow {
	static final String CLIENT_NAME = "DW-DB/1.0"; //$NON-NLS-1$
	static final String LOCALE = Locale.ENGLISH.toString();
	private static final String CLIENT_ID = "YOUR_DROPBOX_APP_KEY"; //$NON-NLS-1$
	private static final String CLIENT_SECRET = "YOUR_DROPBOX_APP_SECRET"; //$NON-NLS-1$
	/**
	 * Static, so every instance shares the one stored value that DbxWebAuth writes in start() and
	 * checks in finish().
	 */
	private static final DbxSessionStore SESSION_STORE = new InMemorySessionStore();
	private final DbxAppInfo appInfo;
	private final DbxRequestConfig config;
	private DbxWebAuth webAuth;

	DropboxAuthFlow(String redirectUrl, boolean retrieveAccount) {
		super(redirectUrl, retrieveAccount);
		appInfo = new DbxAppInfo(CLIENT_ID, CLIENT_SECRET);
		config = new DbxRequestConfig(CLIENT_NAME, LOCALE);
	}

	@Override
	protected AuthToken finishFlowImpl(Map<String, String[]> params) throws IOException {
		try {
			// Calling this without a prior initFlowImpl dereferences a null webAuth; the resulting
			// exception is caught below and rethrown as an IOException.
			DbxAuthFinish authFinish = webAuth.finish(params);
			return new AuthToken(authFinish.accessToken, retrieveAccount ? getAccount(authFinish.accessToken) : null);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			// Cleared even on failure, so each finish needs a fresh initFlowImpl.
			webAuth = null;
		}
	}

	@Override
	protected String initFlowImpl() throws IOException {
		webAuth = new DbxWebAuth(config, appInfo, redirectUrl, SESSION_STORE);
		return webAuth.start();
	}

	private CloudAccount getAccount(String accessToken) {
		DbxRequestConfig config = new DbxRequestConfig(DropboxAuthFlow.CLIENT_NAME, Locale.getDefault().toString());
		DbxClient client = new DbxClient(config, accessToken);
		DbxAccountInfo accountInfo = null;
		try {
			accountInfo = client.getAccountInfo();
		}
		catch (Exception e) {
			LOG.warn("Cannot get account info", e); //$NON-NLS-1$
		}
		String accountId = null;
		// retrieve fields
		String userName = null;
		String email = null;
		if (accountInfo != null) {
			userName = accountInfo.displayName;
			email = accountInfo.email;
			// A non-empty email wins as the id; otherwise the numeric user id is used, so userId
			// 42 gives "DB_42".
			if (StringUtil.isEmpty(email)) {
				accountId = String.valueOf(accountInfo.userId);
				LOG.warn("Cannot get account info: " + accountInfo + ". Will use user ID: " + accountId); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				accountId = email;
			}
		}
		// Reached with an empty id only when the account lookup failed; the current time in
		// milliseconds keeps the id non-empty.
		if (StringUtil.isEmpty(accountId)) {
			accountId = String.valueOf(System.currentTimeMillis());
			LOG.warn("Cannot get account info: " + accountInfo + ". Will use current date: " + accountId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new CloudAccount("DB_" + accountId, userName, email); //$NON-NLS-1$
	}

	private static class InMemorySessionStore implements DbxSessionStore {
		private String value;

		@Override
		public void clear() {
			value = null;
		}

		@Override
		public String get() {
			return value;
		}

		@Override
		public void set(String value) {
			this.value = value;
		}
	}
}
