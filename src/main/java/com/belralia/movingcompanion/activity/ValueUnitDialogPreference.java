package com.belralia.movingcompanion.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.belralia.movingcompanion.lite.R;

/**
 * Dialog for picking a currency symbol and whether it goes before or after the amount. Stored
 * under "currency_symbol" and "currency_symbol_position".
 */
public class ValueUnitDialogPreference extends DialogPreference {

    private ToggleButton rightSidePositionButton;
    private ToggleButton leftSidePositionButton;
    private LinearLayout toggleButtonLayoutUpper;
    private LinearLayout toggleButtonLayoutLower;
    private EditText customChoiceEditText;

    // Store the selected unit symbol
    private String selectedSymbol;

    public ValueUnitDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDialogClosed writes the keys itself, so the framework's own saving is turned off.
        setPersistent(false);
        setDialogLayoutResource(R.layout.preference_value_unit);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        customChoiceEditText = view.findViewById(R.id.customBoxValueUnitEditText);
        leftSidePositionButton = view.findViewById(R.id.valueUnitPositionButtonLeftSide);
        rightSidePositionButton = view.findViewById(R.id.valueUnitPositionButtonRightSide);
        toggleButtonLayoutUpper = view.findViewById(R.id.valueUnitToggleButtonLayoutUpper);
        toggleButtonLayoutLower = view.findViewById(R.id.valueUnitToggleButtonLayoutLower);

        // Below API 21 the fourth button of the lower row is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toggleButtonLayoutLower.getChildAt(3).setVisibility(View.GONE);
        }

        // Set listeners to update fields whenever the EditText is edited
        customChoiceEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // selectedSymbol is set before the uncheck, and the checked listener ignores
                // unchecks, so the typed symbol is kept. When a button click empties the box, that
                // button is still checked and nothing changes here. Only an empty box with nothing
                // checked falls back to dollar.
                if (s.length() > 0) { // textbox nonempty
                    // Update the symbol position text
                    selectedSymbol = s.toString();
                    updateSymbolPositionOptions();
                    // Deselect all the unit symbol toggle buttons
                    uncheckAllUnitSymbolToggleButtons();
                } else { // textbox empty
                    // If no toggle button is selected, select the default symbol
                    if (getCheckedToggleButton() == null) {
                        // Select the dollar symbol button
                        ((ToggleButton) toggleButtonLayoutUpper.getChildAt(0)).setChecked(true);
                        // Set this value to the selected symbol
                        selectedSymbol = getContext().getString(R.string.dollar);
                        // Update the symbol position text
                        updateSymbolPositionOptions();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        // Prepare the toggle buttons for changing the symbol position
        leftSidePositionButton.setOnClickListener(valueUnitPositionToggleButtonListener);
        rightSidePositionButton.setOnClickListener(valueUnitPositionToggleButtonListener);


        // Prepare the toggle buttons for changing the unit symbol
        for (int i = 0; i < toggleButtonLayoutUpper.getChildCount(); i++) {
            // Each button's textOn is taken as its symbol, so it must match the strings compared
            // in displayValueOfSelectedSymbolVariable.
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutUpper.getChildAt(i);
             toggleButton.setOnClickListener(valueUnitToggleButtonClickListener);
             toggleButton.setOnCheckedChangeListener(valueUnitToggleButtonCheckedListener);
        }

        for (int i = 0; i < toggleButtonLayoutLower.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutLower.getChildAt(i);
            toggleButton.setOnClickListener(valueUnitToggleButtonClickListener);
            toggleButton.setOnCheckedChangeListener(valueUnitToggleButtonCheckedListener);
        }


        // Display the stored session symbol using the temp unit symbol variable
        SharedPreferences prefs = getSharedPreferences();
        // Listeners are already attached, so the calls below fire them. Checking a button sets
        // selectedSymbol to that button's text, and filling the box unchecks all buttons. The
        // dialog view is rebuilt on every open, so a cancelled edit is lost.
        selectedSymbol = prefs.getString("currency_symbol", getContext().getString(R.string.dollar));
        // Update the unit symbol textbox and checkbox using the variables
        displayValueOfSelectedSymbolVariable();
        // Update the symbol position buttons using the stored position
        toggleSymbolPosition(prefs.getBoolean("currency_symbol_position", false));
        // Update the symbol position options based on current symbol
        updateSymbolPositionOptions();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only OK writes the values, and apply() saves asynchronously. A position of true means
        // the symbol follows the number.
        if (positiveResult) {
            // Change the summary to current symbol
            setSummary(selectedSymbol);
            // Store the set value persistently
            SharedPreferences prefs = getSharedPreferences();
            prefs.edit()
                    .putString("currency_symbol", selectedSymbol)
                    .putBoolean("currency_symbol_position", rightSidePositionButton.isChecked())
                    .apply();
        }
        super.onDialogClosed(positiveResult);
    }

    // MISCELLANEOUS METHODS

    private void displayValueOfSelectedSymbolVariable() {
        // First deselect all of the toggle buttons
        uncheckAllUnitSymbolToggleButtons();

        // Check the toggle button that matches the stored unit symbol value variable
        if (selectedSymbol.equals(getContext().getString(R.string.dollar))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(0)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.pound_sterling))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(1)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.euro))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(2)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.indian_rupee))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(3)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.philippine_peso))) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(4)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.brazilian_real))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(0)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.shekel))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(1)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.yen))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(2)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.ruble))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(3)).setChecked(true);
        } else if (selectedSymbol.equals(getContext().getString(R.string.hryvnia))) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(4)).setChecked(true);
        } else {
            // Any symbol without a matching button goes into the custom box, whose watcher then
            // unchecks every button.
            customChoiceEditText.setText(selectedSymbol);
        }
    }

    // Uses the stored unit symbol string variable to update the symbol position options
    private void updateSymbolPositionOptions() {
        // For example, with symbol "kr" the left button reads "kr40" and the right one "40kr".
        String rightSideValue = "40" + selectedSymbol; // 40$
        String leftSideValue = selectedSymbol + "40"; // $40
        // textOn and textOff are set too, because a ToggleButton swaps its text to one of them
        // whenever its checked state changes.
        leftSidePositionButton.setText(leftSideValue);
        leftSidePositionButton.setTextOff(leftSideValue);
        leftSidePositionButton.setTextOn(leftSideValue);
        rightSidePositionButton.setText(rightSideValue);
        rightSidePositionButton.setTextOff(rightSideValue);
        rightSidePositionButton.setTextOn(rightSideValue);
    }

    // A "radio toggle button group" sort of thing
    // Pass whether the currency symbol will be on the right side
    private void toggleSymbolPosition(boolean onRightSide) {
        // Exactly one of the two buttons stays checked. A click toggles the clicked button first,
        // then this call restores the pair, so clicking the checked button keeps it checked.
        if (onRightSide) {
            rightSidePositionButton.setChecked(true);
            leftSidePositionButton.setChecked(false);
        } else {
            leftSidePositionButton.setChecked(true);
            rightSidePositionButton.setChecked(false);
        }
    }

    // Deselects all of the unit symbol toggle buttons
    private void uncheckAllUnitSymbolToggleButtons() {
        for (int i = 0; i < toggleButtonLayoutUpper.getChildCount(); i++) {
            ((ToggleButton) toggleButtonLayoutUpper.getChildAt(i)).setChecked(false);
        }
        for (int i = 0; i < toggleButtonLayoutLower.getChildCount(); i++) {
            ((ToggleButton) toggleButtonLayoutLower.getChildAt(i)).setChecked(false);
        }
    }

    // Returns the currently checked toggle button or null if none are checked
    private ToggleButton getCheckedToggleButton() {
        for (int i = 0; i < toggleButtonLayoutUpper.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutUpper.getChildAt(i);
            if (toggleButton.isChecked()) {
                return toggleButton;
            }
        }
        for (int i = 0; i < toggleButtonLayoutLower.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) toggleButtonLayoutLower.getChildAt(i);
            if (toggleButton.isChecked()) {
                return toggleButton;
            }
        }
        return null; // no buttons were checked
    }

    // LISTENERS

    private View.OnClickListener valueUnitToggleButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unchecking all and then checking the clicked button means a second click on the
            // checked button keeps it selected and does not toggle it off.
            uncheckAllUnitSymbolToggleButtons();
            ToggleButton clickedToggleButton = (ToggleButton) v;
            clickedToggleButton.setChecked(true);
            // The custom box is cleared after this, and the watcher finds this button checked and
            // leaves the choice alone.
            selectedSymbol = clickedToggleButton.getTextOn().toString();
            // Empty the custom EditText box
            customChoiceEditText.setText("");
        }
    };

    private CompoundButton.OnCheckedChangeListener valueUnitToggleButtonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectedSymbol = ((ToggleButton) buttonView).getTextOn().toString();
            }
            // Also runs on uncheck, relabelling the buttons with whatever symbol is current.
            updateSymbolPositionOptions();
        }
    };

    private View.OnClickListener valueUnitPositionToggleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(rightSidePositionButton)) { // right button depressed
                toggleSymbolPosition(true);
            } else if (v.equals(leftSidePositionButton)) { // left button depressed
                toggleSymbolPosition(false);
            }
        }
    };

}
