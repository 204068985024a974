/*
 * Revokes a stored Dropbox access token by building a client for it and asking the server to
 * disable it. Any DbxException is turned into an IOException, so callers see one failure type.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;

import java.io.IOException;

final class DropboxDeAuthFlow extends CloudDeauthFlow {
	DropboxDeAuthFlow(AuthToken aToken) {
		super(aToken);
	}

	@Override
	protected void deauthImpl() throws IOException {
		DbxRequestConfig config = new DbxRequestConfig(DropboxAuthFlow.CLIENT_NAME, DropboxAuthFlow.LOCALE);
		DbxClient client = new DbxClient(config, token.getToken());
		try {
			client.disableAccessToken();
		}
		catch (DbxException e) {
			throw new IOException("Failed to disable token", e); //$NON-NLS-1$
		}
	}
}
