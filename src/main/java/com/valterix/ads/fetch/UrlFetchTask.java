/*
 * Runs one HTTP GET or POST on its own thread and stores the outcome in a shared ResponseHolder,
 * which is left untouched until run finishes. A success stores the response body; any failure
 * stores a fixed text whose first line is false.
 */
package com.valterix.ads.fetch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlFetchTask extends Thread
{

	private ResponseHolder response;
	private String url;
	private boolean postRequest;

	public UrlFetchTask (String url, boolean postRequest, ResponseHolder response)
	{
		this.response = response;
		this.url = url;
		this.postRequest = postRequest;
	}

	@Override
	public void run ()
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL (this.url);
			connection = (HttpURLConnection)url.openConnection();
			// Ten-second limits on both connecting and reading keep an unresponsive server from
			// holding the thread indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(postRequest ? "POST" : "GET");
			connection.setDoInput(true);
			connection.setDoOutput(postRequest);
			connection.connect();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder outsb = new StringBuilder();
			String str = null;
			while((str = reader.readLine()) != null) {
				// Each line gets a newline and the whole text is trimmed afterwards, so lines
				// "true" and "abc" give "true\nabc", and an empty body gives an empty string.
				outsb.append(str).append('\n');
			}
			reader.close();

			response.setValue(outsb.toString().trim());

			try
			{
				connection.disconnect();
			}
			catch(Exception e)
			{}
		}
		catch(Throwable t)
		{
			if (connection != null) connection.disconnect();
			response.setValue("false\ndummy");  // Mark as failure if anything went wrong (timeout)
		}
	}
}
