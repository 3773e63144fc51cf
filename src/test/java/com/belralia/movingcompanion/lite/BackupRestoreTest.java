/*
 * Exercises backing up, restoring and upgrading the move database from the main screen. Each test
 * starts with an empty backup folder on shadowed external storage and closes the database
 * afterwards. The helpers share one pattern: backup() and restoreRow() end by waiting for the
 * success toast, while openRestore() waits for the backup list to load. Old schemas built by
 * writeOldDatabase() are checked with assertUpgraded(), both when opened directly and when
 * restored from a backup. The upgrade menu tests check that the app either offers the store or
 * hands over a fresh backup, depending on whether the other package is installed.
 */
package com.belralia.movingcompanion.lite;

import static com.belralia.movingcompanion.TestSupport.dialogText;
import static com.belralia.movingcompanion.TestSupport.field;
import static com.belralia.movingcompanion.TestSupport.next;
import static com.belralia.movingcompanion.TestSupport.returnTo;
import static com.belralia.movingcompanion.TestSupport.settle;
import static com.belralia.movingcompanion.TestSupport.tap;
import static com.belralia.movingcompanion.TestSupport.type;
import static com.belralia.movingcompanion.TestSupport.visibleText;
import static com.belralia.movingcompanion.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.belralia.movingcompanion.TestSupport;
import com.belralia.movingcompanion.activity.MoveEditActivity;
import com.belralia.movingcompanion.activity.RestoreActivity;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.model.Box;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Granted to the shadow application and also compared with what the activity requests, so
     * every test agrees on the one permission involved.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Before
    public void emptyBackupFolder() {
        // BACKUP_DIRECTORY was fixed when MainActivity was first loaded; the backup list reads the
        // external storage folder of the moment, which on a phone is the same one.
        ShadowEnvironment.setExternalStorageDirectory(MainActivity.BACKUP_DIRECTORY.getParentFile().toPath());
        // Several tests assert exact backup counts, so the folder is created and then emptied of
        // its files before each test.
        MainActivity.BACKUP_DIRECTORY.mkdirs();
        File[] files = MainActivity.BACKUP_DIRECTORY.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * Sorted so tests can compare whole arrays whatever order the file system returns; list()
     * gives null if the folder is missing, so this relies on the setup having created it.
     */
    private static String[] backups() {
        String[] names = MainActivity.BACKUP_DIRECTORY.list();
        Arrays.sort(names);
        return names;
    }

    /**
     * Needs storage already granted: without it the menu click asks for the permission instead of
     * showing the confirm dialog that the positive tap answers.
     */
    private static void backup(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_backup);
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static RestoreActivity openRestore(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_restore);
        RestoreActivity restore = next(main, RestoreActivity.class);
        ListView list = restore.findViewById(android.R.id.list);
        // The list is filled once loading ends, so waiting for the indicator to disappear lets
        // callers read rows and counts straight away.
        waitFor(() -> restore.findViewById(R.id.backupListLoadingIndicator).getVisibility() != android.view.View.VISIBLE);
        return restore;
    }

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
     * for rows that are not laid out. Position 0 is not a backup row: with two files the adapter
     * reports three rows.
     */
    private static String rowText(RestoreActivity restore, int position) {
        ListView list = restore.findViewById(android.R.id.list);
        return visibleText(list.getAdapter().getView(position, null, list)).trim();
    }

    private static void restoreRow(MainActivity main, RestoreActivity restore, int position) {
        ListView list = restore.findViewById(android.R.id.list);
        // The click passes the row view, position and id as a real tap would, and brings up the
        // confirm dialog answered on the next line.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        tap(DialogInterface.BUTTON_POSITIVE);
        // The main activity performs the restore when the restore screen returns its result, so
        // the toast is awaited only after returning.
        returnTo(main, restore);
        waitFor(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backupAsksForStorageThenCopiesTheDatabase() throws Exception {
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Home", "", "");
        shadowOf(main).clickMenuItem(R.id.action_backup);
        // With storage not yet granted, the menu click asks for exactly the one storage permission
        // instead of backing up.
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A denial only shows a toast and writes nothing; the single-file count below confirms
        // that the folder stayed empty.
        main.onRequestPermissionsResult(MainActivity.BACKUP_PERMISSION_REQUEST_CODE, STORAGE,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(main.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast());

        grantStorage();
        main.onRequestPermissionsResult(MainActivity.BACKUP_PERMISSION_REQUEST_CODE, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(dialogText().contains(main.getString(R.string.backup_dialog_message)));
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));

        String[] names = backups();
        assertEquals(1, names.length);
        // Names follow movedb-YYYY-MM-DD--HH-MM-SS, the date and time at which the backup was
        // taken.
        assertTrue(names[0], names[0].matches("movedb-\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d"));
        // The copy must be a real SQLite file that holds the move created above.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(MainActivity.BACKUP_DIRECTORY, names[0]).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor moves = copy.rawQuery("select move_name from moves", null)) {
            assertTrue(moves.moveToFirst());
            assertEquals("Home", moves.getString(0));
        }
        copy.close();
    }

    @Test
    public void restoreReplacesTheDatabaseWithTheChosenBackup() throws Exception {
        grantStorage();
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Before", "", "");
        backup(main);
        // This box and the rename below both happen after the backup, so the restore must undo
        // both.
        MoveDatabaseOpenHelper.getInstance(main).addBox(null,
                new Box("Later", 0, 0, "", (android.graphics.Bitmap) null, "", false, 1, "Standard", 0, 0), 1);
        // Position 1 is the first move. Checking it starts the activity's action mode, which is
        // read from its private field so the edit action can be triggered.
        MovesTest.list(main).setItemChecked(1, true);
        ((ActionMode) field(main, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_edit_move, 0);
        MoveEditActivity edit = next(main, MoveEditActivity.class);
        type(edit, R.id.nameEditText, "After");
        shadowOf(edit).clickMenuItem(R.id.action_move_save);
        returnTo(main, edit);
        waitFor(() -> MovesTest.row(main, 1).startsWith("After\n"));
        // A file in the backup folder without the timestamp format; it must still be listed, under
        // its raw name.
        Files.write(new File(MainActivity.BACKUP_DIRECTORY, "movedb-notes").toPath(), new byte[] { 1 });

        RestoreActivity restore = openRestore(main);
        ListView list = restore.findViewById(android.R.id.list);
        // Three rows: the non-backup row at position 0, then the two files.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("movedb-notes", rowText(restore, 1));
        // The dated backup is shown with its date and time formatted rather than as the raw file
        // name, so only a year and an hour:minute time are checked.
        assertTrue(rowText(restore, 2), rowText(restore, 2).matches(".*20\\d\\d.*\\d\\d?:\\d\\d.*"));
        restoreRow(main, restore, 2);

        waitFor(() -> MovesTest.row(main, 1).startsWith("Before\n"));
        // Zero boxes in move 1 shows that the box added after the backup is gone as well.
        assertEquals(0, MoveDatabaseOpenHelper.getInstance(main).getNumBoxes(1, false));
    }

    @Test
    public void restoreWithNoBackupsSaysSo() {
        grantStorage();
        MainActivity main = MovesTest.startMain();
        RestoreActivity restore = openRestore(main);
        // With no files, the header shows the empty message with the device wording filled into
        // its placeholder.
        assertEquals(main.getString(R.string.backup_list_empty, main.getString(R.string.backup_list_empty_device_part)),
                ((TextView) restore.findViewById(R.id.backupListHeaderTextView)).getText().toString());
    }

    @Test
    public void deleteSeveralBackups() throws Exception {
        grantStorage();
        for (String name : new String[] { "movedb-2024-01-01--10-00-00", "movedb-2025-01-01--10-00-00", "movedb-2026-01-01--10-00-00" })
            Files.write(new File(MainActivity.BACKUP_DIRECTORY, name).toPath(), new byte[] { 1 });
        MainActivity main = MovesTest.startMain();
        RestoreActivity restore = openRestore(main);
        ListView list = restore.findViewById(android.R.id.list);
        // Positions 1 and 3 are the outer two of the three files in either sort order, so only the
        // middle one may remain afterwards.
        list.setItemChecked(1, true);
        list.setItemChecked(3, true);
        // The multi-choice action mode is held in a private ListView field; its delete item
        // removes every checked backup.
        ActionMode mode = field(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete_backup, 0);
        // The toast is formatted with the number of files deleted, here 2.
        waitFor(() -> main.getString(R.string.backups_deleted, 2).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[] { "movedb-2025-01-01--10-00-00" }, backups());
        // Two rows remain: the non-backup row plus the one remaining file.
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /** Writes a database of the given older version, one move with three boxes and a second move. */
    private static void writeOldDatabase(File file, int version) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE moves (_id INTEGER PRIMARY KEY AUTOINCREMENT, move_name VARCHAR(50) NOT NULL, "
                + "move_description TEXT NOT NULL, move_from VARCHAR(50) NOT NULL, move_to VARCHAR(50) NOT NULL, "
                + "move_by VARCHAR(50) NULL, move_date DATE NULL)");
        // Each version's schema is rebuilt by hand: version 2 adds box_unpacked, 3 adds box_no and
        // 4 adds box_custom_type, so a version 1 file has none of them.
        String columns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, box_name VARCHAR(50) NOT NULL, box_type INTEGER NOT NULL, "
                + "box_size INTEGER NOT NULL, box_location VARCHAR(50) NULL, box_photo BLOB NULL, box_contents TEXT NULL, "
                + "box_move INTEGER REFERENCES moves(_id)";
        if (version >= 2)
            columns += ", box_unpacked INTEGER NULL DEFAULT 0";
        if (version >= 3)
            columns += ", box_no INTEGER NULL";
        if (version >= 4)
            columns += ", box_custom_type VARCHAR(50) NULL";
        db.execSQL("CREATE TABLE boxes (" + columns + ")");
        db.execSQL("INSERT INTO moves (move_name, move_description, move_from, move_to, move_by, move_date) "
                + "VALUES (?, '', '', '', '', '')", new Object[] { "Old move" });
        db.execSQL("INSERT INTO moves (move_name, move_description, move_from, move_to, move_by, move_date) "
                + "VALUES (?, '', '', '', '', '')", new Object[] { "Second move" });
        // Each pair is {move id, box type}: move 1 gets three boxes of types 1, 3 and 0, and move
        // 2 one box of type 5.
        int[][] boxes = { { 1, 1 }, { 2, 5 }, { 1, 3 }, { 1, 0 } };
        for (int[] box : boxes)
            db.execSQL("INSERT INTO boxes (box_name, box_type, box_size, box_location, box_contents, box_move) "
                    + "VALUES (?, ?, 0, '', '', ?)", new Object[] { "Box", box[1], box[0] });
        // What the app of that version had already filled in.
        if (version >= 3)
            db.execSQL("UPDATE boxes SET box_no = (SELECT count(*) FROM boxes b WHERE b.box_move = boxes.box_move AND b._id <= boxes._id)");
        // Types 0, 1 and 3 map to their names, and any other type, here 5, maps to Not packaged.
        // The numbering step above gives move 1's boxes the numbers 1, 2 and 3 and move 2's box
        // the number 1.
        if (version >= 4)
            db.execSQL("UPDATE boxes SET box_custom_type = CASE box_type WHEN 0 THEN 'Standard' WHEN 1 THEN 'Wardrobe' "
                    + "WHEN 3 THEN 'Irregular' ELSE 'Not packaged' END");
        // Stores the given number as the file's user version, which getVersion() reads back in
        // assertUpgraded.
        db.setVersion(version);
        db.close();
    }

    /**
     * Requires version 5 and exactly three box rows, all in move 1, numbered 1 to 3, with custom
     * types Wardrobe, Irregular and Standard from their types 1, 3 and 0, zero volume and value,
     * and not unpacked. These must hold whatever version the file started from, including version
     * 1, where the upgrade itself has to create the numbering and custom types.
     */
    private static void assertUpgraded(MainActivity main) {
        SQLiteDatabase db = MoveDatabaseOpenHelper.getInstance(main).getReadableDatabase();
        assertEquals(5, db.getVersion());
        try (Cursor c = db.rawQuery("select box_no, box_custom_type, box_volume, box_value, box_unpacked, box_move "
                + "from boxes order by _id", null)) {
            String[] expected = { "1|Wardrobe|0.0|0.0|0|1", "2|Irregular|0.0|0.0|0|1", "3|Standard|0.0|0.0|0|1" };
            assertEquals(expected.length, c.getCount());
            for (String row : expected) {
                c.moveToNext();
                assertEquals(row, c.getInt(0) + "|" + c.getString(1) + "|" + c.getFloat(2) + "|" + c.getFloat(3)
                        + "|" + c.getInt(4) + "|" + c.getInt(5));
            }
        }
    }

    @Test
    public void olderDatabasesAreUpgradedWhenOpened() {
        // Each pass replaces the database file, so the open connection is closed first; a new main
        // activity then opens the file and upgrades it.
        for (int version = 1; version <= 4; version++) {
            TestSupport.closeDatabase();
            File file = RuntimeEnvironment.getApplication().getDatabasePath("movedb");
            file.delete();
            writeOldDatabase(file, version);
            MainActivity main = MovesTest.startMain();
            assertUpgraded(main);
            // Before upgrading, the app keeps a copy of the old file in the backup folder under
            // this fixed name.
            assertTrue(Arrays.asList(backups()).contains("ZZmovedb-preupgrade"));
            // The move row summary counts three boxes for the old move.
            assertTrue(MovesTest.row(main, 1).startsWith("Old move\n3 boxes\n"));
        }
    }

    @Test
    public void restoredOlderBackupIsUpgraded() {
        grantStorage();
        // A version 2 file placed directly in the backup folder with a dated name, so it shows as
        // backup row 1.
        writeOldDatabase(new File(MainActivity.BACKUP_DIRECTORY, "movedb-2019-05-01--08-30-00"), 2);
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Current", "", "");
        RestoreActivity restore = openRestore(main);
        restoreRow(main, restore, 1);
        // The restored file replaces the move just created and is upgraded like a live database.
        waitFor(() -> MovesTest.row(main, 1).startsWith("Old move\n"));
        assertUpgraded(main);
    }

    @Test
    public void upgradeToProWhenNotInstalledOffersTheStore() {
        MainActivity main = MovesTest.startMain();
        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        assertTrue(dialogText().contains(main.getString(R.string.install_pro_dialog_message)));
        tap(DialogInterface.BUTTON_POSITIVE);
        // Without the other package installed, confirming opens its store page.
        assertEquals("market://details?id=com.belralia.movingcompanion.pro",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void upgradeToProWhenInstalledSendsABackup() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.belralia.movingcompanion.pro";
        // Registering the package makes the app treat it as installed and offer to send the data
        // instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        MainActivity main = MovesTest.startMain();
        MovesTest.createMove(main, "Home", "", "");

        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        assertTrue(dialogText().contains(main.getString(R.string.send_data_to_pro_dialog_message)));
        tap(DialogInterface.BUTTON_POSITIVE);
        // Confirming asks for storage under the upgrade request code, because the hand-over goes
        // through a backup file.
        assertEquals(MainActivity.UPGRADE_PERMISSION_REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        grantStorage();
        main.onRequestPermissionsResult(MainActivity.UPGRADE_PERMISSION_REQUEST_CODE, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The granted result writes one backup; settle lets the app start the hand-over activity
        // before the started intent is read.
        waitFor(() -> backups().length == 1);
        settle();
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals("com.belralia.movingcompanion.upgradetopro", upgrade.getAction());

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which the app reports with the error toast awaited below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_upgrade);
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> main.getString(R.string.upgrade_version_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
