/*
 * Stand-in for the MoPub SDK (com.mopub.mobileads), an ad service: only the members this project calls.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/** An interstitial that loads unless it was given no ad unit id, and shows a plain dialog naming MoPub. */
public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
	}

	private final Activity activity;
	private final String adUnitId;
	private InterstitialAdListener listener;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Readiness here depends only on a non-empty ad unit id, with no ad request, unlike MoPub,
	 * which fetches an ad and can fail with other codes such as NO_FILL.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = adUnitId != null && adUnitId.length() > 0;
			if (listener == null) return;
			if (ready) listener.onInterstitialLoaded(this);
			else listener.onInterstitialFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
		});
	}

	public boolean show() {
		if (!ready) return false;
		ready = false;
		new AlertDialog.Builder(activity).setMessage("MoPub").setOnDismissListener(d -> {
			if (listener != null) listener.onInterstitialDismissed(this);
		}).show();
		if (listener != null) listener.onInterstitialShown(this);
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
