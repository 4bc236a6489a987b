/*
 * Stand-in for the Heyzap SDK (com.heyzap.sdk.ads), an ad service: only the members this project calls.
 */
package com.heyzap.sdk.ads;

public interface OnAdDisplayListener {
	void onShow(String tag);
	void onClick(String tag);
	void onHide(String tag);
	void onFailedToShow(String tag);
	void onAvailable(String tag);
	void onFailedToFetch(String tag);
}
