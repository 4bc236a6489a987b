/*
 * Stand-in for AdMob's legacy SDK (com.google.ads), an ad service: an interstitial that loads unless it was
 * given no ad unit id, and shows a plain dialog naming AdMob.
 */
package com.google.ads;

import android.app.Activity;
import android.app.AlertDialog;

public class InterstitialAd implements Ad {
	private final Activity activity;
	private final String adUnitId;
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return ready;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answer(this, adUnitId, listener, () -> ready = true);
	}

	public void show() {
		ready = false;
		new AlertDialog.Builder(activity).setMessage("AdMob").show();
	}
}
