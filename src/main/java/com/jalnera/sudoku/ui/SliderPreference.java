/*
 * Integer preference whose value is picked with a SeekBar laid out below its title. Dragging
 * updates an in-memory value that is persisted only when the finger lifts. The value starts at 5
 * unless an XML default or a stored value replaces it.
 */
package com.jalnera.sudoku.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalnera.sudoku.model.BoardOption;

public final class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener  {
	
	/**
	 * Last value accepted by the change listener; the bar snaps back to it when a change is
	 * rejected.
	 */
	private int progress = 5;

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWidgetLayoutResource(R.layout.slider_layout);
    }

    public SliderPreference(Context context) {
            this(context, null);
    }

    public SliderPreference(Context context, AttributeSet attrs) {
            this(context, attrs,0);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
            LinearLayout layout =  (LinearLayout)super.onCreateView(parent);                        
            layout.setOrientation(LinearLayout.VERTICAL);

            // The bar is set to the current value each time the view is rebuilt.
            SeekBar slider = (SeekBar) layout.findViewById(R.id.slider);            
            slider.setProgress(progress);
            slider.setOnSeekBarChangeListener(this);

            BoardOption.GAME_BOARD_POP_UP_TRANSPARENCY.markShown();

            return layout;
    }        

    @Override
    public void onProgressChanged(SeekBar slider, int newValue, boolean fromTouch) {
            // If a change listener returns false, the new value is rejected and the bar is reset,
            // for example dragged from 5 to 40 and put back to 5.
            if(!callChangeListener(Integer.valueOf(newValue)))
            {           
                slider.setProgress(progress);
            }        
            else{
                progress = newValue;
            }
    }

    @Override
    public void onStartTrackingTouch(SeekBar slider) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Persisting fires SharedPreferences listeners, so the settings screen refreshes its
        // percentage title once per drag, not on every step.
        persistInt(progress);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedarray, int index) {
            return typedarray.getInt(index, 5);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) 
    {
        if (defaultValue == null) {
            defaultValue = Integer.valueOf(5);
        }
        // On restore the stored int is read, with 5 if none is stored; otherwise the XML default,
        // or 5 when there is none, is used and also stored.
        progress = restore ? getPersistedInt(5) : ((Integer) defaultValue).intValue();
        
        if(!restore && shouldPersist()) {
            persistInt(progress);
        }
    }
}
