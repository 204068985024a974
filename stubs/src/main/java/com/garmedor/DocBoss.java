/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

import com.garmedor.script.Role;
import com.deltopia.io.FileType;

import java.util.ArrayList;
import java.util.List;

/** The host's documents: here only the URIs opened in this run, most recent first. */
public class DocBoss {
	private final List<UriInfo> recent = new ArrayList<UriInfo>();

	/** Records an opened URI as the most recent one. */
	public synchronized void addRecent(UriInfo info) {
		recent.remove(info);
		recent.add(0, info);
	}

	/** The recent URIs of the type (files or folders), most recent first. */
	public synchronized List<UriInfo> recentUriInfos(FileType type, Role role) {
		List<UriInfo> result = new ArrayList<UriInfo>();
		for (UriInfo info : recent) {
			if (info.fileType() == type) {
				result.add(info);
			}
		}
		return result;
	}
}
