/*
 * Public entry point for version-dependent calls: a static initializer probes by reflection
 * whether Build.VERSION.SDK_INT exists and, if not, whether the platform predates Cupcake, and the
 * methods then consult those two flags before delegating to the SDK_Int, Honeycomb, Cupcake or
 * SDK_String helper classes. Where a call is unavailable on the running version a fixed fallback
 * is used instead: false, true, null or doing nothing. Several answers are cached in static fields
 * after the first call, using -1 for not yet computed and 1 or 0 for true or false.
 */
package com.valterix.util.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

/**
 * So we can call android functions that aren't available in and or changed parameter usage in new android versions
 * 
 */
public final class VersionSpecificFunctionFacade 
{
    
	/**
	 * True once the API level is >= 4 (Build.VERSION.SDK_INT exists). 
	 */
	private static final boolean USE_SDK_INT; 
	static
	{
		boolean useSdkInt = true;

		try{
			 // Looked up reflectively so that a missing field shows up as an exception caught here
			 // rather than failing at a direct access; catching Throwable covers errors as well as
			 // NoSuchFieldException.
			 Build.VERSION.class.getField("SDK_INT");

		}catch (Throwable e) { useSdkInt = false; }

		//To check if we are at least Cupcake. Prior to cupcake View.class didn't 
		//have a getWindowVisibleDisplayFrame method
		boolean beforeCupcake = false;
        // The Cupcake probe runs only when SDK_INT is missing; with SDK_INT present the platform
        // is API 4 or later, so the before-Cupcake flag stays false.
        if (!useSdkInt) 
        {
            try {
				View.class.getMethod("getWindowVisibleDisplayFrame", Rect.class);
			} catch (Throwable e) 
			{
				beforeCupcake = true;
			}
        }
        
        
		// Both finals are set once, after both probes, so every later method sees a fixed pair of
		// flags.
		USE_SDK_INT = useSdkInt; 
		BEFORE_CUPCAKE_AKA_1_5 = beforeCupcake;
	}
	
	/**
	 * Assigned in the static block above; true only when both SDK_INT and
	 * getWindowVisibleDisplayFrame are absent.
	 */
	private static final boolean BEFORE_CUPCAKE_AKA_1_5;
    
	/* ----------------- From the SDK_Int ------------------ */
    
	public static void setLayerType(View v, boolean isSoftwareType, Paint layerPaint) 
	{
		// The order of the two guards matters here and below: the Honeycomb check reads SDK_INT,
		// which is done only once USE_SDK_INT is true.
		if (!USE_SDK_INT){
    		return;
    	}
    	
    	if (!SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater()) {
    		return;
    	}
    	
		SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.setLayerType(v, isSoftwareType, layerPaint);
	}

	/**
	 * Returns false on anything before Honeycomb without touching the Canvas.
	 */
	public static boolean isHardwareAccelerated(Canvas c) 
	{
		if (!USE_SDK_INT) {
    		return false;
    	}
    	if (!SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater()) {
    		return false;
    	}
    	
		return SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.isHardwareAccelerated(c);
	}

	public static boolean isHardwareAccelerated(View v) 
	{
		if (!USE_SDK_INT) {
    		return false;
    	}
    	if (!SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater()) {
    		return false;
    	}
		return SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.isHardwareAccelerated(v);
	}
    
    /**
     * SDK_INT appeared with Donut (API 4), so its presence alone answers this.
     */
    public static boolean isDonut_AKA_1_6_Or_Later()
    {
    	return USE_SDK_INT; 
    }
    
     public static Intent getLaunchIntentForPackage(PackageManager pm, String packageName) 
    {
    	// Before Cupcake this returns null, so callers must handle null as well as the
    	// PackageManager's own answer.
    	if (!isBeforeCupcake_AKA_1_5()) 
    	{//getLaunchIntentForPackage was available starting in cupcake
    		return SDK_1_5_AKA_Cupcake_VersionSpecificFunctionCaller.getLaunchIntentForPackage(pm, packageName);
    	}
    	
    	return null;
    }
    
    /**
     * Before Cupcake the intent is left unchanged.
     */
    public static void setIntentFlag_FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET(Intent intent)
    {
    	if (!isBeforeCupcake_AKA_1_5()) 
    	{//Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET was available starting in cupcake
    		SDK_1_5_AKA_Cupcake_VersionSpecificFunctionCaller.setIntentFlag_FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET(intent);
    	}
    }
    
    
    
    /**
     * -1 means not yet computed; the first getSDK call stores the level here.
     */
    static private int sdk = -1; 
     
     public static int getSDK() 
     {
    	 
    	 // Example: a first call on API 8 stores 8, and later calls return it without asking Build
    	 // again; a helper result of -1 would leave the cache unset and repeat the lookup.
    	 if (VersionSpecificFunctionFacade.sdk != -1 )
    	 {
    		 return VersionSpecificFunctionFacade.sdk;
    	 }
    	 
    	 int result;
    	 
    	 if (USE_SDK_INT) {

    		 
    		 result = SDK_Int_VersionSpecificFunctionCallerFacade.getSDK();

    	 }else{
    		 
    		 // Without SDK_INT the level comes from SDK_String_VersionSpecificFunctionCallerFacade
    		 // instead.
    		 result = SDK_String_VersionSpecificFunctionCallerFacade.getSDK();
    	 }
    	 
    	 VersionSpecificFunctionFacade.sdk = result;
    	 
    	 return VersionSpecificFunctionFacade.sdk;
   }
    
    
    
    /**
     * Returns true before Android 1.5 (Cupcake)
     */
   public static boolean isBeforeCupcake_AKA_1_5()
   {
  	   
   		return BEFORE_CUPCAKE_AKA_1_5;
   }
   

    /**
     * Tri-state cache: -1 unknown, 1 true, 0 false; the same scheme backs the next four checks.
     */
    static private int isGINGERBREAD_AKA_2_3 = -1; 
   public static boolean isGINGERBREAD_AKA_2_3()
   {
    	{
        	if (isGINGERBREAD_AKA_2_3 != -1){
        		return isGINGERBREAD_AKA_2_3 > 0;
        	}


        	boolean result; 
        	
        	if (USE_SDK_INT){

        		result = SDK_Int_VersionSpecificFunctionCallerFacade.isGINGERBREAD_AKA_2_3();

        	}else {
        		// Without SDK_INT the platform is older than Donut, so it cannot be Gingerbread.
        		result = false; 
        	}

        	isGINGERBREAD_AKA_2_3 =  (result ? 1 : 0);
        	
        	return result; 
        }
   }
   
   static private int isECLAIR_MR1_AKA_2_1 = -1; 
   public static boolean isECLAIR_MR1_AKA_2_1()
   {
    	{
    		if (isECLAIR_MR1_AKA_2_1 != -1){
        		return isECLAIR_MR1_AKA_2_1 > 0;
        	}


        	boolean result; 
        	
        	if (USE_SDK_INT){

        		result = SDK_Int_VersionSpecificFunctionCallerFacade.isECLAIR_MR1_AKA_2_1();

        	}else {
        		// Likewise, a pre-Donut platform cannot be 2.1.
        		result = false; 
        	}
        	isECLAIR_MR1_AKA_2_1 =  (result ? 1 : 0);
        	
        	return result; 
        }
   }

    static private int isBEFORE_ECLAIR_MR1_AKA_2_1=-1; 
   public static boolean isBefore_ECLAIR_MR1_AKA_2_1()
   {
    	{
    		if (isBEFORE_ECLAIR_MR1_AKA_2_1 != -1){
        		return isBEFORE_ECLAIR_MR1_AKA_2_1 > 0;
        	}


        	boolean result; 
        	
        	if (USE_SDK_INT){

        		result = SDK_Int_VersionSpecificFunctionCallerFacade.isBeforeECLAIR_MR1_AKA_2_1();

        	}else {
        		// No SDK_INT means a level below Donut, which is before 2.1, so the answer is true
        		// without any probe.
        		result = true; 
        	}

        	isBEFORE_ECLAIR_MR1_AKA_2_1 =  (result ? 1 : 0);
        	
        	return result; 
        }
   }

    static private int isBEFORE_ECLAIR_AKA_2_0 = -1; 
   public static boolean isBEFORE_ECLAIR_AKA_2_0()
   {
    	{
    		if (isBEFORE_ECLAIR_AKA_2_0 != -1){
        		return isBEFORE_ECLAIR_AKA_2_0 > 0;
        	}


        	boolean result; 
        	
        	if (USE_SDK_INT){

        		result = SDK_Int_VersionSpecificFunctionCallerFacade.isBeforeECLAIR_AKA_2_0();

        	}else {
        		// Same reasoning: a pre-Donut platform is before 2.0.
        		result = true; 
        	}
        	isBEFORE_ECLAIR_AKA_2_0 =  (result ? 1 : 0);
        	return result; 
        }
   }
   
   
   static private int isBEFORE_GINGERBREAD_MR1_AKA_2_3_3 = -1; 
   public static boolean isBEFORE_GINGERBREAD_MR1_AKA_2_3_3()
   {
    	{
    		if (isBEFORE_GINGERBREAD_MR1_AKA_2_3_3 != -1){
        		return isBEFORE_GINGERBREAD_MR1_AKA_2_3_3 > 0;
        	}


        	boolean result; 
        	
        	if (USE_SDK_INT){

        		result = SDK_Int_VersionSpecificFunctionCallerFacade.isBEFORE_GINGERBREAD_MR1_AKA_2_3_3();

        	}else {
        		// And before 2.3.3 as well.
        		result = true; 
        	}
        	
        	isBEFORE_GINGERBREAD_MR1_AKA_2_3_3 =  (result ? 1 : 0);
        	return result; 
        }
   }
   
   
   // The ANDROID_ID is looked up once and cached
   private static String ANDROID_ID = null; 
   /**
    * A separate flag lets a null ID be cached too; testing ANDROID_ID for null would repeat the
    * lookup on each call.
    */
   private static boolean haveAndroidID = false; 
   public static String getAndroidID(Context ctx) 
   {
	   String result;
	   if (haveAndroidID){
		   result = ANDROID_ID; 
	   }else {
		   
	    	// Three sources in order: the SDK_INT helper, the Cupcake helper when SDK_INT is
	    	// missing but Cupcake methods exist, else
	    	// SDK_String_VersionSpecificFunctionCallerFacade; the first two run the same
	    	// Settings.Secure query.
	    	if (USE_SDK_INT) {
	            
	    		result = SDK_Int_VersionSpecificFunctionCallerFacade.getAndroidID(ctx);
	    		
	        } else {
	        	if (!BEFORE_CUPCAKE_AKA_1_5){
	        		result = SDK_1_5_AKA_Cupcake_VersionSpecificFunctionCaller.getAndroidID(ctx);
	        	}
	        	else {
	        		result = SDK_String_VersionSpecificFunctionCallerFacade.getAndroidID(ctx);
	        	}
	        	
	        }
	    	
	    	ANDROID_ID = result;
	    	haveAndroidID = true;
	   }
    	
        return result; 
    }
   
   /**
    * Only a true answer is kept: once set it short-circuits, while a false result is computed
    * again on each call.
    */
   private static boolean isFROYO_AKA_2_2_OrLater = false;
   public static boolean isFROYO_AKA_2_2_OrLater(){
	   boolean result;
	   if( isFROYO_AKA_2_2_OrLater ){
		   result = true;
	   }else if( USE_SDK_INT == false ){
		   result = false;
	   }else {
		   isFROYO_AKA_2_2_OrLater = SDK_Int_VersionSpecificFunctionCallerFacade.isFROYO_AKA_2_2_OrLater();
		   result = isFROYO_AKA_2_2_OrLater;
	   }
	   return result;
   }
   
   
   public static boolean isHoneyCombOrLater(){
	   // The && keeps the SDK_INT helper from running when the field is missing.
	   return USE_SDK_INT && SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater();
   }
   
   // Before Honeycomb a vibrator is assumed to be present
   public static boolean hasVibrator(Vibrator v){
	   boolean result;
	   // USE_SDK_INT is tested first so the SDK_INT helper never runs without the field; v itself
	   // is read only on Honeycomb or later.
	   if (USE_SDK_INT && SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater()) {
		   result = SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.hasVibrator(v);
		   
	   }else{
		   result = true;
	   }
	   
	   return result;
   }
   
   public static void webView_onResume(WebView wv) {
		// On earlier platforms the WebView is left untouched; the Honeycomb wrapper is reached
		// only through this guard.
		if( USE_SDK_INT && SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater() ){
			SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.webView_onResume(wv);
		}
	}
   public static void webView_onPause(WebView wv) {
		// Same guard as webView_onResume, so before Honeycomb the pause does nothing.
		if( USE_SDK_INT && SDK_Int_VersionSpecificFunctionCallerFacade.isHoneycombOrLater() ){
			SDK_11_AKA_Honeycomb_VersionSpecificFunctionCaller.webView_onPause(wv);
		}
	}
}
