/*
 * Runs the app's main screen: a toolbar, a four-page ViewPager (alarms, stats, VS, settings) fed
 * by SectionsPagerAdapter, and a floating button that either opens alarm configuration or leaves
 * delete mode. The button's icon, tint and click action follow the default-preferences boolean
 * DELETE_CHECKBOX_PREF, which is read at creation, at each click and on theme change. onCreate
 * builds the trivia database, records available categories once, and asks for exact-alarm and
 * notification permissions. onStart asks for overlay permission and may show a rating prompt. The
 * dialogs' button handling lives in listener fields, and onColorThemeChange recolours the views
 * and rebuilds the visible page through the adapter's registry of live fragments.
 */
package alvodex.wakeuptrivia.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;
import alvodex.wakeuptrivia.data.triviadb.TriviaDbHelper;
import alvodex.wakeuptrivia.fragments.AlarmConfigurationFragment;
import alvodex.wakeuptrivia.fragments.AlarmListFragment;
import alvodex.wakeuptrivia.fragments.SettingsFragment;
import alvodex.wakeuptrivia.fragments.SocialFragment;
import alvodex.wakeuptrivia.fragments.TriviaStatisticsFragment;

/**
 * Acts as the callback target for AlarmListFragment and SettingsFragment. The preference-change
 * listener is registered only between onResume and onPause.
 */
public class MainActivity extends AppCompatActivity implements
        AlarmListFragment.Callback, SettingsFragment.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    //constants
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final String ARG_SECTION_NUMBER =
            "com.alvodex.wakeuptrivia.mainActivity.section_number";
    /**
     * Intent extra carrying the tapped alarm's displayed time text to AlarmConfigActivity, set in
     * onItemSelected.
     */
    public static final String EXTRA_TIME_VIEW_CURRENT_TEXT = "alvodex.wakeuptrivia.main_activity_time_view_current_text";
    /**
     * One-time flag in default preferences; once true, the category capture in onCreate is skipped
     * on later launches.
     */
    private static final String CAPTURED_AVAILABLE_CATEGORIES = "alvodex.wakeuptrivia.captured_available_categories";
    /**
     * Written as true by checkForFreeVersionTransfer whenever the free app's provider returns a
     * cursor, even an empty one.
     */
    public static final String LOADED_FROM_FREE = "alvodex.wakeuptrivia.loaded_from_free";
    public static final String PREFERENCES_TRANSFERRED = "alvodex.wakeuptrivia.color_theme_received";
    /**
     * Key of a string set holding the inserted alarm URIs of alarms that were active when copied
     * from the free app.
     */
    public static final String ENABLED_ALARMS_FROM_FREE_APP = "alvodex.wakeuptrivia.enabled_alarms_from_free";
    /**
     * Set by the rating dialog's neutral button; while true, onStart never shows the rating prompt
     * again.
     */
    static final String DONT_ASK_AGAIN = "alvodex.wakeuptrivia.main_activity_don't_ask_for_rating";

    //variables
    private Toolbar mToolbar;
    /**
     * Held as a field so onColorThemeChange can fetch the currently shown fragment through
     * getRegisteredFragment.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private FloatingActionButton mFab;
    private TabLayout mTabLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // customize the task description for the current color theme
        Utility.customizeTaskDescription(this);

        // The task description is customised before super.onCreate, and the theme is set before
        // setContentView so the layout inflates with the chosen colours.
        super.onCreate(savedInstanceState);

        Utility.setTheme(this);
        setContentView(R.layout.activity_main);

        // The database is built before any page fragment exists. An IOException here ends in an
        // Error, so the activity never finishes creating.
        initializeTriviaDatabase();

        // Set up the toolbar.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            supportActionBar.setDisplayShowTitleEnabled(true);
        }

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // The adapter must be attached before setUpTabLayout. setupWithViewPager creates the tabs
        // from the adapter's count, and getTabAt(0..3) there depends on those four tabs existing.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mTabLayout = findViewById(R.id.tabs);
        setUpTabLayout(mTabLayout);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the alarms page (position 0) shows the FAB. mFab is assigned further down,
                // but this callback only fires on a later page change. Positions 0–3 match
                // getCount; anything else is only logged.
                switch (position){
                    case 0:
                        mFab.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mFab.setVisibility(View.GONE);
                        break;
                    case 2:
                        mFab.setVisibility(View.GONE);
                        break;
                    case 3:
                        mFab.setVisibility(View.GONE);
                        break;
                    default:
                        Log.e(MainActivity.TAG, "Didn't recognize position code given to onPageSelected. " +
                                "Position: " + position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set up the FAB
        mFab = findViewById(R.id.fab);
        // The FAB's starting look comes from the stored delete flag, so delete mode survives a
        // relaunch. The default false gives the add icon with the theme's positive colour.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean deleteEnabled = prefs.getBoolean("DELETE_CHECKBOX_PREF", false);
        if (deleteEnabled){
            mFab.setImageResource(android.R.drawable.ic_delete);
            mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDeleteRed)));
        }else{
            mFab.setImageResource(android.R.drawable.ic_input_add);
            mFab.setBackgroundTintList(ColorStateList.valueOf(Utility.getFabPositiveColor(this)));
        }
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read again at click time, not taken from the onCreate copy, so the
                // click follows the current stored value.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                boolean deleteEnabled = prefs.getBoolean("DELETE_CHECKBOX_PREF", false);
                if (deleteEnabled){
                    // if delete checkboxes are enabled, change back to normal appearance, and do not launch the alarm configuration activity
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clearing the flag is what ends delete mode for later clicks and later
                    // launches. The icon and tint are then reset to match.
                    editor.putBoolean("DELETE_CHECKBOX_PREF", false);
                    editor.apply();
                    mFab.setImageResource(android.R.drawable.ic_input_add);
                    mFab.setBackgroundTintList(ColorStateList.valueOf(Utility.getFabPositiveColor(view.getContext())));
                }else {
                    // if delete checkboxes are not enabled, then launch the alarm configuration activity
                    Intent intent = new Intent(MainActivity.this, AlarmConfigActivity.class);
                    startActivity(intent);
                }
            }
        });

        // check if preference has been loaded that reflects whether this is the first time launching app if not,
        // then capture available categories and set boolean indicating available categories have been captured
        if (!prefs.getBoolean(CAPTURED_AVAILABLE_CATEGORIES, false)){
            // The flag is written only after the capture call returns, so the capture runs once
            // per preferences file.
            Utility.captureAvailableCategoriesPref(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(CAPTURED_AVAILABLE_CATEGORIES, true);
            editor.apply();
        }

        // Only the presence of this extra is checked; its value is ignored.
        if (getIntent().hasExtra("alvodex.wakeuptrivia.remove_ads_clicked")){
            showRemoveAdsMessage(this);
        }

        // The exact-alarm permission is requested only on API 31 and 32 (from 33 the manifest's
        // USE_EXACT_ALARM gives it). It is special app access, which AlarmManager reports and
        // the user grants on its settings screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                // Should we show an explanation?
                askForScheduleExactAlarmPermission(this);
            } else {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
            }
        }

        // Notification permission is a runtime permission from API 33. When a rationale is due, an
        // explanation dialog comes first and its Allow button makes the same request with code
        // 555; otherwise the request is made at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)){
                askForPostNotificationsPermission(this);
            }else{
                requestPermission(Manifest.permission.POST_NOTIFICATIONS, 555);
            }
        }

    }

    /**
     * Allow opens the exact-alarm settings page for this package. Cancel matches no case and only
     * dismisses the dialog.
     */
    DialogInterface.OnClickListener dialogScheduleAlarmsClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                    break;
            }
        }
    };

    /**
     * Allow opens the overlay settings page for this package with request code 0. Cancel shows a
     * warning dialog instead, and because onStart checks overlay permission on every start, the
     * prompt comes back next time.
     */
    DialogInterface.OnClickListener dialogOverlayPermissionClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 0);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("WARNING: alarms will not function properly until this permission is provided. To be " +
                                    "prompted for the permission again, simply close and reopen the app.")
                            .setPositiveButton("Okay", dialogOverlayPermissionDeniedClickListener)
                            .setTitle("Permission Required")
                            .setIcon(R.drawable.ic_allow_permission)
                            .show();
                    break;
            }
        }
    };

    /**
     * A no-op, so the warning dialog's Okay button only dismisses it.
     */
    DialogInterface.OnClickListener dialogOverlayPermissionDeniedClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //do nothing
        }
    };

    /**
     * Allow requests POST_NOTIFICATIONS with the same code 555 used in onCreate; Cancel does
     * nothing.
     */
    DialogInterface.OnClickListener dialogPostNotificationPermissionClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    requestPermission(Manifest.permission.POST_NOTIFICATIONS, 555);
                    break;
            }
        }
    };

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void askForScheduleExactAlarmPermission(Context context){
        new AlertDialog.Builder(context).setMessage("In order to schedule exact alarms, Wakeup Trivia needs the 'Schedule Exact Alarms' permission.")
                .setPositiveButton("Allow", dialogScheduleAlarmsClickListener)
                .setNegativeButton("Cancel", dialogScheduleAlarmsClickListener)
                .setTitle("Permission Required")
                .setIcon(R.drawable.ic_allow_permission)
                .show();
    }

    private void askForPostNotificationsPermission(Context context){
        new AlertDialog.Builder(context).setMessage("In order to provide pre-alarm notifications," +
                " Wakeup Trivia needs the 'Post Notifications' permission.")
                .setPositiveButton("Allow", dialogPostNotificationPermissionClickListener)
                .setNegativeButton("Cancel", dialogPostNotificationPermissionClickListener)
                .setTitle("Permission Required")
                .setIcon(R.drawable.ic_allow_permission)
                .show();
    }

    /**
     * Shown from onStart whenever Settings.canDrawOverlays is false.
     */
    private void askForOverlayPermission(Context context){
        new AlertDialog.Builder(context)
                .setMessage("Wakeup Trivia needs permission to 'Draw over other apps' so that alarms can be" +
                        " shown while you aren't actively using the app. Clicking 'Allow' will open a settings" +
                        " menu where you can provide this permission.")
                .setPositiveButton("Allow", dialogOverlayPermissionClickListener)
                .setNegativeButton("Cancel", dialogOverlayPermissionClickListener)
                .setTitle("Permission Required")
                .setIcon(R.drawable.ic_allow_permission)
                .show();
    }

    /**
     * Method to request a specific permission from Android.
     * @param requestedPermission as Manifest.permission
     */
    private void requestPermission(String requestedPermission, int requestCode){
        // Wraps the single permission in a one-element array, as ActivityCompat.requestPermissions
        // expects.
        ActivityCompat.requestPermissions(this, new String[]{requestedPermission}, requestCode );
    }

    @Override
    protected void onStart() {
        // Checked on every start, so declining only defers the prompt until the next start.
        if (!Settings.canDrawOverlays(this)){
            askForOverlayPermission(this);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The dismissed count is read from a preference key written elsewhere; a missing key
        // counts as 0.
        long dismissedCount = prefs.getLong("alvodex.wakeuptrivia.utility.dismissed_count", 0);
        boolean dontAskAgain = prefs.getBoolean(MainActivity.DONT_ASK_AGAIN, false);
        // The prompt shows when the count is a nonzero multiple of 4. For example, 4, 8 and 12
        // show it, while 0, 5 and 7 do not. It reappears on every start while the count stays at
        // such a value, until DONT_ASK_AGAIN is set.
        if (dismissedCount % 4 == 0 && dismissedCount != 0 && !dontAskAgain){
            new AlertDialog.Builder(this)
                    .setMessage("Your feedback is very valuable to us. We'd love to hear about your experience so far with Wakeup Trivia.")
                    .setPositiveButton("Rate App", dialogRateAppClickListener)
                    .setNeutralButton("Don't ask me again", dialogRateAppClickListener)
                    .setTitle("Rate Wakeup Trivia?")
                    .setIcon(R.drawable.ic_rate_review_24dp)
                    .show();
        }

        // The dialogs are built before super.onStart, using this activity as their context.
        super.onStart();
    }

    /**
     * Rate App opens this app's store listing through a market: URI. The neutral button stores
     * DONT_ASK_AGAIN. No negative button is set on this dialog.
     */
    DialogInterface.OnClickListener dialogRateAppClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=alvodex.wakeuptrivia"));
                    startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(DONT_ASK_AGAIN, true);
                    editor.apply();
            }
        }
    };


    /**
     * Checks with the free app to find alarm configurations that have been set up there. If any are
     * found they will be transferred to the full version alarms DB. The uris of transferred alarms
     * that are active are stored in the preferences, and a broadcast is sent once the transfer is done.
     * @param settingsPrefs the shared preferences file
     */
    private void checkForFreeVersionTransfer(SharedPreferences settingsPrefs){
        // acquireContentProviderClient returns null when no provider answers for the free app's
        // authority, and in that case nothing is transferred or recorded.
        Uri freeAppContentUri = Uri.parse(getString(R.string.freeAppContentAuthority));
        ContentProviderClient client = this.getContentResolver().acquireContentProviderClient
                (freeAppContentUri);
        if (client != null){
            Uri freeAppAlarmsUri = Uri.parse(getString(R.string.freeAppAlarmsDbContentUri));
            try {
                Cursor cursor = client.query(freeAppAlarmsUri, AlarmConfigurationFragment.ALARM_CONFIG_COLUMNS, null, null, null);
                if (cursor != null){
                    // indicates that free version was installed
                    SharedPreferences.Editor editor = settingsPrefs.edit();
                    editor.putBoolean(LOADED_FROM_FREE, true);
                    editor.apply();
                }
                // Each row is copied with copyAlarm, has its trivia URI rewritten, and is inserted
                // into this app's alarms provider. Then all active inserts are saved to
                // preferences in one write, and a broadcast announces completion.
                if (cursor != null && cursor.moveToFirst()) {
                    SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // The stored set is read with an empty default, so URIs from earlier transfers
                    // are kept and new ones are added to them.
                    Set<String> enabledAlarmsFromFree = globalPrefs.getStringSet(MainActivity.ENABLED_ALARMS_FROM_FREE_APP, new HashSet<String>());
                    while (!cursor.isAfterLast()){
                        ContentValues alarmConfig = AlarmConfigurationFragment.copyAlarm(cursor, true, true);
                        String originalTriviaUri = alarmConfig.getAsString("trivia_uri");
                        Log.d(TAG, String.format("onStart: original trivia uri: %s", originalTriviaUri));
                        alarmConfig.remove("trivia_uri");
                        int start = originalTriviaUri.indexOf(".triviadb");
                        String triviaUri = originalTriviaUri.substring(0, start) + ".paid1" + originalTriviaUri.substring(start, originalTriviaUri.length());
                        // replace old trivia uri with new uri reflecting change to paid version
                        Log.d(TAG, String.format("onStart: new trivia uri: %s", triviaUri));
                        alarmConfig.put("trivia_uri", triviaUri);

                        boolean enabled = alarmConfig.getAsBoolean("active_state");
                        Uri insertedUri = MainActivity.this.getContentResolver().insert(AlarmsContract.AlarmsEntry.CONTENT_URI, alarmConfig);
                        // Only alarms that were active and whose insert returned a URI are
                        // recorded. Inactive alarms are still inserted.
                        if (enabled && insertedUri != null){
                            enabledAlarmsFromFree.add(insertedUri.toString());
                        }
                        cursor.moveToNext();
                    }
                    SharedPreferences.Editor editor = globalPrefs.edit();
                    editor.putStringSet(MainActivity.ENABLED_ALARMS_FROM_FREE_APP, enabledAlarmsFromFree);
                    editor.apply();

                    // announce that the alarms from the free app have been received
                    Intent intent = new Intent(getString(R.string.got_alarms_intent_action));
                    sendBroadcast(intent);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Reached after a RemoteException as well, because the catch only prints the trace and
            // does not rethrow.
            client.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so this activity receives preference changes only
        // while it is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Uses the TriviaDbHelper class to create the trivia database
     */
    private void initializeTriviaDatabase(){
        TriviaDbHelper dbHelper = new TriviaDbHelper(this);
        try{
            // An IOException is sent to Firebase Crash twice, as a reported exception and as a log
            // line, before the Error stops the app.
            dbHelper.createDataBase();
        } catch (IOException ioException){
            FirebaseCrash.report(new Exception("IO Exception when trying to create trivia database" +
                    " exception message: " + ioException.getMessage()));
            FirebaseCrash.log("IO Exception when trying to create trivia database" +
                    " exception message: " + ioException.getMessage());
            throw new Error("Unable to create database");
        }
    }

    private boolean isPaidAppInstalled(){
        PackageManager pm = getPackageManager();
        String wakeupTriviaPaidApp1 = "alvodex.wakeuptrivia.paid1";
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // turned into false. Any successful lookup returns true.
            pm.getPackageInfo(wakeupTriviaPaidApp1, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Yes opens the store listing of the paid package. No and any other button fall to the default
     * case and do nothing.
     */
    DialogInterface.OnClickListener dialogRemoveAdsClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //send them to playstore
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=alvodex.wakeuptrivia.paid1"));
                    startActivity(intent);
                    break;
                default:
                    //do nothing
            }
        }
    };

    /**
     * Allow starts ACTION_DELETE for this app's own package, which opens the system uninstall
     * prompt for it.
     */
    DialogInterface.OnClickListener dialogProVersionInstalledClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    break;
            }
        }
    };

    private void showRemoveAdsMessage(Context context){
        // Reached from onCreate when the launching intent carries the remove-ads extra.
        new AlertDialog.Builder(context).setMessage(getString(R.string.remove_ads_user_message))
            .setPositiveButton("Yes", dialogRemoveAdsClickListener)
            .setNegativeButton("No", dialogRemoveAdsClickListener)
            .setTitle("Proceed to Play Store?")
            .setIcon(R.drawable.ic_shopping_cart_24dp)
            .show();
    }

    /**
     * sets the icons and text names of the TabLayout and the linked ViewPager. Also sets the tab
     * indicator color based on the color theme that is currently selected
     * @param tabLayout the TabLayout on screen
     */
    private void setUpTabLayout(TabLayout tabLayout){
        // Tab indices 0–3 line up with the pages from getItem. Text is set here because
        // getPageTitle returns null.
        tabLayout.setupWithViewPager(mViewPager);

        TabLayout.Tab innerTab = tabLayout.getTabAt(0);
        innerTab.setIcon(R.drawable.ic_tab_alarm);
        innerTab.setText("Alarms");

        innerTab = tabLayout.getTabAt(1);
        innerTab.setIcon(R.drawable.ic_tab_stats);
        innerTab.setText("Stats");

        innerTab = tabLayout.getTabAt(2);
        innerTab.setIcon(R.drawable.ic_tab_vs);
        innerTab.setText("VS");

        innerTab = tabLayout.getTabAt(3);
        innerTab.setIcon(R.drawable.ic_tab_settings);
        innerTab.setText("Settings");

        // set the tab indicator to the color indicated by the theme preference
        tabLayout.setSelectedTabIndicatorColor(Utility.getTabIndicatorColor(this));
    }


    /**
     * A pager adapter that returns a new Fragment instance for each of the four tabs of the parent
     * activity.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps page positions to the fragments currently attached. It is filled in instantiateItem
         * and cleared in destroyItem, so a lookup returns null for pages that are not
         * instantiated.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position){
                case 0:
                    // Each fragment receives position + 1, so the four sections are numbered 1 to
                    // 4. Positions outside 0–3 return null, but getCount of 4 means they are never
                    // asked for.
                    return AlarmListFragment.newInstance(position + 1);
                case 1:
                    return TriviaStatisticsFragment.newInstance(position + 1);
                case 2:
                    return SocialFragment.newInstance(position + 1);
                case 3:
                    return SettingsFragment.newInstance(position + 1);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may hand back a fragment the FragmentManager already holds
            // instead of calling getItem, so recording here covers both new and restored
            // fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the fragment is torn down, so getRegisteredFragment
            // cannot return a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position){
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are null because setUpTabLayout sets each tab's text directly.
            return null;
        }
    }


    @Override
    public void onItemSelected(Uri alarmUri, TextView timeTextView) {

        Log.d(TAG, "onItemSelected: entered onItemSelected timing activity launch");
        // define transitions using Pair utility class and the Transition Name attribute of the views
        // involved in the transition
        List<Pair<View, String>> transitionPairs = new ArrayList<>();
        View statusBar = findViewById(android.R.id.statusBarBackground);
        View navBar = findViewById(android.R.id.navigationBarBackground);
        // The time view is paired with its own transition name, so the shared-element animation
        // can move it into the matching view of AlarmConfigActivity.
        Pair<View, String> timeBox = Pair.create((View)timeTextView, timeTextView.getTransitionName());
        transitionPairs.add(timeBox);

        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, transitionPairs.toArray(new Pair[transitionPairs.size()]));
        // The alarm URI goes in as the intent's data. The current time text travels alongside so
        // the next screen can show it during the transition.
        Intent intent = new Intent(this, AlarmConfigActivity.class).setData(alarmUri);
        intent.putExtra(EXTRA_TIME_VIEW_CURRENT_TEXT, timeTextView.getText().toString());
        startActivity(intent, options.toBundle());
        Log.d(TAG, "onItemSelected: left onItemSelected timing activity launch");

    }

    @Override
    public void onItemLongClicked() {
        // Only the FAB's look changes here; DELETE_CHECKBOX_PREF is not written by this method.
        mFab.setImageResource(android.R.drawable.ic_delete);
        mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDeleteRed)));
    }

    @Override
    public void onColorThemeChange() {
        //set content theme
        Log.d(TAG, "onColorThemeChange: changing theme...");
        // Colours are reapplied to the app bar, toolbar and tabs one by one, since the
        // already-inflated views keep their old colours.
        Utility.setTheme(this);

        //set app bar background color
        findViewById(R.id.appbar).setBackgroundColor(Utility.getPrimaryColor(this));

        // set color for the toolbar in case the above is not enough
        mToolbar.setBackgroundColor(Utility.getPrimaryColor(this));

        // set color for the tab layout in case the above is not enough
        mTabLayout.setBackgroundColor(Utility.getPrimaryColor(this));
        mTabLayout.setSelectedTabIndicatorColor(Utility.getTabIndicatorColor(this));

        //detach and reattach fragment so that it's onCreateView method is run
        Fragment currentFragment = mSectionsPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.detach(currentFragment);
        fragmentTransaction.attach(currentFragment);
        fragmentTransaction.commit();

        //change status bar color
        Window window = getWindow();
        window.setStatusBarColor(Utility.getPrimaryDarkColor(this));

        // set the background color of the FAB for deletions to match theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The FAB keeps the red delete tint in delete mode; otherwise it takes the new theme's
        // positive colour.
        boolean deleteEnabled = prefs.getBoolean("DELETE_CHECKBOX_PREF", false);
        if (deleteEnabled){
            mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDeleteRed)));
        }else {
            mFab.setBackgroundTintList(ColorStateList.valueOf(Utility.getFabPositiveColor(this)));
        }

        // customize the task description for the current color theme
        Utility.customizeTaskDescription(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
