/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

/**
 * Name, attributes, size and time of a file. Attribute bits: 1 folder, 0x40 symbolic link,
 * 0x10000..0x1000000 the nine rwx bits from user read to world execute, 0x2000000..0x8000000
 * setuid, setgid and sticky.
 */
public final class FileInfo {
	private final String name;
	private final int attributes;
	private final long size;
	private final long lastModifiedTime;

	public FileInfo(String name, int attributes, long size, long lastModifiedTime) {
		this.name = name;
		this.attributes = attributes;
		this.size = size;
		this.lastModifiedTime = lastModifiedTime;
	}

	public String name() {
		return name;
	}

	public int attributes() {
		return attributes;
	}

	public long size() {
		return size;
	}

	public long lastModifiedTime() {
		return lastModifiedTime;
	}

	public boolean hasPermission(int bit) {
		return (attributes & bit) != 0;
	}

	/** Readable when the user read bit is set. */
	public boolean isReadable() {
		return hasPermission(0x10000);
	}

	public boolean isSymbolicLink() {
		return hasPermission(0x40);
	}

	public FileInfo cloneUsingNewName(String newName) {
		return new FileInfo(newName, attributes, size, lastModifiedTime);
	}

	public FileInfo cloneUsingNewAttributes(int newAttributes) {
		return new FileInfo(name, newAttributes, size, lastModifiedTime);
	}

	@Override
	public String toString() {
		return name + " attr=0x" + Integer.toHexString(attributes) + " size=" + size + " time=" + lastModifiedTime;
	}
}
