// Replacement server for what the app talks to over the network, which can't be had here: the social
// network's API (the REST fql.multiquery call run for real on an in-memory H2 database, /me, the Graph
// batch POST, object fetches, the multipart photo upload and the pictures the data names) and the app's
// own backend (/android/*.php). Every answer comes from the data loaded (stubs/server/data.sql or a
// test's own) and from what the app sent. Run alone: java server.ReplacementServer [port] [data file].
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {
	private static final AtomicLong DATABASES = new AtomicLong();

	private final HttpServer http;
	private final Connection db;
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000);

	public ReplacementServer(int port) throws IOException, SQLException {
		System.setProperty("java.awt.headless", "true");
		// each Robolectric sandbox has its own class loader, and DriverManager only hands out drivers it can see
		org.h2.Driver.load();
		db = DriverManager.getConnection("jdbc:h2:mem:replacement" + DATABASES.incrementAndGet()
				+ ";MODE=MySQL;NON_KEYWORDS=GROUP;DB_CLOSE_DELAY=-1", "sa", "");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		load("stubs/server/schema.sql");
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.load(args.length > 1 ? args[1] : "stubs/server/data.sql");
		System.out.println("replacement server at " + server.url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			db.createStatement().execute("SHUTDOWN");
		} catch (SQLException ignored) {
		}
	}

	/** Loads a data file: SQL statements, with ${base} for this server's address and ${now} for the time in seconds. */
	public void load(String dataFile) throws IOException, SQLException {
		runScript(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	public synchronized void runScript(String script) throws SQLException {
		script = script.replace("${base}", url()).replace("${now}", String.valueOf(now()));
		for (String statement : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\r?\n|$)")) {
			if (statement.trim().length() > 0) db.createStatement().execute(statement);
		}
	}

	/** Runs one statement with its values as parameters; the rows of a query, else an empty list. */
	public synchronized List<Map<String, Object>> sql(String statement, Object... values) throws SQLException {
		PreparedStatement ps = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (ps.execute()) {
			ResultSet rs = ps.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int c = 1; c <= meta.getColumnCount(); c++) row.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c));
				rows.add(row);
			}
		}
		ps.close();
		return rows;
	}

	/** The FQL me(): the signed-in user. */
	public static String me(Connection connection) throws SQLException {
		ResultSet rs = connection.createStatement().executeQuery("SELECT uid FROM signed_in");
		return rs.next() ? rs.getString(1) : null;
	}

	private String me() throws SQLException {
		return me(db);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		String contentType = "application/json";
		byte[] bytes = null;
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			String requestType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (path.startsWith("/pictures/")) {
				bytes = picture(path);
				contentType = path.endsWith(".png") ? "image/png" : "image/jpeg";
				answer = null;
			} else if (requestType != null && requestType.startsWith("multipart/form-data")) {
				// Any multipart request is taken as a photo upload to the profile named by the
				// first path segment, whatever edge follows it. The Graph API routes by the edge.
				answer = uploadPhoto(path.split("/")[1], multipart(body, requestType));
			} else {
				Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
				answer = answer(exchange.getRequestMethod(), path, params);
			}
		} catch (Exception e) {
			status = 500;
			answer = "{\"error_code\":1,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		if (bytes == null) bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(String method, String path, Map<String, String> params) throws Exception {
		if (path.startsWith("/android/")) return backend(path.substring("/android/".length()), params);
		String token = params.get("access_token");
		// Any non-empty token other than "null" passes, with no check against the token
		// Facebook.authorize made or its expiry. The API rejects unknown or expired tokens with
		// this same code 190.
		if (token == null || token.length() == 0 || token.equals("null")) return apiError(190, "Invalid OAuth access token");
		if (path.startsWith("/method/")) {
			if (!path.equals("/method/fql.multiquery")) return apiError(3, "Unknown method");
			return multiquery(new JSONObject(params.get("queries")));
		}
		if (path.equals("/") && params.containsKey("batch")) return batch(new JSONArray(params.get("batch"))).toString();
		if (path.equals("/me")) {
			JSONObject me = object(me());
			return me == null ? apiError(803, "Unknown user") : me.toString();
		}
		JSONObject object = method.equals("GET") ? object(path.substring(1)) : null;
		return object == null ? apiError(803, "Unknown object " + path) : object.toString();
	}

	/**
	 * Graph paths also get this REST-style object with top-level error_code and error_msg. The
	 * Graph API answers errors as an "error" object holding message, type and code.
	 */
	private static String apiError(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message).toString();
	}

	// ---- FQL

	/** The named result sets; a query that fails fails the whole call with the API's error object. */
	private String multiquery(JSONObject queries) throws JSONException {
		JSONArray results = new JSONArray();
		for (java.util.Iterator<?> names = queries.keys(); names.hasNext(); ) {
			String name = (String) names.next();
			try {
				// Each query runs on its own, so a query that names another query's result as
				// #name fails here with error 601, where FQL multiquery resolves such references.
				results.put(new JSONObject().put("name", name).put("fql_result_set", fql(queries.getString(name))));
			} catch (SQLException e) {
				return apiError(601, "Parser error: " + e.getMessage());
			}
		}
		return results.toString();
	}

	private JSONArray fql(String query) throws SQLException, JSONException {
		JSONArray rows = new JSONArray();
		for (Map<String, Object> row : sql(query)) {
			JSONObject answer = new JSONObject();
			for (Map.Entry<String, Object> column : row.entrySet()) answer.put(column.getKey(), json(column.getValue()));
			rows.put(answer);
		}
		return rows;
	}

	/** A column value as the API gives it: JSON text as JSON, NULL as null. */
	private static Object json(Object value) {
		if (value == null) return JSONObject.NULL;
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				if (text.startsWith("{")) return new JSONObject(text);
				if (text.startsWith("[")) return new JSONArray(text);
			} catch (JSONException notJson) {
				return value;
			}
		}
		return value;
	}

	// ---- Graph objects and the batch

	private JSONObject object(String id) throws SQLException, JSONException {
		// Objects carry only id and the few fields set below, and any ?fields= in the request is
		// ignored; the Graph API returns more fields and lets the caller choose them.
		for (Map<String, Object> post : sql("SELECT * FROM stream WHERE post_id = ?", id)) {
			return new JSONObject().put("id", id).put("message", json(post.get("message")))
					.put("from", new JSONObject().put("id", post.get("actor_id")));
		}
		for (Map<String, Object> photo : sql("SELECT * FROM photo WHERE object_id = ?", id)) {
			return new JSONObject().put("id", id).put("source", json(photo.get("src_big")))
					.put("from", new JSONObject().put("id", photo.get("owner")));
		}
		for (Map<String, Object> group : sql("SELECT * FROM group WHERE gid = ?", id)) {
			return new JSONObject().put("id", id).put("name", json(group.get("name")))
					.put("owner", new JSONObject().put("id", group.get("owner")));
		}
		for (Map<String, Object> profile : sql("SELECT * FROM profile WHERE id = ?", id)) {
			JSONObject object = new JSONObject().put("id", id).put("name", profile.get("name"));
			for (String field : new String[] { "email", "gender", "birthday" }) {
				if (profile.get(field) != null) object.put(field, profile.get(field));
			}
			return object;
		}
		return null;
	}

	private JSONArray batch(JSONArray requests) throws Exception {
		JSONArray answers = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			JSONObject request = requests.getJSONObject(i);
			String[] url = request.getString("relative_url").split("\\?", 2);
			Map<String, String> params = form(url.length > 1 ? url[1] : null);
			params.putAll(form(request.optString("body", null)));
			String[] path = url[0].replaceAll("^/|/$", "").split("/");
			String body = batchRequest(request.getString("method"), path, params);
			// Headers are always an empty array; the Graph API lists each response's headers, such
			// as Content-Type.
			answers.put(new JSONObject().put("code", body == null ? 404 : 200).put("headers", new JSONArray())
					.put("body", body == null ? apiError(100, "Unsupported request " + url[0]) : body));
		}
		return answers;
	}

	private String batchRequest(String method, String[] path, Map<String, String> params) throws Exception {
		String id = path[0];
		String edge = path.length > 1 ? path[1] : "";
		if (method.equals("GET") && edge.isEmpty()) {
			JSONObject object = object(id);
			return object == null ? null : object.toString();
		}
		if (edge.equals("likes") && (method.equals("POST") || method.equals("DELETE"))) {
			return like(id, method.equals("POST")) ? "true" : null;
		}
		if (method.equals("POST") && edge.equals("comments")) return comment(id, params.get("message"));
		if (method.equals("POST") && edge.equals("feed")) return publish(id, params);
		if (method.equals("POST") && id.startsWith("notif_") && params.containsKey("unread")) {
			String[] parts = id.split("_");
			if (sql("SELECT notification_id FROM notification WHERE recipient_id = ? AND notification_id = ?", parts[1], parts[2]).isEmpty()) return null;
			sql("UPDATE notification SET is_unread = ? WHERE notification_id = ?", Integer.parseInt(params.get("unread")), parts[2]);
			return "true";
		}
		return null;
	}

	/** Likes or unlikes a post, comment or photo for the signed-in user; false if there is no such object. */
	private boolean like(String id, boolean like) throws SQLException, JSONException {
		for (Map<String, Object> post : sql("SELECT likes FROM stream WHERE post_id = ?", id)) {
			JSONObject likes = new JSONObject(String.valueOf(post.get("likes")));
			if (likes.optBoolean("user_likes") != like) likes.put("count", likes.optInt("count") + (like ? 1 : -1));
			sql("UPDATE stream SET likes = ? WHERE post_id = ?", likes.put("user_likes", like).toString(), id);
			return true;
		}
		for (Map<String, Object> comment : sql("SELECT likes, user_likes FROM comment WHERE id = ?", id)) {
			int count = ((Number) comment.get("likes")).intValue();
			if (Boolean.parseBoolean(String.valueOf(comment.get("user_likes"))) != like) count += like ? 1 : -1;
			sql("UPDATE comment SET likes = ?, user_likes = ? WHERE id = ?", count, String.valueOf(like), id);
			return true;
		}
		for (Map<String, Object> photo : sql("SELECT like_info FROM photo WHERE object_id = ?", id)) {
			JSONObject info = new JSONObject(String.valueOf(photo.get("like_info")));
			if ((info.optInt("user_likes") == 1) != like) info.put("like_count", info.optInt("like_count") + (like ? 1 : -1));
			sql("UPDATE photo SET like_info = ? WHERE object_id = ?", info.put("user_likes", like ? 1 : 0).toString(), id);
			return true;
		}
		return false;
	}

	/** Comments on a post or photo as the signed-in user; the new comment's id, or null if there is no such object. */
	private String comment(String objectId, String message) throws SQLException, JSONException {
		String commentId = objectId + "_" + ids.incrementAndGet();
		long time = now();
		for (Map<String, Object> post : sql("SELECT comments FROM stream WHERE post_id = ?", objectId)) {
			sql("INSERT INTO comment (id, post_id, object_id, text, fromid, time) VALUES (?, ?, '', ?, ?, ?)",
					commentId, objectId, message, me(), time);
			JSONObject comments = new JSONObject(String.valueOf(post.get("comments")));
			JSONArray list = comments.optJSONArray("comment_list");
			if (list == null) list = new JSONArray();
			list.put(new JSONObject().put("id", commentId).put("fromid", me()).put("text", message)
					.put("time", String.valueOf(time)).put("likes", 0).put("user_likes", false));
			comments.put("count", comments.optInt("count") + 1).put("comment_list", list);
			sql("UPDATE stream SET comments = ?, updated_time = ? WHERE post_id = ?", comments.toString(), time, objectId);
			return new JSONObject().put("id", commentId).toString();
		}
		for (Map<String, Object> photo : sql("SELECT comment_info FROM photo WHERE object_id = ?", objectId)) {
			sql("INSERT INTO comment (id, post_id, object_id, text, fromid, time) VALUES (?, '', ?, ?, ?, ?)",
					commentId, objectId, message, me(), time);
			JSONObject info = new JSONObject(String.valueOf(photo.get("comment_info")));
			sql("UPDATE photo SET comment_info = ? WHERE object_id = ?",
					info.put("comment_count", info.optInt("comment_count") + 1).toString(), objectId);
			return new JSONObject().put("id", commentId).toString();
		}
		return null;
	}

	/** Posts on a profile's wall as the signed-in user, with an attachment when a link is given. */
	private String publish(String targetId, Map<String, String> params) throws SQLException, JSONException {
		if (sql("SELECT id FROM profile WHERE id = ?", targetId).isEmpty()) return null;
		String link = given(params.get("link"));
		JSONObject attachment = null;
		if (link != null) {
			attachment = new JSONObject().put("href", link).put("name", given(params.get("name")))
					.put("description", given(params.get("description")));
			if (given(params.get("picture")) != null)
				attachment.put("media", new JSONArray().put(new JSONObject().put("src", params.get("picture")).put("href", link)));
		}
		return post(targetId, given(params.get("message")), attachment);
	}

	private String post(String targetId, String message, JSONObject attachment) throws SQLException, JSONException {
		String postId = targetId + "_" + ids.incrementAndGet();
		String me = me();
		long time = now();
		List<Map<String, Object>> filter = sql("SELECT filter_key FROM stream_filter WHERE uid = ? AND type = 'newsfeed'", me);
		sql("INSERT INTO stream (post_id, source_id, updated_time, created_time, actor_id, target_id, message, attachment, type, filter_key, permalink)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '')", postId, targetId, time, time, me,
				targetId.equals(me) ? null : targetId, message, attachment == null ? null : attachment.toString(),
				attachment == null ? 46 : 80, filter.isEmpty() ? null : filter.get(0).get("filter_key"));
		return new JSONObject().put("id", postId).toString();
	}

	private static String given(String value) {
		return value == null || value.length() == 0 || value.equals("null") ? null : value;
	}

	/** The multipart photo upload: a photo owned by the signed-in user and its post on the target's wall. */
	private synchronized String uploadPhoto(String targetId, Map<String, byte[]> parts) throws Exception {
		String token = parts.containsKey("access_token") ? new String(parts.get("access_token"), StandardCharsets.UTF_8) : "";
		if (token.length() == 0 || token.equals("null")) return apiError(190, "Invalid OAuth access token");
		if (!parts.containsKey("source")) return apiError(324, "Requires upload file");
		if (sql("SELECT id FROM profile WHERE id = ?", targetId).isEmpty()) return apiError(100, "Unknown target " + targetId);
		String message = parts.containsKey("message") ? new String(parts.get("message"), StandardCharsets.UTF_8) : "";
		String photoId = String.valueOf(ids.incrementAndGet());
		// named as the sample data's pictures are: the upload is the big one, the media src the small one
		String path = "/pictures/upload_" + photoId, big = url() + path + "_n.jpg";
		sql("INSERT INTO picture VALUES (?, ?)", path + "_n.jpg", parts.get("source"));
		sql("INSERT INTO photo (object_id, pid, owner, src_big, caption, created, modified, album_object_id) VALUES (?, ?, ?, ?, ?, ?, ?, '')",
				photoId, photoId, me(), big, message, now(), now());
		JSONObject attachment = new JSONObject().put("href", big)
				.put("media", new JSONArray().put(new JSONObject().put("src", url() + path + "_s.jpg").put("href", big)));
		String postId = new JSONObject(post(targetId, message, attachment)).getString("id");
		return new JSONObject().put("id", photoId).put("post_id", postId).toString();
	}

	/** A stored picture, or else one drawn in a colour of its own for each path the data names. */
	private byte[] picture(String path) throws Exception {
		for (Map<String, Object> stored : sql("SELECT content FROM picture WHERE path = ?", path)) return (byte[]) stored.get("content");
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	// ---- the app's backend

	private String backend(String call, Map<String, String> p) throws Exception {
		String uid = p.get("uid");
		Object answer;
		if (call.equals("login.php")) {
			if (uid == null || uid.length() == 0) return "{}";
			if (sql("SELECT uid FROM app_user WHERE uid = ?", uid).isEmpty()) sql("INSERT INTO app_user (uid, registered) VALUES (?, ?)", uid, System.currentTimeMillis());
			sql("UPDATE app_user SET fbauth = ?, c2dmid = ?, email = ?, gender = ?, birthday = ?, version = ? WHERE uid = ?",
					p.get("fbauth"), p.get("c2dmid"), p.get("email"), p.get("gender"), p.get("birthday"), p.get("version"), uid);
			Map<String, Object> user = sql("SELECT premium, configuration FROM app_user WHERE uid = ?", uid).get(0);
			answer = new JSONObject().put("userId", uid).put("premium", user.get("premium"))
					.put("configuration", user.get("configuration") == null ? JSONObject.NULL : user.get("configuration"));
		} else if (call.equals("redeem.php")) {
			answer = false;
		} else if (call.equals("checkversion.php")) {
			answer = false;
			for (Map<String, Object> release : sql("SELECT version FROM app_release"))
				answer = (Boolean) answer || newer(String.valueOf(release.get("version")), p.get("currentVersionNumber"));
		} else if (call.equals("backupConfiguration.php")) {
			answer = sql("SELECT uid FROM app_user WHERE uid = ?", uid).size() > 0;
			sql("UPDATE app_user SET configuration = ? WHERE uid = ?", p.get("configuration"), uid);
		} else if (call.equals("sendInvitation.php")) {
			for (String invited : p.get("to").split(",")) {
				if (invited.trim().length() > 0) sql("INSERT INTO invitation VALUES (?, ?, ?)", uid, invited.trim(), System.currentTimeMillis());
			}
			answer = true;
		} else if (call.equals("getInvitationsStatus.php")) {
			JSONArray sent = new JSONArray(), redeemed = new JSONArray(), registered = new JSONArray();
			for (Map<String, Object> row : sql("SELECT i.invited, MIN(i.sent) AS sent, MIN(u.registered) AS registered FROM invitation i"
					+ " LEFT JOIN app_user u ON u.uid = i.invited WHERE i.uid = ? GROUP BY i.invited", uid)) {
				Object joined = row.get("registered");
				if (joined == null) sent.put(row.get("invited"));
				else if (((Number) joined).longValue() >= ((Number) row.get("sent")).longValue()) redeemed.put(row.get("invited"));
			}
			String friends = p.get("friends") == null ? "" : p.get("friends");
			for (String friend : friends.split(",")) {
				if (friend.length() > 0 && !contains(redeemed, friend) && !sql("SELECT uid FROM app_user WHERE uid = ?", friend).isEmpty())
					registered.put(friend);
			}
			answer = new JSONObject().put("invitationsSent", sent).put("invitationsRedeemed", redeemed).put("friendsAlreadyRegistered", registered);
		} else {
			return "{}";
		}
		return new JSONObject().put("return", answer).toString();
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
		return false;
	}

	/** Whether version a is newer than version b, comparing the dotted numbers in turn. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int n = i < y.length && y[i].length() > 0 ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (m != n) return m > n;
		}
		return false;
	}

	// ---- requests

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** URL-encoded form fields. */
	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded == null || encoded.length() == 0) return fields;
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int next = indexOf(body, boundary, headersStart);
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
			byte[] content = new byte[next - 2 - (headersEnd + 4)];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(name, content);
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
