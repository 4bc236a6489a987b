/*
 * Stand-in for the crash-reporting SDK's core kit, reached as Crashlytics.getInstance().core: it logs what it is
 * given instead of sending it.
 */
package com.crashlytics.android.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsCore {
	public void log(String message) {
		Log.i(Crashlytics.TAG, "log " + message);
	}
}
