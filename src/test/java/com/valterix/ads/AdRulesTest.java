/*
 * Tests the ad code against LocalServer, started before each test, with the AdServer fields
 * setting the ad-info text it serves. Ad-info fetches run on new threads, so runAndJoin waits for
 * those threads before assertions read the static fields the fetch fills. Banner tests set those
 * fields directly, inflate directional_ad and call tikTak once per rotation round, while events
 * counts the listener's load and failure callbacks. Full-screen tests use FullScreen's static
 * fields and call onDestroy, init and presentAd in that order.
 */
package com.valterix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import com.jalnera.sudoku.ads.AdViewControllerFacade;

import stubs.server.AdServer;
import stubs.server.LocalServer;

/** Ad info from the ad server stand-in, and the banner's rotation rules over the ad SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

	/**
	 * JUnit creates a new test instance for each test, so both counts start at zero.
	 */
	private final int[] events = new int[2]; // loaded, failed
	private final AdEventListener listener = new AdEventListener() {
		public void onFinishFetchAd() { events[0]++; }
		public void onAdFetchFailure() { events[1]++; }
	};

	@Before
	public void startServer() throws Exception {
		LocalServer.start();
	}

	/** Runs r and waits for the (non-daemon) threads it started, such as the ad-info fetch. */
	public static void runAndJoin(Runnable r) throws InterruptedException {
		// Threads alive before r runs; any new non-daemon thread afterwards is joined for at most
		// 10 s, so a stuck fetch cannot hang the run.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		r.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon()) t.join(10000);
		}
	}

	@Test
	public void splashInitFetchesTheAdInfoOfTheChosenStyle() throws Exception {
		// The assertions below show the first field becoming refreshSeconds, followed by networks,
		// percentages and keywords.
		AdServer.bannerInfo = "30 mp,am 60,40 n n x n y";
		AdServer.fullScreenInfo = "4 mm 100 y n x n y";
		// Style 0 fetches the banner info; FullScreen.networksToRun_ is checked to be mp
		// afterwards as well.
		runAndJoin(() -> AdViewControllerFacade.init(1, false, 0));
		assertEquals(30, AdView.refreshSeconds);
		assertEquals("mp,am 60,40 n", AdView.networksToRun_ + " " + AdView.percentages_ + " " + AdView.keywords_);
		assertEquals("mp", FullScreen.networksToRun_);

		// Style 1 fetches the full-screen info, whose first field becomes gamesBetweenAds.
		runAndJoin(() -> AdViewControllerFacade.init(1, false, 1));
		assertEquals(4, FullScreen.gamesBetweenAds);
		assertEquals("mm 100 y", FullScreen.networksToRun_ + " " + FullScreen.percentages_ + " " + FullScreen.keywords_);
	}

	@Test
	public void badOrFailedAdInfoKeepsTheOldValues() throws Exception {
		AdServer.bannerInfo = "30 mp,am 60,40 n n x n y";
		runAndJoin(() -> AdView.getAdInfo(1, false));
		// Two malformed replies and a null reply must each leave 30 and mp,am from the first
		// fetch.
		for (String bad : new String[] { "45 mm 100 n n x n n", "45 mm 100 n n x y", null }) {
			AdServer.bannerInfo = bad;
			runAndJoin(() -> AdView.getAdInfo(1, false));
			assertEquals(bad, 30, AdView.refreshSeconds);
			assertEquals(bad, "mp,am", AdView.networksToRun_);
		}
	}

	/** A banner as the facade makes it, over the given ad info; noIds blanks the MoPub and AdMob ad unit ids. */
	private AdView banner(String networks, String percentages, String keywords, boolean noIds) {
		// A one-second refresh, with the info marked as already fetched.
		AdView.refreshSeconds = 1;
		AdView.networksToRun_ = networks;
		AdView.percentages_ = percentages;
		AdView.keywords_ = keywords;
		AdView.doneGettingAdInfo = true;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdView ad = (AdView) View.inflate(activity, R.layout.directional_ad, null);
		// The chained assignment blanks all three id fields at once.
		if (noIds) ad.mopubIdBanner = ad.mopubIdLeaderboard = ad.pubId = "";
		ad.setAdViewListener(listener);
		activity.setContentView(ad);
		// onCreate begins the first round, and idle lets its request finish before the caller
		// asserts.
		ad.onCreate();
		shadowOf(Looper.getMainLooper()).idle();
		return ad;
	}

	/**
	 * tikTak starts the next rotation round.
	 */
	private static void nextRound(AdView ad) {
		ad.tikTak();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachRoundPicksANetworkByItsPercentage() {
		// Weights of 100 and 0 make mp the choice in all 20 rounds, and the mm view is never
		// built.
		AdView ad = banner("mp,mm", "100,0", "n", false);
		for (int i = 0; i < 20; i++) {
			assertEquals("mp", ad.networkRequestInProgress);
			assertEquals(ad.moPubIndex, ad.nowShowing);
			nextRound(ad);
		}
		assertNull(ad.millenialAdView);
		assertEquals("MoPub", ((TextView) ad.getCurrentView()).getText());
	}

	@Test
	public void theKeywordsOfASingleNetworkReachItsRequest() {
		AdView ad = banner("am", "100", "sudoku,puzzle", false);
		assertEquals("AdMob", ((TextView) ad.getCurrentView()).getText());
		assertEquals("sudoku,puzzle", AdView.getKeywordsFor("am"));
	}

	@Test
	public void fullScreenPicksByPercentageTakesKeywordsAndShowsOnTheLatestActivity() {
		FullScreen.doneGettingAdInfo = true;
		// Each row gives networks, percentages, keywords and the dialog text expected; weights of
		// 0 and 100 always pick mp.
		for (String[] info : new String[][] { { "mm,mp", "0,100", "n", "MoPub" }, { "am", "100", "sudoku,puzzle", "AdMob" } }) {
			FullScreen.networksToRun_ = info[0];
			FullScreen.percentages_ = info[1];
			FullScreen.keywords_ = info[2];
			for (int i = 0; i < 10; i++) {
				// Releases the previous round's activity before init binds to the new one.
				FullScreen.onDestroy(); // the previous round's activity
				Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
				FullScreen.init(activity, 1, false, false);
				shadowOf(Looper.getMainLooper()).idle();
				assertTrue(info[0], FullScreen.presentAd(activity));
				android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertEquals(info[3], shadowOf(dialog).getMessage().toString());
				Context c = dialog.getContext();
				while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
				assertSame(activity, c);
			}
		}
		FullScreen.onDestroy();
	}

	@Test
	public void aFailedNetworkIsDroppedForThatRoundOnly() {
		// With the ids blank, mp fails each round, so all ten rounds end on mm while networksToRun
		// still lists both networks, and no failure reaches the listener.
		AdView ad = banner("mp,mm", "50,50", "n", true);
		for (int i = 0; i < 10; i++) {
			assertEquals("mm", ad.networkRequestInProgress);
			assertEquals(ad.millennialIndex, ad.nowShowing);
			assertEquals(Arrays.asList("mp", "mm"), Arrays.asList((String[]) ReflectionHelpers.getStaticField(AdView.class, "networksToRun")));
			nextRound(ad);
		}
		assertEquals(0, events[1]);
	}

	@Test
	public void whenEveryNetworkFailsTheHouseAdShows() throws Exception {
		// Blank ids make both networks fail, so the banner loads HOUSE_AD_URL with the app id
		// parameter.
		AdView ad = banner("mp,am", "50,50", "n", true);
		String url = shadowOf(ad.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AdView.HOUSE_AD_URL + "?app=" + AdView.urlParamAppId));
		// Robolectric's WebView loads nothing: play the browser with the stand-in's page
		String html;
		// Fetches the page from LocalServer, since the WebView loads nothing itself.
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		shadowOf(ad.webView).getWebViewClient().onPageFinished(ad.webView, url);
		// The fetched HTML is delivered through onJsPrompt under the message HTML_OUT, after
		// onPageFinished.
		shadowOf(ad.webView).getWebChromeClient().onJsPrompt(ad.webView, url, "HTML_OUT", html, new JsPromptResult(r -> {}));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ad.webView, ad.getCurrentView());
		assertEquals(View.VISIBLE, ad.webView.getVisibility());
		// The house ad counts as the single load.
		assertEquals(1, events[0]);

		// the house ad failing too hides the banner and tells the listener
		shadowOf(ad.webView).getWebViewClient().onReceivedError(ad.webView, -2, "host lookup", url);
		// A load error on the house ad counts as the single failure and hides the view.
		assertEquals(1, events[1]);
		assertEquals(View.GONE, ad.webView.getVisibility());
	}
}
