/*
 * Runs one HTTP request on its own thread and hands the outcome to a Handler as a ScoreResult
 * under the key "result". The constructor stores the target and the optional body as
 * default-charset bytes. It also fills a shared array of status strings the first time resources
 * are given. run connects, writes the body, reads all lines, parses the trimmed text, and posts
 * progress text to an optional dialog through the same handler. A failure inside the request
 * becomes a failed result carrying the first status string.
 */
package com.jalnera.sudoku.net;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalnera.sudoku.model.ScoreResult;
import com.jalnera.sudoku.ui.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HttpPostTask extends Thread {
	private Handler handler;
	private String url;
	private byte[] postData;
	private ScoreResult fallbackResponse;
	private boolean secure;
	private ProgressDialog progressDialog;
	private Resources resources;
	
	/**
	 * Shared by every task and filled in the order unable to connect, connecting, sending,
	 * receiving.
	 */
	private static String[] statusMessages;
	
	static {
		statusMessages = null;
	}
	
	private KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Builds a BKS store from a raw resource; it becomes the only trust source for secure
		// connections.
		KeyStore ks = KeyStore.getInstance("BKS");
		InputStream is = resources.openRawResource(R.raw.jboss);
		try {
			ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
		} finally {
			try {
				is.close();
			} catch (IOException ignore) {}
		}
		return ks;
	}
    
    public HttpPostTask(Resources res, String url, Handler handler, String post, boolean secure, ProgressDialog dialog) {
    	this.url = url;
		this.handler = handler;
		this.secure = secure;
		this.progressDialog = dialog;
		this.resources = res;
		
		if (post != null) {
			this.postData = post.getBytes();
		}
		
		if (statusMessages == null && res != null) {
			statusMessages = new String[4];
			statusMessages[0] = res.getString(R.string.unable_to_connect);
			statusMessages[1] = res.getString(R.string.connecting);
			statusMessages[2] = res.getString(R.string.sending);
			statusMessages[3] = res.getString(R.string.receiving);
		}
    }
    
    @Override
	public void run() {
        ScoreResult result = null;
    	Bundle bundle = new Bundle();
        Message msg = null;
        if (handler != null) {
        	msg = handler.obtainMessage();
        }
        // A failed result is prepared up front so the handler receives one even when nothing is
        // read.
        if (fallbackResponse == null) {
			result = new ScoreResult("false|" + statusMessages[0]);
		} else {
			fallbackResponse.setBody("false\ndummy");
		}
        HttpURLConnection connection = null;
        try {
        	if (progressDialog != null) {
	        	// Dialog updates go through the handler so they run on its thread instead of this
	        	// worker.
	        	handler.post(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.setMessage(statusMessages[1]);
					}
				});
	        }
        	// The TLS context is set on this connection only, leaving other connections' defaults
        	// untouched.
        	if (secure) {
	        	SSLContext ctx = SSLContext.getInstance("TLS");
	        	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        	tmf.init(loadKeyStore());
	        	ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
				HttpsURLConnection httpsConnection = (HttpsURLConnection)new URL(url).openConnection();
				httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
				connection = httpsConnection;
        	} else {
        		connection = (HttpURLConnection)new URL(url).openConnection();
        	}
			// The timeouts are 10 s, for connecting and for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Secure requests use POST and others GET; output is enabled only when there is a
			// body.
			connection.setRequestMethod(secure ? "POST" : "GET");
			connection.setDoInput(true);
			connection.setDoOutput(postData != null);
			connection.connect();
			
			if (progressDialog != null) {
	        	handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(statusMessages[2]);
					}
				});
	        }
			
			if (postData != null) {
				OutputStream post = connection.getOutputStream();
				post.write(postData);
				post.flush();
				post.close();
			}
			
			// An HTTP error status or read timeout surfaces here as an exception, handled below.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			if (progressDialog != null) {
	        	handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(statusMessages[3]);
					}
				});
	        }
			
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// Lines are rejoined with newlines and the whole text is trimmed before
				// ScoreResult splits it on pipes.
				sb.append(line).append('\n');
			}
			in.close();
			if (fallbackResponse == null) {
				result = new ScoreResult(sb.toString().trim());
			} else {
				fallbackResponse.setBody(sb.toString().trim());
			}
			try {
				connection.disconnect();
			} catch (Exception ignore) {}
		} catch (Throwable e) {
			if (connection != null) {
				connection.disconnect();
			}
			if (fallbackResponse == null) {
				result = new ScoreResult("false|" + statusMessages[0]);
			} else {
				fallbackResponse.setBody("false\ndummy");
			}
		}
		
		// msg exists only when handler was set, so this check also guards msg.
		if (handler != null) {
			if (fallbackResponse == null) {
				bundle.putSerializable("result", result);
			} else {
				bundle.putSerializable("result", fallbackResponse);
			}
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
