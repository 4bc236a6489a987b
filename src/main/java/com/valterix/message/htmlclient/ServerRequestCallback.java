package com.valterix.message.htmlclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * ServerRequeestCallback is responsible for answering from server connection
 *
 */

public class ServerRequestCallback {

	/**
	 * HTTP and tags constants
	 */
	public static final String MESS_CONN_ERROR = "Connection Error";
	public static final String MESS_SERVER_ERROR = "Server Error";
	public static final String MESS_UNKNOWN_ERROR = "Unknown Error";
	public static final String MESS_NO_NEW = "No New Messages";
	public static final String MESS_RECEIVED = "Messages Received";
	public static final String MESS_SENT = "Message Sent";
	/**
	 * Both polling and sending go to this one listener; polling passes its fields in the query
	 * string, while sending posts them as a form body. A run points it at its own server.
	 */
	public static String ARS_LISTENER_URL = "http://www.server.example/ars/listener";
	private static final String APPLICATION_ID = "applicationId";
	private static final String UTF_8 = "UTF-8";
	private static final String SENDER = "sender";
	private static final String TYPE = "type";
	private static final String LAST_MESSAGE = "lastMessage";
	private static final String RECEIVER = "receiver";
	private static final String BODY = "body";
	private static final String MULTI_CHOICE = "multiChoice";
	private static final String DROPDOWN = "dropdown";
	private static final String DROP_MESSAGE = "dropMessage";
	private static final String ZERO = "0";
	private static final String RUN_COUNT = "runCount";
	private static final String SERVER_ERR_TAG_FROM = "<error>";
	private static final String SERVER_ERR_TAG_TO = "</error>";
	private static final String DATA_TABS = "<data tabs=";
	private static final String TAB_TYPE = "<tab type=";
	
	
	/**
	 * Possible types of server respond
	 */
	public static final int TYPE_CONNECTION_ERROR = 0;
	public static final int TYPE_SERVER_ERROR = 1;
	public static final int TYPE_NO_NEW_MESSAGES = 2;
	public static final int TYPE_MESSAGE_RECEIVED = 3;
	public static final int TYPE_MESSAGE_SENT = 4;
	
	/**
	 * Holds one of the TYPE_* constants below. It is set only by initRespondSettings or the catch
	 * blocks.
	 */
	private int type;
	private InputStream serverCallbackStream;
	private String serverCallback, messageToClient;
	/**
	 * @return type of server respond
	 */
	public int getType() {
		return type;
	}
	/**
	 * Sets the type of server respond
	 */
	public void setType(int respondType) {
		this.type = respondType;
	}
	/**
	 * @return stream the server respond from
	 */
	public InputStream getServerCallbackStream() {
		return serverCallbackStream;
	}
	/**
	 * Sets the stream the server respond from
	 */
	public void setServerCallbackStream(InputStream respondStream) {
		this.serverCallbackStream = respondStream;
	}
	/**
	 * @return the server respond as String
	 */
	public String getServerCallback() {
		return serverCallback;
	}
	/**
	 * Sets the server respond
	 */
	public void setServerCallback(String respondString) {
		this.serverCallback = respondString;
	}
	/**
	 * @return message that should be shown to client
	 */
	public String getMessageToClient() {
		return messageToClient;
	}
	/**
	 * Sets the message that should be shown to client
	 */
	public void setMessageToClient(String messageToClient) {
		this.messageToClient = messageToClient;
	}
	
	
	
	/**
	 *Function sends application id, user id, last message id and run count to the server, 
	 *receives response from the server and analyzes it. The result is stored in type and messageToClient. 
	 * @param context
	 * @param runCount
	 */
	public void checkNewMessage(Context context, int runCount) {
	    SharedPreferences sett = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    // When no application id is stored, -1 is sent as is.
	    int applicatID = sett.getInt("applicationID_new", -1);
		String senderID = sett.getString("userName", "");
		String replaceStr = sett.getString("replString", "");
		long lastMessage = sett.getLong("lastMessID", 0);
		
		HttpURLConnection conn = null;
		try {
								
			// Only senderID is URL-encoded. The other values are numbers, or the fixed word
			// "request", so their text needs no escaping.
			URL listenerUrl = new URL(ARS_LISTENER_URL + 
					"?" + APPLICATION_ID + "=" + applicatID +
					"&" + SENDER + "=" + URLEncoder.encode(senderID, UTF_8) +   
					"&" + TYPE + "=" + "request" +
					"&" + LAST_MESSAGE + "=" + lastMessage + 
					"&" + RUN_COUNT + "=" + runCount);
			conn = (HttpURLConnection) listenerUrl.openConnection();
	
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			// No body is written, so the POST carries all its data in the query string above.
			conn.setDoOutput(false);
			conn.connect();
			final InputStream respondStream = conn.getInputStream();
			setServerCallbackStream(respondStream);
			
			// ZERO marks this as a poll, so a data reply maps to "no new" or "received" rather
			// than "sent".
			initRespondSettings(serverCallbackStream, ZERO);
		} catch (Exception e) {
			// Any failure here, including a read error inside initRespondSettings, is reported as
			// a connection error. serverCallback becomes the stored replString, which is empty if
			// none is saved.
			setType(TYPE_CONNECTION_ERROR);
			setServerCallback(replaceStr);
			setMessageToClient(MESS_CONN_ERROR);
			if (conn != null) conn.disconnect();
			return;
		} 
		// Wrapped so that a failing disconnect cannot change the result already stored.
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the server respond from the stream and sets type and messageToClient from it
	 */
	public void initRespondSettings(final InputStream is,
			final String typeReq) throws IOException {

		// A null stream gives a server error and leaves serverCallback unchanged.
		if (is != null) {

			// Reads the whole body as UTF-8 in 1024-char chunks. The stream is closed even if
			// reading throws.
			final Writer writer = new StringWriter();

			final char[] buffer = new char[1024];
			try {
				final Reader reader = new BufferedReader(new InputStreamReader(
						is, UTF_8));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}

			serverCallback = writer.toString();

			myLog("SERVER CALLBACK=" + serverCallback.trim());

			// Reset so that a message from an earlier call never carries over.
			messageToClient = "";

			// A reply without "<data tabs=" is a server error. The text between the error tags is
			// shown, e.g. "<error> Bad user </error>" gives "Bad user". Text over 50 chars is
			// replaced by the unknown error. A missing closing tag makes substring throw, which
			// both callers report as a connection error.
			if (serverCallback.indexOf(DATA_TABS) < 0) {

				int frIndex, toIndex;
				type = TYPE_SERVER_ERROR;
				frIndex = serverCallback.indexOf(SERVER_ERR_TAG_FROM);
				if (frIndex < 0) {
					messageToClient = MESS_UNKNOWN_ERROR;
				} else {
					frIndex += SERVER_ERR_TAG_FROM.length();
					toIndex = serverCallback.indexOf(SERVER_ERR_TAG_TO);
					messageToClient = serverCallback.substring(frIndex, toIndex)
							.trim();
					if (messageToClient.length() > 50)
						messageToClient = MESS_UNKNOWN_ERROR;
				}

			} else {

				// "0" means a poll. Any other request type means a send, so any data reply counts
				// as sent.
				if (typeReq.trim().equals(ZERO)) {

					// A poll reply with no "<tab type=" carries no messages.
					if (serverCallback.indexOf(TAB_TYPE) < 0) {
						type = TYPE_NO_NEW_MESSAGES;
						messageToClient = MESS_NO_NEW;
					} else {
						type = TYPE_MESSAGE_RECEIVED;
						messageToClient = MESS_RECEIVED;
					}

				} else {
					type = TYPE_MESSAGE_SENT;
					messageToClient = MESS_SENT;
				}
			}

		} else {
			type = TYPE_SERVER_ERROR;
			messageToClient = MESS_UNKNOWN_ERROR;
		}
		myLog("Mess to Client=" + messageToClient);
	}

	/**
	 * Function sends application id, user id, messageType, receiver and message 
	 * to the server, receives response from the server and analyzes it. 
	 * The result is stored in type and messageToClient. 
	 * @param context
	 * @param typ
	 * @param receiver
	 * @param body
	 * @param multiChoice
	 * @param dropdown
	 * @param dropMessage
	 */
	public void sendMessage(Context context, final String typ, final String receiver,
			final String body, final String multiChoice, final String dropdown,
			final String dropMessage) {

		SharedPreferences sett = PreferenceManager
				.getDefaultSharedPreferences(context);
		int applicatID = sett.getInt("applicationID_new", -1);
		String senderID = sett.getString("userName", "");
		String replaceStr = sett.getString("replString", "");
		
		long lastMessage = sett.getLong("lastMessID", 0);

		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(ARS_LISTENER_URL);

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			nameValuePairs.add(new BasicNameValuePair(APPLICATION_ID, Integer
					.toString(applicatID)));
			nameValuePairs.add(new BasicNameValuePair(SENDER, senderID));
			// typ is also handed to initRespondSettings, so passing "0" here would make the reply
			// be read as a poll result.
			nameValuePairs.add(new BasicNameValuePair(TYPE, typ));
			nameValuePairs.add(new BasicNameValuePair(LAST_MESSAGE, Long
					.toString(lastMessage)));
			nameValuePairs.add(new BasicNameValuePair(RECEIVER, receiver));
			nameValuePairs.add(new BasicNameValuePair(BODY, body));
			nameValuePairs
					.add(new BasicNameValuePair(MULTI_CHOICE, multiChoice));
			nameValuePairs.add(new BasicNameValuePair(DROPDOWN, dropdown));
			nameValuePairs.add(new BasicNameValuePair(DROP_MESSAGE, dropMessage));

			myLog(nameValuePairs.toString());

			// UTF-8, as the trace reports pass.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

			HttpResponse response = httpclient.execute(httpPost);
			
			serverCallbackStream = response.getEntity().getContent();
			
			initRespondSettings(serverCallbackStream, typ);
		} catch (Exception e) {

			// Any failure, including a missing entity, is reported the same way as in
			// checkNewMessage.
			setType(TYPE_CONNECTION_ERROR);
			setServerCallback(replaceStr);
			setMessageToClient(MESS_CONN_ERROR);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Debug logging hook; does nothing.
	 * @param msg debug text
	 */
	void myLog(String msg) {
	}	
}
