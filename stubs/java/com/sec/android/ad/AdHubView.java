/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.sec.android.ad.info.AdSize;
import com.sec.android.ad.targeting.UserProfile;

/** A banner showing a plain "Samsung AdHub" placeholder; it fails when it was given no inventory id. */
public class AdHubView extends TextView {
	private final String inventoryId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable answer = new Runnable() {
		public void run() {
			if (listener == null) return;
			if (inventoryId == null || inventoryId.length() == 0) listener.onAdFailed(AdHubView.this, new Exception("no inventory id"));
			else listener.onAdReceived(AdHubView.this);
		}
	};
	private AdNotificationListener listener;

	public AdHubView(Context context, String inventoryId, AdSize size) {
		super(context);
		this.inventoryId = inventoryId;
		setText("Samsung AdHub");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF283593);
	}

	public void setRefreshRate(int ms) {
	}

	public void setListener(AdNotificationListener listener) {
		this.listener = listener;
	}

	public void setUserProfile(UserProfile profile) {
	}

	public void startAd() {
		handler.post(answer);
	}

	public void stopAd() {
		handler.removeCallbacks(answer);
	}
}
