package com.valterix.util.version;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Note: Only use this class when USE_SDK_INT in {@link VersionSpecificFunctionFacade}
 * is false: before level 4 the level is only given as the string Build.VERSION.SDK.
 */
final class SDK_String_VersionSpecificFunctionCallerFacade 
{
	@SuppressWarnings("deprecation")
	static int getSDK() 
	{
		return Integer.parseInt(Build.VERSION.SDK.trim());
	}
	
	/**
	 * Before Cupcake the ID stands in Settings.System.
	 */
	@SuppressWarnings("deprecation")
	static String getAndroidID(Context ctx)
	{
		return Settings.System.getString(ctx.getContentResolver(),
				Settings.System.ANDROID_ID);
	}
}
