/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.interfaces;

import java.io.IOException;
import java.io.InputStream;

/** A destination that takes its whole content from a stream. */
public interface ICopyFrom {
	/** Copies all of <code>in</code> into this file and returns the number of bytes copied. */
	long copyFrom(InputStream in, String name, String mimeType, long modifiedTime, ISyncProgressMonitor monitor)
			throws IOException;
}
