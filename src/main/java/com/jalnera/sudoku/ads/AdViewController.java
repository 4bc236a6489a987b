/*
 * Offers the same public methods as AdViewControllerFacade but does nothing: every body is empty
 * or returns a fixed value. The returned values match what the facade gives when it holds no ad
 * view: null parent and layout params, false from adding and resuming, true from isAdViewNull and
 * -1 for sizes.
 */
package com.jalnera.sudoku.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * Ads logic in a single place
 */
public class AdViewController {


     /**
      * Both params are null here, unlike the facade's, so any code that reads them must allow for
      * null.
      */
     public static final RelativeLayout.LayoutParams LAYOUT_PARAMS = null;
     public static final RelativeLayout.LayoutParams LAYOUT_PARAMS_FOR_MY_RL = null;


    public static void init(int appId, boolean isSimons, int adStyleIndex){
    }


    public static void init(Activity activity, int messagingId, boolean isSimons, boolean kiipOnly){
    }

    public void initAdView(Activity activity) {
    }

    public  void setVisibility(int visibility) {
    }

    public  ViewParent getAdViewParent() {
        return null;
    }

    public boolean addAdViewToParent(ViewGroup parent) {
        return false;
    }

    public void removeAdViewFromParent(ViewGroup parent) {
    }

    public void tikTak() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public boolean onResume() {
        return false;
    }

    /**
     * The extra argument is typed Object here, while the facade's version takes IOnAdLayout.
     */
    public void layoutCalled(int l, int t, int r, int b, Object ignoredExtra) {

    }

    /**
     * Returns true so callers take their no-ad path, as with a facade whose initAdView never set
     * its view.
     */
    public boolean isAdViewNull() {
        return true;
    }

    public void onOrientationChanged(boolean isLandscapeMode) {
    }

    public boolean shouldNOTConsiderAdLoadFailed(){
        return false;
    }

    public ViewGroup.LayoutParams getLayoutParams(){
        return null;
    }

    /**
     * -1 marks that there is no ad to measure, the same value the facade returns for a null view.
     */
    public int getAdHeight(){
        return -1;
    }

    public int getAdWidth(){
        return -1;
    }

    public  void setAvailableSize(int width, int height){
    }


     public static void onResumeFS(Activity activity){
     }

      public static void onPauseFS(Activity activity){
      }


     public static void onStartFS(Activity activity){
    }


     public static void onDestroyFS(){
     }


     public static boolean presentFullScreenAd(Activity activity){
         return false;
     }


     public static boolean isHeyzapLoaded(){
         return false;
     }
}
