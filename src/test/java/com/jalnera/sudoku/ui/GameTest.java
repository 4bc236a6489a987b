/*
 * Plays the first easy bank puzzle through the real MobileSudoku activity and its GameView under
 * Robolectric with native graphics. Setup builds the activity, solves a copy of the puzzle to get
 * the answer string, starts the game and lays the window out at 480x800. Each test then taps
 * computed points on the board or pad, sends keys or selects menu items, and checks the puzzle
 * model, the activity's fields or the rendered pixels. Private GameView geometry such as cellSize,
 * gridOffsetX/Y, the popup fields and padRects is read by reflection, and every tap or key
 * redraws, so the next tap uses the geometry of the current drawing. Tests that change a
 * preference call readPreferences so the running game picks it up.
 */
package com.jalnera.sudoku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.jalnera.sudoku.Cell;
import com.jalnera.sudoku.SudokuPuzzle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The board jobs through the real MobileSudoku and GameView: touch and key events on the board, menu items on
 * the activity. Each test plays the first easy puzzle of res/raw/puzzles.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	private ActivityController<MobileSudoku> controller;
	private MobileSudoku game;
	private GameView view;
	private String solution;
	/**
	 * One bitmap is shared by draw, pixels and cellPixels, and each drawing overwrites it.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	@Before
	public void startEasyGame() throws Exception {
		controller = Robolectric.buildActivity(MobileSudoku.class).setup();
		game = controller.get();
		view = game.gameView;
		// The answer comes from solving a separate copy, so the game's own puzzle stays unsolved.
		String init = MobileSudoku.loadPuzzles(game, "easy").get(0);
		SudokuPuzzle solved = new SudokuPuzzle(init);
		solved.solve();
		solution = solved.getAllValuesString();
		// Starts at level 0 with 0 ms played, then draws so the view has its geometry before the
		// first tap.
		game.startGame(0, new SudokuPuzzle(init), 0);
		draw();
	}

	// Job 1
	@Test
	public void newGameAtALevelComesFromTheBankAndTheTitleShowsLevelAndClock() {
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_hard));
		String init = game.currentPuzzle.getInitialString();
		assertTrue(MobileSudoku.loadPuzzles(game, "hard").contains(init));
		// Advancing the looper by 3 seconds moves the clock shown in the title to 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Hard 0:03", game.getTitle().toString());
	}

	// Job 2: digit pad in cell-first and number-first mode, pop-up, keys
	@Test
	public void digitsAreEnteredAndClearedByPadPopUpAndKeys() throws Exception {
		// c is the first open non-given cell. Tapping it and then a digit is cell-first entry, and
		// pad button 10 erases.
		int[] c = empty(0);
		tapCell(c[0], c[1]);
		tapPad(right(c));
		assertEquals(right(c), value(c));
		tapPad(10);
		assertEquals(0, value(c));

		// Pad button 12 switches the default entry mode, stored as "1". After that, the digit is
		// tapped before the cell.
		tapPad(12);
		assertEquals("1", prefs().getString("digit_entry_default_mode", ""));
		int[] d = empty(1);
		tapPad(right(d));
		tapCell(d[0], d[1]);
		assertEquals(right(d), value(d));

		// With digit entry "0", tapping a cell opens the pop-up.
		prefs().edit().putString("digit_entry", "0").commit();
		game.readPreferences();
		int[] e = empty(2);
		tapCell(e[0], e[1]);
		assertTrue(view.isPopupOpen());
		draw();
		// The pop-up is treated as a 3x3 grid of digits 1 to 9, row by row. For digit 7, r = 6, so
		// the tap lands at the centre of column 0, row 2.
		int r = right(e) - 1;
		tap(fl("popupX") + (r % 3 + 0.5f) * fl("popupCellSize"), fl("popupY") + (r / 3 + 0.5f) * fl("popupCellSize"));
		assertEquals(right(e), value(e));

		int[] f = empty(3);
		tapCell(f[0], f[1]);
		// With the pop-up closed, a key KEYCODE_0 + digit enters that digit in the selected cell.
		// KEYCODE_1 to KEYCODE_9 follow KEYCODE_0 in order.
		view.closePopup();
		key(KeyEvent.KEYCODE_0 + right(f));
		assertEquals(right(f), value(f));
	}

	// Job 2: the conflict check refuses and marks, flagInvalid marks a wrong entry and counts as help
	@Test
	public void conflictingEntryIsRefusedAndAWrongOneIsMarkedWithFlagInvalid() throws Exception {
		int[] c = open();
		// peerDigit is a digit a peer already holds, so with the default checks the entry is
		// refused and markedRow points at the clash.
		int peer = peerDigit(c);
		tapCell(c[0], c[1]);
		tapPad(peer);
		assertEquals(0, value(c));
		assertTrue(in("markedRow") >= 0);

		// With conflict flagging off and flagInvalid on, a wrong digit that clashes with nothing
		// is still refused. The cell's row is marked and usedHelp is set.
		prefs().edit().putBoolean("flagIllegal", false).putBoolean("flagInvalid", true).commit();
		game.readPreferences();
		tapCell(c[0], c[1]);
		tapPad(wrongNoConflict(c));
		assertEquals(0, value(c));
		assertEquals(c[0], in("markedRow"));
		assertTrue(game.usedHelp);
	}

	// Job 3
	@Test
	public void pencilMarksShowAndAutoPencilAndAutoFillWork() throws Exception {
		int[] c = empty(0);
		tapCell(c[0], c[1]);
		// The cell's pixels before the mark, so the test can show that the mark changes the
		// drawing.
		int[] before = cellPixels(c);
		// Pad button 11 toggles pencil mode; the second tap at the end turns it off again.
		tapPad(11);
		assertTrue(game.isPencilMode());
		tapPad(right(c));
		assertTrue(cell(c).hasMark(right(c)));
		assertFalse("marks show with default settings", Arrays.equals(before, cellPixels(c)));
		tapPad(11);

		// With auto-pencil setting "1", entering a digit clears that digit's mark from the cell's
		// peers. This is shown on a peer given the mark by hand.
		prefs().edit().putString("autoPencilModeSetting", "1").commit();
		game.readPreferences();
		Cell peer = null;
		// Keeps the last empty peer found.
		for (Cell p : cell(c).getPeers())
			if (p.getUserValue() == 0)
				peer = p;
		peer.toggleMark(right(c));
		tapPad(right(c));
		assertFalse(peer.hasMark(right(c)));

		// Auto fill writes candidate marks, so an empty cell has its solution digit marked.
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_auto_fill));
		int[] e = empty(1);
		assertTrue(cell(e).hasMark(right(e)));
	}

	// Job 4, with the records an auto-pencil move writes
	@Test
	public void undoAndRedoReplayMovesWithTheirPencilRecords() throws Exception {
		prefs().edit().putString("autoPencilModeSetting", "1").commit();
		game.readPreferences();
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_auto_fill));
		int[] c = empty(0);
		int marked = 0;
		for (Cell p : cell(c).getPeers())
			if (p.hasMark(right(c)))
				marked++;
		tapCell(c[0], c[1]);
		tapPad(right(c));
		assertTrue(marked > 0);
		// history.length() / 11 is the number of 11-character records, and historyIndex must point
		// past the last one after the move.
		assertEquals(game.history.length() / 11, game.historyIndex);
		assertTrue(game.undoItem.isEnabled());
		assertFalse(game.redoItem.isEnabled());

		// Undo must restore both the digit and every peer mark that auto-pencil removed, and bring
		// historyIndex back to 0, so all records of the move are undone together.
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_undo));
		assertEquals(0, value(c));
		assertEquals(0, game.historyIndex);
		int back = 0;
		for (Cell p : cell(c).getPeers())
			if (p.hasMark(right(c)))
				back++;
		assertEquals(marked, back);
		assertTrue(game.redoItem.isEnabled());

		// Redo replays every record and ends at the same index as before.
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_redo));
		assertEquals(right(c), value(c));
		assertEquals(game.history.length() / 11, game.historyIndex);
	}

	// Job 5
	@Test
	public void displaySettingsChangeTheBoard() throws Exception {
		int[] c = empty(0);
		tapCell(c[0], c[1]);
		tapPad(right(c));
		// Settings are applied one after another on top of the earlier ones, and each must change
		// the full-window pixels compared with the previous drawing.
		String[][] settings = { { "board_pattern", "0" }, { "board_pattern", "1" }, { "crosshairs", "true" },
				{ "highlightSelectedDigit", "1" }, { "bold", "true" }, { "showDigitCount", "true" } };
		int[] last = pixels();
		for (String[] s : settings) {
			// Values written as "true" are stored as booleans, the others as strings.
			if (s[1].equals("true"))
				prefs().edit().putBoolean(s[0], true).commit();
			else
				prefs().edit().putString(s[0], s[1]).commit();
			game.readPreferences();
			int[] now = pixels();
			assertFalse(s[0] + " changes the board", Arrays.equals(last, now));
			last = now;
			// After each board_pattern step, the pattern is stored as "2", which the next
			// readPreferences picks up.
			if (s[0].equals("board_pattern"))
				prefs().edit().putString(s[0], "2").commit();
		}
	}

	// Job 6
	@Test
	public void hintStepsEndByFillingTheCell() throws Exception {
		// A hint sets usedHelp. hintCells holds its steps, with the filled cell last.
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hint));
		assertTrue(game.usedHelp);
		Cell last = (Cell) view.hintCells.lastElement();
		// Setting hintIndex to the end and drawing plays the hint out, which fills the last cell
		// with its solution digit and flags it.
		view.hintIndex = view.hintCells.size();
		draw();
		int[] c = { last.getRow(), last.getCol() };
		assertEquals(right(c), value(c));
		assertTrue(cell(c).isFlagged());
	}

	@Test
	public void hintFillsAnEmptyCellWhenTheNamedOneIsFilledByHandAndToastsOnAFullBoard() throws Exception {
		// Takes the first unlocked cell from getSolvedCells and fills it by hand before any hint
		// is asked for.
		Cell named = null;
		for (Object o : game.currentPuzzle.getSolvedCells())
			if (named == null && !((Cell) o).isLocked())
				named = (Cell) o;
		int[] n = { named.getRow(), named.getCol() };
		tapCell(n[0], n[1]);
		tapPad(right(n));
		// Two hints in a row must each fill exactly one more empty cell with its solution digit.
		for (int press = 0; press < 2; press++) {
			// The empty count is 81 minus the non-dot characters of the value string.
			int emptyBefore = 81 - game.currentPuzzle.getValueString().replace(".", "").length();
			game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hint));
			Cell last = (Cell) view.hintCells.lastElement();
			view.hintIndex = view.hintCells.size();
			draw();
			int[] c = { last.getRow(), last.getCol() };
			assertEquals(right(c), value(c));
			assertEquals(emptyBefore - 1, 81 - game.currentPuzzle.getValueString().replace(".", "").length());
		}
		// Fills every remaining cell through the model, then puts a wrong digit in n. The board is
		// now full but wrong, and a hint shows only the no_hint toast.
		for (int[] c = empty(0); c != null; c = empty(0))
			game.currentPuzzle.setValue(c[0], c[1], right(c), false, false);
		game.currentPuzzle.setValue(n[0], n[1], right(n) % 9 + 1, false, false);
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hint));
		assertEquals(game.getString(R.string.no_hint), ShadowToast.getTextOfLatestToast());
	}

	// Job 7
	@Test
	public void validateMarksTheWrongEntries() throws Exception {
		prefs().edit().putBoolean("flagIllegal", false).commit();
		game.readPreferences();
		// d is another empty cell, chosen so it differs from c.
		int[] c = open(), d = Arrays.equals(empty(0), c) ? empty(1) : empty(0);
		tapCell(c[0], c[1]);
		tapPad(wrongNoConflict(c));
		tapCell(d[0], d[1]);
		tapPad(right(d));
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_validate));
		// Validate lists only c, the wrong entry, and leaves out the correct entry in d.
		assertEquals(1, view.diffCells.size());
		assertEquals(cell(c), view.diffCells.get(0));
	}

	// Job 8
	@Test
	public void solveShowsTheSolutionAndStopsInput() throws Exception {
		game.onOptionsItemSelected(new RoboMenuItem(R.id.menu_solve));
		assertTrue(game.solveUsed);
		assertEquals(solution, game.currentPuzzle.getAllValuesString());
		assertFalse(game.solveItem.isEnabled());
		// Solve makes getAllValuesString match the answer while user values stay 0, so empty(0)
		// still finds a cell, and a key there must change nothing.
		int[] c = empty(0);
		tapCell(c[0], c[1]);
		key(KeyEvent.KEYCODE_0 + right(c));
		assertEquals(0, value(c));
	}

	// Job 9
	@Test
	public void aRestartResumesTheSavedGame() throws Exception {
		int[] c = empty(0), d = empty(1);
		tapCell(c[0], c[1]);
		tapPad(right(c));
		tapCell(d[0], d[1]);
		tapPad(11);
		tapPad(right(d));
		// Five seconds run on the clock before the activity is torn down, so the restored elapsed
		// time reads 0:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		String history = game.history.toString();
		// pause, stop and destroy run in lifecycle order. The next activity built must show the
		// saved moves, history and clock.
		controller.pause().stop().destroy();

		game = Robolectric.buildActivity(MobileSudoku.class).setup().get();
		assertEquals(right(c), value(c));
		assertTrue(cell(d).hasMark(right(d)));
		assertEquals(history, game.history.toString());
		// Two moves, the digit and the mark, give index 2.
		assertEquals(2, game.historyIndex);
		assertEquals("0:05", MobileSudoku.getElapsedText().toString());
	}

	// Job 10
	@Test
	public void aCorrectlyFilledBoardEndsTheGame() throws Exception {
		// Fills every empty non-given cell with its answer through the pad; empty(0) returns null
		// once none remains.
		for (int[] c = empty(0); c != null; c = empty(0)) {
			tapCell(c[0], c[1]);
			tapPad(right(c));
		}
		// The sleep followed by an idle lets work started by the last entry reach the looper and
		// run.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.finished);
		assertFalse(game.undoItem.isEnabled());
		assertFalse(game.highlightItem.isEnabled());
		String time = MobileSudoku.getElapsedText().toString();
		// Three seconds later the clock text has not moved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(time, MobileSudoku.getElapsedText().toString());
		assertTrue(prefs().getBoolean("game.finished", false));
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private Cell cell(int[] c) {
		return game.currentPuzzle.getCell(c[0], c[1]);
	}

	private int value(int[] c) {
		return cell(c).getUserValue();
	}

	private int right(int[] c) {
		// The cell's solution digit, taken from the precomputed answer string.
		return solution.charAt(c[0] * 9 + c[1]) - '0';
	}

	/** The n-th empty cell that is no given, or null. */
	private int[] empty(int n) {
		for (int i = 0; i < 81; i++)
			if (!game.currentPuzzle.getCell(i / 9, i % 9).isLocked() && game.currentPuzzle.getCell(i / 9, i % 9).getUserValue() == 0 && n-- == 0)
				return new int[] { i / 9, i % 9 };
		return null;
	}

	/**
	 * Uses the same peer rule as the puzzle test: row, column or 3x3 box, including the cell
	 * itself.
	 */
	private boolean conflicts(int[] c, int digit) {
		for (int i = 0; i < 81; i++) {
			int r = i / 9, k = i % 9;
			boolean peer = r == c[0] || k == c[1] || (r / 3 == c[0] / 3 && k / 3 == c[1] / 3);
			if (peer && game.currentPuzzle.getCell(r, k).getUserValue() == digit)
				return true;
		}
		return false;
	}

	private int peerDigit(int[] c) {
		// Returns the smallest digit that some peer of c holds.
		for (int d = 1; ; d++)
			if (conflicts(c, d))
				return d;
	}

	/**
	 * Returns the smallest digit other than the answer that no peer holds, or 0 if every such
	 * digit clashes.
	 */
	private int wrongNoConflict(int[] c) {
		for (int d = 1; d < 10; d++)
			if (d != right(c) && !conflicts(c, d))
				return d;
		return 0;
	}

	/** The first empty cell that takes a wrong digit without a conflict. */
	private int[] open() {
		int[] c = empty(0);
		// Moves to later empty cells until one has such a digit.
		for (int n = 1; wrongNoConflict(c) == 0; n++)
			c = empty(n);
		return c;
	}

	private void draw() {
		View root = game.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
	}

	/**
	 * Full-window pixels after a fresh drawing, for whole-screen comparisons.
	 */
	private int[] pixels() {
		draw();
		int[] px = new int[480 * 800];
		bitmap.getPixels(px, 0, 480, 0, 0, 480, 800);
		return px;
	}

	private int[] cellPixels(int[] c) throws Exception {
		// Only the board view is drawn. The cell's square is then cut out at gridOffset + index *
		// cellSize.
		view.draw(new Canvas(bitmap));
		int s = (int) fl("cellSize");
		int[] px = new int[s * s];
		bitmap.getPixels(px, 0, s, (int) (fl("gridOffsetX") + c[1] * s), (int) (fl("gridOffsetY") + c[0] * s), s, s);
		return px;
	}

	private float fl(String name) throws Exception {
		return (Float) field(name);
	}

	private int in(String name) throws Exception {
		return (Integer) field(name);
	}

	/**
	 * Reads a private GameView field by name.
	 */
	private Object field(String name) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms later at the same point make a tap. The looper then
		// runs what the view posted, and the screen is redrawn.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		draw();
	}

	private void tapCell(int row, int col) throws Exception {
		float s = fl("cellSize");
		// Taps the centre of the cell, half a cell past its top-left corner.
		tap(fl("gridOffsetX") + (col + 0.5f) * s, fl("gridOffsetY") + (row + 0.5f) * s);
	}

	/** Taps the digit pad button: 1-9 digits, 10 eraser, 11 pencil, 12 entry mode. */
	private void tapPad(int index) throws Exception {
		// padRects elements are RectF objects with a private int index naming the button.
		for (Object o : (Iterable<?>) field("padRects")) {
			Field f = o.getClass().getDeclaredField("index");
			f.setAccessible(true);
			if (f.getInt(o) == index) {
				tap(((RectF) o).centerX(), ((RectF) o).centerY());
				return;
			}
		}
		throw new AssertionError("no pad button " + index);
	}

	private void key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
		draw();
	}
}
