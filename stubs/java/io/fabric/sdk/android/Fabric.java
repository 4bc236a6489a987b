/*
 * Stand-in for the crash-reporting SDK's start-up entry point (a service this machine can't reach).
 * It keeps the kit it is given and logs the start.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	public static void with(Activity activity, Crashlytics kit) {
		Crashlytics.start(kit);
		Log.i(Crashlytics.TAG, "init " + activity.getClass().getName());
	}
}
