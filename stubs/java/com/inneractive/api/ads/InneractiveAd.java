/*
 * Stand-in for the Inneractive SDK (com.inneractive.api.ads), an ad service: only the members this project calls.
 */
package com.inneractive.api.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * A banner that loads on creation and then shows a plain "Inneractive" placeholder, or fails when it was given
 * no app id; the interstitial shows a plain dialog naming Inneractive.
 */
public class InneractiveAd extends FrameLayout {
	public enum IaAdType { Banner }
	public enum IaAdAlignment { TOP_CENTER }
	public enum IaOptionalParams { Key_Keywords, Key_Alignment, Key_RequiredAdWidth, Key_RequiredAdHeight }

	private InneractiveAdListener listener;

	public InneractiveAd(Context context, String appId, IaAdType type, int refreshInterval, Hashtable<IaOptionalParams, String> params) {
		super(context);
		final boolean hasId = appId != null && appId.length() > 0;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null) return;
			if (!hasId) {
				listener.onIaAdFailed();
				return;
			}
			TextView t = new TextView(getContext());
			t.setText("Inneractive");
			t.setGravity(Gravity.CENTER);
			t.setTextColor(Color.WHITE);
			t.setBackgroundColor(0xFFC62828);
			addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			listener.onIaAdReceived();
		});
	}

	public void setInneractiveListener(InneractiveAdListener listener) {
		this.listener = listener;
	}

	public void cleanUp() {
		listener = null;
		removeAllViews();
	}

	public static boolean displayInterstitialAd(Activity activity, ViewGroup layout, String appId, Hashtable<IaOptionalParams, String> params, InneractiveAdListener listener) {
		if (appId == null || appId.length() == 0) {
			listener.onIaAdFailed();
			return false;
		}
		new AlertDialog.Builder(activity).setMessage("Inneractive").show();
		listener.onIaAdReceived();
		return true;
	}
}
