/*
 * Wraps an ad library behind a small facade. Static methods forward app-wide calls (setup,
 * interstitials, config fetch, lifecycle hooks) to AdManager. Each instance owns one banner view,
 * which loadAd must create first. Until then every instance method does nothing or returns a
 * sentinel. attachTo places the view using shared top- or bottom-centred params, and load
 * callbacks are relayed to the activity when it implements AdListener2.
 */
package com.jalnera.sudoku.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.valterix.ads.AdListener2;
import com.valterix.ads.AdManager;
import com.valterix.ads.AdRotatorView;
import com.valterix.ads.AdStatus;
import com.valterix.ads.AdViewDirectional;
import com.jalnera.sudoku.ui.MyRelativeLayout;
import com.jalnera.sudoku.ui.R;

public class AdController implements AdListener2 {
	/**
	 * Built once in the static block as WRAP_CONTENT, centred horizontally and pinned to the
	 * parent's top or bottom; the same objects serve every controller.
	 */
	public static final RelativeLayout.LayoutParams topCenterParams;
	public static final RelativeLayout.LayoutParams bottomCenterParams;
	
	private AdRotatorView adView;
	/**
	 * Holds the activity given to loadAd, but only if it implements AdListener2; otherwise it
	 * stays null and callbacks are dropped.
	 */
	private AdListener2 listener;
	
	public static void initialize(Activity context, int appId, boolean testingDevice, boolean interstitial) {
		AdManager.init(context, appId, testingDevice, interstitial, false);
	}
	
	public static boolean showInterstitial(Activity context) {
		return AdManager.showInterstitial(context);
	}
	
	public static void requestConsent(Activity context) {
		AdManager.onActivityShown(context);
	}
	
	/**
	 * A staticDynamicFlag of 0 fetches config through the rotator view class; any other value goes
	 * through AdManager.
	 */
	public static void applyAdFlag(int adFlag, boolean testingDevice, int staticDynamicFlag) {
		if (staticDynamicFlag == 0) {
			AdRotatorView.fetchAdConfig(adFlag, testingDevice);
		} else {
			AdManager.fetchAdInfo(adFlag, testingDevice);
		}
	}
	
	public static void showDialog(Activity context) {
		AdManager.onResume(context);
	}
	
	public static void hideDialog(Activity context) {
		AdManager.onStart(context);
	}
	
    public static void clearAdsCache() {
    	AdManager.destroyInterstitial();
    }
    
	public static boolean isAdsDisabled() {
		return AdManager.isDisabled();
	}
	
	public void refresh() {
		if (adView != null) {
			adView.invalidate();
		}
	}
	
	/**
	 * Any failure while inflating, casting the layout root or requesting an ad resets adView to
	 * null, so isDestroyed then reports true and the other instance methods do nothing.
	 */
	public void loadAd(Activity context) {
		try {
			adView = (AdViewDirectional)View.inflate(context, R.layout.directional_ad, null);
			adView.setAdViewListener(this);
			if (context instanceof AdListener2) {
				listener = (AdListener2)context;
			}
			adView.requestAd();
		} catch (Throwable th) {
			adView = null;
		}
	}
	
	public void setAdVisibility(int value) {
		if (adView != null) {
			try {
				adView.setVisibility(value);
			} catch (Throwable th) {}
		}
	}
	
	public ViewParent getAdParent() {
		if(adView == null) {
			return null;
		} else {
			return adView.getParent();
		}
	}
	
	public boolean attachTo(ViewGroup layout) {
		if(adView == null) {
			return false;
		}
		
		// A MyRelativeLayout gets the banner at the top and any other layout at the bottom; false
		// is returned only when no view was loaded.
		if (layout instanceof MyRelativeLayout) {
			if (topCenterParams != null) {
				layout.addView(adView, topCenterParams);
			} else {
				layout.addView(adView);
			}
		} else {
			if (bottomCenterParams != null) {
				layout.addView(adView, bottomCenterParams);
			} else {
				layout.addView(adView);
			}
		}
		return true;
	}
	
	public void detachFrom(ViewGroup layout) {
		if(adView != null) {
			layout.removeView(adView);
		}
	}
	
	public void pause() {
		if(adView != null) {
			adView.pauseAndSave();
		}
	}
	
	public void resume() {
		if(adView != null) {
			adView.resumeAds();
		}
	}
	
	/**
	 * Releases the ads but keeps the reference, so isDestroyed stays false afterwards.
	 */
	public boolean destroy() {
		if(adView == null) {
			return false;
		}
		adView.releaseAds();
		return true;
	}
	
	public void updatePosition(int boardWidth, int boardTop, int boardHeight, int screenWidth, AdStatus status) {
		// Bounds are pushed only while the view is VISIBLE, so a hidden banner keeps its old
		// bounds until this is called again after it is shown.
		if(adView != null && adView.getVisibility() == View.VISIBLE) {
			adView.setLayoutBounds(boardWidth, boardTop, boardHeight, screenWidth, status);
		}
	}
	
	public boolean isDestroyed() {
		return adView == null;
	}
	
	public void start() {
		if(adView != null) {
			adView.scheduleRefresh();
		}
	}
	
	public void setPaused(boolean paused) {
		if(adView != null) {
			adView.setBackgroundStyle(paused);
		}
	}
	
	/**
	 * True when a view exists whose ad is not visible yet.
	 */
	public boolean isReady() {
		return adView != null && !adView.isAdVisible();
	}
	
	public int getBannerHeight() {
		// -1 signals that no view was loaded, here and in getBannerWidth.
		return adView == null ? -1 : adView.getAdHeight();
	}
	
	public int getBannerWidth() {
		return adView == null ? -1 : adView.getAdWidth();
	}
	
	public void setSize(int height, int width) {
		if (adView != null) {
			adView.updateSize(height, width);
		}
	}
	
	static {
		bottomCenterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomCenterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		topCenterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		topCenterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	@Override
	public void onAdLoaded() {
		if(listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed() {
		if(listener != null) {
			listener.onAdFailed();
		}
	}
}
