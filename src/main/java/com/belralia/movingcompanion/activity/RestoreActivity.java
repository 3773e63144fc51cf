package com.belralia.movingcompanion.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belralia.movingcompanion.control.FileList;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;
import com.belralia.movingcompanion.lite.MainActivity;
import com.belralia.movingcompanion.lite.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists backup files for restoring. Tapping a row asks for confirmation and returns that file's
 * name to the caller. A long press starts multi-select for deleting files.
 */
public class RestoreActivity extends AppCompatActivity {

    public static final String KEY_BACKUP_ITEMS = "Backup_Items";
    public static final String KEY_LIST_SELECTIONS = "List_Selections";

    private MoveDatabaseOpenHelper mDbHelper;
    private TextView mHeaderTextView;
    private ProgressBar mProgressBar;
    private ListView mBackupListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * Static so the static task classes can reach it. It is assigned on a background thread in
     * ListFolderTask and read on the main thread afterwards. Entry i is shown at list position i +
     * 1 because the header takes position 0.
     */
    private static FileList backupItems;
    /**
     * Row IDs of the checked items, kept so they survive recreation of the activity.
     */
    private ArrayList<Long> mSelectionIDs;

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        // The header is not selectable, so taps start at position 1, which maps to backup index 0.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Launch a confirmation dialog asking whether to do a restore
            // (Accounting for shift upward due to header view)
            RestoreConfirmDialog.getInstance(backupItems.getFilename(position - 1))
                    .show(getFragmentManager(), "restoreConfirmDialog");
        }
    };

    private AbsListView.MultiChoiceModeListener mBackupSelectionListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Update the title bar to show how many items are selected
            mode.setTitle(String.valueOf(mBackupListView.getCheckedItemCount()));
            // Add the row ID to the ArrayList if it was checked; remove it if it was unchecked
            if (checked) {
                mSelectionIDs.add(id);
            } else {
                // Because id is a long, it is boxed to Long and remove(Object) is called, so the
                // entry is removed by value and not by index.
                mSelectionIDs.remove(id);
            }
            // Highlight the selected list items
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate menu item
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.backup_list_context_menu, menu);
            // Show how many items are selected
            mode.setTitle(String.valueOf(mBackupListView.getCheckedItemCount()));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // The checked positions are copied before mode.finish(), because ending the action
                // mode clears the list's choices. The empty adapter then leaves no stale rows to
                // tap while files are deleted.
                case R.id.menu_delete_backup:
                    // Make a shallow copy of the position/boolean pairs for use in the background
                    SparseBooleanArray selectedItems = mBackupListView.getCheckedItemPositions().clone();
                    // Lock the orientation while the background task runs
                    Utils.setOrientationLocked(RestoreActivity.this, true);
                    // Deleting all the backup files can take a while; use a background thread
                    new DeleteBackupsTask().execute(RestoreActivity.this, selectedItems);
                    // Close the contextual action bar
                    mode.finish();
                    // Clear out the list view and show the loading indicator
                    clearListAndShowLoadingIndicator();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, whether through finish() or by the user, clears every check, so the
            // stored IDs are dropped as well.
            mSelectionIDs.clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_restore);

        // Display the up arrow on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBackupListView = findViewById(android.R.id.list);
        mBackupListView.setOnItemClickListener(mItemClickListener);
        mBackupListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mBackupListView.setMultiChoiceModeListener(mBackupSelectionListener);
        mDbHelper = MoveDatabaseOpenHelper.getInstance(this);
        mSelectionIDs = new ArrayList<>();
        View header = LayoutInflater.from(this).inflate(R.layout.backup_list_header, null);
        mHeaderTextView = header.findViewById(R.id.backupListHeaderTextView);
        mProgressBar = header.findViewById(R.id.backupListLoadingIndicator);
        // Added before the first setAdapter call, as ListView requires before API 19. Passing
        // isSelectable false keeps the header out of clicks and checks.
        mBackupListView.addHeaderView(header, null, false);

        // Check whether this activity is being restored from a previous state
        // and use that state if possible
        if (savedState == null) {
            // Needs mProgressBar from the header, so it must run after the header is inflated.
            clearListAndShowLoadingIndicator();
            // Activity has no saved state, so get backup file names in a background thread
            // Lock the orientation while the background task runs
            Utils.setOrientationLocked(this, true);
            // The lock stops a rotation from recreating the activity while the task holds this
            // instance. finishListInitialization releases it.
            new ListFolderTask().execute(this);
        } else {
            // Rebuilds the list without reading the database again. Depends on onSaveInstanceState
            // having stored both keys.
            backupItems = (FileList) savedState.getParcelable(KEY_BACKUP_ITEMS);
            mSelectionIDs = Utils.toLongArrayList(savedState.getLongArray(KEY_LIST_SELECTIONS));
            finishListInitialization(backupItems.getReadableNames());
        }
    }

    /**
     * Shows the spinner and an empty adapter, so only the header is visible while loading.
     */
    private void clearListAndShowLoadingIndicator() {
        mProgressBar.setVisibility(View.VISIBLE);
        mBackupListView.setAdapter(new ArrayAdapter<>(
                RestoreActivity.this, R.layout.backup_list_item, new String[0]));
    }

    /**
     * Shows names in backupItems order. Called both after loading and after restoring state. It
     * always releases the orientation lock, even when no lock was taken.
     */
    private void finishListInitialization(String[] filenames) {
        mProgressBar.setVisibility(View.GONE);
        mAdapter = new ArrayAdapter<>(
                RestoreActivity.this, R.layout.backup_list_item, filenames);
        mBackupListView.setAdapter(mAdapter);

        // If the list is empty, change the header text
        if (filenames.length == 0) {
            // Add the word "device" to the empty-list message
            mHeaderTextView.setText(getString(
                    R.string.backup_list_empty,
                    getString(R.string.backup_list_empty_device_part)));
        }

        // Release the orientation lock
        Utils.setOrientationLocked(RestoreActivity.this, false);
    }

    /**
     * Reads the backup list from the database helper off the main thread, then fills the list.
     * params[0] must be the activity.
     */
    private static class ListFolderTask extends AsyncTask<Object, Void, String> {

        RestoreActivity activity;

        @Override
        protected String doInBackground(Object... params) {
            activity = (RestoreActivity) params[0];
            backupItems = activity.mDbHelper.backupFileList();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                activity.finishListInitialization(backupItems.getReadableNames());
            } else {
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    /**
     * Deletes the files at the checked list positions. params[0] is the activity and params[1] the
     * cloned position map. Returns the number of selected files, or -1 if any delete failed.
     */
    private static class DeleteBackupsTask extends AsyncTask<Object, Void, Integer> {

        RestoreActivity activity;
        SparseBooleanArray selectedBackupPositions;

        @Override
        protected Integer doInBackground(Object... params) {
            activity = (RestoreActivity) params[0];
            selectedBackupPositions = (SparseBooleanArray) params[1];
            int deletedCount = 0;
            boolean failedDeletionFound = false;
            // Iterate through the backup files and delete all selected files
            for (int i = 1; i <= backupItems.size(); i++) {
                // Positions run from 1 to size because the header is position 0. For example, with
                // 3 backups, positions 1 to 3 map to indices 0 to 2.
                if (selectedBackupPositions.get(i)) { // if the current file is selected
                    // Counts selected files, not successful deletes. If any delete fails, the
                    // count is dropped in favour of -1.
                    deletedCount++;
                    // Use position to find the actual backup file name
                    // (Accounting for shift upward due to header view)
                    String backupFilename = backupItems.getFilename(i-1);
                    // File.delete reports failure by returning false, not by throwing.
                    boolean deleted = new File(MainActivity.BACKUP_DIRECTORY.getAbsolutePath()
                            + "/" + backupFilename).delete();
                    if (!deleted) failedDeletionFound = true;
                }
            }
            // Generate integer return value depending on outcome
            if (failedDeletionFound) return -1;
            else return deletedCount; // success
        }

        @Override
        protected void onPostExecute(Integer result) {
            // For deletion errors, show an error and reload the list of backups
            int toastDuration = Toast.LENGTH_SHORT;
            String toastMessage;
            // The Integer is unboxed for this comparison.
            if (result == -1) { // error deleting backups
                toastMessage = activity.getString(R.string.backup_delete_error);
                toastDuration = Toast.LENGTH_LONG; // give an error message time to be read
            } else { // succeeded in deleting backups
                // Inform the user that backup files were deleted
                // Handle singular and plural context
                if (result == 1) { // singular
                    toastMessage = activity.getString(R.string.backup_deleted);
                } else { // plural
                    toastMessage = activity.getString(R.string.backups_deleted, result);
                }
            }
            // The list is reloaded in every case, and the reload also releases the orientation
            // lock.
            Toast.makeText(activity, toastMessage, toastDuration).show();
            // Reload the list of backup files
            new ListFolderTask().execute(activity);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Bundled so a recreated activity can skip the database read. Selections are stored as a
        // long[].
        savedState.putParcelable(KEY_BACKUP_ITEMS, backupItems);
        savedState.putLongArray(KEY_LIST_SELECTIONS, Utils.toLongArray(mSelectionIDs));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check whether the up arrow was pressed
        switch (item.getItemId()) {
            // Below API 16, Up simply finishes the activity. From API 16 on, the case drops out of
            // the switch to super.
            case android.R.id.home:
                // Finish the activity if version is below API 16
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    finish();
                    return true; // return to prevent super call
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public and static with an implicit no-arg constructor, so the framework can recreate it. The
     * file name travels in the arguments bundle, which survives recreation.
     */
    public static class RestoreConfirmDialog extends DialogFragment {

        public static final String FILENAME_KEY = "Filename";

        // Creates a RestoreConfirmDialog instance with an attached file name
        // Use this instead of a constructor
        public static RestoreConfirmDialog getInstance(String filename) {
            RestoreConfirmDialog dialog = new RestoreConfirmDialog();
            // Add the filename to the Bundle for dialog recreation
            Bundle args = new Bundle();
            args.putString(FILENAME_KEY, filename);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Assumes the host is a RestoreActivity; the cast fails under any other host.
            final RestoreActivity activity = (RestoreActivity) getActivity();
            final String filename = getArguments().getString(FILENAME_KEY);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.restore_confirm_dialog_message);
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.restore_confirm_dialog_positive_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent result = new Intent();
                            // The caller reads the chosen file name from this extra key.
                            result.putExtra("Filename_to_Restore", filename);
                            activity.setResult(RESULT_OK, result);
                            activity.finish();
                        }
                    });
            return builder.create();
        }
    }

}
