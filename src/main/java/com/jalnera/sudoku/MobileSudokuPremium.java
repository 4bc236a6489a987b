/*
 * Configures the game with banner and full-screen ads both turned off.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.ui.MobileSudoku;

public class MobileSudokuPremium extends MobileSudoku {
	@Override
	protected boolean isBannerAdVersion() {
		return false;
	}

	@Override
	protected boolean isFullScreenAdVersion() {
		return false;
	}

	/**
	 * Overridden again by the MOBIROO subclass, which returns 22.
	 */
	@Override
	public int getAppIdForMessaging() {
		return 21;
	}
}
