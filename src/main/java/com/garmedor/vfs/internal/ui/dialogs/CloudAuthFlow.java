package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.deltopia.io.VfsService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of OAuth authentication mechanism which is compatible to RemoteResourceDialog.
 * <br>Current implementing subclasses are:
 * <li>{@link GoogleAuthFlow}</li>
 * <li>{@link DropboxAuthFlow}</li>
 **/
public abstract class CloudAuthFlow  {

	/** Logger named after the concrete subclass. */
	protected final Logger LOG;

	/**
	 * Creates the authentication flow for the specified cloud scheme.
	 *
	 * @param  scheme	The cloud scheme.
	 * @return 		An instance of the cloud dependent authentication object. SEE subclasses !
	 */
	public static final CloudAuthFlow createFlow(String scheme, String redirectUrl, boolean retrieveAccount) {

		// Called on scheme, so a null scheme throws NullPointerException. Only the Google and
		// Dropbox schemes are accepted.
		if (scheme.equals(VfsService.GOOGLE.scheme()))
			return new GoogleAuthFlow(redirectUrl, retrieveAccount);
		if (scheme.equals(VfsService.DROPBOX.scheme()))
			return new DropboxAuthFlow(redirectUrl, retrieveAccount);

		throw new IllegalArgumentException("Unknown scheme: " + scheme);
	}

	/**
	 * If <code>true</code> the corresponding cloud account will be retrieved post
	 * token retrieval. Otherwise this is ommitted.
	 */
	protected final boolean retrieveAccount;

	/** The redirect call-back address. */
	protected final String redirectUrl;

	/** Creates the flow with the specified redirect call-back address. */
	protected CloudAuthFlow(String redirectUrl, boolean retrieveAccount) {
		super();
		// A null or empty redirect address is rejected.
		if (StringUtil.isEmpty(redirectUrl)) {
			throw new IllegalArgumentException("Invalid redirectUrl: " + redirectUrl);
		}
		this.redirectUrl = redirectUrl;
		this.retrieveAccount = retrieveAccount;
		// getClass() is the runtime subclass, so log lines are named after the concrete flow.
		LOG = LoggerFactory.getLogger(getClass());
	}

	/**
		Will be triggered after the redirect call has been received with its parameters.
		It does the CloudService specific finishing work.
	*/
	public final AuthToken finishFlow(Map<String, String[]> redirectCall) throws IOException {
		// Null or empty redirect parameters are rejected before the subclass sees them.
		if (redirectCall == null || redirectCall.isEmpty()) {
			throw new IllegalArgumentException("Invalid params: "+redirectCall);
		}
		AuthToken token = finishFlowImpl(redirectCall);
		// Subclasses must return a token or throw; a null result becomes IllegalStateException.
		if (token == null) {
			throw new IllegalStateException("Null generated token");
		}
		if (LOG.isInfoEnabled()) {
			// Logs AuthToken.toString(), which shows at most half of the token.
			LOG.info("Got token: " + token);
		}
		return token;
	}
	protected abstract AuthToken finishFlowImpl(Map<String, String[]> redirectCall) throws IOException;

	/**
	 *  Generates the VfsService specific authorization URL.
	 *  @return The compiled authorization URL.
	 */
	public final String initFlow() throws IOException {
		String authUrl = initFlowImpl();
		// Subclasses must produce a non-empty URL.
		if (StringUtil.isEmpty(authUrl)) {
			throw new IllegalArgumentException("Invalid generated authUrl: " + authUrl);
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Generate authorization URL: " + authUrl);
		}
		return authUrl;
	}
	protected abstract String initFlowImpl() throws IOException;
}
