/*
 * Adapts the Greystripe SDK to the MoPub custom banner contract. loadBanner checks the platform
 * version and the "id" server extra, then builds one of two views. It builds a leaderboard view
 * when canFit accepts 728, and a mobile banner view otherwise. It registers this object as that
 * view's listener and calls refresh. The SDK then calls onFetchedAd or onFailedToFetchAd, which
 * pass a loaded view or an error to the stored banner listener. onInvalidate detaches this object
 * from whichever view exists.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;
import com.greystripe.sdk.GSMobileBannerAdView;

import java.util.Map;

class GreystripeBanner extends CustomEventBanner implements GSAdListener {

	private boolean isGSLeaderboard = false;

      private GSLeaderboardAdView greystripeLeaderBoardAdView;
      private GSMobileBannerAdView mGreystripeAd;
      private View greystripeView;
      private CustomEventBannerListener mBannerListener;


	@Override
	protected void loadBanner(final Context context, CustomEventBannerListener customEventBannerLisener, final Map<String, Object> localExtras,
			Map<String, String> serverExtras) {
		
        if (!VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1()) {
			if (canFit(context, 728)) {
				isGSLeaderboard = true;
			}
        }else{
        	// Uses the parameter here because mBannerListener is not assigned until after this
        	// check.
        	customEventBannerLisener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        	return;
        }

		mBannerListener =customEventBannerLisener;

      String greystripeAppId = null;
      // A missing or invalid "id" fails the load before any view is built.
      if (extrasAreValid(serverExtras, "id")) {
    	  greystripeAppId = serverExtras.get("id");
      }else{
      	mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
      	return;
      }

  		if (!isGSLeaderboard) {
  			mGreystripeAd = new GSMobileBannerAdView(context, greystripeAppId);
  			mGreystripeAd.addListener(GreystripeBanner.this);
  			greystripeView = mGreystripeAd;
  			mGreystripeAd.refresh();
  		} else {
  			greystripeLeaderBoardAdView = new GSLeaderboardAdView(context, greystripeAppId);
  			greystripeLeaderBoardAdView.addListener(GreystripeBanner.this);
  			greystripeView = greystripeLeaderBoardAdView;
  			greystripeLeaderBoardAdView.refresh();
  		}
  
	}

	@Override
	protected void onInvalidate() {
		
		// Only the field or fields set by earlier loads are non-null, so each is checked before
		// its listener is removed.
		if (mGreystripeAd!=null) {
			mGreystripeAd.removeListener(this);
		}
		if (greystripeLeaderBoardAdView!=null) {
			greystripeLeaderBoardAdView.removeListener(this);
		}

	}

	@Override
	public void onAdClickthrough(GSAd greystripeAd) {
		mBannerListener.onBannerClicked();
	}

	@Override
	public void onAdCollapse(GSAd greystripeAd) {
		
	}

	@Override
	public void onAdDismissal(GSAd greystripeAd) {
	}

	@Override
	public void onAdExpansion(GSAd greystripeAd) {
		
	}

	@Override
	public void onFailedToFetchAd(GSAd greystripeAd, GSAdErrorCode errorCode) {
		// Every Greystripe error code becomes NETWORK_NO_FILL.
		mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onFetchedAd(GSAd greystripeAd) {
	      // Checks the mobile banner view before the leaderboard view; when neither exists or is
	      // ready, the callback reports NETWORK_INVALID_STATE instead of a load.
	      if (null != mGreystripeAd && mGreystripeAd.isAdReady()) {
	    	  mBannerListener.onBannerLoaded(mGreystripeAd);
	        } else if (null != greystripeLeaderBoardAdView && greystripeLeaderBoardAdView.isAdReady()) {
	        	mBannerListener.onBannerLoaded(greystripeLeaderBoardAdView);
	        } else {
	        	mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
	        }
	}
}
