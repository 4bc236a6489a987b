/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

public interface GSAdListener {
	void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode);
	void onFetchedAd(GSAd ad);
	void onAdExpansion(GSAd ad);
	void onAdDismissal(GSAd ad);
	void onAdCollapse(GSAd ad);
	void onAdClickthrough(GSAd ad);
}
