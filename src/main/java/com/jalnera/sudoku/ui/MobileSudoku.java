package com.jalnera.sudoku.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalnera.sudoku.SudokuPuzzle;
import com.jalnera.sudoku.ads.AdViewControllerFacade;
import com.jalnera.sudoku.model.HallOfFameEntry;
import com.jalnera.sudoku.model.ScoreResult;
import com.jalnera.sudoku.net.HttpPostTask;
import com.jalnera.sudoku.ui.wallpaper.SudokuWallpaper;

import com.valterix.crash.CrashReporter;
import com.valterix.trace.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Vector;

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
	/** The score server (HTTPS); runs on this machine point it at 127.0.0.1. */
	public static String scoreUrl = "https://www.server.example/community/scores";

	MyRelativeLayout root;
	GameView gameView;
	/** Pencil mode: digits toggle marks instead of setting values. */
	boolean pencilMode;
	/** Set when the game is over (finished or solved): the clock stays stopped. */
	boolean finished;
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

	/** Puzzles of the bank res/raw/puzzles.txt for one level (null: every level), '.' for an empty cell. */
	static List<String> loadPuzzles(Context ctx, String level) {
		List<String> list = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.puzzles)));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					String[] f = line.trim().split(" ");
					if (f.length == 2 && (level == null || f[0].equals(level)))
						list.add(f[1].replace('0', '.'));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			CrashReporter.logException(e);
		}
		return list;
	}

	/** A random puzzle of any level from the bank, never the one at puzzleState.last; needs no running activity. */
	public static void getPuzzleForWallpaper(Context ctx, SudokuWallpaper.ObjectTransfer puzzleState) {
		List<String> all = loadPuzzles(ctx, null);
		int n = all.size(), i = new Random().nextInt(n);
		if (n > 1 && i == puzzleState.last)
			i = (i + 1) % n;
		puzzleState.last = i;
		puzzleState.puzzle = new SudokuPuzzle(all.get(i));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeInstance = this;
		ExceptionHandler.register(this, null);
		setContentView(R.layout.game);
		root = (MyRelativeLayout) findViewById(R.id.game_root);
		gameView = (GameView) findViewById(R.id.game_view);
		gameView.game = this;
		setupAds();
		readPreferences();
		if (!resumeGame())
			newGame(PreferenceManager.getDefaultSharedPreferences(this).getInt("game.level", 0));
		gameView.requestFocus();
		fetchMessages();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game, menu);
		undoItem = menu.findItem(R.id.menu_undo);
		redoItem = menu.findItem(R.id.menu_redo);
		highlightItem = menu.findItem(R.id.menu_hint);
		validateItem = menu.findItem(R.id.menu_validate);
		autoFillItem = menu.findItem(R.id.menu_auto_fill);
		solveItem = menu.findItem(R.id.menu_solve);
		updateHelpItems();
		updateUndoRedo(!finished);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_new_easy) newGame(0);
		else if (id == R.id.menu_new_medium) newGame(1);
		else if (id == R.id.menu_new_hard) newGame(2);
		else if (id == R.id.menu_new_very) newGame(3);
		else if (id == R.id.menu_undo || id == R.id.menu_redo) {
			if (id == R.id.menu_undo) gameView.undo(); else gameView.redo();
			saveCurrentGame();
		}
		else if (id == R.id.menu_hint) showHint();
		else if (id == R.id.menu_validate) validate();
		else if (id == R.id.menu_auto_fill) {
			usedHelp = true;
			currentPuzzle.refreshCandidates();
			gameView.refresh(true);
			saveCurrentGame();
		}
		else if (id == R.id.menu_solve) solve();
		else if (id == R.id.menu_scores) openScores();
		else if (id == R.id.menu_settings) openSettings();
		else if (id == R.id.menu_messages) openMessages();
		else return super.onOptionsItemSelected(item);
		return true;
	}

	/** Starts a new game at LEVELS[lvl] with a puzzle of the bank other than the current one. */
	void newGame(int lvl) {
		presentAdBetweenGames();
		List<String> puzzles = loadPuzzles(this, LEVELS[lvl]);
		String last = currentPuzzle == null ? "" : currentPuzzle.getInitialString();
		int i = new Random().nextInt(puzzles.size());
		if (puzzles.size() > 1 && puzzles.get(i).equals(last))
			i = (i + 1) % puzzles.size();
		isCompetition = false;
		competitionId = 0;
		startGame(lvl, new SudokuPuzzle(puzzles.get(i)), 0L);
		saveCurrentGame();
	}

	/** Shows the puzzle on the board with empty history, the clock at playedMs. */
	void startGame(int lvl, SudokuPuzzle puzzle, long playedMs) {
		level = lvl;
		currentPuzzle = puzzle;
		history.setLength(0);
		historyIndex = 0;
		solveUsed = usedHelp = pencilMode = finished = false;
		gameView.reset();
		gameView.resetSelection();
		gameView.closePopup();
		gameView.setDone(false);
		startClock(playedMs);
		updateHelpItems();
		updateUndoRedo(true);
		gameView.refresh(true);
	}

	/** Resumes the game saved by saveCurrentGame, unless it was finished; false when there is none. */
	boolean resumeGame() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String init = p.getString("game.init", null);
		if (init == null || p.getBoolean("game.finished", false))
			return false;
		try {
			competitionId = p.getInt("game.competitionId", 0);
			isCompetition = p.getBoolean("game.isCompetition", false);
			startGame(p.getInt("game.level", 0), new SudokuPuzzle(init, p.getString("game.values", ""),
				p.getString("game.marks", ""), p.getString("game.solved", "")), p.getLong("game.time", 0L));
		} catch (RuntimeException e) {
			CrashReporter.logException(e);
			return false;
		}
		history.append(p.getString("game.history", ""));
		historyIndex = Math.min(p.getInt("game.historyIndex", 0), history.length() / 11);
		usedHelp = p.getBoolean("game.usedHelp", false);
		updateUndoRedo(true);
		return true;
	}

	/** Hint: the solver's steps up to the next cell it can fill, shown one by one; the last fills the cell. */
	void showHint() {
		Vector cells = currentPuzzle.findSolutions();
		if (cells.isEmpty()) {
			Toast.makeText(this, R.string.no_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		usedHelp = true;
		gameView.startHints(cells, currentPuzzle.getSolutionStrings());
	}

	/** Marks the entries that differ from the solution. */
	void validate() {
		SudokuPuzzle solved = new SudokuPuzzle(currentPuzzle.getInitialString());
		solved.solve();
		Vector diff = currentPuzzle.findMismatches(solved);
		usedHelp = true;
		if (diff.isEmpty())
			Toast.makeText(this, R.string.no_mismatch, Toast.LENGTH_SHORT).show();
		gameView.setDiff(diff);
	}

	/** Shows the whole solution; input stops. */
	void solve() {
		if (!currentPuzzle.solve())
			return;
		solveUsed = usedHelp = true;
		cancelTimer();
		gameView.setDone(true);
		gameView.closePopup();
		updateHelpItems();
		updateUndoRedo(false);
		gameView.refresh(true);
		saveCurrentGame();
	}

	/** Back closes the digit pop-up first. */
	@Override
	public void onBackPressed() {
		if (gameView.isPopupOpen()) {
			gameView.closePopup();
			gameView.refresh(true);
		} else
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		gameView.onConfigChanged(newConfig);
	}

	/** Help items are off in competitions, with help disabled, and once the game is over. */
	void updateHelpItems() {
		boolean on = !disableHelp && !isCompetition && !finished;
		for (MenuItem item : new MenuItem[] { highlightItem, validateItem, autoFillItem, solveItem })
			if (item != null)
				item.setEnabled(on);
	}

	private void startClock(long playedMs) {
		stoppedTime = -1;
		startTime = SystemClock.elapsedRealtime() - playedMs;
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 1000);
	}

	/** Stops the clock while the activity is away; cancelTimer stops it for good. */
	private void pauseClock() {
		if (stoppedTime < 0)
			stoppedTime = getElapsed();
		handler.removeCallbacks(tick);
	}

	private final Runnable tick = new Runnable() {
		public void run() {
			gameView.refresh(false);
			if (adBanner != null)
				adBanner.tikTak();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCORES_REQUEST && resultCode == 3)
			submitScores((HashSet<HallOfFameEntry>) data.getSerializableExtra("com.jalnera.sudoku.submit.data"));
		else if (requestCode == SCORES_REQUEST && competitionPending) {
			// A finished competition game goes up even when it was not submitted by hand
			HashSet<HallOfFameEntry> pending = new HashSet<HallOfFameEntry>();
			for (Object entry : loadHallOfFame().get("last"))
				if (entry != null && ((HallOfFameEntry) entry).getCompetitionId() == competitionId && !((HallOfFameEntry) entry).isFlagged())
					pending.add((HallOfFameEntry) entry);
			if (!pending.isEmpty())
				submitScores(pending);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		readPreferences();
		resumeAds();
		if (!finished)
			startClock(getElapsed());
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseClock();
		pauseAds();
		saveCurrentGame();
	}

	/** Settings as last read by readPreferences; the keys and defaults are those of res/xml/settings.xml. */
	private int inputTransparency = 5, boardPattern = 2, highlightMode, autoPencilMode, digitEntryMode = 2;
	private boolean digitEntry = true, bold, highlight, showDigitCount, flagInvalid, flagIllegal = true, preventSleep, timer = true;

	private static int intPref(SharedPreferences p, String key, int def) {
		return Integer.parseInt(p.getString(key, Integer.toString(def)));
	}

	/** Reads the settings back (after Settings closes, and at the start). */
	void readPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		inputTransparency = p.getInt("input_transparency", 5);
		boardPattern = intPref(p, "board_pattern", 2);
		highlightMode = intPref(p, "highlightSelectedDigit", 0);
		autoPencilMode = intPref(p, "autoPencilModeSetting", 0);
		digitEntry = intPref(p, "digit_entry", 1) != 0;
		// GameView lays the banner out again unless the digit pad leaves it to the layout
		resetAdLayout();
		digitEntryMode = intPref(p, "digit_entry_default_mode", 2);
		tapTwiceToOpen = p.getBoolean("doubleTapToEdit", false);
		crosshairs = p.getBoolean("crosshairs", false);
		highlight = p.getBoolean("highlight", false);
		bold = p.getBoolean("bold", false);
		showDigitCount = p.getBoolean("showDigitCount", false);
		flagInvalid = p.getBoolean("flagInvalid", false);
		flagIllegal = p.getBoolean("flagIllegal", true);
		timer = p.getBoolean("timer", true);
		preventSleep = p.getBoolean("keepScreenOn", false);
		if (preventSleep)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			hideKeepScreenOn();
		if (gameView != null)
			gameView.invalidate();
	}

	/** Opens the Settings screen. */
	void openSettings() {
		Intent intent = new Intent(this, Settings.class);
		intent.putExtra("com.jalnera.sudoku.go_full_screen", fullScreen || (fullScreenInLandscape && isDigitEntryEnabled()));
		intent.putExtra("com.jalnera.sudoku.is_ad_version", isBannerAdVersion() || isFullScreenAdVersion());
		intent.putExtra("com.jalnera.sudoku.do_show_pop_up_ui_option", true);
		startActivity(intent);
	}

	/** Opens the Scores screen. */
	void openScores() {
		showScores(true, null, -1);
	}

	/** Fetches new messages off the UI thread. */
	void fetchMessages() {
		final String nick = PreferenceManager.getDefaultSharedPreferences(this).getString("nick", "");
		new Thread() {
			public void run() {
				// no run count is kept: -1 as MessageDataSetter sends
				new com.valterix.message.core.MessageManager(getApplicationContext(), getAppIdForMessaging(), nick, 0, -1);
			}
		}.start();
	}

	/** Opens the message centre. */
	void openMessages() {
		startActivity(new Intent(this, com.valterix.message.view.CreateTabsActivity.class));
	}

	/** The ad style of the settings (ad_style_pref 0 = banner) as read when the ads were set up. */
	private boolean bannerAdStyle = true;
	/** Whether layoutAds placed the banner, so that it keeps that place; games since the last full-screen ad. */
	private boolean adLaidOut;
	private int gamesSinceAd;

	/** Creates the banner facade and the full-screen ads. */
	void setupAds() {
		adBanner = new AdViewControllerFacade();
		bannerAdStyle = intPref(PreferenceManager.getDefaultSharedPreferences(this), "ad_style_pref", 0) == 0;
		if (!shouldShowAds())
			return;
		if (bannerAdStyle) {
			adBanner.initAdView(this);
			adBanner.addAdViewToParent(root);
			adBanner.onOrientationChanged(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
		}
		else
			AdViewControllerFacade.init(this, getAppIdForMessaging(), false, false);
	}

	/** Every FullScreen.gamesBetweenAds games, a full-screen ad shows before the next game (full-screen ad style). */
	void presentAdBetweenGames() {
		if (shouldShowAds() && !bannerAdStyle && gamesSinceAd >= com.valterix.ads.FullScreen.gamesBetweenAds
				&& AdViewControllerFacade.presentFullScreenAd(this))
			gamesSinceAd = 0;
		gamesSinceAd++;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (shouldShowAds() && !bannerAdStyle)
			AdViewControllerFacade.onStartFS(this);
	}

	void resumeAds() {
		if (!shouldShowAds()) return;
		if (bannerAdStyle) adBanner.onResume();
		else AdViewControllerFacade.onResumeFS(this);
	}

	void pauseAds() {
		if (!shouldShowAds()) return;
		if (bannerAdStyle) adBanner.onPause();
		else AdViewControllerFacade.onPauseFS(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameView.release();
		if (!shouldShowAds()) return;
		if (bannerAdStyle) adBanner.onDestroy();
		else AdViewControllerFacade.onDestroyFS();
	}

	public void layoutAds(int l, int t, int r, int b) {
		adLaidOut = true;
		adBanner.layoutCalled(l, t, r, b, this);
	}

	public void resetAdLayout() {
		adLaidOut = false;
	}

	public boolean shouldShowAds() {
		return bannerAdStyle ? isBannerAdVersion() : isFullScreenAdVersion();
	}

	public boolean isBannerAdStyle() {
		return bannerAdStyle;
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

	/** An ad loaded: the banner shows again and the board makes room for it. */
	public void onFinishFetchAd() {
		adBanner.setVisibility(android.view.View.VISIBLE);
		gameView.invalidate();
	}

	/** No ad at all: the banner hides and the board takes its space. */
	public void onAdFetchFailure() {
		adBanner.setVisibility(android.view.View.GONE);
		gameView.invalidate();
	}

	public boolean needToForceLayout() {
		return adLaidOut;
	}

	/** layoutAds laid the banner across the bottom in portrait (along the side, rotated, in landscape). */
	public boolean isAdHorizontal() {
		return adLaidOut && getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Stores the finished game in the hall of fame. */
	public void recordScore() {
		String lvl = LEVELS[level];
		HallOfFameEntry entry = new HallOfFameEntry(lvl, getElapsed(), usedHelp || solveUsed, false, isCompetition ? competitionId : -1);
		HashMap<String, Object[]> hof = loadHallOfFame();
		// The level keeps its ten best and the 11th in slot 10, where a result outside the top ten is shown
		HallOfFameEntry[] best = Arrays.copyOf((HallOfFameEntry[]) hof.get(lvl), 12);
		best[11] = entry;
		Arrays.sort(best, HallOfFameEntry.COMPARATOR);
		int at = Math.min(Arrays.asList(best).indexOf(entry), 10);
		best[at] = entry;
		hof.put(lvl, Arrays.copyOf(best, 11));
		Object[] last = hof.get("last");
		System.arraycopy(last, 0, last, 1, 10);
		last[0] = entry;
		saveHallOfFame(hof);
		showScores(false, lvl, at);
	}

	static final int SCORES_REQUEST = 2;
	/** True while a score upload runs. */
	boolean uploadInProgress;

	/** The hall of fame from the preferences hof.<level|last>.<0..10>: 11 slots per name. */
	HashMap<String, Object[]> loadHallOfFame() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		HashMap<String, Object[]> hof = new HashMap<String, Object[]>();
		for (String name : new String[] { "easy", "medium", "hard", "very", "last" }) {
			HallOfFameEntry[] entries = new HallOfFameEntry[11];
			for (int i = 0; i < 11; i++) {
				String text = prefs.getString("hof." + name + "." + i, null);
				entries[i] = text == null ? null : new HallOfFameEntry(text);
			}
			hof.put(name, entries);
		}
		return hof;
	}

	void saveHallOfFame(HashMap<String, Object[]> hof) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (String name : hof.keySet())
			for (int i = 0; i < 11; i++) {
				Object entry = hof.get(name)[i];
				if (entry == null)
					editor.remove("hof." + name + "." + i);
				else
					editor.putString("hof." + name + "." + i, entry.toString());
			}
		editor.commit();
	}

	/** Opens Scores: the top times, or the level's table with the new result in row at (10: outside the top ten). */
	void showScores(boolean top, String lvl, int at) {
		Intent intent = new Intent(this, Scores.class);
		intent.putExtra("com.jalnera.sudoku.isTopScores", top);
		intent.putExtra("com.jalnera.sudoku.hof", loadHallOfFame());
		intent.putExtra("com.jalnera.sudoku.puzzleLevel", lvl);
		intent.putExtra("com.jalnera.sudoku.insertionPoint", at);
		intent.putExtra("com.jalnera.sudoku.uploadInProgress", uploadInProgress);
		startActivityForResult(intent, SCORES_REQUEST);
	}

	/** Uploads the entries with the player's email, password and nick; without email or nick, offers Settings. */
	void submitScores(final Collection<HallOfFameEntry> entries) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String email = prefs.getString("email", "").trim(), nick = prefs.getString("nick", "").trim();
		if (email.length() == 0 || nick.length() == 0) {
			new AlertDialog.Builder(this).setMessage(R.string.scores_fill_in_settings).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openSettings();
					}
				}).show();
			return;
		}
		StringBuilder scores = new StringBuilder();
		for (HallOfFameEntry entry : entries)
			scores.append(scores.length() == 0 ? "" : ";").append(entry);
		String post = "email=" + Uri.encode(email) + "&password=" + Uri.encode(prefs.getString("password", ""))
			+ "&nick=" + Uri.encode(nick) + "&scores=" + Uri.encode(scores.toString());
		uploadInProgress = true;
		new HttpPostTask(getResources(), scoreUrl, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				uploadInProgress = false;
				ScoreResult result = (ScoreResult) msg.getData().getSerializable("result");
				if (!result.isSuccess()) {
					if (result.getMessage() != null)
						Toast.makeText(MobileSudoku.this, result.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				HashMap<String, Object[]> hof = loadHallOfFame();
				for (Object[] slots : hof.values())
					for (Object entry : slots)
						if (entry != null && entries.contains(entry))
							((HallOfFameEntry) entry).setFlagged(true);
				saveHallOfFame(hof);
				competitionPending = false;
				Toast.makeText(MobileSudoku.this, R.string.scores_submitted, Toast.LENGTH_SHORT).show();
				if (result.hasCode())
					offerCompetition(result);
			}
		}, post, true, null).start();
	}

	/** Offers the competition the score server announced (code, download message, description, level, puzzle). */
	void offerCompetition(final ScoreResult result) {
		new AlertDialog.Builder(this).setTitle(R.string.competition).setMessage(result.getDescription() + "\n\n" + result.getDownloadMessage())
			.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.competition_play, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isCompetition = true;
					competitionId = result.getCode();
					startGame(Math.max(0, Arrays.asList(LEVELS).indexOf(result.getLevel())), new SudokuPuzzle(result.getPuzzle().replace('0', '.')), 0L);
					saveCurrentGame();
				}
			}).show();
	}

	public SudokuPuzzle getPuzzle() {
		return currentPuzzle;
	}

	public int getInputTransparency() {
		return inputTransparency;
	}

	public int getBoardPattern() {
		return boardPattern;
	}

	public boolean isBoldEnabled() {
		return bold;
	}

	public boolean isHighlightEnabled() {
		return highlight;
	}

	public boolean isShowDigitCount() {
		return showDigitCount;
	}

	public int getHighlightMode() {
		return highlightMode;
	}

	public int getAutoPencilMode() {
		return autoPencilMode;
	}

	public boolean isDigitEntryEnabled() {
		return digitEntry;
	}

	public int getDigitEntryMode() {
		return digitEntryMode;
	}

	public void setDigitEntryMode(int mode) {
		digitEntryMode = mode;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("digit_entry_default_mode", Integer.toString(mode)).apply();
	}

	public boolean isPencilMode() {
		return pencilMode;
	}

	public void togglePencilMode() {
		pencilMode = !pencilMode;
		gameView.refresh(true);
	}

	public boolean isFlagInvalid() {
		return flagInvalid;
	}

	public boolean isFlagIllegal() {
		return flagIllegal;
	}

	public boolean isPreventSleep() {
		return preventSleep;
	}

	public void hideKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public boolean isTimerEnabled() {
		return timer;
	}

	public String getDisplayTitle() {
		int[] titles = { R.string.easy, R.string.medium, R.string.hard, R.string.very };
		return getString(titles[level]) + (isTimerEnabled() ? " " : "");
	}

	public void updateUndoRedo(boolean inputEnabled) {
		// set only on a change: GameView calls this on every draw
		if (undoItem != null && undoItem.isEnabled() != (inputEnabled && historyIndex > 0))
			undoItem.setEnabled(!undoItem.isEnabled());
		if (redoItem != null && redoItem.isEnabled() != (inputEnabled && (historyIndex + 1) * 11 - 1 <= history.length()))
			redoItem.setEnabled(!redoItem.isEnabled());
	}

	/** Stores the game (puzzle, level, time, history) in the preferences; resumeGame reads it back. */
	public void saveCurrentGame() {
		if (currentPuzzle == null)
			return;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putString("game.init", currentPuzzle.getInitialString())
			.putString("game.values", currentPuzzle.getValueString())
			.putString("game.marks", currentPuzzle.getCandidateString())
			.putString("game.solved", currentPuzzle.getSolvedString())
			.putInt("game.level", level)
			.putLong("game.time", getElapsed())
			.putString("game.history", history.toString())
			.putInt("game.historyIndex", historyIndex)
			.putBoolean("game.usedHelp", usedHelp)
			.putBoolean("game.finished", finished)
			.putInt("game.competitionId", competitionId)
			.putBoolean("game.isCompetition", isCompetition)
			.apply();
	}

	/** The game is over: the clock stops for good. */
	public void cancelTimer() {
		finished = true;
		pauseClock();
	}

	/** The game is over: undo, redo and the help items are disabled. */
	public void disableMoveButtons() {
		updateUndoRedo(false);
		updateHelpItems();
		saveCurrentGame();
	}
}
