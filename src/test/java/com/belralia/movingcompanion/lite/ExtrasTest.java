/*
 * Covers the main menu extras and start-up prompts: photo optimisation, the once-per-version
 * optimise reminder, rating from the menu and from the launch-counting dialog, the About dialog,
 * and first-launch units chosen from the locale. Tests drive the app by starting the main activity
 * repeatedly, with shared preferences set beforehand to put it into a given state, and read
 * dialogs through the TestSupport helpers. Native graphics mode provides real bitmaps and JPEG
 * encoding for the photo tests. After each test the default locale is restored and the database is
 * closed.
 */
package com.belralia.movingcompanion.lite;

import static com.belralia.movingcompanion.TestSupport.dialogText;
import static com.belralia.movingcompanion.TestSupport.latestDialog;
import static com.belralia.movingcompanion.TestSupport.settle;
import static com.belralia.movingcompanion.TestSupport.tap;
import static com.belralia.movingcompanion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belralia.movingcompanion.TestSupport;
import com.belralia.movingcompanion.activity.MoveViewActivity;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.model.Box;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {

    /**
     * Captured once when the class loads, before any test changes the default locale.
     */
    private static final Locale START_LOCALE = Locale.getDefault();

    @After
    public void closeDatabase() {
        Locale.setDefault(START_LOCALE);
        TestSupport.closeDatabase();
    }

    /** A photo whose JPEG is well over 10000 bytes. */
    private static Bitmap largePhoto() {
        // Sparse pixels in many colours keep the JPEG large, and the alpha byte is forced opaque.
        Bitmap photo = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 2400; x += 7)
            for (int y = 0; y < 1600; y += 5)
                photo.setPixel(x, y, 0xFF000000 | (x * 7919 + y * 104729));
        return photo;
    }

    /**
     * Depth-first search of the view tree that returns the first button whose text matches
     * exactly, or null if none does.
     */
    private static Button buttonWithText(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = buttonWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean showing(String text) {
        Dialog dialog = latestDialog();
        // A dismissed dialog stays the latest one, so whether it is showing is checked as well as
        // its text.
        return dialog != null && dialog.isShowing() && dialogText().contains(text);
    }

    @Test
    public void optimizeShrinksStoredPhotos() {
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Home", "", "");
        MoveDatabaseOpenHelper db = MoveDatabaseOpenHelper.getInstance(main);
        db.addBox(null, new Box("Photo", 0, 0, "", largePhoto(), "", false, 1, "Standard", 0, 0), 1);
        db.addBox(null, new Box("Plain", 0, 0, "", (Bitmap) null, "", false, 2, "Standard", 0, 0), 1);

        shadowOf(main).clickMenuItem(R.id.action_optimize);
        assertTrue(dialogText().contains(main.getString(R.string.optimize_dialog_message)));
        tap(DialogInterface.BUTTON_POSITIVE);
        // The work runs behind a progress dialog, and success reuses the backup and restore toast
        // text.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap optimized = db.getBox(1).getPhoto();
        // The 2400 by 1600 photo is stored scaled to width 1024 with its ratio kept: 1600 × 1024 /
        // 2400 = 682.7, stored as 683.
        assertEquals(1024, optimized.getWidth());
        assertEquals(683, optimized.getHeight());
        // A box without a photo stays without one.
        assertNull(db.getBox(2).getPhoto());
    }

    @Test
    public void freshStartOffersToOptimizeOncePerVersion() {
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Home", "", "");
        MoveDatabaseOpenHelper.getInstance(main).addBox(null,
                new Box("Photo", 0, 0, "", largePhoto(), "", false, 1, "Standard", 0, 0), 1);
        String warning = main.getString(R.string.optimize_dialog_warning_message);

        // With the reminder preference off, no warning appears even though a large photo is
        // stored.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("optimize_images_reminder", false).commit();
        MovesTest.startMain();
        assertFalse(showing(warning));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("optimize_images_reminder", true).commit();
        MovesTest.startMain();
        assertTrue(showing(warning));
        tap(DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the warning records the current version under optprefs, which suppresses it
        // on later starts.
        assertEquals("5.1", main.getSharedPreferences("optprefs", 0).getString("optimizedversion", null));
        MovesTest.startMain();
        assertFalse(showing(warning));

        // A restore clears the mark, so the next fresh start asks again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Restoring a file that does not exist ends in an error toast and leaves the mark in
        // place.
        main.onActivityResult(MainActivity.RESTORE_REQUEST_CODE, android.app.Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.KEY_FILENAME_TO_RESTORE, "ZZmovedb-preupgrade-missing"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertEquals("5.1", main.getSharedPreferences("optprefs", 0).getString("optimizedversion", null));
        MainActivity.BACKUP_DIRECTORY.mkdirs();
        // A real backup of the current database restores successfully, and that clears the mark.
        main.onActivityResult(MainActivity.RESTORE_REQUEST_CODE, android.app.Activity.RESULT_OK,
                new Intent().putExtra(MainActivity.KEY_FILENAME_TO_RESTORE, backupNow(main)));
        waitFor(() -> main.getSharedPreferences("optprefs", 0).getString("optimizedversion", null) == null);
        MovesTest.startMain();
        assertTrue(showing(warning));
    }

    private static String backupNow(MainActivity main) {
        // Writes the backup directly through the database helper, whose return value is the
        // success string on success.
        String name = "movedb-2026-01-01--00-00-00";
        assertEquals(main.getString(R.string.backup_restore_success),
                MoveDatabaseOpenHelper.getInstance(main).backupDb(name));
        return name;
    }

    @Test
    public void rateFromTheMenu() {
        MainActivity main = MovesTest.startMain();
        // Rate opens this app's store page; once activities are checked and nothing handles the
        // intent, a toast is shown instead.
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=com.belralia.movingcompanion.lite",
                shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rate);
        assertEquals(main.getString(R.string.rate_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogAfterEightLaunchesAndFiveDays() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // Six recorded launches and a first launch six days ago: the next start makes seven
        // launches and shows nothing, and the one after makes eight and shows the dialog.
        rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch",
                System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit();
        String text = RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_text_view_text);
        MovesTest.startMain();
        assertFalse(showing(text));
        MovesTest.startMain();
        assertTrue(showing(text));
        // Remind me later only closes the dialog, so the ninth start shows it again.
        buttonWithText(latestDialog().getWindow().getDecorView(), "Remind me later").performClick();
        settle();
        assertFalse(latestDialog().isShowing());

        MainActivity main = MovesTest.startMain();
        assertTrue(showing(text));
        buttonWithText(latestDialog().getWindow().getDecorView(), "Rate now").performClick();
        assertEquals("market://details?id=com.belralia.movingcompanion.lite",
                shadowOf(main).getNextStartedActivity().getDataString());
        // After Rate now, the dialog stays away and launches stop being counted: four starts from
        // six would reach ten, but the count stays at 9.
        MovesTest.startMain();
        assertFalse(showing(text));
        assertEquals(9, rater.getLong("launch_count", 0));
    }

    @Test
    public void rateDialogNoStopsItForGood() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // Ten launches and a first-launch time at the start of the epoch meet both limits at once,
        // so the first start shows the dialog.
        rater.edit().putLong("launch_count", 10).putLong("date_firstlaunch", 1).commit();
        MovesTest.startMain();
        buttonWithText(latestDialog().getWindow().getDecorView(), "No, thanks").performClick();
        settle();
        // No, thanks stores a flag that keeps the dialog from ever returning.
        assertTrue(rater.getBoolean("dontshowagain", false));
        MovesTest.startMain();
        assertFalse(showing(RuntimeEnvironment.getApplication().getString(R.string.rate_dialog_text_view_text)));
    }

    private static void checkAbout(android.app.Activity activity) {
        Dialog about = latestDialog();
        assertTrue(dialogText().contains("version 5.1"));
        TextView message = about.findViewById(android.R.id.message);
        // The message holds live links, and the neutral button opens a view intent for the support
        // page.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        tap(DialogInterface.BUTTON_NEUTRAL);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("http://www.vendor.example/support", support.getDataString());
    }

    @Test
    public void aboutFromTheMainAndMoveMenus() {
        MainActivity main = MovesTest.startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);
        checkAbout(main);
        MovesTest.createMove(main, "Home", "", "");
        // The same About dialog must also be reachable from a move's own screen.
        MoveViewActivity move = MovesTest.openMove(main);
        shadowOf(move).clickMenuItem(R.id.action_about);
        checkAbout(move);
    }

    @Test
    public void firstLaunchUnitsFromTheLocale() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A first launch in the US stores cubic feet and dollars.
        Locale.setDefault(Locale.US);
        MovesTest.startMain();
        assertEquals("ft³", prefs.getString("volume_symbol", null));
        assertEquals("$", prefs.getString("currency_symbol", null));
        prefs.edit().putString("volume_symbol", "L").commit();
        Locale.setDefault(Locale.GERMANY);
        // Only the first launch sets units, so a later start in Germany keeps the user's L and the
        // dollar sign.
        MovesTest.startMain();
        assertEquals("L", prefs.getString("volume_symbol", null));
        assertEquals("$", prefs.getString("currency_symbol", null));
    }

    @Test
    public void firstLaunchElsewhereKeepsCubicMetersAndSkipsLongSymbols() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Locale.setDefault(Locale.GERMANY);
        MovesTest.startMain();
        // A first launch in Germany stores no volume symbol, leaving the default, but stores the
        // euro sign.
        assertNull(prefs.getString("volume_symbol", null));
        assertEquals("€", prefs.getString("currency_symbol", null));

        // Clearing all preferences removes the first-launch flag too, so the next start counts as
        // a first launch again.
        prefs.edit().clear().commit();
        Locale.setDefault(new Locale("de", "CH"));
        MovesTest.startMain();
        // Under the Swiss German locale no currency symbol is stored, yet the first launch still
        // completes.
        assertNull(prefs.getString("currency_symbol", null));
        assertFalse(prefs.getBoolean("First_Launch", true));
    }
}
