/*
 * Stand-in part of LocalServer: the score server, a game's server that is not rebuilt. It listens on its own
 * HTTPS port of 127.0.0.1 with the key below (its certificate is the one in res/raw/jboss), takes the
 * form fields email, password, nick and scores (HallOfFameEntry texts joined by ';'), keeps each player's
 * password and scores, and answers in ScoreResult's form: "success|message", or "true|-1", or with a
 * competition announced "true|id|cache_ms|expire_ms|p1|p2|p3|p4|download message|description|level|puzzle".
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ScoreServer {

	/** PKCS12 store (password KEYSTORE_PASSWORD) with the EC key of CN=127.0.0.1 */
	private static final String KEY = "MIIEDgIBAzCCA7gGCSqGSIb3DQEHAaCCA6kEggOlMIIDoTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3DQEM"
			+ "CgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTdkqkTy0AVxOFDm3E4GU+Kx82kGgICJxACASAwDAYIKoZI"
			+ "hvcNAgkFADAdBglghkgBZQMEASoEEPsL+hHbRNuK+NTmud+gDWAEUNUfKQyJPNYF5vrfNF9sbwo6eG7h7iNNqEEnUvzknS09ni8+"
			+ "eM8m8gKzmFhqz3E9SFusiIjVJFb7Tg/A7pHxt3BBWmVYHKplhkngwIb6FBK9MT4wGQYJKoZIhvcNAQkUMQweCgBzAGMAbwByAGUw"
			+ "IQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzUxMDM2OTg1MzCCAnEGCSqGSIb3DQEHBqCCAmIwggJeAgEAMIICVwYJKoZIhvcNAQcB"
			+ "MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBTWXO90dYZqFUHigyo6gWp+/piEBwICJxACASAwDAYIKoZIhvcNAgkFADAd"
			+ "BglghkgBZQMEASoEEMHBGp/uPZVO2o2chBeXtrmAggHgmFyx8Cmorw055yCkBaPQX4MUknEFMz8JKNo5pW9Dzc/HQ5RdlMEMZNaB"
			+ "uFnh3TJFyaHp1VQ9JC5xZ2taaBNZ5OmLZuzKC9SmGVYZzGB0yBQZHJKFiss9axZ/HXRUCxK0L09IhTNCsfh2UrNNwc3J5gwDS6gj"
			+ "I+I5KvROsD0iFPeM8t04xARmlnJe+rmRcE0PDbjNcLJY2/uLP8BC4dc1Org+Rq1/7osZx9Zrt5xr9FbXjY/fzv0NqgPQ1Y3nnwQc"
			+ "P2B7WPhBc5D5PnZMakaYfgdohN1jN61ryVRMyrwwapmw5Mq2mhwkbyOKlY6HUpNZrwjybFWP8qSEMxAO8cyutcnnTCP7MUBRjhDf"
			+ "ApwCkEat+Fbi2rM8KDvo+2gYSDTkhmC0yLVYu80ONCj4IG5aAX+AbEujGxwSxdBlL9hDfoE+1D41rphhrw9PA0RKVVtPtODb5tz1"
			+ "FW7sVkO0Fn2VKPlKnzidYcncLhObmNTSVwpAwFNy9wqhUJYbDF/rQaA+uh6A4j4KCcMnNohjiu2AsqlbgBu9YDngRq+JZiXcLzgn"
			+ "Pp7asFDB7Q9CUgKPvew6lRv/4xzgUtAQkn0SMqZK3UqILIv05/TT3dpuUMhcNLs6+8lbuwQC2WoFO+vx5rUXME0wMTANBglghkgB"
			+ "ZQMEAgEFAAQg1EaCMXQedVlGT3Af6S7fLkQfLn0ssAvYdjH7OpB+Oa8EFBpCN0awFWNBYBi9vFfAnZN4D0wWAgInEA==";

	private static final List<String> LEVELS = Arrays.asList("easy", "medium", "hard", "very");

	/** email -> password, nick -> accepted score texts */
	public static final Map<String, String> passwords = new HashMap<String, String>();
	public static final Map<String, List<String>> scores = new HashMap<String, List<String>>();

	/** The announced competition's reply fields after "true|", or null */
	public static String competition;
	private static int competitionId;

	/** Announces a competition: later successful uploads without a result for it carry it. */
	public static synchronized void announce(int id, String description, String level, String puzzle) {
		competitionId = id;
		competition = id + "|3600000|86400000|||||Download the competition puzzle?|" + description + "|" + level + "|" + puzzle;
	}

	public static void register(HttpServer unused, String base) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			char[] pass = "KEYSTORE_PASSWORD".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY)), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext("/scores", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		com.jalnera.sudoku.ui.MobileSudoku.scoreUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/scores";
	}

	private static synchronized String answer(Map<String, String> form) {
		String email = form.get("email"), nick = form.get("nick"), password = form.getOrDefault("password", "");
		if (email == null || email.isEmpty() || nick == null || nick.isEmpty()) {
			return "false|Email and nick are required";
		}
		if (!password.equals(passwords.getOrDefault(email, password))) {
			return "false|Wrong password for " + email;
		}
		List<String> accepted = new ArrayList<String>();
		boolean competed = false;
		for (String entry : form.getOrDefault("scores", "").split(";")) {
			// level.time.date.help.submitted.competition
			String[] f = entry.split("\\.");
			try {
				if (f.length < 6 || !LEVELS.contains(f[0]) || Long.parseLong(f[1]) <= 0 || Long.parseLong(f[2]) <= 0 || !f[3].equals("no")) {
					return "false|Invalid score: " + entry;
				}
				competed |= competition != null && Integer.parseInt(f[5]) == competitionId;
			} catch (NumberFormatException e) {
				return "false|Invalid score: " + entry;
			}
			accepted.add(entry);
		}
		passwords.put(email, password);
		scores.computeIfAbsent(nick, k -> new ArrayList<String>()).addAll(accepted);
		return competition == null || competed ? "true|-1" : "true|" + competition;
	}
}
