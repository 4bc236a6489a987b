/*
 * Wrappers that touch Build.VERSION.SDK_INT and the API 11 menu flags directly. CompatUtils calls
 * each of them only after confirming the SDK_INT field exists, and the menu ones only after its
 * API 11 check. The TargetApi annotation lets these calls build against an older minimum level.
 */
package com.valterix.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MenuItem;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class ApiLevelChecks
{
    
    static boolean isBelowApi9 ()
    {
        // True for levels below 9: level 8 gives true, level 9 gives false.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    static boolean isAtLeastApi11()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    static boolean isAtLeastApi8()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    
    static boolean isAtLeastApi16()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    
    static int getSdkInt()
    {
        return Build.VERSION.SDK_INT;
    }
    
    static void showAlways(MenuItem item)
    {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    
    static void showIfRoom(MenuItem item)
    {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

	public static boolean isAtLeastApi14()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

    
}
