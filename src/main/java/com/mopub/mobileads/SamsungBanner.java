/*
 * Adapts Samsung AdHub banners to the MoPub custom banner contract. loadBanner checks the platform
 * version and sets placementWidth and placementHeight from the first of 728 or 480 that canFit
 * accepts. It then reads the "id" extra, picks an AdSize, and builds and starts an AdHubView with
 * an optional location. A received or failed callback is passed to the banner listener and stops
 * the view, and onInvalidate stops it too.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;

import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;

import java.util.Map;

public class SamsungBanner extends CustomEventBanner implements AdNotificationListener {
    private AdHubView samsungAdView;
    private CustomEventBannerListener mBannerListener;

	@Override
	protected void loadBanner(Context context, CustomEventBannerListener customEventBannerLisener, Map<String, Object> localExtras,
			Map<String, String> serverExtras) {
		
        if (!VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1()) {
			if (canFit(context, 728)) {
				placementWidth = 728;
				placementHeight = 90;
			}
			else if (canFit(context, 480)) {
				placementWidth = 480;
				placementHeight = 60;
			}
		}else{
        	// Uses the parameter because mBannerListener is assigned only after this check.
        	customEventBannerLisener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        	return;
        }

		mBannerListener =customEventBannerLisener;

      String samsungAppId = null;
      if (extrasAreValid(serverExtras, "id")) {
    	  samsungAppId = serverExtras.get("id");
      }else{
      	mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
      	return;
      }

		AdSize adSize = calculateAdSize(context, placementWidth, placementHeight);
		
  		if (adSize == null) {
  			mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
  		}else {
  			samsungAdView = new AdHubView(context, samsungAppId, adSize);
  			samsungAdView.setRefreshRate(36000000);
  			samsungAdView.setListener(this);

  		    // Location comes from localExtras; when there is none, the view starts without
  		    // coordinates.
  		    Location loc = extractLocation(localExtras);
  		    if (loc != null) {
  		        samsungAdView.setLocation(loc.getLatitude(), loc.getLongitude());
  		        samsungAdView.setGeoCoder();
  		    }
  		    
  			samsungAdView.startAd();
  		}

	}

	@Override
	public void onInvalidate() {
		if (samsungAdView!=null) samsungAdView.stopAd();
	}
	
    /**
     * Walks the sizes from widest to narrowest and returns the first whose width canFit accepts
     * and whose height fits placementHeight, falling back to BANNER_320x50. For example, with
     * placementHeight 60, the 728x90 and 640x100 entries fail the height test, so 320x50 is
     * returned.
     */
    private AdSize calculateAdSize(Context context, int placementWidth, int placementHeight) {
    	AdSize[] adSizes = new AdSize[]{ AdSize.TABLET_728x90, AdSize.BANNER_640x100, AdSize.BANNER_320x50 };
    	
        AdSize adSize = AdSize.BANNER_320x50;
        
        for (int i = 0; i < adSizes.length; ++i) {
            if (canFit(context, adSizes[i].getWidth()) && adSizes[i].getHeight() <= placementHeight) {
                adSize = adSizes[i];
                break;
            }
        }
        
        return adSize;
    }

	@Override
	public void onAdReceived(AdHubView adHubView) {
		mBannerListener.onBannerLoaded(samsungAdView);
		if (samsungAdView!=null) samsungAdView.stopAd();
	}

	@Override
	public void onAdFailed(AdHubView adHubView, Exception exception) {
    	mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		if (samsungAdView!=null) samsungAdView.stopAd();
	}
}
