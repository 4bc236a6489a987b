/*
 * Picks a full-screen ad network at random, weighted by configured percentages, asks it to load an
 * interstitial, and shows the loaded ad when presentAd is called. The static entry points (init
 * and the Activity lifecycle calls) forward to one shared instance that keeps the current
 * Activity. Settings come as strings from a background server request (getAdInfo) or from saved
 * preferences. setupAdInfo parses them into parallel arrays, and restartAds draws from working
 * copies of those arrays. The load is posted to the UI thread, and the network's listener reports
 * back: success adds the ad to the views map, and failure removes that network from the copies and
 * draws again.
 */
package com.valterix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebViewDatabase;

import com.valterix.ads.server.AsyncHttpRequest;
import com.valterix.ads.fetch.ResponseHolder;
import com.valterix.trace.ExceptionHandler;
import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialOverlay;
import com.heyzap.sdk.ads.OnAdDisplayListener;
import com.inneractive.api.ads.InneractiveAd;
import com.inneractive.api.ads.InneractiveAdListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdInterstitialListener;
import com.sec.android.ad.targeting.UserProfile;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class FullScreen {

    /**
     * Two-letter network codes. These are the values expected in the comma-separated network list
     * and compared against the drawn entry in restartAds. A code with no branch there, such as
     * MOBCLIX, counts as a failed try and is dropped.
     */
    private static final String INNERACTIVE = "in";
    private static final String SAMSUNG = "sm";
    private static final String AD_MOB = "am";
    private static final String TAPJOY = "tj";
    private static final String MOPUB = "mp";
    private static final String MILLENNIAL = "mm";
    private static final String GREYSTRIPE = "gs";
    private static final String HEYZAP = "hz";
    private static final String MOBCLIX = "mc";

    private static String greystripeAppId;
    private static String heyzapId;

    private static String admobId;
    private static String samsungId;

    private static String inneractiveAppId;

    /**
     * The instance every static entry point forwards to. Its ctx is swapped for whichever Activity
     * last called a lifecycle method.
     */
    private static final FullScreen SINGLETON = new FullScreen();

    /**
     * Set whenever ctx changes and cleared by doHeyzap after it restarts Heyzap with the new
     * Activity. It starts true, so the first Heyzap try always calls HeyzapAds.start.
     */
    static boolean didReplaceContext = true; // for heyzap

    private Activity ctx;

    /**
     * onResume loads a new ad only while this is true. restartAds clears it, and
     * notifyListenerOfFailure and presentAd set it again, so a new load follows each display or
     * failure.
     */
    static boolean needToDoAds = true;

    private static String millennialAppId;
    private static String mopubIdLarge ;
    private static String mopubIdSmall;
    private static final int CHECKSUM = 4;
    /**
     * Set by init when a 728 dp wide ad fits the shorter screen side. doMoPubAdView then picks the
     * large MoPub unit id instead of the small one.
     */
    private static boolean isLeaderboard;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 50;

    private static String manifest_keywords;

    private static final int DEBUG_REFRESH_TIMES = 1;

    private static String kiipAppId;
    private static String kiipSecret;
    /**
     * Persisted under the "latestOI" preference key by saveState and read back by restoreState.
     */
    static String latestOfferInstalled;
    private static String tapjoyId;

    private static final boolean TEST_ROGUE_JS = false;

    /**
     * Both flags are set from fields 4 and 6 of the getAdInfo reply and written to preferences by
     * saveState.
     */
    public static boolean DEBUG_TO_SERVER_FLAG = false;
    public static boolean ASK_TO_RATE_FLAG = false;

    /**
     * Adopts the Activity first, then pauses. pause saves state only when not already paused and
     * no permanent failure was recorded.
     */
    static public void onPause(Activity ctx) {
        replaceCtxIfNeeded(ctx);
        SINGLETON.pause();
    }

    /**
     * Does nothing when kiipOnly is true. Otherwise it reads each network's ad unit id from string
     * resources, builds the shared state in construct and starts the first load through onCreate.
     * The Activity becomes the event listener only if it implements AdEventListener; otherwise
     * success and failure go unreported.
     */
    static public void init(Activity ctx, int appId, boolean isSimons
            , boolean kiipOnly) {

        if ( ! kiipOnly ) {

            Resources r = ctx.getResources();
            isLeaderboard = canFit( 728, r ) ;

            millennialAppId     = r.getString(R.string.app_id_millennial_innerstitial);
            mopubIdLarge        = r.getString(R.string.app_id_mopub_innerstitial_large);
            mopubIdSmall        = r.getString(R.string.app_id_mopub_innerstitial_small);
            inneractiveAppId    = r.getString(R.string.app_id_inneractive);
            kiipSecret          = r.getString(R.string.app_id_kiip_secret);
            kiipAppId           = r.getString(R.string.app_id_kiip);
            greystripeAppId     = r.getString(R.string.app_id_greystripe);
            admobId             = r.getString(R.string.app_id_admob_innerstitial);
            samsungId           = r.getString(R.string.app_id_samsung);
            tapjoyId            = r.getString(R.string.app_id_tapjoy);
            // construct must run before onCreate because it parses the settings into the arrays
            // that restartAds reads. If the WebView check inside it fails, onCreate only reports
            // failure.
            SINGLETON.construct(ctx);

            if ( ctx instanceof AdEventListener ) {
                SINGLETON.listener = (AdEventListener) ctx;
            }

            if ( ! kiipOnly ) {
                SINGLETON.onCreate();
            }
        }
    }

    /**
     * Compares by reference, so passing the same Activity again leaves didReplaceContext untouched
     * and Heyzap is not restarted.
     */
    private static void replaceCtxIfNeeded(Activity ctx) {
        if ( SINGLETON.ctx != ctx ) {
            didReplaceContext = true;
            SINGLETON.ctx = ctx;
        }
    }

    static public void onStart(Activity ctx) {
        replaceCtxIfNeeded(ctx);
    }

    static void startKiipSession(Activity ctx) {
    }

    static public void onResume(Activity ctx) {

        replaceCtxIfNeeded(ctx);

        if ( needToDoAds ) {
            SINGLETON.onResume();
        }
    }

    /**
     * Shows the waiting ad only when exactly one entry is in views. The display call is chosen by
     * the entry's type: the SDK object for MoPub, AdMob, Millennial, Greystripe and Samsung, an
     * options Hashtable for Inneractive, and a network code string for Heyzap and Tapjoy. The
     * method returns true only when an entry existed and its display step reported success. The
     * entry is removed in the finally block whatever happens, so each loaded ad is offered once.
     */
    static public boolean presentAd(Activity ctx) {
        // should only be called if total count was 1.
        boolean success = false;
        int c = SINGLETON.views.size();
        Object v = null;
        try {
            // With zero or several entries, v stays null, nothing is displayed and the method
            // returns false.
            if ( c == 1 ) {
                v = SINGLETON.getTheOnlyChild();
            }
            if ( v != null ) {
                // Set before displaying, so the next onResume starts a new load even if the
                // display below throws.
                needToDoAds = true;
                if ( v instanceof MMInterstitial ) {
                    success = SINGLETON.millenialAdView.isAdAvailable();
                    if ( success ) {
                        success = SINGLETON.millenialAdView.display();
                    }
                } else
                if ( v instanceof InterstitialAd ) {
                    success = SINGLETON.adMobAdView.isReady();
                    if ( success ) {
                        SINGLETON.adMobAdView.show();
                    }
                } else
                if ( v instanceof GSFullscreenAd ) {
                    success = SINGLETON.greystripeAdView.isAdReady();
                    if ( success ) {
                        SINGLETON.greystripeAdView.display();
                    }
                } else
                if ( v instanceof MoPubInterstitial ) {
                    success = SINGLETON.moPubView.isReady();
                    if ( success ) {
                        // Marks the interstitial as shown, so the next doMoPubAdView loads a fresh
                        // one instead of re-adding this one.
                        SINGLETON.seenMoPub = true;
                        success = SINGLETON.moPubView.show();
                    }
                } else
                if ( v instanceof AdHubInterstitial ) {
                    // Samsung has no readiness check here; startAd is called and counted as
                    // success.
                    SINGLETON.samsungView.startAd();
                    success = true;
                } else
                if ( v instanceof Hashtable ) {
                    // The stored Hashtable holds the keyword and alignment options.
                    // displayInterstitialAd loads and shows in this one call, and a failure comes
                    // back through MyInneractiveAdViewListener.onIaAdFailed.
                    success = InneractiveAd.displayInterstitialAd(ctx, null, inneractiveAppId, (Hashtable<InneractiveAd.IaOptionalParams, String>)v, SINGLETON.new MyInneractiveAdViewListener());
                } else
                if ( v instanceof String ) {
                    String s = (String)v;
                    if ( s.equals(HEYZAP) ) {
                        success = InterstitialOverlay.isAvailable();
                        if ( success ) {
                            InterstitialOverlay.display(ctx);
                        }
                    } else
                    if ( s.equals(TAPJOY) ) {
                        // The Tapjoy ad was fetched earlier by doTapJoy. Here success only
                        // requires that a connect instance exists.
                        TapjoyConnect cn = TapjoyConnect.getTapjoyConnectInstance();
                        if ( cn != null ) {
                            success = true;
                            cn.showFullScreenAd();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ExceptionHandler.submitInternalErrorReport(t);
        } finally {
            // Removal runs even after a display error, so a broken entry cannot block the
            // single-entry check on later calls.
            try { SINGLETON.removeView(v,c); } catch (Throwable t) { ExceptionHandler.submitInternalErrorReport(t); }
        }
        return v != null && success;
    }

    /**
     * Returns true when the configured locale's three-letter country code is USA, ignoring case.
     * Returns false whenever the context, resources, configuration or locale is null.
     */
    private static boolean isUSLocale(Context context) {
        boolean result = false ; //default to false -- non US
        if ( context != null ) {
            Resources r = context.getResources() ;
            if ( r != null ) {
                Configuration c = r.getConfiguration() ;
                if (c != null && c.locale != null) {
                    result = c.locale.getISO3Country().equalsIgnoreCase("USA");
                }
            }
        }
        return result;
    }

    boolean seenMoPub = false ;

    /**
     * Each network's key number in views, handed out by getChildCount. -10 means no number has
     * been assigned; killAds and the loaders' error paths reset to it.
     */
    int heyzapIndex     = -10 ;
    int mobclixIndex    = -10 ;
    int internalIndex   = -10 ;
    int adMobIndex      = -10 ;
    int millennialIndex = -10 ;
    int greystripeIndex = -10 ;
    int tapjoyIndex     = -10 ;
    int moPubIndex      = -10 ;
    int inneractiveIndex= -10 ;
    int samsungIndex    = -10 ;

    /**
     * Set by MyHeyzapListener.onHide when a Heyzap ad was closed without a click. While set,
     * restartAds treats Heyzap as failed for that round. restartAds clears it when its draw loop
     * ends.
     */
    private boolean justDidHeyzap = false ;

    /**
     * Only sets the flag. pause checks it so that state is saved once per pause.
     */
    private void pauseAds() {
        paused = true;
    }

    /**
     * Removes each network's waiting entry from views and forgets its SDK object and number, so
     * the next load creates new ones. Each entry is removed before its field is nulled because
     * views is keyed by that object. The MoPub interstitial is also destroyed. Any error is
     * reported, not thrown.
     */
    private void killAds() {
        pauseAds();
        try {
            if ( samsungView != null ) {
                removeView(samsungView, samsungIndex);
                samsungIndex = -10;
                samsungView = null;
            }

            if ( millenialAdView != null ) {
                removeView(millenialAdView, millennialIndex);
                millennialIndex = -10;
                millenialAdView = null;
            }

            if ( adMobAdView != null ) {
                removeView(adMobAdView, adMobIndex);
                adMobIndex = -10;
                adMobAdView = null;
            }

            if ( greystripeAdView != null ) {
                removeView(greystripeAdView, greystripeIndex);
                greystripeIndex = -10;
                greystripeAdView = null;
            }

            if ( moPubView != null ) {
                removeView(moPubView, moPubIndex);
                moPubIndex = -10;
                moPubView.destroy();
                moPubView = null;
            }

            if ( heyzapIndex != -10 ) {
                removeView(HEYZAP, heyzapIndex);
                heyzapIndex = -10;
            }

            if ( tapjoyIndex != -10 ) {
                removeView(TAPJOY, tapjoyIndex);
                tapjoyIndex = -10;
            }

            if ( inneractiveMetaData != null ) {
                removeView(inneractiveMetaData, inneractiveIndex);
                inneractiveIndex = -10;
                inneractiveMetaData = null;
            }
        } catch (Throwable t) {
            ExceptionHandler.submitInternalErrorReport(t);
        }
    }

    /**
     * Code of the network drawn last. Success and failure callbacks from any other network are
     * ignored, so a late reply from an earlier draw neither adds an ad nor removes a network.
     */
    String networkRequestInProgress = "" ;

    /**
     * Cleared on every draw in restartAds. While true, processFailedAdLoad treats a MOBCLIX entry
     * as the failed network.
     */
    boolean doingOpenAllocationForMobclix = false ;
    boolean doHouseAdForOpenAlloc = false ;

    /**
     * Runs only after a failure or when no ad is waiting in views. On a fresh start it copies the
     * three arrays into the working copies and scales the percentages to sum to 100, or to equal
     * shares when all are zero. Example: 30 and 10 give a total of 40, then 75 and 25. After a
     * failure the already shortened working copies are reused as they are.
     */
    private void restartAds(boolean becauseOfFailure) {
        paused = false;
        needToDoAds = false;
        if ( becauseOfFailure || views.isEmpty() ) {
            double percentagesTotal = 0;
            double selector = 0, ceiling = 0;
            int len = networksToRun.length;
            int n = 0;
            if ( ! becauseOfFailure ) {
                networksToRunTEMP = new String[len];
                keywordsTEMP = new String[len];
                percentagesDesiredTEMP = new double[len];
                System.arraycopy(networksToRun, 0, networksToRunTEMP, 0, len);
                System.arraycopy(keywords, 0, keywordsTEMP, 0, len);
                System.arraycopy(percentagesDesired, 0, percentagesDesiredTEMP, 0, len);
                for (int i = 0; i < len; i++) {
                    percentagesTotal += percentagesDesired[i];
                }
                for (int i = 0; i < len; i++) {
                    if ( percentagesTotal == 0 ) {
                        percentagesDesiredTEMP[i] = 100d / len;
                    } else {
                        percentagesDesiredTEMP[i] = percentagesDesired[i] / percentagesTotal * 100d;
                    }
                }
            }
            boolean doAgain = true;
            boolean triedHeyzap = false;
            int triedHeyzapCount = 0;
            // Each pass draws one network. The do methods return true as soon as the platform
            // version supports the network and the load is posted to the UI thread; the real
            // outcome arrives later through a listener. The loop therefore ends once a load is
            // posted, or exits early with a failure when the list runs out.
            while ( doAgain ) {
                triedHeyzap = false;
                Thread.yield();
                len = networksToRunTEMP.length;
                percentagesTotal = 0;
                for (int i = 0; i < len; i++) {
                    percentagesTotal += percentagesDesiredTEMP[i];
                }
                // If the remaining weights add up to less than 1 (for example, only zero-weighted
                // networks are left), each gets an equal share of 100 so the draw still works.
                if ( percentagesTotal < 1 ) {
                    percentagesTotal = 100;
                    for (int i = 0 ; i < len ; i ++ ) {
                        percentagesDesiredTEMP[i] = percentagesTotal / len;
                    }
                }
                // The cast truncates the total, so the selector is in 0 to total minus 1. Example
                // with weights 75 and 25: for a selector of 80, the running sum 75 is not above it
                // but 100 is, so n is 1.
                selector = RND.nextInt((int) percentagesTotal);
                ceiling = 0;
                n = 0;
                for (n = 0; n < len; n++) {
                    ceiling += percentagesDesiredTEMP[n];
                    if (ceiling > selector) {
                        break;
                    }
                }
                // Guards the case where the running sum never passes the selector. The last entry
                // is then used, or the one before it if the last is AdMob. If there is no entry
                // before it, failure is reported. In the non-AdMob case, a report of all six
                // arrays is submitted.
                if ( n == len ) {
                    int i = n - 1;
                    if (AD_MOB.equals(networksToRunTEMP[i])) {
                        i--;
                        if (i < 0) {
                            notifyListenerOfFailure();
                            return;
                        }
                    } else {
                        StringBuilder s = new StringBuilder(networksToRun == null ? "" : arrayToString(networksToRun));
                        s.append(", ");
                        s.append(keywords == null ? "" : arrayToString(keywords));
                        s.append(", ");
                        s.append(percentagesDesired == null ? "" : arrayToString(percentagesDesired));
                        s.append(" - ").append(networksToRunTEMP == null ? "" : arrayToString(networksToRunTEMP));
                        s.append(", ");
                        s.append(keywordsTEMP == null ? "" : arrayToString(keywordsTEMP));
                        s.append(", ");
                        s.append(percentagesDesiredTEMP == null ? "" : arrayToString(percentagesDesiredTEMP));
                        ExceptionHandler.submitInternalErrorReport(new Exception(s.toString()));
                    }
                    n = i;
                }
                String networkToTry = networksToRunTEMP[n];
                // Set before dispatch so the callback from this network is recognised as current.
                networkRequestInProgress = networkToTry;
                doingOpenAllocationForMobclix = false;
                if (MOPUB.equals(networkToTry)) {
                    doAgain = !doMoPubAdView();
                } else
                if (GREYSTRIPE.equals(networkToTry)) {
                    doAgain = !doGreystripeAdView();
                } else
                if (AD_MOB.equals(networkToTry)) {
                    doAgain = !doAdMobAdView();
                } else
                if (MILLENNIAL.equals(networkToTry)) {
                    doAgain = !doMillennialAdView();
                } else
                if (SAMSUNG.equals(networkToTry)) {
                    doAgain = !doSamsung();
                } else
                if (INNERACTIVE.equals(networkToTry)) {
                    doAgain = !doInneractive();
                } else
                if ( HEYZAP.equals(networkToTry) ) {
                    // Counted per call of restartAds, so Heyzap can be skipped at most twice
                    // before it is removed like any other failure.
                    triedHeyzap = true;
                    triedHeyzapCount ++ ;
                    // Right after a Heyzap ad was hidden, Heyzap is treated as failed without
                    // trying it.
                    if ( justDidHeyzap || ! doHeyzap() ) {
                        doAgain = true;
                    } else {
                        doAgain = false;
                    }
                } else
                if (TAPJOY.equals(networkToTry)) {
                    doAgain = ! doTapJoy();
                } else {
                   doAgain = true;
                }
                if ( doAgain ) {
                    // A just-hidden Heyzap stays in the list for its first two skips and is simply
                    // redrawn. From the third skip it is removed like other failures.
                    if ( triedHeyzap && justDidHeyzap && triedHeyzapCount <= 2 ) {
                        // heyzap stays in the list for a couple more tries
                        doAgain = true;
                    } else {
                        len--;
                        // No untried network is left, so the listener is told the round failed.
                        if ( len == 0 ) {
                            notifyListenerOfFailure();
                            return;
                        }
                        String[] n1 = new String[len];
                        String[] k = new String[len];
                        double[] p = new double[len];
                        // Removes entry n from each working copy. Example: [mp, gs, am] with n = 1
                        // copies mp, then am, giving [mp, am].
                        int m = n;
                        System.arraycopy(networksToRunTEMP, 0, n1, 0, m);
                        System.arraycopy(networksToRunTEMP, m + 1, n1, m, len - m);
                        networksToRunTEMP = n1;
                        System.arraycopy(keywordsTEMP, 0, k, 0, m);
                        System.arraycopy(keywordsTEMP, m + 1, k, m, len - m);
                        keywordsTEMP = k;
                        System.arraycopy(percentagesDesiredTEMP, 0, p, 0, m);
                        System.arraycopy(percentagesDesiredTEMP, m + 1, p, m, len - m);
                        percentagesDesiredTEMP = p;
                        // The same network is also removed from the main arrays, so later fresh
                        // rounds leave it out until setupAdInfo rebuilds them. If the code is not
                        // found there, m keeps the working-copy index n.
                        len = networksToRun.length - 1; // the main store may be longer after a failure
                        for (int i = 0; i < (len+1); i++) {
                            if (networksToRun[i].equals(networkToTry)) {
                                m = i;
                                break;
                            }
                        }
                        n = m;
                        n1 = new String[len];
                        k = new String[len];
                        p = new double[len];
                        System.arraycopy(networksToRun, 0, n1, 0, m);
                        System.arraycopy(networksToRun, m + 1, n1, m, len - m);
                        networksToRun = n1;
                        System.arraycopy(keywords, 0, k, 0, m);
                        System.arraycopy(keywords, m + 1, k, m, len - m);
                        keywords = k;
                        System.arraycopy(percentagesDesired, 0, p, 0, m);
                        System.arraycopy(percentagesDesired, m + 1, p, m, len - m);
                        percentagesDesired = p;
                    }
                }
            }
            justDidHeyzap = false;
        }
    }

    /**
     * Base address for the settings request; getAdInfo appends the app id and further query
     * parameters.
     */
    public static String AD_INFO_URL = "http://www.ads-info.example/community/admin/ads/mobile/ad_info_r7.jsp?f=y&a=";

    private AdEventListener listener;

    /**
     * Adopts the Activity, probes WebView support, and then loads and parses the ad settings.
     */
    private void construct(Activity context)  {
        replaceCtxIfNeeded(context);
        try {
            // If getting the WebView database throws or returns null, permanentFailure is set.
            // Every later onCreate and onResume then only reports failure.
            WebViewDatabase d = WebViewDatabase.getInstance(context);
            if ( d == null ) {
                permanentFailure = true;
                return;
            }
        } catch (Throwable t) {
            permanentFailure = true;
            return;
        }
        // restoreState runs first because it may replace the settings strings with saved ones.
        // manifest_keywords must be read before setupAdInfo because "y" keyword entries copy it.
        restoreState();
        getDensity();
        Resources r = ctx.getResources();
        manifest_keywords = r.getString(R.string.keywords);
        setupAdInfo();
    }

    /**
     * -1 means not yet measured. The field is static, so density is measured once per process.
     */
    private static float density = -1;
    private static Location location;
    private static LocationManager locationManager;
    /**
     * Measures from the Activity's default display. If that throws, it falls back to the
     * resources' display metrics and reports the error.
     */
    private float getDensity() {
        if ( density < 0 ) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                density = metrics.density;
            } catch (Throwable t) {
                density = ctx.getResources().getDisplayMetrics().density;
                ExceptionHandler.submitInternalErrorReport(t);
            }
        }
        return density;
    }

    private static final Random RND = new Random(System.currentTimeMillis());
    InterstitialAd adMobAdView;
    GSFullscreenAd greystripeAdView;
    /**
     * Parallel arrays in which index i describes the same network. The TEMP copies hold the
     * networks still untried in the current round; restartAds and processFailedAdLoad shrink them.
     */
    private static String[] keywords;
    private static String[] networksToRun;
    private static double[] percentagesDesired;
    private static String[] networksToRunTEMP;
    private static String[] keywordsTEMP;
    private static double[] percentagesDesiredTEMP;

    private static boolean permanentFailure = false;

    /**
     * Guards views. Listener callbacks also hold it while they check readiness and add the ad;
     * Java monitors are reentrant, so the nested locking in addView does not block.
     */
    final Object SYNCH = new Object();

    /**
     * Removes the entry keyed by the ad object or network code. A key that is absent changes
     * nothing.
     */
    public void removeView(Object view, int viewIndex) {
        synchronized (SYNCH) {
            views.remove(view);
        }
    }

    /**
     * One entry per key: adding the same object again only replaces its number.
     */
    public void addView(Object child, int index) {
        synchronized (SYNCH) {
            views.put(child, index);
        }
    }

    /**
     * Not a count: it returns the next value of a counter that starts at 1. Each call gives a new
     * number (1, 2, 3 and so on) for a network's key.
     */
    private int getChildCount() {
        return ++viewIndexCounter;
    }

    /**
     * Linear search by number. The Integer value is unboxed, so the comparison is numeric.
     */
    private Object getChildAt(int i)  {
        for (Map.Entry<Object,Integer> e : views.entrySet() ) {
            if ( e.getValue() == i ) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the first key in HashMap iteration order, which is unspecified. It is meaningful
     * only when views has a single entry, as presentAd ensures.
     */
    private Object getTheOnlyChild() {
        Object v = null;
        Set<Object> k = views.keySet();
        if (k != null) {
            Iterator<Object> i = k.iterator();
            if (i != null && i.hasNext()) {
                v = i.next();
            }
        }
        return v;
    }

    private void setDisplayedChild(int i) {
        // Nothing to do here
    }

    /**
     * Returns true on 1.5 or later before the posted task runs; the load result arrives through
     * MyAdmobAdViewListener. The interstitial is created once and reused. An interstitial that is
     * already ready is added to views directly instead of being loaded again.
     */
    final boolean doAdMobAdView() {
        boolean result = false ;
        if ( ! VersionSpecificFunctionFacade.isBeforeCupcake_AKA_1_5()  ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( adMobAdView == null ) {
                        adMobAdView = new InterstitialAd(FullScreen.this.ctx, admobId);
                        adMobAdView.setAdListener(new MyAdmobAdViewListener());
                        adMobIndex = getChildCount();
                    }
                    Set<String> kwrds = new HashSet<String>();
                    // An empty keyword string splits into one empty entry, so the set then holds
                    // just "".
                    kwrds.addAll(Arrays.asList(getKeywordsFor(AD_MOB).split(",")));
                    AdRequest r = new AdRequest();
                    r.setKeywords(kwrds);
                    try {
                        if (!adMobAdView.isReady()) {
                            adMobAdView.loadAd(r);
                        } else {
                            addView(adMobAdView, adMobIndex);
                        }
                    } catch (Throwable t) {
                        // On any error the interstitial is forgotten and its number reset, so the
                        // next try builds a new one.
                        try {
                            removeView(adMobAdView, adMobIndex);
                        } catch (Throwable tt) {
                            ExceptionHandler.submitInternalErrorReport(tt);
                        }
                        adMobIndex = -10;
                        adMobAdView = null;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    AdHubInterstitial samsungView;

    /**
     * Builds a new Samsung interstitial on every call. It registers the interstitial in views and
     * reports success at once without waiting for a load. A later failure arrives through
     * SamsungAdHubAdListener.
     */
    private boolean doSamsung() {
        boolean result = false ;
        if ( ! VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        samsungView = new AdHubInterstitial(ctx, samsungId);
                        samsungView.setListener(new SamsungAdHubAdListener());
                    } catch (Throwable t) {
                        ExceptionHandler.submitInternalErrorReport(t);
                        return;
                    }
                    // A failure to set interests is only reported; the ad is still registered
                    // below.
                    try {
                        UserProfile up = new UserProfile();
                        up.setInterests(Arrays.asList(getKeywordsFor(SAMSUNG).split(",")));
                        samsungView.setUserProfile(up);
                    } catch (Throwable t) {
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                    samsungIndex = getChildCount();
                    addView(samsungView, samsungIndex);
                    notifyListenerOfSuccess();
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Millennial runs only on Honeycomb or later.
     */
    final boolean doMillennialAdView() {
        boolean result = false;
        if ( VersionSpecificFunctionFacade.isHoneyCombOrLater() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (millenialAdView == null) {
                        try {
                            MMRequest mmR = new MMRequest();

                            // Keywords are set only when the interstitial is first created. A
                            // reused instance keeps the keywords from then.
                            mmR.setKeywords(getKeywordsFor(MILLENNIAL));

                            millenialAdView = new MMInterstitial(ctx);
                            millenialAdView.setApid(millennialAppId);
                            millenialAdView.setMMRequest(mmR);

                        } catch (Throwable t) {
                            ExceptionHandler.submitInternalErrorReport(t);
                            return;
                        }
                        millennialIndex = getChildCount();
                        millenialAdView.setListener(new MyMillennialAdViewListener());
                    }
                    try {
                        if (!millenialAdView.isAdAvailable()) {
                            millenialAdView.fetch();
                        } else {
                            addView(millenialAdView, millennialIndex);
                        }
                    } catch (Throwable t) {
                        try {
                            removeView(millenialAdView, millennialIndex);
                        } catch (Throwable tt) {
                            ExceptionHandler.submitInternalErrorReport(tt);
                        }
                        millennialIndex = -10;
                        millenialAdView = null;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Requests a Tapjoy full-screen ad for the configured currency id. With no connect instance,
     * the failure callback is called directly with -1, so that case goes through
     * processFailedAdLoad like a network failure. The number is assigned after the request, and
     * only once.
     */
    final boolean doTapJoy() {
        boolean result = false ;
        if ( ! VersionSpecificFunctionFacade.isBEFORE_ECLAIR_AKA_2_0() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TapjoyConnect cn = TapjoyConnect.getTapjoyConnectInstance();
                        MyTapJoyListener tl = new MyTapJoyListener();
                        if ( cn != null ) {
                            cn.getFullScreenAdWithCurrencyID(tapjoyId, tl);
                        } else {
                            tl.getFullScreenAdResponseFailed(-1);
                        }
                    } catch (Throwable t) {
                        tapjoyIndex = -10;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                    if ( tapjoyIndex == -10 ) {
                        tapjoyIndex = getChildCount();
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Heyzap runs only on Froyo or later. Heyzap keys its entry with the HEYZAP code string
     * instead of an object, because the overlay is used through static calls.
     */
    final boolean doHeyzap() {
        boolean result = false;
        if ( VersionSpecificFunctionFacade.isFROYO_AKA_2_2_OrLater() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Heyzap is started again with the current Activity on first use or after the
                    // Activity changed. If starting throws, this task stops without fetching.
                    if ( heyzapIndex == -10 || didReplaceContext ) {
                        didReplaceContext = false;
                        try {
                            HeyzapAds.start(ctx, 1);
                        } catch (Throwable t) {
                            ExceptionHandler.submitInternalErrorReport(t);
                            return;
                        }
                        heyzapIndex = getChildCount();
                        InterstitialOverlay.setDisplayListener(new MyHeyzapListener());
                    }
                    try {
                        if (!InterstitialOverlay.isAvailable()) {
                            InterstitialOverlay.fetch();
                        } else {
                            addView(HEYZAP, heyzapIndex);
                        }
                    } catch (Throwable t) {
                        try {
                            removeView(HEYZAP, heyzapIndex);
                        } catch (Throwable tt) {
                            ExceptionHandler.submitInternalErrorReport(tt);
                        }
                        heyzapIndex = -10;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Greystripe, like Samsung, runs only on Eclair MR1 or later. The ad object is created once
     * and reused until an error or killAds clears it.
     */
    final boolean doGreystripeAdView() {
        boolean result = false;
        if ( ! VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (greystripeAdView == null) {
                        try {
                            greystripeAdView = new GSFullscreenAd(ctx, greystripeAppId);
                        } catch (Throwable t) {
                            ExceptionHandler.submitInternalErrorReport(t);
                            return;
                        }
                        greystripeIndex = getChildCount();
                        greystripeAdView.addListener(new MyGreystripeAdViewListener());
                    }
                    try {
                        if (!greystripeAdView.isAdReady()) {
                            greystripeAdView.fetch();
                        } else {
                            addView(greystripeAdView, greystripeIndex);
                        }
                    } catch (Throwable t) {
                        try {
                            removeView(greystripeAdView, greystripeIndex);
                        } catch (Throwable tt) {
                            ExceptionHandler.submitInternalErrorReport(tt);
                        }
                        greystripeIndex = -10;
                        greystripeAdView = null;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Options for the Inneractive display call. The Hashtable itself is the views key that
     * presentAd recognises by type.
     */
    Hashtable<InneractiveAd.IaOptionalParams, String> inneractiveMetaData;

    /**
     * Inneractive does not fetch here. It registers its options as a waiting ad and reports
     * success at once; the real load happens inside presentAd. Each call takes a new number from
     * getChildCount.
     */
    private boolean doInneractive() {
        boolean result = false;
        if ( VersionSpecificFunctionFacade.isFROYO_AKA_2_2_OrLater() ) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( inneractiveMetaData == null ) {
                        inneractiveMetaData = new Hashtable<InneractiveAd.IaOptionalParams, String>();
                        inneractiveMetaData.put(InneractiveAd.IaOptionalParams.Key_Keywords, getKeywordsFor(INNERACTIVE));
                        inneractiveMetaData.put(InneractiveAd.IaOptionalParams.Key_Alignment, String.valueOf(InneractiveAd.IaAdAlignment.TOP_CENTER));
                    }
                    inneractiveIndex = getChildCount();
                    addView(inneractiveMetaData, inneractiveIndex);
                    notifyListenerOfSuccess();
                 }
            });
            result = true;
        }
        return result;
    }

    MoPubInterstitial moPubView;

    /**
     * Runs only on Donut or later. The unit id is chosen by isLeaderboard when the interstitial is
     * created. A ready ad that was already shown (seenMoPub) is loaded again instead of being
     * re-added.
     */
    private boolean doMoPubAdView() {
        boolean result = false;
        if ( VersionSpecificFunctionFacade.isDonut_AKA_1_6_Or_Later() )  {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (moPubView == null) {
                        try {
                            moPubView = new MoPubInterstitial(ctx, isLeaderboard ? mopubIdLarge : mopubIdSmall);
                        } catch (Throwable t) {
                            ExceptionHandler.submitInternalErrorReport(t);
                            return;
                        }
                        moPubIndex = getChildCount();
                        moPubView.setInterstitialAdListener(new MyMoPubAdViewListener());
                        moPubView.setKeywords(getKeywordsFor(MOPUB));
                    }
                    try {
                        if ( ! moPubView.isReady() || seenMoPub ) {
                            seenMoPub = false ;
                            moPubView.load();
                        } else {
                            addView(moPubView, moPubIndex);
                        }
                    } catch (Throwable t) {
                        try {
                            removeView(moPubView, moPubIndex);
                            // The failed interstitial is destroyed and forgotten, so the next try
                            // creates a new one.
                            moPubView.destroy();
                        } catch (Throwable tt) {
                            ExceptionHandler.submitInternalErrorReport(tt);
                        }
                        moPubIndex = -10;
                        moPubView = null;
                        ExceptionHandler.submitInternalErrorReport(t);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * An exception thrown while drawing resets height and is reported to the listener as a
     * failure, not thrown to the caller.
     */
    final void showAds() {
        try {
            restartAds(false);
        } catch (Exception e) {
            height = HEIGHT;
            ExceptionHandler.submitInternalErrorReport(e);
            notifyListenerOfFailure();
        }
    }

    /**
     * Holds AD_INFO_GETTER_SYNCH, the same lock that setupAdInfo and the getAdInfo reply take,
     * while drawing.
     */
    private void onCreate() {
        if ( permanentFailure ) {
            notifyListenerOfFailure();
        } else {
            synchronized (AD_INFO_GETTER_SYNCH) {
                showAds();
            }
        }
    }

    private void pause() {
        if ( ! permanentFailure && ! paused ) {
            pauseAds();
            saveState();
        }
    }

    /**
     * Called from the static onResume only while needToDoAds is true. It uses the same lock as
     * onCreate.
     */
    public void onResume() {
        if ( permanentFailure ) {
            notifyListenerOfFailure();
        } else {
            synchronized (AD_INFO_GETTER_SYNCH) {
                showAds();
            }
        }
    }

    /**
     * Drops every waiting ad and SDK object; the next load starts over with new objects.
     */
    public static void onDestroy() {
        SINGLETON.killAds();
    }

    /**
     * Example: networks "mp,gs", percentages "30,10" and keywords "y|n" give [mp, gs], [75, 25]
     * and [manifest keywords, ""]. Networks without a matching percentage get 0. A total below 1
     * gives equal shares. A non-numeric percentage makes parseDouble throw out of this method.
     */
    private void setupAdInfo() {
        synchronized (AD_INFO_GETTER_SYNCH) {
            networksToRun = networksToRun_.split(",");
            int l = 0;
            if ( networksToRun != null ) {
                l = networksToRun.length;
            }
            String[] p;
            String[] k;
            // split drops trailing empty strings, so a list of only commas gives length 0. An
            // empty string still gives one empty entry, not zero.
            if ( l == 0 ) {
                networksToRun = new String[1];
                networksToRun[0] = MOPUB ;
                l = 1;
                p = new String[1];
                p[0] = "100";
                k = new String[1];
                k[0] = manifest_keywords;
            } else {
                p = percentages_.split(",");
                k = keywords_.split("\\|");
            }
            percentagesDesired = new double[l];
            keywords = new String[l];
            double totalPercent = 0;
            for (int i = 0; i < p.length; i++) {
                totalPercent += Double.parseDouble(p[i]);
            }
            for ( int i = 0 ; i < l ; i ++ ) {
                if (totalPercent < 1) {
                    percentagesDesired[i] = 100d / l;
                } else if (p.length <= i) {
                    percentagesDesired[i] = 0;
                } else {
                    percentagesDesired[i] = ((Double.parseDouble(p[i])) / totalPercent) * 100d;
                }
                // Per-network keywords are used only when there is one keyword entry per network
                // and more than one network. Otherwise the whole keywords_ string applies to every
                // network.
                if (k.length == l && l != 1) { // the second check works around
                    // single tier ads keywords.
                    if ("y".equals(k[i]) || "yes".equals(k[i])) {
                        keywords[i] = manifest_keywords;
                    } else
                    if ("n".equals(k[i]) || "no".equals(k[i])) {
                        keywords[i] = "";
                    } else {
                        keywords[i] = k[i];
                    }
                } else if("y".equals(keywords_) || "yes".equals(keywords_)) {
                    keywords[i] = manifest_keywords;
                } else
                if("n".equals(keywords_) || "no".equals(keywords_)) {
                    keywords[i] = "";
                } else {
                    keywords[i] = keywords_;
                }
            }
        }
    }

    /**
     * Returns "" for a code that is no longer in networksToRun, for example after restartAds
     * removed it.
     */
    static String getKeywordsFor(String network) {
        int index = getIndexFor(network);
        return index == -1 ? "" : keywords[index];
    }

    private static int getIndexFor( String network ) {
        for (int i = 0; i < networksToRun.length; i++) {
            if (network.equals(networksToRun[i])) {
                return i;
            }
        }
        return -1;
    }

    static int urlParamAppId = -1;

    /**
     * Reply field 0 sets this value; saveState and restoreState keep it across runs.
     */
    public static int gamesBetweenAds = 3;

    /**
     * Defaults: MoPub only, a percentage of "0" (which setupAdInfo turns into a 100 share) and
     * "y", meaning the manifest keywords.
     */
    static String networksToRun_ = MOPUB;
    static String percentages_ = "0";
    static String keywords_ = "y";

    /**
     * Once a reply has been applied, restoreState stops overwriting the settings with saved
     * values.
     */
    static boolean doneGettingAdInfo = false;

    static final Object AD_INFO_GETTER_SYNCH = new Object();

    /**
     * Sends the request on a new thread. The reply is split on whitespace and applied only if it
     * has exactly eight fields and the eighth is "y". Fields 0 to 3 are the games count, networks,
     * percentages and keywords; fields 4 and 6 are the two flags. The new strings take effect the
     * next time setupAdInfo runs.
     */
    public static final void getAdInfo( final int appId, final boolean isSimons ) {
        urlParamAppId = appId;
        Thread t = new Thread() {
            public void run() {
                try {
                    ResponseHolder response = new ResponseHolder();
                    StringBuilder urlS = new StringBuilder(AD_INFO_URL);
                    urlS.append(urlParamAppId);
                    urlS.append("&o=1");
                    urlS.append("&s="); urlS.append(isSimons ? 1 : 0);
                    urlS.append("&v="); urlS.append(VersionSpecificFunctionFacade.getSDK());
                    // The response is read on the next line, so this relies on run() finishing the
                    // request before it returns.
                    new AsyncHttpRequest(urlS.toString(), false, response).run();
                    String[] values = response.getValue().split("\\s+");
                    if ( values.length == 8 && "y".equals(values[7])) {
                        synchronized (AD_INFO_GETTER_SYNCH) {
                            // parseInt runs first, so a bad count throws before any setting
                            // changes. The error is then reported below.
                            gamesBetweenAds = Integer.parseInt(values[0]);
                            networksToRun_ = values[1];
                            percentages_ = values[2];
                            keywords_ = values[3];
                            DEBUG_TO_SERVER_FLAG = "y".equals(values[4]);
                            ASK_TO_RATE_FLAG = "y".equals(values[6]);
                        }
                        doneGettingAdInfo = true;
                    }
                } catch (Throwable t) {
                    ExceptionHandler.submitInternalErrorReport(t);
                }
            }
        };

        t.start();
    }

    private boolean paused = false;

    /**
     * Ads loaded and waiting to be shown, each key mapped to its number. presentAd shows one only
     * when this holds exactly one entry.
     */
    private HashMap<Object,Integer> views = new HashMap<Object,Integer>();
    private int viewIndexCounter = 0;

    /**
     * The settings strings are copied under the settings lock so that a reply arriving at the same
     * moment cannot be half-saved. commit writes the preferences synchronously.
     */
    private void saveState() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            synchronized (AD_INFO_GETTER_SYNCH) {
                editor.putString("adsKeywords", keywords_);
                editor.putInt("gamesBetweenAds", gamesBetweenAds);
                editor.putString("networks", networksToRun_);
                editor.putString("percentages", percentages_);
                editor.putBoolean("sending_error_reports", DEBUG_TO_SERVER_FLAG);
                editor.putBoolean("ask_to_rate", ASK_TO_RATE_FLAG);
            }
            editor.putString("latestOI", latestOfferInstalled);
            editor.commit();
        } catch (Throwable t) {
            ExceptionHandler.submitInternalErrorReport(t);
        }
    }

    /**
     * Saved settings are used only when no server reply has been applied yet, with the current
     * values as defaults. latestOI is read in every case.
     */
    private void restoreState()  {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        synchronized (AD_INFO_GETTER_SYNCH) {
            if ( ! doneGettingAdInfo) {
                keywords_ = settings.getString("adsKeywords", keywords_);
                gamesBetweenAds = settings.getInt("gamesBetweenAds", gamesBetweenAds);
                networksToRun_ = settings.getString("networks", networksToRun_);
                percentages_ = settings.getString("percentages", percentages_);
            }
        }
        latestOfferInstalled = settings.getString("latestOI",null);
    }

    /**
     * Divides the width and height by the density only when the density is below 1. Reports true
     * when the width is under 314 or the height is under 49.
     */
    private boolean isAdMobSubviewGone() {
        int w = ctx.getWindowManager().getDefaultDisplay().getWidth();
        int h = ctx.getWindowManager().getDefaultDisplay().getHeight();
        if ( density < 1 ) {
            w /= density;
            h /= density;
        }
        return w < 314 || h < HEIGHT - 1;
    }

    private int width = WIDTH;
    private int height = HEIGHT;

    /**
     * Also sets needToDoAds, so the next onResume starts another round.
     */
    final void notifyListenerOfFailure() {
        isAdFetchFailed = true;
        considerAdLoadFailed = true;
        needToDoAds = true;
        if (this.listener != null)  {
            this.listener.onAdFetchFailure() ;
        }
    }

    final void notifyListenerOfSuccess() {
        this.isAdFetchFailed = false;
        this.considerAdLoadFailed = false;
        if (this.listener != null) {
            this.listener.onFinishFetchAd();
        }
    }

    boolean isAdFetchFailed = false ;

    /**
     * Starts true and stays true until the first successful load.
     */
    boolean considerAdLoadFailed = true ;

    public boolean shouldConsiderAdLoadFailed() {
        return considerAdLoadFailed;
    }

    /**
     * Ignored unless the named network is the one currently drawn. Otherwise the ad is added to
     * views and the listener is told, under SYNCH.
     */
    final void processSuccesfulAdLoad(int index, Object view, String networkNameId) {
        if ( networkRequestInProgress.equals(networkNameId) ) {
            synchronized (SYNCH) {
                addView(view, index);
                notifyListenerOfSuccess();
            }
        }
    }

    /**
     * Finds the failed network in the working copies, removes it and redraws with
     * restartAds(true), so the remaining weights are used without being rescaled. Unlike a failure
     * inside restartAds, the main arrays are left alone, so the network comes back in the next
     * fresh round. If no entry matches, the last one is removed and a diagnostic report is sent.
     */
    final void processFailedAdLoad(int index, Object view, boolean isMobclix, String reason, boolean isInternal, String networkNameId) {
        if (networkRequestInProgress.equals(networkNameId))  {
            synchronized (SYNCH) {
                int len = networksToRunTEMP.length;
                int n = 0;
                for ( ; n < len ; n ++  ) {
                    if ( ( MOBCLIX.equals(networksToRunTEMP[n]) && doingOpenAllocationForMobclix ) || networksToRunTEMP[n].equals(networkNameId) ) {
                        break;
                    }
                 }
                if ( n == len ) {
                    n--;
                    StringBuilder s2 = new StringBuilder(networksToRun == null ? "" : arrayToString(networksToRun));
                    s2.append(", ");
                    s2.append(keywords == null ? "": arrayToString(keywords));
                    s2.append(", ");
                    s2.append(percentagesDesired == null ? "" : arrayToString(percentagesDesired));
                    s2.append(" - ").append(networksToRunTEMP == null ? "" : arrayToString(networksToRunTEMP));
                    s2.append(", ");
                    s2.append(keywordsTEMP == null ? "" : arrayToString(keywordsTEMP));
                    s2.append(", ");
                    s2.append(percentagesDesiredTEMP == null ? "" : arrayToString(percentagesDesiredTEMP));
                    s2.append(", in progress: ").append(networkRequestInProgress);
                    s2.append(" - failed network name: ").append(networkNameId);
                    ExceptionHandler.submitInternalErrorReport(new Exception(s2.toString()));
                }
                len--;
                // The failed network was the last candidate, so the round ends in failure.
                if ( len == 0 ) {
                    notifyListenerOfFailure();
                    return;
                }
                String[] n1 = new String[len];
                String[] k = new String[len];
                double[] p = new double[len];
                System.arraycopy(networksToRunTEMP, 0, n1, 0, n);
                System.arraycopy(networksToRunTEMP, n+1, n1, n, len - n);
                networksToRunTEMP = n1;
                System.arraycopy(keywordsTEMP, 0, k, 0, n);
                System.arraycopy(keywordsTEMP, n+1, k, n, len - n);
                keywordsTEMP = k;
                System.arraycopy(percentagesDesiredTEMP, 0, p, 0, n);
                System.arraycopy(percentagesDesiredTEMP, n+1, p, n, len - n);
                percentagesDesiredTEMP = p;
                // Called while holding SYNCH. Each load is only posted to the UI thread, so the
                // lock is held briefly.
                restartAds(true);
            }
        }
    }

    /**
     * Writes each element followed by ", ", or the word null or empty.
     */
    private static String arrayToString(Object[] arr) {
        String s = null ;
        if ( arr == null ) {
            s = "null";
        } else
        if ( arr.length == 0 ) {
            s = "empty";
        } else {
            StringBuilder s1 = new StringBuilder();
            for ( int i = 0 ; i < arr.length ; i ++ ) {
                s1.append(arr[i]);
                s1.append(", ");
            }
            s = s1.toString();
        }
        return s;
    }

    private static String arrayToString(double[] arr) {
        String s = null ;
        if ( arr == null ) {
            s = "null";
        } else
        if ( arr.length == 0 ) {
            s = "empty";
        } else {
            StringBuilder s1 = new StringBuilder();
            for ( int i = 0 ; i < arr.length ; i ++ ) {
                s1.append(arr[i]);
                s1.append(", ");
            }
            s = s1.toString();
        }
        return s;
    }

    public static final void log(String s) {
    }

    /** Whether an ad of the given width in dp fits the shorter side of the screen. **/
    protected static boolean canFit(int adWidth, Resources r) {
        boolean result = true;
        DisplayMetrics metrics = r.getDisplayMetrics();
        if ( metrics != null ) {
            // Converts the ad width from dp to pixels and compares it with the shorter screen
            // side. Example: at density 2, 728 dp is 1456 px, which a 1080 by 1920 screen cannot
            // fit. Without metrics, the width in dp is compared with 320.
            int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, metrics);
            if ( metrics.widthPixels < metrics.heightPixels ) {
                if ( metrics.widthPixels < adWidthPx ) {
                    result = false;
                }
            } else
            if ( metrics.heightPixels < adWidthPx ) {
                result = false;
            }
        } else
        if ( adWidth > WIDTH ) {
            result = false;
        }
        return result;
    }

    /**
     * Only failure is acted on, because doSamsung already reported success when it registered the
     * ad.
     */
    final class SamsungAdHubAdListener implements AdInterstitialListener {

        @Override
        public void onAdInterstitialClosed(AdHubInterstitial ad) {
        }

        @Override
        public void onAdInterstitialFailed(AdHubInterstitial ad, Exception exception) {
            if ( samsungView != null ) {
                processFailedAdLoad(samsungIndex, samsungView, false, exception.getMessage(), false, SAMSUNG);
            }
        }

        @Override
        public void onAdInterstitialReceived(AdHubInterstitial ad) {
        }
    }

    /**
     * Reads a static flag kept on MoPubView.
     */
    public static boolean isHeyzapLoaded() {
        return MoPubView.isHeyzapLoaded;
    }

    /**
     * A fetch reported as done while the ad is not ready is turned into a failure with
     * UNEXPECTED_ERROR, so a broken fetch still moves on to the next network.
     */
    public class MyGreystripeAdViewListener implements GSAdListener {

        @Override
        public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
            processFailedAdLoad(greystripeIndex, greystripeAdView, false, errorCode.toString(), false, GREYSTRIPE);
        }

        @Override
        public void onFetchedAd(GSAd ad) {
            synchronized (SYNCH) {
                if ( greystripeAdView != null ) {
                    if ( ! greystripeAdView.isAdReady() ) {
                        onFailedToFetchAd(greystripeAdView, GSAdErrorCode.UNEXPECTED_ERROR);
                    } else {
                        processSuccesfulAdLoad(greystripeIndex, greystripeAdView, GREYSTRIPE);
                    }
                }
            }
        }

        @Override public void onAdClickthrough(GSAd ad) { }
        @Override public void onAdDismissal(GSAd ad) { }
        @Override public void onAdExpansion(GSAd ad) { }
        @Override public void onAdCollapse(GSAd ad) { }
    }

    public class MyHeyzapListener implements OnAdDisplayListener {

        /**
         * Tracks whether the shown ad was clicked. It is reset on each show.
         */
        private boolean clicked = false;

        @Override
        public void onShow(String tag) {
            clicked = false;
        }

        @Override
        public void onClick(String tag) {
            clicked = true;
        }

        /**
         * Closing the ad without a click starts a new round at once. Heyzap is skipped at first in
         * that round because justDidHeyzap is set.
         */
        @Override
        public void onHide(String tag) {
            if (!clicked) {
                justDidHeyzap = true;
                restartAds(false);
            }
        }

        @Override
        public void onFailedToShow(String tag) {
            log("Heyzap display() was called but there was no ad to show: " + tag);
        }

        @Override
        public void onAvailable(String tag) {
            // Availability is checked again, and an ad that is not available is treated as a
            // failed fetch.
            if (!InterstitialOverlay.isAvailable()) {
                onFailedToFetch(tag);
            } else {
                processSuccesfulAdLoad(heyzapIndex, HEYZAP, HEYZAP);
            }
        }

        @Override
        public void onFailedToFetch(String tag) {
            processFailedAdLoad(heyzapIndex, HEYZAP, false, tag, false, HEYZAP);
        }
    }

    /**
     * Only failure is acted on. It arrives after presentAd has already shown or removed the entry,
     * and it still counts only if Inneractive is the current draw.
     */
    public class MyInneractiveAdViewListener implements InneractiveAdListener {

        @Override
        public void onIaDefaultAdReceived() { onIaAdReceived(); }

        @Override
        public void onIaAdReceived() { }

        @Override
        public void onIaAdFailed() {
            processFailedAdLoad( inneractiveIndex, inneractiveMetaData, false, "none given", false, INNERACTIVE);
        }

        @Override
        public void onIaAdClicked() { }

        @Override
        public void onIaAdExpand() { }

        @Override
        public void onIaAdExpandClosed() { }

        @Override
        public void onIaAdResize() { }

        @Override
        public void onIaAdResizeClosed() { }

        @Override public void onIaDismissScreen() { }
    }

    /**
     * Same pattern as the Greystripe listener. A loaded but not-ready interstitial becomes a
     * failure with a null code, which is reported as "none given".
     */
    public class MyMoPubAdViewListener implements MoPubInterstitial.InterstitialAdListener {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            synchronized (SYNCH) {
                if ( moPubView != null ) {
                    if ( ! moPubView.isReady() ) {
                        onInterstitialFailed(interstitial,null);
                    } else {
                        processSuccesfulAdLoad(moPubIndex, moPubView, MOPUB);
                    }
                }
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            processFailedAdLoad(moPubIndex, moPubView, false, errorCode != null ? errorCode.toString() : "none given", false, MOPUB);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) { }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) { }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) { }
    }

    /**
     * A completed request with no ad available is passed on as a failure with a null exception.
     * That gives the fixed reason text below.
     */
    public class MyMillennialAdViewListener implements RequestListener {

        @Override
        public void MMAdOverlayLaunched(MMAd ad) { }

        @Override
        public void MMAdRequestIsCaching(MMAd ad) { }

        @Override
        public void requestCompleted(MMAd ad) {
            synchronized (SYNCH) {
                if ( millenialAdView != null ) {
                    if ( ! millenialAdView.isAdAvailable() ) {
                        requestFailed(ad,null);
                    } else {
                        processSuccesfulAdLoad(millennialIndex, millenialAdView, MILLENNIAL);
                    }
                }
            }
        }

        @Override
        public void requestFailed(MMAd ad, MMException exception) {
            processFailedAdLoad(millennialIndex, millenialAdView, false, exception != null ? exception.getMessage() : "request completed, but ad is NOT available", false, MILLENNIAL);
        }

        @Override
        public void MMAdOverlayClosed(MMAd ad) {
        }

        @Override
        public void onSingleTap(MMAd ad) { }
    }

    MMInterstitial millenialAdView;

    /**
     * A received ad that is not ready becomes a failure with a null code, reported as "NULL".
     */
    public class MyAdmobAdViewListener implements AdListener {

        @Override
        public void onDismissScreen(Ad ad) { }

        @Override
        public void onLeaveApplication(Ad ad) { }

        @Override
        public void onPresentScreen(Ad ad) { }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
            processFailedAdLoad(adMobIndex, adMobAdView, false, errorCode == null ? "NULL" : errorCode.name(), false, AD_MOB);
        }

        @Override
        public void onReceiveAd(Ad ad) {
            synchronized (SYNCH) {
                if ( adMobAdView != null ) {
                    if (!adMobAdView.isReady()) {
                        onFailedToReceiveAd(ad,null);
                    } else {
                        processSuccesfulAdLoad(adMobIndex, adMobAdView, AD_MOB);
                    }
                }
            }
        }
    }

    /**
     * Tapjoy uses the TAPJOY code string as its views key, the one presentAd matches to show the
     * ad.
     */
    public class MyTapJoyListener implements TapjoyFullScreenAdNotifier {

        /**
         * Response for getting a fullscreen ad from Tapjoy.
         */
        @Override
        public void getFullScreenAdResponse() {
            processSuccesfulAdLoad(tapjoyIndex, TAPJOY, TAPJOY);
        }

        @Override
        public void getFullScreenAdResponseFailed(int error) {
            processFailedAdLoad(tapjoyIndex, TAPJOY, false, Integer.toString(error), false, TAPJOY);
        }
    }
}
