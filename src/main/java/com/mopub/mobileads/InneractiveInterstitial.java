/*
 * Adapts Inneractive interstitials to the MoPub custom interstitial contract. loadInterstitial
 * checks the platform version and the "id" extra, stores the context, id and optional parameters,
 * and reports loaded at once without any request. The request happens in showInterstitial through
 * InneractiveAd.displayInterstitialAd, with this object as listener. Inneractive callbacks are
 * then mapped to shown, failed, clicked and dismissed events.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.inneractive.api.ads.InneractiveAd;
import com.inneractive.api.ads.InneractiveAdListener;

import java.util.Hashtable;
import java.util.Map;

public class InneractiveInterstitial extends CustomEventInterstitial implements InneractiveAdListener {

	private Context ctx;
	private String id;
	private Hashtable<InneractiveAd.IaOptionalParams, String> metaData;
	private CustomEventInterstitialListener mInterstitialListener;
	
	@Override
	protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		// Stored first so that the version and configuration failures below can report through it.
		mInterstitialListener = customEventInterstitialListener;

        if (!VersionSpecificFunctionFacade.isFROYO_AKA_2_2_OrLater()) {
        	mInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }
  		
  		ctx = context;
  		
        if (extrasAreValid(serverExtras, "id")) {
            id = serverExtras.get("id");
        }else{
        	mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        	return;
        }
        
  		// The map is built once per instance and reused by later loads, so a keyword put by an
  		// earlier load stays unless a new "kw" replaces it.
  		if (metaData == null) {
  			metaData = new Hashtable<InneractiveAd.IaOptionalParams, String>();
  			metaData.put(InneractiveAd.IaOptionalParams.Key_Alignment, String.valueOf(InneractiveAd.IaAdAlignment.CENTER));
  		}

  		String kw = serverExtras.get("kw");
  		if (kw != null)
  			metaData.put(InneractiveAd.IaOptionalParams.Key_Keywords, kw);

  		mInterstitialListener.onInterstitialLoaded();
	}

	@Override
	public void showInterstitial() {
        InneractiveAd.displayInterstitialAd(ctx, null, id, metaData, this);
	}

	@Override   
	public void onInvalidate() {
		
	}
	
	@Override
	public void onIaAdReceived() {
		mInterstitialListener.onInterstitialShown();
	}

	@Override
	public void onIaAdFailed() {
		mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onIaAdClicked() {
		// A click is reported as both a click and a dismissal, in that order.
		mInterstitialListener.onInterstitialClicked();
		mInterstitialListener.onInterstitialDismissed();
	}

	@Override
	public void onIaDismissScreen() {
		mInterstitialListener.onInterstitialDismissed();
	}	
	
	@Override
	public void onIaDefaultAdReceived() {
		// A default ad counts the same as a received ad and is reported as shown.
		onIaAdReceived();
	}
	
	@Override
	public void onIaAdResize() {	
	}

	@Override
	public void onIaAdResizeClosed() {
	}

	@Override
	public void onIaAdExpand() {
	}

	@Override
	public void onIaAdExpandClosed() {
	}
	

}
