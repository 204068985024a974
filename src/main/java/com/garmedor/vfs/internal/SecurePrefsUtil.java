package com.garmedor.vfs.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps passwords, passphrases and tokens per user. Eclipse secure storage needs a running OSGi
 * platform, so the values are kept in the user's preferences (java.util.prefs).
 */
public final class SecurePrefsUtil {

	private static final Logger LOG = LoggerFactory.getLogger(SecurePrefsUtil.class);

	/**
	 * All keys share this one node under the user root.
	 */
	private static final Preferences NODE = Preferences.userRoot().node("com/garmedor/vfs/secure"); //$NON-NLS-1$

	private SecurePrefsUtil() {
	}

	/** Keys longer than the store allows are replaced by their SHA-256 hex digest (64 characters). */
	private static String storeKey(String key) {
		// Keys up to Preferences.MAX_KEY_LENGTH are stored as given, so they still appear readable
		// in the store.
		if (key.length() <= Preferences.MAX_KEY_LENGTH) {
			return key;
		}
		try {
			// 64 hex characters fit within the limit. The same long key always maps to the same
			// digest.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value stored under the key, or <code>def</code>. */
	public static String get(String key, String def) {
		// Goes through storeKey as put does, so a hashed key is found again.
		return NODE.get(storeKey(key), def);
	}

	/** Stores the value under the key. */
	public static void put(String key, String value) {
		NODE.put(storeKey(key), value);
		try {
			// Flushed right away so the value is kept if the process ends. A failed flush is only
			// logged and leaves the value in this run's node.
			NODE.flush();
		} catch (BackingStoreException e) {
			LOG.warn("Cannot store " + key, e); //$NON-NLS-1$
		}
	}
}
