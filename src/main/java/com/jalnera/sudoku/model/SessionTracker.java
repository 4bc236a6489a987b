/*
 * Derives screen-size flags on MobileSudoku's static fields from the default display's pixel size
 * and density. initDisplayFlags sets fullScreenForced and fullScreen directly. It sets
 * fullScreenInLandscape only when that flag is still false, first from the long side in dp and
 * failing that from fitsInlineBanner. That helper subtracts bar, timer and banner heights, shrinks
 * the cell size until a button row fits, and compares the space left over with the gap between
 * cells.
 */
package com.jalnera.sudoku.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.jalnera.sudoku.ui.R;
import com.jalnera.sudoku.ui.MobileSudoku;

public final class SessionTracker {
	public static void initDisplayFlags(Activity context, boolean button, boolean showTimer, boolean bannerAds) {
		WindowManager wm = context.getWindowManager();
		if (wm == null) {
			return;
		}
		Display display = wm.getDefaultDisplay();
		if (display == null) {
			return;
		}
		int height = display.getHeight();
		int width = display.getWidth();
		int maxWidth = width;
		int minWidth = width;
		if (height > width) {
			maxWidth = height;
		} else {
			minWidth = height;
		}
		float density = context.getResources().getDisplayMetrics().density;
		// Example: a 240x320 screen gives minWidth 240, which forces full screen.
		MobileSudoku.fullScreenForced = (minWidth <= 240);
		// maxWidth / density is the long side in dp; example: 800 px at density 2 is 400 dp, under
		// 480, so fullScreen is true.
		MobileSudoku.fullScreen = (maxWidth / density < 480.0F);
		if (!MobileSudoku.fullScreenInLandscape) {
			MobileSudoku.fullScreenInLandscape = (maxWidth / density <= 520.0F);
			if (!MobileSudoku.fullScreenInLandscape) {
				MobileSudoku.fullScreenInLandscape = fitsInlineBanner(
						density,
						context,
						height,
						width,
						button,
						showTimer,
						bannerAds
						);
			}
		}
	}
	
	private static boolean isXLargeScreen(final Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private static int getNavigationBarSize(final Context context) {
		try {
			final Resources resources = context.getResources();
			boolean hasNavigationBar = false;
			
			// check if the device shows a navigation bar
			int identifier = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			if (identifier > 0) {
				hasNavigationBar = resources.getBoolean(identifier);
			} else {
				// Without the system flag, a missing hardware back or home key is taken as a sign
				// of an on-screen bar.
				hasNavigationBar = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) ||
						!KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			}
			
			if (hasNavigationBar) {
				// get the size of navigation bar
				final int orientation = resources.getConfiguration().orientation;
				// Large screens look up the landscape bar height, smaller ones the bar width;
				// portrait always uses the bar height.
				if (isXLargeScreen(context)) {
					identifier = resources.getIdentifier(
							(orientation == Configuration.ORIENTATION_PORTRAIT) ?
									"navigation_bar_height" : "navigation_bar_height_landscape",
							"dimen", "android");
				} else {
					identifier = resources.getIdentifier(
							(orientation == Configuration.ORIENTATION_PORTRAIT) ?
									"navigation_bar_height" : "navigation_bar_width",
							"dimen", "android");
				}
				if (identifier > 0) {
					return resources.getDimensionPixelSize(identifier);
				}
			}
		} catch (Throwable e1) {}
		
		// there is no (virtual) navigation bar
		return 0;
	}
	
	private static int getActionBarHeight(final Context context) {
		try {
			final TypedValue typedValue = new TypedValue();
			if (context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
				return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
			}
		} catch (Throwable th) {
		}
		return 0;
	}
	
	private static int getBannerHeight(final Context context) {
		// Banner heights are in dp: 90 when 728 dp fits, 60 when 480 dp fits, otherwise 50.
		if (fitsWidth(context, 728)) {
			return 90;
		} else if (fitsWidth(context, 480)) {
			return 60;
		} else {
			return 50;
		}
	}
	
	private static boolean fitsWidth(final Context context, final int width) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics != null) {
			int desired = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
			if (metrics.widthPixels < metrics.heightPixels) {
				return metrics.widthPixels >= desired;
			}
			// In landscape the short side scaled by 1.1 is compared; example: a 700 px height
			// passes a 770 px need.
			return 11 * metrics.heightPixels / 10 >= desired;
		}
		return width <= 320;
	}
	
	/**
	 * The caller passes button, showTimer and bannerAds, which arrive here as button, timer and
	 * ads.
	 */
	private static boolean fitsInlineBanner(float density, Activity context, int height, int width, boolean button, boolean timer, boolean ads) {
		final int timerHeight = (int)Math.ceil(25.0f * density);
		final int navigationBarHeight = getNavigationBarSize(context);
		int actionBarHeight = getActionBarHeight(context);
		// Banner space is reserved only when both the timer and banner ads are on.
		final int adHeight = timer && ads ? (int)Math.ceil(getBannerHeight(context) * density) : 0;
		
		final boolean portrait = height > width;
		
		// maxWidth holds the long side of the screen, maxHeight the short one
		int maxHeight = width;
		int maxWidth = height;
		
		if (!portrait) {
			maxHeight = height;
			maxWidth = width;
			if (!isXLargeScreen(context)) {
				// The compound assignment truncates to int; example: 48 becomes 56.
				actionBarHeight *= 1.1666666666666667;
			}
			if (navigationBarHeight > 0) {
				if (!isXLargeScreen(context)) {
					maxWidth *= 0.9899665551839465;
				} else {
					maxWidth -= navigationBarHeight;
					maxHeight += navigationBarHeight;
				}
			}
		}
		// The long side left after the action bar, banner and timer rows.
		final int bottomGap = maxWidth - (actionBarHeight + adHeight + timerHeight);
		
		float gap;
		float boardSize;
		float cellSize;
		// The smaller of bottomGap and the short side sets the board size, and the larger is the
		// room for buttons; example: 700 and 480 give a board of 480, cells of about 53.3 and a
		// gap of 700.
		if (bottomGap > maxHeight) {
			gap = bottomGap;
			boardSize = maxHeight;
		} else {
			gap = maxHeight;
			boardSize = bottomGap;
		}
		cellSize = boardSize / 9.0f;
		
		// Shrinks the board one cell at a time until 11.5 cells fit; example: gap 900 and cell 80
		// need 920, so the board drops from 720 to 640 and the cell to about 71.1, needing about
		// 818.
		while (button && cellSize * 11.5 > gap) {
			boardSize -= cellSize;
			cellSize = boardSize / 9.0f;
		}
		
		if ((timer && ads) || button) {
			gap = cellSize / 4.0f;
		} else {
			gap = boardSize / 144.0f;
		}
		// A zero gap falls back to 2 so the later comparisons have nonzero spacing.
		if (gap == 0.0f) {
			gap = 2.0f;
		}
		
		// Only the button branch below can return true.
		if (!timer && !button) {
			return false;
		}
		
		if (button) {
			float bottomSpace = (bottomGap - cellSize * 9.0f - gap * 3.0f) / 2.0f;
			float sideSpace = (maxHeight - 7.0f * gap) / 6.0f;
			if (!(bottomSpace > sideSpace) && !MobileSudoku.fullScreenInLandscape) {
				gap = (sideSpace - bottomSpace) * 6.0f / 7.0f + gap;
				sideSpace = bottomSpace;
			} else {
				int boardLimit = (int)(bottomGap - 2.0f * sideSpace - 3.0f * gap);
				cellSize = (boardLimit > maxHeight ? (float)maxHeight : boardLimit) / 9.0f;
			}
			
			// True when the leftover long-side space, divided by 3 and doubled, is smaller than
			// the gap.
			if ((bottomGap - cellSize * 9.0f - sideSpace * 2.0f) / 3.0f * 2.0f < gap) {
				return true;
			}
		}
		return false;
	}
}
