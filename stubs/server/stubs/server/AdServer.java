/*
 * Stand-in part of LocalServer (to be written by its area's owner).
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

public final class AdServer {

	public static void register(HttpServer server, String base) {
	}
}
