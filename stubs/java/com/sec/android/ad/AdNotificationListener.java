/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad;

public interface AdNotificationListener {
	void onAdReceived(AdHubView view);
	void onAdFailed(AdHubView view, Exception exception);
}
