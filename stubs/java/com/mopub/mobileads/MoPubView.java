/*
 * Stand-in for the MoPub SDK (com.mopub.mobileads), an ad service: only the members this project calls.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner showing a plain "MoPub" placeholder; it fails when it was given no ad unit id. */
public class MoPubView extends TextView {
	/** Whether the last banner came from AdMob through MoPub's mediation (never, here). */
	public static boolean isAdMobLoaded = false;
	/** Set by the app: whether an AdMob banner would fit. */
	public static boolean adMobWILLFit = true;
	/** Whether Heyzap was loaded through MoPub's mediation (never, here). */
	public static boolean isHeyzapLoaded = false;

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
		setText("MoPub");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFFEF6C00);
	}

	public void setAutorefreshEnabled(boolean enabled) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null) return;
			if (adUnitId == null || adUnitId.length() == 0) listener.onBannerFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
			else listener.onBannerLoaded(this);
		});
	}

	public void destroy() {
		listener = null;
	}
}
