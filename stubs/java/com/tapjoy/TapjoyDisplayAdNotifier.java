/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service: only the members this project calls.
 */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View view);
	void getDisplayAdResponseFailed(String error);
}
