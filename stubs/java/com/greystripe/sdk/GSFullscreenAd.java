/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** An interstitial that loads unless it was given no app id, and shows a plain dialog naming Greystripe. */
public class GSFullscreenAd implements GSAd {
	private final Context context;
	private final String appId;
	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();
	private boolean ready;

	public GSFullscreenAd(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public boolean isAdReady() {
		return ready;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = appId != null && appId.length() > 0;
			for (GSAdListener l : listeners) {
				if (ready) l.onFetchedAd(this);
				else l.onFailedToFetchAd(this, GSAdErrorCode.NO_AD);
			}
		});
	}

	public void display() {
		ready = false;
		new AlertDialog.Builder(context).setMessage("Greystripe").show();
	}
}
