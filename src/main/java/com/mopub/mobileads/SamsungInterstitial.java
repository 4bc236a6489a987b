/*
 * Adapts Samsung AdHub interstitials to the MoPub custom interstitial contract. loadInterstitial
 * checks the platform version and the "id" extra, then builds an AdHubInterstitial with this
 * object as listener and an optional location. It reports loaded without waiting for an ad.
 * showInterstitial starts the ad and reports shown at once. Close and failure callbacks become
 * dismissed and NETWORK_NO_FILL.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;

import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdInterstitialListener;

import java.util.Map;

public class SamsungInterstitial extends CustomEventInterstitial implements AdInterstitialListener {
    private AdHubInterstitial samsungAdView;
    private CustomEventInterstitialListener mInterstitialListener;
	
	@Override
	protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		// Stored first so that every failure path below can use it.
		mInterstitialListener = customEventInterstitialListener;

        if (VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1()){
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
  		
        String samsungAppId = null;
        if (extrasAreValid(serverExtras, "id")) {
            samsungAppId = serverExtras.get("id");
        }else{
        	mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        	return;
        }
        
        
		samsungAdView = new AdHubInterstitial(context, samsungAppId);
		samsungAdView.setListener(this);

	    Location loc = extractLocation(localExtras);
	    if (loc != null) {
	        samsungAdView.setLocation(loc.getLatitude(), loc.getLongitude());
	        samsungAdView.setGeoCoder();
	    }
	    
  		mInterstitialListener.onInterstitialLoaded();
	}

	/**
	 * Needs a successful loadInterstitial first, because samsungAdView is assigned only there.
	 */
	@Override
	public void showInterstitial() {
		samsungAdView.startAd();
		mInterstitialListener.onInterstitialShown();
	}

	@Override
	public void onInvalidate() {
	}

	@Override
	public void onAdInterstitialClosed(AdHubInterstitial ad) {
		mInterstitialListener.onInterstitialDismissed();
	}

	@Override
	public void onAdInterstitialFailed(AdHubInterstitial ad, Exception exception) {
		mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	/**
	 * Nothing is reported here, since loadInterstitial and showInterstitial already report loaded
	 * and shown.
	 */
	@Override
	public void onAdInterstitialReceived(AdHubInterstitial ad) {
	}
}
