/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.interfaces;

import java.io.IOException;

public interface IMimeTypeAccessor {
	String mimeType() throws IOException;
}
