/*
 * Feeds fixed replies to ServerRequestCallback.initRespondSettings and checks the type and client
 * message it derives from them. It then points the static listener URL at a closed port to check
 * the connection-error path.
 */
package com.valterix.message.htmlclient;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestCallbackTest {

	/** type and message to the client for a reply to a request ("0") or a send */
	static String classify(String reply, String typeReq) throws Exception {
		ServerRequestCallback c = new ServerRequestCallback();
		InputStream in = reply == null ? null : new ByteArrayInputStream(reply.getBytes("UTF-8"));
		c.initRespondSettings(in, typeReq);
		return c.getType() + " " + c.getMessageToClient();
	}

	@Test
	public void repliesAreClassified() throws Exception {
		assertEquals("3 Messages Received", classify("<data tabs=\"system\"><tab type=\"system\"></tab></data>", "0"));
		assertEquals("2 No New Messages", classify("<data tabs=\"\"></data>", "0"));
		// The same empty-tabs reply gives type 2 for a "0" request but type 4 for a send.
		assertEquals("4 Message Sent", classify("<data tabs=\"\"></data>", "world"));
		assertEquals("1 Bad user", classify("<error> Bad user </error>", "world"));
		assertEquals("1 Unknown Error", classify("<error>" + "x".repeat(51) + "</error>", "0"));
		assertEquals("1 Unknown Error", classify("<html>500</html>", "0"));
		assertEquals("1 Unknown Error", classify(null, "0"));
	}

	@Test
	public void anUnreachableServerIsAConnectionError() {
		String url = ServerRequestCallback.ARS_LISTENER_URL;
		// ARS_LISTENER_URL is static and shared, so the finally block restores it for later tests.
		ServerRequestCallback.ARS_LISTENER_URL = "http://127.0.0.1:1/ars/listener";
		try {
			ServerRequestCallback c = new ServerRequestCallback();
			c.checkNewMessage(RuntimeEnvironment.getApplication(), 1);
			assertEquals(ServerRequestCallback.TYPE_CONNECTION_ERROR, c.getType());
			c.sendMessage(RuntimeEnvironment.getApplication(), "world", "world", "hi", "", "", "");
			// The send is expected to fail the same way, with the connection-error message.
			assertEquals(ServerRequestCallback.MESS_CONN_ERROR, c.getMessageToClient());
		} finally {
			ServerRequestCallback.ARS_LISTENER_URL = url;
		}
	}
}
