/*
 * Tip hints shown as toasts: each constant pairs a string resource with how many more times it may
 * appear, and show displays it at most once per process run through one Toast shared by all
 * constants. Counts are kept in SharedPreferences under each constant's name, so restoreState must
 * run before hints are shown and saveState afterwards, or decrements and dismissals are lost.
 */
package com.jalnera.sudoku.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.jalnera.sudoku.R;

public enum Hint {

    SPLASH_SCREEN_SKIP(R.string.tip_splash_screen_skip),

    // Game Board
    GAME_BOARD_POP_UP_TRANSPARENCY(R.string.tip_game_board_pop_up_transparency, 1),
    GAME_BOARD_SHOW_DIGITS(R.string.tip_game_board_pop_up_subscript_digits, 1),
    GAME_BOARD_PATTERN(R.string.tip_game_board_pattern, 1),
    GAME_BOARD_PENCIL_AUTO_FILL(R.string.tip_game_board_pencil_auto_fill),
    GAME_BOARD_CELL_HIGHLIGHT(R.string.tip_game_board_cell_highlight),

    // Advertisement
    AD_CHOICE(R.string.tip_ad_choice),
    ;

    /**
     * Default show count for constants built with the one-argument constructor.
     */
    private static final int MAX_COUNT = 2;

    private int hintTextId;
    private int hintShowCount; // how many times the hint should be shown to the user
    /**
     * Per-run flag that is not persisted; once set, wouldShow and show return false until the
     * process restarts.
     */
    private boolean seenThisRun = false;

    private static Toast toast;

    Hint(int hintTextId, int hintShowCount) {
        this.hintTextId = hintTextId;
        this.hintShowCount = hintShowCount;
    }

    Hint(int hintTextId) {
        this(hintTextId, MAX_COUNT);
    }

    public boolean wouldShow() {
        // Peeking does not use up a showing, but a false answer still marks the hint as seen for
        // this run.
        if (!seenThisRun && hintShowCount > 0) {
            return true;
        }

        seenThisRun = true;
        return false;
    }

    public boolean show(Activity activity) {
        if (!seenThisRun && hintShowCount > 0) {
            seenThisRun = true;
            hintShowCount--;
            // Cancels any hint toast already up, so the new one replaces it instead of queuing
            // behind it.
            hide();
            toast = Toast.makeText(activity, hintTextId, Toast.LENGTH_LONG);
            toast.show();
            return true;
        }

        seenThisRun = true;
        return false;
    }

    public void dontShowAgain() {
        seenThisRun = true;
        // Any value of zero or below blocks the hint, and saveState stores it, so the hint stays
        // off across runs.
        hintShowCount = -1;
    }

    public void dontShowAgainIfSeenThisRun() {
        if (seenThisRun) dontShowAgain();
    }

    @Override
    public String toString() {
        return super.toString() + " - [times left to show: " + hintShowCount + "]";
    }

    public static void hide() {
        if (toast != null) toast.cancel();
    }

    public static void saveState(SharedPreferences.Editor edit) {
        for (Hint hint : Hint.values()) {
            edit.putInt(hint.name(), hint.hintShowCount);
        }
    }

    public static void restoreState(SharedPreferences prefs) {
        for (Hint hint : Hint.values()) {
            // A missing key keeps the current count, so a constant without a stored value starts
            // at its default.
            hint.hintShowCount = prefs.getInt(hint.name(), hint.hintShowCount);
        }
    }

}
