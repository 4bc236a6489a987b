/*
 * Fetches one URL with GET or POST on a background thread and hands the outcome to a
 * ResponseHolder, which is how the caller learns the result. The request runs only once start() is
 * called on the thread.
 */
package com.valterix.ads.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.valterix.ads.fetch.ResponseHolder;


/**
 * Runs one HTTP request on its own thread and passes the trimmed response body to the
 * ResponseHolder.
 */
public final class AsyncHttpRequest extends Thread {

    private String url;
    private boolean isPOST;
    private ResponseHolder response;

    public AsyncHttpRequest(String url, boolean isPOST, ResponseHolder response) {
        this.response = response;
        this.url = url;
        this.isPOST = isPOST;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 second connect and read timeouts.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(isPOST ? "POST" : "GET");
            conn.setDoInput(true);
            // Output is enabled only for POST, and no request body is written either way.
            conn.setDoOutput(isPOST);
            conn.connect();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String temp;
            StringBuilder result = new StringBuilder();
            while ((temp = in.readLine()) != null) {
                // A newline is appended after each line. The trim below removes the last one,
                // along with any whitespace at either end of the body.
                result.append(temp).append('\n');
            }
            in.close();
            response.setValue(result.toString().trim());
            try {
                conn.disconnect();
            } catch (Exception ie) {
            }
        } catch (Throwable e) {
            // Any failure, such as a bad URL, a timeout or an error status making getInputStream
            // throw, ends here. The holder still receives a fixed two-line value whose first line
            // is "false".
            if (conn != null) conn.disconnect();
            response.setValue("false\ndummy");
        }
    }
}
