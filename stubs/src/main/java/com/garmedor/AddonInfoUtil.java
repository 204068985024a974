/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

import java.util.Set;

/**
 * The licence answer. This stand-in knows of no purchase: the edition is FREE until a test's own
 * call to {@link AddonInfo#setEdition} sets another one; nothing else sets it.
 */
public final class AddonInfoUtil {
	public static final class AddonInfo {
		private volatile Addon.Edition edition = Addon.Edition.FREE;

		public Addon.Edition edition() {
			return edition;
		}

		/** For tests only. */
		public void setEdition(Addon.Edition edition) {
			this.edition = edition;
		}
	}

	private static final AddonInfo INFO = new AddonInfo();

	private AddonInfoUtil() {
	}

	public static AddonInfo addonInfo() {
		return INFO;
	}

	/** " (PRO, ORO)": the editions a feature is offered in, for its title; "" for none. */
	public static String constructSuffix(Set<Addon.Edition> editions) {
		if (editions.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(" (");
		for (Addon.Edition e : editions) {
			sb.append(sb.length() > 2 ? ", " : "").append(e);
		}
		return sb.append(')').toString();
	}
}
