package com.jalnera.sudoku.server;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.util.ServerCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
  Asynchronous http request class
*/

public final class AsyncHttpRequest extends Thread
{
  // Variables used to send the request
  private byte[] data;
  private boolean isPOST;
  private String url;

  // Variables used to indicate events as well as how to respond
  private Handler handler;
  private ProgressDialog dialog;

  /**
   * Shared by all instances and filled once, from the first non-null Resources; a request built
   * without Resources relies on an earlier one having filled it.
   */
  private static String[] STRINGS = null;

  // Optional callback that receives the raw response
  private ServerCallback rawSC;

  public AsyncHttpRequest(Resources res, String url, Handler handler,
    String parameters, boolean isPOST, ProgressDialog dialog, ServerCallback sc) {
      this(res, url, handler, parameters, isPOST, dialog);
      rawSC = sc;
  }

  public AsyncHttpRequest(Resources res, String url, Handler handler,
    String parameters, boolean isPOST, ProgressDialog dialog)
  {
    this.url = url;
    this.handler = handler;
    this.isPOST = isPOST;
    this.dialog = dialog;
    if(parameters != null) {
      // Encoded with the platform default charset.
      data = parameters.getBytes();
    }

    if(STRINGS == null && res != null) {
      STRINGS = new String[4];
      STRINGS[0] = res.getString(R.string.unable_to_connect);
      STRINGS[1] = res.getString(R.string.connecting);
      STRINGS[2] = res.getString(R.string.sending);
      STRINGS[3] = res.getString(R.string.receiving);
    }
  }

  @Override
  public void run()
  {
    HttpURLConnection con = null;
    OutputStream out = null;
    BufferedReader in = null;
    Bundle b = new Bundle();
    Message msg = null;
    ServerCallback sc = null;
    if(handler != null) {
      msg = handler.obtainMessage();
    }
    // The failure value is set before any I/O, so it is what the handler receives unless a full
    // response is read.
    if(rawSC == null) {
      sc = new ServerCallback("false|"+STRINGS[0]);
    } else{
      // response false is added for the upper layers to notice a failure
      rawSC.setRawResult("false\ndummy");
    }

    try { //Is the server available?
      if(dialog != null) { // Connecting...
        // Progress updates are posted through handler, so passing a dialog requires a non-null
        // handler.
        handler.post(new Runnable(){
          @Override
          public void run() {
          dialog.setMessage(STRINGS[1]);
        }});
      }

      // Build the HTTP connection
      con = (HttpURLConnection)(new URL(url)).openConnection();
      // Connecting and each read are limited to 10 seconds.
      con.setConnectTimeout(10000);
      con.setReadTimeout(10000);
      con.setRequestMethod(isPOST ? "POST" : "GET");
      con.setDoInput(true);
      // Output is enabled only when there is a body to send.
      con.setDoOutput(data == null ? false : true);
      con.connect();

      if(dialog != null) { // Sending...
        handler.post(new Runnable(){
          @Override
          public void run() {
          dialog.setMessage(STRINGS[2]);
        }});
      }

      if(data != null) {
        out = con.getOutputStream();
        out.write(data); // data contains parameters at this point
        out.flush();
        out.close();
      }

      in = new BufferedReader(new InputStreamReader(con.getInputStream()));

      if(dialog != null) { // Receiving...
        handler.post(new Runnable(){
          @Override
          public void run() {
          dialog.setMessage(STRINGS[3]);
        }});
      }

      // Read the server's response and use it to create a ServerCallback instance
      StringBuilder result = new StringBuilder();
      String temp;
      while((temp = in.readLine()) != null) {
        // Lines are rejoined with newlines and the whole result is trimmed, so the trailing
        // newline is dropped.
        result.append(temp).append('\n');
      }
      in.close();
      if(rawSC == null) {
        sc = new ServerCallback(result.toString().trim());
      } else {
        rawSC.setRawResult(result.toString().trim());
      }

      try {
        con.disconnect();
      } catch(Exception e){/*No op*/}
    } catch(Throwable t) {
      if(con != null) {
        con.disconnect();
      }
      if(rawSC == null) {
        sc = new ServerCallback("false|"+STRINGS[0]);
      }else{
        // response false is added for the upper layers to notice a failure
        rawSC.setRawResult("false\ndummy");
      }
    }

    // Without a handler the result is discarded; with rawSC, the callback object itself is sent
    // under "result".
    if(handler != null) {
      if(rawSC == null) {
        b.putSerializable("result", sc);
      } else {
        b.putSerializable("result", rawSC);
      }

      msg.setData(b);

      // Inform the caller that there is a message awaiting it
      handler.sendMessage(msg);
    }
  }
}
