/*
 * Drives the Settings screen under Robolectric the way a user reaches it. open builds the game,
 * clicks its Settings menu item, takes the intent the game started and builds Settings from it, so
 * every test sees the extras the game put there. click, choose and up then tap list rows, pick
 * dialog entries and press Up; up rebuilds the game from the Up intent so assertions can check
 * what the game read back. Both activities share the default SharedPreferences. idle drains the
 * main looper after each UI action so queued callbacks have run before any check.
 */
package com.jalnera.sudoku.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.IActivityClientController;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalnera.sudoku.MobileSudokuPremium;
import com.jalnera.sudoku.model.BoardOption;
import com.jalnera.sudoku.model.HallOfFameEntry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings opened from the game's menu, as the game opens it, and the game reading it back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsTest {
	/**
	 * Controller of the current game activity; up replaces it with a newly built game, so later
	 * assertions read the restarted one.
	 */
	private ActivityController<? extends MobileSudoku> game;
	/**
	 * The Settings activity built by open, or built directly in extrasRemoveCategories.
	 */
	private Settings settings;

	/**
	 * The application's default preference file, fetched again on each call; tests seed it before
	 * open and read it after UI actions.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs everything posted to the main looper; without it, dialog callbacks and title updates
	 * triggered by clicks would not have happened yet.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the game, picks Settings in its options menu and starts the activity it asked for. */
	private Settings open(Class<? extends MobileSudoku> cls) {
		// setup runs create, start and resume, so the options menu exists before the click.
		game = Robolectric.buildActivity(cls).setup();
		// clickMenuItem returns false when nothing handles the id, which fails the test here.
		assertTrue(shadowOf(game.get()).clickMenuItem(R.id.menu_settings));
		// Pops the intent the game passed to startActivity.
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// Puts the game into the paused state that Settings covering it would cause, before
		// Settings is created.
		game.pause();
		// Building from the game's own intent keeps whatever extras it added.
		return settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private Preference pref(String key) {
		// findPreference returns null for a key that is not on the screen, which
		// extrasRemoveCategories relies on.
		return settings.findPreference(key);
	}

	/** Taps the preference's row in the list. */
	private void click(String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Finds the row by identity with the preference rather than by a fixed position, so it
		// still works when rows above it are removed.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref(key)) {
				// A click with a null view still reaches the list's item-click handling, which
				// passes it on to the preference.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		// Reached only when no row holds the preference, for example one removed by an intent
		// extra.
		fail(key + " is not listed");
	}

	/** Picks entry index of a list preference in its dialog. */
	private void choose(String key, int index) {
		// Clicking a list preference opens its dialog, and the latest dialog shown is taken to be
		// that one.
		click(key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		idle();
	}

	/**
	 * Taps the toolbar's Up arrow and does what the system does with the Up intent: the game under
	 * Settings (standard launch mode) is finished and started again from it.
	 */
	private void up() throws Exception {
		// One-slot array so the lambda can record the intent it is handed.
		final Intent[] upIntent = new Intent[1];
		// The real controller is kept so every call other than navigateUpTo still goes to it.
		final Object system = ReflectionHelpers.callStaticMethod(ActivityClient.class, "getActivityClientController");
		// Proxy over IActivityClientController: navigateUpTo is intercepted, its intent (args[1])
		// is recorded, and true is returned when one was passed, so the activity treats Up as
		// handled.
		ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
				IActivityClientController.class.getClassLoader(), new Class<?>[] { IActivityClientController.class },
				(proxy, method, args) -> {
					if (method.getName().equals("navigateUpTo"))
						return (upIntent[0] = (Intent) args[1]) != null;
					return method.invoke(system, args);
				}));
		// The Up arrow is the toolbar's ImageButton child, and each ImageButton found is clicked.
		Toolbar toolbar = (Toolbar) settings.findViewById(R.id.settingsToolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		idle();
		// Drops the proxy once the Up click has been handled.
		ActivityClient.setActivityClientController(null);
		assertEquals(MobileSudoku.class.getName(), upIntent[0].getComponent().getClassName());
		// The old game goes through stop and destroy before the new one is built, so the new
		// game's reads see only what Settings and the old game's own teardown left in the
		// preferences.
		game.stop().destroy();
		game = Robolectric.buildActivity(MobileSudoku.class, upIntent[0]).setup();
	}

	/**
	 * Depth-first search for the first SeekBar in a view tree, used to reach the slider inside its
	 * preference row; returns null when there is none.
	 */
	private static SeekBar findSeekBar(View v) {
		if (v instanceof SeekBar)
			return (SeekBar) v;
		// The instanceof test is repeated on each pass, so a leaf view ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
			if (s != null)
				return s;
		}
		return null;
	}

	@Test
	public void opensFromTheMenuWithToolbarUpAndEveryCategory() {
		open(MobileSudoku.class);
		// The DISPLAY_HOME_AS_UP bit must be set for the toolbar to show the arrow that up
		// presses.
		assertTrue((settings.getActionBarCompat().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertEquals("Sudoku", ((Toolbar) settings.findViewById(R.id.settingsToolbar)).getTitle().toString());
		for (String key : new String[] { "category_ads", "category_behavior", "category_display", "digit_entry", "doubleTapToEdit",
				"timer", "keepScreenOn", "flagIllegal", "reset_scores_button" })
			assertNotNull(key, pref(key));
		assertTrue(pref("input_transparency") instanceof SliderPreference);
	}

	@Test
	public void titlesShowValuesAndFollowChanges() {
		// Seeds a pattern value of 1 and the credentials; BoardOption.load reads the stored
		// pattern before either activity exists.
		prefs().edit().putInt("GAME_BOARD_PATTERN", 1).putString("nick", "ann").putString("password", "x").commit();
		BoardOption.load(prefs());
		open(MobileSudoku.class);
		assertEquals("Board pattern: None", pref("board_pattern").getTitle().toString());
		assertEquals("Alias: ann", pref("nick").getTitle().toString());
		// A one-character password is shown as four asterisks.
		assertEquals("Password: ****", pref("password").getTitle().toString());
		assertEquals("Ad style: Banner", pref("ad_style_pref").getTitle().toString());
		assertTrue(pref("crosshairs").isEnabled());

		// Entry 1 is Edges, and choosing any pattern disables the crosshairs option.
		choose("board_pattern", 1);
		assertEquals("Board pattern: Edges", pref("board_pattern").getTitle().toString());
		assertFalse("crosshairs only go with no pattern", pref("crosshairs").isEnabled());
		SharedPreferences.Editor editor = prefs().edit();
		// After the pattern was chosen, saving BoardOption writes -1 under GAME_BOARD_PATTERN.
		BoardOption.save(editor);
		editor.commit();
		assertEquals("the pattern tip is used up", -1, prefs().getInt("GAME_BOARD_PATTERN", 0));
	}

	@Test
	public void resetScoresAsksThenRemovesEveryHallOfFameEntry() throws Exception {
		String entry = new HallOfFameEntry("easy", 61000, false, false, 0).toString();
		// The same entry goes under a level key and a last key, so both kinds must go; nick checks
		// that only hof.-prefixed keys are removed.
		prefs().edit().putString("hof.easy.0", entry).putString("hof.last.10", entry).putString("nick", "ann").commit();
		open(MobileSudoku.class);
		click("reset_scores_button");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button cancels and must leave the scores in place.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue("cancel keeps the scores", prefs().contains("hof.easy.0"));

		click("reset_scores_button");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		for (String key : prefs().getAll().keySet())
			assertFalse(key, key.startsWith("hof."));
		assertEquals("ann", prefs().getString("nick", null));
		up();
		// After Up, the Scores menu item passes the hall of fame as a HashMap of arrays; all
		// eleven slots of every level must be null.
		assertTrue(shadowOf(game.get()).clickMenuItem(R.id.menu_scores));
		HashMap<?, ?> hof = (HashMap<?, ?>) shadowOf(game.get()).getNextStartedActivity().getSerializableExtra("com.jalnera.sudoku.hof");
		for (Object level : hof.values())
			assertEquals("the Scores screen gets no entry", Collections.nCopies(11, null), Arrays.asList((Object[]) level));
	}

	@Test
	public void flagInvalidAsksAndCancelOrBackUnchecksIt() throws Exception {
		open(MobileSudoku.class);
		CheckBoxPreference flag = (CheckBoxPreference) pref("flagInvalid");
		click("flagInvalid");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog appears while the box already shows as checked.
		assertTrue(dialog.isShowing() && flag.isChecked());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel must both uncheck it and store false; the default of true makes a missing key
		// fail too.
		assertFalse(flag.isChecked() || prefs().getBoolean("flagInvalid", true));

		click("flagInvalid");
		((AlertDialog) ShadowDialog.getLatestDialog()).onBackPressed();
		idle();
		assertFalse(flag.isChecked() || prefs().getBoolean("flagInvalid", true));

		click("flagInvalid");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		up();
		assertTrue(game.get().isFlagInvalid());
	}

	@Test
	public void transparencySliderIsSavedOnReleaseAndTheGameUsesIt() throws Exception {
		// digit_entry "0" selects the pop-up, the only entry mode in which the slider is enabled.
		prefs().edit().putString("digit_entry", "0").commit();
		open(MobileSudoku.class);
		SeekBar bar = findSeekBar(settings.getListView());
		// The slider starts at 5, the default used in the reads below.
		assertEquals(5, bar.getProgress());
		// The touch x sits 40% of the way along the track between its paddings; the release must
		// store 40.
		float x = bar.getPaddingLeft() + 0.4f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// A press alone moves the bar but writes nothing.
		assertEquals("nothing is stored before release", 5, prefs().getInt("input_transparency", 5));
		// Lifting at the same x 50 ms later ends the drag, and the value is written then.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
		assertEquals(40, prefs().getInt("input_transparency", 5));
		assertEquals("Pop-up transparency: 40%", pref("input_transparency").getTitle().toString());
		up();
		assertEquals(40, game.get().getInputTransparency());
	}

	@Test
	public void upReturnsToTheGameWhichAppliesTheNewSettings() throws Exception {
		// Starting with the pop-up means digit entry is off before the change.
		prefs().edit().putString("digit_entry", "0").commit();
		open(MobileSudoku.class);
		assertFalse(game.get().isDigitEntryEnabled());
		// Entry 1 is the digit pad, and choosing it disables the transparency slider.
		choose("digit_entry", 1);
		assertEquals("Number entry: Digit pad", pref("digit_entry").getTitle().toString());
		assertFalse("the slider is for the pop-up only", pref("input_transparency").isEnabled());
		// Entry 0 is no pattern, which the restarted game reports as 0.
		choose("board_pattern", 0);
		up();
		assertTrue(game.get().isDigitEntryEnabled());
		assertEquals(0, game.get().getBoardPattern());
	}

	@Test
	public void extrasRemoveCategories() {
		// The MobileSudokuPremium game opens Settings with extras that remove the ads category.
		open(MobileSudokuPremium.class);
		assertNull("no ads in premium builds", pref("category_ads"));
		assertEquals("Board pattern: None", pref("board_pattern").getTitle().toString());

		// Built directly: the absence of any ad extra keeps the ads category, and this extra set
		// to false removes the three pop-up rows while the digit pad mode row remains.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Settings.class)
				.putExtra("com.jalnera.sudoku.do_show_pop_up_ui_option", false);
		settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		assertNotNull("no extra counts as the ad version", pref("category_ads"));
		for (String key : new String[] { "digit_entry", "doubleTapToEdit", "input_transparency" })
			assertNull(key, pref(key));
		assertEquals("Digit pad mode: Cell first", pref("digit_entry_default_mode").getTitle().toString());
	}
}
