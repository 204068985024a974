/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor.ui;

public final class Alerts {
	private Alerts() {
	}

	/** The messages of the exception and its causes, each once, joined by ": ". */
	public static String fetchErrorMessage(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (Throwable c = t; c != null; c = c.getCause()) {
			String msg = c.getMessage();
			if (msg != null && sb.indexOf(msg) == -1) {
				sb.append(sb.length() > 0 ? ": " : "").append(msg);
			}
		}
		return sb.length() > 0 ? sb.toString() : t.getClass().getSimpleName();
	}
}
