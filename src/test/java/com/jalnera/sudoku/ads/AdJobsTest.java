/*
 * Drives the game's ad handling under Robolectric against a local stub server. splash stores the
 * ad style preference, sets the stub's banner and full-screen info, and runs the ad controller's
 * init to completion before the activity is built. The tests then check several things: that a
 * banner view sits in the game layout, where it lies against the board and digit pad after a
 * forced 480x800 layout, that a full-screen dialog appears after new games, and that the premium
 * activity shows neither. Server info and preferences are static, so each test sets what it needs
 * before building the activity.
 */
package com.jalnera.sudoku.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnera.sudoku.MobileSudokuPremium;
import com.jalnera.sudoku.ui.MobileSudoku;
import com.jalnera.sudoku.ui.R;
import com.valterix.ads.AdRulesTest;
import com.valterix.ads.AdViewDirectional;

import stubs.server.AdServer;
import stubs.server.LocalServer;

/** The game's ads: banner or full-screen in the free build as the ad info says, none in the premium builds. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

	@Before
	public void startServer() throws Exception {
		// Started before each test, because splash and the ad views fetch from it.
		LocalServer.start();
	}

	/** As the splash does: the ad style setting, then the ad info of that style. */
	private static void splash(int adStyle, String info) throws Exception {
		// commit rather than apply, so the preference is written before init reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ad_style_pref", Integer.toString(adStyle)).commit();
		// Both info fields get the same text, so whichever one init asks for is served.
		AdServer.bannerInfo = AdServer.fullScreenInfo = info;
		// runAndJoin blocks until init ends, so the activity built next sees the loaded ad info.
		AdRulesTest.runAndJoin(() -> AdViewControllerFacade.init(1, false, adStyle));
	}

	/**
	 * Depth-first search of the view tree for the first banner; returns null when there is none.
	 */
	private static AdViewDirectional findBanner(View v) {
		if (v instanceof AdViewDirectional) return (AdViewDirectional) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdViewDirectional found = findBanner(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Lays the game screen out and draws it, as the window would. */
	private static void draw(MobileSudoku game) {
		View root = game.getWindow().getDecorView();
		// A fixed, exact 480x800 size makes banner and board positions comparable from run to run.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void gameShowsABannerFromANetworkOfTheAdInfo() throws Exception {
		// In these tests, style 0 is used for banners and style 1 for full-screen ads.
		splash(0, "90 mp,am 50,50 n n x n y");
		// without the digit pad, the banner goes below the board in portrait
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("digit_entry", "0").commit();
		MobileSudoku game = Robolectric.buildActivity(MobileSudoku.class).setup().get();
		// Idling the main looper lets posted ad work finish before the view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AdViewDirectional banner = findBanner(game.findViewById(R.id.game_root));
		assertNotNull(banner);
		assertFalse(game.adBanner.isHidden());
		View ad = banner.getCurrentView();
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The stub's ad view is a TextView whose text names the network that served it; either of
		// the two listed names is accepted.
		assertTrue(Arrays.asList("MoPub", "AdMob").contains(((TextView) ad).getText().toString()));
		draw(game);
		// The banner's top must be at or below y = 480, the width of the screen.
		assertTrue("the banner lies below the board: " + banner.getTop() + "-" + banner.getBottom(), banner.getTop() >= 480);
	}

	@Test
	public void bannerLeavesThePadUncoveredAfterEntryGoesToPopUpAndBack() throws Exception {
		splash(0, "90 mp,am 50,50 n n x n y");
		org.robolectric.android.controller.ActivityController<MobileSudoku> c = Robolectric.buildActivity(MobileSudoku.class).setup();
		MobileSudoku game = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		draw(game);
		// Sets digit entry to "0" and then "1", pausing and resuming the activity each time and
		// redrawing; the test ends with entry "1".
		for (String entry : new String[] { "0", "1" }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("digit_entry", entry).commit();
			c.pause().resume();
			draw(game);
		}
		View banner = findBanner(game.findViewById(R.id.game_root));
		int[] b = new int[2], v = new int[2];
		banner.getLocationInWindow(b);
		View board = game.findViewById(R.id.game_view);
		board.getLocationInWindow(v);
		// padRects is private to the board view, so it is read through reflection.
		java.lang.reflect.Field f = board.getClass().getDeclaredField("padRects");
		f.setAccessible(true);
		for (Object pad : (Iterable<?>) f.get(board)) {
			android.graphics.RectF r = new android.graphics.RectF((android.graphics.RectF) pad);
			// The pad rectangles are in board coordinates. Offsetting them by the board's window
			// location puts them in the same frame as the banner's window location.
			r.offset(v[0], v[1]);
			assertFalse("banner " + b[1] + "-" + (b[1] + banner.getHeight()) + " covers pad " + r,
					r.intersects(b[0], b[1], b[0] + banner.getWidth(), b[1] + banner.getHeight()));
		}
	}

	@Test
	public void fullScreenAdShowsAfterTheGamesTheAdInfoSays() throws Exception {
		splash(1, "2 mp 100 n n x n y");
		MobileSudoku game = Robolectric.buildActivity(MobileSudoku.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(findBanner(game.findViewById(R.id.game_root)));
		// After one new game no dialog is up. After the second, a dialog shows with the network
		// name as its message.
		shadowOf(game).clickMenuItem(R.id.menu_new_easy);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(game).clickMenuItem(R.id.menu_new_easy);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertEquals("MoPub", shadowOf(ad).getMessage().toString());
	}

	@Test
	public void premiumShowsNoAds() throws Exception {
		// Covers both ad styles, 0 and 1.
		for (int style = 0; style < 2; style++) {
			splash(style, "1 mp 100 n n x n y");
			MobileSudoku game = Robolectric.buildActivity(MobileSudokuPremium.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(findBanner(game.findViewById(R.id.game_root)));
			assertTrue(game.adBanner.isHidden());
			// Three new games bring up no full-screen dialog.
			for (int i = 0; i < 3; i++) shadowOf(game).clickMenuItem(R.id.menu_new_easy);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			shadowOf(game).clickMenuItem(R.id.menu_settings);
			// The settings screen must be started with the ad flag false. The default of true
			// means a missing extra also fails.
			assertFalse(shadowOf(game).getNextStartedActivity().getBooleanExtra("com.jalnera.sudoku.is_ad_version", true));
		}
	}
}
