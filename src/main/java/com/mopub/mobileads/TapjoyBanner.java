/*
 * Adapts Tapjoy display ads to the MoPub custom banner contract. loadBanner checks the platform
 * version and the "id" extra, chooses a size string with calculateAdSize, and asks the shared
 * TapjoyConnect instance for one ad with auto refresh off. getDisplayAdResponse fits the returned
 * view to the MoPubView's measured size through scaleDisplayAd, then reports it loaded. A failed
 * response reports NETWORK_NO_FILL.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valterix.trace.ExceptionHandler;
import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;

import java.util.Map;

public class TapjoyBanner extends CustomEventBanner implements TapjoyDisplayAdNotifier{
    private CustomEventBannerListener mBannerListener;


	@Override
	protected void loadBanner(Context context, CustomEventBannerListener customEventBannerLisener, Map<String, Object> localExtras,
			Map<String, String> serverExtras) {
		
        if (VersionSpecificFunctionFacade.isBEFORE_ECLAIR_AKA_2_0()) {
        	customEventBannerLisener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
        	return;
        }

		if (canFit(context, 728)) {
			placementWidth = 728;
			placementHeight = 90;
		}
		else if (canFit(context, 480)) {
			placementWidth = 480;
			placementHeight = 60;
		}

		mBannerListener =customEventBannerLisener;

        String tapjoyAppId = null;
        if (extrasAreValid(serverExtras, "id")) {
        	tapjoyAppId = serverExtras.get("id");
        }else{
        	mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        	return;
        }
        
		String adSize = calculateAdSize(context, placementWidth, placementHeight);
		
  		if (adSize == null) {
  			mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
  		}else {
  		    TapjoyConnect cn = TapjoyConnect.getTapjoyConnectInstance();
  		    
  	        if (cn!=null) {
	  		    cn.enableDisplayAdAutoRefresh(false);
	  		    cn.setDisplayAdSize(adSize);
	  		    // The context is cast to Activity, so a load from any other Context throws
	  		    // ClassCastException.
	  		    cn.getDisplayAdWithCurrencyID((Activity) context, tapjoyAppId, this);
  	        }else if (mBannerListener!=null){
  	        	mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
  	        } 
  		}

	}

	@Override
	public void onInvalidate() {
	}
	
	/**
	 * Holds a size string such as "320x50" with the width and height parsed from either side of
	 * the "x"; a string that does not split into two integers makes the constructor throw.
	 */
	private static class My_TapJoyAdSize {
		String s;
		int w;
		int h;
		
		public My_TapJoyAdSize(String adsize){
			String [] sp = adsize.split("x");
			s = adsize;
			w = Integer.parseInt(sp[0]);
			h = Integer.parseInt(sp[1]);
		}
	}
	
	private static My_TapJoyAdSize allTapJoySizes[] = 
		{new My_TapJoyAdSize("768x90"),new My_TapJoyAdSize("640x100"),new My_TapJoyAdSize("320x50")};
    private String calculateAdSize(Context context, int placementWidth, int placementHeight) {
    	String selectedTapJoySize = "320x50";
    	
        // an ad size is accepted if 91% of its width fits
        for (int i = 0; i < allTapJoySizes.length; ++i) {
            // Uses integer arithmetic, so 768 is tested as 698, 640 as 582 and 320 as 291; the
            // first entry whose reduced width passes wins, and "320x50" is kept when none does.
            if (canFit(context, allTapJoySizes[i].w*91/100)) {
            	selectedTapJoySize = allTapJoySizes[i].s;
                break;
            }
        }
        return selectedTapJoySize ;
    }

    @Override
    public void getDisplayAdResponse(View view)
    {
    	try {
	    	// Scaling happens only when the listener is a CustomEventBannerAdapter, whose
	    	// MoPubView supplies the target size; any Throwable is reported, and the view is still
	    	// passed on as loaded.
	    	if (mBannerListener instanceof CustomEventBannerAdapter) {
	    		CustomEventBannerAdapter adapter = (CustomEventBannerAdapter)mBannerListener;
	    		MoPubView v = adapter.getMoPubView();
	    		int desired_width = v.getMeasuredWidth();
	    		int desired_height = v.getMeasuredHeight();
	    		scaleDisplayAd(view,desired_width,desired_height);
	    	}
    	} catch (Throwable t) {
    		ExceptionHandler.submitInternalErrorReport(t);
    	}
    		
    	mBannerListener.onBannerLoaded(view);
    }

    @Override
    public void getDisplayAdResponseFailed(String error)
    {
    	mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }
    
    
    /**
     * Fits the ad into the target box and keeps its aspect ratio. It shrinks the ad to the target
     * width when the ad is wider. Otherwise it fits to the target height when the height scaled to
     * the target width would exceed it. Otherwise it sizes to the target width. A WebView also
     * gets a matching initial zoom percentage.
     */
    static View scaleDisplayAd(View adView, int targetWidth, int targetHeight) {
    	
    	int adWidth =  adView.getLayoutParams().width;
    	int adHeight =  adView.getLayoutParams().height;
    	
    	// -1 (MATCH_PARENT) has no pixel size, use the view's current size instead
    	if (adWidth == FrameLayout.LayoutParams.MATCH_PARENT) {
    		adWidth = adView.getWidth();
    	}
    	if (adHeight == FrameLayout.LayoutParams.MATCH_PARENT) {
    		adHeight = adView.getHeight();
    	}
    	
    	
    	FrameLayout.LayoutParams layout;
    	boolean scaleToWidth = adWidth > targetWidth;
    	boolean scaleToHeight = (adHeight*targetWidth/adWidth) > targetHeight;
    	
    	if (adView instanceof WebView) {

    		int scale; 
    		
    		if (scaleToWidth) { 
    			scale = (int) ((double) targetWidth / adWidth * 100.0);
    		}else if (scaleToHeight) {
    			scale = (int) ((double) targetHeight / adHeight * 100.0);
    		}else {
    			scale = (int) ((double) targetWidth / adWidth * 100.0);
    		}
    		
    		((WebView)adView).getSettings().setSupportZoom(true);
    		((WebView)adView).setPadding(0, 0, 0, 0);
    		((WebView)adView).setVerticalScrollBarEnabled(false);
    		((WebView)adView).setHorizontalScrollBarEnabled(false);
    		((WebView)adView).setInitialScale(scale);
    	}
    	
    	// For example, a 640x100 ad in 320x60 takes the first branch, giving 320x50 and WebView
    	// scale 50. A 320x50 ad in 480x75 scales to a height of 50*480/320 = 75, which is not
    	// above 75, so the last branch gives 480x75 with scale 150.
    	if (scaleToWidth) {
    		layout = new FrameLayout.LayoutParams(targetWidth, adHeight*targetWidth/adWidth);
    	}else if (scaleToHeight) {
    		layout = new FrameLayout.LayoutParams(adWidth*targetHeight/adHeight, targetHeight);
    	}else {
    		layout = new FrameLayout.LayoutParams(targetWidth, adHeight*targetWidth/adWidth);
    	}
    	
    	adView.setLayoutParams(layout);
    	
    	return adView;
    }
}
