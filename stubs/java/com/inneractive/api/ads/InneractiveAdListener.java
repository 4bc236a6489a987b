/*
 * Stand-in for the Inneractive SDK (com.inneractive.api.ads), an ad service: only the members this project calls.
 */
package com.inneractive.api.ads;

public interface InneractiveAdListener {
	void onIaAdReceived();
	void onIaAdFailed();
	void onIaAdClicked();
	void onIaDefaultAdReceived();
	void onIaAdExpand();
	void onIaAdResize();
	void onIaAdExpandClosed();
	void onIaAdResizeClosed();
	void onIaDismissScreen();
}
