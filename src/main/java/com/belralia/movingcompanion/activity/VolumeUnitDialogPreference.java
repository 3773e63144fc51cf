/*
 * Lets the user pick one volume unit from two rows of toggle buttons and saves it to shared
 * preferences under "volume_symbol" only when the dialog is confirmed. onBindDialogView attaches
 * both listeners to every button, then reads the stored symbol and checks the button whose string
 * resource matches it. Both listeners and onDialogClosed share the selectedSymbol field, which the
 * listeners fill from the checked button's "on" text, so that text must equal the string resources
 * compared here.
 */
package com.belralia.movingcompanion.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.belralia.movingcompanion.lite.R;

public class VolumeUnitDialogPreference extends DialogPreference {

    private LinearLayout toggleButtonLayoutUpper;
    private LinearLayout toggleButtonLayoutLower;

    // Store the selected unit symbol
    private String selectedSymbol;

    public VolumeUnitDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turning off built-in persistence means nothing is stored unless onDialogClosed writes it
        // explicitly.
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_volume_unit);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        toggleButtonLayoutUpper = view.findViewById(R.id.volumeUnitToggleButtonLayoutUpper);
        toggleButtonLayoutLower = view.findViewById(R.id.volumeUnitToggleButtonLayoutLower);

        // Prepare the toggle buttons for changing the unit symbol
        for (int i = 0; i < toggleButtonLayoutUpper.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutUpper.getChildAt(i);
            toggleButton.setOnClickListener(volumeUnitToggleButtonClickListener);
            toggleButton.setOnCheckedChangeListener(volumeUnitToggleButtonCheckedListener);
        }

        // The listeners are attached before the stored choice is checked below, so that setChecked
        // call also fires the checked-change listener.
        for (int i = 0; i < toggleButtonLayoutLower.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutLower.getChildAt(i);
            toggleButton.setOnClickListener(volumeUnitToggleButtonClickListener);
            toggleButton.setOnCheckedChangeListener(volumeUnitToggleButtonCheckedListener);
        }

        // Display the stored session symbol using the temp unit symbol variable
        SharedPreferences prefs = getSharedPreferences();
        // With nothing stored yet, the cubic meter string is the default and the first upper
        // button gets checked.
        selectedSymbol = prefs.getString("volume_symbol", getContext().getString(R.string.cubic_meter));
        // Upper row children 0 to 2 map to cubic meter, liter and milliliter, and lower row
        // children 0 to 2 to cubic yard, cubic foot and gallon; an unmatched stored symbol checks
        // no button but stays in selectedSymbol, so confirming without a click saves it again.
        if (selectedSymbol.equals(getContext().getString(R.string.cubic_meter))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(0)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.liter))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(1)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.milliliter))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(2)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.cubic_yard))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(0)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.cubic_foot))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(1)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.gallon))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(2)).setChecked(true);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On cancel, the stored symbol and the summary stay as they were.
        if (positiveResult) {
            // Change the summary to current symbol
            setSummary(selectedSymbol);
            // Store the set value persistently
            SharedPreferences prefs = getSharedPreferences();
            prefs.edit().putString("volume_symbol", selectedSymbol).apply();
        }
        super.onDialogClosed(positiveResult);
    }

    // LISTENERS

    private View.OnClickListener volumeUnitToggleButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First deselect all of the toggle buttons
            for (int i = 0; i < toggleButtonLayoutUpper.getChildCount(); i++) {
                ((ToggleButton) toggleButtonLayoutUpper.getChildAt(i)).setChecked(false);
            }
            // Clearing every button, including the one just clicked, then checking it again makes
            // the rows act as a single-choice group, so a click on the already-checked button
            // cannot leave nothing selected.
            for (int i = 0; i < toggleButtonLayoutLower.getChildCount(); i++) {
                ((ToggleButton) toggleButtonLayoutLower.getChildAt(i)).setChecked(false);
            }

            ToggleButton clickedToggleButton = (ToggleButton) v;
            clickedToggleButton.setChecked(true);
            selectedSymbol = clickedToggleButton.getTextOn().toString();
        }
    };

    private CompoundButton.OnCheckedChangeListener volumeUnitToggleButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecks fire this too but are ignored, so selectedSymbol only ever takes the text
            // of a newly checked button.
            if (isChecked) {
                selectedSymbol = ((ToggleButton) buttonView).getTextOn().toString();
            }
        }
    };

}
