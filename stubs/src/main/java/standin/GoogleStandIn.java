/* Stand-in for Google accounts (OAuth 2 authorization, token, revoke) and the Drive v2 API, written from the calls the plug-in makes. */
package standin;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers https://accounts.google.com/o/oauth2/auth and /revoke, https://oauth2.googleapis.com/token and
 * https://www.googleapis.com/drive/v2 (with upload/drive/v2) for accounts kept in memory, each with its own
 * in-memory Drive. Only the client id and secret the plug-in sends are accepted.
 */
public final class GoogleStandIn {
	public static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	public static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String API = "https://www.googleapis.com/";
	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
	/** Google Docs types and the format they export to (as the plug-in asks for them). */
	private static final Map<String, String> EXPORTS = Map.of(
			"application/vnd.google-apps.spreadsheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.google-apps.document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.google-apps.presentation", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/vnd.google-apps.drawing", "application/pdf");
	private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents", Pattern.CASE_INSENSITIVE);
	private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)", Pattern.CASE_INSENSITIVE);
	private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

	private static final Map<String, Account> ACCOUNTS = new HashMap<>();
	/** Code, refresh or access token -> [email, redirect URI or the refresh token an access token came from]. */
	private static final Map<String, String[]> CODES = new HashMap<>(), REFRESH = new HashMap<>(), ACCESS = new HashMap<>();
	private static final Map<String, Upload> UPLOADS = new HashMap<>();
	private static String signedIn;
	private static int lastId;

	private GoogleStandIn() {
	}

	private static final class Account {
		final String email, displayName, rootId = newId();
		final Map<String, File> files = new LinkedHashMap<>();
		final Map<String, byte[]> contents = new HashMap<>();

		Account(String email, String displayName) {
			this.email = email;
			this.displayName = displayName;
			files.put(rootId, new File().setId(rootId).setTitle("My Drive").setMimeType(FOLDER)
					.setParents(new ArrayList<>()).setLabels(new File.Labels().setTrashed(false))
					.setModifiedDate(new DateTime(System.currentTimeMillis())));
		}
	}

	/** A resumable upload session: the metadata sent to start it, the file it replaces (null: a new one). */
	private static final class Upload {
		final Account account;
		final File meta;
		final String fileId;
		final boolean setModifiedDate;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Upload(Account account, File meta, String fileId, boolean setModifiedDate) {
			this.account = account;
			this.meta = meta;
			this.fileId = fileId;
			this.setModifiedDate = setModifiedDate;
		}
	}

	/** An answer other than success. */
	private static final class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void register() {
		StandIns.register("accounts.google.com/o/oauth2", GoogleStandIn::handle);
		StandIns.register("oauth2.googleapis.com/token", GoogleStandIn::handle);
		StandIns.register("www.googleapis.com/drive/v2", GoogleStandIn::handle);
		StandIns.register("www.googleapis.com/upload/drive/v2", GoogleStandIn::handle);
	}

	// ---- for tests and the browser stand-in ----

	/** Adds the account (once) and signs it in on the authorization page; returns a refresh token issued to it. */
	public static synchronized String addAccount(String email, String displayName) {
		ACCOUNTS.computeIfAbsent(email, e -> new Account(e, displayName));
		signedIn = email;
		return grant(email)[1];
	}

	/** The account the authorization page signs in as. */
	public static synchronized void signInAs(String email) {
		signedIn = email;
	}

	/** Adds a file (a Google Docs type: its content is what its export link gives) under the folder (null: the root); returns its id. */
	public static synchronized String addFile(String email, String parentId, String title, String mimeType, byte[] content) {
		Account account = ACCOUNTS.get(email);
		File file = new File().setTitle(title).setMimeType(mimeType).setModifiedDate(new DateTime(System.currentTimeMillis()))
				.setParents(List.of(new ParentReference().setId(parentId == null ? account.rootId : parentId)));
		return store(account, file, content).getId();
	}

	/** The root folder's id of the account's Drive. */
	public static synchronized String rootId(String email) {
		return ACCOUNTS.get(email).rootId;
	}

	/** The id of the first item with that title, or null. */
	public static synchronized String idOf(String email, String title) {
		return ACCOUNTS.get(email).files.values().stream().filter(f -> title.equals(f.getTitle())).map(File::getId)
				.findFirst().orElse(null);
	}

	/** A copy of the item's metadata (labels.trashed tells whether it is in the trash), or null when it is gone. */
	public static synchronized File file(String email, String id) {
		File file = ACCOUNTS.get(email).files.get(id);
		return file == null ? null : file.clone();
	}

	/** The item's content, or null. */
	public static synchronized byte[] content(String email, String id) {
		return ACCOUNTS.get(email).contents.get(id);
	}

	// ---- the service ----

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] answer;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = method != null ? method : ex.getRequestMethod();
			byte[] body = body(ex);
			Object result;
			synchronized (GoogleStandIn.class) {
				if (path.startsWith("/accounts.google.com/o/oauth2/auth")) {
					ex.getResponseHeaders().set("Location", authorize(query));
					status = 302;
					result = null;
				} else if (path.startsWith("/accounts.google.com/o/oauth2/revoke")) {
					result = revoke(query.getOrDefault("token", form(new String(body, StandardCharsets.UTF_8)).get("token")));
				} else if (path.startsWith("/oauth2.googleapis.com/token")) {
					result = token(ex, form(new String(body, StandardCharsets.UTF_8)));
				} else {
					Account account = signedInAccount(ex);
					String[] parts = path.substring(1).split("/");
					if (parts[1].equals("upload")) {
						result = upload(ex, account, method, parts.length > 5 ? URLDecoder.decode(parts[5], StandardCharsets.UTF_8) : null, query, body);
						status = result == null ? 308 : 200;
					} else {
						String id = parts.length > 4 ? URLDecoder.decode(parts[4], StandardCharsets.UTF_8) : null;
						result = drive(account, method, parts[3], id, parts.length > 5 ? parts[5] : null, query, body);
						if (result instanceof byte[]) {
							type = "application/octet-stream";
						} else if (result == null) {
							status = 204;
						}
					}
				}
			}
			answer = result instanceof byte[] ? (byte[]) result : result == null ? new byte[0] : JSON.toByteArray(result);
		}
		catch (Refusal r) {
			status = r.status;
			answer = (r.getMessage().startsWith("{") ? r.getMessage()
					: "{\"error\":{\"code\":" + r.status + ",\"message\":\"" + r.getMessage() + "\"}}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	private static String authorize(Map<String, String> query) throws Refusal {
		String redirect = query.get("redirect_uri");
		// The scope parameter is never read and no consent page is shown: the redirect carries a
		// code at once for whichever account is signed in, whereas Google has the user sign in and
		// approve the requested scopes first.
		if (!CLIENT_ID.equals(query.get("client_id")) || !"code".equals(query.get("response_type")) || redirect == null) {
			throw new Refusal(400, "invalid_request");
		}
		if (!ACCOUNTS.containsKey(signedIn)) {
			throw new Refusal(401, "no signed-in account");
		}
		String code = "4/" + UUID.randomUUID();
		CODES.put(code, new String[] {signedIn, redirect});
		String state = query.get("state");
		return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
				+ (state != null ? "&state=" + encode(state) : "");
	}

	private static Object revoke(String token) throws Refusal {
		if (REFRESH.remove(token) != null) {
			ACCESS.values().removeIf(a -> token.equals(a[1]));
		} else if (ACCESS.remove(token) == null) {
			throw new Refusal(400, "{\"error\":\"invalid_token\"}");
		}
		return Collections.emptyMap();
	}

	private static Object token(HttpExchange ex, Map<String, String> form) throws Refusal {
		String id = form.get("client_id"), secret = form.get("client_secret");
		String basic = ex.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			id = pair[0];
			secret = pair.length > 1 ? pair[1] : null;
		}
		if (!CLIENT_ID.equals(id) || !CLIENT_SECRET.equals(secret)) {
			throw new Refusal(401, "{\"error\":\"invalid_client\"}");
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		if ("authorization_code".equals(form.get("grant_type"))) {
			String[] code = CODES.remove(String.valueOf(form.get("code")));
			if (code == null || !code[1].equals(form.get("redirect_uri"))) {
				throw new Refusal(400, "{\"error\":\"invalid_grant\"}");
			}
			String[] tokens = grant(code[0]);
			answer.put("access_token", tokens[0]);
			answer.put("refresh_token", tokens[1]);
		} else if ("refresh_token".equals(form.get("grant_type"))) {
			String refresh = form.get("refresh_token");
			String[] owner = REFRESH.get(String.valueOf(refresh));
			if (owner == null) {
				throw new Refusal(400, "{\"error\":\"invalid_grant\"}");
			}
			// Access tokens issued here never lapse, whatever expires_in says, and only revoke
			// removes them, whereas Google's access tokens stop working once that lifetime has
			// passed.
			String access = "ya29." + UUID.randomUUID();
			ACCESS.put(access, new String[] {owner[0], refresh});
			answer.put("access_token", access);
		} else {
			throw new Refusal(400, "{\"error\":\"unsupported_grant_type\"}");
		}
		answer.put("expires_in", 3600);
		answer.put("token_type", "Bearer");
		return answer;
	}

	/** Issues an access and a refresh token to the account. */
	private static String[] grant(String email) {
		String refresh = "1/" + UUID.randomUUID(), access = "ya29." + UUID.randomUUID();
		REFRESH.put(refresh, new String[] {email, null});
		ACCESS.put(access, new String[] {email, refresh});
		return new String[] {access, refresh};
	}

	private static Account signedInAccount(HttpExchange ex) throws Refusal {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String[] owner = auth.startsWith("Bearer ") ? ACCESS.get(auth.substring(7)) : null;
		if (owner == null) {
			throw new Refusal(401, "Invalid Credentials");
		}
		return ACCOUNTS.get(owner[0]);
	}

	/** drive/v2/COLLECTION[/ID[/ACTION]]. */
	private static Object drive(Account account, String method, String collection, String id, String action,
			Map<String, String> query, byte[] body) throws Refusal, IOException {
		if (collection.equals("about")) {
			// Only the name and the user's display name and email are filled in, while the Drive
			// API's about resource also reports quota, the root folder id and many other fields.
			return new About().setName(account.displayName)
					.setUser(new User().setDisplayName(account.displayName).setEmailAddress(account.email));
		}
		if (id == null && method.equals("GET")) {
			return list(account, query);
		}
		if (id == null && method.equals("POST")) {
			return store(account, JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class), null);
		}
		File file = find(account, id);
		if ("trash".equals(action)) {
			file.getLabels().setTrashed(true);
		} else if ("export".equals(action)) {
			if (!query.get("mimeType").equals(EXPORTS.get(file.getMimeType()))) {
				throw new Refusal(400, "Export format not supported");
			}
			return account.contents.get(file.getId());
		} else if (method.equals("DELETE")) {
			delete(account, file.getId());
			return null;
		} else if (method.equals("PATCH") || method.equals("PUT")) {
			change(file, JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class),
					"true".equals(query.get("setModifiedDate")));
		} else if ("media".equals(query.get("alt"))) {
			if (file.getDownloadUrl() == null) {
				throw new Refusal(403, "Only files with binary content can be downloaded");
			}
			return account.contents.get(file.getId());
		}
		return file;
	}

	private static FileList list(Account account, Map<String, String> query) {
		String q = query.getOrDefault("q", "");
		Matcher parent = PARENT.matcher(q), trashed = TRASHED.matcher(q);
		// Only an "'ID' in parents" term and a trashed = true/false term are read from q, and
		// every other term and the and/or/not operators are ignored, while Drive applies its whole
		// query language.
		String parentId = parent.find() ? ("root".equals(parent.group(1)) ? account.rootId : parent.group(1)) : null;
		Boolean wantTrashed = trashed.find() ? Boolean.valueOf(trashed.group(1)) : null;
		List<File> items = new ArrayList<>();
		for (File f : account.files.values()) {
			if ((parentId == null ? !f.getId().equals(account.rootId) : f.getParents().stream().anyMatch(p -> parentId.equals(p.getId())))
					&& (wantTrashed == null || wantTrashed.equals(f.getLabels().getTrashed()))) {
				items.add(f);
			}
		}
		int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int end = Math.min(items.size(), start + Integer.parseInt(query.getOrDefault("maxResults", "100")));
		return new FileList().setItems(items.subList(start, end)).setNextPageToken(end < items.size() ? String.valueOf(end) : null);
	}

	/** upload/drive/v2/files[/ID]: starts a resumable session, or takes content for one; null while more is wanted. */
	private static File upload(HttpExchange ex, Account account, String method, String id, Map<String, String> query, byte[] body)
			throws Refusal, IOException {
		// Only the resumable protocol is answered here, while the Drive upload endpoint also takes
		// uploadType=media and multipart.
		if (!"resumable".equals(query.get("uploadType"))) {
			throw new Refusal(400, "Only resumable uploads are answered");
		}
		String session = query.get("upload_id");
		if (session == null) {
			if (id != null) {
				find(account, id);
			}
			File meta = body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
			if (meta.getMimeType() == null) {
				meta.setMimeType(ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
			}
			session = UUID.randomUUID().toString();
			UPLOADS.put(session, new Upload(account, meta, id, "true".equals(query.get("setModifiedDate"))));
			ex.getResponseHeaders().set("Location", API + "upload/drive/v2/files" + (id == null ? "" : "/" + encode(id))
					+ "?uploadType=resumable&upload_id=" + session);
			return new File();
		}
		Upload upload = UPLOADS.get(session);
		Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
		if (upload == null || upload.account != account || !method.equals("PUT") || !range.matches()) {
			throw new Refusal(404, "No such upload session");
		}
		if (range.group(1) != null && Long.parseLong(range.group(1)) == upload.data.size()) {
			upload.data.write(body);
		}
		if (range.group(3).equals("*") || upload.data.size() < Long.parseLong(range.group(3))) {
			if (upload.data.size() > 0) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			}
			return null;
		}
		UPLOADS.remove(session);
		if (upload.fileId == null) {
			return store(account, upload.meta, upload.data.toByteArray());
		}
		File file = find(account, upload.fileId);
		change(file, upload.meta, upload.setModifiedDate);
		if (!upload.setModifiedDate) {
			file.setModifiedDate(new DateTime(System.currentTimeMillis()));
		}
		setContent(account, file, upload.data.toByteArray());
		return file;
	}

	/** Applies the metadata the client may change; the modified date only when asked to. */
	private static void change(File file, File meta, boolean setModifiedDate) {
		// Only the title, the mime type and, when asked, the modified date are taken from the sent
		// metadata, and other writable fields such as description are dropped, though Drive's
		// update and patch apply them.
		if (meta.getTitle() != null) {
			file.setTitle(meta.getTitle());
		}
		if (meta.getMimeType() != null) {
			file.setMimeType(meta.getMimeType());
		}
		if (setModifiedDate && meta.getModifiedDate() != null) {
			file.setModifiedDate(meta.getModifiedDate());
		}
	}

	/** Stores a new item made from the metadata (parent: the root when none is named). */
	private static File store(Account account, File meta, byte[] content) {
		File file = new File().setId(newId()).setTitle(meta.getTitle() != null ? meta.getTitle() : "Untitled")
				.setMimeType(meta.getMimeType() != null ? meta.getMimeType() : "application/octet-stream")
				.setLabels(new File.Labels().setTrashed(false))
				.setModifiedDate(meta.getModifiedDate() != null ? meta.getModifiedDate() : new DateTime(System.currentTimeMillis()));
		List<ParentReference> parents = new ArrayList<>();
		for (ParentReference p : meta.getParents() == null || meta.getParents().isEmpty()
				? List.of(new ParentReference().setId(account.rootId)) : meta.getParents()) {
			parents.add(new ParentReference().setId("root".equals(p.getId()) ? account.rootId : p.getId()));
		}
		file.setParents(parents);
		account.files.put(file.getId(), file);
		if (!file.getMimeType().equals(FOLDER)) {
			setContent(account, file, content == null ? new byte[0] : content);
		}
		return file;
	}

	private static void setContent(Account account, File file, byte[] content) {
		account.contents.put(file.getId(), content);
		String export = EXPORTS.get(file.getMimeType());
		if (export != null) {
			file.setExportLinks(new HashMap<>(Map.of(export, API + "drive/v2/files/" + encode(file.getId()) + "/export?mimeType=" + encode(export))));
			file.setQuotaBytesUsed(0L);
		} else {
			file.setDownloadUrl(API + "drive/v2/files/" + encode(file.getId()) + "?alt=media");
			file.setFileSize((long) content.length);
		}
	}

	/** Deletes for good, with whatever the item holds. */
	private static void delete(Account account, String id) {
		account.files.remove(id);
		account.contents.remove(id);
		for (File child : new ArrayList<>(account.files.values())) {
			if (child.getParents().stream().anyMatch(p -> id.equals(p.getId()))) {
				delete(account, child.getId());
			}
		}
	}

	private static File find(Account account, String id) throws Refusal {
		File file = account.files.get("root".equals(id) ? account.rootId : id);
		if (file == null) {
			throw new Refusal(404, "File not found: " + id);
		}
		return file;
	}

	private static String newId() {
		return "0B" + Integer.toString(++lastId, 36) + "x" + Long.toString(System.nanoTime() & 0xffffff, 36);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> result = new HashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		byte[] raw = in.readAllBytes();
		return "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) && raw.length > 0
				? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw;
	}
}
