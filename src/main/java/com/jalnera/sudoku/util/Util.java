/*
 * Sets MobileSudoku's screen-size layout flags from the display: the shorter side in raw pixels
 * decides forced full screen, and the longer side in density-independent units decides the other
 * two.
 */
package com.jalnera.sudoku.util;

import android.app.Activity;

import com.jalnera.sudoku.ui.MobileSudoku;

public final class Util {

    public static void prepMobileSudokuActivity(Activity ctx) {
        int height = ctx.getWindowManager().getDefaultDisplay().getHeight();
        int width = ctx.getWindowManager().getDefaultDisplay().getWidth();
        int max = width >= height ? width : height;
        int min = width >= height ? height : width;
        float scale = ctx.getResources().getDisplayMetrics().density;
        MobileSudoku.fullScreenForced = min <= 240;
        MobileSudoku.fullScreen = max / scale < 480;
        MobileSudoku.fullScreenInLandscape = max / scale <= 520;
    }

}
