/*
 * Edits one box of a move. onCreate wires the fields, the type and location autocomplete lists
 * backed by database cursors, and the photo and size controls, then fills them from a stored box
 * (Box_Id extra), from a passed-in Box parcel, or with a default name. Field listeners route into
 * onEdit, which sets hasUnsavedChanges and may reveal the revert action, and navigateUp and the
 * action bar read that flag to save, discard or ask. A camera photo is written to one fixed file,
 * decoded in onActivityResult and shown in the image view, which then serves as the photo's only
 * store until saveBoxAndFinish reads it back. Three nested dialog fragments call back into the
 * activity to confirm closing, enlarge or delete the photo, and delete the box.
 */
package com.belralia.movingcompanion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belralia.movingcompanion.control.ImageResizer;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Box;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Screen for creating or editing a box. Whether it edits or creates is decided only by whether the
 * box field is non-null after onCreate, and nearly every branch below tests that.
 */
public class BoxDetailsActivity extends AppCompatActivity {

    /**
     * The request codes must stay distinct, because onActivityResult tells the camera result from
     * the speech result only by this value.
     */
    public static final int CAMERA_REQUEST_CODE = 1;    //Photo capture
    public static final int SPEECH_REQUEST_CODE = 2;    //Speech recognition for contents text box
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, which resumes the
     * photo capture once storage access is granted.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back at the end of onCreate after a
     * restart such as a rotation.
     */
    private static final String KEY_BOX_PHOTO = "Box_Photo";
    private static final String KEY_HAS_UNSAVED_CHANGES = "Has_Unsaved_Changes";

    /**
     * Two of these are put between the existing contents and each newly dictated text, which
     * leaves a blank line between entries.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The stored box being edited, or null when a new box is being created. It is assigned only in
     * onCreate, so every null check in this class means "new box".
     */
    private Box box;
    /**
     * Set by onEdit, by a passed-in box and by restored state, and read by navigateUp and
     * onPrepareOptionsMenu to decide between saving, asking and closing. Nothing in this class
     * resets it to false.
     */
    private boolean hasUnsavedChanges = false;

    private EditText nameEditText, contentsEditText, boxValueEditText, boxVolumeEditText;
    private ToggleButton sizeSmallButton, sizeMediumButton, sizeLargeButton;
    private CheckBox unpackedCheckBox;
    private String mCurrentPhotoPath;   //For photo storage
    private ImageView boxPhotoImageView;
    /**
     * True while the image view holds a real photo bitmap rather than a type icon. It gates the
     * photo dialog, the icon updates, the saved state and whether a photo is stored on save.
     */
    private boolean photoTaken = false;
    /**
     * Stays null until onCreateOptionsMenu runs. onEdit relies on this to ignore the text changes
     * that onCreate itself causes.
     */
    private MenuItem revertMenuItem;
    private AutoCompleteTextView customBoxTypeTextView, locationEditText;
    private ImageButton boxImageButton;

    private MoveDatabaseOpenHelper mDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  //Display back-pointing arrow instead of app icon

        // A single helper serves the suggestion cursors, the box lookup, box numbering, saving and
        // deletion.
        mDbHelper = MoveDatabaseOpenHelper.getInstance(this);

        //Set box type field
        SimpleCursorAdapter typeAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                mDbHelper.fetchAllTypes(), new String[]{"_id"},
                new int[]{android.R.id.text1}, 0);

        // Each typed constraint runs a new database query, and a null or empty constraint asks for
        // all types. The query's _id column carries the type text, and both the adapter and the
        // converter below read that column.
        typeAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.equals("")) {
                    return mDbHelper.fetchAllTypesMatching("");
                }
                return mDbHelper.fetchAllTypesMatching(constraint.toString());
            }
        });

        // Supplies the text placed in the field when a suggestion is picked. It is read from the
        // same _id column the list displays.
        typeAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                int textColumnIndex = cursor.getColumnIndexOrThrow("_id");
                return cursor.getString(textColumnIndex);
            }
        });

        customBoxTypeTextView = (AutoCompleteTextView) findViewById(R.id.customBoxTypeTextView);
        // Suggestions appear after one typed character. Select-all-on-focus lets a single tap and
        // new text replace the whole value.
        customBoxTypeTextView.setThreshold(1);
        customBoxTypeTextView.setSelectAllOnFocus(true);

        //Show dropdown after first touch
        customBoxTypeTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The dropdown opens on finger lift, so the stored types show before anything is
                // typed. Returning false lets the touch still reach the view for focus and cursor
                // placement.
                if(MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    customBoxTypeTextView.showDropDown();
                }
                return false;
            }
        });

        customBoxTypeTextView.setAdapter(typeAdapter);
        // This listener runs on every change, including text set by openBox, so loading a box also
        // refreshes the type icon when no photo is shown.
        customBoxTypeTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //Not necessary
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Not necessary
            }

            @Override
            public void afterTextChanged(Editable s) {
                onEdit(true);
                updateDisplayedBoxIcon();
            }
        });

        unpackedCheckBox = (CheckBox) findViewById(R.id.boxUnpackedCheckBox);
        // A checked-state change marks an edit. Because the checkbox is hidden for new boxes, in
        // practice only existing boxes reach this listener.
        unpackedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onEdit(true);
            }
        });

        // These three toggles behave as one choice. sizeButtonClicked keeps exactly one of them
        // checked, and saveBoxAndFinish reads them in small, medium, large order.
        sizeSmallButton = (ToggleButton) findViewById(R.id.boxSizeSmallButton);
        sizeMediumButton = (ToggleButton) findViewById(R.id.boxSizeMediumButton);
        sizeLargeButton = (ToggleButton) findViewById(R.id.boxSizeLargeButton);

        //Used to note edits
        TextWatcher boxEditListener = new TextWatcher() {
            // One watcher instance is shared by five fields. This works because beforeTextChanged
            // and onTextChanged for a change run back to back, and oldText is cleared after each
            // pair. A change counts as an edit only if the text differs, so setting "Box 3" over
            // "Box 3" marks nothing.
            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals(oldText)) {
                    onEdit(true);
                }
                oldText = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Not necessary
            }
        };

        nameEditText = (EditText) findViewById(R.id.boxNameEditText);
        nameEditText.addTextChangedListener(boxEditListener);

        boxVolumeEditText = (EditText) findViewById(R.id.boxVolumeEditText);
        boxVolumeEditText.addTextChangedListener(boxEditListener);

        boxValueEditText = (EditText) findViewById(R.id.boxValueEditText);
        boxValueEditText.addTextChangedListener(boxEditListener);

        // The location field uses the same edit watcher as the plain text fields, plus its own
        // suggestion adapter.
        locationEditText = (AutoCompleteTextView) findViewById(R.id.boxLocationEditText);
        locationEditText.setThreshold(1);
        locationEditText.setSelectAllOnFocus(true);
        locationEditText.addTextChangedListener(boxEditListener);

        //Autocomplete dropdown menu for previously entered locations
        SimpleCursorAdapter locationAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                mDbHelper.fetchAllLocations(), new String[]{"_id"},
                new int[]{android.R.id.text1}, 0);

        locationAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.equals("")) {
                    return mDbHelper.fetchAllLocationsMatching("");
                }
                return mDbHelper.fetchAllLocationsMatching(constraint.toString());
            }
        });

        locationAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                int textColumnIndex = cursor.getColumnIndexOrThrow("_id");
                return cursor.getString(textColumnIndex);
            }
        });

        //Show dropdown after first touch
        locationEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    locationEditText.showDropDown();
                }
                return false;
            }
        });

        locationEditText.setAdapter(locationAdapter);
        // The hint is chosen once, from whether any locations are stored. onWindowFocusChanged
        // later compares the hint against the no-previous-locations text to decide whether it may
        // shorten it.
        if(locationAdapter.getCount() == 0) {
            locationEditText.setHint(R.string.location_hint_no_previous_locations);
        } else {
            locationEditText.setHint(R.string.location_hint);
        }



        contentsEditText = (EditText) findViewById(R.id.boxContentsEditText);
        contentsEditText.addTextChangedListener(boxEditListener);

        //Configure speech-to-text in "Contents" section, if a compatible device
        ImageButton voiceButton = (ImageButton) findViewById(R.id.voiceButton);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                try {
                    // Launching throws ActivityNotFoundException when no speech recognizer is
                    // installed, and that case is turned into a toast.
                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), R.string.speech_recognition_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        boxPhotoImageView = (ImageView) findViewById(R.id.boxPhotoImageView);
        boxPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reads its bitmap straight from this image view, so it may open only
                // when photoTaken says the view holds a photo rather than an icon.
                if (photoTaken) {   //Only open photo dialog if a picture is stored
                    Utils.setKeyboardVisibility(false, BoxDetailsActivity.this);    //Dismiss keyboard, if open
                    BoxPhotoDialog photoDialogFragment = new BoxPhotoDialog();
                    photoDialogFragment.show(getFragmentManager(), "boxPhotoDialog");
                }
            }
        });

        boxImageButton = (ImageButton) findViewById(R.id.newPhotoImageButton);
        boxImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission already granted, capture starts at once. Otherwise the
                // request is made, and onRequestPermissionsResult starts the capture if the user
                // allows it.
                if (ContextCompat.checkSelfPermission(BoxDetailsActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    //Listen for camera intent if permission granted
                    captureImage();
                } else{
                    ActivityCompat.requestPermissions(BoxDetailsActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST_CODE);
                }
            }
        });

        //Catch no camera scenario
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // On devices without a camera the capture button is removed, so captureImage cannot be
            // reached from the screen.
            boxImageButton.setVisibility(View.GONE);
        }

        //Speech recognition button in Contents text box is hidden
        voiceButton.setVisibility(View.GONE);

        // The currency and volume symbols and the currency side come from the app's default
        // preferences, with a dollar sign, cubic meters and left placement as the defaults.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Set displayed currency and volume unit symbols
        final String currencySymbol = defaultPreferences.getString("currency_symbol", getString(R.string.dollar));
        String volumeSymbol = defaultPreferences.getString("volume_symbol", getString(R.string.cubic_meter));

        final TextView volumeUnitLabel = (TextView) findViewById(R.id.boxVolumeUnitTextView);
        volumeUnitLabel.setText(volumeSymbol);

        // Posting delays the padding change until after layout, when the label's width is known.
        // The field's right padding becomes the label width plus an extra dimension, so the number
        // never runs under the label; a 40 px label with 8 px extra gives 48 px.
        volumeUnitLabel.post(new Runnable() {
            @Override
            public void run() {
                boxVolumeEditText.setPadding(boxVolumeEditText.getPaddingLeft(), boxVolumeEditText.getPaddingTop(),
                        volumeUnitLabel.getWidth() + getResources().getDimensionPixelSize(R.dimen.box_volume_edittext_extra_padding),
                        boxVolumeEditText.getPaddingBottom());
            }
        });

        final TextView valueUnitLabelLeft = (TextView) findViewById(R.id.boxValueUnitTextViewLeft);
        final TextView valueUnitLabelRight = (TextView) findViewById(R.id.boxValueUnitTextViewRight);

        // Decides which of the two currency labels is shown. The other is removed, and only the
        // visible side gets the extra padding.
        boolean isCurrencySymbolOnRight = defaultPreferences.getBoolean("currency_symbol_position", false);

        if (isCurrencySymbolOnRight) {
            //Align all text to the right, and show symbol on the right
            boxValueEditText.setGravity(Gravity.RIGHT);
            valueUnitLabelRight.setText(currencySymbol);
            valueUnitLabelLeft.setVisibility(View.GONE);

            // Right placement: the right padding grows by the label width plus the extra
            // dimension, as for the volume field.
            valueUnitLabelRight.post(new Runnable() {
                @Override
                public void run() {
                    boxValueEditText.setPadding(boxValueEditText.getPaddingLeft(), boxValueEditText.getPaddingTop(),
                    valueUnitLabelRight.getWidth() + getResources().getDimensionPixelSize(R.dimen.box_value_edittext_extra_padding),
                            boxValueEditText.getPaddingBottom());
                }
            });
        } else {
            //Show symbol on the left
            valueUnitLabelLeft.setText(currencySymbol);
            valueUnitLabelRight.setVisibility(View.GONE);

            // Left placement: the left padding grows instead, and the other three paddings are
            // kept.
            valueUnitLabelLeft.post(new Runnable() {
                @Override
                public void run() {
                    boxValueEditText.setPadding(valueUnitLabelLeft.getWidth() + getResources()
                                    .getDimensionPixelSize(R.dimen.box_value_edittext_extra_padding),
                            boxValueEditText.getPaddingTop(), boxValueEditText.getPaddingRight(),
                            boxValueEditText.getPaddingBottom());
                }
            });
        }

        //Open existing box if sent
        box = mDbHelper.getBox(getIntent().getLongExtra("Box_Id", -1));
        // When a stored box was found, its fields are filled only on first creation. After a
        // restart the views keep their own restored text and should not be overwritten.
        if(box != null) {
            //Open existing box

            if (savedInstanceState == null) {
                //Keep the keyboard hidden when opening
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // openBox sets text that fires the edit listeners, but revertMenuItem is still
                // null here. onEdit(true) therefore evaluates (false || false) and marks nothing,
                // so merely opening a box leaves hasUnsavedChanges false.
                openBox(box);
            }
        } else {
            //Create new box

            getSupportActionBar().setTitle(R.string.title_new_box);
            // A box that does not exist yet cannot be unpacked, so the checkbox is hidden and
            // saves as unchecked.
            unpackedCheckBox.setVisibility(View.GONE);

            // A Box parcel, when sent, pre-fills the new box, for example to copy an existing one.
            Box passedInBox = (Box) getIntent().getParcelableExtra("Box");
            //Creates box pre-filled from a passed-in box
            if(passedInBox != null) {
                openBox(passedInBox);   //Populate empty box with values
                // A pre-filled new box already counts as unsaved, so leaving the screen prompts
                // through CloseBoxConfirmationDialog instead of discarding silently.
                hasUnsavedChanges = true;
            }

            // The default name is applied only on first creation, and only when no passed box
            // supplied a name. A restart keeps whatever name the user typed.
            if((savedInstanceState == null) && ((passedInBox == null)
                    || (passedInBox.getName() == null))) {
                //Set default box name if no named box was passed to activity

                String defaultBoxName = getDefaultBoxName();
                // This setText also passes through the edit watcher, but with no menu yet onEdit
                // ignores it, so the default name alone is not an unsaved change.
                nameEditText.setText(defaultBoxName);
            }
        }

        //Retain box contents and photo after screen orientation changes
        if(savedInstanceState != null) {
            // Restores the flag that would otherwise be lost, so a rotated screen still asks or
            // saves on exit.
            hasUnsavedChanges = savedInstanceState.getBoolean(KEY_HAS_UNSAVED_CHANGES);

            // The photo travels through the saved state as bytes and is turned back into a bitmap
            // here. Restoring it also restores photoTaken, which keeps type changes from replacing
            // it with an icon.
            Bitmap boxPhoto = Utils.getBitMap(savedInstanceState.getByteArray(KEY_BOX_PHOTO));
            if (boxPhoto != null) {
                boxPhotoImageView.setImageBitmap(boxPhoto);
                photoTaken = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                // An interrupted request delivers empty arrays, which is why the length is checked
                // before grantResults[0] is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage();
                } else {
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                }
        }
    }

    private void captureImage() {
        // The camera app writes the full image to the fixed file from getOutputImageFile through a
        // FileProvider content URI. The authority string must match a provider declared for the
        // app, and onActivityResult reads the image back from the same path.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            getApplicationContext().getExternalFilesDir("");
            // An earlier capture's file is removed, so a camera that writes nothing brings back no
            // old photo.
            getOutputImageFile().delete();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(BoxDetailsActivity.this, "com.belralia.movingcompanion.lite.provider",
                            getOutputImageFile()));
            // The result arrives in onActivityResult under CAMERA_REQUEST_CODE.
            startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.box_photo_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {   //Save state for Activity reset
        super.onSaveInstanceState(outState);

        // The unsaved flag is saved along with the photo, so a rotation cannot drop a pending
        // change.
        outState.putBoolean(KEY_HAS_UNSAVED_CHANGES, hasUnsavedChanges);
        // A photo is only put in the image view through setImageBitmap, so the drawable is a
        // BitmapDrawable whenever photoTaken is true. It is kept as the same JPEG bytes that are
        // saved to the database, since the bitmap itself is too large for the saved state.
        if(photoTaken) {
            outState.putByteArray(KEY_BOX_PHOTO, Utils.getByteArray(
                    ((BitmapDrawable) boxPhotoImageView.getDrawable()).getBitmap()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursors behind the type and location suggestions.
        ((SimpleCursorAdapter) customBoxTypeTextView.getAdapter()).changeCursor(null);
        ((SimpleCursorAdapter) locationEditText.getAdapter()).changeCursor(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, after layout, so the content width is real. The rules
        // applied below give the same result when repeated.
        super.onWindowFocusChanged(hasFocus);

        int viewWidth = findViewById(android.R.id.content).getWidth();

        //If window is too small, shorten some lines and set some fonts to a smaller size
        if (viewWidth < getResources().getDimensionPixelSize(R.dimen.box_details_width_for_longer_hints)) {
            customBoxTypeTextView.setHint(R.string.autocomplete_hint_short);
            // The no-previous-locations hint is kept, because it still carries meaning. Only the
            // normal location hint is shortened.
            if (!locationEditText.getHint().toString().equals(getString(R.string.location_hint_no_previous_locations))) {
                locationEditText.setHint(R.string.autocomplete_hint_short);
            }

            TextView boxValueLabelTextView = (TextView) findViewById(R.id.boxValueLabelTextView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) boxValueLabelTextView.getLayoutParams();
            // A rule value of 0 clears RIGHT_OF. The value label then starts at the parent's left
            // edge, and the value field moves below the volume field instead of sharing its row.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            RelativeLayout.LayoutParams valueEditTextLayout = (RelativeLayout.LayoutParams) boxValueEditText.getLayoutParams();
            valueEditTextLayout.addRule(RelativeLayout.BELOW, R.id.boxVolumeEditText);
        }

        // A second, independent width limit shrinks the five section labels to 16 sp.
        if (viewWidth < getResources().getDimensionPixelSize(R.dimen.box_details_width_for_larger_labels)) {
            ((TextView) findViewById(R.id.boxSizeLabelTextView)).setTextSize(16f);
            ((TextView) findViewById(R.id.boxVolumeLabelTextView)).setTextSize(16f);
            ((TextView) findViewById(R.id.boxValueLabelTextView)).setTextSize(16f);
            ((TextView) findViewById(R.id.boxLocationLabelTextView)).setTextSize(16f);
            ((TextView) findViewById(R.id.boxContentsLabelTextView)).setTextSize(16f);
        }
    }

    //Populate fields with data from specified Box
    public void openBox(Box box) {
        // Each setText and setChecked here fires the field listeners. Their effect depends on
        // whether the menu exists yet, as traced in onEdit.
        nameEditText.setText(box.getName());
        customBoxTypeTextView.setText(box.getBoxCustomType());
        boxVolumeEditText.setText(Utils.formatVolumeNumber(box.getBox_volume()));
        boxValueEditText.setText(Utils.formatValueNumber(box.getBox_value()));
        unpackedCheckBox.setChecked(box.isUnpacked());

        //Set the correct size button
        switch (box.getSize()) {
            // Each case also clears the other two toggles, because they may still hold an earlier
            // state. A size value outside the three constants leaves all toggles unchanged.
            case Box.SIZE_SMALL:
                sizeSmallButton.setChecked(true);
                sizeMediumButton.setChecked(false);
                sizeLargeButton.setChecked(false);
                break;
            case Box.SIZE_MEDIUM:
                sizeMediumButton.setChecked(true);
                sizeSmallButton.setChecked(false);
                sizeLargeButton.setChecked(false);
                break;
            case Box.SIZE_LARGE:
                sizeLargeButton.setChecked(true);
                sizeSmallButton.setChecked(false);
                sizeMediumButton.setChecked(false);
        }

        //Fill text boxes
        locationEditText.setText(box.getLocation());
        // Only a stored photo replaces the image. Otherwise the view keeps the icon that the type
        // listener set while the type text was filled in.
        if(box.getPhoto() != null) {
            boxPhotoImageView.setImageBitmap(box.getPhoto());
            photoTaken = true;
        }
        // Contents are filled last, after the photo, and also pass through the shared edit
        // watcher.
        contentsEditText.setText(box.getContents());
    }

    /**
     * Creates an empty, uniquely named .jpg in the public DCIM/Camera folder. createTempFile adds
     * random digits between the prefix and suffix, giving a name such as
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg, and the file: form of its path is kept in
     * mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "Camera");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Returns the same path on every call, <external
     * storage>/Android/data/<package>/files/boximage.jpg, so each capture overwrites the last one.
     * The folder is created when missing, and null is returned only when it cannot be created.
     */
    public File getOutputImageFile(){
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/files");

        /*
         * Return null if the storage directory could not be created
         */
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                // onActivityResult calls file.exists() on the returned value, so the null from
                // this branch reaches that call.
                Log.e("Moving_Organizer", "Error creating image storage directory");
                return null;
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + "boximage.jpg");
    }

    //Stores and displays default box names, until replaced
    private String getDefaultBoxName() {
        // Fills the default name resource with the next box number of the move given by the
        // Move_Id extra, or -1 when that extra is absent.
        return getString(R.string.default_box_name, mDbHelper.getNewBoxNumber(
                getIntent().getLongExtra("Move_Id", -1)));
    }

    //Finds Box package type integer from text value
    public static int findPackageType(String type, Context context) {
        // Returns the index of the first array entry that matches the text, ignoring case. If
        // nothing matches, it returns the array length; with a three-entry array, text matching
        // the second entry gives 1 and unmatched text gives 3. updateDisplayedBoxIcon compares the
        // index with the Box.TYPE_ constants, so those values have to follow the array order.
        String[] typeArrayFromXml = context.getResources().
                getStringArray(R.array.box_type_spinner_items);
        int i;
        for (i = 0; i < typeArrayFromXml.length; i++) {
            if (typeArrayFromXml[i].equalsIgnoreCase(type)) {
                break;
            }
        }
        return i;
    }

    //Update icon from the text in the custom box type field
    private boolean updateDisplayedBoxIcon() {
        // Returns true when an icon was set and false when a real photo is kept instead. An index
        // that matches none of the constants falls back to the standard box icon.
        int packageType = findPackageType(customBoxTypeTextView.getText().toString(), this);
        if(!photoTaken) {
            switch (packageType) {
                case Box.TYPE_STANDARD:
                    boxPhotoImageView.setImageResource(R.drawable.standard_box);
                    break;
                case Box.TYPE_WARDROBE:
                    boxPhotoImageView.setImageResource(R.drawable.wardrobe_box);
                    break;
                case Box.TYPE_PRODUCT:
                    boxPhotoImageView.setImageResource(R.drawable.product_box);
                    break;
                case Box.TYPE_IRREGULAR:
                    boxPhotoImageView.setImageResource(R.drawable.irregular_box);
                    break;
                case Box.TYPE_SUITCASE:
                    boxPhotoImageView.setImageResource(R.drawable.suitcase);
                    break;
                case Box.TYPE_NOT_PACKAGED:
                    boxPhotoImageView.setImageResource(R.drawable.not_packaged);
                    break;
                default:
                    boxPhotoImageView.setImageResource(R.drawable.standard_box);
            }
            return true;
        } else {
            return false;
        }
    }

    public void removePhoto() {
        // The flag is cleared first, so that updateDisplayedBoxIcon is allowed to replace the
        // photo bitmap with the type icon. The PhotoDialog delete button calls this.
        photoTaken = false;
        updateDisplayedBoxIcon();
        onEdit(true);
    }

    //Call when a field is edited
    public void onEdit(boolean shouldReveal) {

        //Display revert option if editing an existing Box and revert option exists
        if ((!shouldReveal) || (revertMenuItem != null)) {
            // onEdit(false) always marks the box unsaved, and the camera result uses it.
            // onEdit(true) takes effect only once the menu exists, so text set during onCreate is
            // ignored. In both cases revert becomes visible only when an existing box is open.
            if ((box != null) && (revertMenuItem != null)) {
                revertMenuItem.setVisible(true);
            }
            // The flag is what navigateUp and onPrepareOptionsMenu read later.
            hasUnsavedChanges = true;
        }
    }

    //Mutually exclusive size options
    public void sizeButtonClicked(View view) {
        // The two other toggles are cleared, whichever of the three was clicked. For an existing
        // box, a click marks an edit only when it differs from the stored size, so reselecting the
        // stored size shows no revert.
        if(view.equals(sizeSmallButton)) {

            sizeMediumButton.setChecked(false);
            sizeLargeButton.setChecked(false);

            //Reveal revert option only if changed from the stored value
            if ((box != null) && (box.getSize() != Box.SIZE_SMALL)) {
                onEdit(true);
            }
        } else if (view.equals(sizeMediumButton)) {

            sizeSmallButton.setChecked(false);
            sizeLargeButton.setChecked(false);

            //Reveal revert option only if changed from the stored value
            if ((box != null) && (box.getSize() != Box.SIZE_MEDIUM)) {
                onEdit(true);
            }
        } else if (view.equals(sizeLargeButton)) {

            sizeSmallButton.setChecked(false);
            sizeMediumButton.setChecked(false);

            //Reveal revert option only if changed from the stored value
            if ((box != null) && (box.getSize() != Box.SIZE_LARGE)) {
                onEdit(true);
            }
        }

        //Keep the clicked size checked, even when it is clicked again
        ((ToggleButton) view).setChecked(true);

        //Make field change noted when no changes to act on yet (pre-save)
        if (box == null) {
            // A new box has no stored size to compare with, so any size click counts as an edit.
            onEdit(true);
        }
    }

    //Get photo and speech responses
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera cancel or failure returns a code other than RESULT_OK, and then the current
        // image and the unsaved flag stay as they were.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            Bitmap bitmap;

            // inSampleSize 2 decodes every second pixel in each direction, so a 4000x3000 capture
            // becomes 2000x1500, a quarter of the memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            //Reload the photo and resize it using the sample size
            options.inSampleSize = 2;

            String tempFileHolder = null;

            File file = getOutputImageFile();

            // captureImage deletes the old file before launching the camera, so an existing file
            // here can only be the new capture, and a missing one shows nothing.
            if(file.exists()){
                tempFileHolder = file.getAbsolutePath();
            }

            if (tempFileHolder != null) {
                bitmap = BitmapFactory.decodeFile(tempFileHolder, options);
                bitmap = ImageResizer.modifyOrientation(bitmap, tempFileHolder); //Set photo to portrait
                boxPhotoImageView.setImageBitmap(bitmap);
                photoTaken = true;
                // onEdit(false) is used so the unsaved flag is set even if the menu has not been
                // created yet.
                onEdit(false);
            }
        } else if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The first entry of the recognizer's result list is taken.
            String spokenText = results.get(0);

            //Capitalize first letter
            if(spokenText.length() > 0) {
                // Only the first character is upper-cased in the default locale, so "two mugs"
                // becomes "Two mugs". A one-character result is handled by the length check.
                spokenText = spokenText.substring(0, 1).toUpperCase(Locale.getDefault()) +
                        ((spokenText.length() > 1) ? spokenText.substring(1) : "");
            }

            //Add the divider line between pre-existing contents (if any), and newly dictated contents
            if (contentsEditText.getText().length() == 0) {
                contentsEditText.setText(spokenText);
            } else {
                // With existing contents "plates", the field becomes "plates", a blank line, then
                // "Two mugs". Empty contents are simply replaced with the dictated text.
                contentsEditText.append(LINE_SEPARATOR + LINE_SEPARATOR + spokenText);
            }
            onEdit(true);
        }
    }

    //Inflate the menu. This adds items to the action bar if it is present.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.box_details, menu);
        // Once this is set, onEdit(true) calls start taking effect, so only edits made after the
        // menu is built count.
        revertMenuItem = menu.findItem(R.id.action_box_revert);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        //Set initial visibility of items in action bar if creating new box
        if(box == null) {
            // A new box cannot be deleted, so delete is hidden and explicit cancel and save
            // actions are shown.
            menu.findItem(R.id.action_box_delete).setVisible(false);
            menu.findItem(R.id.action_box_cancel).setVisible(true);
            menu.findItem(R.id.action_box_save).setVisible(true);
        }

        //Reveal revert option if making edits to an existing box
        if ((box != null) && hasUnsavedChanges) {
            // After a rebuild, for example following a rotation with restored unsaved changes,
            // this brings back the revert action that onEdit had shown.
            revertMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        //Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                //Before API 16, handle up navigation manually
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    navigateUp();
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }

            case R.id.action_box_save:
                saveBoxAndFinish();
                return true;

            case R.id.action_box_cancel:
                // Cancel leaves without saving. Nothing has been written yet for a new box, so no
                // row is created.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.action_box_delete:
                //Avoids deleting a box that can't be in the database
                if (box == null) {
                    Log.e("Moving_Organizer", "Tried to delete a box that was not in the database yet");
                    return true;
                }

                //Dismiss keyboard, if open
                Utils.setKeyboardVisibility(false, BoxDetailsActivity.this);

                //Show confirmation of deletion dialog
                BoxDeleteFromDetailsDialog boxDeleteFromDetailsDialogClass = new BoxDeleteFromDetailsDialog();
                // The deletion itself happens only in the dialog's positive button.
                boxDeleteFromDetailsDialogClass.show(getFragmentManager(), "boxDeleteFromDetailsDialog");
                return true;

                case R.id.action_box_revert:
                //Avoids reverting a box that can't be in the database
                if (box == null) {
                    Log.e("Moving_Organizer", "Tried to revert a box that was not in the " +
                            "database yet");
                    return true;
                }

                // Revert works by leaving without writing, since edits reach the database only in
                // saveBoxAndFinish. The stored box stays as it was loaded.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                //User's action was not recognized, invoke superclass to handle it
                return super.onOptionsItemSelected(item);
        }
    }

    //Store Box details
    public void saveBoxAndFinish() {

        // The name is kept untrimmed, while the type and location are trimmed before use.
        String name = nameEditText.getText().toString();
        //Get custom type text field
        String boxCustomType = customBoxTypeTextView.getText().toString().trim();

        float boxVolumeFloat = 0;
        // Blank or unparsable text leaves 0. Both "" and "12,5" make parseFloat throw, so either
        // saves a volume of 0.
        try {
            boxVolumeFloat = Float.parseFloat(boxVolumeEditText.getText().toString());
        } catch(Exception e) {
            //Do nothing, return the default value
        }
        float boxValueFloat = 0;
        try {
            boxValueFloat = Float.parseFloat(boxValueEditText.getText().toString());
        } catch (Exception e) {
            //Do nothing, return the default value
        }

        String defaultBoxName = getDefaultBoxName();
        String location = locationEditText.getText().toString().trim();
        // The package type is derived from the custom type text, with the same index rule used for
        // the icon.
        int packageType = BoxDetailsActivity.findPackageType(boxCustomType, this);
        int size;

        if (sizeSmallButton.isChecked()) {
            size = Box.SIZE_SMALL;
        } else if (sizeMediumButton.isChecked()) {
            size = Box.SIZE_MEDIUM;
        } else if (sizeLargeButton.isChecked()) {
            size = Box.SIZE_LARGE;
        } else {
            // If no size is checked, nothing is saved and the activity stays open. onCreate leaves
            // all three unchecked unless a box or the layout sets one.
            Log.e("Moving_Organizer", "Invalid box size");
            return;
        }

        Bitmap photo;

        if(photoTaken) {

            // The displayed bitmap is itself what gets stored, so the half-size decode from
            // onActivityResult sets the saved resolution.
            photo = ((BitmapDrawable) boxPhotoImageView.getDrawable()).getBitmap();
        } else {
            photo = null;
        }

        String contents = contentsEditText.getText().toString();
        boolean unpacked = unpackedCheckBox.isChecked();

        //Generate Box name
        if(name.isEmpty()) {
            // A blank name falls back to the default numbered name for a new box, or to the custom
            // type text for an existing one. That text may itself be empty.
            if ((box == null)) {
                //Use default name
                name = defaultBoxName;
            } else {
                //Use custom type if blank
                name = boxCustomType;
            }
        }

        int box_no;

        // A new box takes the next number of its move, while an existing box keeps its number, so
        // renumbering never happens on edit.
        if (box == null) {
            //New Box number
            box_no = mDbHelper.getNewBoxNumber(getIntent()
                    .getLongExtra("Move_Id", -1));
        } else {
            //Existing Box number
            box_no = box.getBox_no();
        }

        // The constructor takes its arguments in this exact order, so changing the order would
        // swap fields silently where their types match.
        Box newBox = new Box(name, packageType, size, location, photo, contents, unpacked, box_no, boxCustomType, boxVolumeFloat, boxValueFloat);

        //Add as new Box or update pre-existing box entry
        if (box == null) {
            //Add new box
            mDbHelper.addBox(null, newBox,
                    getIntent().getLongExtra("Move_Id", -1));
        } else {
            //Update existing box
            mDbHelper.updateBox(null, getIntent().getLongExtra("Box_Id", -1),
                    newBox);
        }

        // RESULT_OK tells the calling screen that its box data changed. Cancel, revert and leaving
        // without changes return RESULT_CANCELED instead.
        Toast.makeText(getApplicationContext(), R.string.box_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks up navigation as handled, so the only exit path is the one
        // navigateUp chooses.
        navigateUp();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen on its own. navigateUp decides
        // whether to save, ask or discard.
        navigateUp();
    }

    //Handle cases where back or up directional buttons are pressed
    public void navigateUp() {
        //If new box underway and changes made
        if ((box == null) && hasUnsavedChanges) {
            //Dismiss keyboard, if open
            Utils.setKeyboardVisibility(false, BoxDetailsActivity.this);
            // The four cases are: a new box with changes asks for confirmation; an existing box
            // with changes saves without asking; a new box without changes closes with a "not
            // created" toast; an existing unchanged box just closes. The keyboard is hidden first
            // so it does not cover the dialog.
            CloseBoxConfirmationDialog closeBoxConfirmationDialogClass = new CloseBoxConfirmationDialog();
            closeBoxConfirmationDialogClass.show(getFragmentManager(), "closeBoxConfirmationDialog");
        } else if((box != null) && hasUnsavedChanges) { //If existing box updated
            // saveBoxAndFinish can return without finishing when no size is checked, and the
            // screen then stays open.
            saveBoxAndFinish();
        } else if (box == null) {
            Toast.makeText(getApplicationContext(), R.string.box_not_created, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    //Prompt user to confirm whether to save a new box with changes
    public static class CloseBoxConfirmationDialog extends DialogFragment {
        /**
         * "No" finishes without setting a result, which leaves the default RESULT_CANCELED. "Yes"
         * goes through the normal save, including its size check.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final BoxDetailsActivity activity = (BoxDetailsActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            //All further declarations must be final for use with Dialog
            builder.setMessage(R.string.box_edit_close_confirmation)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.saveBoxAndFinish();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /* Show the box photo enlarged, sized to fit the screen,
     * with an option to delete it
     */
    public static class BoxPhotoDialog extends DialogFragment {

        /**
         * This field holds the same bitmap object as the activity's image view, not a copy made
         * here.
         */
        private Bitmap boxPhoto;
        private ImageView photoImageView;
        private AlertDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast holds only while the activity's view shows a setImageBitmap photo. The
            // image view click opens this dialog only when photoTaken is true.
            boxPhoto = ((BitmapDrawable) (((BoxDetailsActivity) getActivity())
                    .boxPhotoImageView.getDrawable())).getBitmap();    //Get photo set at activity level
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_box_photo, null);
            photoImageView = (ImageView) view.findViewById(R.id.photoDialogImageView);
            photoImageView.setImageBitmap(boxPhoto);

            photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the enlarged photo closes the dialog.
                    dialog.dismiss();
                }
            });

            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.photoDialogDeleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BoxDetailsActivity activity = (BoxDetailsActivity) getActivity();
                    // removePhoto swaps the activity's view back to the type icon and marks the
                    // box unsaved. The photo is removed from storage only when the box is saved.
                    activity.removePhoto();

                    dialog.dismiss();
                }
            });

            //Use view as DialogFragment layout
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);

            dialog = builder.create();
            // Removes the title area, so the window's height is the layout's height, with the top
            // bar counted in onStart.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();

            // A missing or zero-sized photo dismisses the dialog before the ratio is computed,
            // which also avoids dividing by a zero height.
            if ((boxPhoto == null) || (boxPhoto.getWidth() == 0) || (boxPhoto.getHeight() == 0)) {
                Utils.dismissDialog(dialog);
                return;
            }

            //Use image and screen dimension ratios to calculate dialog width needed
            double imageWidthToHeightRatio = boxPhoto.getWidth() / (double) boxPhoto.getHeight();


            Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            // The two ratios decide which screen dimension limits the enlarged photo.
            double screenWidthToHeightRatio = (double) screenSize.x / (double) screenSize.y;

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());

            // Extra pixels added to both dialog dimensions around the image.
            int padding = getResources().getDimensionPixelSize(R.dimen.photo_dialog_amount_to_add);

            // A photo wider in proportion than the screen is limited by width. For a 2000x1500
            // photo (ratio 1.33) on a 1080x1920 screen (ratio 0.56), width is min(777.6, max
            // dimension) and height is width/1.33, for example 777.6 by 583.2.
            if (imageWidthToHeightRatio >= screenWidthToHeightRatio) { //Constrained by width

                double maxDesiredWidth, maxDesiredHeight;

                //Use smallest value of screen percentage or max dimension
                //(prevents too-large dialogs for large and landscape screens)
                maxDesiredWidth = screenSize.x * 0.72;
                // The max-dimension resource caps the width on large or landscape screens, where
                // 72% of the width would be too big.
                maxDesiredWidth = Math.min(maxDesiredWidth, getResources().getDimensionPixelSize(R.dimen.box_large_photo_max_dimensions));
                // The height follows from the width at the photo's own ratio, so the photo is not
                // distorted.
                maxDesiredHeight = maxDesiredWidth / imageWidthToHeightRatio;

                double topBarHeight = getResources().getDimensionPixelSize(R.dimen.photo_dialog_top_bar_height);

                //Set ImageView child size to prevent snap back
                photoImageView.setLayoutParams(new LinearLayout.LayoutParams((int) Math.round(maxDesiredWidth), (int) Math.round(maxDesiredHeight)));

                //Resize dialog
                params.width = (int) Math.round(maxDesiredWidth) + padding;

                // The dialog height adds the top bar to the image height, and both sizes get the
                // padding.
                params.height = (int) Math.round(maxDesiredHeight + topBarHeight) + padding;
            } else { //Constrained by height

                //Use smallest value of screen percentage or max dimension
                //(prevents too-large dialogs for large and landscape screens)
                double maxDesiredHeight = screenSize.y * 0.8;
                // Otherwise height is the limit. For a 1500x2000 photo on a 1920x1080 screen, the
                // height is min(864, max dimension), less the top bar; with a 48 px bar that
                // leaves 816 and a width of 0.75*816 = 612.
                maxDesiredHeight = Math.min(maxDesiredHeight, getResources().getDimensionPixelSize(R.dimen.box_large_photo_max_dimensions));

                double topBarHeight = getResources().getDimensionPixelSize(R.dimen.photo_dialog_top_bar_height);
                // The top bar is subtracted here and added back to the dialog height below, so the
                // whole dialog stays within the 80% limit.
                maxDesiredHeight -= topBarHeight;

                double maxDesiredWidth = imageWidthToHeightRatio * maxDesiredHeight;

                //Set ImageView child size to prevent snap back
                photoImageView.setLayoutParams(new LinearLayout.LayoutParams((int) Math.round(maxDesiredWidth), (int) Math.round(maxDesiredHeight)));

                //Set dialog dimensions
                params.width = (int) Math.round(maxDesiredWidth) + padding;
                params.height = (int) Math.round(maxDesiredHeight + topBarHeight) + padding;
            }

            // The copied attributes with the new size are applied to the dialog window.
            dialog.getWindow().setAttributes(params);
        }
    }

    /* Prompt user to confirm whether to delete a selected box and close
    * the activity if deleting
    */
    public static class BoxDeleteFromDetailsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final BoxDetailsActivity activity = (BoxDetailsActivity) getActivity();
            // The same Box_Id extra that onCreate used to load the box identifies the row to
            // delete.
            final long boxId = activity.getIntent().getLongExtra("Box_Id", -1);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            //All further declarations must be final for use with Dialog
            builder.setMessage(R.string.box_delete_from_details_confirmation)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // "No" has no listener and only dismisses the dialog. "Yes" removes
                            // the row, then returns RESULT_OK so the caller refreshes, and closes
                            // the screen.
                            activity.mDbHelper.removeBox(null, boxId);

                            //Present user feedback
                            Toast.makeText(activity, R.string.box_deleted, Toast.LENGTH_SHORT).show();

                            //Signal that the box list changed
                            activity.setResult(RESULT_OK);

                            //Close the activity
                            activity.finish();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
