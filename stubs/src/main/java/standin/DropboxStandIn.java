/* Stand-in for Dropbox's v1 API and OAuth2 (authorize, token, account, metadata, files, fileops), written from the calls the plug-in makes. */
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public final class DropboxStandIn {
	/** The app key and secret DropboxAuthFlow sends. */
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private static final JsonFactory JSON = new JsonFactory();
	private static final Map<String, Account> ACCOUNTS = new HashMap<>();
	private static final Map<String, Account> TOKENS = new HashMap<>();
	private static final Map<String, String[]> CODES = new HashMap<>(); // code -> {email, redirect_uri}
	private static String signedIn;
	private static long nextUid = 1000;
	private static long nextRev = 1;

	private static final class Account {
		final String email;
		final String name;
		final long uid = nextUid++;
		/** Lower-cased path (Dropbox paths ignore case) -> entry; "/" is the root. */
		final Map<String, Node> files = new TreeMap<>();

		Account(String email, String name) {
			this.email = email;
			this.name = name;
			files.put("/", new Node("/", null));
		}
	}

	private static final class Node {
		String path;
		/** null for a folder. */
		final byte[] data;
		final Date modified = new Date();
		final String rev = Long.toHexString(nextRev++);

		Node(String path, byte[] data) {
			this.path = path;
			this.data = data;
		}
	}

	private interface Call {
		void handle(HttpExchange ex, Map<String, String> params, Account account, String path) throws IOException;
	}

	private DropboxStandIn() {
	}

	/** Registers the Dropbox hosts' paths with the stand-in server. */
	public static void register() {
		StandIns.register("www.dropbox.com/1/oauth2/authorize", handler(false, DropboxStandIn::authorize));
		StandIns.register("api.dropbox.com/1/oauth2/token", handler(false, DropboxStandIn::token));
		StandIns.register("api.dropbox.com/1/account/info", handler(true, DropboxStandIn::accountInfo));
		StandIns.register("api.dropbox.com/1/disable_access_token", handler(true, DropboxStandIn::disable));
		StandIns.register("api.dropbox.com/1/metadata/auto", handler(true, DropboxStandIn::metadata));
		StandIns.register("api-content.dropbox.com/1/files/auto", handler(true, DropboxStandIn::getFile));
		StandIns.register("api-content.dropbox.com/1/files_put/auto", handler(true, DropboxStandIn::putFile));
		StandIns.register("api.dropbox.com/1/fileops/create_folder", handler(true, DropboxStandIn::createFolder));
		StandIns.register("api.dropbox.com/1/fileops/delete", handler(true, DropboxStandIn::delete));
		StandIns.register("api.dropbox.com/1/fileops/move", handler(true, DropboxStandIn::move));
	}

	/** Adds the account with an empty Dropbox unless it exists. */
	public static synchronized void addAccount(String email, String displayName) {
		ACCOUNTS.computeIfAbsent(email, e -> new Account(e, displayName));
	}

	/** Sets the account (added before) the authorize page signs in as. */
	public static synchronized void signInAs(String email) {
		signedIn = email;
	}

	/** Returns a token for the account (added if missing) issued as the token endpoint issues one: a code, then its exchange. */
	public static synchronized String issueToken(String email) {
		addAccount(email, email);
		String redirect = "http://localhost/finish";
		return exchange(newCode(email, redirect), redirect);
	}

	private static synchronized String newCode(String email, String redirectUri) {
		String code = UUID.randomUUID().toString();
		CODES.put(code, new String[] { email, redirectUri });
		return code;
	}

	/** The token for a code issued with the redirect URI, or null. A code is used once. */
	private static synchronized String exchange(String code, String redirectUri) {
		String[] issued = code == null ? null : CODES.remove(code);
		if (issued == null || !issued[1].equals(redirectUri)) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.put(token, ACCOUNTS.get(issued[0]));
		return token;
	}

	private static HttpHandler handler(boolean authorized, Call call) {
		return ex -> {
			try {
				Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
					params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				}
				String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
				Account account = null;
				if (authorized) {
					String auth = ex.getRequestHeaders().getFirst("Authorization");
					synchronized (DropboxStandIn.class) {
						account = auth != null && auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
					}
					if (account == null) {
						error(ex, 401, "The given OAuth 2 access token doesn't exist or has expired.");
						return;
					}
				}
				synchronized (DropboxStandIn.class) {
					call.handle(ex, params, account, path.isEmpty() ? "/" : path);
				}
			}
			finally {
				ex.close();
			}
		};
	}

	private static void authorize(HttpExchange ex, Map<String, String> p, Account none, String path) throws IOException {
		String redirect = p.get("redirect_uri");
		if (!APP_KEY.equals(p.get("client_id")) || !"code".equals(p.get("response_type")) || redirect == null || !ACCOUNTS.containsKey(signedIn)) {
			error(ex, 400, "invalid authorize request");
			return;
		}
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(newCode(signedIn, redirect))
				+ (p.containsKey("state") ? "&state=" + enc(p.get("state")) : "");
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void token(HttpExchange ex, Map<String, String> p, Account none, String path) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String client = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
				: p.get("client_id") + ":" + p.get("client_secret");
		if (!(APP_KEY + ":" + APP_SECRET).equals(client)) {
			error(ex, 400, "invalid_client");
			return;
		}
		String token = "authorization_code".equals(p.get("grant_type")) ? exchange(p.get("code"), p.get("redirect_uri")) : null;
		if (token == null) {
			error(ex, 400, "invalid_grant");
			return;
		}
		json(ex, 200, g -> {
			g.writeStringField("access_token", token);
			g.writeStringField("token_type", "bearer");
			g.writeStringField("uid", String.valueOf(TOKENS.get(token).uid));
		});
	}

	private static void accountInfo(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		long used = 0;
		for (Node n : a.files.values()) {
			used += n.data == null ? 0 : n.data.length;
		}
		long normal = used;
		// Some of the account info is fixed here, unlike Dropbox, which reports the account's own
		// values: the country is always "US", the email always counts as verified, nothing is ever
		// shared, and the quota is always 2 GiB (2L << 30 bytes).
		json(ex, 200, g -> {
			g.writeStringField("referral_link", "https://db.tt/" + a.uid);
			g.writeStringField("display_name", a.name);
			g.writeNumberField("uid", a.uid);
			g.writeStringField("country", "US");
			g.writeStringField("email", a.email);
			g.writeBooleanField("email_verified", true);
			g.writeObjectFieldStart("name_details");
			g.writeStringField("familiar_name", a.name);
			g.writeStringField("given_name", a.name);
			g.writeStringField("surname", "");
			g.writeEndObject();
			g.writeObjectFieldStart("quota_info");
			g.writeNumberField("shared", 0);
			g.writeNumberField("quota", 2L << 30);
			g.writeNumberField("normal", normal);
			g.writeEndObject();
		});
	}

	private static void disable(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		TOKENS.remove(auth.substring(7));
		json(ex, 200, g -> {
		});
	}

	private static void metadata(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		Node node = a.files.get(key(path));
		if (node == null) {
			error(ex, 404, "Path '" + path + "' not found");
			return;
		}
		// The stub ignores the hash and file_limit parameters. It always answers with the full
		// listing, where Dropbox can answer 304 for an unchanged listing or refuse a listing that
		// is too long.
		boolean list = "true".equals(p.get("list")) && node.data == null;
		json(ex, 200, g -> {
			entry(g, node);
			if (list) {
				// This hash is the folder's rev, fixed when the folder was created, so it stays
				// the same when files are added, changed or removed beneath it. Dropbox's listing
				// hash changes whenever the listing does.
				g.writeStringField("hash", node.rev);
				g.writeArrayFieldStart("contents");
				for (Node child : children(a, node.path)) {
					g.writeStartObject();
					entry(g, child);
					g.writeEndObject();
				}
				g.writeEndArray();
			}
		});
	}

	private static void getFile(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		Node node = a.files.get(key(path));
		if (node == null || node.data == null) {
			error(ex, 404, "File not found");
			return;
		}
		// The SDK looks this header up in lower case, as Dropbox sends it; Headers.set would capitalize
		// it, putAll (JDK 17) keeps the name as given.
		ex.getResponseHeaders().putAll(Map.of("x-dropbox-metadata", List.of(toJson(g -> entry(g, node)))));
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, node.data.length == 0 ? -1 : node.data.length);
		ex.getResponseBody().write(node.data);
	}

	private static void putFile(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		Node old = a.files.get(key(path));
		if (old != null && old.data == null) {
			error(ex, 403, "A folder exists at '" + path + "'");
			return;
		}
		// The stub ignores the overwrite and parent_rev parameters and always replaces the file at
		// the path. Dropbox instead saves under a renamed path when overwrite=false or a stale
		// parent_rev meets an existing file.
		Node node = new Node(old != null ? old.path : path, ex.getRequestBody().readAllBytes());
		mkdirs(a, parent(path));
		a.files.put(key(path), node);
		json(ex, 200, g -> entry(g, node));
	}

	private static void createFolder(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		String target = p.get("path");
		if (target == null || a.files.containsKey(key(target))) {
			error(ex, 403, "A file or folder exists at '" + target + "'");
			return;
		}
		Node node = mkdirs(a, target);
		json(ex, 200, g -> entry(g, node));
	}

	private static void delete(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		String target = p.get("path");
		Node node = target == null ? null : a.files.get(key(target));
		if (node == null || "/".equals(node.path)) {
			error(ex, 404, "Path '" + target + "' not found");
			return;
		}
		String k = key(node.path);
		a.files.keySet().removeIf(f -> f.equals(k) || f.startsWith(k + "/"));
		json(ex, 200, g -> {
			entry(g, node);
			g.writeBooleanField("is_deleted", true);
		});
	}

	private static void move(HttpExchange ex, Map<String, String> p, Account a, String path) throws IOException {
		String from = p.get("from_path");
		String to = p.get("to_path");
		Node node = from == null ? null : a.files.get(key(from));
		if (node == null || "/".equals(node.path)) {
			error(ex, 404, "Path '" + from + "' not found");
			return;
		}
		if (to == null || a.files.containsKey(key(to)) || key(to).startsWith(key(from) + "/")) {
			error(ex, 403, "Cannot move to '" + to + "'");
			return;
		}
		mkdirs(a, parent(to));
		String k = key(node.path);
		Map<String, Node> moved = new LinkedHashMap<>();
		a.files.entrySet().removeIf(e -> {
			if (e.getKey().equals(k) || e.getKey().startsWith(k + "/")) {
				Node n = e.getValue();
				n.path = to + n.path.substring(k.length());
				moved.put(key(n.path), n);
				return true;
			}
			return false;
		});
		a.files.putAll(moved);
		json(ex, 200, g -> entry(g, node));
	}

	private static List<Node> children(Account a, String folder) {
		List<Node> list = new ArrayList<>();
		for (Node n : a.files.values()) {
			if (!"/".equals(n.path) && key(parent(n.path)).equals(key(folder))) {
				list.add(n);
			}
		}
		return list;
	}

	/** Creates the folder and its missing parents; returns the folder. */
	private static Node mkdirs(Account a, String folder) {
		Node node = a.files.get(key(folder));
		if (node == null) {
			mkdirs(a, parent(folder));
			node = new Node(folder, null);
			a.files.put(key(folder), node);
		}
		return node;
	}

	private static String parent(String path) {
		int i = path.lastIndexOf('/');
		return i <= 0 ? "/" : path.substring(0, i);
	}

	private static String key(String path) {
		String p = path.startsWith("/") ? path : "/" + path;
		return (p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p).toLowerCase(Locale.ROOT);
	}

	private static void entry(JsonGenerator g, Node n) throws IOException {
		boolean folder = n.data == null;
		long size = folder ? 0 : n.data.length;
		g.writeStringField("size", size + " bytes");
		g.writeNumberField("bytes", size);
		g.writeStringField("path", n.path);
		g.writeBooleanField("is_dir", folder);
		// Thumbnails are never reported here, even for images, where Dropbox would report them.
		g.writeBooleanField("thumb_exists", false);
		g.writeStringField("icon", folder ? "folder" : "page_white");
		g.writeStringField("root", "dropbox");
		if (!folder) {
			g.writeStringField("rev", n.rev);
			g.writeStringField("modified", date(n.modified));
			g.writeStringField("client_mtime", date(n.modified));
		}
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private interface Fields {
		void write(JsonGenerator g) throws IOException;
	}

	private static String toJson(Fields fields) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JsonGenerator g = JSON.createGenerator(out)) {
			g.writeStartObject();
			fields.write(g);
			g.writeEndObject();
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange ex, int status, Fields fields) throws IOException {
		byte[] body = toJson(fields).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		json(ex, status, g -> g.writeStringField("error", message));
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
