/*
 * One-shot tips shown as long toasts, each with a per-install budget of showings kept in
 * SharedPreferences by save and load. show displays a tip at most once per run and spends one unit
 * of its budget. Only one toast is on screen at a time, because the shared currentToast is
 * cancelled before a new one is made.
 */
package com.jalnera.sudoku.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jalnera.sudoku.ui.R;

public enum BoardOption {
	SPLASH_SCREEN_SKIP(R.string.tip_splash_screen_skip),
	GAME_BOARD_POP_UP_TRANSPARENCY(R.string.tip_game_board_pop_up_transparency, 1),
	GAME_BOARD_SHOW_DIGITS(R.string.tip_game_board_pop_up_subscript_digits, 1),
	GAME_BOARD_PATTERN(R.string.tip_game_board_pattern, 1),
	GAME_BOARD_PENCIL_AUTO_FILL(R.string.tip_game_board_pencil_auto_fill),
	GAME_BOARD_CELL_HIGHLIGHT(R.string.tip_game_board_cell_highlight),
	AD_CHOICE(R.string.tip_ad_choice);
	
	private static Toast currentToast;
	
	private int messageId;
	private int timesLeft;
	private boolean shown;
	
	BoardOption(int messId) {
		// Tips without an explicit count may be shown twice.
		this(messId, 2);
	}
	
	BoardOption(int messId, int times) {
		shown = false;
		this.messageId = messId;
		timesLeft = times;
	}
	
	/**
	 * A tip with no budget left is latched as shown here, so later calls skip the count check.
	 */
	public boolean isEnabled() {
		boolean value = true;
		if (shown || timesLeft <= 0) {
			shown = true;
			value = false;
		}
		return value;
	}
	
	public boolean show(Activity context) {
		boolean value = true;
		if (shown || timesLeft <= 0) {
			shown = true;
			value = false;
		} else {
			shown = true;
			// Example: a budget of 2 drops to 1; after save and load, the next run may show the
			// tip once more before it reaches 0.
			timesLeft--;
			hide();
			currentToast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
			currentToast.show();
		}
		return value;
	}
	
	public void markUsed() {
		shown = true;
		// -1 is saved by save, so a disabled tip stays off after restart.
		timesLeft = -1;
	}
	
	/**
	 * Only a tip already shown this run becomes permanently used; a tip that was never shown is
	 * left alone.
	 */
	public void markShown() {
		if (shown) {
			markUsed();
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + " - [times left to show: " + timesLeft + "]";
	}
	
	public static void hide() {
		if (currentToast != null) {
			currentToast.cancel();
		}
	}
	
	public static void save(SharedPreferences.Editor editor) {
		for (BoardOption option : BoardOption.values()) {
			editor.putInt(option.name(), option.timesLeft);
		}
	}
	
	public static void load(SharedPreferences prefs) {
		for (BoardOption option : BoardOption.values()) {
			// The current count is the default, so a key missing from prefs keeps the built-in
			// budget.
			option.timesLeft = prefs.getInt(option.name(), option.timesLeft);
		}
	}
}
