/*
 * Stand-in for Samsung AdHub (com.sec.android.ad), an ad service: only the members this project calls.
 */
package com.sec.android.ad.info;

public final class AdSize {
	public static final AdSize BANNER_320x50 = new AdSize(320, 50);
	public static final AdSize BANNER_640x100 = new AdSize(640, 100);
	public static final AdSize TABLET_728x90 = new AdSize(728, 90);

	private final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
