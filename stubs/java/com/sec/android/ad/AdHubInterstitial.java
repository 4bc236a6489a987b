/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad;

import android.app.AlertDialog;
import android.content.Context;

import com.sec.android.ad.targeting.UserProfile;

/** An interstitial that shows a plain dialog naming Samsung AdHub, or fails when it was given no inventory id. */
public class AdHubInterstitial {
	private final Context context;
	private final String inventoryId;
	private AdInterstitialListener listener;

	public AdHubInterstitial(Context context, String inventoryId) {
		this.context = context;
		this.inventoryId = inventoryId;
	}

	public void setListener(AdInterstitialListener listener) {
		this.listener = listener;
	}

	public void setUserProfile(UserProfile profile) {
	}

	public void startAd() {
		if (inventoryId == null || inventoryId.length() == 0) {
			if (listener != null) listener.onAdInterstitialFailed(this, new Exception("no inventory id"));
			return;
		}
		new AlertDialog.Builder(context).setMessage("Samsung AdHub").setOnDismissListener(d -> {
			if (listener != null) listener.onAdInterstitialClosed(this);
		}).show();
		if (listener != null) listener.onAdInterstitialReceived(this);
	}
}
