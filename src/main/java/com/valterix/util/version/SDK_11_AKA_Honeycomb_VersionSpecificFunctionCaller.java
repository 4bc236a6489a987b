/*
 * Thin static wrappers around WebView, Vibrator, View and Canvas methods of API level 11; none
 * checks the version, so VersionSpecificFunctionFacade calls them only after its Honeycomb check.
 */
package com.valterix.util.version;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

public class  SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller
{

	public static void webView_onPause(WebView wv) {
		wv.onPause();
	}

	public static void webView_onResume(WebView wv) {
		wv.onResume();
	}

	public static boolean hasVibrator(Vibrator v) {
		return v.hasVibrator();
	}

	public static void setLayerType(View v, boolean isSoftwareType, Paint layerPaint) 
	{
		@SuppressWarnings("static-access")
		int type = isSoftwareType ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE;
		v.setLayerType(type, layerPaint);
	}

	public static boolean isHardwareAccelerated(Canvas c) 
	{
		return c.isHardwareAccelerated();
	}

	public static boolean isHardwareAccelerated(View v) 
	{
		return v.isHardwareAccelerated();
	}
}
