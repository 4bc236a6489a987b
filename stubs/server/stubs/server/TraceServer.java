/*
 * Stand-in part of LocalServer: the trace receiver. It parses the posted form fields of each trace
 * and records them in arrival order.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public final class TraceServer {

	/** Form fields of each trace received */
	public static final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void register(HttpServer server, String base) {
		server.createContext("/trace/traceReceiver", exchange -> {
			Map<String, String> fields = new HashMap<String, String>();
			try (InputStream in = exchange.getRequestBody()) {
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
					}
				}
			}
			int status = "POST".equals(exchange.getRequestMethod()) && fields.containsKey("stacktrace") ? 200 : 400;
			if (status == 200) {
				received.add(fields);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		com.valterix.trace.Info.URL = base + "/trace/traceReceiver";
	}

	private static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}
}
