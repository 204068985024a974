/* Stand-in for the host program (the file-comparison application that loads this plug-in): plain, only what the plug-in calls. */
package com.garmedor;

import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;

import standin.StandIns;

/**
 * The host's part: loads the plug-in's factory, opens a URI (given, or chosen in the plug-in's
 * window, again and again until Cancel) and prints what it holds.
 * <p>
 * Usage: <code>App [uri [user [password]]]</code>
 */
public final class App {
	private static final App INSTANCE = new App();

	private final DocBoss docBoss = new DocBoss();

	public static App instance() {
		return INSTANCE;
	}

	public DocBoss docBoss() {
		return docBoss;
	}

	public static void main(String[] args) throws Exception {
		int rc = 0;
		try {
			rc = run(args);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			rc = 1;
		}
		System.exit(rc);
	}

	/**
	 * Opens the URI of the arguments and prints it, or, with none, each one chosen in the window until
	 * the window is cancelled; returns the exit code.
	 */
	static int run(String[] args) throws Exception {
		if (StandIns.setting() != null) {
			StandIns.start();
		}
		VfsResourceFactory factory = new VfsResourceFactory();
		if (args.length == 0) {
			Display display = Display.getDefault();
			try {
				UriInfo info;
				while ((info = choose(factory)) != null) {
					open(factory, info);
				}
			} finally {
				display.dispose();
			}
			System.out.println("Nothing was chosen.");
			return 0;
		}
		Map<UriInfoKey, Object> props = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);
		if (args.length > 1) {
			props.put(UriInfoKey.USERNAME, args[1]);
		}
		if (args.length > 2) {
			props.put(UriInfoKey.PASSWORD, args[2]);
		}
		open(factory, new UriInfo(args[0], FileType.UNKNOWN, props));
		return 0;
	}

	/** Opens the chooser with the most recent URI; gives the chosen one, or null on Cancel. */
	private static UriInfo choose(VfsResourceFactory factory) {
		List<UriInfo> recent = INSTANCE.docBoss.recentUriInfos(FileType.FILE, Role.LEFT);
		return factory.createResourceWindow(Role.LEFT, true, true, "left", new PreferenceStore(),
				recent.isEmpty() ? new UriInfo("", FileType.FILE, null) : recent.get(0)).show();
	}

	/** Opens the URI, records it as recent and prints what it holds. */
	private static void open(VfsResourceFactory factory, UriInfo info) throws Exception {
		IResource resource = factory.createResource(info, false, false);
		INSTANCE.docBoss.addRecent(info);
		System.out.println((resource.isFolder() ? "Folder " : "File ") + resource.uri());
		IFile file = factory.resolveFile(info);
		if (resource.isFolder()) {
			for (IFile child : file.listFiles(0, new NullProgressMonitor())) {
				System.out.println(String.format("%-30s %10d %tF %<tT 0x%08x", child.getName(), child.size(),
						child.getLastModifiedTime(), child.getAttributes()));
			}
			return;
		}
		String encoding = (String) info.property(UriInfoKey.ENCODING, null);
		String lineEnding = (String) info.property(UriInfoKey.LINE_ENDING, null);
		if (encoding != null) {
			System.out.println("Encoding: " + encoding);
		}
		if (lineEnding != null) {
			System.out.println("Line ending: " + lineEnding.replace("\r", "\\r").replace("\n", "\\n"));
		}
		System.out.println("Size: " + file.size());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.createInputStream(false),
				encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8))) {
			System.out.println("First line: " + reader.readLine());
		}
	}
}
