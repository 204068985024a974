package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;

/** Represents a single account on a cloud service. */
public class CloudAccount {

	private final String displayName;
	private final String email;
	private final String id;

	/**
	 * Creates a CloudAccount having that attributes concersing with 
	 * {@link #getDisplayName()}, {@link #getEmail()} and {@link #getId()}.
	 */
	public CloudAccount(String id, String displayName, String email) {
		super();
		// An id is required; name and email are optional.
		if (StringUtil.isEmpty(id)) {
			throw new IllegalArgumentException("id");
		}
		this.id = id;
		// Empty values are stored as null, so the getters return null, never "".
		this.displayName = StringUtil.isEmpty(displayName) ? null : displayName;
		this.email = StringUtil.isEmpty(email) ? null : email;
	}

	/** The display name of the account, usually the name of the vfs account's owner. */
	public final String getDisplayName() {
		return displayName;
	}

	/** The corresponding email. */
	public final String getEmail() {
		return email;
	}

	/** The id by witch the vfs service distinct that account. */
	public final String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "id=" + id + ", displayName='" + displayName + '\''
				+ ", email='" + email + '\'';
	}

}
