package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.io.VfsService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** This class is the OAUTH de-authentication protocol for a cloud service.
 * <p>
 * Current implementing subclasses are:
 * <li>{@link GoogleDeAuthFlow}</li>
 * <li>{@link DropboxDeAuthFlow}</li>
 * </p>
 **/
public abstract class CloudDeauthFlow {

	/**
	 * Static and named after the base class, unlike the per-subclass logger of CloudAuthFlow.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(CloudDeauthFlow.class);

	/**
	 * Creates the de-authentication flow for the specified cloud scheme.
	 *
	 * @param  scheme	The cloud scheme.
	 * @param  token	The access token to no longer be used.
	 * @return 		An instance of the cloud dependent de-authentication object. SEE subclasses !
	 */
	public static final CloudDeauthFlow createFlow(String scheme, AuthToken token) {

		// Same scheme rules as CloudAuthFlow.createFlow: a null scheme throws, and only Google and
		// Dropbox are accepted.
		if (scheme.equals(VfsService.GOOGLE.scheme()))
			return new GoogleDeAuthFlow(token);
		if (scheme.equals(VfsService.DROPBOX.scheme()))
			return new DropboxDeAuthFlow(token);

		throw new IllegalArgumentException("Unknown scheme: " + scheme);
	}

	protected final AuthToken token;

	/** Creates the flow for the specified token. */
	protected CloudDeauthFlow(AuthToken token) {
		super();
		// A null token is rejected here, so subclasses can rely on it.
		if (token == null) {
			throw new IllegalArgumentException("Token is null");
		}
		this.token = token;
	}

	/**
	 * De-authorizes the token at the cloud service.
	 */
	public final void deauth() throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info("-> DeAuthorize token: "+this);
		}
		// If deauthImpl throws, the closing log line is not written.
		deauthImpl();
		if (LOG.isInfoEnabled()) {
			LOG.info("<- DeAuthorize token: "+this);
		}
	}
	protected abstract void deauthImpl() throws IOException;

	@Override
	public String toString() {
		// Uses AuthToken.toString(), which shows at most half of the token.
		return getClass().getSimpleName() + ", " + "token=" + token;
	}
}
