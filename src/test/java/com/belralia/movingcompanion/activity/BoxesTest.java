/*
 * Drives the box screens of one move the way a user would, under Robolectric with native graphics
 * so that bitmaps, JPEG files and EXIF tags are real. Before each test the app starts, a move
 * named "Home" is created and its box screen opened; after each test the shared database helper is
 * closed so the next test gets a fresh database. The helpers tap the floating button to start a
 * box screen, fill and save it, and hand the result back to the move screen, which then reloads
 * its list. The tests read the list back as text rows and check saving, asking before discarding,
 * unpacking progress, deleting, photos, searching and sorting.
 */
package com.belralia.movingcompanion.activity;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;

import com.belralia.movingcompanion.TestSupport;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.lite.MainActivity;
import com.belralia.movingcompanion.lite.MovesTest;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Box;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxesTest {

    /**
     * Kept so tests can reach the moves list and the database helper through this context.
     */
    private MainActivity main;
    /**
     * Replaced by openMove again in tests that insert rows straight into the database, so that a
     * new screen loads them.
     */
    private MoveViewActivity move;

    @Before
    public void openMove() {
        main = MovesTest.startMain();
        MovesTest.createMove(main, "Home", "", "");
        move = MovesTest.openMove(main);
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The rows of the move's box list, one string each. */
    private List<String> rows() {
        ListView list = list(move);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            rows.add(visibleText(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|'));
        return rows;
    }

    private View rowView(int position) {
        ListView list = list(move);
        // Builds a fresh view with no view to recycle, so the result shows only that position's
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private BoxDetailsActivity newBoxScreen() {
        move.findViewById(R.id.boxListFAB).performClick();
        return next(move, BoxDetailsActivity.class);
    }

    /** Fills a new box and saves it; size is one of the three size button ids. */
    private void addBox(String name, String type, int size, String location, String contents) {
        // A null name keeps the default the screen proposes, "Box 1", "Box 2" and so on.
        BoxDetailsActivity box = newBoxScreen();
        if (name != null)
            type(box, R.id.boxNameEditText, name);
        type(box, R.id.customBoxTypeTextView, type);
        // A size must be picked, or saving keeps the screen open and the box is never stored (see
        // newBoxNeedsASizeAndBackAsksOnlyAfterChanges).
        box.findViewById(size).performClick();
        type(box, R.id.boxLocationEditText, location);
        type(box, R.id.boxContentsEditText, contents);
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        // The saved screen has finished; its result goes back to the move screen, which reloads
        // its list.
        returnTo(move, box);
        waitFor(() -> !move.isFinishing());
    }

    private BoxDetailsActivity openBox(int position) {
        ListView list = list(move);
        list.performItemClick(rowView(position), position, list.getAdapter().getItemId(position));
        return next(move, BoxDetailsActivity.class);
    }

    private static int iconOf(ImageView view) {
        // The resource id the drawable was inflated from, so icons can be compared with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addBox() {
        BoxDetailsActivity box = newBoxScreen();
        assertEquals(box.getString(R.string.title_new_box), box.getSupportActionBar().getTitle());
        assertEquals("Box 1", ((TextView) box.findViewById(R.id.boxNameEditText)).getText().toString());
        // The unpacked check box appears only for a box that already exists; unpack() expects it
        // to be visible there.
        assertEquals(View.GONE, box.findViewById(R.id.boxUnpackedCheckBox).getVisibility());
        assertEquals("ft³", ((TextView) box.findViewById(R.id.boxVolumeUnitTextView)).getText().toString());
        assertEquals("$", ((TextView) box.findViewById(R.id.boxValueUnitTextViewLeft)).getText().toString());

        ToggleButton small = box.findViewById(R.id.boxSizeSmallButton);
        ToggleButton large = box.findViewById(R.id.boxSizeLargeButton);
        // The size buttons act as one group: picking large clears small, and tapping the checked
        // button again leaves it checked rather than clearing the size.
        small.performClick();
        large.performClick();
        assertFalse(small.isChecked());
        assertTrue(large.isChecked());
        large.performClick();
        assertTrue(large.isChecked());

        type(box, R.id.customBoxTypeTextView, "wardrobe");
        assertEquals(R.drawable.wardrobe_box, iconOf(box.findViewById(R.id.boxPhotoImageView)));
        // The surrounding spaces are trimmed before saving: the row reads "Location: Bedroom".
        type(box, R.id.boxLocationEditText, " Bedroom ");
        type(box, R.id.boxContentsEditText, "Coats");
        type(box, R.id.boxVolumeEditText, "0.5");
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        assertEquals(box.getString(R.string.box_saved), ShadowToast.getTextOfLatestToast());
        returnTo(move, box);
        // Waits for the reload, since the list refreshes only after the result has been received.
        waitFor(() -> rows().size() == 1);
        assertEquals("Box 1|Coats|Type: wardrobe|Location: Bedroom", rows().get(0));
        assertEquals(R.drawable.wardrobe_box, iconOf(rowView(1).findViewById(R.id.boxListPhotoImageView)));
        assertEquals(View.GONE, move.findViewById(R.id.boxListEmptyView).getVisibility());

        // The default name counts on from the boxes already stored, so the second box is proposed
        // as "Box 2".
        box = newBoxScreen();
        assertEquals("Box 2", ((TextView) box.findViewById(R.id.boxNameEditText)).getText().toString());
    }

    @Test
    public void typeAndLocationFieldsSuggest() {
        addBox("A", "Kitchenware", R.id.boxSizeSmallButton, "Kitchen", "Pans");
        BoxDetailsActivity box = newBoxScreen();
        SimpleCursorAdapter types = (SimpleCursorAdapter) ((AutoCompleteTextView) box.findViewById(R.id.customBoxTypeTextView)).getAdapter();
        // Typing "k" gives only Kitchenware and not "Not packaged", which also holds a k, so
        // suggestions match on a prefix and ignore case.
        assertEquals(List.of("Irregular", "Kitchenware", "Not packaged", "Product", "Standard", "Suitcase", "Wardrobe"),
                column(types.runQueryOnBackgroundThread("")));
        assertEquals(List.of("Kitchenware"), column(types.runQueryOnBackgroundThread("k")));
        assertEquals(List.of("Standard", "Suitcase"), column(types.runQueryOnBackgroundThread("S")));
        SimpleCursorAdapter locations = (SimpleCursorAdapter) ((AutoCompleteTextView) box.findViewById(R.id.boxLocationEditText)).getAdapter();
        // Locations are suggested from the ones already saved; "Bed" matches none, since only
        // "Kitchen" is stored.
        assertEquals(List.of("Kitchen"), column(locations.runQueryOnBackgroundThread("Kit")));
        assertEquals(List.of(), column(locations.runQueryOnBackgroundThread("Bed")));
    }

    private static List<String> column(Cursor cursor) {
        // Collects the first column of every row and closes the cursor.
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(0));
        cursor.close();
        return values;
    }

    @Test
    public void newBoxNeedsASizeAndBackAsksOnlyAfterChanges() {
        BoxDetailsActivity box = newBoxScreen();
        // Backing out of an untouched new box closes the screen without asking and shows the "not
        // created" toast.
        box.onBackPressed();
        assertTrue(box.isFinishing());
        assertEquals(box.getString(R.string.box_not_created), ShadowToast.getTextOfLatestToast());

        box = newBoxScreen();
        type(box, R.id.boxContentsEditText, "Books");
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        // With no size chosen, saving leaves the screen open.
        assertFalse(box.isFinishing());
        box.onBackPressed();
        // Once something has been typed, back asks first; the dialog shows its message, then the
        // "No" and "Yes" buttons.
        assertEquals(box.getString(R.string.box_edit_close_confirmation) + "\nNo\nYes\n", dialogText());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(box.isFinishing());
        // "No" discards: the screen closes and move 1 still holds no boxes.
        assertEquals(0, MoveDatabaseOpenHelper.getInstance(main).getNumBoxes(1, false));

        box = newBoxScreen();
        box.findViewById(R.id.boxSizeMediumButton).performClick();
        box.onSupportNavigateUp();
        // Going up also asks, and "Yes" saves because a size is now set.
        tap(DialogInterface.BUTTON_POSITIVE);
        returnTo(move, box);
        waitFor(() -> rows().size() == 1);
    }

    @Test
    public void editBoxSaveBackAndRevert() {
        addBox("Lamp", "Irregular", R.id.boxSizeMediumButton, "Hall", "Lamp");
        BoxDetailsActivity box = openBox(1);
        assertEquals("Lamp", ((TextView) box.findViewById(R.id.boxNameEditText)).getText().toString());
        assertEquals("Irregular", ((TextView) box.findViewById(R.id.customBoxTypeTextView)).getText().toString());
        assertTrue(((ToggleButton) box.findViewById(R.id.boxSizeMediumButton)).isChecked());
        assertEquals(R.drawable.irregular_box, iconOf(box.findViewById(R.id.boxPhotoImageView)));

        type(box, R.id.boxContentsEditText, "Two lamps");
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        returnTo(move, box);
        waitFor(() -> rows().get(0).equals("Lamp|Two lamps|Type: Irregular|Location: Hall"));

        box = openBox(1);
        type(box, R.id.boxLocationEditText, "Attic");
        // On a box that already exists, back saves the change without asking: the row then reads
        // "Location: Attic".
        box.onBackPressed();
        returnTo(move, box);
        waitFor(() -> rows().get(0).endsWith("Location: Attic"));

        box = openBox(1);
        type(box, R.id.boxNameEditText, "Dropped");
        // The menu is rebuilt so that the revert item, shown once there are edits, can be clicked.
        box.invalidateOptionsMenu();
        settle();
        shadowOf(box).clickMenuItem(R.id.action_box_revert);
        // Revert closes the screen and leaves the stored name unchanged.
        assertTrue(box.isFinishing());
        returnTo(move, box);
        assertEquals("Lamp", MoveDatabaseOpenHelper.getInstance(main).getBox(1).getName());
    }

    @Test
    public void unpackingShowsProgressAndCongratulates() {
        addBox("A", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("B", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("C", "Standard", R.id.boxSizeSmallButton, "", "");
        waitFor(() -> rows().size() == 3);
        // The progress bar stays hidden until at least one box is unpacked.
        assertEquals(View.GONE, move.findViewById(R.id.unpackingProgressLinearLayout).getVisibility());

        unpack(1);
        // One box of three gives 33%; two give 67%, so the share is rounded rather than cut off
        // (66.7 becomes 67).
        waitFor(() -> "33%".contentEquals(((TextView) move.findViewById(R.id.unpackingProgressTextView)).getText()));
        assertEquals(33, ((android.widget.ProgressBar) move.findViewById(R.id.unpackingProgressBar)).getProgress());
        assertEquals(R.drawable.icon_unpacking_progress_low, progressIcon());
        // An unpacked row gets the green background; the others keep the plain one.
        assertEquals(R.drawable.list_item_selector_green, shadowOf(rowView(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_item_selector, shadowOf(rowView(2).getBackground()).getCreatedFromResId());

        unpack(2);
        waitFor(() -> "67%".contentEquals(((TextView) move.findViewById(R.id.unpackingProgressTextView)).getText()));
        assertEquals(R.drawable.icon_unpacking_progress_medium, progressIcon());
        unpack(3);
        waitFor(() -> "100%".contentEquals(((TextView) move.findViewById(R.id.unpackingProgressTextView)).getText()));
        assertEquals(R.drawable.icon_unpacking_progress_high, progressIcon());
        assertTrue(dialogText().contains(move.getString(R.string.unpacking_finished_message)));
        // The move's row in the main list, position 1, shows on its second line the counts 3 and 3
        // through the detail label.
        assertEquals(move.getString(R.string.move_info_detail_label, 3, 3),
                visibleText(list(main).getAdapter().getView(1, null, list(main))).split("\n")[1]);
    }

    private int progressIcon() {
        return shadowOf(((TextView) move.findViewById(R.id.unpackingProgressTextView)).getCompoundDrawables()[0])
                .getCreatedFromResId();
    }

    private void unpack(int position) {
        BoxDetailsActivity box = openBox(position);
        CheckBox unpacked = box.findViewById(R.id.boxUnpackedCheckBox);
        // The screen of an existing box shows the unpacked check box; a tick plus save marks the
        // box unpacked.
        assertEquals(View.VISIBLE, unpacked.getVisibility());
        unpacked.performClick();
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        returnTo(move, box);
    }

    @Test
    public void deleteBoxFromItsScreenAndSeveralFromTheList() {
        addBox("A", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("B", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("C", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("D", "Standard", R.id.boxSizeSmallButton, "", "");
        waitFor(() -> rows().size() == 4);

        BoxDetailsActivity box = openBox(1);
        // Deleting from the box's own screen asks first, then shows the toast and closes.
        shadowOf(box).clickMenuItem(R.id.action_box_delete);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(box.getString(R.string.box_deleted), ShadowToast.getTextOfLatestToast());
        returnTo(move, box);
        waitFor(() -> rows().size() == 3);

        // Checking a row starts the list's action mode, which the test reads from the private
        // field mActionMode.
        list(move).setItemChecked(1, true);
        ActionMode mode = field(move, "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete_box, 0);
        // With one box selected, the confirmation quotes its name; "No" keeps it, and it stays
        // selected.
        assertTrue(dialogText().contains("\"B\""));
        tap(DialogInterface.BUTTON_NEGATIVE);

        list(move).setItemChecked(2, true);
        // The same action mode is reused: B and C are now both selected, and the dialog uses the
        // plural message with the count 2.
        mode.getMenu().performIdentifierAction(R.id.menu_delete_box, 0);
        assertTrue(dialogText().contains(move.getString(R.string.box_delete_confirmation_multiple, 2)));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(move.getString(R.string.boxes_deleted, 2), ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith("D"));
    }

    @Test
    public void photoIsTakenStoredShownAndDeleted() throws Exception {
        // The camera button is shown only when the device reports a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        BoxDetailsActivity box = newBoxScreen();
        View camera = box.findViewById(R.id.newPhotoImageButton);
        assertEquals(View.VISIBLE, camera.getVisibility());
        camera.performClick();
        // The camera is not started until storage permission arrives; the test grants it and
        // delivers the permission result by hand.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(box).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        box.onRequestPermissionsResult(BoxDetailsActivity.STORAGE_PERMISSION_REQUEST_CODE,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent capture = shadowOf(box).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to a file served through the app's content provider, which the screen
        // reads back through getOutputImageFile.
        assertEquals("content://com.belralia.movingcompanion.lite.provider/box_images/boximage.jpg",
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // The camera writes a 3000 x 2000 photo where the code reads it.
        File photo = box.getOutputImageFile();
        Bitmap taken = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        taken.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        taken.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(photo.toPath(), jpeg.toByteArray());
        // Taken with the phone held upright: the pixels lie sideways and EXIF says so.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(box).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView shown = box.findViewById(R.id.boxPhotoImageView);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The numbers follow ImageResizer.modifyOrientation: turning by 90 degrees makes 3000 x
        // 2000 into 2000 x 3000, and the longer side 3000 is scaled to 1024, a factor of about
        // 0.3413, so the width is 2000 x 0.3413 = 682.7, or 683.
        assertEquals(683, bitmap.getWidth());
        assertEquals(1024, bitmap.getHeight());

        // Turning the screen keeps the photo, in a state small enough for the system to carry.
        Bundle state = new Bundle();
        box.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Kept below half a megabyte: too large a saved state can make the system fail to carry it
        // across the rebuild.
        assertTrue(parcel.dataSize() < 500_000);
        parcel.recycle();
        // Rebuilds the screen from the saved state, as after turning the device; the photo must
        // come back at the same size.
        box = Robolectric.buildActivity(BoxDetailsActivity.class, box.getIntent()).setup(state).get();
        bitmap = ((BitmapDrawable) ((ImageView) box.findViewById(R.id.boxPhotoImageView)).getDrawable()).getBitmap();
        assertEquals(1024, bitmap.getHeight());

        box.findViewById(R.id.boxSizeSmallButton).performClick();
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        returnTo(move, box);
        waitFor(() -> rows().size() == 1);
        assertNotNull(MoveDatabaseOpenHelper.getInstance(main).getBox(1).getPhoto());
        // Once saved, the list row shows the photo instead of a type icon.
        assertTrue(((ImageView) rowView(1).findViewById(R.id.boxListPhotoImageView)).getDrawable() instanceof BitmapDrawable);

        box = openBox(1);
        box.findViewById(R.id.boxPhotoImageView).performClick();
        android.app.Dialog dialog = latestDialog();
        dialog.findViewById(R.id.photoDialogDeleteButton).performClick();
        // Deleting the photo brings back the icon for the box's type, Standard here.
        assertEquals(R.drawable.standard_box, iconOf(box.findViewById(R.id.boxPhotoImageView)));
        shadowOf(box).clickMenuItem(R.id.action_box_save);
        // Saving after the deletion stores no photo.
        assertNull(MoveDatabaseOpenHelper.getInstance(main).getBox(1).getPhoto());
    }

    @Test
    public void rowsWithTheSameTitleKeepTheirOwnPhotos() {
        int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
        String[] names = { "Same", "Same", "Other" };
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colours[i]);
            // Boxes are put straight into the database, each with a 40 x 40 photo of one colour;
            // two of them share the title "Same".
            MoveDatabaseOpenHelper.getInstance(main).addBox(null,
                    new Box(names[i], 0, 0, "", photo, "", false, i + 1, "Standard", 0, 0), 1);
        }
        // Reopened so that the new screen loads the rows inserted above.
        move = MovesTest.openMove(main);
        waitFor(() -> rows().size() == 3);
        ListView list = list(move);
        View first = list.getAdapter().getView(1, null, list);
        View second = list.getAdapter().getView(2, null, list);
        // Binds row 3 into the first row's view, as the list does when recycling; the view of row
        // 2 must still show its own green photo.
        list.getAdapter().getView(3, first, list);
        int shown = ((BitmapDrawable) ((ImageView) second.findViewById(R.id.boxListPhotoImageView))
                .getDrawable()).getBitmap().getPixel(20, 20);
        // Checks the centre pixel: mostly green and hardly blue.
        assertTrue(Color.green(shown) > 200 && Color.blue(shown) < 50);
    }

    @Test
    public void boxKeepsItsNumberThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new Box("Lamp", 0, 1, "Hall", (Bitmap) null, "", false, 7, "Irregular", 0, 0).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(7, Box.CREATOR.createFromParcel(parcel).getBox_no());
    }

    private SearchView search() {
        // The screen's search field is private and is read through reflection.
        return field(move, "mSearchView");
    }

    private void query(String text) {
        // Sets the text without submitting it; the list filters as the text changes.
        search().setQuery(text, false);
        settle();
    }

    @Test
    public void searchFiltersByNameContentsAndLocation() {
        addBox("Books", "Standard", R.id.boxSizeSmallButton, "Study", "Novels");
        addBox("Plates", "Standard", R.id.boxSizeSmallButton, "Kitchen", "Mom's china");
        addBox("Toys", "Standard", R.id.boxSizeSmallButton, "Kids' room", "Lego");
        waitFor(() -> rows().size() == 3);
        View header = move.findViewById(R.id.innerBoxListHeader);

        query("kitchen");
        // Search ignores case and also looks at the location.
        waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith("Plates"));
        // The list header is hidden while a search is active and comes back when the query is
        // cleared.
        assertEquals(View.GONE, header.getVisibility());
        // "o" matches each box through some field: "Books" and "Toys" in the name, "Mom's china"
        // in the contents.
        query("o");
        waitFor(() -> rows().size() == 3);
        query("Novel");
        waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("Books"));
        // A query with an apostrophe still works and matches only "Mom's china".
        query("'s");
        waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("Plates"));
        query("");
        waitFor(() -> rows().size() == 3);
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void searchHonoursTheUnpackedSettings() {
        addBox("Box A", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("Box B", "Standard", R.id.boxSizeSmallButton, "", "");
        addBox("Box C", "Standard", R.id.boxSizeSmallButton, "", "");
        waitFor(() -> rows().size() == 3);
        unpack(1);
        // With unpacked boxes sorted last, the unpacked Box A comes third in the search results.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Unpacked_Boxes_Last", true).commit();
        query("Box");
        waitFor(() -> rows().size() == 3 && rows().get(2).startsWith("Box A"));
        // Turning off searching of unpacked boxes leaves them out of the results.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Search_Unpacked_Boxes", false).commit();
        query("Box ");
        waitFor(() -> rows().size() == 2 && !rows().contains("Box A"));
    }

    @Test
    public void sortReordersAndIsKept() {
        addBox("Zebra", "Wardrobe", R.id.boxSizeSmallButton, "Attic", "");
        addBox("Apple", "Suitcase", R.id.boxSizeSmallButton, "Cellar", "");
        addBox("Mango", "Irregular", R.id.boxSizeSmallButton, "Bath", "");
        waitFor(() -> rows().size() == 3);
        // With no sort chosen, the boxes keep the order they were added in.
        assertEquals("Zebra", rows().get(0).split("\\|")[0]);

        shadowOf(move).clickMenuItem(R.id.action_sort_name);
        waitFor(() -> rows().get(0).startsWith("Apple") && rows().get(2).startsWith("Zebra"));
        shadowOf(move).clickMenuItem(R.id.action_sort_type);
        // Sorted by type, Mango (Irregular) leads Apple (Suitcase) and Zebra (Wardrobe).
        waitFor(() -> rows().get(0).startsWith("Mango"));
        shadowOf(move).clickMenuItem(R.id.action_sort_location);
        // Sorted by location: Attic, then Bath, then Cellar.
        waitFor(() -> rows().get(0).startsWith("Zebra") && rows().get(1).startsWith("Mango"));
        // The chosen sort is stored in the "sortprefs" file under "sortby".
        assertEquals(MoveViewActivity.SORT_LOCATION, move.getSharedPreferences("sortprefs", 0).getInt("sortby", -1));

        move = MovesTest.openMove(main);
        // A new screen for the same move uses the stored sort and checks its menu item.
        waitFor(() -> rows().size() == 3 && rows().get(0).startsWith("Zebra") && rows().get(1).startsWith("Mango"));
        android.view.Menu menu = shadowOf(move).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_sort_location).isChecked());
        assertFalse(menu.findItem(R.id.action_sort_date).isChecked());
        shadowOf(move).clickMenuItem(R.id.action_sort_date);
        // Sorting by date puts the boxes back in the order they were made.
        waitFor(() -> rows().get(0).startsWith("Zebra") && rows().get(1).startsWith("Apple"));
    }
}
