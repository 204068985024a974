/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import com.deltopia.interfaces.IPrincipal;

/** A numeric user or group id. */
public class Principal implements IPrincipal {
	private final int id;

	public Principal(int id) {
		this.id = id;
	}

	@Override
	public int id() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
