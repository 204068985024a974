package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

/** Contains the authentication token and potentially its corresponding {@link CloudAccount}. */
public final class AuthToken {

	/** The accound of the authorization. */
	private final CloudAccount account;

	/** The authorization token. */
	private final String token;

	AuthToken(String token, CloudAccount account) {
		super();
		this.account = account;
		// A token must be non-null and non-empty; the account may be null.
		if (StringUtil.isEmpty(token)) {
			throw new IllegalArgumentException("Invalid token: " + token);
		}
		this.token = token;
	}

	/** The associated CloudAccount. */
	public CloudAccount getAccount() {
		return account;
	}

	/** The generated access token. */
	public String getToken() {
		return token;
	}

	/**
	 * Warning: For security reason the token is displayed only to half
	 * length, and not at all if it has 8 characters or less.
	 */
	@Override
	public String toString() {
		final int len = token.length();
		// For example, a 9-character token shows its first 4 characters (9/2) followed by "...".
		return (len > 8 ? token.substring(0, len/2)+"..." : "*****") +
				(account != null ? ", account: "+account : "");
	}

}
