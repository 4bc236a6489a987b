/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service: only the members this project calls.
 */
package com.tapjoy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Display ads are plain "Tapjoy" placeholders of the size set; an ad fails when it was asked with no currency id.
 * The full-screen ad has no screen to show on here (the real SDK keeps one from its connect call), so it shows nothing.
 */
public final class TapjoyConnect {
	private static final TapjoyConnect INSTANCE = new TapjoyConnect();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String displayAdSize = "320x50";

	public static TapjoyConnect getTapjoyConnectInstance() {
		return INSTANCE;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
	}

	public void setDisplayAdSize(String size) {
		displayAdSize = size;
	}

	public void getDisplayAdWithCurrencyID(final Activity activity, final String currencyId, final TapjoyDisplayAdNotifier notifier) {
		handler.post(() -> {
			if (currencyId == null || currencyId.length() == 0) {
				notifier.getDisplayAdResponseFailed("no currency id");
				return;
			}
			String[] wh = displayAdSize.split("x");
			TextView t = new TextView(activity);
			t.setText("Tapjoy");
			t.setGravity(Gravity.CENTER);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(0xFF00838F);
			t.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
			notifier.getDisplayAdResponse(t);
		});
	}

	public void getFullScreenAdWithCurrencyID(final String currencyId, final TapjoyFullScreenAdNotifier notifier) {
		handler.post(() -> {
			if (currencyId == null || currencyId.length() == 0) notifier.getFullScreenAdResponseFailed(-1);
			else notifier.getFullScreenAdResponse();
		});
	}

	public void showFullScreenAd() {
	}
}
