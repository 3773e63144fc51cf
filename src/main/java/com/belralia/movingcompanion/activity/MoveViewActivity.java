/*
 * Shows the boxes of one move in a list fed by a cursor loader, with a collapsible header of move
 * details and an unpacking progress bar. onCreate reads the move ID from the starting intent,
 * attaches the adapter, starts loader 0 and fills in the move details. onCreateOptionsMenu wires
 * up the search view and only then lets text changes act. Search edits, sort choices and results
 * from child activities all call refreshList, which restarts the loader; onLoadFinished swaps in
 * the cursor and updates the empty view, the progress bar and possibly the congratulations dialog.
 * Boxes picked in multi-select mode are recorded by ID in the adapter and deleted through
 * BoxDeleteDialog, which calls back into this activity's database helper and refreshList.
 */
package com.belralia.movingcompanion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belralia.movingcompanion.control.BoxCursorAdapter;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;
import com.belralia.movingcompanion.lite.MainActivity;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Move;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The activity is its own search listener and loader callback, so `this` is passed both to the
 * search view and to the loader manager.
 */
public class MoveViewActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Used as the intent extra for a single clicked box ID, and also as the argument key for the
     * array of selected IDs in BoxDeleteDialog.
     */
    public static final String KEY_BOX = "Box";
    public static final String KEY_BOX_ID = "Box_Id";
    /**
     * Message code checked by CongratulationsHandler.handleMessage; any other code is ignored
     * there.
     */
    public static final int MESSAGE_SHOW_CONGRATS_DIALOG = 50;
    /**
     * Request codes told apart in onActivityResult; either one refreshes the list when the child
     * activity returns RESULT_OK.
     */
    public static final int NEW_BOX_REQUEST_CODE = 4;
    public static final int VIEW_BOX_REQUEST_CODE = 5;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Sort codes are stored under "sortby" in the sortprefs file and passed to the database
     * helper; SORT_DATE is the default wherever the preference is read.
     */
    public static final int SORT_DATE=0;
    public static final int SORT_NAME=1;
    public static final int SORT_TYPE=2;
    public static final int SORT_LOCATION=3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and openMove.
     */
    private static final String KEY_SEARCH_VIEW_EXPANDED="Search_View_Expanded";
    private static final String KEY_SEARCH_VIEW_FOCUSED="Search_View_Focused";
    private static final String KEY_SEARCH_VIEW_CURSOR_POSITION="Search_View_Cursor_Position";
    private static final String KEY_LIST_SELECTIONS="List_Selections";
    private static final String KEY_MOVE_INFO_VISIBLE="Move_Info_Visible";
    private static final String KEY_CURRENT_SEARCH="Current_Search";
    /**
     * Set by refreshList to whether some boxes were still packed just before the reload. The
     * dialog therefore appears only when a refresh takes the count from, say, 9 of 10 to 10 of 10
     * unpacked, not when a fully unpacked move is opened.
     */
    private boolean showCongratsDialogIfUnpackingFinished=false;
    /**
     * These three hold search view state from the saved bundle until the menu exists. They are
     * applied in onCreateOptionsMenu and onPrepareOptionsMenu; -1 means no caret position to
     * restore.
     */
    private boolean mSearchViewWasExpanded=false;
    private boolean mSearchViewWasFocused=true;
    private int mOldSearchViewCursorPosition=-1;
    /**
     * Stays true until onCreateOptionsMenu finishes, so the expand and setQuery calls made while
     * building the menu do not restart the loader.
     */
    private boolean ignoreQueryTextChanges=true;
    /**
     * Set when a reload is requested and cleared in onLoadFinished.
     */
    private boolean refreshing=false;
    /**
     * Null means not searching; onQueryTextChange stores null rather than an empty string.
     */
    private String currentSearch=null;
    /**
     * Read from the "Move_Id" extra, or -1 when the extra is absent.
     */
    private long moveid;
    private MenuItem sayCommandMenuItem;
    private ActionMode mActionMode;
    private ListView mBoxListView;
    private BoxCursorAdapter mAdapter;
    private MoveDatabaseOpenHelper mDbHelper;
    private Button showMoveInfoButton;
    private FrameLayout headerView;
    private LinearLayout moveInfoLinearLayout;
    private LinearLayout emptyView;
    private LinearLayout fromLinearLayout;
    private LinearLayout toLinearLayout;
    private LinearLayout byLinearLayout;
    private TextView descriptionTextView;
    private TextView fromTextView;
    private TextView toTextView;
    private TextView byTextView;
    private LinearLayout dateLinearLayout;
    private TextView dateTextView;
    private ProgressBar unpackingProgressBar;
    private LinearLayout unpackingProgressLinearLayout;
    private TextView unpackingProgressTextView;
    SharedPreferences sortprefs;
    SharedPreferences preferences;
    private SearchView mSearchView;
    private EditText mSearchEditText;
    /**
     * Holds the loader most recently created in onCreateLoader or delivered to onLoadFinished.
     */
    private SQLiteCursorLoader loader;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_view);

        // Initialize views
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mBoxListView=(ListView)findViewById(android.R.id.list);
        LayoutInflater inflater=LayoutInflater.from(this);
        mBoxListView.setOnItemClickListener(mItemClickListener);
        
        // Set list view header
        headerView=(FrameLayout)inflater.inflate(R.layout.box_list_header, null);
        // Passing false makes the header unselectable, so taps on it never reach
        // mItemClickListener.
        mBoxListView.addHeaderView(headerView, null, false);
        
        // Create click for floating action button
        FloatingActionButton actionButton=
            (FloatingActionButton)findViewById(R.id.boxListFAB);
        // Ends any active selection first, so the new box is not created while boxes are still
        // checked.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActionMode!=null) {
                    mActionMode.finish();
                }
                createNewBox();
            }
        });
        
        // Create click for empty view button
        Button emptyViewNewBoxButton=(Button)findViewById(R.id.boxListEmptyViewNewBox);
        emptyViewNewBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewBox();
            }
        });
        
        // Add multiple selection
        mBoxListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // In modal multiple-choice mode a long press starts an action mode, and from then on check
        // changes go to mBoxSelectionListener.
        mBoxListView.setMultiChoiceModeListener(mBoxSelectionListener);
        
        // Find remaining views by ID
        moveInfoLinearLayout=(LinearLayout)findViewById(R.id.moveInfoLinearLayout);
        emptyView=(LinearLayout)findViewById(R.id.boxListEmptyView);
        fromLinearLayout=(LinearLayout)findViewById(R.id.fromViewLinearLayout);
        toLinearLayout=(LinearLayout)findViewById(R.id.toViewLinearLayout);
        byLinearLayout=(LinearLayout)findViewById(R.id.byViewLinearLayout);
        dateLinearLayout=(LinearLayout)findViewById(R.id.dateViewLinearLayout);
        descriptionTextView=(TextView)findViewById(R.id.descriptionTextView);
        fromTextView=(TextView)findViewById(R.id.fromTextView);
        toTextView=(TextView)findViewById(R.id.toTextView);
        byTextView=(TextView)findViewById(R.id.byTextView);
        dateTextView=(TextView)findViewById(R.id.dateTextView);
        unpackingProgressLinearLayout=(LinearLayout)findViewById(R.id.unpackingProgressLinearLayout);
        unpackingProgressTextView=(TextView)findViewById(R.id.unpackingProgressTextView);
        unpackingProgressBar=(ProgressBar)findViewById(R.id.unpackingProgressBar);
        showMoveInfoButton=(Button)findViewById(R.id.showMoveInfoButton);

        // Get preference objects
        preferences=PreferenceManager.getDefaultSharedPreferences(this);
        // The sort order lives in its own private preferences file, apart from the default
        // preferences used for display and search options.
        sortprefs=getSharedPreferences("sortprefs", MODE_PRIVATE);
        
        // Restore saved instance state
        if(savedInstanceState!=null) {
            currentSearch=savedInstanceState.getString(KEY_CURRENT_SEARCH);
            // Hides the list header during an active search, as onQueryTextChange does for
            // non-empty text.
            if(currentSearch!=null) {
                headerView.findViewById(R.id.innerBoxListHeader).setVisibility(View.GONE);
            }
            mSearchViewWasExpanded=savedInstanceState.getBoolean(KEY_SEARCH_VIEW_EXPANDED);
            mSearchViewWasFocused=savedInstanceState.getBoolean(KEY_SEARCH_VIEW_FOCUSED);
            mOldSearchViewCursorPosition=
                savedInstanceState.getInt(KEY_SEARCH_VIEW_CURSOR_POSITION);
        }

        // Initialize other required objects
        mDbHelper=MoveDatabaseOpenHelper.getInstance(this);
        Intent startIntent=getIntent();
        // Without the extra this is -1, and the getMove call below is expected to end in the
        // NullPointerException handler.
        moveid=startIntent.getLongExtra("Move_Id", -1);
        mAdapter=new BoxCursorAdapter(this, null, 0);
        // Restores checked box IDs into the adapter before it is attached, so the restored rows
        // can be shown as selected.
        if(savedInstanceState!=null) {
            long[] selectionArray=
                savedInstanceState.getLongArray(KEY_LIST_SELECTIONS);
            ArrayList<Long> selectionIDs=Utils.toLongArrayList(selectionArray);
            mAdapter.setSelectionIDs(selectionIDs);
        }
        // The adapter starts with no cursor; the loader started next supplies it through
        // onLoadFinished.
        mBoxListView.setAdapter(mAdapter);
        
        // Start cursor loader
        getLoaderManager().initLoader(0, null, this);
        
        // Open move
        try {
            // If getMove returns null, or openMove dereferences a null description, location or
            // movers string, the exception is caught below. The user sees a toast, the cause is
            // logged and the activity closes.
            openMove(mDbHelper.getMove(moveid), savedInstanceState);
        }
        catch(NullPointerException e) {
            Toast.makeText(getApplicationContext(), R.string.error_opening_move,
                           Toast.LENGTH_SHORT).show();
            Log.e("Moving_Organizer", "The intent used to start MoveViewActivity must contain " +
                  "a Move ID as a long extra. (Note: if this move was created before the date " +
                  "feature was added, you will have to delete it and create a new one.)", e);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only GONE and VISIBLE are recorded; for any other visibility the key is absent, and
        // getBoolean later yields false.
        int moveInfoVisibility=moveInfoLinearLayout.getVisibility();
        if(moveInfoVisibility==View.GONE) {
            outState.putBoolean(KEY_MOVE_INFO_VISIBLE, false);
        }
        else if(moveInfoVisibility==View.VISIBLE) {
            outState.putBoolean(KEY_MOVE_INFO_VISIBLE, true);
        }
        ArrayList<Long> selectionIDs=mAdapter.getSelectionIDs();
        long[] selectionArray=Utils.toLongArray(selectionIDs);
        outState.putLongArray(KEY_LIST_SELECTIONS, selectionArray);
        outState.putString(KEY_CURRENT_SEARCH, currentSearch);
        // Before the menu exists these keys are not written. On restore getBoolean then gives
        // false for both and getInt gives 0, so the caret goes to position 0 and focus is cleared
        // once.
        if(mSearchView!=null) {
            outState.putBoolean(KEY_SEARCH_VIEW_EXPANDED, !mSearchView.isIconified());
            outState.putBoolean(KEY_SEARCH_VIEW_FOCUSED, mSearchView.hasFocus());
        }
        if(mSearchEditText!=null) {
            outState.putInt(KEY_SEARCH_VIEW_CURSOR_POSITION,
                            mSearchEditText.getSelectionStart());
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // By this point super has restored the list's checked items, so the action mode title is
        // reset to the restored count.
        if(mActionMode!=null) {
            mActionMode.setTitle(String.valueOf(mBoxListView.getCheckedItemCount()));
        }
    }
    
    /**
     * With no bundle, the "Expand_Move_Info" preference decides whether the details open expanded.
     */
    public void openMove(Move move) {
        openMove(move, null);
    }
    
    // Opens a move by updating GUI widgets on the MoveViewActivity to use the specified Move.
    public void openMove(Move move, Bundle savedInstanceState) {
        String name=move.getName();
        String description=move.getDescription();
        String startLocation=move.getStartLocation();
        String endLocation=move.getEndLocation();
        String movers=move.getMovers();
        String date=move.getDate();
        getSupportActionBar().setTitle(name);
        // The details button appears only if at least one field is non-empty; date is the only
        // field allowed to be null.
        if(!(description.isEmpty()&&startLocation.isEmpty()&&endLocation.isEmpty()&&
             movers.isEmpty()&&(date==null||date.isEmpty()))) {
            showMoveInfoButton.setVisibility(View.VISIBLE);
            // A fresh open expands the details only when the preference asks for it and otherwise
            // leaves the current visibility alone. A recreated activity takes the visibility from
            // the bundle.
            if(savedInstanceState==null) {
                boolean expand=preferences.getBoolean("Expand_Move_Info", false);
                if(expand) {
                    setMoveInfoVisible(true);
                }
            }
            else {
                setMoveInfoVisible(savedInstanceState.getBoolean(KEY_MOVE_INFO_VISIBLE));
            }
            if(description.isEmpty()) {
                descriptionTextView.setVisibility(View.GONE);
            }
            else {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            }
            if(startLocation.isEmpty()) {
                fromLinearLayout.setVisibility(View.GONE);
            }
            else {
                fromLinearLayout.setVisibility(View.VISIBLE);
                fromTextView.setText(startLocation);
            }
            if(endLocation.isEmpty()) {
                toLinearLayout.setVisibility(View.GONE);
            }
            else {
                toLinearLayout.setVisibility(View.VISIBLE);
                toTextView.setText(endLocation);
            }
            if(movers.isEmpty()) {
                byLinearLayout.setVisibility(View.GONE);
            }
            else {
                byLinearLayout.setVisibility(View.VISIBLE);
                byTextView.setText(movers);
            }
            if(date==null||date.isEmpty()) {
                dateLinearLayout.setVisibility(View.GONE);
            }
            else {
                dateLinearLayout.setVisibility(View.VISIBLE);
                // Expects year, month and day at characters 0-3, 5-6 and 8-9, skipping the
                // separators at indices 4 and 7. A shorter string throws
                // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
                int year=Integer.parseInt(date.substring(0, 4));
                int month=Integer.parseInt(date.substring(5, 7));
                int day=Integer.parseInt(date.substring(8, 10));
                dateTextView.setText(Utils.formatDate(this, year, month, day));
            }
        }
        else {
            // With every field empty, both the details and the toggle button are hidden.
            moveInfoLinearLayout.setVisibility(View.GONE);
            showMoveInfoButton.setVisibility(View.GONE);
        }
    }
    
    public void setMoveInfoVisible(boolean moveInfoVisible) {
        if(moveInfoVisible) {
            moveInfoLinearLayout.setVisibility(View.VISIBLE);
            // The right-hand icon shows what the next tap does: collapse while open, expand while
            // closed.
            showMoveInfoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_collapse, 0);
        }
        else {
            moveInfoLinearLayout.setVisibility(View.GONE);
            showMoveInfoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_expand, 0);
        }
    }
    
    public void onShowMoveInfoClicked(View view) {
        // Toggles between GONE and VISIBLE; any other visibility leaves the section unchanged.
        int moveInfoVisibility=moveInfoLinearLayout.getVisibility();
        if(moveInfoVisibility==View.GONE) {
            setMoveInfoVisible(true);
        }
        else if(moveInfoVisibility==View.VISIBLE) {
            setMoveInfoVisible(false);
        }
    }
    
    public void createNewBox() {
        Intent intent=new Intent(getApplicationContext(), BoxDetailsActivity.class);
        // Reads the same "Move_Id" extra that filled moveid, so BoxDetailsActivity gets the same
        // move ID.
        intent.putExtra("Move_Id", getIntent()
                        .getLongExtra("Move_Id", -1));
        startActivityForResult(intent, NEW_BOX_REQUEST_CODE);
    }
    
    public void updateVoiceFeatureVisibility() {
        // The "Say a Command" feature is unavailable, so its menu item is always hidden
        sayCommandMenuItem.setVisible(false);
    }
    
    private int getBoxCount() {
        // Counts every row of the current cursor, which during a search holds only the matching
        // boxes; with no cursor yet the count is 0.
        Cursor cursor=mAdapter.getCursor();
        if(cursor==null) {
            return 0;
        }
        else {
            return cursor.getCount();
        }
    }
    
    private int getUnpackedBoxCount() {
        Cursor cursor=mAdapter.getCursor();
        if(cursor==null) {
            return 0;
        }
        int n=0;
        // Walks the whole cursor and counts rows whose box_unpacked is 1, leaving the cursor past
        // its last row.
        if(cursor.moveToFirst()) {
            do {
                int unpacked=cursor.getInt(cursor.getColumnIndex(
                    "box_unpacked"));
                if(unpacked==1) {
                    n++;
                }
            }
            while(cursor.moveToNext());
        }
        return n;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==NEW_BOX_REQUEST_CODE&&resultCode==RESULT_OK) {
            refreshList();
        }
        else if(requestCode==VIEW_BOX_REQUEST_CODE&&resultCode==RESULT_OK) {
            refreshList();
        }
        else if(requestCode==MainActivity.EDIT_MOVE_REQUEST_CODE) {
            if(resultCode==RESULT_OK) {
                openMove(mDbHelper.getMove(moveid));
            }
        }
        else if(requestCode==MainActivity.PREFERENCES_REQUEST_CODE) {
            refreshList();
            // Null if the menu has not been created yet.
            if(sayCommandMenuItem!=null) {
                updateVoiceFeatureVisibility();
            }
        }
    }
    
    private void refreshList() {
        // If an earlier reload has not reached onLoadFinished, the calling thread pauses 150 ms
        // before starting another.
        if(refreshing) {
            try{Thread.sleep(150);}catch(Exception e) {Log.e("Moving_Organizer",e.getMessage());}
        }
        refreshing=true;
        // Discards the current loader and calls onCreateLoader again, which reads currentSearch
        // and the preferences afresh.
        getLoaderManager().restartLoader(0, null, this);
        mAdapter.notifyDataSetChanged();
        // Restarting is asynchronous, so both counts still come from the adapter's old cursor and
        // describe the state just before this change.
        showCongratsDialogIfUnpackingFinished=getUnpackedBoxCount()<getBoxCount();
    }
    
    @Deprecated
    private void refreshList(Cursor cursor) {
        // Unlike changeCursor in onLoadFinished, swapCursor hands back the old cursor without
        // closing it.
        mAdapter.swapCursor(cursor);
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.move_view, menu);
        
        // Set app bar button for say command
        sayCommandMenuItem=menu.findItem(R.id.action_say_command);
        updateVoiceFeatureVisibility();
        
        // Set search app bar button
        MenuItem searchMenuItem=menu.findItem(R.id.action_search_boxes);
        mSearchView=(SearchView)MenuItemCompat.getActionView(searchMenuItem);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        
        // Get sort preferences
        int sortby=sortprefs.getInt("sortby", SORT_DATE);
        int menuID;
        switch(sortby) {
        case SORT_LOCATION:
            menuID=R.id.action_sort_location;
            break;
        case SORT_TYPE:
            menuID=R.id.action_sort_type;
            break;
        case SORT_NAME:
            menuID=R.id.action_sort_name;
            break;
        case SORT_DATE:
            menuID=R.id.action_sort_date;
            break;
        default:
            menuID=0;
            break;
        }
        menu.findItem(menuID).setChecked(true);
        
        // Expand the search view if necessary
        if(mSearchViewWasExpanded) {
            // Expanding and setting the query both happen while ignoreQueryTextChanges is true, so
            // their text callbacks only toggle the header.
            MenuItemCompat.expandActionView(searchMenuItem);
        }
        if(currentSearch!=null) {
            mSearchView.setQuery(currentSearch, false);
        }
        // The text field is found inside the search view by its library IDs so the caret position
        // can be saved and restored.
        View searchPlate=mSearchView.findViewById(com.google.android.material.R.id.search_plate);
        if(searchPlate!=null) {
            mSearchEditText=
                (EditText)searchPlate.findViewById(com.google.android.material.R.id.search_src_text);
            if(mOldSearchViewCursorPosition!=-1) {
                mSearchEditText.setSelection(mOldSearchViewCursorPosition);
            }
        }
        // Results update on every keystroke, so the keyboard's action key only drops focus from
        // the search view and consumes the event.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mSearchView.clearFocus();
                return true;
            }
        });
        // Allows onQueryTextChange() to be executed from below:
        ignoreQueryTextChanges=false;
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs once after recreation: if the search view had no focus before, focus is cleared
        // here and the flag is reset so later menu preparations leave focus alone.
        if(!mSearchViewWasFocused) {
            mSearchView.clearFocus();
            mSearchViewWasFocused=true;
        }
        return true;
    }
    
    private void setSortprefs(MenuItem item) {
        Log.d("Moving_Organizer", "Sort by date");
        item.setChecked(true);
        int sortby=SORT_DATE;
        SharedPreferences.Editor prefs_editor=sortprefs.edit();
        // Maps the chosen item to a sort code, keeping SORT_DATE if nothing matches. The value is
        // committed before refreshList so the new loader reads it.
        switch (item.getItemId()){
        case R.id.action_sort_date:
            sortby=SORT_DATE;
            break;
        case R.id.action_sort_location:
            sortby=SORT_LOCATION;
            break;
        case R.id.action_sort_type:
            sortby=SORT_TYPE;
            break;
        case R.id.action_sort_name:
            sortby=SORT_NAME;
            break;
        }
        prefs_editor.putInt("sortby", sortby);
        prefs_editor.commit();
        refreshList();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
        case R.id.action_say_command:
            Toast.makeText(getApplicationContext(), R.string.speech_recognition_error,
                    Toast.LENGTH_LONG).show();
            return true;
        case R.id.action_edit_move_info:
            Intent intent=new Intent(getApplicationContext(), MoveEditActivity.class);
            intent.putExtra("Move_Id", moveid);
            startActivityForResult(intent, MainActivity.EDIT_MOVE_REQUEST_CODE);
            return true;
        case R.id.action_settings:
            intent=new Intent(this, PreferencesActivity.class);
            startActivityForResult(intent, MainActivity.PREFERENCES_REQUEST_CODE);
            return true;
        case R.id.action_about:
            MainActivity.AboutDialog.newInstance(R.string.about_title).show(getFragmentManager(), "aboutDialog");
            return true;
        case R.id.action_sort_date:
        case R.id.action_sort_location:
        case R.id.action_sort_type:
        case R.id.action_sort_name:
            setSortprefs(item);
            return true;
        case android.R.id.home:
            // Below Jelly Bean, Up simply closes the activity; otherwise control falls through to
            // default and super handles the home item.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                finish();
                return true;
            }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the search view; the list is already filtered on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        LinearLayout innerBoxListHeader=
            (LinearLayout)headerView.findViewById(R.id.innerBoxListHeader);
        // The header is toggled before the ignore check, so it follows the text even while the
        // menu is being built.
        if(newText.isEmpty()) {
            // Show header
            innerBoxListHeader.setVisibility(View.VISIBLE);
        }
        else {
            // Hide header
            innerBoxListHeader.setVisibility(View.GONE);
        }
        if(ignoreQueryTextChanges) {
            // Ignore changes until onCreateOptionsMenu() has finished.
            return true;
        }
        String oldSearch=currentSearch;
        if(newText.isEmpty()) {
            currentSearch=null;
        }
        else {
            currentSearch=newText;
        }
        refreshList();
        // Clearing an already empty search reloads the list but skips scrolling.
        if(oldSearch==null&&currentSearch==null) {
            return true;
        }
        // After a search change the list jumps to the top.
        mBoxListView.setSelection(0);
        try {
            // Uses reflection on AbsListView's private fling runnable to stop a fling still in
            // progress, which would otherwise carry the list away from the top.
            Field field=AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable=field.get(mBoxListView);
            if(flingRunnable!=null) {
                Method method=Class.forName("android.widget.AbsListView$FlingRunnable")
                .getDeclaredMethod("endFling");
                method.setAccessible(true);
                method.invoke(flingRunnable);
            }
        }
        catch(Exception ignored) {
            /*
             * This reflection code may fail on some versions of Android. If so, the
             * exception is ignored so that searching keeps working.
             */
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        boolean searchUnpacked=preferences.getBoolean("Search_Unpacked_Boxes", true);
        boolean unpackedLast=preferences.getBoolean("Unpacked_Boxes_Last", false);
        int sortby=sortprefs.getInt("sortby", SORT_DATE);
        // With no search, every box of the move is loaded, ordered by the sort code, with unpacked
        // boxes last if the preference asks for it.
        if(currentSearch==null||currentSearch.isEmpty()) {
            loader=mDbHelper.getBoxesInMove(moveid, unpackedLast, sortby);
        }
        else {
            /*
             * Choose the list to search as defined by the preferences.
             */
            int list;
            // Three cases: unpacked boxes are excluded when searchUnpacked is false, included in
            // place when unpackedLast is false, and grouped after the other results when both are
            // true.
            if(!searchUnpacked) {
                /*
                 * Don't search in unpacked boxes; these boxes should be omitted from results.
                 */
                list=MoveDatabaseOpenHelper.EXCLUDE_UNPACKED;
            }
            else if(!searchUnpacked||!unpackedLast) {
                /*
                 * Search all boxes.
                 */
                list=MoveDatabaseOpenHelper.INCLUDE_UNPACKED;
            }
            else {
                /*
                 * Search unpacked boxes and temporarily move them to a separate section after
                 * all of the search results.
                 */
                list=MoveDatabaseOpenHelper.INCLUDE_UNPACKED_LAST;
            }
            loader=mDbHelper.getBoxesForQuery(currentSearch, moveid, list, sortby);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // moveToFirst fails only on an empty cursor, which shows the empty view.
        if(!cursor.moveToFirst()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }
        this.loader=(SQLiteCursorLoader)loader;
        // changeCursor closes the adapter's previous cursor.
        mAdapter.changeCursor(cursor);
        refreshing=false;
        // During a search the progress bar and the congratulations check are left as they were.
        if(currentSearch!=null) {
            return;
        }
        // This code only executes when not in search mode.
        int n=getUnpackedBoxCount();
        int x=getBoxCount();
        // With no boxes this is 0/0, which is NaN; n is then 0, so the progress is hidden and the
        // 100 check below fails.
        double percent=((double)n)/((double)x)*100;
        int roundedPercent=(int)Math.round(percent);
        // Keeps 100% for when every box is unpacked: 199 of 200 is 99.5, which Math.round would
        // make 100, so it is held at 99.
        if(percent>=99.5&&percent<100) {
            roundedPercent=99;
        }
        if(n>0) {
            unpackingProgressLinearLayout.setVisibility(View.VISIBLE);
            // Color bands: below 50 low, 50 up to but not including 80 medium, and 80 or more
            // high.
            int icon=0;
            int progressDrawable=R.drawable.unpacking_progress_low;
            if(percent<50) {
                icon=R.drawable.icon_unpacking_progress_low;
            }
            else if(percent>=50&&percent<80) {
                icon=R.drawable.icon_unpacking_progress_medium;
                progressDrawable=R.drawable.unpacking_progress_medium;
            }
            else if(percent>=80) {
                icon=R.drawable.icon_unpacking_progress_high;
                progressDrawable=R.drawable.unpacking_progress_high;
            }
            unpackingProgressTextView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            unpackingProgressBar.setProgressDrawable(getResources().getDrawable(
                progressDrawable));
            unpackingProgressTextView.setText(roundedPercent+"%");
            unpackingProgressBar.setProgress(roundedPercent);
        }
        else {
            unpackingProgressLinearLayout.setVisibility(View.GONE);
        }
        // percent equals 100 only when every box is unpacked. Posting a message defers the dialog
        // until this callback has returned.
        if(percent==100&&showCongratsDialogIfUnpackingFinished) {
            // Send the empty message, telling the handler to open the congratulations dialog.
            new CongratulationsHandler(this).sendEmptyMessage(MESSAGE_SHOW_CONGRATS_DIALOG);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader's data goes away.
        mAdapter.changeCursor(null);
    }
    
    /*
     * Click listener for opening a Box:
     */
    private AdapterView.OnItemClickListener mItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // While boxes are being selected, taps toggle checks instead of opening a box.
            if(mActionMode!=null) {
                // Ignore clicks while in action mode
                return;
            }
            Intent intent=new Intent(MoveViewActivity.this, BoxDetailsActivity.class);
            // id is the row ID that the cursor adapter supplies for the tapped box.
            intent.putExtra(KEY_BOX_ID, id);
            intent.putExtra("Move_Id", getIntent().getLongExtra(
                "Move_Id", -1));
            startActivityForResult(intent, VIEW_BOX_REQUEST_CODE);
        }
    };
    
    /*
     * MultiChoiceModeListener for deleting multiple Boxes:
     */
    private AbsListView.MultiChoiceModeListener mBoxSelectionListener=
        new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch(item.getItemId()) {
                case R.id.menu_delete_box:
                    // Deletes the boxes recorded in the adapter rather than reading the list's
                    // checked positions.
                    BoxDeleteDialog boxDeleteDialog=
                        BoxDeleteDialog.newInstance(mAdapter.getSelectionIDs());
                    boxDeleteDialog.show(getFragmentManager(), "boxDeleteDialog");
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so the FAB, onRestoreInstanceState and BoxDeleteDialog can end or retitle the
            // selection mode.
            mActionMode=mode;
            MenuInflater inflater=mode.getMenuInflater();
            inflater.inflate(R.menu.box_list_context_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending selection mode also empties the adapter's record of selected IDs.
            mAdapter.clearSelectionRecord();
            mActionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // The title is the number of checked rows.
            mode.setTitle(String.valueOf(mBoxListView.getCheckedItemCount()));
            if(checked) {
                // Mirrors each check change into the adapter's ID record, which is used for saving
                // state and for deletion.
                mAdapter.addSelectionRecord(id);
            }
            else {
                mAdapter.removeSelectionRecord(id);
            }
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the action menu needs no update.
            return false;
        }
    };
    
    // Handler that shows the unpacking congratulations dialog
    private static class CongratulationsHandler extends Handler {
        
        /**
         * The activity whose fragment manager shows the dialog.
         */
        private Activity activity;
        
        public CongratulationsHandler(Activity sourceActivity) {
            activity=sourceActivity;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MESSAGE_SHOW_CONGRATS_DIALOG) {
                UnpackingFinishedDialog unpackingCongratulationsDialog=
                    UnpackingFinishedDialog.newInstance(R.string.unpacking_finished_title);
                unpackingCongratulationsDialog.show(activity.getFragmentManager(),
                                                    "unpackingFinishedDialog");
            }
        }
    }
    
    public static class UnpackingFinishedDialog extends DialogFragment {
        public static final String TITLE_KEY="Title";

        /**
         * The title resource ID travels in the fragment arguments, which the framework restores
         * when it recreates the dialog.
         */
        public static UnpackingFinishedDialog newInstance(int title) {
            UnpackingFinishedDialog dialog=new UnpackingFinishedDialog();
            Bundle arguments=new Bundle();
            arguments.putInt(TITLE_KEY, title);
            dialog.setArguments(arguments);
            return dialog;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt(TITLE_KEY));
            builder.setMessage(R.string.unpacking_finished_message);
            // A null listener means the button only dismisses the dialog.
            builder.setPositiveButton(R.string.close, null);
            AlertDialog dialog=builder.create();
            return dialog;
        }
        
    }
    
    public static class BoxDeleteDialog extends DialogFragment {
        
        public static BoxDeleteDialog newInstance(ArrayList<Long> selectionIDs) {
            BoxDeleteDialog dialog=new BoxDeleteDialog();
            Bundle arguments=new Bundle();
            // The IDs are stored as a long[] because arguments go in a Bundle.
            arguments.putLongArray(KEY_BOX_ID, Utils.toLongArray(selectionIDs));
            dialog.setArguments(arguments);
            return dialog;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The host must be a MoveViewActivity, since its helper, action mode and refreshList
            // are used directly.
            final MoveViewActivity activity=(MoveViewActivity)getActivity();
            final long[] boxIDs=getArguments().getLongArray(KEY_BOX_ID);
            final int size=boxIDs.length;
            AlertDialog.Builder builder=new AlertDialog.Builder(activity);
            // With one box the message names it, looked up by ID; otherwise it gives the number of
            // boxes.
            if(size==1) {
                builder.setMessage(getString(R.string.box_delete_confirmation_single,
                                             activity.mDbHelper.getBox(boxIDs[0]).getName()));
            }
            else {
                builder.setMessage(getString(R.string.box_delete_confirmation_multiple, size));
            }
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes each selected box through the activity's database helper, passing
                    // null as the first argument.
                    for(int i=0; i<size; i++) {
                        activity.mDbHelper.removeBox(null, boxIDs[i]);
                    }
                    if(size==1) {
                        Toast.makeText(activity, R.string.box_deleted, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(activity, getString(R.string.boxes_deleted, size),
                                       Toast.LENGTH_SHORT).show();
                    }
                    // Finishing the action mode clears the adapter's selection record in
                    // onDestroyActionMode, before the list is reloaded.
                    if(activity.mActionMode!=null) {
                        activity.mActionMode.finish();
                    }
                    activity.refreshList();
                }
            });
            AlertDialog dialog=builder.create();
            return dialog;
        }
        
    }
}
