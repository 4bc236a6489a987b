/*
 * Stand-in for AdMob's legacy SDK (com.google.ads), an ad service: only the members this project calls.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL }

	private final Set<String> keywords = new HashSet<String>();

	public AdRequest setKeywords(Set<String> keywords) {
		this.keywords.clear();
		this.keywords.addAll(keywords);
		return this;
	}

	/** The request fails when no ad unit id was given. */
	static void answer(final Ad ad, final String adUnitId, final AdListener listener, final Runnable onLoad) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
			if (listener == null) return;
			if (adUnitId == null || adUnitId.length() == 0) {
				listener.onFailedToReceiveAd(ad, ErrorCode.INVALID_REQUEST);
			} else {
				onLoad.run();
				listener.onReceiveAd(ad);
			}
		});
	}
}
