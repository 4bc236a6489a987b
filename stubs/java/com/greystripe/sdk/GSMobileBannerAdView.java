/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

import android.content.Context;

public class GSMobileBannerAdView extends GSBannerView {
	public GSMobileBannerAdView(Context context) {
		super(context);
	}
}
