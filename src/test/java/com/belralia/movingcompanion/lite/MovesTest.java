/*
 * Robolectric tests that drive the move list (MainActivity), the move editor and the move screen
 * through clicks, menu items and dialogs. They check row text, dialogs, toasts and what
 * MoveDatabaseOpenHelper stores. The static helpers build on each other: startMain waits for the
 * list's first load, createMove goes through the editor and back, and openMove opens the move at
 * row 1. Tests then write boxes or preferences straight to the database helper and re-read rows to
 * see the effect.
 */
package com.belralia.movingcompanion.lite;

import static com.belralia.movingcompanion.TestSupport.dialogText;
import static com.belralia.movingcompanion.TestSupport.field;
import static com.belralia.movingcompanion.TestSupport.latestDialog;
import static com.belralia.movingcompanion.TestSupport.next;
import static com.belralia.movingcompanion.TestSupport.returnTo;
import static com.belralia.movingcompanion.TestSupport.settle;
import static com.belralia.movingcompanion.TestSupport.tap;
import static com.belralia.movingcompanion.TestSupport.type;
import static com.belralia.movingcompanion.TestSupport.visibleText;
import static com.belralia.movingcompanion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belralia.movingcompanion.activity.MoveEditActivity;
import com.belralia.movingcompanion.activity.MoveViewActivity;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;
import com.belralia.movingcompanion.model.Box;

import com.belralia.movingcompanion.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs the activities, dialogs, toasts and shared preferences on the JVM, so each test
 * can drive the screens directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MovesTest {

    /**
     * Runs after every test, so the database reached through MoveDatabaseOpenHelper.getInstance is
     * closed before the next test begins.
     */
    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    /**
     * setup() creates, starts and resumes the activity. The wait then holds until the loader has
     * delivered: an empty list already counts two entries, the header at position 0 and one more,
     * so a count of 2 means the first load arrived.
     */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() >= 2);
        return main;
    }

    /**
     * MainActivity and MoveViewActivity both keep their list under android.R.id.list, so this one
     * lookup serves both.
     */
    static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The text of the list row at position (the header is position 0). */
    static String row(android.app.Activity activity, int position) {
        ListView list = list(activity);
        // The row is built fresh from the adapter with no recycled view, so its text follows the
        // current data and preferences. The expected strings show each visible line ending in a
        // newline.
        return visibleText(list.getAdapter().getView(position, null, list));
    }

    /** Creates a move through the editor, from the empty list's new-move button. */
    public static void createMove(MainActivity main, String name, String description, String from) {
        // This button belongs to the empty-list view, so the helper expects no move to exist yet.
        main.findViewById(R.id.moveListEmptyViewNewMove).performClick();
        MoveEditActivity edit = next(main, MoveEditActivity.class);
        type(edit, R.id.nameEditText, name);
        type(edit, R.id.descriptionEditText, description);
        type(edit, R.id.fromEditText, from);
        shadowOf(edit).clickMenuItem(R.id.action_move_save);
        returnTo(main, edit);
        // A count of 3 is the header, the new move and the extra entry, which shows the saved move
        // reached the list.
        waitFor(() -> list(main).getAdapter().getCount() == 3);
    }

    public static MoveViewActivity openMove(MainActivity main) {
        ListView list = list(main);
        // Position 1 is the first move after the header. Passing the adapter's item id lets the
        // move screen load that move.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        MoveViewActivity view = next(main, MoveViewActivity.class);
        // Waits until the move screen's box list has its adapter, so callers can read its views at
        // once.
        waitFor(() -> list(view).getAdapter() != null);
        return view;
    }

    @Test
    public void createMoveWithDate() {
        MainActivity main = startMain();
        main.findViewById(R.id.moveListFAB).performClick();
        MoveEditActivity edit = next(main, MoveEditActivity.class);
        assertEquals(edit.getString(R.string.title_new_move), edit.getSupportActionBar().getTitle());
        type(edit, R.id.nameEditText, "Summer move");
        type(edit, R.id.toEditText, "Lyon");

        Button dateButton = edit.findViewById(R.id.setDateButton);
        dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePicker months are zero-based, so 6 means July. Utils.formatDate takes 7 for the same
        // date, and the stored value is 2027-07-14.
        picker.updateDate(2027, 6, 14);
        tap(DialogInterface.BUTTON_POSITIVE);
        String formatted = Utils.formatDate(edit, 2027, 7, 14);
        assertEquals(formatted, dateButton.getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.clearDateButton).getVisibility());
        // Clearing restores the set-date label and hides the clear button. The date is then picked
        // again so the saved move still has one.
        edit.findViewById(R.id.clearDateButton).performClick();
        assertEquals(edit.getString(R.string.move_set_date), dateButton.getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.clearDateButton).getVisibility());
        dateButton.performClick();
        ((DatePickerDialog) latestDialog()).updateDate(2027, 6, 14);
        tap(DialogInterface.BUTTON_POSITIVE);

        shadowOf(edit).clickMenuItem(R.id.action_move_save);
        returnTo(main, edit);
        waitFor(() -> list(main).getAdapter().getCount() == 3);
        // The row reads name, box count, then the formatted date on its own line.
        assertEquals("Summer move\n0 boxes\n" + formatted + "\n", row(main, 1));
        assertEquals("2027-07-14", MoveDatabaseOpenHelper.getInstance(main).getMove(1).getDate());
        // Once a move exists, the new-move button is hidden.
        waitFor(() -> main.findViewById(R.id.moveListFAB).getVisibility() != View.VISIBLE);
    }

    @Test
    public void blankNameSavesAsUnnamedMove() {
        MainActivity main = startMain();
        createMove(main, "", "", "");
        // An empty name is saved under the unnamed-move title rather than left blank.
        assertTrue(row(main, 1).startsWith(main.getString(R.string.unnamed_move_title) + "\n"));
    }

    @Test
    public void backAsksToSaveOnlyWhenSomethingIsTyped() {
        MainActivity main = startMain();
        main.findViewById(R.id.moveListFAB).performClick();
        MoveEditActivity edit = next(main, MoveEditActivity.class);
        // With nothing typed, back closes the editor without a dialog.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        main.findViewById(R.id.moveListFAB).performClick();
        edit = next(main, MoveEditActivity.class);
        type(edit, R.id.nameEditText, "Dropped");
        edit.onBackPressed();
        // After typing, back keeps the editor open and shows a confirmation whose buttons read No
        // then Yes.
        assertFalse(edit.isFinishing());
        assertEquals(main.getString(R.string.move_edit_close_confirmation) + "\n" + main.getString(R.string.no)
                + "\n" + main.getString(R.string.yes) + "\n", dialogText());
        // The negative button discards the input, so no move with id 1 is stored.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        assertNull(MoveDatabaseOpenHelper.getInstance(main).getMove(1));

        main.findViewById(R.id.moveListFAB).performClick();
        edit = next(main, MoveEditActivity.class);
        type(edit, R.id.nameEditText, "Kept");
        // Up navigation goes through the same confirmation, and the positive button saves the
        // move.
        edit.onSupportNavigateUp();
        tap(DialogInterface.BUTTON_POSITIVE);
        returnTo(main, edit);
        waitFor(() -> list(main).getAdapter().getCount() == 3);
        assertTrue(row(main, 1).startsWith("Kept\n"));
    }

    @Test
    public void moveRowShowsBoxCountsAndTotalsWithUnits() {
        MainActivity main = startMain();
        createMove(main, "Home", "", "");
        MoveDatabaseOpenHelper db = MoveDatabaseOpenHelper.getInstance(main);
        db.addBox(null, new Box("A", 0, 0, "", (android.graphics.Bitmap) null, "", false, 1, "Standard", 0, 0), 1);
        // With both totals zero, the row has no totals line.
        assertEquals("Home\n1 box\n", row(main, 1));
        db.updateBox(null, 1, new Box("A", 0, 0, "", (android.graphics.Bitmap) null, "", true, 1, "Standard", 0, 0));
        // Changing only the boolean argument to true makes the row report the box as unpacked.
        assertEquals("Home\n1 box, 1 unpacked\n", row(main, 1));
        db.addBox(null, new Box("B", 0, 0, "", (android.graphics.Bitmap) null, "", false, 2, "Standard", 2.5f, 0), 1);
        // The first launch in en_US chose cubic feet.
        assertEquals("Home\n2 boxes, 1 unpacked\n2.5 ft³\n", row(main, 1));
        db.addBox(null, new Box("C", 0, 0, "", (android.graphics.Bitmap) null, "", false, 3, "Standard", 0, 40), 1);
        assertEquals("Home\n3 boxes, 1 unpacked\n2.5 ft³, $40\n", row(main, 1));
        // Switching the currency to kr with the position flag true puts the symbol after the
        // amount (40kr). The volume symbol switches to m³.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("currency_symbol", "kr")
                .putBoolean("currency_symbol_position", true).putString("volume_symbol", "m³").commit();
        // The preference change shows on the next row build without any database change.
        assertTrue(row(main, 1).endsWith("2.5 m³, 40kr\n"));
        db.removeBox(null, 2);
        // Removing box 2, the only one with volume, drops the volume part and leaves just 40kr on
        // the totals line.
        assertTrue(row(main, 1).endsWith("2 boxes, 1 unpacked\n40kr\n"));
    }

    @Test
    public void liteKeepsOneMove() {
        MainActivity main = startMain();
        createMove(main, "First", "", "");
        MoveDatabaseOpenHelper db = MoveDatabaseOpenHelper.getInstance(main);
        // The second move is written straight through the database helper, bypassing the screens.
        db.addMove(null, new com.belralia.movingcompanion.model.Move("Second", "", "", "", "", ""));
        db.close();
        // After closing and reopening, the move cursor holds a single row.
        assertEquals(1, MoveDatabaseOpenHelper.getInstance(main).getAllMovesCursor().getCount());
    }

    @Test
    public void editMoveFromLongPressAndFromMoveScreen() {
        MainActivity main = startMain();
        createMove(main, "Old name", "", "");
        // Checking the row starts the list's action mode. The test reads that mode from the
        // private field to reach its menu.
        list(main).setItemChecked(1, true);
        ActionMode mode = field(main, "mActionMode");
        assertTrue(mode.getMenu().findItem(R.id.menu_edit_move).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menu_edit_move, 0);
        MoveEditActivity edit = next(main, MoveEditActivity.class);
        assertEquals("Old name", ((TextView) edit.findViewById(R.id.nameEditText)).getText().toString());
        type(edit, R.id.nameEditText, "New name");
        shadowOf(edit).clickMenuItem(R.id.action_move_save);
        returnTo(main, edit);
        // Waits for the list to reload with the renamed move.
        waitFor(() -> row(main, 1).startsWith("New name\n"));

        MoveViewActivity view = openMove(main);
        shadowOf(view).clickMenuItem(R.id.action_edit_move_info);
        edit = next(view, MoveEditActivity.class);
        type(edit, R.id.nameEditText, "Third name");
        type(edit, R.id.byEditText, "Friends");
        shadowOf(edit).clickMenuItem(R.id.action_move_save);
        returnTo(view, edit);
        // After the editor saves and returns, the move screen shows the new name as its title and
        // the new by value.
        assertEquals("Third name", view.getSupportActionBar().getTitle());
        assertEquals("Friends", ((TextView) view.findViewById(R.id.byTextView)).getText().toString());
    }

    @Test
    public void deleteMoveWithItsBoxes() {
        MainActivity main = startMain();
        createMove(main, "Gone", "", "");
        MoveDatabaseOpenHelper db = MoveDatabaseOpenHelper.getInstance(main);
        db.addBox(null, new Box("A", 0, 0, "", (android.graphics.Bitmap) null, "", false, 1, "Standard", 0, 0), 1);
        list(main).setItemChecked(1, true);
        ActionMode mode = field(main, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete_move, 0);
        // The delete confirmation quotes the move's name.
        assertTrue(dialogText().contains("\"Gone\""));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.move_deleted), ShadowToast.getTextOfLatestToast());
        waitFor(() -> list(main).getAdapter().getCount() == 2);
        // The boxes added to move 1 go with it.
        assertEquals(0, db.getNumBoxes(1, false));
        // With no moves left, the empty view is visible and the new-move button comes back.
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());
        waitFor(() -> main.findViewById(R.id.moveListFAB).getVisibility() == View.VISIBLE);
    }

    @Test
    public void openMoveShowsItsInfo() {
        MainActivity main = startMain();
        createMove(main, "Trip", "Books and plates", "Paris");
        MoveViewActivity view = openMove(main);
        assertEquals("Trip", view.getSupportActionBar().getTitle());
        View info = view.findViewById(R.id.moveInfoLinearLayout);
        // The info button shows because description and from are set. The info panel starts
        // collapsed, and the empty box list shows its empty view.
        assertEquals(View.VISIBLE, view.findViewById(R.id.showMoveInfoButton).getVisibility());
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.boxListEmptyView).getVisibility());
        view.findViewById(R.id.showMoveInfoButton).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        // Only the filled-in fields appear: the description, then the from label and its value.
        assertEquals("Books and plates\n" + view.getString(R.string.move_from_hint) + "\nParis\n", visibleText(info));
        view.findViewById(R.id.showMoveInfoButton).performClick();
        assertEquals(View.GONE, info.getVisibility());

        // With Expand_Move_Info set, a freshly opened move screen starts with its info panel
        // expanded.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Expand_Move_Info", true).commit();
        view = openMove(main);
        assertEquals(View.VISIBLE, view.findViewById(R.id.moveInfoLinearLayout).getVisibility());
    }

    @Test
    public void moveWithoutInfoHidesTheInfoButton() {
        MainActivity main = startMain();
        createMove(main, "Bare", "", "");
        MoveViewActivity view = openMove(main);
        // A move with no description, from, to or by hides the info button entirely.
        assertEquals(View.GONE, view.findViewById(R.id.showMoveInfoButton).getVisibility());
    }

    @Test
    public void proVersionPanelAndStore() {
        MainActivity main = startMain();
        View panel = main.findViewById(R.id.proVersionInfoRelativeLayout);
        // The same button toggles the pro panel open here and closed again further down.
        main.findViewById(R.id.showProVersionInfoButton).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.proVersionStoreButton).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.belralia.movingcompanion.pro", store.getDataString());
        main.findViewById(R.id.showProVersionInfoButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // From here on, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves. Tapping the footer therefore hits the app's not-found path and its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.moveListFooterImage).performClick();
        assertEquals(main.getString(R.string.view_pro_version_activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
