/*
 * Stand-in for the Millennial Media SDK (com.millennialmedia.android), an ad service: only the members this project calls.
 */
package com.millennialmedia.android;

public final class MMSDK {
	private static int defaultAdId;

	public static synchronized int getDefaultAdId() {
		if (defaultAdId == 0) defaultAdId = android.view.View.generateViewId();
		return defaultAdId;
	}
}
