/*
 * Stand-in for AdMob's legacy SDK (com.google.ads), an ad service: a banner that shows a plain "AdMob"
 * placeholder and tells its listener it loaded, or that it failed when it was given no ad unit id.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final String adUnitId;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setText("AdMob");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2E7D32);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answer(this, adUnitId, listener, () -> {});
	}

	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
