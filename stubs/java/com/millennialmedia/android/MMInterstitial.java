/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

import android.app.AlertDialog;
import android.content.Context;

/** An interstitial that loads unless it was given no apid, and shows a plain dialog naming Millennial. */
public class MMInterstitial implements MMAd {
	private final Context context;
	private String apid;
	private RequestListener listener;
	private boolean available;

	public MMInterstitial(Context context) {
		this.context = context;
	}

	public void setApid(String apid) {
		this.apid = apid;
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public boolean isAdAvailable() {
		return available;
	}

	public void fetch() {
		MMRequest.answer(this, apid, listener, () -> available = true);
	}

	public boolean display() {
		if (!available) return false;
		available = false;
		new AlertDialog.Builder(context).setMessage("Millennial").show();
		return true;
	}
}
