/*
 * Opens the settings screen from the main screen's menu and checks its preferences, both in the
 * dialogs and in the stored shared preferences: the volume unit and currency pickers, the
 * confirmation before the image reminder is turned off, and the three list check boxes. Preference
 * rows are tapped through the fragment's list view, and dialog buttons through TestSupport.tap.
 * Two tests go back to the main screen and build a move with boxes to check that the box screen
 * and the box list follow the stored settings.
 */
package com.belralia.movingcompanion.activity;

import static com.belralia.movingcompanion.TestSupport.next;
import static com.belralia.movingcompanion.TestSupport.returnTo;
import static com.belralia.movingcompanion.TestSupport.settle;
import static com.belralia.movingcompanion.TestSupport.tap;
import static com.belralia.movingcompanion.TestSupport.visibleText;
import static com.belralia.movingcompanion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.belralia.movingcompanion.TestSupport;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.model.Box;
import com.belralia.movingcompanion.lite.MainActivity;
import com.belralia.movingcompanion.lite.MovesTest;
import com.belralia.movingcompanion.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private PreferencesActivity settings;
    private PreferenceFragment fragment;
    /**
     * The app's default shared preferences, where the settings screen stores every value checked
     * here.
     */
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        main = MovesTest.startMain();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        openSettingsFrom(main);
    }

    /** Opens the settings from the screen's menu item. */
    private void openSettingsFrom(android.app.Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        settings = next(screen, PreferencesActivity.class);
        // The fragment is looked up after next() has set up the activity, so its preferences exist
        // by then.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.movePreferenceFragment);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    /** Taps the preference's row in the settings list. */
    private Preference click(String key) {
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The fragment fills its list later, so the test waits until an adapter exists.
        waitFor(() -> list.getAdapter() != null);
        // Uses the preference's order as its list position, which holds only while the shown
        // preferences sit in one flat list in order.
        int position = pref.getOrder();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle();
        return pref;
    }

    private static ToggleButton toggle(Dialog dialog, int row, int index) {
        // The toggle at the given index within one row of unit buttons in the dialog.
        return (ToggleButton) ((ViewGroup) dialog.findViewById(row)).getChildAt(index);
    }

    private static int checkedCount(Dialog dialog, int... rows) {
        // Counts the checked toggles over all the given rows, so a test can check that exactly
        // one, or none, is selected.
        int count = 0;
        for (int row : rows)
            for (int i = 0; i < ((ViewGroup) dialog.findViewById(row)).getChildCount(); i++)
                count += toggle(dialog, row, i).isChecked() ? 1 : 0;
        return count;
    }

    @Test
    public void volumeUnit() {
        Preference volume = fragment.findPreference("volume_symbol");
        // The first launch in en_US chose cubic feet.
        assertEquals("ft³", volume.getSummary());
        Dialog dialog = ((DialogPreference) click("volume_symbol")).getDialog();
        assertEquals(6, ((ViewGroup) dialog.findViewById(R.id.volumeUnitToggleButtonLayoutUpper)).getChildCount()
                + ((ViewGroup) dialog.findViewById(R.id.volumeUnitToggleButtonLayoutLower)).getChildCount());
        // Cubic feet sits at index 1 of the lower row and starts checked.
        assertTrue(toggle(dialog, R.id.volumeUnitToggleButtonLayoutLower, 1).isChecked());
        toggle(dialog, R.id.volumeUnitToggleButtonLayoutUpper, 1).performClick();
        // The unit buttons across both rows act as one group: picking L clears the cubic feet
        // button.
        assertEquals(1, checkedCount(dialog, R.id.volumeUnitToggleButtonLayoutUpper, R.id.volumeUnitToggleButtonLayoutLower));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("L", volume.getSummary());
        assertEquals("L", prefs.getString("volume_symbol", null));

        dialog = ((DialogPreference) click("volume_symbol")).getDialog();
        assertTrue(toggle(dialog, R.id.volumeUnitToggleButtonLayoutUpper, 1).isChecked());
        toggle(dialog, R.id.volumeUnitToggleButtonLayoutUpper, 2).performClick();
        // "No" drops the new choice: the summary and the stored value stay "L".
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("L", volume.getSummary());
        assertEquals("L", prefs.getString("volume_symbol", null));
    }

    @Test
    public void volumeUnitDefaultsToCubicMeter() {
        // With no stored unit, reopening the settings shows cubic metres, the first button of the
        // upper row.
        prefs.edit().remove("volume_symbol").commit();
        openSettingsFrom(main);
        assertEquals("m³", fragment.findPreference("volume_symbol").getSummary());
        Dialog dialog = ((DialogPreference) click("volume_symbol")).getDialog();
        assertTrue(toggle(dialog, R.id.volumeUnitToggleButtonLayoutUpper, 0).isChecked());
    }

    @Test
    public void currency() {
        Preference currency = fragment.findPreference("currency_symbol");
        assertEquals("$", currency.getSummary());
        Dialog dialog = ((DialogPreference) click("currency_symbol")).getDialog();
        assertEquals(10, ((ViewGroup) dialog.findViewById(R.id.valueUnitToggleButtonLayoutUpper)).getChildCount()
                + ((ViewGroup) dialog.findViewById(R.id.valueUnitToggleButtonLayoutLower)).getChildCount());
        ToggleButton left = dialog.findViewById(R.id.valueUnitPositionButtonLeftSide);
        ToggleButton right = dialog.findViewById(R.id.valueUnitPositionButtonRightSide);
        // The side buttons preview the symbol around the number 40 and change when another symbol
        // is picked.
        assertEquals("$40", left.getText().toString());
        assertEquals("40$", right.getText().toString());
        assertTrue(left.isChecked());
        toggle(dialog, R.id.valueUnitToggleButtonLayoutUpper, 2).performClick();
        assertEquals("€40", left.getText().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("€", prefs.getString("currency_symbol", null));
        assertEquals("€", currency.getSummary());

        dialog = ((DialogPreference) click("currency_symbol")).getDialog();
        assertTrue(toggle(dialog, R.id.valueUnitToggleButtonLayoutUpper, 2).isChecked());
        EditText custom = dialog.findViewById(R.id.customBoxValueUnitEditText);
        custom.setText("kr");
        // Typing a custom symbol clears every preset button.
        assertEquals(0, checkedCount(dialog, R.id.valueUnitToggleButtonLayoutUpper, R.id.valueUnitToggleButtonLayoutLower));
        right = dialog.findViewById(R.id.valueUnitPositionButtonRightSide);
        right.performClick();
        assertEquals("40kr", right.getText().toString());
        // The two side buttons are exclusive; the right side is stored as true under
        // "currency_symbol_position".
        assertFalse(((ToggleButton) dialog.findViewById(R.id.valueUnitPositionButtonLeftSide)).isChecked());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("kr", prefs.getString("currency_symbol", null));
        assertTrue(prefs.getBoolean("currency_symbol_position", false));

        dialog = ((DialogPreference) click("currency_symbol")).getDialog();
        custom = dialog.findViewById(R.id.customBoxValueUnitEditText);
        assertEquals("kr", custom.getText().toString());
        assertTrue(((ToggleButton) dialog.findViewById(R.id.valueUnitPositionButtonRightSide)).isChecked());
        custom.setText("");
        // Clearing the custom field selects the first preset again, and saving then stores "$".
        assertTrue(toggle(dialog, R.id.valueUnitToggleButtonLayoutUpper, 0).isChecked());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals("$", prefs.getString("currency_symbol", null));
    }

    @Test
    public void currencyIsUsedOnTheBoxScreen() {
        // Values are written straight to the preferences; the box screen opened below must pick
        // them up.
        prefs.edit().putString("currency_symbol", "kr").putBoolean("currency_symbol_position", true).commit();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        returnTo(main, settings);
        MovesTest.createMove(main, "Home", "", "");
        MoveViewActivity move = MovesTest.openMove(main);
        move.findViewById(R.id.boxListFAB).performClick();
        BoxDetailsActivity box = next(move, BoxDetailsActivity.class);
        // With the symbol on the right, it shows in the right unit view and the left one is
        // hidden.
        assertEquals("kr\n", visibleText(box.findViewById(R.id.boxValueUnitTextViewRight)));
        assertEquals(android.view.View.GONE, box.findViewById(R.id.boxValueUnitTextViewLeft).getVisibility());
    }

    @Test
    public void turningOffTheOptimizeReminderAsksFirst() {
        // Turning the reminder off asks first; until the answer the box stays checked.
        CheckBoxPreference reminder = (CheckBoxPreference) click("optimize_images_reminder");
        assertTrue(reminder.isChecked());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reminder.isChecked());
        assertTrue(prefs.getBoolean("optimize_images_reminder", true));

        click("optimize_images_reminder");
        tap(DialogInterface.BUTTON_POSITIVE);
        assertFalse(reminder.isChecked());
        assertFalse(prefs.getBoolean("optimize_images_reminder", true));

        // Turning it back on needs no confirmation: the click alone checks and stores it.
        click("optimize_images_reminder");
        assertTrue(reminder.isChecked());
        assertTrue(prefs.getBoolean("optimize_images_reminder", false));
    }

    @Test
    public void checkBoxesAreStoredAndUpRefreshesTheMoveScreen() {
        // Going up closes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        returnTo(main, settings);
        MovesTest.createMove(main, "Home", "", "");
        MoveViewActivity move = MovesTest.openMove(main);
        for (String name : new String[] { "A", "B" }) {
            move.findViewById(R.id.boxListFAB).performClick();
            BoxDetailsActivity box = next(move, BoxDetailsActivity.class);
            ((EditText) box.findViewById(R.id.boxNameEditText)).setText(name);
            box.findViewById(R.id.boxSizeSmallButton).performClick();
            shadowOf(box).clickMenuItem(R.id.action_box_save);
            returnTo(move, box);
        }
        MoveDatabaseOpenHelper db = MoveDatabaseOpenHelper.getInstance(main);
        Box first = db.getBox(1);
        first.setUnpacked(true);
        // Marks box A unpacked straight in the database.
        db.updateBox(null, 1, first);
        ListView boxes = move.findViewById(android.R.id.list);
        // Two boxes give a count of 3, as the adapter holds one row besides the boxes.
        waitFor(() -> boxes.getAdapter().getCount() == 3);
        assertTrue(visibleText(boxes.getAdapter().getView(1, null, boxes)).startsWith("A"));

        openSettingsFrom(move);
        for (String key : new String[] { "Unpacked_Boxes_Last", "Expand_Move_Info" }) {
            assertTrue(((CheckBoxPreference) click(key)).isChecked());
            assertTrue(prefs.getBoolean(key, false));
        }
        // Search_Unpacked_Boxes starts on, so one click turns it off.
        assertFalse(((CheckBoxPreference) click("Search_Unpacked_Boxes")).isChecked());
        assertFalse(prefs.getBoolean("Search_Unpacked_Boxes", true));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        returnTo(move, settings);
        // Going back up makes the move screen reload: with unpacked boxes now last, B leads the
        // list.
        waitFor(() -> visibleText(boxes.getAdapter().getView(1, null, boxes)).startsWith("B"));
    }
}
