/*
 * Wraps one banner AdView and the static FullScreen ad calls behind methods that the host activity
 * and its layouts call. initAdView inflates the view and registers this object as its event
 * listener. It also keeps the activity as the downstream listener when the activity implements the
 * valterix AdEventListener, so fetch results flow from the ad view through onFinishFetchAd and
 * onAdFetchFailure to the activity. Each method that uses the view checks adView first, so if
 * initAdView was not called or failed, these calls do nothing or return null, false or -1. The
 * static methods pass straight to FullScreen and share no state with any instance.
 */
package com.jalnera.sudoku.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.valterix.ads.AdView;
import com.valterix.ads.AdViewDirectional;
import com.valterix.ads.FullScreen;
import com.valterix.trace.ExceptionHandler;
import com.jalnera.sudoku.R;
import com.jalnera.sudoku.ui.MyRelativeLayout;

/**
 * This class facilitates the implementation of the AdView and AdFullScreen that is necessary for the views and activities that hold ads.
 *
 */
public class AdViewControllerFacade implements com.valterix.ads.AdEventListener{


    /**
     * Params for any parent other than MyRelativeLayout: a wrap-content ad pinned to the bottom
     * edge and centred horizontally.
     */
    public static final RelativeLayout.LayoutParams LAYOUT_PARAMS;

    /**
     * Params for a MyRelativeLayout parent: the same size rules, but pinned to the top edge.
     */
    public static final RelativeLayout.LayoutParams LAYOUT_PARAMS_FOR_MY_RL;

    static{
         LAYOUT_PARAMS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LAYOUT_PARAMS.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LAYOUT_PARAMS.addRule(RelativeLayout.CENTER_HORIZONTAL);

        LAYOUT_PARAMS_FOR_MY_RL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        LAYOUT_PARAMS_FOR_MY_RL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        LAYOUT_PARAMS_FOR_MY_RL.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * Fetches ad info for one ad kind per call: index 0 asks AdView, and any other index, negative
     * values included, asks FullScreen.
     */
    public static void init(int appId, boolean isSimons, int adStyleIndex){
        // Style 0 is the banner ad, anything else is the full screen ad
        if (adStyleIndex == 0) {
            AdView.getAdInfo(appId, isSimons);
        } else {
            FullScreen.getAdInfo(appId, isSimons);
        }
    }


    /**
     * Ad view
     */
    private AdView adView;

    /**
     * Holds the host activity when it implements the valterix AdEventListener, otherwise null; it
     * receives the events this object gets from adView.
     */
    private com.valterix.ads.AdEventListener listener;


    /**
     * Initializes the ad view
     */
    public void initAdView(Activity activity) {
        try {
            // The inflated root is cast to AdViewDirectional, so a layout with another root type
            // throws ClassCastException and lands in the catch below.
            adView = (AdViewDirectional) View.inflate(activity, R.layout.directional_ad, null);
            adView.setAdViewListener(this);

            // An activity that does not implement the interface still gets an ad view; it just
            // receives no fetch events.
            if(activity instanceof com.valterix.ads.AdEventListener){
                listener = (com.valterix.ads.AdEventListener) activity;
            }

            adView.onCreate();

        } catch (Throwable t) {
            // Any failure, including one in onCreate, leaves adView null, so the view-using
            // methods become no-ops instead of touching a half-built view; the error is still
            // reported.
            adView = null;
            ExceptionHandler.submitInternalErrorReport(t);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------
    public void setVisibility(int visibility) {
        if (adView != null) {
            // Errors from setVisibility are swallowed so showing or hiding the ad never throws to
            // the caller.
            try {
                adView.setVisibility(visibility);
            } catch (Throwable t) {
            }
        }
    }

    public ViewParent getAdViewParent() {
        return adView == null ? null : adView.getParent();
    }

    public boolean addAdViewToParent(ViewGroup layout) {
        if (adView == null) {
            return false;
        } else {
            // The parent's class picks the params: MyRelativeLayout gets the top-aligned set and
            // any other ViewGroup gets the bottom-aligned one.
            if(layout instanceof MyRelativeLayout){
                if(LAYOUT_PARAMS_FOR_MY_RL != null){
                    layout.addView(adView, LAYOUT_PARAMS_FOR_MY_RL);
                }else{
                    layout.addView(adView);
                }
            }else{
                if(LAYOUT_PARAMS != null){
                    layout.addView(adView, LAYOUT_PARAMS);
                }else{
                    layout.addView(adView);
                }
            }
            return true;
        }
    }

    public void removeAdViewFromParent(ViewGroup layout) {
        if (adView != null) {
            layout.removeView(adView);
        }
    }

    public void tikTak() {
        if (adView != null) {
            adView.tikTak();
        }

    }

    public void onDestroy() {
        if (adView != null) {
            adView.onDestroy();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    /**
     * The boolean reports only whether a view existed to resume, not whether an ad loaded.
     */
    public boolean onResume() {
        if(adView == null){
            return false;
        }else{
            adView.onResume();
            return true;
        }
    }

    public void layoutCalled(int l, int t, int r, int b, com.valterix.ads.IOnAdLayout extra) {
        // Layout passes reach the ad view only while it is VISIBLE; an INVISIBLE or GONE view
        // ignores them.
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            adView.layoutCalled(l, t, r, b, extra);
        }
    }

    /**
     * True when there is no visible ad view.
     */
    public boolean isHidden() {
        return adView == null || adView.getVisibility() != View.VISIBLE;
    }

    public boolean isAdViewNull() {
        return adView == null;
    }

    public void onOrientationChanged(boolean isLandscapeMode) {
        if (adView != null) {
            adView.onOrientationChanged(isLandscapeMode);
        }
    }

    public boolean shouldNOTConsiderAdLoadFailed(){
        // With no view this returns false, so callers treat the load as failed; with a view it is
        // the negation of shouldConsiderAdLoadFailed.
        return adView != null && !adView.shouldConsiderAdLoadFailed();
    }

    public ViewGroup.LayoutParams getLayoutParams(){
        return adView == null ? null : adView.getLayoutParams();
    }

    /**
     * -1 means there is no view, as distinct from a measured size.
     */
    public int getAdHeight(){
        return adView == null ? -1 : adView.getAdHeight();
    }

    public int getAdWidth(){
        return adView == null ? -1 : adView.getAdWidth();
    }

    public  void setAvailableSize(int width, int height){
        if(adView != null){
            adView.setAvailableSize(width, height);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onFinishFetchAd() {
        // Forwards the ad view's event to the activity; with no listener the event is dropped.
        if(listener != null){
            listener.onFinishFetchAd();
        }
    }

    @Override
    public void onAdFetchFailure() {
        if(listener != null){
            listener.onAdFetchFailure();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------

    // Full screen stuff
    // -----------------------------------------------------------------------------------------------------------------------------------------------
    public static void init(Activity activity, int messagingId, boolean isSimons, boolean kiipOnly){
        // The full-screen methods are static and act on FullScreen alone, so they work whether or
        // not any facade instance exists or initAdView has run.
        FullScreen.init(activity, messagingId, isSimons, kiipOnly);
    }


    public static void onResumeFS(Activity activity){
        FullScreen.onResume(activity);
    }


    public static void onPauseFS(Activity activity){
        FullScreen.onPause(activity);
    }


    public static void onStartFS(Activity activity){
        FullScreen.onStart(activity);
    }


    public static void onDestroyFS(){
        FullScreen.onDestroy();
    }


    public static boolean presentFullScreenAd(Activity activity){
        return FullScreen.presentAd(activity);
    }

    public static boolean isHeyzapLoaded(){
        return FullScreen.isHeyzapLoaded();
    }

}
