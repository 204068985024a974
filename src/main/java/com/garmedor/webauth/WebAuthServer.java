package com.garmedor.webauth;

import com.deltopia.io.URLEncodedUtils;
import com.deltopia.io.VfsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides web services for OAuth.
 */
public class WebAuthServer {

	private static final String ADDRESS = "localhost"; //$NON-NLS-1$

	private static WebAuthServer INSTANCE = null;
	
	private static final Logger LOG = LoggerFactory.getLogger(WebAuthServer.class);

	private static final int PORT = 8000;

	/**
	 * Lazily creates one instance shared by all callers; synchronized so concurrent first calls do
	 * not create two.
	 */
	public static final synchronized WebAuthServer getInstance() throws IOException {
		if (INSTANCE == null) {
			INSTANCE = new WebAuthServer();
		}
		return INSTANCE;
	}
	

	/** Registration of scheme to HTTP URL. */
	private final HashMap<String,URL>schemeToUrl;

	/** Java web-server */
	private HttpServer server = null;
	
	/**
	 * Constructor. 
	 */
	private WebAuthServer() {
		schemeToUrl = new HashMap<String,URL>(VfsUtil.CLOUD_SCHEMES.size());
		URL url;
		
		for (String scheme: VfsUtil.CLOUD_SCHEMES) {
			// There is one fixed path per cloud scheme on localhost:8000, so the redirect URLs
			// stay stable across restarts.
			String urlText = "http://"+ADDRESS+":"+PORT+"/auth-finish-"+scheme; //$NON-NLS-1$ //$NON-NLS-2$
			try {
				url = new URL(urlText);
			} catch (MalformedURLException exc) {
				// must not occur
				throw new IllegalStateException(exc);
			}
			schemeToUrl.put(scheme, url);
		}
	}

	/** 
	 * Returns an URL for OAuth registration of given scheme.
	 * @param aScheme a cloud scheme, see {@link VfsUtil#isCloudScheme(String)}
	 * @throws IllegalArgumentException if given scheme does not reference a cloud service. 
	 * @return URL
	 */
	public String getRedirectUrl(String aScheme) {
		
		if (!VfsUtil.isCloudScheme(aScheme)) {
			throw new IllegalArgumentException("Not-cloud scheme: " + aScheme); //$NON-NLS-1$
		}
		
		URL url = schemeToUrl.get(aScheme);
		return url.toExternalForm();
	}
	
	/**
	 * Shutdowns and starts web-server for auth. tokens.
	 * 
	 * @param aListener notified about new auth. token, can't be null
	 * @throws NullPointerException if <code>aListener</code> is null.
	 * @throws IOException if starting web-server fails
	 */
	public void startWebServer(final IWebAuthListener aListener) throws IOException {

		if (aListener == null) {
			throw new NullPointerException("listener"); //$NON-NLS-1$
		}

		// Closes any earlier server first so the fixed port can be bound again; a new listener
		// replaces the old one.
		stopWebServer();
		
		if (LOG.isInfoEnabled()) {
			LOG.info("-> Start web server"); //$NON-NLS-1$
		}

		// Throws IOException if port 8000 is already in use.
		HttpServer newServer = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
		
		// Null selects the default executor.
		newServer.setExecutor(null); // creates a default executor
		newServer.start();
		
		// Register at URLs
		
		for (URL url: schemeToUrl.values()) {
			String path = url.getPath();
			
			if (!path.startsWith("/")) { //$NON-NLS-1$
				path = "/" + path; //$NON-NLS-1$
			}
			newServer.createContext(path, new AcceptHandler(aListener));
		}

		synchronized (this) {
			server = newServer;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("<- Start web server"); //$NON-NLS-1$
		}
	}

	/** Stop web server. */
	public void stopWebServer() throws IOException {
		
		HttpServer tmpServer;
		
		// Swapping under the lock means only one caller stops a given server.
		synchronized (this) {
			tmpServer = server;
			server = null;
		}
		
		if (tmpServer != null) {
			if (LOG.isInfoEnabled()) {
				LOG.info("-> Stop web server"); //$NON-NLS-1$
			}
			// Waits up to one second for open exchanges to finish.
			tmpServer.stop(1);
			server = null;
			if (LOG.isInfoEnabled()) {
				LOG.info("<- Stop web server"); //$NON-NLS-1$
			}
		}
	}
	

	/**
	 * Handler for URL encoded request for OAuth authorization.
	 */
	private static final class AcceptHandler implements HttpHandler {

		/** Listener which receives auth-token. */
		private final IWebAuthListener listener;
		
		/**
		 * Constructor. 
		 * @param aListener can't be null
		 */
		private AcceptHandler(final IWebAuthListener aListener) {
			listener = aListener;
		}
		
		@Override
		public void handle(HttpExchange aExchange) throws IOException {

			URI uri = aExchange.getRequestURI();
			Map<String, String[]> urlParams = URLEncodedUtils.parseToMap(uri, null);
			
			if (LOG.isInfoEnabled()) {
				LOG.info("Get URL params: " + urlParams); //$NON-NLS-1$
			}

			try {
	
				String code = URLEncodedUtils.getValue(urlParams, "code"); //$NON-NLS-1$
	
				// A callback without "code" never reaches the listener and gets a 400 reply.
				if (code == null) {
					throw new Exception("Missing parameter 'code'"); //$NON-NLS-1$
				}
				
				String respMsg = listener.finishAuth(urlParams);
				
				sendResponse(aExchange, false, respMsg);
				
			} catch (Throwable e) {
				
				LOG.error("Failed to validate token", e); //$NON-NLS-1$
				
				String msg = e.getMessage();
				sendResponse(aExchange, true, msg);
			}
		}

		private void sendResponse(HttpExchange aExchange, boolean aIsError, String aMsg) {
			try {
				// Uses the platform default charset; a null message throws here, and the error is
				// only logged.
				byte[] body = aMsg.getBytes();
				aExchange.sendResponseHeaders(aIsError ? 400 : 200, body.length);
				OutputStream os = aExchange.getResponseBody();
				os.write(body);
				os.close();
			} catch (Exception e) {
		        LOG.error("Failed to send response", e); //$NON-NLS-1$
			}
		}
	}
}
