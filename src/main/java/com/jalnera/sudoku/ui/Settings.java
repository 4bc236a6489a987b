/*
 * Preference screen for the game's settings, hosted in a PreferenceActivity that hands its
 * lifecycle, content and menu calls to an AppCompatDelegate so a Toolbar can act as its action
 * bar. onCreate looks up the preferences by key and removes the groups that the launching intent
 * says to hide. It also fills in default list values and records which board options were shown.
 * updatePreferenceTitles rewrites each title as "label: current value" and enables or disables
 * dependent options; it runs once from onCreate and again from onSharedPreferenceChanged while the
 * listener registered in onResume is active. onCreateDialog builds the confirmation dialogs for
 * resetting scores and for the flag-invalid option when they are first requested.
 */
package com.jalnera.sudoku.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.model.BoardOption;
import com.jalnera.sudoku.model.HallOfFameEntry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Dialog ids passed to showDialog and matched in the switch of onCreateDialog; the two values
     * only need to differ from each other.
     */
    private static final int RESET_DIALOG_ID = 400;
    private static final int FLAG_INVALID_CONFIRM_DIALOG = 200;
    /**
     * Preference handles found by key in onCreate; the casts there require the settings XML to
     * declare each key with the matching preference type.
     */
    private EditTextPreference emailPref;
	private EditTextPreference passwordPref;
	private EditTextPreference nickPref;
	private SliderPreference transparencyPref;
	private ListPreference boardPatternPref;
	private ListPreference digitEntryPref;
	private ListPreference digitEntryDefaultModePref;
	private ListPreference autoPencilPref;
	private ListPreference highlightDigitPref;
	private ListPreference adStylePref;
	/**
	 * Decides whether the digit entry, double-tap and transparency options stay on screen, which
	 * branch updatePreferenceTitles takes, and whether digit entry key changes refresh the titles.
	 */
	private boolean showPopUpUi;
	/**
	 * When false the whole ads category is removed, and adStylePref is then only touched behind an
	 * adVersion check.
	 */
	private boolean adVersion;
	private CheckBoxPreference doubleTapPref;
    private CheckBoxPreference flagInvalidPref;
    /**
     * Created on first use by getAppCompatDelegate and reused after that, so every override works
     * with one delegate.
     */
    private AppCompatDelegate appCompatDelegate;

    /**
     * Every menu item, the toolbar's up arrow included, navigates up to the parent activity and is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The delegate's view factory and onCreate must run before super.onCreate so AppCompat can
        // inflate and style the views this activity creates.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(bundle);
        super.onCreate(bundle);
		
		Intent intent = getIntent();
		
		// go full screen if needed
		boolean gotoFullScreen = intent.getBooleanExtra("com.jalnera.sudoku.go_full_screen", false);		
		// Window flags are set before setContentView so the layout is sized for full screen from
		// the start; the extra defaults to false.
		if(gotoFullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.settingsToolbar);
		
		// Inflates the preference hierarchy that every findPreference lookup below depends on.
		this.addPreferencesFromResource(R.xml.settings);
		
		// Once the toolbar is the support action bar, setTitle and getActionBarCompat below act on
		// it, because onTitleChanged forwards titles to the delegate.
		installToolbar(toolbar);

		setTitle(R.string.sudoku);
		
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);

		PreferenceScreen screen = getPreferenceScreen();

		emailPref = (EditTextPreference) screen.findPreference("email");	
		passwordPref = (EditTextPreference) screen.findPreference("password");
		nickPref = (EditTextPreference) screen.findPreference("nick");
		transparencyPref = (SliderPreference) screen.findPreference("input_transparency");
		boardPatternPref = (ListPreference) screen.findPreference("board_pattern");
		flagInvalidPref = (CheckBoxPreference)screen.findPreference("flagInvalid");
		autoPencilPref = (ListPreference) screen.findPreference("autoPencilModeSetting");
		highlightDigitPref = (ListPreference) screen.findPreference("highlightSelectedDigit");
		doubleTapPref = (CheckBoxPreference) screen.findPreference("doubleTapToEdit");
		
		// default board pattern
		if(boardPatternPref.getEntry() == null)
			boardPatternPref.setValueIndex(2);

		digitEntryPref = (ListPreference) screen.findPreference("digit_entry");
		digitEntryDefaultModePref = (ListPreference) screen.findPreference("digit_entry_default_mode");
		
		// A missing extra counts as the ad version.
		adVersion = intent.getBooleanExtra("com.jalnera.sudoku.is_ad_version", true);
	
		// the ad style prefs only exist in the ad version
		adStylePref = (ListPreference) screen.findPreference("ad_style_pref");
		// A new user gets the first ad style stored; outside the ad version the whole ads category
		// is dropped from the screen.
		if(adVersion)
		{
			if(adStylePref.getEntry() == null)
				adStylePref.setValueIndex(0);
		}
		else
		{
			PreferenceCategory category = (PreferenceCategory) this.findPreference("category_ads");
			screen.removePreference(category);			
		}

		// Without the extra, the pop-up options are shown only when the stored digit entry value
		// parses to 0, so "0" gives true and "1" gives false. The parse runs even when the extra
		// is present, because Java evaluates the argument first.
		showPopUpUi = intent.getBooleanExtra("com.jalnera.sudoku.do_show_pop_up_ui_option", Integer.parseInt(digitEntryPref.getValue()) == 0 );
	
		if(showPopUpUi)
		{
			// set a default value, for new users
			if(digitEntryPref.getEntry() == null)
				digitEntryPref.setValueIndex(1);
			// New users get the second digit entry style and the first default mode;
			// updatePreferenceTitles applies the same defaults if they are still missing.
			if(digitEntryDefaultModePref.getEntry() == null)
				digitEntryDefaultModePref.setValueIndex(0);
		}
		else
		{
			// Hiding the pop-up UI removes the digit entry, double-tap and transparency
			// preferences from their categories. The fields still point at them, so the later
			// setTitle and setEnabled calls change only detached objects.
			PreferenceCategory category = (PreferenceCategory) this.findPreference("category_behavior");
			category.removePreference(digitEntryPref);
			category.removePreference(doubleTapPref);
			
			category = (PreferenceCategory) this.findPreference("category_display");
			category.removePreference(transparencyPref);
		}

		// Resetting scores goes through a confirmation dialog instead of acting on the click;
		// returning true marks the click as handled.
		Preference button = findPreference("reset_scores_button");
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		        showDialog(RESET_DIALOG_ID);		         
		        return true;
		    }
		};		
		button.setOnPreferenceClickListener(listener);
		
		// These five options are marked shown each time the screen opens; the transparency option
		// is marked separately, when its slider view is created.
		List<BoardOption> options = Arrays.asList(BoardOption.GAME_BOARD_SHOW_DIGITS,
												  BoardOption.GAME_BOARD_PATTERN,
												  BoardOption.GAME_BOARD_PENCIL_AUTO_FILL, 
												  BoardOption.GAME_BOARD_CELL_HIGHLIGHT, 
												  BoardOption.AD_CHOICE);
									
		for(BoardOption option: options)
			option.markShown();
		
		// Titles are set before the first draw, and the returned SharedPreferences is reused to
		// persist BoardOption state.
		SharedPreferences sharedPrefs = updatePreferenceTitles();

		// update prefs
		try {
			// BoardOption.save writes into the editor and commit writes synchronously; any error
			// is swallowed so saving cannot stop the screen from opening.
			final SharedPreferences.Editor editor = sharedPrefs.edit();			
			BoardOption.save(editor);
			editor.commit();
		} catch (Throwable t) {
			// failures here are ignored
		}		
	}

	/**
	 * Rebuilds each list and text preference title from the default SharedPreferences and sets
	 * enabled states that depend on other values, then returns those SharedPreferences. It can run
	 * repeatedly because it only reads values and stores defaults where they are missing.
	 */
	private SharedPreferences updatePreferenceTitles() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String currentEmail = sharedPrefs.getString("email", null);
		
		String label = getString(R.string.email);
		// A missing email or nick shows the bare label, while an empty stored string still gets
		// the colon, giving "label: ".
		this.emailPref.setTitle((currentEmail != null)? label + ": " + currentEmail : label);
		
		String currentPassword = sharedPrefs.getString("password", null);
		String label2 = getString(R.string.password);
		// The password itself is never shown: a null or blank value gives just the label, and
		// anything else gives the label plus a fixed mask. For example, "  " shows the label alone
		// and "abc" shows the label followed by ": ****".
		this.passwordPref.setTitle((currentPassword != null)? label2 + ((currentPassword.trim().equals(""))?"":": ****") : label2);
		
		String currentNick = sharedPrefs.getString("nick", null);
		String label3 = getString(R.string.alias);
		this.nickPref.setTitle((currentNick != null)? label3 + ": " + currentNick : label3);
		
		// update text version of percentage when slider is changed
		int progress = sharedPrefs.getInt("input_transparency", 5);
		String labelTrans = getString(R.string.pop_up_transparency);
		// The slider stores an int with default 5, so a fresh install shows "label: 5%".
		this.transparencyPref.setTitle(labelTrans + ": " + progress+ "%");
		
		CharSequence patternEntry = boardPatternPref.getEntry();

		// no pattern stored yet: fall back to the default and show it accordingly
		if(patternEntry == null)
		{
			// A null entry means no stored value, so index 2 is stored and noPattern below comes
			// out true.
			patternEntry = getString(R.string.block_pattern_none);
			boardPatternPref.setValueIndex(2);
		}
		
		String patternTitle = getString(R.string.block_pattern_title);		
		boardPatternPref.setTitle(patternTitle + ": " + patternEntry);
		
		// The match is on the displayed entry text against the none string, so crosshairs,
		// highlight and bold are enabled only while no block pattern is chosen.
		boolean noPattern = patternEntry.equals(getString(R.string.block_pattern_none));
				
		PreferenceScreen screen = getPreferenceScreen();
		// These lookups have no null check, so all three keys must exist in the settings XML.
		screen.findPreference("crosshairs").setEnabled(noPattern);
		screen.findPreference("highlight").setEnabled(noPattern);
		screen.findPreference("bold").setEnabled(noPattern);
		
		// Only the ad version keeps the ad style preference on screen, so its title is updated
		// only then.
		if(adVersion)
		{
			CharSequence adStylePrefEntry = adStylePref.getEntry();
			String adStylePrefTitle = getString(R.string.ad_style_pref_title);		
			adStylePref.setTitle(adStylePrefTitle + ": " + adStylePrefEntry);
		}
		
		// enable or disable options that depend on the digit entry mode
		try	{
			if(showPopUpUi)
			{
				CharSequence digitEntryEntry = digitEntryPref.getEntry();
				String digitEntryTitle = getString(R.string.number_entry_title);
				
				if(digitEntryEntry == null)
				{
					// Same default as in onCreate, the second entry, applied again if the value
					// has been cleared since.
					digitEntryPref.setValueIndex(1);
					digitEntryEntry = digitEntryPref.getEntry();
				}
				
				digitEntryPref.setTitle(digitEntryTitle + ": " + digitEntryEntry);
				
				// enable/disable settings based on pref value
				if(digitEntryEntry.equals(digitEntryPref.getEntries()[1]))
				{
					// When the second entry is selected, transparency and double-tap are disabled
					// and the default mode option is enabled; any other entry reverses all three.
					transparencyPref.setEnabled(false);
					doubleTapPref.setEnabled(false);
	
					digitEntryDefaultModePref.setEnabled(true);
	
					CharSequence digitEntryDefaultValue = digitEntryDefaultModePref.getEntry();
					String digitEntryDefaultTitle = getString(R.string.number_entry_default_mode_title);
					
					if(digitEntryDefaultValue == null)
					{
						digitEntryDefaultModePref.setValueIndex(0);
						digitEntryDefaultValue = digitEntryDefaultModePref.getEntry();
					}	
					
					digitEntryDefaultModePref.setTitle(digitEntryDefaultTitle + ": " + digitEntryDefaultValue);
				} 
				else 
				{
					transparencyPref.setEnabled(true);
					doubleTapPref.setEnabled(true);
					digitEntryDefaultModePref.setEnabled(false);
				}
			}
			else
			{
				// With the pop-up UI hidden only the default mode title is refreshed, falling back
				// to the first value when none is stored.
				CharSequence digitEntryDefaultValue = digitEntryDefaultModePref.getEntry();
				String digitEntryDefaultTitle = getString(R.string.number_entry_default_mode_title);
				if(digitEntryDefaultValue == null)
				{
					digitEntryDefaultModePref.setValueIndex(0);
					digitEntryDefaultValue = digitEntryDefaultModePref.getEntry();
				}	
				
				digitEntryDefaultModePref.setTitle(digitEntryDefaultTitle + ": " + digitEntryDefaultValue);
			}
		} catch(Throwable t) {
			// the digit entry prefs are bogus
			CrashReporter.logException(t);
		}
		
		// Auto-pencil and highlight titles use the entry as stored; no default is applied to them
		// here.
		CharSequence autoPencilEntry = autoPencilPref.getEntry();
		String autoPencilTitle = getString(R.string.auto_pencil_title);

		autoPencilPref.setTitle(autoPencilTitle + ": " + autoPencilEntry);

		CharSequence highlightEntry = highlightDigitPref.getEntry();
		String highlightTitle = getString(R.string.highlight_selection);

		highlightDigitPref.setTitle(highlightTitle + ": " + highlightEntry);
		
		return sharedPrefs;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// watch for preference changes so we can keep the summaries updated
		PreferenceScreen screen = getPreferenceScreen();
		// Registered here and removed in onPause, so titles track changes only while the screen is
		// in front; the listener is the activity itself.
		SharedPreferences sharedPrefs = screen.getSharedPreferences();
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);		
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceScreen screen = getPreferenceScreen();
		SharedPreferences sharedPrefs = screen.getSharedPreferences();
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);		
	}

	/**
	 * Called for every key written to the default SharedPreferences while registered, including
	 * values this class writes itself through setValueIndex or setChecked(false).
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Digit entry keys are matched with endsWith rather than equals, so any key ending in
		// those strings also refreshes the titles; the digit entry key counts only while the
		// pop-up UI is shown.
		if(key.equals(emailPref.getKey()) || 
						key.equals(passwordPref.getKey()) || 
						key.equals(nickPref.getKey()) || 
						key.equals(transparencyPref.getKey()) || 
						key.equals(boardPatternPref.getKey()) ||
						(adVersion && key.equals(adStylePref.getKey())) ||
						key.equals(autoPencilPref.getKey()) || 
						key.equals(highlightDigitPref.getKey()) || 
						(showPopUpUi && key.endsWith(digitEntryPref.getKey())) || 
						key.endsWith(digitEntryDefaultModePref.getKey()))
		{
			updatePreferenceTitles();
		}
		
		// Only the first matching branch records a use, so one change marks at most one option;
		// "showDigitCount" is matched by its literal key.
		if(key.equals(transparencyPref.getKey()))
			BoardOption.GAME_BOARD_POP_UP_TRANSPARENCY.markUsed();
		else if(key.equals("showDigitCount"))
			BoardOption.GAME_BOARD_SHOW_DIGITS.markUsed();
		else if(key.equals(boardPatternPref.getKey()))
			BoardOption.GAME_BOARD_PATTERN.markUsed();
		else if(key.equals(autoPencilPref.getKey()))
			BoardOption.GAME_BOARD_PENCIL_AUTO_FILL.markUsed();
		else if(key.equals(highlightDigitPref.getKey()))
			BoardOption.GAME_BOARD_CELL_HIGHLIGHT.markUsed();
		else if(adVersion && key.equals(adStylePref.getKey()))
			BoardOption.AD_CHOICE.markUsed();	
		
		// Confirmation is asked only when the box becomes checked. Unchecking it, including the
		// uncheck done by this dialog's cancel handlers, fires this method again but shows
		// nothing.
		if(flagInvalidPref.isChecked() && key.equals(flagInvalidPref.getKey()))
			showDialog(FLAG_INVALID_CONFIRM_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an id the switch does not handle.
		Dialog dialog = null;
		
		switch (id) {
		case RESET_DIALOG_ID:			
			AlertDialog.Builder resetBuilder = new AlertDialog.Builder(this);
			resetBuilder.setMessage(getString(R.string.reset_scores_confirmation_msg));
			// The positive button deletes the stored hall-of-fame entries at once through a fresh
			// editor, with no undo.
			resetBuilder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Settings.this);
					SharedPreferences.Editor editor = prefs.edit();
					
					// Only the map's keys are read; the arrays sized 11 match the per-level count
					// of entries removed below.
					Map<String, HallOfFameEntry[]> halls = new HashMap<String, HallOfFameEntry[]>(4);
					halls.put("easy", new HallOfFameEntry[11]);
					halls.put("medium", new HallOfFameEntry[11]);
					halls.put("hard", new HallOfFameEntry[11]);
					halls.put("very", new HallOfFameEntry[11]);
					halls.put("last", new HallOfFameEntry[11]);
					
					for(Map.Entry<String, HallOfFameEntry[]> level: halls.entrySet())
					{
						String levelString = level.getKey();
						
						// Removes eleven keys per level, "hof.easy.0" through "hof.easy.10" and
						// likewise for each of the five levels, 55 keys in all.
						for(int i = 0; i < 11 ; i++)
						{
							editor.remove("hof." + levelString + "." + i);
						}
					}
					
					editor.commit();
				}
			});
			
			resetBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// leave things as they were if player changes mind
				}
			});
			dialog = resetBuilder.create();
			break;
		case FLAG_INVALID_CONFIRM_DIALOG:			
			Resources res = getResources();
			
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
			// The message is a format string that receives the flag-invalid label as its argument.
			confirmBuilder.setMessage(res.getString(R.string.flag_illegal_confirmation_msg, res.getString(R.string.flag_invalid)));
			confirmBuilder.setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// keep the setting as chosen
				}
			});
			// Cancel and the back button both uncheck the box, which stores false, while yes
			// leaves the value already stored.
			confirmBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// don't store as true if player changes mind
					flagInvalidPref.setChecked(false);
				}
			});
			// do the same if user pressed the back button
			confirmBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					flagInvalidPref.setChecked(false);
				}
			});

			dialog = confirmBuilder.create();
			break;
		}
		
		return dialog;
	}

    /**
     * Each lifecycle override below calls the platform method first and the delegate second, which
     * keeps the AppCompat action bar in step with the activity.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getAppCompatDelegate().onPostCreate(bundle);
    }

    /**
     * Returns the support action bar backed by the toolbar passed to installToolbar.
     */
    public ActionBar getActionBarCompat() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    public void installToolbar(@Nullable Toolbar toolbar) {
        getAppCompatDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompatDelegate().getMenuInflater();
    }

    /**
     * The setContentView and addContentView overloads route content through the delegate so it is
     * placed inside AppCompat's decor that hosts the toolbar.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        getAppCompatDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getAppCompatDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }

        return appCompatDelegate;
    }

}
