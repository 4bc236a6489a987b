/*
 * Entry screen that reads the ad style and digit entry preferences, sets up ads and display flags,
 * then shows a layout holding SplashView. The view calls launchNext when its animation ends or is
 * skipped. launchNext starts the next activity for a result and finishes this one, and two flags
 * keep each of these steps to a single run. BoardOption state is loaded in onStart and written
 * back in onPause.
 */
package com.jalnera.sudoku.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.ads.AdViewControllerFacade;
import com.jalnera.sudoku.model.BoardOption;
import com.jalnera.sudoku.model.SessionTracker;

public class SplashActivity extends Activity {
	
	private final boolean skipAnimation = false;
	
	private final int animationDelay = 1; 
	
	private SplashView splashView;
	/**
	 * Guards that let launchNext and finish run at most once, since the view may call launchNext
	 * on every frame.
	 */
	private boolean launchRequested = false;
    private boolean finishRequested = false;
    
    /**
     * When false, launchNext targets whatever prepareIntent sets instead of MobileSudoku.
     */
    protected boolean isGameFlow() {
    	return true;
    }
	
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		// Init crash handler
		CrashReporter.init(this);

		super.onCreate(savedInstanceState);
		
		int adChoice = 0;
		int normalWindowing = 1;

    	try
    	{
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		    // Both values are stored as strings, with defaults of ad style 0 and digit entry 1. If
		    // either parse throws, windowing falls back to 1 and adChoice keeps whatever value was
		    // reached before the failure.
		    adChoice = Integer.parseInt(sharedPrefs.getString("ad_style_pref", Integer.toString(0)));
		    
		    String digitEntry = sharedPrefs.getString("digit_entry", Integer.toString(1));
		    normalWindowing = Integer.parseInt(digitEntry);
    	}
    	catch(Throwable t)
    	{
    		// unreadable prefs: fall back to window mode
    		normalWindowing = 1;
    	}
    	
    	
    	if(isGameFlow())
    		AdViewControllerFacade.init(1, false, adChoice);

		launchRequested = false;
        finishRequested = false;
		
        // Any nonzero digit entry value means windowing, so "1" gives true and "0" gives false.
        boolean useWindowing = (normalWindowing != 0)? true : false;
        
        SessionTracker.initDisplayFlags(this, useWindowing, isGameFlow(), adChoice == 0);
		
		// go full screen
		if(MobileSudoku.fullScreen || 
			(MobileSudoku.fullScreenInLandscape && useWindowing == true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		setContentView(R.layout.splash);
		
		splashView = (SplashView) findViewById(R.id.splashView); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Usually launchNext has already finished the activity; the flag prevents a second finish
		// call.
		if(!finishRequested)
		{
			finishRequested = true;
			finish();
		}
	}
	
	// hook for subclasses to set the target when not in the game flow
	protected void prepareIntent(Intent intent) { }
	
	protected void setGameClass(Intent intent) {
		// set the class that will be launched when the splash screen ends
		intent.setClass(this, MobileSudoku.class);
	}
	
	public void launchNext() {
		if(!launchRequested)
		{
			// launchRequested turns repeated calls from the drawing loop into no-ops.
			BoardOption.hide();
			launchRequested = true;
			
			Intent intent = new Intent();

			if(isGameFlow()) {
				setGameClass(intent);
			} else {
				prepareIntent(intent);
			}
			
			// expect a result from whatever it is we are launching
			startActivityForResult(intent, 0);
			
			// Finishing right after starting the next activity keeps this screen out of the back
			// stack.
			if(!finishRequested) {
	            finishRequested = true;
	            finish();
	        }
		}
	}

	@Override
	protected synchronized void onDestroy() 
	{
		// recycle bitmaps to free memory
		try
		{
			// Recycling the bitmaps also stops the view from drawing; any failure is logged so
			// super.onDestroy still runs.
			if(splashView != null)
			{
				splashView.recycleSprites();
				splashView = null;
			}
		}
		catch(Throwable t)
		{
			CrashReporter.logException(t);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();		
		// save sits outside the try, so only a failing commit is caught and logged.
		BoardOption.save(editor);
		
		try
		{
			editor.commit();
		}
		catch(Throwable t)
		{
			CrashReporter.logException(t);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Loading comes first so SPLASH_SCREEN_SKIP.show acts on the stored state; this runs on
		// every start.
		BoardOption.load(PreferenceManager.getDefaultSharedPreferences(this));
		BoardOption.SPLASH_SCREEN_SKIP.show(this);
	}
}
