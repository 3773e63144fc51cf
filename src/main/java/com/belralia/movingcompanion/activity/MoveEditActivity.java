package com.belralia.movingcompanion.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Move;

import java.util.Calendar;

/**
 * Screen for creating a new move or editing an existing one. A "Move_Id" extra that loads a move
 * puts it in edit mode; otherwise it creates a move. It sets RESULT_OK after a save and
 * RESULT_CANCELED on cancel.
 */
public class MoveEditActivity
extends AppCompatActivity
{

    //XML elements
    private ImageButton clearDateButton;
    private EditText nameEditText;
    private EditText descriptionEditText;
    private EditText fromEditText;
    private EditText toEditText;
    private EditText byEditText;
    private Button dateButton;

    //selected date (Year as "yyyy", Month 01-12, Day 01-31)
    int[] selectedDate = {0, 0, 0};
    /**
     * Saved-state key for the chosen date as a "yyyy-MM-dd" string. It is only written while a
     * date is shown on the button.
     */
    private final static String KEY_DATE = "Date";

    //database to squeeze info from
    private MoveDatabaseOpenHelper mDbHelper;

    //This move should not be set unless this activity is for editing it.
    //A non-null value for this saves time when checking if the user has actually edited anything.
    private Move move;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_move_edit);

        //prepare action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //link up XML elements
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        fromEditText = (EditText) findViewById(R.id.fromEditText);
        toEditText = (EditText) findViewById(R.id.toEditText);
        byEditText = (EditText) findViewById(R.id.byEditText);
        dateButton = (Button) findViewById(R.id.setDateButton);

        //set onClick behaviour for dateButton
        dateButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                // The date button's text doubles as the "no date" flag. While it reads
                // move_set_date, the picker gets no arguments and opens on today.
                MoveDatePickerFragment newFragment = new MoveDatePickerFragment();

                //if date has already been set, open date picker on chosen date
                if (!dateButton.getText().toString().equals(getString(R.string.move_set_date))){
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt(MoveDatePickerFragment.KEY_DEFAULT_YEAR, selectedDate[0]);
                        bundle.putInt(MoveDatePickerFragment.KEY_DEFAULT_MONTH, selectedDate[1]);
                        bundle.putInt(MoveDatePickerFragment.KEY_DEFAULT_DAY, selectedDate[2]);
                        newFragment.setArguments(bundle);
                    } catch (Exception e){
                    }
                }
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });
        //Allow the user to clear the date chosen for the move
        clearDateButton = (ImageButton) findViewById(R.id.clearDateButton);
        clearDateButton.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View v){
                clearDate();
            }
        });

        //Open this move if we are here for editing
        mDbHelper = MoveDatabaseOpenHelper.getInstance(this);
        // A missing extra reads as -1. A null move means this activity creates a new move instead
        // of editing one.
        move = mDbHelper.getMove(getIntent().getLongExtra("Move_Id", -1));
        if (move != null){
            // Fields are only filled on first creation. On recreation the edit texts restore their
            // own content, and reloading the move would overwrite edits made before the restart.
            if (bundle == null){
                //hide the optional move info message
                TextView flavorText = (TextView) findViewById(R.id.moveInfoOptionalTextView);
                flavorText.setVisibility(View.GONE);

                //Set this Activity's window mode so that keyboard doesn't open
                //on creating for editing.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                //update edittexts
                openMove(move);
            }
        } else {
            //This Activity is being used to create a new move, so set the title to confirm with user
            getSupportActionBar().setTitle(R.string.title_new_move);
        }

        //If we're recreating this activity from a saved instance and date has
        // been selected, restore it
        if (bundle != null){
            // On recreation the date comes only from saved state, because openMove is skipped. An
            // absent key leaves the button in its "set date" state.
            String date = bundle.getString(KEY_DATE);
            if (date != null && !date.isEmpty()){
                displayDate(date);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Nothing is stored when no date is chosen. After clearDate the zeros would format as
        // "0-00-00".
        if (!dateButton.getText().toString().equals(getString(R.string.move_set_date))){
            bundle.putString(KEY_DATE, getSelectedDateAsString());
        }
    }

    /**
     * Present the passed move to the ui.
     */
    public void openMove(Move move){
        nameEditText.setText(move.getName());
        descriptionEditText.setText(move.getDescription());
        fromEditText.setText(move.getStartLocation());
        toEditText.setText(move.getEndLocation());
        byEditText.setText(move.getMovers());
        String date = move.getDate();
        if (date != null && !date.isEmpty()){
            displayDate(date);
        }
    }

    /**
     * Month is 1-12, not Calendar's 0-11. Stores the date and shows the button as a chip with its
     * close button.
     */
    protected void displayDate(int year, int month, int day){
        selectedDate[0] = year;
        selectedDate[1] = month;
        selectedDate[2] = day;

        String dateString = Utils.formatDate(this, year, month, day);

        //change button text
        dateButton.setText(dateString);

        //make close button on the date button visible
        clearDateButton.setVisibility(View.VISIBLE);

        //change button padding for display with close button
        dateButton.setPadding(
                dateButton.getPaddingLeft(),
                dateButton.getPaddingTop(),
                getResources().getDimensionPixelSize(R.dimen.chip_with_close_button_padding_right),
                dateButton.getPaddingBottom()
        );
    }

    /**
     * Expects "yyyy-MM-dd": characters 0-3 are the year, 5-6 the month and 8-9 the day, so
     * "2021-03-07" gives (2021, 3, 7). A shorter or non-numeric string throws.
     */
    protected void displayDate(String date){
        displayDate(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)),
                Integer.parseInt(date.substring(8, 10)));
    }

    /**
     * Inverse of displayDate(String). Month and day are zero-padded, so (2021, 3, 7) gives
     * "2021-03-07". The year is not padded.
     */
    protected String getSelectedDateAsString(){
        int year = selectedDate[0];
        int month = selectedDate[1];
        int day = selectedDate[2];
        String dateString = Integer.toString(year);
        dateString += "-";
        if (month < 10){
            dateString += "0" + Integer.toString(month);
        } else {
            dateString += Integer.toString(month);
        }
        dateString += "-";
        if (day < 10){
            dateString += "0" + Integer.toString(day);
        } else {
            dateString += Integer.toString(day);
        }
        return dateString;
    }

    /**
     * Returns to the "no date" state. The zeros make the picker fall back to today and make saving
     * store an empty date.
     */
    protected void clearDate(){
        //change button text
        dateButton.setText(R.string.move_set_date);

        //make close button on the date button invisible
        clearDateButton.setVisibility(View.GONE);

        //change button padding for display without close button
        dateButton.setPadding(dateButton.getPaddingLeft(),
                dateButton.getPaddingTop(),
                getResources().getDimensionPixelSize(R.dimen.chip_without_close_button_padding_right),
                dateButton.getPaddingBottom()
        );

        //clear date
        selectedDate[0] = 0;
        selectedDate[1] = 0;
        selectedDate[2] = 0;
    }

    //gets called every time the options menu should be drawn but, for API level >= 11,
    //only done once.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //populate the menu with items defined in the XML file
        // (goes and finds the contents of res/menu/move_edit.xml)
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.move_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home: {
                // Below API 16, Up is routed through navigateUp so the unsaved-changes check still
                // runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    //implement custom functionality for the
                    //Home/Up button manually for support for
                    //Android < 4.1
                    navigateUp();
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            }
            case R.id.action_move_cancel: {
                //Don't save anything (empty or non-empty) - just exit
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            case R.id.action_move_save: {
                //save everything as it is
                saveMoveAndFinish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * An empty name falls back to unnamed_move_title, and an unset date is stored as "". Both
     * cancel and save paths finish the activity.
     */
    public void saveMoveAndFinish(){

        //attempt to create an item in 'move_list' using the inputs
        Move newMove;

        String name = nameEditText.getText().toString();
        if (name.isEmpty()) {
            name = getString(R.string.unnamed_move_title);
        }
        String description = descriptionEditText.getText().toString();
        String from = fromEditText.getText().toString();
        String to = toEditText.getText().toString();
        String by = byEditText.getText().toString();
        String date;
        if (dateButton.getText().equals(getString(R.string.move_set_date))){
            date = "";
        } else {
            date = getSelectedDateAsString();
        }

        newMove = new Move(name, description, from, to, by, date);

        if (move == null){
            mDbHelper.addMove(null, newMove);
        } else {
            //update the item already in the database
            long id = getIntent().getLongExtra("Move_Id", -1);
            mDbHelper.updateMove(null, id, newMove);
        }

        //Respond to the activity that called us with a success!
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp(){
        navigateUp();
        return true;
    }

    @Override
    public void onBackPressed(){
        navigateUp();
        return;
    }

    /**
     * Finishes straight away when nothing would be lost. Otherwise it asks whether to save first.
     */
    public void navigateUp(){
        //check if the user has entered anything they might like saved
        boolean safe;
        String date;
        // For a new move, any non-empty field or a chosen date counts as input worth keeping.
        if (move == null){
            //This Activity was created for creating a move
            safe = !(
                    nameEditText.getText().length() != 0 ||
                            descriptionEditText.getText().length() != 0 ||
                            fromEditText.getText().length() != 0 ||
                            toEditText.getText().length() != 0 ||
                            byEditText.getText().length() != 0 ||
                            !dateButton.getText().equals(getString(R.string.move_set_date))
            );
        } else {
            //This Activity was created for editing a move
            date = move.getDate();
            // For an existing move, every text field must equal the stored value. The date then
            // counts as unchanged if both are unset or the formatted selection equals the stored
            // string.
            if (!(nameEditText.getText().toString().equals(move.getName()) &&
                    descriptionEditText.getText().toString().equals(move.getDescription()) &&
                    fromEditText.getText().toString().equals(move.getStartLocation()) &&
                    toEditText.getText().toString().equals(move.getEndLocation()) &&
                    byEditText.getText().toString().equals(move.getMovers()))){
                //one or more edittexts has been edited
                safe = false;
            } else if (
                    //If date is not set and there was no date stored in this move
                    (dateButton.getText().equals(getString(R.string.move_set_date)) &&
                            (date == null || date.isEmpty())) ||
                    //If the date on the date button is equal to the one stored in this Move,
                    getSelectedDateAsString().equals(date)
                    ){
                safe = true;
            } else {
                //one of the above either was not stored in the Move or has changed
                safe = false;
            }
        }
        if (safe){
            finish();
        } else {
            Utils.setKeyboardVisibility(false, this);
            DialogFragment dialog = new CloseMoveConfirmationDialog();
            dialog.show(getFragmentManager(), "closeMoveConfirmationDialog");
        }
    }

    //Class to display DatePickerDialog and deal with user inputs for it
    //Assumes the Activity which calls this implements a displayDate(int, int, int) method
    public static class MoveDatePickerFragment
            extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Argument keys for the picker's initial date. The month is passed as 1-12, as stored in
         * selectedDate.
         */
        public static final String KEY_DEFAULT_YEAR = "Default_Year";
        public static final String KEY_DEFAULT_MONTH = "Default_Month";
        public static final String KEY_DEFAULT_DAY = "Default_Day";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            final Calendar c = Calendar.getInstance();
            Bundle bundle = getArguments();
            // 0 marks a missing part: Bundle.getInt returns 0 for an absent key, and clearDate
            // stores zeros. Each missing part is taken from today.
            int year = 0, month = 0, day = 0;

            //if year, month and day have been provided in a bundle, set them below
            if (bundle != null){
                year = getArguments().getInt(KEY_DEFAULT_YEAR);
                month = getArguments().getInt(KEY_DEFAULT_MONTH);
                day = getArguments().getInt(KEY_DEFAULT_DAY);
            }

            //Use those values to arrange the datepickerdialog if they contain valid values.
            //If not, take the values from the system
            if (year == 0){
                year = c.get(Calendar.YEAR);
            }
            if (month == 0){
                //the dialog takes months numbered 0-11, the stored month is 1-12
                month = c.get(Calendar.MONTH);
            } else {
                // DatePickerDialog counts months 0-11, so a stored March (3) becomes 2.
                month = month - 1;
            }
            if (day == 0){
                day = c.get(Calendar.DAY_OF_MONTH);
            }

            //create the dialog
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            return dialog;
        }

        @Override
        public void onDateSet (DatePicker datePicker, int year, int month, int day) {
            //assumes the activity calling this implements the displayDate method
            MoveEditActivity parent = (MoveEditActivity)getActivity();
            // Converts the picker's 0-11 month back to 1-12. The cast requires this fragment to be
            // shown from MoveEditActivity.
            parent.displayDate(year, month + 1, day);
        }
    }

    //A dialog fragment to check whether the user would like to save
    //the entered information (called when navigating up and there's
    //information in one or more of the fields)
    public static class CloseMoveConfirmationDialog
            extends DialogFragment {
        /**
         * "No" discards the input and "Yes" saves it; either way the activity closes.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MoveEditActivity activity = (MoveEditActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.move_edit_close_confirmation);

            builder.setNegativeButton(
                    R.string.no,
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            activity.finish();
                        }
                    }
            );
            builder.setPositiveButton(
                    R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.saveMoveAndFinish();
                        }
                    });
            return builder.create();
        }
    }
}
