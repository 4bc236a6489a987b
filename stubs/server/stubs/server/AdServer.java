/*
 * Stand-in part of LocalServer: the ad server. It answers the ad-info requests of the banner (AdView) and the
 * full-screen ads (FullScreen, f=y) with the ad info it is given, and serves the house-ad page of an app.
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valterix.ads.AdView;
import com.valterix.ads.FullScreen;

public final class AdServer {

	/** Ad info answered to the banner and to the full-screen ads: 8 space-separated tokens; null answers 404 */
	public static volatile String bannerInfo, fullScreenInfo;

	public static void register(HttpServer server, final String base) {
		server.createContext("/ad_info_r7.jsp", exchange -> {
			Map<String, String> q = query(exchange);
			String info = "y".equals(q.get("f")) ? fullScreenInfo : bannerInfo;
			if (!isNumber(q.get("a")) || !isNumber(q.get("s")) || !isNumber(q.get("v"))) {
				answer(exchange, 400, "bad request");
			} else {
				answer(exchange, info == null ? 404 : 200, info == null ? "no ad info" : info);
			}
		});
		server.createContext("/android_sudoku.jsp", exchange -> {
			String app = query(exchange).get("app");
			if (!isNumber(app)) {
				answer(exchange, 400, "bad request");
				return;
			}
			answer(exchange, 200, "<html><body style=\"margin:0;background:#263238;text-align:center\">"
					+ "<a style=\"color:#ffffff;font:16px sans-serif\" href=\"" + base + "/android_sudoku.jsp?app=" + app
					+ "&go=1\">More puzzles from valterix.com</a></body></html>");
		});
		AdView.AD_INFO_URL = base + "/ad_info_r7.jsp?";
		AdView.HOUSE_AD_URL = base + "/android_sudoku.jsp";
		FullScreen.AD_INFO_URL = base + "/ad_info_r7.jsp?f=y&a=";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return q;
	}

	private static boolean isNumber(String s) {
		return s != null && s.matches("-?\\d+");
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("<") ? "text/html" : "text/plain");
		exchange.sendResponseHeaders(status, b.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(b);
		}
	}
}
