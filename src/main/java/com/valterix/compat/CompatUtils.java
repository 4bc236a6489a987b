/*
 * Answers platform-level questions in a way that also runs on devices lacking
 * Build.VERSION.SDK_INT. A static initializer probes for that field once; each query then either
 * delegates to ApiLevelChecks or WebViewCompat or, without the field, falls back to a fixed answer
 * or the string-based SdkVersionReader. Several answers are cached in static fields after the
 * first call.
 */
package com.valterix.compat;

import android.graphics.Rect;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public final class CompatUtils
{

	/**
	 * False only when reflection could not find SDK_INT; it gates every call into ApiLevelChecks.
	 */
	private static final boolean hasSdkIntField;
	private static final boolean legacyDevice;

	/**
	 * -1 means not yet computed.
	 */
	private static int cachedSdkInt = -1;
	/**
	 * Like cachedApi8, remembers only a true answer, so a false one is checked again on every
	 * call.
	 */
	private static boolean cachedApi16 = false;
	/**
	 * Tri-state: -1 unknown, 1 true, 0 false.
	 */
	private static int cachedBelowApi9 = -1;
	private static int cachedApi14 = -1;
	private static boolean cachedApi8 = false;

	private static int unusedIntF = -1;
	private static int unusedIntG = -1;
	private static int unusedIntI = -1;
	private static int unusedIntJ = -1;
	private static String unusedString = null;
	private static boolean unusedFlagL = false;

	// Without Build.VERSION.SDK_INT, a missing getWindowVisibleDisplayFrame marks a legacy device
	static
	{
		boolean recognized = true;
		boolean legacy = false;
		try
		{
			Build.VERSION.class.getField("SDK_INT");
		}
		catch(Throwable t)
		{
			recognized = false;
			try
			{
				View.class.getMethod("getWindowVisibleDisplayFrame", Rect.class);
			}
			catch(Throwable t2)
			{
				legacy = true;
			}
		}
		hasSdkIntField = recognized;
		legacyDevice = legacy;
	}

	public static boolean isHardwareAccelerated(View view)
	{
		// Without the field, or below API 11, reports false without touching the view.
		return hasSdkIntField && ApiLevelChecks.isAtLeastApi11() ? WebViewCompat.isHardwareAccelerated(view) : false;
	}

	public static int getSdkInt()
	{
		if(cachedSdkInt != -1) {
			return cachedSdkInt;
		}

		// Without the field, the level comes from parsing the Build.VERSION.SDK string instead.
		cachedSdkInt = hasSdkIntField ? ApiLevelChecks.getSdkInt() : SdkVersionReader.getSdkVersion();

		return cachedSdkInt;
	}

	public static boolean isLegacyDevice()
	{
		return legacyDevice;
	}

	public static boolean isAtLeastApi11()
	{
		return hasSdkIntField && ApiLevelChecks.isAtLeastApi11();
	}

	public static boolean isAtLeastApi16()
	{
		if(cachedApi16) {
			return true;
		}

		if(!hasSdkIntField) {
			return false;
		}

		cachedApi16 = ApiLevelChecks.isAtLeastApi16();

		return cachedApi16;
	}

	public static void showAlways(MenuItem item)
	{
		if(CompatUtils.isAtLeastApi11())
		{
			ApiLevelChecks.showAlways(item);
		}
	}

	public static void showIfRoom(MenuItem item)
	{
		if(CompatUtils.isAtLeastApi11())
		{
			ApiLevelChecks.showIfRoom(item);
		}
	}

	public static boolean isBelowApi9()
	{
		if(cachedBelowApi9 != -1) {
			return cachedBelowApi9 > 0 ? true : false;
		}

		// Without the field the device is assumed to be below API 9.
		boolean isBelowApi9 = true;

		if(hasSdkIntField)
		{
			isBelowApi9 = ApiLevelChecks.isBelowApi9();
		}

		cachedBelowApi9 = isBelowApi9 ? 1 : 0;

		return isBelowApi9;
	}

	public static boolean isAtLeastApi14()
	{
		if(cachedApi14 != -1) {
			return cachedApi14 > 0 ? true : false;
		}

		boolean isAtLeastApi14 = false;
		if(CompatUtils.hasSdkIntField)
		{
			isAtLeastApi14 = ApiLevelChecks.isAtLeastApi14();
		}

		cachedApi14 = isAtLeastApi14 ? 1 : 0;

		return isAtLeastApi14;
	}

	public static boolean isAtLeastApi8()
	{
		if(cachedApi8) {
			return true;
		}

		if(!hasSdkIntField) {
			return false;
		}

		cachedApi8 = ApiLevelChecks.isAtLeastApi8();

		return cachedApi8;
	}

	public static void pauseWebView(WebView webView){
		if( hasSdkIntField && ApiLevelChecks.isAtLeastApi11()){
			WebViewCompat.pauseWebView(webView);
		}
	}

	public static void resumeWebView(WebView webView){
		if( hasSdkIntField && ApiLevelChecks.isAtLeastApi11()){
			WebViewCompat.resumeWebView(webView);
		}
	}



}
