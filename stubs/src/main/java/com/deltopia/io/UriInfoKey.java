/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

/** The keys of the properties a URI info carries. */
public enum UriInfoKey {
	USERNAME, PASSWORD, EMAIL, ACCOUNT_ID, AUTH_TOKEN, ENCODING, LOCALE, LINE_ENDING, EXPLICIT_MODE, PASSIVE_MODE,
	USER_DIR_IS_ROOT, SSH_KEY, SSH_PASSPHRASE
}
