package alvodex.wakeuptrivia.fragments;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import alvodex.wakeuptrivia.AlarmConfigurationObject;
import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.adapters.AlarmAdapter;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;

/**
 * Lists saved alarms from the content provider, with a delete mode driven by the
 * DELETE_CHECKBOX_PREF preference. The host Activity must implement Callback.
 */
public class AlarmListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = AlarmListFragment.class.getSimpleName();

    /**
     * Records that the one-time default alarm has been created, so onCreateLoader does not create
     * it again.
     */
    private static final String DEFAULT_ALARM_ADDED =
            "com.alvodex.wakeuptrivia.alarm_list_fragment.default_alarm_added";

    private AlarmAdapter mAlarmAdapter;
    private ListView mListView;

    // preferences used to listen for the end of delete mode
    private SharedPreferences mPrefs;

    /**
     * True while the list is in delete mode. Setting it back to false deletes every flagged alarm
     * through mPrefListener.
     */
    public static final String DELETE_CHECKBOX_PREF = "DELETE_CHECKBOX_PREF";

    public static final float ALARM_LIST_ITEM_ELEVATION = 10F;

    private static final int ALARMS_LOADER = 0;

    /**
     * The order must match the COL_ALARM_* indexes below, which read cursor columns by position.
     */
    private static final String[] ALARM_COLUMNS = {
            "_id",
            "active_state",
            "label",
            "time_hours",
            "time_minutes",
            "time_am_pm",
            "recurrence_state",
            "recurrence_sunday",
            "recurrence_monday",
            "recurrence_tuesday",
            "recurrence_wednesday",
            "recurrence_thursday",
            "recurrence_friday",
            "recurrence_saturday",
            "alarm_flagged_for_deletion",
    };

    public static final int COL_ALARM_ID = 0;
    public static final int COL_ALARM_ACTIVE_STATE = 1;
    public static final int COL_ALARM_LABEL = 2;

    public static final int COL_ALARM_TIME_HOURS = 3;
    public static final int COL_ALARM_TIME_MINUTES = 4;
    public static final int COL_ALARM_TIME_AM_PM = 5;

    public static final int COL_ALARM_RECURRENCE_STATE = 6;
    public static final int COL_ALARM_RECURRENCE_SUNDAY = 7;
    public static final int COL_ALARM_RECURRENCE_MONDAY = 8;
    public static final int COL_ALARM_RECURRENCE_TUESDAY = 9;
    public static final int COL_ALARM_RECURRENCE_WEDNESDAY = 10;
    public static final int COL_ALARM_RECURRENCE_THURSDAY = 11;
    public static final int COL_ALARM_RECURRENCE_FRIDAY = 12;
    public static final int COL_ALARM_RECURRENCE_SATURDAY = 13;

    public static final int COL_ALARM_FLAGGED_FOR_DELETION = 14;

    // UserInterface Callback interface
    public interface Callback {
        void onItemSelected(Uri alarmUri, TextView alarmTimeTextView);
        void onItemLongClicked();
    }

    /**
     * Registered from onStart to onStop, unlike the fragment itself, which only listens from
     * onResume to onPause.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the change to false does anything: it deletes flagged alarms and then
                    // restores the list rows.
                    if (key.equals(DELETE_CHECKBOX_PREF)) {
                        boolean deleteMode = sharedPreferences.getBoolean(key, false);
                        if (!deleteMode) { // turn off delete mode
                            Utility.deleteFlaggedAlarms(getContext());
                            removeCheckBoxes();
                        }
                    }
                }
            };


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Runs a new query on the calling thread outside the loader and hands the cursor to the
        // adapter, so the list rebinds with the new theme. It uses the same filter and order as
        // onCreateLoader.
        if (s.equals("alvodex.wakeuptrivia.color_theme_received")) {
            // get a new cursor from our content provider (to get the new colorTheme)
            Cursor newcursor = getActivity().getContentResolver().query(
                    AlarmsContract.AlarmsEntry.CONTENT_URI,
                    ALARM_COLUMNS,
                    "alarm_draft_state != ? AND alarm_draft_state != ?",
                    new String[]{"DEFAULT", "DRAFT"},
                    "alarm_added_on ASC");
            // swap out the cursor for a new cursor.
            mAlarmAdapter.swapCursor(newcursor);
        }
    }

    /**
     * The section number is stored in the arguments but not read in this class.
     */
    public static AlarmListFragment newInstance(int sectionNumber) {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle args = new Bundle();
        args.putInt("com.alvodex.wakeuptrivia.mainActivity.section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onStart() {
        // register the listener that ends delete mode
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only the rows on screen are changed. Rows recycled later depend on the adapter to hide their
     * checkboxes.
     */
    public void removeCheckBoxes() {
        int childCount = mListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View alarmListItem = mListView.getChildAt(i);
            CheckBox deleteCheckbox =
                    alarmListItem.findViewById(R.id.alarm_list_delete_checkbox);
            deleteCheckbox.setChecked(false);
            deleteCheckbox.setVisibility(View.GONE);
            LinearLayout shadowFrame =
                    alarmListItem.findViewById(R.id.alarm_list_item_shadow_frame);
            Switch enableSwitch = alarmListItem.findViewById(R.id.alarm_enable_switch);
            // The background is reset before the elevation check. Rows whose switch is off keep
            // whatever elevation they already had.
            shadowFrame.setBackground(getActivity().getResources().getDrawable(
                    R.drawable.alarm_list_item_background_shadow));
            if (enableSwitch.isChecked()) { // only enabled alarms are raised
                shadowFrame.setElevation(ALARM_LIST_ITEM_ELEVATION);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the adapter will get the info from the database with a query

        // a null cursor will be passed in because it will be assigned after getting all
        // the data from the database
        mAlarmAdapter = new AlarmAdapter(getActivity(), null, 0);

        View rootView = inflater.inflate(R.layout.fragment_alarm_list_main, container, false);
        mListView = rootView.findViewById(R.id.listview_alarm_list);

        // bind the adapter to the listview
        mListView.setAdapter(mAlarmAdapter);
        mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View clickedView,
                                            int position, long l) {
                        Log.d(LOG_TAG, "onItemClick: entered onItemClick timing activity launch");
                        // Delete mode is read from preferences on each click, so a click either
                        // opens the alarm or toggles its delete flag.
                        boolean deleteMode = PreferenceManager.getDefaultSharedPreferences(
                                clickedView.getContext())
                                .getBoolean(DELETE_CHECKBOX_PREF, false);
                        // the adapter returns a Cursor positioned at the clicked item
                        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                        if (cursor != null) {
                            if (!deleteMode) {
                                TextView alarmTimeTextView =
                                        clickedView.findViewById(R.id.alarm_time_text_view);
                                // this click is selecting an item to edit-- launch details activity
                                ((Callback) getActivity()).onItemSelected(AlarmsContract.AlarmsEntry
                                                .buildAlarmUri(cursor.getLong(COL_ALARM_ID)),
                                        alarmTimeTextView);
                            } else {
                                // toggle the selected Alarm's flag for deletion

                                // get the current flag for deletion from the cursor
                                int flaggedForDeletion = cursor.getInt(COL_ALARM_FLAGGED_FOR_DELETION);

                                // use this clicked alarm's cursor to create the URI to update this
                                // alarm in the database
                                Uri alarmToFlagForDeletionUri =
                                        AlarmsContract.AlarmsEntry.buildAlarmUri(
                                                cursor.getLong(COL_ALARM_ID));

                                // make a contentValue to update teh current status
                                // (essentially just reverse it)
                                ContentValues cv = new ContentValues();
                                // Any value above 0 counts as flagged and becomes 0; 0 becomes 1.
                                cv.put("alarm_flagged_for_deletion",
                                        flaggedForDeletion > 0 ? 0 : 1); // switch the flag

                                // update the alarm
                                getActivity().getContentResolver().update(
                                        alarmToFlagForDeletionUri,
                                        cv,
                                        null,
                                        null);
                            }
                        }
                    }
                }
        );

        mListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View clickedView,
                                                   int position, long l) {
                        // start deletion mode (only if not already in it)
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                                clickedView.getContext());
                        // A long click while already in delete mode does nothing, but it still
                        // returns true so it does not also count as a normal click.
                        if (!preferences.getBoolean(DELETE_CHECKBOX_PREF, false)) {
                            Log.d(LOG_TAG, "Long click detected");
                            SharedPreferences.Editor editor = preferences.edit();
                            // Set to true before flagging. Only a later change to false makes
                            // mPrefListener delete anything.
                            editor.putBoolean(DELETE_CHECKBOX_PREF, true);
                            editor.apply();

                            // get all the checkboxes (one for each listview child) and display them
                            int numberOfChildren = mListView.getChildCount();
                            // Only the rows on screen show the checkbox here.
                            for (int i = 0; i < numberOfChildren; i++) {
                                View alarmListItem = mListView.getChildAt(i);
                                CheckBox alarmDeleteCheckbox = alarmListItem.findViewById(
                                        R.id.alarm_list_delete_checkbox);
                                alarmDeleteCheckbox.setVisibility(View.VISIBLE);
                            }
                            // flag the long-clicked Alarm for deletion

                            // the adapter returns a Cursor positioned at the clicked item
                            Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                            if (cursor != null) {
                                // use this clicked alarm's cursor to create the URI to update this
                                // alarm in the database
                                Uri alarmToFlagForDeletionUri =
                                        AlarmsContract.AlarmsEntry.buildAlarmUri(
                                                cursor.getLong(COL_ALARM_ID));

                                // make a contentValue to set the flag
                                ContentValues cv = new ContentValues();
                                cv.put("alarm_flagged_for_deletion",
                                        1); // set the flag

                                // update the alarm
                                getActivity().getContentResolver().update(
                                        alarmToFlagForDeletionUri,
                                        cv,
                                        null,
                                        null);
                            }

                            ((Callback) getActivity()).onItemLongClicked();
                        }
                        // Returning true consumes the long click so onItemClick does not also run.
                        return true;
                    }
                }
        );

        return rootView;
    }


    //************CURSOR LOADER METHODS************************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader is set up here with this fragment as its callbacks, so onCreateLoader runs
        // once the host Activity exists.
        getLoaderManager().initLoader(ALARMS_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public CursorLoader onCreateLoader(int i, Bundle bundle) {

        // This is the URI for every alarm. Drafts are filtered out by the selection below.
        Uri alarmsUri = AlarmsContract.AlarmsEntry.CONTENT_URI;

        // creating a default alarm as long as the method has not been run:
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean defaultAlarmAdded = sharedPreferences.getBoolean(DEFAULT_ALARM_ADDED, false);
        boolean loadedFromFree = sharedPreferences.getBoolean(
                "alvodex.wakeuptrivia.loaded_from_free", false);
        // Skipped when the data was loaded from elsewhere, so a default alarm is not added on top
        // of existing ones. It is skipped too once the flag is set.
        if(!defaultAlarmAdded && !loadedFromFree) {
            // no default alarm has been added yet, create the default alarm

            // create new alarmconfigobject and save the default alarm to the content provider
            AlarmConfigurationObject acObj = new AlarmConfigurationObject(getActivity());
            // The default alarm is saved before the loader is returned, so the first query can
            // already include it.
            acObj.saveAlarmWithoutToast();

            // set a boolean to TRUE so this isn't done again
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // If this apply is lost, the default alarm may be created again the next time the
            // loader is built.
            editor.putBoolean(DEFAULT_ALARM_ADDED, true);
            editor.apply();
        }
        return new CursorLoader(
                getActivity(),             // Context
                alarmsUri,                 // URI
                ALARM_COLUMNS,           // projection
                "alarm_draft_state != ? AND alarm_draft_state != ?",
                new String[] {"DEFAULT",
                        "DRAFT"},
                "alarm_added_on ASC"); // sorted order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, and the loader is the one that closes it.
        mAlarmAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter so it stops holding a cursor the loader is about to close.
        mAlarmAdapter.swapCursor(null);
    }

    @Override
    public void onStop() {
        // unregister the listener that ends delete mode
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefListener);
        super.onStop();
    }

}
