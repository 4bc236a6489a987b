/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad;

public interface AdInterstitialListener {
	void onAdInterstitialReceived(AdHubInterstitial ad);
	void onAdInterstitialFailed(AdHubInterstitial ad, Exception exception);
	void onAdInterstitialClosed(AdHubInterstitial ad);
}
