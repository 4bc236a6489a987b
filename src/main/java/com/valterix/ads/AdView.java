/*
 * Rotates banner ads from several ad network SDKs inside one ViewAnimator, choosing one network
 * per refresh by a weighted random draw and falling back to a WebView page when none can serve.
 * Static configuration (network codes, weights, keywords, refresh seconds) comes from preferences
 * in restoreState, can be replaced by the background fetch in getAdInfo, and is parsed by
 * setupAdInfo into parallel arrays shared by all instances. The host calls onCreate, then tikTak
 * repeatedly, plus onPause, onResume and onDestroy; tikTak counts down and calls showAds, which
 * runs restartAds to pick a network and start its do* method on the UI thread. Each network's
 * listener answers through processSuccesfulAdLoad, which displays that child, or
 * processFailedAdLoad, which drops the network from the working copy and draws again until the
 * generic WebView and finally notifyListenerOfFailure are reached. Child positions are tracked in
 * per-network index fields that removeView keeps aligned with the real children.
 */
package com.valterix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.valterix.ads.server.AsyncHttpRequest;
import com.valterix.ads.fetch.ResponseHolder;
import com.valterix.trace.ExceptionHandler;
import com.valterix.util.version.VersionSpecificFunctionFacade;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.inneractive.api.ads.InneractiveAd;
import com.inneractive.api.ads.InneractiveAdListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.targeting.UserProfile;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

/**
 * Extending ViewAnimator lets setDisplayedChild switch between network views that all stay
 * attached as children; each network's view is appended once and addressed by its recorded child
 * index.
 */
public class AdView extends ViewAnimator {
	
	/**
	 * Set from the fifth whitespace token of the ad-info response in getAdInfo and written to
	 * preferences by saveState.
	 */
	public static boolean DEBUG_TO_SERVER_FLAG = false;
	/**
	 * Set from the seventh token of the ad-info response; a "y" token makes it true, anything else
	 * false.
	 */
	public static boolean ASK_TO_RATE_FLAG = false;
	
	/**
	 * Stays -1 until getAdInfo stores the app id; it is sent as "a" in the ad-info request and as
	 * "app" in the generic ad URL.
	 */
	static int urlParamAppId = -1;
	/** Ad server pages: the ad info and the house ad (settings, so that a run can point them elsewhere) */
	public static String AD_INFO_URL = "http://www.ads.example/community/admin/ads/mobile/ad_info_r7.jsp?";
	public static String HOUSE_AD_URL = "http://www.ads.example/community/admin/ads/mobile/android_sudoku.jsp";

	/**
	 * Each refresh reloads timeLeftBeforeRefresh from this value; tikTak starts a refresh only
	 * while it is above zero, so a server value of 0 stops automatic rotation.
	 */
	static int refreshSeconds = 90;
	/**
	 * Raw comma-separated network codes, for example "mp,am"; setupAdInfo splits it into
	 * networksToRun.
	 */
	static String networksToRun_ = "mp";
	/**
	 * Raw comma-separated weights in the same order as the networks; the default "0" totals below
	 * 1, so setupAdInfo gives every network an equal share.
	 */
	static String percentages_ = "0";
	/**
	 * Either one value for all networks or "|"-separated values per network; "y"/"yes" means the
	 * manifest keywords and "n"/"no" means none.
	 */
	static String keywords_ = "y";
	/**
	 * Once getAdInfo has stored a server response, restoreState no longer overwrites the static
	 * configuration with older saved preferences.
	 */
	static boolean doneGettingAdInfo = false;
	/**
	 * Lock for the static configuration strings and arrays; tikTak, onCreate, onResume and
	 * goingToLandscape hold it while triggering showAds.
	 */
	static final Object AD_INFO_GETTER_SYNCH = new Object();

	/**
	 * Time-seeded generator used only for the weighted network draw in restartAds.
	 */
	private static final Random RND = new Random(System.currentTimeMillis());

	/**
	 * Codes that appear in networksToRun_; GENERIC is never drawn from that list and only marks a
	 * request made by the fallback WebView.
	 */
	private static final String TAPJOY = "tj";
	private static final String MILLENNIAL = "mm";
	private static final String AD_MOB = "am";
	private static final String GREYSTRIPE = "gs";
	private static final String GENERIC = "gn";
	private static final String INNERACTIVE = "in"; 
	private static final String MOPUB = "mp"; 
	private static final String SAMSUNG = "sm"; 

	/**
	 * Placement sizes in dp; canFit converts them to pixels before comparing with the screen.
	 */
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int BANNER_AD_HEIGHT = 50;

	private static final int CHECKSUM = 4;
	private static final int DEBUG_REFRESH_SECONDS = 10;
	/**
	 * Click and overlay callbacks lower the countdown to this value, so a new ad is requested
	 * within three tikTak calls after a click.
	 */
	static final int REFRESH_SECONDS_AFTER_CLICK = 3;

	private static final boolean MIMIC_MOBCLIX_ONLY = false;
	private static final boolean MIMIC_MILLENNIAL_FAILURE = false;

	/**
	 * Placement size chosen by the latest constructor run; setAvailableSize never lets an instance
	 * grow beyond it.
	 */
	private static int WIDTH, HEIGHT;

	/**
	 * Static, so once any constructor finds no WebViewDatabase, every instance skips ad work and
	 * onCreate and onResume only report failure.
	 */
	private static boolean permanentFailure = false;
	/**
	 * Cached screen density; -1 means getDensity has not read it yet.
	 */
	private static float density = -1;

	/**
	 * Master parallel arrays, one entry per network at the same index; restartAds removes a
	 * network from them when it cannot start on this device, which lasts for the process.
	 */
	private static String[] networksToRun;
	private static double[] percentagesDesired;
	private static String[] keywords;
	/**
	 * Working copies for one rotation: restartAds copies and normalises the master arrays at each
	 * normal refresh, and each failure in that rotation removes the tried network so it is not
	 * drawn twice.
	 */
	private static String[] networksToRunTEMP;
	private static double[] percentagesDesiredTEMP;
	private static String[] keywordsTEMP;
	/**
	 * Read from the certainKeywords XML attribute; setupAdInfo substitutes it wherever the keyword
	 * setting is "y" or "yes".
	 */
	private static String manifest_keywords;

	private static final boolean TEST_ROGUE_JS = false;

	/**
	 * Parses a "WxH" size string; a string without an "x" or with non-numeric parts throws from
	 * the constructor.
	 */
	private static class My_TapJoyAdSize {
		String s;
		int w, h;

		public My_TapJoyAdSize(String s) {
			String[] a = s.split("x");
			this.s = s;
			w = Integer.parseInt(a[0]);
			h = Integer.parseInt(a[1]);
		}
	}
	/**
	 * Ordered from widest to narrowest so calculateAdSizeTapjoy returns the largest size that
	 * fits.
	 */
	private static My_TapJoyAdSize[] allTapJoySizes = new My_TapJoyAdSize[] {new My_TapJoyAdSize("768x90"), new My_TapJoyAdSize("640x100"), new My_TapJoyAdSize("320x50")};

	com.google.ads.AdView adMobAdView;
	MMAdView millenialAdView;
	GSMobileBannerAdView greystripeAdView;
	GSLeaderboardAdView greystripeLeaderBoardAdView;
	View greystripeView;
	InneractiveAd inneractiveView;
	MoPubView moPubView;
	InneractiveAd oldInneractiveView; //Old versions of Inneractive Ads leaved around even after they have been replaced with newer ones.  Thus we explicitly have to kill them
	AdHubView samsungView;
	AdHubView oldSamsungView; //Old versions of Samsung Ads leaved around even after they have been replaced with newer ones.  Thus we explicitly have to kill them
	View tapJoyView;
	WebView webView;

	/**
	 * Countdown in tikTak calls; it starts at 0 so the first showAds runs a full restartAds
	 * immediately.
	 */
	int timeLeftBeforeRefresh = 0;
	/**
	 * Code of the network most recently started; the success and failure handlers ignore callbacks
	 * carrying another code, so a late answer from an earlier network cannot change the display or
	 * trigger a retry.
	 */
	String networkRequestInProgress = "";
	/**
	 * When true, loadAdIntoGenericAdView uses HOUSE_AD_URL even if fallbackUrl is set; handleHtml
	 * clears it after a successful generic page.
	 */
	boolean doHouseAdForOpenAlloc = false;
	/**
	 * Instance lock for child-index bookkeeping and display switching.
	 */
	final Object SYNCH = new Object();
	/**
	 * Child positions of each network view inside this ViewAnimator; -10 means not attached, and
	 * because it is below every real position removeView never shifts it.
	 */
	int mobclixIndex = -10, internalIndex = -10, 
		adMobIndex = -10, millennialIndex = -10, greystripeIndex = -10, 
		applovinIndex = -10, tapjoyIndex = -10, moPubIndex = -10, inneractiveIndex = -10, oldInneractiveIndex = -10
		, samsungIndex = -10, oldSamsungIndex = -10;

	/**
	 * Index of the child currently displayed, -1 before the first success; removeView shifts it
	 * with the other indices.
	 */
	int nowShowing = -1;
	/**
	 * Field initialisers run before the constructor body, so these start from the previous
	 * instance's WIDTH and HEIGHT and are then overwritten with the new placement.
	 */
	private int width = WIDTH, height = HEIGHT;
	
	/**
	 * Selects leaderboard ad unit IDs, the Greystripe leaderboard view and the 728x90 Inneractive
	 * size.
	 */
	boolean isLeaderboard = false;
	/**
	 * URL from the fallbackUrl XML attribute; when null the generic view loads HOUSE_AD_URL.
	 */
	private String fallbackUrl = null;
	/**
	 * Set by pauseAds and cleared by restartAds; onPause does nothing while it is set and onResume
	 * restarts ads only when it is set.
	 */
	private boolean paused = false;
	/**
	 * Lets only the first received-or-failed Inneractive callback after doInneractive resets it
	 * take effect.
	 */
	boolean hasAlreadyRegisteredInneractiveImpression = false;
	/**
	 * Last generic page judged valid; handleHtml reloads it when a later page is short but not an
	 * error page.
	 */
	String rememberedHTML = null;
	AdEventListener listener;
	/**
	 * pausedAdMobOnly keeps AD_MOB out of the draw while its view would not fit; isAdFetchFailed
	 * makes tikTak count down twice per call; considerAdLoadFailed stays true until the first
	 * successful load.
	 */
	boolean pausedAdMobOnly = false, isAdFetchFailed = false, considerAdLoadFailed = true;
	/**
	 * Placement size in dp, defaulting to the 320x50 banner when neither larger size fits.
	 */
	int placementWidth = BANNER_AD_WIDTH, placementHeight = BANNER_AD_HEIGHT;
	String tapjoyId, millennialIdBanner, millennialIdLeaderboard, mopubIdBanner, mopubIdLeaderboard, pubId;
	/**
	 * Value cut from the last clicked generic ad URL; saved under "latestOI" and restored on
	 * construction.
	 */
	static String latestOfferInstalled;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Without a WebViewDatabase the view marks a permanent failure and skips all setup,
		// leaving network IDs unset and no child views.
		if(WebViewDatabase.getInstance(context) == null) {
			permanentFailure = true;
		}
		else {
			// Sizes are tried widest first: 728dp gives the 728x90 leaderboard, else 480dp gives
			// 480x60, else the 320x50 defaults stay.
			if(canFit(IAB_LEADERBOARD_WIDTH)) {
				placementWidth = IAB_LEADERBOARD_WIDTH;
				placementHeight = IAB_LEADERBOARD_HEIGHT;
				isLeaderboard = true;
			}
			else if(canFit(MED_BANNER_WIDTH)) {
				placementWidth = MED_BANNER_WIDTH;
				placementHeight = MED_BANNER_HEIGHT;
			}

			// Also updates the statics, which cap later setAvailableSize calls for every instance.
			width = WIDTH = placementWidth;
			height = HEIGHT = placementHeight;

			// Saved configuration must be loaded before setupAdInfo parses it.
			restoreState();

			// Fills the density cache before getAdWidth and getAdHeight are used.
			getDensity();

			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.adRelatedAttributes);			

			// manifest_keywords has to be set before setupAdInfo, which copies it into the
			// keywords array.
			fallbackUrl = ta.getString(R.styleable.adRelatedAttributes_fallbackUrl);
			manifest_keywords = ta.getString(R.styleable.adRelatedAttributes_certainKeywords);
			ta.recycle();

			setupAdInfo();

			// On the oldest platforms the generic WebView is built at once and no network IDs are
			// read; otherwise IDs come from string resources and network views are created lazily
			// by their do* methods.
			if (VersionSpecificFunctionFacade.isBeforeCupcake_AKA_1_5()) {
				webView = new WebView(context, attrs);
				doGenericAdView();
			}
			else {
				Resources r = context.getResources();
				tapjoyId = r.getString(R.string.app_id_tapjoy);
				millennialIdBanner = r.getString(R.string.app_id_millennial_banner);
				millennialIdLeaderboard = r.getString(R.string.app_id_millennial_leaderboard);
				mopubIdBanner = r.getString(R.string.app_id_mopub_banner);
				mopubIdLeaderboard = r.getString(R.string.app_id_mopub_leaderboard);
				pubId = r.getString(R.string.app_id_admob_banner);
			}
		}
	}

	public void setAdViewListener(AdEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Leaderboard placements request 728x90; otherwise 468x60 when 468dp fits the short screen
	 * side, else 320x50, so a 480x60 placement asks Inneractive for 468x60.
	 */
	void calculateAdSizeInneractive(Hashtable<InneractiveAd.IaOptionalParams, String> ht) {
		if(isLeaderboard) {
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdHeight, String.valueOf(IAB_LEADERBOARD_HEIGHT));
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdWidth, String.valueOf(IAB_LEADERBOARD_WIDTH));
		}
		else if(canFit(468)) {
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdHeight, "60");
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdWidth, "468");
		}
		else {
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdHeight, String.valueOf(BANNER_AD_HEIGHT));
			ht.put(InneractiveAd.IaOptionalParams.Key_RequiredAdWidth, String.valueOf(BANNER_AD_WIDTH));
		}
	}

	/**
	 * Returns the first size whose width fits the screen and whose height fits the placement; for
	 * a 480x60 placement the 90-high leaderboard is skipped and the 468x60 IAB_BANNER is chosen if
	 * 468dp fits, and null results when nothing fits.
	 */
	AdSize calculateAdSizeAdMob() {
		AdSize[] sizes = new AdSize[] {AdSize.IAB_LEADERBOARD, AdSize.IAB_BANNER, AdSize.BANNER};
		for(int i=0; i<sizes.length; ++i) {
			if(canFit(sizes[i].getWidth()) && sizes[i].getHeight() <= placementHeight) {
				return sizes[i];
			}
		}

		return null;
	}

	/**
	 * Same test as the AdMob version, but when no size qualifies it returns 320x50; a 480x60
	 * placement rejects the 90- and 100-high sizes and ends at 320x50.
	 */
	com.sec.android.ad.info.AdSize calculateAdSizeSamsung() {
		com.sec.android.ad.info.AdSize[] sizes = new com.sec.android.ad.info.AdSize[] {com.sec.android.ad.info.AdSize.TABLET_728x90, com.sec.android.ad.info.AdSize.BANNER_640x100, com.sec.android.ad.info.AdSize.BANNER_320x50};
		for(int i=0; i<sizes.length; ++i) {
			if(canFit(sizes[i].getWidth()) && sizes[i].getHeight() <= placementHeight) {
				return sizes[i];
			}
		}

		return com.sec.android.ad.info.AdSize.BANNER_320x50;
	}

	/**
	 * Requires only 91% of a size's width to fit, using integer maths: 768 needs 698dp, 640 needs
	 * 582dp and 320 needs 291dp; "320x50" is returned when none fits.
	 */
	String calculateAdSizeTapjoy() {

		for(int i=0; i < allTapJoySizes.length; ++i) {
			if(canFit(allTapJoySizes[i].w * 91 / 100)) {
				return allTapJoySizes[i].s;
			}
		}
		return "320x50";
	}

	/**
	 * Returns false at once on platforms the facade rejects so restartAds drops AD_MOB; otherwise
	 * it posts the work to the UI thread and returns true, leaving the outcome to
	 * MyAdmobAdViewListener.
	 */
	final boolean doAdMobAdView() {
		if(VersionSpecificFunctionFacade.isBeforeCupcake_AKA_1_5()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				if(AdView.this.adMobAdView == null) {
					AdSize adSize = calculateAdSizeAdMob();

					// No size fits this screen, so the failure is reported under AD_MOB and the
					// draw moves to another network.
					if(adSize == null) {
						AdView.this.processFailedAdLoad(-1, null, false, "none given", false, AD_MOB);
						return;
					}

					AdView.this.adMobAdView = new com.google.ads.AdView((Activity)getContext(), adSize, AdView.this.pubId);
					AdView.this.adMobAdView.setAdListener(new MyAdmobAdViewListener());

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					// The view is appended at the end and recorded by its position; the addView
					// override keeps it invisible until a success.
					AdView.this.adMobIndex = getChildCount();
					AdView.this.addView(adMobAdView, adMobIndex, params);
				}

				// Keywords are split on commas; an empty keyword string gives a set with one empty
				// string.
				HashSet<String> kwrds = new HashSet<String>();
				kwrds.addAll(Arrays.asList(getKeywordsFor(AD_MOB).split(",")));

				AdRequest r = new AdRequest();
				r.setKeywords(kwrds);

				try {
					AdView.this.adMobAdView.loadAd(r);
				}
				catch (Throwable t) {
					// A throwing load detaches and destroys the view and resets its index, so the
					// next AD_MOB draw builds a new one; no failure is reported, so rotation
					// resumes when the countdown next runs out.
					try {
						AdView.this.removeView(adMobAdView, adMobIndex);
						adMobAdView.destroy();
					}
					catch(Throwable tt) {
						ExceptionHandler.submitInternalErrorReport(tt);
					}
					AdView.this.adMobIndex = -10;
					AdView.this.adMobAdView = null;
					ExceptionHandler.submitInternalErrorReport(t);
				}
			}
		});

		return true;
	}

	/**
	 * Returns false on platforms the facade rejects; otherwise builds a fresh AdHubView on each
	 * request on the UI thread and keeps the previous one attached until the new one answers.
	 */
	private boolean doSamsung() {
		if(VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				//Remember the previous ad and only remove it after the new ad has replaced it
				if(AdView.this.samsungView != null) {
					// The current view is stopped and kept as the old view; an older one still
					// attached is removed first, so at most two Samsung views exist.
					AdView.this.samsungView.stopAd();
					if(oldSamsungView != null && oldSamsungIndex >= 0) {
						removeView(oldSamsungView, oldSamsungIndex);
					}
					oldSamsungView = AdView.this.samsungView;
					oldSamsungIndex = AdView.this.samsungIndex;
				}

				com.sec.android.ad.info.AdSize adSize = calculateAdSizeSamsung();

				if(adSize == null) {
					log("Unsupported Samsung ad size: " + placementWidth + "x" + placementHeight);
					processFailedAdLoad(-1, null, false, "none given", false, SAMSUNG);
				}
				else {
					try {
						samsungView = new AdHubView(getContext(), "YOUR_SAMSUNG_ADHUB_ID", adSize);
						samsungView.setRefreshRate(36000000);
						samsungView.setListener(new SamsungAdHubAdListener());
					}
					catch (Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
						return;
					}

					// Targeting interests come from the network's keywords; a failure here is
					// reported but the ad still loads.
					try {
						UserProfile up = new UserProfile();
						up.setInterests(Arrays.asList(getKeywordsFor(SAMSUNG).split(",")));
						samsungView.setUserProfile(up);
					}
					catch (Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
					}

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

					samsungIndex = getChildCount();
					addView(samsungView, samsungIndex, params);

					// If startAd throws, the new view is detached and cleared so the next SAMSUNG
					// draw starts over.
					try {
						samsungView.startAd();
					}
					catch (Throwable t) {
						try {
							removeView(samsungView, samsungIndex);
						}
						catch(Throwable tt) {
							ExceptionHandler.submitInternalErrorReport(tt);
						}
						samsungIndex = -10;
						samsungView = null;
						ExceptionHandler.submitInternalErrorReport(t);
					}
				}
			}
		});

		return true;
	}

	/**
	 * Tapjoy delivers a ready view to MyTapJoyListener, which attaches it; this method only
	 * configures the shared TapjoyConnect and asks for a display ad.
	 */
	private boolean doTapJoy() {
		if(VersionSpecificFunctionFacade.isBEFORE_ECLAIR_AKA_2_0()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					String adSize = calculateAdSizeTapjoy();

					if(adSize == null) {
						log("Unsupported Tapjoy ad size: " + placementWidth + "x" + placementHeight);
						processFailedAdLoad(-1, null, false, "none given", false, TAPJOY);
					}
					else {
						TapjoyConnect cn = TapjoyConnect.getTapjoyConnectInstance();
						MyTapJoyListener tl = new MyTapJoyListener();
						// Auto refresh is turned off so that rotation timing stays with tikTak; a
						// missing instance goes straight to the listener's failure path.
						if(cn != null) {		
							cn.enableDisplayAdAutoRefresh(false);
							cn.setDisplayAdSize(adSize);
							cn.getDisplayAdWithCurrencyID((Activity)getContext(), AdView.this.tapjoyId, tl );
						}
						else {
							tl.getDisplayAdResponseFailed("unable to get TapjoyConnect instance");
						}
					}

				}
				catch (Throwable t) {
					// On any exception a Tapjoy view already attached is removed and its index
					// reset before reporting.
					if(AdView.this.tapjoyIndex != -10 && AdView.this.tapJoyView != null) {
						try {
							removeView(tapJoyView, tapjoyIndex);
						}
						catch(Throwable tt) {
							ExceptionHandler.submitInternalErrorReport(tt);
						}
						AdView.this.tapjoyIndex = -10;
						AdView.this.tapJoyView = null;
					}
					ExceptionHandler.submitInternalErrorReport(t);
				}
			}
		});

		return true;
	}

	/**
	 * Creates the Millennial view once on the UI thread and then calls getAd on it for every
	 * request; returns false on platforms the facade rejects.
	 */
	final boolean doMillennialAdView() {
		if(VersionSpecificFunctionFacade.isBEFORE_GINGERBREAD_MR1_AKA_2_3_3()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				if(AdView.this.millenialAdView == null) {
					try {
						MMRequest mmR = new MMRequest();
						mmR.setKeywords(getKeywordsFor(MILLENNIAL));

						AdView.this.millenialAdView = new MMAdView(AdView.this.getContext());
						AdView.this.millenialAdView.setApid(AdView.this.isLeaderboard ? AdView.this.millennialIdLeaderboard : AdView.this.millennialIdBanner);
						AdView.this.millenialAdView.setMMRequest(mmR);
						// Uses this view's current size, which is 0 before the first layout pass.
						AdView.this.millenialAdView.setWidth(getWidth());
						AdView.this.millenialAdView.setHeight(getHeight());
					}
					catch (Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
						return;
					}
					AdView.this.millenialAdView.setId(MMSDK.getDefaultAdId());

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					AdView.this.millennialIndex = getChildCount();
					AdView.this.addView(millenialAdView, millennialIndex, params);
					AdView.this.millenialAdView.setListener(new MyMillennialAdViewListener());
				}

				try {
					// A throwing request removes the view and clears it so the next MILLENNIAL
					// draw builds a new one.
					AdView.this.millenialAdView.getAd();
				}
				catch (Throwable t) {
					try {
						removeView(millenialAdView, millennialIndex);
					}
					catch(Throwable tt) {
						ExceptionHandler.submitInternalErrorReport(tt);
					}
					AdView.this.millennialIndex = -10;
					AdView.this.millenialAdView = null;
					ExceptionHandler.submitInternalErrorReport(t);
				}
			}
		});

		return true;
	}

	/**
	 * Keeps separate banner and leaderboard views but one shared index and the greystripeView
	 * alias, both pointing at whichever matches isLeaderboard.
	 */
	final boolean doGreystripeAdView() {
		if(VersionSpecificFunctionFacade.isBefore_ECLAIR_MR1_AKA_2_1()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				// Only a newly created view needs attaching; an existing one is just refreshed.
				boolean needToAddToView = false;
				if(!AdView.this.isLeaderboard && AdView.this.greystripeAdView == null) {
					try {
						greystripeView = AdView.this.greystripeAdView = new GSMobileBannerAdView(AdView.this.getContext());
					}
					catch (Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
						return;
					}
					needToAddToView = true;
					AdView.this.greystripeAdView.addListener(new MyGreystripeAdViewListener());
				}
				else if(AdView.this.isLeaderboard && AdView.this.greystripeLeaderBoardAdView == null) {
					try {
						greystripeView = AdView.this.greystripeLeaderBoardAdView = new GSLeaderboardAdView(AdView.this.getContext());
					}
					catch (Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
						return;
					}
					needToAddToView = true;
					AdView.this.greystripeLeaderBoardAdView.addListener(new MyGreystripeAdViewListener());
				}

				if(needToAddToView) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					greystripeIndex = getChildCount();
					AdView.this.addView(AdView.this.greystripeView, greystripeIndex, params);
				}

				// refresh requests a new ad on the view matching the placement; if it throws, the
				// view and both typed references are cleared.
				try {
					if(AdView.this.isLeaderboard) 
						AdView.this.greystripeLeaderBoardAdView.refresh();
					else AdView.this.greystripeAdView.refresh();
				}
				catch (Throwable t) {
					try {
						removeView(AdView.this.greystripeView, AdView.this.greystripeIndex);
					}
					catch(Throwable tt) {
						ExceptionHandler.submitInternalErrorReport(tt);
					}
					AdView.this.greystripeIndex = -10;
					AdView.this.greystripeView = null;
					AdView.this.greystripeLeaderBoardAdView = null;
					AdView.this.greystripeAdView = null;
					ExceptionHandler.submitInternalErrorReport(t);
				}
			}
		});

		return true;
	}

	public class MyGreystripeAdViewListener implements GSAdListener {
		public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
			processFailedAdLoad(AdView.this.greystripeIndex, AdView.this.greystripeView, false, errorCode.toString(), false, GREYSTRIPE);
		}

		public void onFetchedAd(GSAd ad) {
			synchronized(AdView.this.SYNCH) {
				// A fetched ad that is not the one showing stays hidden; processSuccesfulAdLoad
				// makes it visible only if GREYSTRIPE is still the request in progress.
				if(AdView.this.greystripeView != null) {
					if(nowShowing != greystripeIndex)
						AdView.this.greystripeView.setVisibility(INVISIBLE);
					processSuccesfulAdLoad(greystripeIndex, AdView.this.greystripeView, GREYSTRIPE);
				}
			}
		}
		public void onAdExpansion(GSAd ad) {}
		public void onAdDismissal(GSAd ad) {}
		public void onAdCollapse(GSAd ad) {}

		/**
		 * Lowers the countdown so a new ad follows shortly after a click; a countdown already at
		 * or below three is left alone.
		 */
		public void onAdClickthrough(GSAd ad) {
			if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
				timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;
		}
	}

	public class MyMoPubAdViewListener implements MoPubView.BannerAdListener {
		public void onBannerLoaded(MoPubView banner) {
			synchronized(AdView.this.SYNCH) {
				// The null check skips callbacks arriving after killAds has released the view.
				if(moPubView != null) {
					processSuccesfulAdLoad(moPubIndex, AdView.this.moPubView, MOPUB);
				}
			}
		}

		public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
			// A null error code is reported as "none given".
			processFailedAdLoad(moPubIndex, AdView.this.moPubView, false, errorCode == null ? "none given" : errorCode.toString(), false, MOPUB);
		}

		public void onBannerClicked(MoPubView banner) {
			if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
				timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;
		}

		public void onBannerExpanded(MoPubView banner) {
		}

		public void onBannerCollapsed(MoPubView banner) {
		}
	}

	public class MyInneractiveAdViewListener implements InneractiveAdListener {
		public void onIaAdReceived() {
			// The flag is set before anything else so that a second callback for the same request
			// does nothing.
			if(!hasAlreadyRegisteredInneractiveImpression) {
				hasAlreadyRegisteredInneractiveImpression = true;
				synchronized(AdView.this.SYNCH) {
					if(inneractiveView != null) {
						//Since we get the impression after ad has been shown, go remove old ad immediately
						if(oldInneractiveView != null) {
							oldInneractiveView.cleanUp();
							removeView(oldInneractiveView, oldInneractiveIndex);
							oldInneractiveView = null;
							oldInneractiveIndex = -10;
						}

						// Starting with cc at the child count, --cc visits children from last to
						// first and makes each visible; getChildAt(-1) returns null and ends the
						// loop, even when there are no children.
						View c = null;
						int cc = inneractiveView.getChildCount();
						while((c = inneractiveView.getChildAt(--cc)) != null) {
							c.setVisibility(View.VISIBLE);
						}
						processSuccesfulAdLoad(inneractiveIndex, inneractiveView, INNERACTIVE);
					}
				}
			}
		}
		public void onIaAdFailed() {
			if(!hasAlreadyRegisteredInneractiveImpression) {
				hasAlreadyRegisteredInneractiveImpression = true;
				if(oldInneractiveView != null) {
					//Since we get the impression after ad has been reported to have not been shown, go remove old ad immediately
					Activity act = (Activity)AdView.this.getContext();
					act.runOnUiThread(new Runnable() {
						public void run() {
							oldInneractiveView.cleanUp();
							removeView(oldInneractiveView, oldInneractiveIndex);
							oldInneractiveView = null;
							oldInneractiveIndex = -10;
						}
					});
				}

				if(inneractiveView != null) {
					//Since we get the impression after ad has been reported to have not been shown, go remove current ad immediately
					Activity act = (Activity)AdView.this.getContext();
					act.runOnUiThread(new Runnable() {
						public void run() {
							inneractiveView.cleanUp();
							removeView(inneractiveView, inneractiveIndex);
							inneractiveView = null;
							inneractiveIndex = -10;
						}
					});
					// Reports with index -1 because the view's removal is already queued on the UI
					// thread.
					processFailedAdLoad(-1, inneractiveView, false, "none given", false, INNERACTIVE);
				}
			}
		}
		public void onIaAdClicked() {
			if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
				timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;
		}
		/**
		 * Inneractive's default ad is handled exactly like a failed request.
		 */
		public void onIaDefaultAdReceived() {
			onIaAdFailed();
		}
		public void onIaAdExpand() {}
		public void onIaAdResize() {}
		public void onIaAdExpandClosed() {}
		public void onIaAdResizeClosed() {}
		public void onIaDismissScreen() {}
	}
	
	final class SamsungAdHubAdListener implements AdNotificationListener {
		public void onAdReceived(AdHubView adHubView) {
			// Callbacks from the old view or any view other than the current one are ignored.
			if(adHubView == oldSamsungView || adHubView != samsungView) return;

			synchronized(AdView.this.SYNCH) {
				if(samsungView != null) {					
				    if(oldSamsungView != null) {
				    	oldSamsungView.stopAd();
				    	removeView(oldSamsungView, oldSamsungIndex);
						oldSamsungView = null;
						oldSamsungIndex = -10;
				    }
    				
				    // After a success the view is stopped so it does not fetch again by itself;
				    // the next request comes from the rotation.
				    processSuccesfulAdLoad(samsungIndex, samsungView, SAMSUNG);
				    samsungView.stopAd();
				}
			}
		}
		
		public void onAdFailed(AdHubView adHubView, Exception exception) {
			if(adHubView == oldSamsungView || adHubView != samsungView) return;

			if(oldSamsungView != null) {
				oldSamsungView.stopAd();
				removeView(oldSamsungView, oldSamsungIndex);
				oldSamsungView = null;
				oldSamsungIndex = -10;
			}

			if(samsungView != null) {	    			
    			// The index is captured before it is reset to -10 so the failure report still
    			// carries the removed position.
    			int oldId = samsungIndex;
    			
				samsungView.stopAd();
				removeView(samsungView, samsungIndex);
				samsungView = null;
				samsungIndex = -10;
				
				processFailedAdLoad(oldId, samsungView, false, exception.getMessage(), false, SAMSUNG);
			}
		}
	}

	public class MyTapJoyListener implements TapjoyDisplayAdNotifier {
		public void getDisplayAdResponse(View view) {
			// Scales the delivered view to this view's measured size before attaching it.
			int desired_width = getMeasuredWidth(), desired_height = getMeasuredHeight();
			scaleDisplayAd(view, desired_width, desired_height);

			// The first view is appended; a different view replaces the previous one at a new
			// position at the end; the same view again is neither removed nor re-added.
			if(tapjoyIndex == -10) {
				tapJoyView = view;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				tapjoyIndex = getChildCount();
				addView(tapJoyView, tapjoyIndex, params);
			}
			else if(tapJoyView != view) {
				removeView(tapJoyView, tapjoyIndex);
				tapJoyView = view;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				tapjoyIndex =getChildCount();
				addView(tapJoyView, tapjoyIndex, params);
			}

			processSuccesfulAdLoad(tapjoyIndex, tapJoyView, TAPJOY);
		}

		public void getDisplayAdResponseFailed(String reason) {
			processFailedAdLoad(tapjoyIndex, tapJoyView, false, reason, false, TAPJOY);
		}
	}

	public class MyAdmobAdViewListener implements AdListener {
		public void onReceiveAd(Ad ad) {
			synchronized(AdView.this.SYNCH) {
				// A load that finishes while AdMob is paused for not fitting is not displayed.
				if(!pausedAdMobOnly && AdView.this.adMobAdView != null) {
					processSuccesfulAdLoad(adMobIndex, AdView.this.adMobAdView, AD_MOB);
				}
			}
		}
		public void onFailedToReceiveAd(Ad adView, com.google.ads.AdRequest.ErrorCode error) {
			processFailedAdLoad(adMobIndex, AdView.this.adMobAdView, false, error == null ? "NULL" : error.name(), false, AD_MOB);
		}
		public void onPresentScreen(Ad adView) {
			if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
				timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;
		}
		public void onDismissScreen(Ad adView) {}
		public void onLeaveApplication(Ad adView) {}
	}

	public class MyMillennialAdViewListener implements RequestListener {
		public void requestCompleted(MMAd ad) {
			synchronized(AdView.this.SYNCH) {
				if(AdView.this.millenialAdView != null) {
					processSuccesfulAdLoad(millennialIndex, AdView.this.millenialAdView, MILLENNIAL);
				}
			}
		}

		public void requestFailed(MMAd ad, MMException exception) {
			processFailedAdLoad(millennialIndex, AdView.this.millenialAdView, false, exception != null ? exception.getMessage() : "none given", false, MILLENNIAL);
		}

		public void MMAdOverlayLaunched(MMAd ad) {
			if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
				timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;
		}

		public void MMAdOverlayClosed(MMAd ad) {
		}
		public void MMAdRequestIsCaching(MMAd ad) {
		}
		public void onSingleTap(MMAd ad) {
		}
	};

	/**
	 * Configures the fallback WebView and its page check: when a page finishes, injected script
	 * passes the page HTML through a prompt, onJsPrompt hands it to handleHtml, and that decides
	 * success or failure.
	 */
	final void doGenericAdView() {
		int scale = (int) (100 * getDensity());
		// Initial scale is density as a percentage; density 1.5 gives 150.
		webView.setInitialScale(scale);
		webView.clearCache(true);
		webView.setBackgroundColor(0);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVisibility(INVISIBLE);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		class MyJavaScriptInterface {
			public void handleHtml(String html) 
			{
				synchronized(AdView.this.SYNCH) {
					if(html != null && html.length() >= 128 && !html.contains("page not available") && !html.contains("android-weberror.png")) { //Pages that are too short are treated as error pages
						//success
						doHouseAdForOpenAlloc = false;
						rememberedHTML = html;
						if(AdView.this.webView != null)
							processSuccesfulAdLoad(internalIndex, AdView.this.webView, GENERIC); 
					}
					else if(rememberedHTML != null && html != null && !html.contains("page not available") && !html.contains("android-weberror.png")) {
						AdView.this.webView.loadData(rememberedHTML, "text/html", "utf-8");
					}
					else {processFailedAdLoad(internalIndex, AdView.this.webView, false, "none given", true, GENERIC); }
				}
			}
		}

		final MyJavaScriptInterface htmlOut = new MyJavaScriptInterface();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only the HTML_OUT prompt is handled; others are cancelled, and returning true
				// stops the WebView from showing its own prompt dialog.
				if("HTML_OUT".equals(message)) {
					htmlOut.handleHtml(defaultValue);
					result.confirm();
				}
				else {
					result.cancel();
				}
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				synchronized(AdView.this.SYNCH) {					
					AdView.this.webView.loadUrl("javascript:prompt('HTML_OUT', document.getElementsByTagName('html')[0].innerHTML);");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				processFailedAdLoad(internalIndex, AdView.this.webView, false, "url: " + failingUrl + ", desc: " + description + " [error code: " + errorCode + "]", true, GENERIC);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Cuts the tracking parameter off the URL: "p?a=1&valterix_app_id=42" stores "42"
				// and opens "p?a=1".
				int i = url.indexOf("&valterix_app_id=");
				if(i != -1) {
					latestOfferInstalled = url.substring(i + "&valterix_app_id=".length());
					url = url.substring(0, i);
				}

				// Links open in an external browsable activity; returning true keeps the ad
				// WebView from navigating itself.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				VersionSpecificFunctionFacade.setIntentFlag_FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET(intent);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				AdView.this.getContext().startActivity(intent);

				if(timeLeftBeforeRefresh > REFRESH_SECONDS_AFTER_CLICK)
					timeLeftBeforeRefresh = REFRESH_SECONDS_AFTER_CLICK;

				return true;
			}
		});

		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Appended last and hidden by addView until handleHtml reports success.
		internalIndex = getChildCount();
		addView(webView, internalIndex, params1);
	}

	/**
	 * Ignores non-positive sizes and caps each side at the placement size; with a 320x50
	 * placement, setAvailableSize(400, 40) yields 320x40 and returns true only because the size
	 * changed and resize ran.
	 */
	public boolean setAvailableSize(int w, int h) {
		boolean result = false;
		if(w > 0 && h > 0) {
			int oldWidth = width, oldHeight = height;

			if(w > WIDTH) width = WIDTH;
			else width = w;

			if(h > HEIGHT) height = HEIGHT;
			else height = h;

			if(oldWidth != width || oldHeight != height) {
				resize(getAdWidth(), getAdHeight());
				result = true;
			}
		}

		return result;
	}

	/**
	 * Width is multiplied by density only above 1, height always; at density 0.75 a 320x50 size
	 * becomes 320x37.
	 */
	public int getAdWidth() {
		return (density <= 1 ? width : (int)(width * density));
	}

	public int getAdHeight() {
		return (int)(height * density);
	}

	/**
	 * Reads density once for the process; when the context is not an Activity or the window lookup
	 * throws, the resources' metrics are used and the error reported.
	 */
	private float getDensity() {
		if(AdView.density < 0) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				AdView.density = metrics.density;
			}
			catch(Throwable t) {
				AdView.density = getContext().getResources().getDisplayMetrics().density;
				ExceptionHandler.submitInternalErrorReport(t);
			}
		}
		return AdView.density;
	}

	/**
	 * Sets the same pixel size on this view and on every child, then requests a new layout.
	 */
	private void resize(int w, int h) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = w;
			layoutParams.height = h;
			setLayoutParams(layoutParams);
		}

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			layoutParams = v.getLayoutParams();
			layoutParams.width = w;
			layoutParams.height = h;
			v.setLayoutParams(layoutParams);
		}

		requestLayout();
	}

	/**
	 * Any exception from restartAds resets the height to the placement height and moves to the
	 * generic fallback, notifying failure only if that cannot be scheduled.
	 */
	final void showAds() {
		resize(getAdWidth(), getAdHeight());

		try {
			restartAds(false);
		}
		catch(Exception e) {
			height = HEIGHT;
			ExceptionHandler.submitInternalErrorReport(e);
			boolean willTryGeneric = fallbackToGeneric();
			if(!willTryGeneric) notifyListenerOfFailure();
		}
	}

	/**
	 * Each call is one countdown step, two while the last fetch failed, so with refreshSeconds 90
	 * a refresh comes after 90 calls normally and 45 after a failure.
	 */
	public void tikTak() {
		if(!permanentFailure) {
			if(isAdFetchFailed) 
				--timeLeftBeforeRefresh;

			--timeLeftBeforeRefresh;
			synchronized(AD_INFO_GETTER_SYNCH) {
				// The lock is held only while posting; showAds itself runs later on the UI thread.
				if(refreshSeconds > 0 && timeLeftBeforeRefresh <= 0) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						public void run() { showAds(); }
					});
				}
			}
		}
	}

	public void onCreate() {
		if(permanentFailure) {
			notifyListenerOfFailure();
		}
		else {
			synchronized(AD_INFO_GETTER_SYNCH) {
				showAds();
			}
		}
	}

	/**
	 * Stops network traffic, saves the configuration and pauses timers of every WebView in the
	 * subtree; errors from the WebView pause are ignored.
	 */
	public void onPause() {
		if(!permanentFailure && !paused) {
			pauseAds();
			saveState();
			try {	
				pauseWebView(this);
			}
			catch(Exception e) {};
		}
	}

	/**
	 * Resizes on every resume but restarts ads only after a pause; restartAds clears paused first
	 * and, while the countdown has time left, returns without a new request.
	 */
	public void onResume() {
		if(permanentFailure) {
			notifyListenerOfFailure();
		}
		else {
			resize(getAdWidth(), getAdHeight());
			if(paused) {
				try {
					resumeWebView(this);
				}
				catch(Exception e) {}
				synchronized(AD_INFO_GETTER_SYNCH) {
					showAds();
				}
			}
		}
	}

	public void onDestroy() {
		if(!permanentFailure) {			
			killAds();
		}
	}

	/**
	 * Returns true once the work is posted, not when the page loads; setting
	 * networkRequestInProgress to GENERIC inside the posted work makes callbacks from earlier
	 * networks be ignored from then on.
	 */
	private boolean fallbackToGeneric() {
		boolean willTryGeneric = false;
		try {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if(AdView.this.webView == null) {
						AdView.this.webView = new WebView(getContext());
						doGenericAdView();
					}
					loadAdIntoGenericAdView();
					networkRequestInProgress = GENERIC;
				}
			});
			willTryGeneric = true;
		}
		catch (Throwable t) {
			ExceptionHandler.submitInternalErrorReport(t);
		}
		return willTryGeneric;
	}

	/**
	 * Draws one network by weight and starts it, repeating while the chosen network cannot start;
	 * becauseOfFailure skips the countdown check and keeps the already reduced working copies.
	 */
	private void restartAds(boolean becauseOfFailure) {
		paused = false;
		if (!becauseOfFailure && timeLeftBeforeRefresh > 0)
			return;

		double totalPercent = 0;
		int len = networksToRun.length;

		// Working weights are scaled to sum to 100: weights 30 and 10 become 75 and 25, and
		// all-zero weights over three networks become 33.33 each.
		if (!becauseOfFailure) {
			networksToRunTEMP = new String[len];
			keywordsTEMP = new String[len];
			percentagesDesiredTEMP = new double[len];

			System.arraycopy(networksToRun, 0, networksToRunTEMP, 0, len);
			System.arraycopy(keywords, 0, keywordsTEMP, 0, len);
			System.arraycopy(percentagesDesired, 0, percentagesDesiredTEMP, 0, len);

			for (int i = 0; i < len; ++i) {
				totalPercent += percentagesDesired[i];
			}

			for (int i = 0; i < len; ++i) {
				if (totalPercent == 0)
					percentagesDesiredTEMP[i] = 100.0 / len;
				else
					percentagesDesiredTEMP[i] = percentagesDesired[i]
							/ totalPercent * 100;
			}
		}

		// Resetting the countdown at every attempt means a failure-driven retry also postpones the
		// next scheduled refresh.
		timeLeftBeforeRefresh = refreshSeconds;

		boolean doAgain = true;

		while (doAgain) {
			Thread.yield();

			len = networksToRunTEMP.length;
			totalPercent = 0.0;

			for (int i = 0; i < len; ++i)
				totalPercent += percentagesDesiredTEMP[i];

			// Remaining weights can sum below 1, for instance when only zero-weight networks are
			// left, so they are replaced by equal shares summing to 100.
			if (totalPercent == 0 || totalPercent < 1.0) {
				totalPercent = 100.0;
				for (int i = 0; i < len; ++i)
					percentagesDesiredTEMP[i] = totalPercent / len;
			}

			// The draw is an integer from 0 to the truncated total minus one; after a 75 share is
			// removed a total of 25 gives draws 0 to 24.
			double selection = RND.nextInt((int) totalPercent);

			totalPercent = 0;
			int i = 0;
			for (; i < len; ++i) {
				totalPercent += percentagesDesiredTEMP[i];
				// A skipped AD_MOB entry still adds its share, so a draw landing on it passes to
				// the next entry: with [am 50, mp 50] and draw 20 the walk lands on mp; with [mp
				// 50, am 50] and draw 70 the walk runs off the end.
				if (pausedAdMobOnly && AD_MOB.equals(networksToRunTEMP[i]))
					continue;
				if (totalPercent > selection)
					break;
			}

			int index;
			// Running off the end picks the last entry, stepping back one when that is AD_MOB; if
			// that leaves nothing the fallback takes over, and any other end case is sent as a
			// diagnostic built from all six arrays.
			if (i == len) {
				index = i - 1;
				if (AD_MOB.equals(networksToRunTEMP[index])) {
					--index;
					if (index < 0) {
						if(!fallbackToGeneric())
							notifyListenerOfFailure();
						
						return;
					}
				} else {
					String s = networksToRun == null ? "" :	arrayToString(networksToRun);
					String s1 = new StringBuilder(s)
							.append(", ")
							.append(keywords == null ? "" :	arrayToString(keywords))
							.append(", ")
							.append(percentagesDesired == null ? ""	: arrayToString(percentagesDesired))
							.append(" - ")
							.append(networksToRunTEMP == null ? ""	: arrayToString(networksToRunTEMP))
							.append(", ")
							.append(keywordsTEMP == null ? "" : arrayToString(keywordsTEMP))
							.append(", ")
							.append(percentagesDesiredTEMP == null ? ""	: arrayToString(percentagesDesiredTEMP)).toString();
					ExceptionHandler.submitInternalErrorReport(new Exception(s1));
				}
			} else
				index = i;

			// The code is recorded before starting the network so its listener callbacks match.
			String networkToTry = networksToRunTEMP[index];
			networkRequestInProgress = networkToTry;
			if(MOPUB.equals(networkToTry)) {
				doAgain = !doMoPubAdView();
			} 
			else if(GREYSTRIPE.equals(networkToTry)) {
				doAgain = !doGreystripeAdView();
			} else if(AD_MOB.equals(networkToTry)) {
				doAgain = !doAdMobAdView();
			} else if(MILLENNIAL.equals(networkToTry)) {
				doAgain = !doMillennialAdView();
			} else if(SAMSUNG.equals(networkToTry)) {
				doAgain = !doSamsung();
			} else if(INNERACTIVE.equals(networkToTry)) {
				doAgain = !doInneractive();
			} else if (TAPJOY.equals(networkToTry)) {
				doAgain = !doTapJoy();
			} 
			else {
				// An unrecognised code is treated like a network that cannot start and is removed.
				doAgain = true;
			}

			// A network that cannot start is removed from both the working copies and the master
			// list: working [mp, gs, am] with gs failing becomes [mp, am].
			if (doAgain) {

				// When the last working entry is removed, the generic fallback is tried, and
				// failure is reported only if it cannot be scheduled.
				if (--len == 0) {
					if(!fallbackToGeneric()) 
						notifyListenerOfFailure();
					
					return;
				}

				String[] n = new String[len];
				String[] k = new String[len];
				double[] pd = new double[len];

				System.arraycopy(networksToRunTEMP, 0, n, 0, index);
				System.arraycopy(networksToRunTEMP, index + 1, n, index,
						len - index);
				networksToRunTEMP = n;

				System.arraycopy(keywordsTEMP, 0, k, 0, index);
				System.arraycopy(keywordsTEMP, index + 1, k, index, len - index);
				keywordsTEMP = k;

				System.arraycopy(percentagesDesiredTEMP, 0, pd, 0, index);
				System.arraycopy(percentagesDesiredTEMP, index + 1, pd, index,
						len - index);
				percentagesDesiredTEMP = pd;

				// Now do the main store, which a failure reported by a listener may leave longer

				len = networksToRun.length - 1;
				// The loop bound len + 1 covers the whole current master list while searching for
				// the position to cut.
				for (i = 0; i < len + 1; ++i) {
					if (networksToRun[i].equals(networkToTry)) {
						index = i;
						break;
					}
				}

				n = new String[len];
				k = new String[len];
				pd = new double[len];

				System.arraycopy(networksToRun, 0, n, 0, index);
				System.arraycopy(networksToRun, index + 1, n, index, len
						- index);
				networksToRun = n;

				System.arraycopy(keywords, 0, k, 0, index);
				System.arraycopy(keywords, index + 1, k, index, len - index);
				keywords = k;

				System.arraycopy(percentagesDesired, 0, pd, 0, index);
				System.arraycopy(percentagesDesired, index + 1, pd, index, len
						- index);
				percentagesDesired = pd;
			}
		}
	}

	/**
	 * Builds base URL + "?app=" + app id, plus "&uid=" + Android ID when one exists; with app id 7
	 * the query is "?app=7&uid=<id>".
	 */
	final void loadAdIntoGenericAdView() {
		StringBuilder sb;

		// The house page is used when it is forced or when no fallbackUrl attribute was given.
		if (doHouseAdForOpenAlloc ||  fallbackUrl == null) {
			sb = new StringBuilder(HOUSE_AD_URL);
		} else {
			sb = new StringBuilder(fallbackUrl);
		}

		sb.append("?app=").append(urlParamAppId);
		String androidId = VersionSpecificFunctionFacade.getAndroidID(getContext());
		if(androidId != null) 
			sb.append("&uid=").append(androidId);

		if (webView != null) {
			Thread.yield();
			webView.loadUrl(sb.toString());
		}
	}

	/**
	 * Clears the cache of every WebView in this view's subtree, reporting rather than throwing any
	 * exception.
	 */
	public void clearCacheEtc() {
		try {
			clearCache(this);
		}
		catch (Exception e) {
			ExceptionHandler.submitInternalErrorReport(e);
		}
	}

	/**
	 * Traffic is stopped first, then each attached view is detached, its index reset and its SDK
	 * object released; all steps share one try, so a throw skips the steps after it.
	 */
	private void killAds() {
		pauseAds(); //Stop all network communication first

		try {
			if (tapJoyView != null) {
				removeView(tapJoyView, tapjoyIndex);
				tapjoyIndex = -10;
				tapJoyView = null;
			}
			if(samsungView != null) {
				removeView(samsungView, samsungIndex);
				samsungIndex = -10;
				samsungView.stopAd();
				samsungView = null;
			}
			if(inneractiveView != null) {
				removeView(inneractiveView, inneractiveIndex);
				inneractiveIndex = -10;
				inneractiveView.cleanUp();
				inneractiveView = null;
			}
			if (adMobAdView != null) {			
				removeView(adMobAdView, adMobIndex);
				adMobIndex = -10;
				adMobAdView.destroy();
				adMobAdView = null;
			}
			if(millenialAdView != null) {
				removeView(millenialAdView, millennialIndex);
				millennialIndex = -10;
				millenialAdView = null;
			}
			if(!isLeaderboard && greystripeAdView != null) {
				removeView(greystripeAdView, greystripeIndex);
				greystripeIndex = -10;
				greystripeView = null;
				greystripeAdView = null;
			}
			if(isLeaderboard && greystripeLeaderBoardAdView != null) {
				removeView(greystripeLeaderBoardAdView, greystripeIndex);
				greystripeIndex = -10;
				greystripeView = null;
				greystripeLeaderBoardAdView = null;
			}
			if(moPubView != null) {
				removeView(moPubView, moPubIndex);
				moPubIndex = -10;
				moPubView.destroy();
				moPubView = null;
			}
			if(webView != null) {
				removeView(webView, internalIndex);
				internalIndex = -10;
				webView.destroy();
				webView = null;
			}		
		}
		catch(Throwable t) {
			ExceptionHandler.submitInternalErrorReport(t);
		}
	}

	/**
	 * Marks the view paused and explicitly stops only the AdMob and Samsung views.
	 */
	private void pauseAds() {
		paused = true;
		try {
			if (adMobAdView != null) adMobAdView.stopLoading();
			if (samsungView != null) samsungView.stopAd();
		}
		catch(Throwable t) {ExceptionHandler.submitInternalErrorReport(t);}
	}

	/**
	 * Removes by view identity but shifts every tracked index at or above viewIndex down by one,
	 * mirroring how the children move; viewIndex must be the view's real position or the indices
	 * drift from the children.
	 */
	public void removeView(View view, int viewIndex) {
		synchronized(SYNCH) {
			if(tapjoyIndex >= viewIndex) --tapjoyIndex;
			if(samsungIndex >= viewIndex) --samsungIndex;
			if(inneractiveIndex >= viewIndex) --inneractiveIndex;
			if(moPubIndex >= viewIndex) --moPubIndex;
			if(mobclixIndex >= viewIndex) --mobclixIndex;
			if(internalIndex >= viewIndex) --internalIndex;
			if(adMobIndex >= viewIndex) --adMobIndex;
			if(applovinIndex >= viewIndex) --applovinIndex;
			if(millennialIndex >= viewIndex) --millennialIndex;
			if(greystripeIndex >= viewIndex) --greystripeIndex;
			if(nowShowing >= viewIndex) --nowShowing;
			super.removeView(view);
		}
	}

	/**
	 * Walks nested ViewGroups recursively because the SDK views hold their WebViews deeper in the
	 * tree.
	 */
	private void clearCache(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if(child instanceof WebView) {					
				((WebView)child).clearCache(true);
				((WebView)child).destroyDrawingCache();
			}
			else if (child instanceof ViewGroup) {
				clearCache((ViewGroup) child);
			} 			
		}
	}

	private void pauseWebView(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if(child instanceof WebView) {					
				((WebView)child).pauseTimers();
				VersionSpecificFunctionFacade.webView_onPause((WebView)child);
			}
			else if (child instanceof ViewGroup) {
				pauseWebView((ViewGroup) child);
			}			
		}
	}

	private void resumeWebView(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); ++i) {
			View child = v.getChildAt(i);
			if(child instanceof WebView) {
				((WebView)child).resumeTimers();
				VersionSpecificFunctionFacade.webView_onResume((WebView)child);
			}
			else if (child instanceof ViewGroup) {
				resumeWebView((ViewGroup) child);
			}			
		}
	}

	private void setupAdInfo() {
		synchronized (AD_INFO_GETTER_SYNCH) {
			int l = 0;
			// split never returns null and l is 0 only for a string of commas such as ","; then
			// the configuration falls back to MOPUB at 100% with manifest keywords.
			networksToRun = networksToRun_.split(",");
			if (networksToRun != null)
				l = networksToRun.length;

			String[] p, k;
			if (l == 0) {
				networksToRun = new String[] { MOPUB };
				l = 1;
				p = new String[] { "100" };
				k = new String[] { manifest_keywords };
			} else {
				p = percentages_.split(",");
				k = keywords_.split("\\|");
			}

			percentagesDesired = new double[l];
			keywords = new String[l];

			double totalPercent = 0;
			// Sums every weight given, even beyond the network count; a non-numeric weight throws
			// NumberFormatException.
			for (int i = 0; i < p.length; ++i)
				totalPercent += Double.parseDouble(p[i]);

			for (int i = 0; i < l; ++i) {
				// Weights summing below 1 give equal shares; otherwise each network gets its share
				// and missing weights count as 0: networks "mp,am,gs" with "60,20" give 75, 25 and
				// 0.
				if (totalPercent < 1.0) {
					percentagesDesired[i] = 100.0 / l;
				} else
					percentagesDesired[i] = (p.length <= i) ? 0 : (Double
							.parseDouble(p[i]) / totalPercent) * 100;

				// Per-network keywords apply only when their count equals the network count and
				// there is more than one network: "y|n|games" for three networks gives manifest
				// keywords, "" and "games"; otherwise the whole keywords_ string is used for every
				// network.
				if (k.length == l && l != 1) {
					if ("y".equals(k[i]) || "yes".equals(k[i]))
						keywords[i] = manifest_keywords;
					else if ("n".equals(k[i]) || "no".equals(k[i]))
						keywords[i] = "";
					else
						keywords[i] = k[i];
				} else {
					if ("y".equals(keywords_) || "yes".equals(keywords_))
						keywords[i] = manifest_keywords;
					else if ("n".equals(keywords_) || "no".equals(keywords_))
						keywords[i] = "";
					else
						keywords[i] = keywords_;
				}
			}
		}
	}

	/**
	 * Returns "" for a network not in the current master list, such as one removed after failing
	 * to start.
	 */
	static String getKeywordsFor(String network) {
		int index = getIndexFor(network);
		return index == -1 ? "" : keywords[index];
	}

	private static int getIndexFor(String network) {
		int i = 0;
		for (; i < networksToRun.length; ++i)
			if (network.equals(networksToRun[i]))
				return i;

		return -1;
	}

	public static final void log(String s) {
	}

	/**
	 * Fetches the ad configuration on a new thread; the response must split into exactly eight
	 * whitespace tokens ending in "y", where tokens 0 to 3 are refresh seconds, networks, weights
	 * and keywords.
	 */
	public static final void getAdInfo(final int appId, final boolean isSimons) {
		urlParamAppId = appId;		
		new Thread() {
			public void run() {
				try {
					ResponseHolder response = new ResponseHolder();
					
					StringBuilder urlS = new StringBuilder(AD_INFO_URL)
						.append("a=").append(AdView.urlParamAppId)
						.append("&o=1" )
						.append("&s=").append(isSimons ? 1 : 0)
						.append("&v=").append(VersionSpecificFunctionFacade.getSDK());
				
					new AsyncHttpRequest(urlS.toString(), false, response).run();
					String[] values = response.getValue().split("\\s+");
					if(values.length == 8 
						&& "y".equals(values[7])) {

						// New values replace only the raw statics; they are parsed by setupAdInfo
						// when the next AdView is constructed and saved at the next onPause.
						synchronized(AD_INFO_GETTER_SYNCH) {
							refreshSeconds = Integer.parseInt(values[0]);
							networksToRun_ = values[1];
							percentages_ = values[2];
							keywords_ = values[3];
							DEBUG_TO_SERVER_FLAG = "y".equals(values[4]);
							ASK_TO_RATE_FLAG = "y".equals(values[6]);
						}
						
						doneGettingAdInfo = true;
					}
				}
				catch(Throwable t) {ExceptionHandler.submitInternalErrorReport(t); }
			}
		}.start();
	}

	/**
	 * Saves the raw configuration strings under the keys restoreState reads back;
	 * latestOfferInstalled is written outside the configuration lock.
	 */
	private void saveState() {
		try {
			// We need an Editor object to make preference changes. All objects
			// are from android.context.Context
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			SharedPreferences.Editor editor = settings.edit();

			synchronized(AD_INFO_GETTER_SYNCH) {
				editor.putString("adsKeywords", keywords_);
				editor.putInt("refreshSeconds", refreshSeconds);
				editor.putString("networks", networksToRun_);
				editor.putString("percentages", percentages_);
				editor.putBoolean("sending_error_reports", DEBUG_TO_SERVER_FLAG);
				editor.putBoolean("ask_to_rate", ASK_TO_RATE_FLAG);
			}
			
			editor.putString("latestOI", latestOfferInstalled);

			editor.commit(); 
		}
		catch(Throwable t) {
			ExceptionHandler.submitInternalErrorReport(t);
		}
		// Here NO server related communication. Do that somewhere else
	}

	/**
	 * Saved values replace the statics only if no server response has arrived in this process;
	 * each default keeps the current value when the key is absent.
	 */
	private void restoreState() {
		// Restore preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		synchronized(AD_INFO_GETTER_SYNCH) {		
			if(!doneGettingAdInfo) {
				keywords_ = settings.getString("adsKeywords", keywords_);
				refreshSeconds = settings.getInt("refreshSeconds", refreshSeconds);
				networksToRun_ = settings.getString("networks", networksToRun_);	
				percentages_ = settings.getString("percentages", percentages_);	
			}
		}
		latestOfferInstalled = settings.getString("latestOI", null); 
	}


	/**
	 * Reports the AdMob view as not fitting when the ad area drops below 98.125% of the placement
	 * width or 98% of its height; with density 1 and a width capped at 300, 300 < 314 gives true.
	 */
	boolean isAdMobSubviewGone() {
		int w = getAdWidth(), h = getAdHeight();
		if (density < 1) {
			w = (int) (w / density);
			h = (int) (h / density);
		}

		return (w < placementWidth * 0.98125 || h < placementHeight * 0.98); //Small tolerance before the AdMob subview is treated as not fitting
	}

	/**
	 * Excludes AD_MOB from the draw and, when an AdMob ad is showing directly or through MoPub,
	 * zeroes the countdown and refreshes at once.
	 */
	protected void goingToLandscape() {
		if (!pausedAdMobOnly && isAdMobSubviewGone()) {
			pausedAdMobOnly = true;
			if ((adMobAdView != null && nowShowing == adMobIndex) || (nowShowing == moPubIndex && MoPubView.isAdMobLoaded)) {
				synchronized(AD_INFO_GETTER_SYNCH) {
					timeLeftBeforeRefresh = 0;
					showAds();				
				}
			}
		}
	}

	/**
	 * Re-enables AdMob when it fits again without forcing a new ad; if it no longer fits, the
	 * landscape handling runs instead.
	 */
	protected void goingToPortrait() {
		boolean isGone = isAdMobSubviewGone();
		if (isGone && !pausedAdMobOnly) {
			goingToLandscape();
		}
		else if (!isGone && pausedAdMobOnly) {
			pausedAdMobOnly = false;
		}
	}

	/**
	 * Marks the fetch failed, so tikTak counts down faster, tells the listener and hides every
	 * child with GONE.
	 */
	final void notifyListenerOfFailure() {
		isAdFetchFailed = true;
		considerAdLoadFailed = true;
		if(listener != null)
			listener.onAdFetchFailure();
		synchronized(SYNCH) {
			//Hide every ad view completely
			int c = getChildCount();
			for(int i=0; i < c; ++i) {
				View v = getChildAt(i);
				if(v != null) v.setVisibility(View.GONE);
			}
		}
	}

	final void notifyListenerOfSuccess() {
		isAdFetchFailed = false;
		considerAdLoadFailed = false;
		if(listener != null)
			listener.onFinishFetchAd();
	}

	public boolean shouldConsiderAdLoadFailed() {
		return considerAdLoadFailed;
	}

	/**
	 * Only the network currently requested may take the display; on the UI thread its view is made
	 * visible and shown, the previous child hidden, nowShowing updated and the listener told of
	 * success.
	 */
	final void processSuccesfulAdLoad(final int index, final View view, String networkNameId) {
		if (networkRequestInProgress.equals(networkNameId)) {			
			synchronized(SYNCH) {

				Activity act = (Activity)AdView.this.getContext();
				act.runOnUiThread(new Runnable() {
					public void run() {
						try {
							view.setVisibility(View.VISIBLE);
							AdView.this.setDisplayedChild(index);
							
							try {
								if(nowShowing != index) {
									//Hide the previously shown ad
									View nsv = getChildAt(nowShowing);
									if(nsv != null) {
										nsv.setVisibility(View.INVISIBLE);
									}
								}
							}
							catch(Throwable t) {
								ExceptionHandler.submitInternalErrorReport(t);
							}
				
							AdView.this.nowShowing = index;

						} catch (Throwable t) {
							t.printStackTrace();
							ExceptionHandler.submitInternalErrorReport(t);
						}

						AdView.this.notifyListenerOfSuccess();
					}});				
			}
		}
	}

	/**
	 * A GENERIC failure ends the attempt; any other failure removes that network from the working
	 * copies only and draws again with restartAds(true).
	 */
	final void processFailedAdLoad(int index, View view, boolean isMobclix, final String reason, boolean isInternal, String networkNameId) {
		if (networkRequestInProgress.equals(networkNameId)) {
			if(networkNameId.equals(GENERIC)) { //Even the fallback view failed
				notifyListenerOfFailure();
			}
			else {
				synchronized(SYNCH) {					
					int len = networksToRunTEMP.length;
					int i = 0;
					for (; i < len; ++i) {
						if (networksToRunTEMP[i].equals(networkNameId)) {						
							break;
						}
					}

					// A name missing from the working copy makes the last entry the one removed.
					if (i == len) {
						--i;
					}

					// When the failed network was the only one left, the generic fallback is tried
					// instead of another draw.
					--len;
					if (len == 0) {
						if(!fallbackToGeneric()) 
							notifyListenerOfFailure();
					} else {
						String[] n = new String[len];
						String[] k = new String[len];
						double[] pd = new double[len];

						System.arraycopy(networksToRunTEMP, 0, n, 0, i);
						System.arraycopy(networksToRunTEMP, i + 1, n, i,
								len - i);
						networksToRunTEMP = n;

						System.arraycopy(keywordsTEMP, 0, k, 0, i);
						System.arraycopy(keywordsTEMP, i + 1, k, i, len
								- i);
						keywordsTEMP = k;

						System.arraycopy(percentagesDesiredTEMP, 0, pd, 0, i);
						System.arraycopy(percentagesDesiredTEMP, i + 1, pd,
								i, len - i);
						percentagesDesiredTEMP = pd;

						restartAds(true);
					}
				}
			}
		}
	}

	/**
	 * Builds the diagnostic text for restartAds; every element is followed by ", ", and null or
	 * empty arrays print as "null" or "empty".
	 */
	private static String arrayToString(Object[] arr) {
		String s;
		if (arr == null)
			s = "null";
		else if (arr.length == 0)
			s = "empty";
		else {
			StringBuilder s1 = new StringBuilder();
			for (int i = 0; i < arr.length; ++i) {
				s1.append(arr[i]).append(", ");
			}
			s = s1.toString();
		}

		return s;
	}

	private static String arrayToString(double[] arr) {
		String s;
		if (arr == null)
			s = "null";
		else if (arr.length == 0)
			s = "empty";
		else {
			StringBuilder s1 = new StringBuilder();
			for (int i = 0; i < arr.length; ++i) {
				s1.append(arr[i]).append(", ");
			}
			s = s1.toString();
		}

		return s;
	}

	/**
	 * Fits an ad view into the target size keeping its aspect ratio; a fill-parent size is
	 * replaced by the view's current size before the maths.
	 */
	static View scaleDisplayAd(View adView, int targetWidth, int targetHeight) {
		int width, height;

		boolean scaleToWidth, scaleToHeight;

		width = adView.getLayoutParams().width;
		height = adView.getLayoutParams().height;

		if (width == ViewGroup.LayoutParams.FILL_PARENT)
			width = adView.getWidth();
		if (height == ViewGroup.LayoutParams.FILL_PARENT)
			height = adView.getHeight();

		// A 640x100 ad in a 480x75 target is too wide, giving 480x75 and a WebView scale of 75; a
		// 320x50 ad in 480x40 is not, but 480*50/320 = 75 exceeds 40, giving 256x40 and scale 80.
		scaleToWidth = width > targetWidth;
		scaleToHeight = ((targetWidth * height) / width) > targetHeight;

		if (adView instanceof WebView) {
			int scale;
			if (scaleToWidth) {
				scale = (int) (((double) targetWidth / width) * 100.0);
			}

			else if (scaleToHeight) {
				scale = (int) (((double) targetHeight / height) * 100.0);
			} else
				scale = (int) (((double) targetWidth / width) * 100.0);

			((WebView) adView).getSettings().setSupportZoom(true);
			((WebView) adView).setPadding(0, 0, 0, 0);
			((WebView) adView).setVerticalScrollBarEnabled(false);
			((WebView) adView).setHorizontalScrollBarEnabled(false);
			((WebView) adView).setInitialScale(scale);
		}

		FrameLayout.LayoutParams layout;
		if (scaleToWidth) {
			layout = new FrameLayout.LayoutParams(targetWidth,
					(targetWidth * height) / width);
		}

		else if (scaleToHeight) {
			layout = new FrameLayout.LayoutParams(
					(targetHeight * width) / height, targetHeight);
		} else {
			layout = new FrameLayout.LayoutParams(targetWidth,
					(targetWidth * height) / width);
		}

		adView.setLayoutParams(layout);
		return adView;
	}

	private boolean avoidRecursion;
	private boolean layoutCalled;
	private int layoutLeft, layoutTop, layoutRight, layoutBottom;
	private IOnAdLayout layoutCallback;

	/**
	 * Stores the bounds the host chose and its callback, which onLayout uses to restore that
	 * position under hardware acceleration.
	 */
	public void layoutCalled(int l, int t, int r, int b, IOnAdLayout callback) {
		layoutCalled = true;
		layoutBottom = b;
		layoutLeft = l;
		layoutRight = r;
		layoutTop = t;
		layoutCallback = callback;
		layout(l, t, r, b);
	}
	
	/**
	 * Without hardware acceleration layout is normal; with it, the stored bounds are forced unless
	 * the new bounds equal them, no callback is set, or the callback needs neither a forced layout
	 * nor a horizontal ad.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			if(!VersionSpecificFunctionFacade.isHardwareAccelerated(this)) {
				super.onLayout(changed, l, t, r, b);
			}
			else if((l == layoutLeft && t == layoutTop && r == layoutRight && b == layoutBottom)
					|| layoutCallback == null || (!layoutCallback.needToForceLayout() && !layoutCallback.isAdHorizontal())) {
				// The changed flag is recomputed as whether the bounds differ from those stored by
				// layoutCalled.
				super.onLayout(l != layoutLeft || t != layoutTop || r != layoutRight || b != layoutBottom, l, t, r, b);
			}
			else {
				//Force the position last given to layoutCalled
				layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
			}
		}
		catch(Throwable th) {
			ExceptionHandler.submitInternalErrorReport(th);
		}
	}

	/**
	 * Swaps the background drawable for vertical or horizontal ad orientation.
	 */
	public void onOrientationChanged(boolean isAdVertical) {
		if (isAdVertical) {
			setBackgroundResource(R.drawable.valterix_dot_com_vertical);
		} else {
			setBackgroundResource(R.drawable.valterix_dot_com);
	    }
	}

	/**
	 * Every child starts invisible, so only processSuccesfulAdLoad, or the Inneractive child loop,
	 * makes an ad visible.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {        
		super.addView(child, index, params);
		if(child != null) child.setVisibility(INVISIBLE);        
	}
	
	/**
	 * Converts dp to pixels and compares with the shorter screen side, width in portrait and
	 * height in landscape, so the answer does not change with rotation; at density 2 a 728dp ad
	 * needs 1456px.
	 */
	protected boolean canFit(int adWidth) {
		boolean canFit = true;
		android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
		if(metrics != null) {
			int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, metrics);
			if(metrics.widthPixels < metrics.heightPixels) {
				if(metrics.widthPixels < adWidthPx) { 
					canFit = false;
				}
			}
			else { //Assume landscape
				if(metrics.heightPixels < adWidthPx) { 
					canFit = false;
				}
			}
		}
		else if(adWidth > BANNER_AD_WIDTH) { //Unable to retrieve metrics - let's not attempt anything fancy
			canFit = false;
		}
		return canFit;
	}

	/**
	 * Returns false on platforms the facade rejects; otherwise builds a new InneractiveAd per
	 * request on the UI thread, keeping the previous one until the first callback removes it.
	 */
	private boolean doInneractive() {
		if (!VersionSpecificFunctionFacade.isFROYO_AKA_2_2_OrLater()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				//Remember the previous ad and only remove it after the new ad has replaced it
				if(AdView.this.inneractiveView != null) {
					if(oldInneractiveView != null && oldInneractiveIndex >= 0) {
						removeView(oldInneractiveView, oldInneractiveIndex);
					}
					oldInneractiveView = AdView.this.inneractiveView;
					oldInneractiveIndex = AdView.this.inneractiveIndex;
				}

				Hashtable<InneractiveAd.IaOptionalParams, String> bannerMetaData = new Hashtable<InneractiveAd.IaOptionalParams, String>();
				bannerMetaData.put(InneractiveAd.IaOptionalParams.Key_Keywords, getKeywordsFor(INNERACTIVE));
				bannerMetaData.put(InneractiveAd.IaOptionalParams.Key_Alignment, String.valueOf(InneractiveAd.IaAdAlignment.TOP_CENTER)); 
				calculateAdSizeInneractive(bannerMetaData);
				try {
					AdView.this.inneractiveView = new InneractiveAd(getContext(), "YOUR_INNERACTIVE_APP_ID", InneractiveAd.IaAdType.Banner, 36000000, bannerMetaData);
				}
				catch (Throwable t) {
					ExceptionHandler.submitInternalErrorReport(t);
					return;
				}
				AdView.this.inneractiveView.setInneractiveListener(new MyInneractiveAdViewListener());
				// The impression flag is reset before the view is attached so the new request's
				// first callback is honoured.
				AdView.this.hasAlreadyRegisteredInneractiveImpression = false;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				inneractiveIndex = getChildCount();
				addView(inneractiveView, inneractiveIndex, params);
			}
		});

		return true;
	}

	/**
	 * Creates the MoPub view once with auto refresh off so that tikTak alone drives refreshes;
	 * later calls only load a new ad.
	 */
	private boolean doMoPubAdView() {
		if (!VersionSpecificFunctionFacade.isDonut_AKA_1_6_Or_Later()) {
			return false;
		}

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				if(AdView.this.moPubView == null) {
					try {
						AdView.this.moPubView = new MoPubView(getContext());
						AdView.this.moPubView.setAutorefreshEnabled(false);
					}
					catch(Throwable t) {
						ExceptionHandler.submitInternalErrorReport(t);
						return;
					}

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					moPubIndex = getChildCount();
					addView(AdView.this.moPubView, moPubIndex, params);

					AdView.this.moPubView.setAdUnitId(isLeaderboard ? mopubIdLeaderboard : mopubIdBanner);
					AdView.this.moPubView.setKeywords(getKeywordsFor(MOPUB));
					AdView.this.moPubView.setBannerAdListener(new MyMoPubAdViewListener());
				}

				//Tell MoPub in advance whether an AdMob ad will fit
				MoPubView.adMobWILLFit = !isAdMobSubviewGone();
				
				try {
					AdView.this.moPubView.loadAd();
				}
				catch (Throwable t) {
					// A throwing load removes and destroys the view and resets its index so the
					// next MOPUB draw builds a new one.
					try {
						removeView(moPubView, moPubIndex);
						moPubView.destroy();
					}
					catch(Throwable tt) {
						ExceptionHandler.submitInternalErrorReport(tt);
					}
					moPubIndex = -10;
					moPubView = null;
					ExceptionHandler.submitInternalErrorReport(t);
				}
			}
		});

		return true;
	}

}
