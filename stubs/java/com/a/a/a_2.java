/*
 * Stand-in for the crash-reporting SDK's reporting kit (a service this machine can't reach), under the
 * obfuscated names the app calls: it logs what it is given instead of sending it.
 */
package com.a.a;

import android.util.Log;

public class a_2 {

	public static final String TAG = "CrashReporterStub";

	private static a_2 instance;

	/** The kit's log, reached as e().c_3 */
	public final Core c_3 = new Core();

	public static class Core {
		public void a(String message) {
			Log.i(TAG, "log " + message);
		}
	}

	public static synchronized void start(a_2 kit) {
		instance = kit;
	}

	public static synchronized a_2 e() {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}

	public static void a(Throwable t) {
		Log.i(TAG, "exception " + Log.getStackTraceString(t));
	}

	public static void a(String value) {
		Log.i(TAG, "value " + value);
	}

	public static void b(String key) {
		Log.i(TAG, "key " + key);
	}
}
