/*
 * Stand-in for the crash-reporting SDK's reporting kit (a service this machine can't reach): it logs what it is
 * given instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

	public static final String TAG = "CrashReporterStub";

	private static Crashlytics instance;

	/** The kit's log, reached as getInstance().core */
	public final CrashlyticsCore core = new CrashlyticsCore();

	public static synchronized void start(Crashlytics kit) {
		instance = kit;
	}

	public static synchronized Crashlytics getInstance() {
		if (instance == null) {
			instance = new Crashlytics();
		}
		return instance;
	}

	public static void logException(Throwable t) {
		Log.i(TAG, "exception " + Log.getStackTraceString(t));
	}

	public static void log(String value) {
		Log.i(TAG, "value " + value);
	}

	public static void setUserIdentifier(String key) {
		Log.i(TAG, "key " + key);
	}
}
