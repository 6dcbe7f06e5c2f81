/*
 * Stand-in for the backend service's REST API (version 2013-09-01) on the loopback address:
 * public files of the data folder at applications/<appId>/publicFiles/<name>, data store queries
 * (where, $or, order, limit, skip, count) and single gets evaluated against the made-up data of
 * <folder>/datastore.json, installation saves and push open counts (push/<id>/openNumber).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every array in the root's datastore.json is loaded into in-memory collections when the server is
 * built, and changes are never written back to the file. Requests outside the versioned prefix
 * make handle return false. Others are routed by path segments: a GET with no id runs matches and
 * test over a collection, sorts by the comma-separated order keys, then cuts by skip and limit
 * (100 by default). POST adds an object with a generated objectId and createDate, PUT merges
 * fields into it, and POST to openNumber adds one. Because handle and find are synchronized,
 * requests and direct lookups use the collections one at a time. Errors answer as JSON with code
 * and error fields.
 */
public class BackendServer extends LoopbackServer {
	public static final String PREFIX = "/2013-09-01/";
	private static final String SERVICE_HOST = "https://mb.api.cloud.calralix.com";

	/** Objects by collection: "classes/<Class>", "push", "installations", "users", ... */
	private final Map<String, List<JSONObject>> collections = new HashMap<>();
	private int created;

	/** Serves stubs/data/backend. */
	public BackendServer() throws IOException {
		this(new File("stubs/data/backend"));
	}

	public BackendServer(File root) throws IOException {
		super(root);
		File data = new File(root, "datastore.json");
		if (data.isFile()) {
			try {
				JSONObject store = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
				for (Iterator<String> it = store.keys(); it.hasNext(); ) {
					String name = it.next();
					JSONArray objects = store.getJSONArray(name);
					for (int i = 0; i < objects.length(); i++) {
						collection(name).add(objects.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** The base URL the backend SDK's setting takes: url() + "/2013-09-01". */
	public String apiUrl() {
		return url() + PREFIX.substring(0, PREFIX.length() - 1);
	}

	/** The stored object, or null. */
	public synchronized JSONObject find(String collection, String objectId) {
		for (JSONObject object : collection(collection)) {
			if (objectId.equals(object.optString("objectId"))) {
				return object;
			}
		}
		return null;
	}

	private List<JSONObject> collection(String name) {
		return collections.computeIfAbsent(name, k -> new ArrayList<>());
	}

	@Override
	protected synchronized boolean handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(PREFIX)) {
			return false;
		}
		String[] segments = path.substring(PREFIX.length()).split("/");
		if (segments[0].equals("applications")) {
			File file = new File(root, segments.length == 4 ? segments[3] : "");
			if (segments.length == 4 && segments[2].equals("publicFiles") && segments[3].endsWith(".json") && file.isFile()) {
				// A public file names the service's own host, which here is this server.
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				send(exchange, 200, "application/json", text.replace(SERVICE_HOST, url()).getBytes(StandardCharsets.UTF_8));
			} else if (segments.length == 4 && segments[2].equals("publicFiles")) {
				serveFile(exchange, "/" + segments[3]);
			} else {
				error(exchange, 404, "E404001", "No such path.");
			}
			return true;
		}
		int idIndex = segments[0].equals("classes") ? 2 : 1;
		String name = idIndex == 2 && segments.length > 1 ? "classes/" + segments[1] : segments[0];
		String id = segments.length > idIndex ? segments[idIndex] : null;
		String method = exchange.getRequestMethod();
		try {
			if (method.equals("GET") && id == null) {
				query(exchange, name);
			} else if (method.equals("GET")) {
				JSONObject object = find(name, id);
				if (object == null) {
					error(exchange, 404, "E404001", "No data available.");
				} else {
					json(exchange, 200, object);
				}
			} else if (method.equals("POST") && id == null) {
				JSONObject object = new JSONObject(readBody(exchange));
				object.put("objectId", "id" + (++created) + Long.toHexString(System.nanoTime()));
				object.put("createDate", now());
				collection(name).add(object);
				json(exchange, 201, new JSONObject().put("objectId", object.get("objectId")).put("createDate", object.get("createDate")));
			} else if (method.equals("PUT")
					|| (method.equals("POST") && segments.length == idIndex + 2 && segments[idIndex + 1].equals("openNumber"))) {
				JSONObject object = find(name, id);
				if (object == null) {
					error(exchange, 404, "E404001", "No data available.");
					return true;
				}
				if (method.equals("PUT")) {
					JSONObject fields = new JSONObject(readBody(exchange));
					for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
						String key = it.next();
						object.put(key, fields.get(key));
					}
				} else {
					object.put("openNumber", object.optInt("openNumber") + 1);
				}
				object.put("updateDate", now());
				json(exchange, 200, new JSONObject().put("updateDate", object.get("updateDate")));
			} else {
				error(exchange, 405, "E405001", "Request is not supported.");
			}
		} catch (JSONException | IllegalArgumentException e) {
			error(exchange, 400, "E400001", String.valueOf(e.getMessage()));
		}
		return true;
	}

	/** where, order, limit, skip and count=1, as the query string gives them. */
	private void query(HttpExchange exchange, String name) throws IOException, JSONException {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject where = new JSONObject(params.getOrDefault("where", "{}"));
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject object : collection(name)) {
			if (matches(object, where)) {
				hits.add(object);
			}
		}
		if (params.containsKey("order")) {
			Comparator<JSONObject> order = null;
			for (String key : params.get("order").split(",")) {
				boolean descending = key.startsWith("-");
				String field = descending ? key.substring(1) : key;
				Comparator<JSONObject> byField = (a, b) -> compare(a.opt(field), b.opt(field));
				byField = descending ? byField.reversed() : byField;
				order = order == null ? byField : order.thenComparing(byField);
			}
			hits.sort(order);
		}
		int total = hits.size();
		int skip = Math.min(total, Integer.parseInt(params.getOrDefault("skip", "0")));
		int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
		JSONObject answer = new JSONObject().put("results", new JSONArray(hits.subList(skip, Math.min(total, skip + limit))));
		if ("1".equals(params.get("count"))) {
			answer.put("count", total);
		}
		json(exchange, 200, answer);
	}

	private static boolean matches(JSONObject object, JSONObject where) throws JSONException {
		for (Iterator<String> it = where.keys(); it.hasNext(); ) {
			String key = it.next();
			Object condition = where.get(key);
			if (key.equals("$or")) {
				boolean any = false;
				JSONArray ors = (JSONArray) condition;
				for (int i = 0; i < ors.length() && !any; i++) {
					any = matches(object, ors.getJSONObject(i));
				}
				if (!any) {
					return false;
				}
			} else if (condition instanceof JSONObject && !((JSONObject) condition).has("__type")) {
				JSONObject ops = (JSONObject) condition;
				for (Iterator<String> o = ops.keys(); o.hasNext(); ) {
					String op = o.next();
					if (!test(object, key, op, ops.get(op))) {
						return false;
					}
				}
			} else if (compare(object.opt(key), condition) != 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(JSONObject object, String key, String op, Object arg) throws JSONException {
		Object value = object.opt(key);
		switch (op) {
			case "$ne": return compare(value, arg) != 0;
			case "$gt": return value != null && compare(value, arg) > 0;
			case "$gte": return value != null && compare(value, arg) >= 0;
			case "$lt": return value != null && compare(value, arg) < 0;
			case "$lte": return value != null && compare(value, arg) <= 0;
			case "$in": return contains((JSONArray) arg, value);
			case "$nin": return !contains((JSONArray) arg, value);
			case "$exists": return object.has(key) == (Boolean) arg;
			case "$inArray":
			case "$ninArray":
			case "$all": {
				JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
				JSONArray args = (JSONArray) arg;
				int found = 0;
				for (int i = 0; i < args.length(); i++) {
					found += contains(values, args.get(i)) ? 1 : 0;
				}
				return op.equals("$all") ? found == args.length() : (found > 0) == op.equals("$inArray");
			}
			default:
				throw new IllegalArgumentException("Unsupported operator: " + op);
		}
	}

	private static boolean contains(JSONArray array, Object value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (compare(array.get(i), value) == 0) {
				return true;
			}
		}
		return false;
	}

	/** Missing values first, numbers by value, dates by time, pointers by class and id, the rest as text. */
	private static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Object plain(Object value) {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject typed = (JSONObject) value;
			if ("Date".equals(typed.optString("__type"))) {
				return typed.optString("iso");
			}
			if ("Pointer".equals(typed.optString("__type"))) {
				return typed.optString("className") + "/" + typed.optString("objectId");
			}
		}
		return value;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		try {
			json(exchange, status, new JSONObject().put("code", code).put("error", message));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
