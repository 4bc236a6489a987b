/*
 * Wrappers for calls that exist from Cupcake on: reading ANDROID_ID, adding the
 * clear-when-task-reset flag and looking up a package's launch intent; the facade reaches them
 * only after ruling out pre-Cupcake platforms.
 */
package com.valterix.util.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class SDK_1_5_AKA_Cupcake_VersionSpecificFunctionCaller 
{
	@SuppressWarnings("static-access")
	static String getAndroidID(Context ctx)
	{
		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	static void setIntentFlag_FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET(Intent intent)
	{
		// Adds the flag, keeping those already on the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	}
	
	static Intent getLaunchIntentForPackage(PackageManager pm, String packageName)
	{
		return pm.getLaunchIntentForPackage(packageName);
	}
}
