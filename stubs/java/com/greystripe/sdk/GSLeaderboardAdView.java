/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

import android.content.Context;

public class GSLeaderboardAdView extends GSBannerView {
	public GSLeaderboardAdView(Context context) {
		super(context);
	}
}
