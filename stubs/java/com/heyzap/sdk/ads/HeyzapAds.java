/*
 * Stand-in for the Heyzap SDK (com.heyzap.sdk.ads), an ad service: only the members this project calls.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;

public final class HeyzapAds {
	static Activity activity;

	public static void start(Activity activity, int flags) {
		HeyzapAds.activity = activity;
	}
}
