/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
	private StreamUtil() {
	}

	/**
	 * Copies <code>in</code> to <code>out</code> after skipping <code>offset</code> bytes of the
	 * input, reporting each block to the monitor; returns the number of bytes copied.
	 */
	public static long copyStream(InputStream in, OutputStream out, long offset, ISyncProgressMonitor monitor)
			throws IOException {
		in.skipNBytes(offset);
		byte[] buf = new byte[64 << 10];
		long total = 0;
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
			total += n;
			if (monitor != null) {
				monitor.worked(n);
			}
		}
		return total;
	}

	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
