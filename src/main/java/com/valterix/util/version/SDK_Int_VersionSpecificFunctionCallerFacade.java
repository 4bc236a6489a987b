/*
 * Answers version questions by comparing Build.VERSION.SDK_INT with Build.VERSION_CODES constants,
 * and reads ANDROID_ID from Settings.Secure. Because it touches SDK_INT directly,
 * VersionSpecificFunctionFacade calls into it only after its static probe has found that field.
 */
package com.valterix.util.version;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Note: Only use this class when USE_SDK_INT in {@link VersionSpecificFunctionFacade}
 * is true. 
 */
final class SDK_Int_VersionSpecificFunctionCallerFacade 
{
	static boolean isGINGERBREAD_AKA_2_3()
	{
		// Equality, not a range: true only on API 9 itself, so 2.3.3 (API 10) and later give
		// false.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD; 
	}
	
	static boolean isBEFORE_GINGERBREAD_MR1_AKA_2_3_3()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1; 
	}
	
	
	static boolean isBeforeECLAIR_AKA_2_0()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR; 
	}
	
	static boolean isBeforeECLAIR_MR1_AKA_2_1()
	{
		// Strictly less than, so on 2.1 itself (ECLAIR_MR1) this is false.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	static boolean isECLAIR_MR1_AKA_2_1()
	{
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1; 
	}
	
	@SuppressWarnings("static-access")
	static String getAndroidID(Context ctx)
	{
		return Settings.Secure.getString(ctx.getContentResolver(),
    			Settings.Secure.ANDROID_ID);
	}
	
	static boolean isHoneycombOrLater() 
    { 
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; 
    }
	
	static boolean isFROYO_AKA_2_2_OrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	static int getSDK() 
	{
		
		return Build.VERSION.SDK_INT;
	}
}
