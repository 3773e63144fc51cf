/*
 * Hosts the app's settings screen: the activity supplies the layout and Up navigation, and its
 * nested fragment loads the preference items from XML. The fragment shows the stored volume and
 * currency symbols as summaries, falling back to default strings. Turning off the
 * image-optimization reminder goes through a confirmation dialog. The fragment's change listener
 * rejects the uncheck and opens the dialog, and only the dialog's confirm button stores false and
 * unchecks the box, reaching it through a static field the fragment set.
 */
package com.belralia.movingcompanion.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.belralia.movingcompanion.lite.R;

public class PreferencesActivity
        extends AppCompatActivity
{
    /**
     * Each constant is a key into shared preferences; the fragment passes VOLUME_SYMBOL,
     * CURRENCY_SYMBOL and OPTIMIZE_IMAGES_REMINDER to findPreference and dereferences the result,
     * so those keys must exist in the preferences XML.
     */
    public static final String VOLUME_SYMBOL = "volume_symbol";
    public static final String CURRENCY_SYMBOL = "currency_symbol";
    public static final String CURRENCY_SYMBOL_POSITION = "currency_symbol_position";
    public static final String SHOW_UNPACKED_LAST = "Unpacked_Boxes_Last";
    public static final String OPTIMIZE_IMAGES_REMINDER = "optimize_images_reminder";
    public static final String SEARCH_UNPACKED_BOXES = "Search_Unpacked_Boxes";
    public static final String EXPAND_MOVE_INFO = "Expand_Move_Info";
    public static final String ENABLE_VOICE_FEATURES = "Enable_Voice_Features";

    /**
     * Static so the nested static dialog can reach the checkbox; it is assigned in the fragment's
     * onCreate, which must run before the dialog's confirm button is pressed.
     */
    private static CheckBoxPreference optimizePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_fragment);

        //prepare action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home: {
                // Below API 16 the Up item just finishes this screen; on newer versions the item
                // is passed to the superclass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    //handle the Up button manually for api < 16
                    finish();
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Finishing returns to whichever activity lies below on the back stack, without looking up
        // a parent activity.
        finish();
        return true;
    }

    public static class MovePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

            //set initial summary for the volume pref
            PreferenceManager pm = getPreferenceManager();
            // The summary is set once here from the stored value, e.g. the cubic meter string when
            // nothing has been saved yet.
            Preference volumePref = pm.findPreference(VOLUME_SYMBOL);
            SharedPreferences volumeSharedPref = volumePref.getSharedPreferences();
            String volumeSymbol = volumeSharedPref.getString(VOLUME_SYMBOL,
                    getString(R.string.cubic_meter));
            volumePref.setSummary(volumeSymbol);

            //set initial summary for the currency pref
            Preference currencyPref = pm.findPreference(CURRENCY_SYMBOL);
            SharedPreferences currencySharedPref = currencyPref.getSharedPreferences();
            String currencySym = currencySharedPref.getString(CURRENCY_SYMBOL,
                    getString(R.string.dollar));
            currencyPref.setSummary(currencySym);

            //prompt user with dialog if they try to disable image optimization reminder
            optimizePref = (CheckBoxPreference) pm.findPreference(OPTIMIZE_IMAGES_REMINDER);
            optimizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                public boolean onPreferenceChange(Preference pref, Object object){
                    // The new value arrives as an Object and is unboxed to the checkbox's new
                    // checked state.
                    boolean enableOptimizeReminder = (boolean) object;
                    if (!enableOptimizeReminder){
                        DialogFragment dialog = OptimizeDisableDialog.newInstance();
                        dialog.show(getFragmentManager(), "optimizeDisableDialog");
                        // Returning false rejects the uncheck, so the box stays checked and
                        // nothing is stored unless the dialog confirms; returning true on checking
                        // lets the preference store true as usual.
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }

        public static class OptimizeDisableDialog extends DialogFragment{

            public static OptimizeDisableDialog newInstance(){
                return new OptimizeDisableDialog();
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState){

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.optimize_disable_dialog_title);
                builder.setMessage(R.string.optimize_disable_dialog_message);
                // A null listener only dismisses the dialog, leaving the reminder enabled.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.optimize_disable_dialog_turn_off,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                // The value is written directly because the change listener
                                // refused it; apply stores it without blocking the UI thread.
                                SharedPreferences.Editor prefs = PreferenceManager.
                                        getDefaultSharedPreferences(getActivity()).edit();
                                prefs.putBoolean(OPTIMIZE_IMAGES_REMINDER, false).apply();
                                // setChecked updates the visible checkbox without calling the
                                // change listener, so the dialog is not opened again.
                                optimizePref.setChecked(false);
                            }
                        }
                );
                return builder.create();
            }
        }
    }
}
