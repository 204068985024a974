/*
 * Stand-in for the cloud services' https hosts (Google accounts and Drive, Dropbox): one HTTP server
 * on loopback. With the setting "vfs.standins" (system property) or VFS_STANDINS (environment
 * variable, which wins) holding a port number (0: any free port), https URLs of the JVM are answered by it:
 * https://HOST/PATH?QUERY goes to http://127.0.0.1:PORT/HOST/PATH?QUERY, where each service's
 * stand-in registers its paths.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Executors;

public final class StandIns {
	public static final String SETTING = "vfs.standins";

	private static HttpServer server;

	private StandIns() {
	}

	/** The setting's value (the environment variable first), or null when the stand-ins are not wanted. */
	public static String setting() {
		String value = System.getenv("VFS_STANDINS");
		return value != null ? value : System.getProperty(SETTING);
	}

	/** Starts the server (once) on the setting's port (any free port without one), installs the https mapping; returns the port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			String value = setting();
			int port = value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in");
				t.setDaemon(true);
				return t;
			}));
			// service stand-ins register here
			DropboxStandIn.register();
			GoogleStandIn.register();
			server.start();
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
		}
		return server.getAddress().getPort();
	}

	/** The port of the running server. */
	public static synchronized int port() {
		return server.getAddress().getPort();
	}

	/** Answers https://HOST/PATH... (hostAndPath "HOST/PATH") with the handler. */
	public static synchronized void register(String hostAndPath, HttpHandler handler) {
		server.createContext("/" + hostAndPath, handler);
	}

	/** The loopback URL that answers for an https URL. */
	public static URL loopbackUrl(URL https) throws IOException {
		return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port(), "/" + https.getHost() + https.getFile());
	}

	private static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return new LoopbackHttpsConnection(url);
		}

		@Override
		protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
			return openConnection(url);
		}
	}
}
