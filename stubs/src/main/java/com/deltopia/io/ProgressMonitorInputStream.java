/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read and reports them to the monitor. */
public class ProgressMonitorInputStream extends FilterInputStream {
	private final ISyncProgressMonitor monitor;
	private long totalBytes;

	public ProgressMonitorInputStream(String name, InputStream in, ISyncProgressMonitor monitor) {
		super(in);
		this.monitor = monitor;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	private void count(int n) {
		totalBytes += n;
		if (monitor != null) {
			monitor.worked(n);
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
