/*
 * Stand-in for the app's message server (ars/listener), for runs and tests on this machine only.
 * It keeps messages per application: a request (type=request, fields in the query string) gets those
 * newer than lastMessage as <data tabs=".."><tab type=".."><message>..</message></tab></data>; a send
 * (form fields) stores the message, a poll answer is kept as an answer; a bad request gets <error>.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valterix.message.htmlclient.ServerRequestCallback;

public final class MessageServer {

	/** One stored message: type, sender, receiver ("" = everyone), body, html, multichoice, expiry day
	 *  (yy-MM-dd, 30 days on); poll answers have type "answer". */
	public static final class Msg {
		public final long id;
		public final String type, sender, receiver, body, html, multichoice;
		public String expired = DAY.format(System.currentTimeMillis() + 30L * 86400000L);
		Msg(long id, String type, String sender, String receiver, String body, String html, String multichoice) {
			this.id = id; this.type = type; this.sender = sender; this.receiver = receiver;
			this.body = body; this.html = html; this.multichoice = multichoice;
		}
	}

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yy-MM-dd");

	private static final Map<Integer, List<Msg>> apps = new HashMap<>();
	private static long lastId;

	public static void register(HttpServer server, String base) {
		ServerRequestCallback.ARS_LISTENER_URL = base + "/ars/listener";
		server.createContext("/ars/listener", MessageServer::handle);
	}

	/** Puts a message on the server, as its operators or other players would. */
	public static synchronized Msg add(int app, String type, String sender, String receiver, String body, String html, String multichoice) {
		Msg m = new Msg(++lastId, type, sender, receiver, body, html, multichoice);
		messages(app).add(m);
		return m;
	}

	public static synchronized List<Msg> messages(int app) {
		return apps.computeIfAbsent(app, k -> new ArrayList<>());
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> f = new HashMap<>();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		parse(ex.getRequestURI().getRawQuery(), f, StandardCharsets.UTF_8.name());
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), f,
				ct != null && ct.contains("charset=") ? ct.substring(ct.indexOf("charset=") + 8).trim() : "UTF-8");
		String reply;
		synchronized (MessageServer.class) {
			reply = answer(f);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String answer(Map<String, String> f) {
		String type = f.getOrDefault("type", ""), sender = f.getOrDefault("sender", ""), body = f.getOrDefault("body", "").trim();
		int app;
		long last;
		try {
			app = Integer.parseInt(f.get("applicationId"));
			last = Long.parseLong(f.getOrDefault("lastMessage", "0"));
		} catch (RuntimeException e) {
			return "<error>Bad request</error>";
		}
		if (app < 0 || type.isEmpty()) return "<error>Bad request</error>";
		if (type.equals("request")) return data(app, sender, last);
		if (sender.isEmpty()) return "<error>No nick name</error>";
		if (type.equalsIgnoreCase("poll")) {
			String choice = f.getOrDefault("multiChoice", "");
			if (choice.isEmpty()) return "<error>No answer chosen</error>";
			String other = f.getOrDefault("dropMessage", "");
			add(app, "answer", sender, "", other.isEmpty() ? choice : choice + ": " + other, "", choice);
		} else {
			if (body.isEmpty()) return "<error>Empty message</error>";
			add(app, type, sender, f.getOrDefault("receiver", ""), body, "", "");
		}
		return "<data tabs=\"\"></data>";
	}

	/** Messages newer than last that the sender may see, grouped by type. */
	private static String data(int app, String sender, long last) {
		LinkedHashSet<String> types = new LinkedHashSet<>();
		StringBuilder tabs = new StringBuilder();
		String today = DAY.format(System.currentTimeMillis());
		for (Msg m : messages(app)) {
			if (visible(m, sender, last)) types.add(m.type);
		}
		for (String t : types) {
			tabs.append("<tab type=\"").append(esc(t)).append("\">");
			for (Msg m : messages(app)) {
				if (visible(m, sender, last) && m.type.equals(t)) {
					tabs.append("<message><messid>").append(m.id).append("</messid><date>").append(today)
							.append("</date><expired>").append(m.expired).append("</expired><sender>").append(esc(m.sender))
							.append("</sender><body>").append(esc(m.body)).append("</body><html>").append(esc(m.html))
							.append("</html><multichoice>").append(esc(m.multichoice)).append("</multichoice><dropdown></dropdown></message>");
				}
			}
			tabs.append("</tab>");
		}
		return "<data tabs=\"" + esc(String.join(",", types)) + "\">" + tabs + "</data>";
	}

	/** Newer than last, no poll answer, and for everyone, its whole tab, or this sender. */
	private static boolean visible(Msg m, String sender, long last) {
		return m.id > last && !m.type.equals("answer") && (m.receiver.isEmpty() || m.receiver.equals(m.type) || m.receiver.equals(sender));
	}

	private static void parse(String s, Map<String, String> f, String charset) throws java.io.UnsupportedEncodingException {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), charset), URLDecoder.decode(kv.substring(i + 1), charset));
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toByteArray();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
