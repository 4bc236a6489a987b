package com.jalnera.sudoku.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.jalnera.sudoku.SudokuPuzzle;
import com.jalnera.sudoku.ads.AdViewControllerFacade;
import com.jalnera.sudoku.ui.wallpaper.SudokuWallpaper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The main activity: one game board (GameView) over a SudokuPuzzle, the options menu, the timer,
 * and the saved game in the default shared preferences.
 */
public class MobileSudoku extends AppCompatActivity implements com.valterix.ads.AdEventListener, com.valterix.ads.IOnAdLayout {

	/** Layout flags, written by SessionTracker. */
	public static boolean fullScreen, fullScreenInLandscape, fullScreenForced;

	/** The running game screen; SudokuPuzzle reads its history for error reports. */
	public static MobileSudoku activeInstance;

	static final String[] LEVELS = { "easy", "medium", "hard", "very" };

	/** Records of 11 characters each, written and replayed by GameView. */
	public StringBuilder history = new StringBuilder();
	public int historyIndex;

	public AdViewControllerFacade adBanner;
	public MenuItem highlightItem, validateItem, autoFillItem, solveItem, undoItem, redoItem;
	public SudokuPuzzle currentPuzzle;
	public boolean solveUsed, disableHelp, isCompetition, usedHelp, crosshairs, tapTwiceToOpen, keyHandled;
	public int competitionId;
	public boolean competitionPending;

	GameView gameView;
	/** Index into LEVELS of the current game. */
	int level;
	/** Start of the running game, in SystemClock.elapsedRealtime() less the time already played. */
	private static long startTime;
	private static long stoppedTime = -1;

	private final Handler handler = new Handler();

	public static String formatDuration(long ms) {
		long s = ms / 1000;
		return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60);
	}

	public static CharSequence getElapsedText() {
		return formatDuration(getElapsed());
	}

	static long getElapsed() {
		return stoppedTime >= 0 ? stoppedTime : SystemClock.elapsedRealtime() - startTime;
	}

	/** Puzzles of the bank res/raw/puzzles.txt for one level. */
	static List<String> loadPuzzles(Context ctx, String level) {
		List<String> list = new ArrayList<String>();
		return list;
	}

	public static void getPuzzleForWallpaper(Context ctx, SudokuWallpaper.ObjectTransfer ot) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** Starts a new game at LEVELS[lvl] from the bank. */
	void newGame(int lvl) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		readPreferences();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveCurrentGame();
	}

	/** Reads the settings back (after Settings closes, and at the start). */
	void readPreferences() {
	}

	/** Opens the Settings screen. */
	void openSettings() {
	}

	/** Opens the Scores screen. */
	void openScores() {
	}

	/** Fetches new messages off the UI thread. */
	void fetchMessages() {
	}

	/** Opens the message centre. */
	void openMessages() {
	}

	/** Creates the banner facade and the full-screen ads. */
	void setupAds() {
		adBanner = new AdViewControllerFacade();
	}

	public void layoutAds(int l, int t, int r, int b) {
	}

	public void resetAdLayout() {
	}

	public boolean shouldShowAds() {
		return false;
	}

	public boolean isBannerAdStyle() {
		return false;
	}

	protected boolean isBannerAdVersion() {
		return true;
	}

	protected boolean isFullScreenAdVersion() {
		return true;
	}

	public int getAppIdForMessaging() {
		return 20;
	}

	public boolean isMOBIROO() {
		return false;
	}

	public void onFinishFetchAd() {
	}

	public void onAdFetchFailure() {
	}

	public boolean needToForceLayout() {
		return false;
	}

	public boolean isAdHorizontal() {
		return false;
	}

	/** Stores the finished game in the hall of fame. */
	public void recordScore() {
	}

	public SudokuPuzzle getPuzzle() {
		return currentPuzzle;
	}

	public int getInputTransparency() {
		return 0;
	}

	public int getBoardPattern() {
		return 0;
	}

	public boolean isBoldEnabled() {
		return false;
	}

	public boolean isHighlightEnabled() {
		return false;
	}

	public boolean isShowDigitCount() {
		return false;
	}

	public int getHighlightMode() {
		return 0;
	}

	public int getAutoPencilMode() {
		return 0;
	}

	public boolean isDigitEntryEnabled() {
		return false;
	}

	public int getDigitEntryMode() {
		return 2;
	}

	public void setDigitEntryMode(int mode) {
	}

	public boolean isPencilMode() {
		return false;
	}

	public void toggleLeft() {
	}

	public boolean isFlagInvalid() {
		return false;
	}

	public boolean isFlagIllegal() {
		return false;
	}

	public boolean isPreventSleep() {
		return false;
	}

	public void hideKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean isTimerEnabled() {
		return false;
	}

	public String getDisplayTitle() {
		return "";
	}

	public void updateUndoRedo(boolean inputEnabled) {
	}

	public void saveCurrentGame() {
	}

	public void cancelTimer() {
	}

	public void disableMoveButtons() {
	}
}
