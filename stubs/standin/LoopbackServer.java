/*
 * Stand-in host: a small HTTP server on the loopback address that serves the files of one folder.
 * The backend, CDN and version-check stand-ins extend it with the requests of their own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LoopbackServer {
	protected final File root;
	private HttpServer server;

	public LoopbackServer(File root) {
		this.root = root;
	}

	/** Starts on a free loopback port. */
	public LoopbackServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (!handle(exchange)) {
					serveFile(exchange, exchange.getRequestURI().getPath());
				}
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers the requests of a subclass; false lets the file under root answer. */
	protected boolean handle(HttpExchange exchange) throws IOException {
		return false;
	}

	protected void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Every file goes out as application/octet-stream, whatever its type; a real host sends
		// the file's type.
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	protected static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8.name());
	}

	protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
