package com.jalnera.sudoku.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root layout of the game screen; the ad facade places its banner at the top of it. Where GameView
 * leaves the banner there (portrait with the digit pad), the board is laid out below the banner.
 */
public class MyRelativeLayout extends RelativeLayout {

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View board = getChildAt(0);
		View banner = getChildCount() > 1 ? getChildAt(1) : null;
		if (banner != null && banner.getVisibility() == VISIBLE && banner.getTop() == 0 && banner.getBottom() > 0) {
			board.layout(0, banner.getBottom(), r - l, b - t);
		}
	}
}
