/*
 * Stand-in for the crash-reporting SDK's start-up entry point (a service this machine can't reach),
 * under the obfuscated name the app calls. It keeps the kit it is given and logs the start.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.util.Log;

import com.a.a.a_2;

public class c {

	public static void a(Activity activity, a_2 kit) {
		a_2.start(kit);
		Log.i(a_2.TAG, "init " + activity.getClass().getName());
	}
}
