/*
 * Stand-in for the version-check server of the app updater: a POST with the form fields device_id,
 * game_id, version_code and version_name is answered from the releases file (releases.json under
 * root, one entry per game_id) with status, versionCode, versionName, url and description; an
 * unknown game_id gets status "ng". The APK files the entries name are served from root for GET.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckServer extends LoopbackServer {

	public VersionCheckServer(File root) {
		super(root);
	}

	@Override
	protected boolean handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			return false;
		}
		Map<String, String> form = parseForm(readBody(exchange));
		JSONObject answer = new JSONObject();
		try {
			JSONObject releases = new JSONObject(new String(
					Files.readAllBytes(new File(root, "releases.json").toPath()), StandardCharsets.UTF_8));
			JSONObject release = releases.optJSONObject(String.valueOf(form.get("game_id")));
			if (release == null) {
				answer.put("status", "ng");
				answer.put("message", "unknown game_id");
			} else {
				answer.put("status", "ok");
				answer.put("versionCode", String.valueOf(release.getInt("versionCode")));
				answer.put("versionName", release.getString("versionName"));
				answer.put("url", url() + release.getString("path"));
				answer.put("description", release.getString("description"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
