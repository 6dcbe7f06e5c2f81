/*
 * Stand-in for the CDN that serves the app's downloadable data set: static files on loopback from
 * a folder (by default the made-up data set under stubs/data/cdn/), answering byte-range requests
 * with 206 as a CDN does, so an interrupted download can go on from where it stopped.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CdnServer extends LoopbackServer {
	/** The data set's folder under the server root, the path of the app's download top URL. */
	public static final String TOP_PATH = "/gamedata/agp0087.abcwatch";

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** Serves the made-up data set under stubs/data/cdn/. */
	public CdnServer() {
		this(new File("stubs/data/cdn"));
	}

	public CdnServer(File root) {
		super(root);
	}

	/** The download top URL of the data set (its ___DL.json lies under it). */
	public String topUrl() {
		return url() + TOP_PATH;
	}

	@Override
	protected boolean handle(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		if (range == null || path.contains("..") || !file.isFile()) {
			return false;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		Matcher m = RANGE.matcher(range.trim());
		// A suffix range (bytes=-N) gets the whole file with 200; a CDN sends the last N bytes
		// with 206.
		if (!m.matches()) {
			return false;
		}
		long first = Long.parseLong(m.group(1));
		long last = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
		if (first >= body.length || last < first) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(exchange, 416, "text/plain", "range not satisfiable".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
		send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(body, (int) first, (int) last + 1));
		return true;
	}
}
