/*
 * Stand-in for the Greystripe SDK (com.greystripe.sdk), an ad service: only the members this project calls.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A banner showing a plain "Greystripe" placeholder; the real SDK reads its id from the app's manifest. */
abstract class GSBannerView extends TextView implements GSAd {
	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	GSBannerView(Context context) {
		super(context);
		setText("Greystripe");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF6A1B9A);
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	public void refresh() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (GSAdListener l : listeners) l.onFetchedAd(this);
		});
	}
}
