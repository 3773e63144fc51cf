/*
 * Shows the user's moves in a list fed by a SQLite cursor loader, and lets the user open, create,
 * edit or select and delete moves. It also hosts the backup, restore, image-optimize, rate, about
 * and upgrade flows through nested dialog fragments. The loader is built in onCreateLoader from
 * mDbHelper, and onLoadFinished passes its cursor to MoveCursorAdapter. Results from child
 * activities and finished restores call refreshList, which rebuilds the loader. Backup, restore
 * and optimize work runs in AsyncTasks that get the activity and a progress dialog as untyped
 * parameters. They run with screen orientation locked, and each task unlocks it in onPostExecute.
 * The showAd flag, set whenever the user goes to a child screen, decides in onResume whether an
 * interstitial ad is shown.
 */
package com.belralia.movingcompanion.lite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belralia.movingcompanion.activity.MoveEditActivity;
import com.belralia.movingcompanion.activity.MoveViewActivity;
import com.belralia.movingcompanion.activity.PreferencesActivity;
import com.belralia.movingcompanion.activity.RestoreActivity;
import com.belralia.movingcompanion.control.ImageResizer;
import com.belralia.movingcompanion.control.MoveCursorAdapter;
import com.belralia.movingcompanion.control.MoveDatabaseOpenHelper;
import com.belralia.movingcompanion.control.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own LoaderCallbacks, so it both creates and receives the move list cursor. Loader id
 * 0 is used by both initLoader and restartLoader, so the two refer to the same loader.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String APPTYPE               = "lite";
	public static final String LOG_TAG               = "Moving_Organizer";
	public static final String[] TEST_DEVICE_IDS     =
		new String[] { "30D2906EDAE64056426576374492335D", "29C636389CF604A1AC4B8BC3D4C6EDE2",
			"D3F2399D6112F56D6C9DCADCECBAA7B4", "2F5B0603D29982DA36F7EBAFAFADCE96",
			"CC5CE0C989AA950F61ABE88E9A50FBBE", "E1D8F378074993309B5DF26889E214E0",
			"B3EEABB8EE11C2BE770B684D95219ECB" };
	/**
	 * Folder under the external storage root, computed once when the class is first loaded.
	 */
	public static final File BACKUP_DIRECTORY        = new
		File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovingCompanion");

	/**
	 * Serves two purposes: the intent extra for one move id sent to the view and edit screens, and
	 * the argument key for the long[] of ids in MoveDeleteDialog.
	 */
	public static final String KEY_MOVE_ID            = "Move_Id";
	public static final String KEY_FILENAME_TO_RESTORE = "Filename_to_Restore";
	/**
	 * Holds the selected move ids as a long[] so the selection survives recreation of the
	 * activity.
	 */
	private static final String KEY_LIST_SELECTIONS   = "List_Selections";
	private static final String KEY_PRO_VERSION_INFO_VISIBLE = "Pro_Version_Info_Visible";
	/**
	 * Minimum gap between two interstitials, turned into 90 * 1000 = 90,000 ms in onResume.
	 */
	private static final int SECONDS_BEFORE_TWO_ADS = 90;
	/**
	 * Both this and LAUNCHES_UNTIL_RATE_DIALOG must be reached before the rate dialog appears.
	 */
	private static final int DAYS_UNTIL_RATE_DIALOG = 5;
	private static final int LAUNCHES_UNTIL_RATE_DIALOG = 8;

	/**
	 * The activity request codes (1, 2, 3, 7, 8) and the permission request codes (4, 5, 9) must
	 * stay distinct. onActivityResult, onRequestPermissionsResult and backupRestore all choose
	 * their branch by comparing against them.
	 */
	public static final int NEW_MOVE_REQUEST_CODE    = 1;
	public static final int EDIT_MOVE_REQUEST_CODE   = 2;
	public static final int PREFERENCES_REQUEST_CODE = 3;
	public static final int BACKUP_PERMISSION_REQUEST_CODE = 4;
	public static final int RESTORE_PERMISSION_REQUEST_CODE = 5;
	public static final int RESTORE_REQUEST_CODE     = 7;
	public static final int VIEW_MOVE_REQUEST_CODE   = 8;
	public static final int UPGRADE_PERMISSION_REQUEST_CODE = 9;

	private RelativeLayout proVersionInfoRelativeLayout;
	private Button showProVersionInfoButton;
	private Button proVersionStoreButton;
	private ArrayList<Long> mSelectionIDs;
	/**
	 * Non-null only while multi-select mode is active. While it is set, item clicks are ignored,
	 * and the new-move button ends the mode before it starts the editor.
	 */
	private ActionMode mActionMode;
	private MoveCursorAdapter mAdapter;
	private ListView mMoveListView;
	private MoveDatabaseOpenHelper mDbHelper;
	private FloatingActionButton mNewMoveFAB;
	private InterstitialAd mInterstitialAd;
	private AdRequest adRequest;
	/**
	 * Latest move loader, stored both in onCreateLoader and in onLoadFinished; MoveDeleteDialog
	 * passes it to the database removal calls.
	 */
	private SQLiteCursorLoader loader;
	/**
	 * Set to true whenever the user opens a child screen. onResume clears it once an interstitial
	 * is actually shown.
	 */
	private boolean showAd = false;
	/**
	 * Starts at 0, so the first interstitial is never held back by the 90-second gap.
	 */
	private long lastTimeAdShown = 0;

	private SimpleCursorAdapter listAdapter;

	private GoogleApiClient client;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The list and empty view use the platform ids android.R.id.list and android.R.id.empty.
		// The list shows the empty view by itself when the adapter has no rows.
		mMoveListView = (ListView)findViewById(android.R.id.list);

		LayoutInflater inflater = LayoutInflater.from(this);

		mMoveListView.setEmptyView(findViewById(android.R.id.empty));
		mMoveListView.setOnItemClickListener(mItemClickListener);

		View headerView = inflater.inflate(R.layout.move_list_header, null);
		// The header and footer are added as non-selectable, so they shift row positions by one.
		// This is why the click listener uses the row id and not the position.
		mMoveListView.addHeaderView(headerView, null, false);

		View footerView = inflater.inflate(R.layout.move_list_footer, null);
		mMoveListView.addFooterView(footerView, null, false);

		mNewMoveFAB = (FloatingActionButton)findViewById(R.id.moveListFAB);
		mNewMoveFAB.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Ends any open selection mode first, so the list returns to its normal state
				// before the editor opens.
				if (mActionMode != null)
					mActionMode.finish();

				createNewMove();
			}
		});

		Button newMoveEmptyViewButton = (Button)findViewById(R.id.moveListEmptyViewNewMove);
		newMoveEmptyViewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				createNewMove();
			}
		});

		proVersionInfoRelativeLayout = (RelativeLayout)findViewById(R.id.proVersionInfoRelativeLayout);
		showProVersionInfoButton = (Button)findViewById(R.id.showProVersionInfoButton);
		// A null transformation method turns off the button's default all-caps styling, so its
		// label shows as written.
		showProVersionInfoButton.setTransformationMethod(null);
		proVersionStoreButton = (Button)findViewById(R.id.proVersionStoreButton);
		proVersionStoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				openProVersionInPlayStore();
			}
		});
		// The footer image is a second way to reach the pro version store page.
		findViewById(R.id.moveListFooterImage).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				openProVersionInPlayStore();
			}
		});

		// Upon the first launch, set the currency symbol from the current Locale if it is at most 2 characters
		// long.  Also, if the Locale is "en_US", then the most probable volume unit is feet.

		if (savedInstanceState == null)
			determineVolumeAndCurrencyUnitsIfFirstLaunch();

		// Modal multiple choice means a long-press starts an ActionMode, and
		// mMoveSelectionListener handles that mode.
		mMoveListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mMoveListView.setMultiChoiceModeListener(mMoveSelectionListener);
		mSelectionIDs = new ArrayList<Long>();

		// The test device ids are set globally before any ad request is built, so those devices
		// receive test ads.
		RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
				.setTestDeviceIds(Arrays.asList(TEST_DEVICE_IDS)).build();

		MobileAds.setRequestConfiguration(requestConfiguration);

		// One request object is shared by the banner and by every interstitial that
		// createAndLoadInterstitial loads.
		adRequest = new AdRequest.Builder().build();

		AdView mAdView = (AdView)findViewById(R.id.bannerAdView);
		mAdView.loadAd(adRequest);

		createAndLoadInterstitial();

		if (savedInstanceState != null)
		{
			// Restores the checked ids and the expanded or collapsed state of the pro info panel
			// that onSaveInstanceState stored.
			mSelectionIDs = Utils.toLongArrayList(savedInstanceState.getLongArray(KEY_LIST_SELECTIONS));
			setProVersionInfoVisible(savedInstanceState.getBoolean(KEY_PRO_VERSION_INFO_VISIBLE));
		}

		// Must be set before initLoader, because initLoader can call onCreateLoader at once, and
		// onCreateLoader reads mDbHelper.
		mDbHelper = MoveDatabaseOpenHelper.getInstance(this);

		// Starts with no cursor; onLoadFinished swaps in the real one when the loader delivers it.
		mAdapter = new MoveCursorAdapter(this, null, 0);

		if (savedInstanceState != null)
			mAdapter.setSelectionIDs(Utils.toLongArrayList(savedInstanceState.getLongArray(KEY_LIST_SELECTIONS)));

		mMoveListView.setAdapter(mAdapter);
		getLoaderManager().initLoader(0, null, this);

		// Runs only on a fresh start, so a rotation neither counts as a launch nor shows the
		// optimize prompt again.
		if (savedInstanceState == null)
		{
			showRateDialogIfTimePassed();
			checkAndAskToOptimize();
		}

		// Client for the App Indexing API.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Show an interstitial, if needed, to help support the app.  Note that we don't load the interstitial
		// here, because the onAdClosed method does that.

		long timeNow = System.currentTimeMillis();

		// Example: if an ad was shown at time t, another is allowed only when showAd is true and
		// the current time is past t + 90,000 ms. If the ad has not loaded, showAd stays true and
		// the next resume tries again.
		if (showAd == true && timeNow > lastTimeAdShown + (SECONDS_BEFORE_TWO_ADS * 1000))
		{
			if (mInterstitialAd.isLoaded())
			{
				// The state is updated before show(), because showing the ad covers this activity,
				// and onResume runs again when the ad closes.
				lastTimeAdShown = timeNow;
				showAd = false;

				mInterstitialAd.show();
			}
			else
				Log.d(LOG_TAG, "Interstitial ad not yet loaded, continuing");
		}
	}

	@Override protected void onPause()
	{
		super.onPause();
	}

	// Save the list selection and the pro version info state, since the cursor adapter doesn't keep them.
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putLongArray(KEY_LIST_SELECTIONS, Utils.toLongArray(mAdapter.getSelectionIDs()));

		// Only GONE and VISIBLE write a value. With any other visibility nothing is stored, and
		// getBoolean then returns false when the state is restored.
		int visibility = proVersionInfoRelativeLayout.getVisibility();
		if (visibility == View.GONE)
			outState.putBoolean(KEY_PRO_VERSION_INFO_VISIBLE, false);
		else if (visibility == View.VISIBLE)
			outState.putBoolean(KEY_PRO_VERSION_INFO_VISIBLE, true);
	}

	// Restore the ActionMode title and the edit item's visibility, which aren't restored automatically.
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The ListView can bring the action mode back on its own, but the title count and the edit
		// item's visibility must be set again from the restored state.
		if (mActionMode != null)
		{
			mActionMode.setTitle(String.valueOf(mMoveListView.getCheckedItemCount()));
			mActionMode.getMenu().findItem(R.id.menu_edit_move)
				.setVisible(mAdapter.getSelectionIDs().size() <= 1);
		}
	}

	private void createAndLoadInterstitial()
	{
		// Each call makes a new ad object. Its close listener calls this method again, so a fresh
		// interstitial is always loading after one is dismissed.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		mInterstitialAd.loadAd(adRequest);

		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override public void onAdClosed()
			{
				// Load the next interstitial once this one has been closed.

				createAndLoadInterstitial();
			}
		});
	}

	private void determineVolumeAndCurrencyUnitsIfFirstLaunch()
	{
		Locale curLocale = Locale.getDefault();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The preference defaults to true and is set to false at the end, so this block runs only
		// once per install.
		boolean firstLaunch = prefs.getBoolean("First_Launch", true);
		if (firstLaunch == true)
		{
			// Only gets if "en_US".
			if (curLocale.equals(Locale.US) == true)
				prefs.edit().putString("volume_symbol",
					getString(R.string.cubic_foot)).apply();

			// Set currency symbol
			Currency curCurrency = Currency.getInstance(curLocale);
			String currencySymbol = curCurrency.getSymbol();
			// A one- or two-character symbol such as "$" or "€" is stored. A longer symbol is
			// skipped and the existing currency preference stays.
			if (currencySymbol.length() <= 2)
				prefs.edit().putString("currency_symbol", currencySymbol).apply();

			prefs.edit().putBoolean("First_Launch", false).apply();
		}
	}

	private void checkAndAskToOptimize()
	{
		String versionSaved = getOptimizeFlag();
		// The stored value is the app version name at the time the user either optimized images or
		// dismissed the prompt. If it equals the current version name, the prompt is skipped.
		if (versionSaved != null && versionSaved.equals(getVersion(this)) == true)
			return;

		// Only if there are any boxes with images and the user didn't suppress the message.  Only ask if
		// saved version is not the current version.

		int boxesWithImages = mDbHelper.getNumBoxesWithImage();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean wantToOptimize = prefs.getBoolean("optimize_images_reminder", true);
		// The prompt needs at least one box with an image, and the user's reminder setting must be
		// on, which it is by default.
		if (boxesWithImages > 0 && wantToOptimize == true)
		{
			// Uses the warning message text, unlike the menu-driven optimize(), which shows the
			// plain message.
			OptimizeDialog dialog = OptimizeDialog.newInstance(R.string.optimize_dialog_title,
				R.string.optimize_dialog_warning_message);
			dialog.show(getFragmentManager(), "optimizeDialog");
		}
	}

	public void createNewMove()
	{
		// Set before starting the editor, so an interstitial may appear when the user returns.
		showAd = true;

		Intent intent = new Intent(getApplicationContext(), MoveEditActivity.class);
		startActivityForResult(intent, NEW_MOVE_REQUEST_CODE);
	}

	private void backup()
	{
		BackupDialog dialog = BackupDialog.newInstance(R.string.backup_dialog_title);
		dialog.show(getFragmentManager(), "backupDialog");
	}

	private void optimize()
	{
		OptimizeDialog dialog = OptimizeDialog.newInstance(R.string.optimize_dialog_title,
			R.string.optimize_dialog_message);
		dialog.show(getFragmentManager(), "optimizeDialog");
	}

	private void restore()
	{
		Intent intent = new Intent(this, RestoreActivity.class);
		startActivityForResult(intent, RESTORE_REQUEST_CODE);
	}

	/**
	 * Offers three choices. Rate and "no" both store the never-again flag. Remind only dismisses,
	 * so launches keep counting and the dialog can return on a later fresh launch.
	 */
	public static class RateDialog extends DialogFragment
	{
		/**
		 * Kept so the button handlers, which are built before the dialog exists, can dismiss it
		 * when tapped.
		 */
		private AlertDialog dialog;

		public static RateDialog newInstance()
		{
			RateDialog dialog = new RateDialog();
			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The cast requires this fragment to be hosted by MainActivity; the rate button calls
			// back into it.
			final MainActivity activity = (MainActivity)getActivity();

			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			// These values are raw pixels, as setPadding expects, not density-independent units.
			layout.setPadding(16, 16, 16, 16);

			TextView messageTextView = new TextView(activity);
			messageTextView.setText(R.string.rate_dialog_text_view_text);
			messageTextView.setWidth(240);
			messageTextView.setPadding(4, 0, 4, 10);
			layout.addView(messageTextView);

			Button rateButton = new Button(activity);
			rateButton.setText(R.string.rate_dialog_rate_button_text);
			rateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Utils.dismissDialog(dialog);
					dontShowAgain();

					activity.openPlayStoreToRate();
				}
			});
			layout.addView(rateButton);

			Button remindButton = new Button(activity);
			remindButton.setText(R.string.rate_dialog_remind_button_text);
			remindButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Utils.dismissDialog(dialog);
				}
			});
			layout.addView(remindButton);

			Button noButton = new Button(activity);
			noButton.setText(R.string.rate_dialog_no_button_text);
			noButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					dontShowAgain();
					Utils.dismissDialog(dialog);
				}
			});
			layout.addView(noButton);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.rate_dialog_title);
			builder.setView(layout);

			dialog = builder.create();
			return dialog;
		}

		private void dontShowAgain()
		{
			// If the user doesn't want to be reminded to rate, save that preference in the
			// shared preferences.

			SharedPreferences prefs = getActivity().getSharedPreferences("apprater", Activity.MODE_PRIVATE);
			// Writes to the same "apprater" file and "dontshowagain" key that
			// showRateDialogIfTimePassed reads first. commit() saves it at once.
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putBoolean("dontshowagain", true);
				prefsEditor.commit();
			}

		}
	}

	private void showRateDialogIfTimePassed()
	{
		final SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
		// Once the user has chosen rate or "no", neither launches nor days are counted any more.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored value of 0 means no first-launch time has been recorded, so the current time
		// becomes the first launch.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Only show the dialog after enough launches and enough days since the first launch
		if (launch_count >= LAUNCHES_UNTIL_RATE_DIALOG &&
			System.currentTimeMillis() >= date_firstLaunch + (1000 * 60 * 60 * 24 * DAYS_UNTIL_RATE_DIALOG)) {
			RateDialog dialog = RateDialog.newInstance();
			dialog.show(getFragmentManager(), "voiceCommandDialog");
		}

		// Saves the counter and the first-launch time whether or not the dialog was shown.
		editor.commit();
	}

	public void setProVersionInfoVisible(boolean isVisible)
	{
		// Besides showing or hiding the panel, this swaps the button's right-hand icon between
		// collapse and expand.
		if (isVisible == true)
		{
			proVersionInfoRelativeLayout.setVisibility(View.VISIBLE);
			showProVersionInfoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.pro_version_info_collapse_icon, 0);
		}
		else
		{
			proVersionInfoRelativeLayout.setVisibility(View.GONE);
			showProVersionInfoButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.pro_version_info_expand_icon, 0);
		}
	}

	public void onShowProVersionInfoClicked(View view)
	{
		// Toggles the panel. Visibility other than GONE or VISIBLE is left as it is.
		int visibility = proVersionInfoRelativeLayout.getVisibility();
		if (visibility == View.GONE)
			setProVersionInfoVisible(true);
		else if (visibility == View.VISIBLE)
			setProVersionInfoVisible(false);
	}

	private void openPlayStoreToRate()
	{
		if (displayInPlayStore(getPackageName()) == false)
		{
			Toast.makeText(this, R.string.rate_activity_not_found, Toast.LENGTH_LONG)
				.show();
		}
	}

	private boolean isPackageInstalled(String packageName)
	{
		PackageManager packageManager = getPackageManager();
		try
		{
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException nfe)
		{
			return false;
		}
	}

	private void upgradeToProVersion()
	{
		// If the pro app is present, the user is offered to send data to it. Otherwise the user is
		// offered to install it.
		if (isPackageInstalled("com.belralia.movingcompanion.pro") == true)
		{
			SendDataToProDialog dialog = SendDataToProDialog.newInstance(R.string.send_data_to_pro_dialog_title);
			dialog.show(getFragmentManager(), "sendDataToProDialog");
		}
		else
		{
			InstallProVersionDialog dialog = InstallProVersionDialog.newInstance(R.string.install_pro_dialog_title);
			dialog.show(getFragmentManager(), "installProVersionDialog");
		}
	}

	private void openProVersionInPlayStore()
	{
		if (displayInPlayStore("com.belralia.movingcompanion.pro") == false)
		{
			Toast.makeText(this, R.string.view_pro_version_activity_not_found, Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Tries the store app's market: scheme first. If no app handles it, startActivity throws
	 * ActivityNotFoundException and the web page is tried instead. The method returns false only
	 * when neither intent can be handled.
	 */
	private boolean displayInPlayStore(String packageName)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));

			startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException anfe)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id=" + packageName));
				startActivity(intent);
				return true;
			}
			catch (ActivityNotFoundException anfe2)
			{
				return false;
			}
		}
	}

	/**
	 * Runs the system ping binary with one packet and blocks the calling thread in waitFor until
	 * it exits. Exit code 0 means a reply came back. Any exception, such as a missing binary or an
	 * interrupt, gives false.
	 */
	public static boolean isInternetConnectionAvailable()
	{
		boolean isAvailable = false;

		try
		{
			Runtime runtime = Runtime.getRuntime();
			Process ping_8_8_8_8 = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			int ping_8_8_8_8_success_or_failure = ping_8_8_8_8.waitFor();
			if (ping_8_8_8_8_success_or_failure == 0)
			{
				isAvailable = true;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return isAvailable;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// New and edit results reload the list only on RESULT_OK. Viewing a move or changing
		// preferences reloads it whatever the result, because those screens can change what the
		// list shows.
		if (requestCode == NEW_MOVE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			refreshList();
		}
		else if (requestCode == EDIT_MOVE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			refreshList();
		}
		else if (requestCode == VIEW_MOVE_REQUEST_CODE || requestCode == PREFERENCES_REQUEST_CODE)
		{
			refreshList();
		}
		else if (requestCode == RESTORE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// Orientation is locked so the activity is not recreated while the task holds a
			// reference to it. BackupRestoreTask unlocks it in onPostExecute.
			Utils.setOrientationLocked(this, true);
			ProgressDialog progress = ProgressDialog.show(this, null,
				getString(R.string.restore_progress_message), true);
			String filenameToRestore = data.getStringExtra(KEY_FILENAME_TO_RESTORE);
			// The parameters are in the order the task reads them; false selects restore and not
			// backup.
			new BackupRestoreTask().execute(false, this, progress, filenameToRestore);
		}
	}

	private void refreshList()
	{
		// Restarting the loader discards the old one and calls onCreateLoader again, so database
		// changes made by other screens show up.
		getLoaderManager().restartLoader(0, null, this);
		mAdapter.notifyDataSetChanged();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
		case R.id.action_settings:
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivityForResult(intent, PREFERENCES_REQUEST_CODE);

			return true;

		case R.id.action_rate:
			openPlayStoreToRate();

			return true;

		case R.id.action_upgrade:
			upgradeToProVersion();

			return true;

		// Backup and restore both need the storage permission, so they go through
		// requestPermission and not straight to backup() or restore().
		case R.id.action_backup:
			requestPermission(BACKUP_PERMISSION_REQUEST_CODE);

			return true;

		case R.id.action_restore:
			requestPermission(RESTORE_PERMISSION_REQUEST_CODE);

			return true;

		case R.id.action_optimize:
			optimize();

			return true;

		case R.id.action_about:
			AboutDialog dialog = AboutDialog.newInstance(R.string.about_title);
			dialog.show(getFragmentManager(), "aboutDialog");

			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults)
	{
		// Only the first result is checked, because each request asks for exactly one permission.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			if (requestCode == UPGRADE_PERMISSION_REQUEST_CODE)
			{
				ProgressDialog progress = ProgressDialog.show(this, null,
					getString(R.string.backup_progress_message), true);

				// The trailing true marks an upgrade. The task backs up the database and then
				// hands off to the pro app, skipping the usual short toast.
				new BackupRestoreTask().execute(true, this, progress, getNewBackupFilename(), true);
			}
			else
				backupRestore(requestCode);
		}
		else
			Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
	}

	// If the permission isn't granted yet, onRequestPermissionsResult above is called after asking for it.

	private void requestPermission(int requestCode)
	{
		// The granted branch mirrors onRequestPermissionsResult, so an action behaves the same
		// whether permission was already held or has just been given.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			if (requestCode == UPGRADE_PERMISSION_REQUEST_CODE)
			{
				ProgressDialog progress = ProgressDialog.show(this, null,
					getString(R.string.backup_progress_message), true);

				new BackupRestoreTask().execute(true, this, progress, getNewBackupFilename(), true);
			}
			else
				backupRestore(requestCode);
		}
		else
		{
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	public void backupRestore(int requestCode)
	{
		// Codes other than backup and restore do nothing here; the upgrade code is handled before
		// this method is called.
		if (requestCode == BACKUP_PERMISSION_REQUEST_CODE)
			backup();
		else if (requestCode == RESTORE_PERMISSION_REQUEST_CODE)
			restore();
	}

	public static class AboutDialog extends DialogFragment
	{
		public static final String TITLE_KEY = "Title";
		private AlertDialog dialog;

		public static AboutDialog newInstance(int title)
		{
			AboutDialog dialog = new AboutDialog();

			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Activity activity = getActivity();
			String version = "";
			try {
				// If the package info can't be found, the version stays an empty string, and the
				// message is formatted with that.
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt(TITLE_KEY));

			// The about text is a string resource formatted with the version and then parsed as
			// HTML, so links in it become clickable spans.
			builder.setMessage(Html.fromHtml(getString(R.string.about_message_lite, version)));

			builder.setNeutralButton(R.string.support, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.vendor.example/support"));
					startActivity(intent);
				}
			});
			builder.setPositiveButton(R.string.close, null);

			dialog = builder.create();
			return dialog;
		}

		@Override public void onStart()
		{
			super.onStart();

			// Done in onStart because the dialog's message view exists only once the dialog is
			// shown. LinkMovementMethod makes the HTML links respond to taps.
			TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public static class InstallProVersionDialog extends DialogFragment
	{
		public static final String TITLE_KEY = "Title";

		public static InstallProVersionDialog newInstance(int title)
		{
			InstallProVersionDialog dialog = new InstallProVersionDialog();

			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final MainActivity activity = (MainActivity)getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt(TITLE_KEY));

			builder.setMessage(R.string.install_pro_dialog_message);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.install_pro_dialog_positive_button,
				new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					// Opens the pro store page through the host activity, which shows a toast if
					// no store or browser can handle it.
					activity.openProVersionInPlayStore();
				}
			});

			return builder.create();
		}
	}

	public static class SendDataToProDialog extends DialogFragment
	{
		public static final String TITLE_KEY = "Title";

		public static SendDataToProDialog newInstance(int title)
		{
			SendDataToProDialog dialog = new SendDataToProDialog();

			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final MainActivity activity = (MainActivity)getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt(TITLE_KEY));

			builder.setMessage(R.string.send_data_to_pro_dialog_message);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.send_data_to_pro_dialog_positive_button,
				new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						// Goes through the permission check with the upgrade code, which leads to
						// a backup followed by the hand-off to the pro app.
						activity.requestPermission(UPGRADE_PERMISSION_REQUEST_CODE);
					}
				});

			return builder.create();
		}
	}

	// Returns the app's version name, or an empty string if it can't be found.

	private static String getVersion(Activity activity)
	{
		// Returns the empty string when the package can't be looked up.
		String version = "";
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e){}

		return version;
	}

	@Nullable private String getOptimizeFlag()
	{
		String versionSaved = null;

		// The "optprefs" file holds one key: the version name stored when images were optimized or
		// the prompt was dismissed.
		SharedPreferences prefs = getSharedPreferences("optprefs", MODE_PRIVATE);
		if (prefs != null)
			versionSaved = prefs.getString("optimizedversion", null);

		return versionSaved;
	}

	private void saveOptimizeFlag(boolean mark)
	{
		SharedPreferences prefs = getSharedPreferences("optprefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		if (prefsEditor != null)
		{
			// Either mark it with the current version or clear it.

			if (mark == true)
				prefsEditor.putString("optimizedversion", getVersion(this));
			else
				prefsEditor.remove("optimizedversion");

			prefsEditor.commit();
		}
	}

	/**
	 * A static nested class, so it holds no hidden reference to an activity. The activity arrives
	 * as params[0] and is kept in a field for onPostExecute.
	 */
	private static class OptimizeTask extends AsyncTask<Object, Integer, String>
	{
		ProgressDialog progressDialog;
		MainActivity activity;

		@Override protected String doInBackground(Object... params)
		{
			// activity = params[0], progressDialog = params[1]

			activity = (MainActivity)params[0];
			progressDialog = (ProgressDialog)params[1];
			Cursor cursor = null;

			try
			{
				// The loader is used only as a query and update helper here. loadInBackground is
				// called directly on this worker thread and is not managed by LoaderManager.
				SQLiteCursorLoader databaseCursorLoader = activity.mDbHelper.getAllBoxes();
				cursor = databaseCursorLoader.loadInBackground();

				// A null cursor, or one with no rows (the else branch below), returns "Error",
				// which onPostExecute shows as a long toast.
				if (cursor == null)
					return "Error";

				int count = cursor.getCount();
				int numResizedSoFar = 0, progressSoFar = 0, progressSoFarPrevious = 0;
				Bitmap resized;

				if (cursor.moveToFirst())
				{
					do
					{
						numResizedSoFar++;

						// Each box row is decoded from its stored blob, passed through
						// modifyOrientation, encoded again and written back to the same _id.
						long rowID = cursor.getLong(cursor.getColumnIndex("_id"));

						Bitmap boxImageAlreadyResized = Utils.getBitMap(cursor.getBlob(cursor.getColumnIndex("box_photo")));
						resized = ImageResizer.modifyOrientation(boxImageAlreadyResized, null);

						byte[] outImage = Utils.getByteArray(resized);

						ContentValues editedValues = new ContentValues();
						editedValues.put("box_photo", outImage);
						databaseCursorLoader.update("boxes", editedValues,
							"_id = " + rowID, null);

						// progressSoFar is 100 / count, times the number resized so far.
						progressSoFar = (int)((100.0 / (double)count) * (double)numResizedSoFar);

						// Since this whole thing takes a while, only update the progress bar every 5 percent.
						if (progressSoFar > progressSoFarPrevious + 5)
						{
							progressSoFarPrevious = progressSoFar;
							publishProgress(progressSoFar);
						}
					}
					while (cursor.moveToNext());
				}
				else
					return "Error";
			}
			catch (Exception e)
			{
				return e.getLocalizedMessage();
			}
			finally
			{
				// The finally block closes the cursor on every return path, including errors.
				if (cursor != null)
					cursor.close();
			}

			// Returns the same success string as the backup task, and onPostExecute compares
			// against it to pick a short or a long toast.
			return activity.getString(R.string.backup_restore_success);
		}

		@Override protected void onProgressUpdate(Integer... values)
		{
			Integer progress = values[0];
			// Runs on the UI thread, so the dialog can be updated here; values are 0 to 100, which
			// matches the dialog's default maximum.
			progressDialog.setProgress(progress);
		}

		@Override protected void onPostExecute(String result)
		{
			Utils.dismissDialog(progressDialog);
			// Undoes the lock set in OptimizeDialog before the task started.
			Utils.setOrientationLocked(activity, false);
			Toast.makeText(activity, result, result.equals(activity.getString(R.string.backup_restore_success)) ?
				Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		}
	}

	private static class BackupRestoreTask extends AsyncTask<Object, Void, String>
	{
		ProgressDialog progressDialog;
		String filename;
		MainActivity activity;
		boolean backup, upgrade;

		@Override protected String doInBackground(Object... params)
		{
			// backup = params[0], activity = params[1], progressDialog = params[2], filename = params[3],
			// upgrade = params[4] (optional)

			backup = (boolean)params[0];
			// params[1] must be a MainActivity; the task uses it for mDbHelper, refreshList and
			// saveOptimizeFlag.
			activity = (MainActivity)params[1];
			progressDialog = (ProgressDialog)params[2];
			filename = (String)params[3];

			// Only the upgrade path passes a fifth parameter; backup and restore pass four, so
			// upgrade defaults to false.
			if (params.length > 4)
				upgrade = (boolean)params[4];
			else
				upgrade = false;

			// The helper returns a message string. Success is recognized in onPostExecute only by
			// its equality with the backup_restore_success string.
			return backup ? activity.mDbHelper.backupDb(filename) : activity.mDbHelper.restoreDb(filename);
		}

		@Override protected void onPostExecute(String result)
		{
			if (backup == false)
				activity.refreshList();

			Utils.dismissDialog(progressDialog);

			// During an upgrade the short result toast is skipped, because the pro app is about to
			// be opened.
			if (upgrade == false)
			{
				Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
			}

			Utils.setOrientationLocked(activity, false);

			if (result.equals(activity.getString(R.string.backup_restore_success)) == true)
			{
				if (upgrade == true)
				{
					try
					{
						// The hand-off to the pro app uses an implicit intent action. If nothing
						// can start it, an error toast appears in place of the crash.
						Intent intent = new Intent("com.belralia.movingcompanion.upgradetopro");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(intent);
					}
					catch (Exception ex)
					{
						Toast.makeText(activity, R.string.upgrade_version_error,
							Toast.LENGTH_LONG).show();
					}
				}

				// Now it isn't optimized.

				if (backup == false)
					activity.saveOptimizeFlag(false);
			}
			else
			{
				// A failed result is shown as a long toast; when this is not an upgrade, it has
				// already been shown once as a short toast above.
				Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	private static String getNewBackupFilename()
	{
		String filename;
		// Locale.US keeps the digits ASCII whatever the device language, and UTC makes the names
		// independent of the device time zone. The pattern yields "movedb-" followed by
		// year-month-day, a double dash, then hour-minute-second, with no colons.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		filename = "movedb-" + date.format(new Date());

		return filename;
	}

	public static class OptimizeDialog extends DialogFragment
	{
		public static final String TITLE_KEY = "Title";
		public static final String MESSAGE_KEY = "Message";

		public static OptimizeDialog newInstance(int title, int message)
		{
			OptimizeDialog dialog = new OptimizeDialog();

			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			args.putInt(MESSAGE_KEY, message);
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final MainActivity activity = (MainActivity)getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt(TITLE_KEY));

			// The message argument is optional; without it the plain optimize message is used.
			if (getArguments().containsKey(MESSAGE_KEY) == true)
				builder.setMessage(getArguments().getInt(MESSAGE_KEY));
			else
				builder.setMessage(R.string.optimize_dialog_message);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					// User cancelled the dialog.  But mark it as optimized so that the dialog doesn't show again
					// until it's upgraded.

					activity.saveOptimizeFlag(true);
				}
			});
			builder.setPositiveButton(R.string.optimize_dialog_positive_button, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					// Orientation is locked before the task starts; OptimizeTask unlocks it when
					// it finishes.
					Utils.setOrientationLocked(activity, true);

					ProgressDialog progress = new ProgressDialog(activity);
					progress.setMessage(activity.getString(R.string.optimize_progress_message));
					progress.setIndeterminate(false);
					// A horizontal bar that is not indeterminate, so the percentages published by
					// OptimizeTask fill it step by step.
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.show();

					new OptimizeTask().execute(activity, progress);

					// Now it is optimized.

					activity.saveOptimizeFlag(true);
				}
			});

			return builder.create();
		}
	}

	public static class BackupDialog extends DialogFragment
	{
		public static final String TITLE_KEY = "Title";

		public static BackupDialog newInstance(int title)
		{
			BackupDialog dialog = new BackupDialog();

			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final MainActivity activity = (MainActivity)getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt(TITLE_KEY));

			builder.setMessage(R.string.backup_dialog_message);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.backup_dialog_positive_button, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					Utils.setOrientationLocked(activity, true);

					ProgressDialog progress = ProgressDialog.show(activity, null,
						activity.getString(R.string.backup_progress_message), true);

					// The filename is built at tap time, so each backup gets the time of the
					// moment it was requested.
					String filename = getNewBackupFilename();
					new BackupRestoreTask().execute(true, activity, progress, filename);
				}
			});

			return builder.create();
		}

	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// While selection mode is active, a tap only toggles the checked state and does not
			// open the move.
			if (mActionMode != null)
				return;

			showAd = true;

			Intent intent = new Intent(MainActivity.this, MoveViewActivity.class);
			// Passes the adapter's row id for the tapped move, which stays correct despite the
			// header row.
			intent.putExtra(KEY_MOVE_ID, id);
			startActivityForResult(intent, VIEW_MOVE_REQUEST_CODE);
		}
	};

	private AbsListView.MultiChoiceModeListener mMoveSelectionListener = new AbsListView.MultiChoiceModeListener()
	{
		@Override public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			final int checkedCount = mMoveListView.getCheckedItemCount();
			// The mode title shows how many rows are checked.
			mode.setTitle(String.valueOf(checkedCount));

			if (checked == true)
				mAdapter.addSelectionRecord(id);
			else
				mAdapter.removeSelectionRecord(id);

			mAdapter.notifyDataSetChanged();

			// Editing works on one move at a time, so the edit action is hidden once two or more
			// moves are selected.
			mode.getMenu().findItem(R.id.menu_edit_move).setVisible(mAdapter.getSelectionIDs().size() <= 1);
		}

		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Stored so other code can tell selection mode is active and can end it.
			mActionMode = mode;

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.move_list_context_menu, menu);

			return true;
		}

		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// false means the menu needs no changes beyond what onCreateActionMode and the check
			// listener do.
			return false;
		}

		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.menu_edit_move:
					// Edit the first selected move.

					showAd = true;

					Intent intent = new Intent(MainActivity.this, MoveEditActivity.class);
					// The id is read before mode.finish(), because finishing calls
					// onDestroyActionMode, which clears the adapter's selection.
					intent.putExtra(KEY_MOVE_ID, mAdapter.getSelectionIDs().get(0));
					startActivityForResult(intent, EDIT_MOVE_REQUEST_CODE);

					mode.finish();
					return true;

				case R.id.menu_delete_move:
					// The mode stays open here; the dialog's yes button ends it after deleting.
					MoveDeleteDialog dialog = MoveDeleteDialog.newInstance(mAdapter.getSelectionIDs());
					dialog.show(getFragmentManager(), "moveDeleteDialog");

					return true;

				default:
					return false;
			}
		}

		@Override public void onDestroyActionMode(ActionMode mode)
		{
			// Clears the adapter's selection and redraws, so no row stays highlighted after the
			// mode ends.
			mAdapter.clearSelectionRecord();
			mAdapter.notifyDataSetChanged();

			// Reset last, so item taps open moves again.
			mActionMode = null;
		}
	};

	public static class MoveDeleteDialog extends DialogFragment
	{
		public static MoveDeleteDialog newInstance(ArrayList<Long> moveIDsToDelete)
		{
			MoveDeleteDialog dialog = new MoveDeleteDialog();

			Bundle args = new Bundle();
			// The ids are copied into a long[] in the fragment arguments, so the dialog keeps them
			// if it is recreated.
			args.putLongArray(KEY_MOVE_ID, Utils.toLongArray(moveIDsToDelete));
			dialog.setArguments(args);

			return dialog;
		}

		@Override public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final MainActivity activity = (MainActivity)getActivity();

			final long[] moveIDs = getArguments().getLongArray(KEY_MOVE_ID);
			final int size = moveIDs.length;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// With one move the confirmation names it, looked up through mDbHelper. With several
			// it shows the count.
			if (size == 1)
			{
				@SuppressLint("StringFormatInvalid")
				String text = getString(R.string.move_delete_confirmation_single,
					activity.mDbHelper.getMove(moveIDs[0]).getName());
				builder.setMessage(text);
			}
			else
			{
				builder.setMessage(getString(R.string.move_delete_confirmation_multiple, size));
			}
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					// For each id, the move and then all of its boxes are removed, using the
					// activity's current loader.
					for (int i = 0; i < size; i++)
					{
						long moveID = moveIDs[i];

						activity.mDbHelper.removeMove(activity.loader, moveID);
						activity.mDbHelper.removeAllBoxesInMove(activity.loader, moveID);
					}

					if (size == 1)
						Toast.makeText(activity, R.string.move_deleted, Toast.LENGTH_SHORT).show();
					else
					{
						@SuppressLint("StringFormatInvalid")
						String text = MoveDeleteDialog.this.getString(R.string.moves_deleted, size);
						Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
					}

					// Ends selection mode if it is still open, which clears the adapter's
					// selection.
					if (activity.mActionMode != null)
						activity.mActionMode.finish();
				}
			});

			return builder.create();
		}
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Stores the new loader in the field so the delete dialog can use it.
		loader = mDbHelper.getAllMoves();
		return loader;
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// moveToFirst is true only when at least one move exists. Then the floating button is
		// hidden; with no moves it is shown.
		if (data.moveToFirst())
			mNewMoveFAB.hide();
		else
			mNewMoveFAB.show();

		this.loader = (SQLiteCursorLoader)loader;

		// changeCursor replaces the adapter's cursor and closes the previous one.
		mAdapter.changeCursor(data);
	}

	@Override public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the cursor so the adapter holds nothing from a loader that is being reset.
		mAdapter.changeCursor(null);
	}

	/**
	 * Connects the App Indexing client and starts the view action for the main page.
	 */
	@Override
	public void onStart() {
		super.onStart();
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Main Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.belralia.movingcompanion.lite/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	/**
	 * Ends the view action for the main page and disconnects the App Indexing client.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Builds the same action as onStart, so the end call matches the view that was started.
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Main Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.belralia.movingcompanion.lite/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}
