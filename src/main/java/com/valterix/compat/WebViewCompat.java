/*
 * Direct calls to WebView pause and resume and to View.isHardwareAccelerated, which CompatUtils
 * reaches only after its API 11 check.
 */
package com.valterix.compat;

import android.view.View;
import android.webkit.WebView;

public class WebViewCompat
{  
    
    public static void pauseWebView(WebView webView){
            webView.onPause();
    }
    
    public static void resumeWebView(WebView webView){
            webView.onResume();
    }

    public static boolean isHardwareAccelerated(View view)
	{
		return view.isHardwareAccelerated();
	}
    
}
