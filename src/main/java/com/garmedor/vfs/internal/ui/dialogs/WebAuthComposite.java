/*
 * Lets the user authorize one cloud service through a browser OAuth flow and keeps the resulting
 * token. Pressing the auth button starts the shared local WebAuthServer, builds a CloudAuthFlow
 * with that server's redirect URL and opens the authorization page in the desktop browser. The
 * server then calls finishAuthorization on its own thread, which completes the flow, stores the
 * token and notifies the listener. The token lives in authToken under synchronized(this), and all
 * widget updates are posted to the display with GuiExecutor. Tokens are persisted in secure
 * preferences under full scheme plus email and copied into the properties when a UriInfo is built;
 * the deauth button revokes the token and clears that entry, and disposal stops the server.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.webauth.IWebAuthListener;
import com.garmedor.webauth.WebAuthServer;
import com.deltopia.StringUtil;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsService;
import com.deltopia.jface.util.DialogUtil;
import com.deltopia.ui.concurrency.GuiExecutor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite for authorization via OAuth.
 */
public class WebAuthComposite extends AuthComposite {

	private static final Logger LOG = LoggerFactory.getLogger(WebAuthComposite.class);


	
	/**
	 * Callbacks after a token is obtained or revoked; successfulAuth runs on the web server's
	 * thread, successfulDeAuth on the thread that handled the button click.
	 */
	public interface IAuthListener {
		void successfulAuth(AuthToken aToken);
		void successfulDeAuth(AuthToken aToken);
	}
	
	/** Current OAuth authorization flow. */
	private CloudAuthFlow authFlow = null;
	/**
	 * Guarded by this because the web server thread writes it while the UI thread reads it; null
	 * means nothing is authorized.
	 */
	private AuthToken authToken = null;
	
	private Button btnAuth;
	private Button btnDeauth;
	/**
	 * Never null, enforced by the constructor.
	 */
	private final IAuthListener onAuth;

	/**
	 * Stops the local web server once the composite is disposed, so no callback reaches a disposed
	 * widget.
	 */
	private DisposeListener onDispose = new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			stopWebServer();
		}
	};
	
	/**
	 * Shared by both buttons, which tells them apart by the event's widget.
	 */
	private SelectionListener onSelection = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.widget == btnAuth) {
				startAuthorization();
			} else if (e.widget == btnDeauth) {
				removeAuthToken();
			}
		}
	};

	/**
	 * Bridges the server callback to finishAuthorization; the returned text becomes the HTTP
	 * response body, and an exception becomes a 400 response carrying its message.
	 */
	private IWebAuthListener onWebAuth = new IWebAuthListener() {
		@Override
		public String finishAuth(Map<String, String[]> aParams) throws Exception {
			return finishAuthorization(aParams);
		}
	};

	/** Web server for authorization tokens. */
	private WebAuthServer server = null;
	
	/**
	 * Constructor.
	 * @param aParent can't be null
	 * @param aStyle
	 * @param aOnAuth can't be null
	 * @param aService can't be null
	 * 
	 * @throws NullPointerException if <code>aOnAuth</code> is null
	 */
	public WebAuthComposite(
		final Composite aParent, 
		int aStyle, 
		IAuthListener aOnAuth, 
		VfsService aService, 
		RemoteResourceSheet.IResourceDialogInfo aDialogInfo
	) {
		super(aParent, aStyle, aService, aDialogInfo);
		
		if (aOnAuth == null) {
			throw new NullPointerException("onAuth"); //$NON-NLS-1$
		}

		onAuth = aOnAuth;
		
		// Runs only after onAuth is assigned, because createControls wires listeners that may use
		// it.
		createControls();
	}

	private Button addButton(Composite par, String text) {
		Button btn = new Button(par, SWT.NONE);
		btn.setText(text);
		btn.addSelectionListener(onSelection);
		return btn;
	}

	@Override
	protected String constructUri(UriInfo aUriInfo, boolean aForDisplay) {
		final UriInfo ui;
		
		if (aUriInfo != null) {
			ui = aUriInfo;
		} else {
			ui = uriInfo;
		}

		if (ui == null) {
			// Neither an argument nor a stored UriInfo exists, so there is nothing to show.
			return ""; //$NON-NLS-1$
		}

		String uri = ui.uri();
		String acc = ui.email();

		if (acc.isEmpty()) {
			// Without an account email the URI is returned unchanged.
			return uri;
		}
		
		String scheme = service().fullScheme();
		
		StringBuilder sb = new StringBuilder();
		sb.append(scheme);
		sb.append(acc);
		
		int from = scheme.length();
		int to = uri.length();
		String path = uri.substring(from, to);
		
		sb.append(path);
		
		return sb.toString();
	}

	/** 
	 * Constructs URI-info from the current state of the dialog.
	 * @return never null.
	 */
	public UriInfo constructUriInfo() {
		
		// The token is copied into props() and secure storage first, so the UriInfo built below
		// carries the auth token, email and account id.
		AuthToken authToken = getAuthToken();
		if (authToken != null) {
			writeAuthToken(authToken);
		}
		
		// File dialogs select a FILE, all others a FOLDER; only a folder gets the FOLDER content
		// type.
		FileType fType = dialogInfo().isFileDialog() ? FileType.FILE : FileType.FOLDER;
		ContentType cType = fType.isFolder() ? ContentType.FOLDER : ContentType.UNKNOWN;
		
		// Kept in the field so that constructUri(null, ...) can display it later.
		uriInfo = new UriInfo(
			service().fullScheme(),
			fType,
			cType,
			null,
			props()
		);
		
		return uriInfo;
	}

	/** Create controls on this control. */
	@Override
	protected void createControls() {
		
		super.createControls();
		
		final Composite c = DialogUtil.createComposite(this, 2, 1, false);
		
		btnAuth = addButton(c, Msg.WebAuthComposite_auth);
		btnDeauth = addButton(c, Msg.WebAuthComposite_deauth);
		
		// Starts unauthorized, which disables the deauth button once the posted update runs.
		setAuthToken(null);	

		addDisposeListener(onDispose);

		installListeners();
		
		UriInfo mruInfo = dialogInfo().mruUriInfo();
		setMruUriInfo(mruInfo);
		
		// The most recently used entry restores a token, while a null or empty entry leaves the
		// composite unauthorized.
		if (mruInfo != null && !mruInfo.isEmpty()) {
			readAuthToken(mruInfo);
		}
		
		fillRecentCombo();
		showUri();
	}

	/**
	 * Called on the web server's thread; authFlow must already be set by startAuthorization.
	 */
	private String finishAuthorization(Map<String, String[]> aParams) throws IOException {
		
		if (LOG.isInfoEnabled()) {
			LOG.info(">>> Finish authorization"); //$NON-NLS-1$
		}

		try {
			
			AuthToken aToken = authFlow.finishFlow(aParams);
			
			if (LOG.isInfoEnabled()) {
				LOG.info("<<< Finish authorization"); //$NON-NLS-1$
			}
			
			// The token is stored before the listener is notified, so the listener sees
			// isDoneAuthorizing() as true.
			setAuthToken(aToken);
			onAuth.successfulAuth(aToken);

			reportStatus(NLS.bind(Msg.WebAuthComposite_authSucceeded, service().displayName()), null);
			
			// This text is sent back as the browser page's content.
			return NLS.bind(Msg.WebAuthComposite_authConfirm, service().displayName());
			
		} catch (Exception exc) {
			
			String msg = NLS.bind(Msg.WebAuthComposite_authFailed, 
				service().displayName(), 
				exc.getMessage()
			);
				
				reportStatus(msg, exc);
				
				// Rethrown so that the server answers the browser with an error response.
				throw new IOException(msg, exc);
		}
	}
	
	/** 
	 * @return can be null. 
	 */
	public AuthToken getAuthToken() {
		// Synchronized because the web server thread can write the token at any time.
		synchronized (this) {
			return authToken;
		}
	}

	/** @return <code>true</code> if auth. token is available. */
	public boolean isDoneAuthorizing() {
		synchronized (this) {
			return authToken != null;
		}
	}
	
	
	
	private void openUrl(String aUrl) throws IOException {
		
		if (LOG.isInfoEnabled()) {
			LOG.info("Open URL: " +aUrl); //$NON-NLS-1$
		}
		
		URI uri = URI.create(aUrl);
		// A malformed URL throws from URI.create; startAuthorization's catch reports it.
		Desktop.getDesktop().browse(uri);
	}
	
	/**
	 * Reads auth. token from secure storage. 
	 */
	public void readAuthToken(UriInfo aUriInfo) {
		
		// First, read from secure storage.
		
		String authToken;
		
		String email = aUriInfo.email();
		// Same key that writeAuthToken uses, so a stored token is found again; an empty email
		// gives the bare full scheme as the key.
		String key = service().fullScheme() + aUriInfo.email();
		authToken = SecurePrefsUtil.get(key, ""); //$NON-NLS-1$
		
		// Second, read from UriInfo.
		
		if (authToken.isEmpty()) {
			// An empty secure entry falls back to the token saved in the UriInfo.
			authToken = aUriInfo.authToken();
		}

		if (!authToken.isEmpty()) {
			CloudAccount account = null;
			// An account is attached only when both email and account id are present; its display
			// name is left empty.
			if (!email.isEmpty()) {
				String accountId = aUriInfo.accountId();
				if (!accountId.isEmpty()) {
					account = new CloudAccount(accountId, "", email); //$NON-NLS-1$
				}
			}
			setAuthToken(new AuthToken(authToken, account));
		} else {
			// An entry without token leaves nothing authorized.
			setAuthToken(null);
		}
		
		// Lets the dialog refresh its buttons from the new authorization state.
		dialogInfo().updateButtons();
	}

	/** Remove auth. token from cloud server. */
	private void removeAuthToken() {
		
		AuthToken token = getAuthToken();
		final CloudDeauthFlow deauth = CloudDeauthFlow.createFlow(service().scheme(), token);
		
		// No deauth flow for this scheme, so the token stays as it is.
		if (deauth == null) {
			return;
		}
		
		try {
			// Local state is cleared only after the server-side revoke succeeds; on failure the
			// token stays.
			deauth.deauth();
			// The revoked token is neither kept nor stored any longer.
			setAuthToken(null);
			// An empty value counts as absent in readAuthToken, which then falls back to the
			// UriInfo's token.
			SecurePrefsUtil.put(service().fullScheme() + email(token), ""); //$NON-NLS-1$
			onAuth.successfulDeAuth(token);

			reportStatus(NLS.bind(Msg.WebAuthComposite_deauthSucceeded, service().displayName()), null);
			
		} catch (Exception exc) {
			reportStatus(NLS.bind(Msg.WebAuthComposite_deauthFailed, service().displayName(), exc.getMessage()), exc);
		}
	}

	private void reportStatus(final String aMsg, final Exception aExc) {

		// Only failures are logged; success messages go to the alert alone.
		if (aExc != null) {
			LOG.warn(aMsg, aExc);
		}

		// Posted to the display because this can run on the web server's thread; a disposed
		// composite shows nothing.
		GuiExecutor.instance().asyncExec(getDisplay(), new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					if (aExc == null) {
						showAlert(true, aMsg, SWT.NONE);
					} else {
						showAlert(true, aMsg, SWT.ICON_ERROR);
					}
				}
			}
		});
	}
	
	/**
	 * Updates auth. token variable and GUI.
	 * @param aToken can be null
	 */
	private void setAuthToken(final AuthToken aToken) {
		
		final boolean enabled;

		synchronized (this) {
			authToken = aToken;
			// Computed inside the lock so the posted update matches the token set in this call.
			enabled = (aToken != null);
		}
		
		GuiExecutor.instance().asyncExec(getDisplay(), new Runnable() {
			@Override
			public void run() {
				if (!isDisposed()) {
					btnDeauth.setEnabled(enabled);
				}
			}
		});
	}
	
	/** Start OAuth authorization process. */
	private void startAuthorization() {
		
		if (LOG.isInfoEnabled()) {
			LOG.info(">>> Start authorization"); //$NON-NLS-1$
		}

		try {

			// The server must be running before a redirect URL is requested; getRedirectUrl throws
			// IllegalArgumentException for a non-cloud scheme, which the catch below reports.
			startWebServer();

			String redirectUri = server.getRedirectUrl(service().scheme());

			// Each attempt replaces the flow, so finishAuthorization completes only the latest
			// one.
			authFlow = CloudAuthFlow.createFlow(service().scheme(), redirectUri, true);
			String url = authFlow.initFlow();
			
			openUrl(url);

			if (LOG.isInfoEnabled()) {
				LOG.info("<<< Start authorization"); //$NON-NLS-1$
			}
			
		} catch (Exception exc) {
			
			String msg = NLS.bind(Msg.WebAuthComposite_authFailed, 
				service().displayName(), 
				exc.getMessage()
			);
			
			reportStatus(msg, exc);
		}
	}
	
	private void startWebServer() throws IOException {
		// Started at most once per composite; the singleton's startWebServer stops any running
		// server first, so the composite that starts it last receives the callbacks.
		if (server == null) {
			server = WebAuthServer.getInstance();
			server.startWebServer(onWebAuth);
		}
	}

	private void stopWebServer() {
		if (server != null) {
			try {
				server.stopWebServer();
				// The field is cleared only when stopping succeeds; a failure is logged and the
				// reference kept.
				server = null;
			} catch (Exception exc) {
				LOG.warn("Failed to stop web server", exc); //$NON-NLS-1$
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garmedor.vfs.internal.ui.dialogs.AuthComposite#updateButtons(com.garmedor.UriInfo)
	 */
	@Override
	protected void updateButtons(UriInfo aUriInfo) {
		// A newly selected UriInfo re-reads its token, which also refreshes the deauth button.
		readAuthToken(aUriInfo);
	}
	
	/** The email of the token's account, or for a token without account the one in the properties. */
	private String email(AuthToken aToken) {
		CloudAccount account = aToken.getAccount();
		// Tokens read back from a UriInfo may have no account, so the email falls back to the
		// properties.
		return account != null ? account.getEmail() : StringUtil.makeSafe((String) props().get(UriInfoKey.EMAIL));
	}

	/** 
	 * Writes given authorization token to properties. 
	 * @throws NullPointerException if <code>aToken</code> is null.
	 */
	public void writeAuthToken(AuthToken aToken) {
		
		props().put(UriInfoKey.AUTH_TOKEN, aToken.getToken());
		
		CloudAccount account = aToken.getAccount();
		
		String email = email(aToken);
		props().put(UriInfoKey.EMAIL, email);
		
		// A token read back without account has no account id.
		String accountId = account != null ? account.getId() : ""; //$NON-NLS-1$
		// A token without account id leaves any earlier ACCOUNT_ID property in place.
		if (!accountId.isEmpty()) {
			props().put(UriInfoKey.ACCOUNT_ID, accountId);
		}
		
		props().put(UriInfoKey.EMAIL, email);
		
		// Same key as readAuthToken, full scheme plus email.
		String key = service().fullScheme() + email;
		SecurePrefsUtil.put(key, aToken.getToken());
	}
}
