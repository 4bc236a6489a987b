/*
 * Stand-in for the app's servers (ads, messages, traces, scores), for runs and tests on this machine only.
 * One HTTP server on 127.0.0.1; each part registers its handlers and points the app's URL setting at it.
 */
package stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class LocalServer {

	private static HttpServer server;

	/** Starts the server once (on a free port) and returns its base URL, e.g. http://127.0.0.1:34567 */
	public static synchronized String start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
			String base = baseUrl();
			AdServer.register(server, base);
			MessageServer.register(server, base);
			TraceServer.register(server, base);
			ScoreServer.register(server, base);
		}
		return baseUrl();
	}

	public static String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
