/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service: only the members this project calls.
 */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
	void getFullScreenAdResponse();
	void getFullScreenAdResponseFailed(int error);
}
