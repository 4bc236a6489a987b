/*
 * Stand-in for the Heyzap SDK (com.heyzap.sdk.ads), an ad service: only the members this project calls.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/** An interstitial that loads once HeyzapAds was started, and shows a plain dialog naming Heyzap. */
public final class InterstitialOverlay {
	private static final String TAG = "default";
	private static OnAdDisplayListener listener;
	private static boolean available;

	public static void setDisplayListener(OnAdDisplayListener l) {
		listener = l;
	}

	public static boolean isAvailable() {
		return available;
	}

	public static void fetch() {
		new Handler(Looper.getMainLooper()).post(() -> {
			available = HeyzapAds.activity != null;
			if (listener == null) return;
			if (available) listener.onAvailable(TAG);
			else listener.onFailedToFetch(TAG);
		});
	}

	public static void display(Activity activity) {
		if (!available) {
			if (listener != null) listener.onFailedToShow(TAG);
			return;
		}
		available = false;
		new AlertDialog.Builder(activity).setMessage("Heyzap").setOnDismissListener(d -> {
			if (listener != null) listener.onHide(TAG);
		}).show();
		if (listener != null) listener.onShow(TAG);
	}
}
