/*
 * Premium variant flagged MOBIROO, with messaging app id 22, not 21.
 */
package com.jalnera.sudoku;

public final class MobileSudokuPremiumMOBIROO extends MobileSudokuPremium {
	@Override
	public boolean isMOBIROO() {
		return true;
	}
	
	@Override
	public int getAppIdForMessaging() {
		return 22;
	}
}
