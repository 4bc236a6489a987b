/*
 * Runs the hall of fame, the Scores screen, score upload and competitions through MobileSudoku
 * under Robolectric, with a local stub score server. finish starts a game on a fixed solved grid
 * with one open cell, types the missing digit, waits for the game to start Scores, and builds that
 * activity from the intent. submit presses Submit, hands the result back to the game and waits on
 * uploadInProgress. Tests check table cell texts, stored hof preferences, toasts and dialogs, and
 * what ScoreServer recorded.
 */
package com.jalnera.sudoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnera.sudoku.SudokuPuzzle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LocalServer;
import stubs.server.ScoreServer;

/** Hall of fame, Scores screen, score upload and competitions, through the game as it runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	private MobileSudoku game;

	/** A solved grid: row r holds (3r + r/3 + c) % 9 + 1. */
	private static String solution() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 81; i++)
			sb.append((i / 9 * 3 + i / 27 + i % 9) % 9 + 1);
		return sb.toString();
	}

	@Before
	public void start() throws Exception {
		LocalServer.start();
		game = Robolectric.buildActivity(MobileSudoku.class).setup().get();
	}

	@After
	public void noCompetition() {
		// ScoreServer.competition is static, so it is reset after each test to keep an announced
		// competition out of the next one.
		ScoreServer.competition = null;
	}

	private void account(String email, String password, String nick) {
		PreferenceManager.getDefaultSharedPreferences(game).edit().putString("email", email).putString("password", password)
			.putString("nick", nick).commit();
	}

	/** Starts a game (unless playedMs < 0) with only the first cell open, enters its digit and returns the Scores opened. */
	private Scores finish(int level, long playedMs) throws Exception {
		if (playedMs >= 0)
			game.startGame(level, new SudokuPuzzle("." + solution().substring(1)), playedMs);
		// KEYCODE_1 to KEYCODE_9 follow KEYCODE_0, so adding the digit gives its key.
		int key = KeyEvent.KEYCODE_0 + solution().charAt(0) - '0';
		game.gameView.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		ShadowActivity.IntentForResult opened = null;
		// Polls up to 200 times at 20 ms, about 4 seconds, for the Scores activity to start. If
		// none starts, opened stays null.
		for (int i = 0; i < 200 && opened == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			opened = shadowOf(game).getNextStartedActivityForResult();
		}
		return scores(opened.intent);
	}

	private Scores topTimes() {
		assertTrue(shadowOf(game).clickMenuItem(R.id.menu_scores));
		return scores(shadowOf(game).getNextStartedActivityForResult().intent);
	}

	private static Scores scores(Intent intent) {
		assertEquals(Scores.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Scores.class, intent).setup().get();
	}

	private static String cell(Scores scores, int row, int col) {
		// The table's ScrollView is the third child of the OK button's parent.
		ScrollView scroll = (ScrollView) ((ViewGroup) scores.findViewById(R.id.scores_ok).getParent()).getChildAt(2);
		return ((TextView) ((TableRow) ((TableLayout) scroll.getChildAt(0)).getChildAt(row)).getChildAt(col)).getText().toString();
	}

	/** Presses Submit and hands Scores' answer back to the game; waits for the upload. */
	private void submit(Scores scores) throws Exception {
		scores.findViewById(R.id.scores_submit).performClick();
		// Submit returns result code 3, and the same code is handed to the game.
		assertEquals(3, shadowOf(scores).getResultCode());
		shadowOf(game).receiveResult(scores.getIntent(), 3, shadowOf(scores).getResultIntent());
		awaitUpload();
	}

	private void awaitUpload() throws Exception {
		// Waits up to about 10 seconds for the upload to end.
		for (int i = 0; i < 200 && game.uploadInProgress; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(game.uploadInProgress);
	}

	@Test
	public void finishedGameIsRecordedAndShownInPlace() throws Exception {
		finish(2, 95000);
		// Two hard games, 95 s and then 83 s. The faster one ranks first and is the one just
		// played, so insertionPoint is 0.
		Scores scores = finish(2, 83000);
		assertEquals(scores.getString(R.string.well_done), scores.getTitle().toString());
		// "+" marks an entry not yet submitted; the top-times test shows it gone after a submit.
		assertEquals("  1. hard+", cell(scores, 0, 0));
		// 83000 ms shows as 1:23.
		assertEquals("1:23 ", cell(scores, 0, 2));
		assertEquals("  2. hard", cell(scores, 1, 0));
		assertEquals(0, scores.getIntent().getIntExtra("com.jalnera.sudoku.insertionPoint", -1));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getString("hof.hard.0", "").startsWith("hard.83"));
		// The 95-second game is stored under hof.last.1, while hof.hard.0 holds the best time.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getString("hof.last.1", "").startsWith("hard.95"));
	}

	@Test
	public void topTimesMarkUnsubmittedAndSubmitUploadsThem() throws Exception {
		account("ann@example.org", "secret", "ann");
		finish(1, 200000);
		Scores top = topTimes();
		assertEquals(top.getString(R.string.top_times), top.getTitle().toString());
		assertEquals("medium+", cell(top, 0, 0));
		submit(top);
		assertEquals(top.getString(R.string.scores_submitted), ShadowToast.getTextOfLatestToast());
		assertTrue(ScoreServer.scores.get("ann").get(0).startsWith("medium.200"));
		assertEquals("medium", cell(topTimes(), 0, 0));
	}

	@Test
	public void uploadNeedsEmailAndNickAndTheRightPassword() throws Exception {
		account("bob@example.org", "right", "bob");
		// The first upload succeeds. With the email empty, the game shows scores_fill_in_settings
		// instead, and with a wrong password the server's refusal is toasted.
		submit(finish(0, 61000));
		account("", "right", "bob");
		submit(finish(0, 62000));
		assertEquals(game.getString(R.string.scores_fill_in_settings), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		account("bob@example.org", "wrong", "bob");
		submit(topTimes());
		assertEquals("Wrong password for bob@example.org", ShadowToast.getTextOfLatestToast());
		// Only one entry reached the server, so the 62-second easy game still shows as
		// unsubmitted.
		assertEquals(1, ScoreServer.scores.get("bob").size());
		assertEquals("easy+", cell(topTimes(), 3, 0));
	}

	@Test
	public void announcedCompetitionStartsWithoutHelpAndItsResultGoesUp() throws Exception {
		account("cid@example.org", "pw", "cid");
		// The competition puzzle is the same grid with a 0 in the first cell, so finish can
		// complete it.
		ScoreServer.announce(5, "Weekly race", "hard", "0" + solution().substring(1));
		submit(finish(0, 70000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("Weekly race"));
		// Accepting the offer starts the competition game with Solve and Highlight disabled.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isCompetition);
		assertEquals(5, game.competitionId);
		assertFalse(game.solveItem.isEnabled());
		assertFalse(game.highlightItem.isEnabled());
		// -1 skips starting a game, so finish completes the competition puzzle already on the
		// board.
		Scores result = finish(2, -1);
		assertTrue(game.competitionPending);
		// Result code 2 with no data is handed back, and the game then uploads the pending
		// competition result.
		shadowOf(game).receiveResult(result.getIntent(), 2, null);
		awaitUpload();
		assertFalse(game.competitionPending);
		// The second stored score ends with the competition id 5, the last field of the entry's
		// text form.
		assertTrue(ScoreServer.scores.get("cid").get(1).endsWith(".5"));
	}
}
