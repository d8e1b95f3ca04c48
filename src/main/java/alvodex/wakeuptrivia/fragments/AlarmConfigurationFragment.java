/*
 * Builds the screen for editing one alarm and keeps a single AlarmConfigurationObject as the model
 * that every control reads from and writes to. onCreate creates that object from the URI in the
 * fragment arguments, or a fresh one when there is none, and onCreateView then fills every widget
 * from it and wires listeners that change it directly. Save marks the alarm active, calls
 * saveAlarm and finishes the activity, while Discard only raises a static flag and goes back. The
 * nested dialog fragments find this fragment through the fragment manager by a fixed tag and write
 * into its model and text views, so it must be added under that tag before any dialog opens. Each
 * dialog's inputs sit in static fields filled by its newInstance method, so newInstance must run
 * before show.
 */
package alvodex.wakeuptrivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import alvodex.wakeuptrivia.AlarmConfigurationObject;
import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;

/**
 * The fragment owns the model and all the widgets. The static nested dialogs reach back into it
 * through the fragment manager instead of through callbacks.
 */
public class AlarmConfigurationFragment extends Fragment {

    /**
     * Argument key that onCreate reads the alarm Uri from. A null value there makes onCreate build
     * a new alarm instead of loading an existing one.
     */
    public static final String ALARM_CONFIG_URI = "URI";
    private static final String TAG = AlarmConfigurationFragment.class.getSimpleName();
    /**
     * Preference key for a long save counter. incrementAlarmSavedCount raises it and
     * weShouldShowAnAd tests it modulo SAVE_ALARM_AD_FREQ.
     */
    public static final String NUMBER_ALARMS_SAVED =
            "alvodex.wakeuptrivia.alarmconfigurationfragment." +
            "number_alarms_saved";
    /**
     * Preference key for the wall-clock time in milliseconds written by updateAdShownTime and
     * compared against the current time in weShouldShowAnAd.
     */
    public static final String TIME_LAST_SAVE_ALARM_AD_SHOWN =
            "alvodex.wakeuptrivia.alarmconfigurationfragment." +
            "last_save_alarm_ad_shown";
    /**
     * With the value 2, the counter check in weShouldShowAnAd passes for counts 0, 2, 4 and so on,
     * which is every second saved alarm.
     */
    public static final long SAVE_ALARM_AD_FREQ = 2L;
    /**
     * 1000 * 60 * 1 is 60000 milliseconds, one minute. weShouldShowAnAd requires the elapsed time
     * to be strictly greater than this.
     */
    public static final long SAVE_ALARM_AD_MIN_INTERVAL = 1000 * 60 * 1;
    /**
     * Passed to SelectItemsDialogFragment as the item type and compared in
     * doSelectItemDialogPositiveClick to decide whether the returned selection replaces the
     * category string.
     */
    public static final String CATEGORY_DIALOG_TYPE = "category_dialog_type";
    /**
     * Companion of CATEGORY_DIALOG_TYPE. It sends the returned selection down the difficulty
     * branch of doSelectItemDialogPositiveClick.
     */
    public static final String DIFFICULTY_DIALOG_TYPE = "difficulty_dialog_type";
    /**
     * Preference key that onCreateView fills with the model's comma-separated category string each
     * time the view is created.
     */
    public static final String ALARM_CONFIG_CATEGORY_SELECTION =
            "alvodex.wakeuptrivia.alarmconfigurationfragment." +
            "category_selection";
    /**
     * Preference key that onCreateView fills with the model's comma-separated difficulty string
     * alongside the category.
     */
    public static final String ALARM_CONFIG_DIFFICULTY_SELECTION =
            "alvodex.wakeuptrivia.alarmconfigurationfragment." +
            "difficulty_selection";
    public static final String AC_PREFS_ORIGINAL_ALARM_URI =
            "AC_PREFS_ORIGINAL_ALARM_URI";
    public static final String ALARM_CONFIG_RINGTONE_SELECTION =
            "alvodex.wakeuptrivia.alarmconfigurationfragment." +
            "ringtone_selection";
    private static final int RINGTONE_PICKER_REQUEST_CODE = 1;

    private static final int ALARM_CONFIG_LOADER = 0;
    /**
     * Public and static, so any code can read it without holding an instance. Discard sets it to
     * true just before onBackPressed, and every onStart sets it back to false, so it only reflects
     * the most recent visit to this screen.
     */
    public static boolean mDiscardPressed = false;

    /**
     * Projection order for alarm cursors. Each COL_ constant below is an index into this array, so
     * copyAlarm only reads the right columns when the cursor was queried with exactly this array;
     * reordering or inserting a name means renumbering the constants.
     */
    public static final String[] ALARM_CONFIG_COLUMNS = {
            "recurrence_saturday",
            "recurrence_friday",
            "recurrence_thursday",
            "recurrence_tuesday",
            "recurrence_wednesday",
            "label",
            "recurrence_monday",
            "recurrence_state",
            "recurrence_sunday",
            "time_hours",
            "time_minutes",
            "time_am_pm",
            "trivia_category",
            "trivia_difficulty",
            "vibration_state",
            "alarm_tone",
            "trivia_uri",
            "_id",
            "trivia_ids",
            "trivia_idx",
            "alarm_added_on",
            "alarm_flagged_for_deletion",
            "alarm_trivia_state",
            "active_state",
            "alarm_draft_state"
    };

    /**
     * The indices follow the projection's order rather than any logical grouping. For example
     * COL_ALARM_LABEL is 5 because "label" is the sixth entry, and COL_ALARM_DRAFT_STATE is 24
     * because "alarm_draft_state" is the last of the 25 entries.
     */
    private static final int COL_ALARM_RECURRENCE_SATURDAY = 0;
    private static final int COL_ALARM_RECURRENCE_FRIDAY = 1;
    private static final int COL_ALARM_RECURRENCE_THURSDAY = 2;
    private static final int COL_ALARM_RECURRENCE_TUESDAY = 3;
    private static final int COL_ALARM_RECURRENCE_WEDNESDAY = 4;
    private static final int COL_ALARM_LABEL = 5;
    private static final int COL_ALARM_RECURRENCE_MONDAY = 6;
    private static final int COL_ALARM_RECURRENCE_STATE = 7;
    private static final int COL_ALARM_RECURRENCE_SUNDAY = 8;
    private static final int COL_ALARM_TIME_HOURS = 9;
    private static final int COL_ALARM_TIME_MINUTES = 10;
    private static final int COL_ALARM_TIME_AM_PM = 11;
    private static final int COL_ALARM_TRIVIA_CATEGORY = 12;
    private static final int COL_ALARM_TRIVIA_DIFFICULTY = 13;
    private static final int COL_ALARM_VIBRATION_STATE = 14;
    private static final int COL_ALARM_TONE = 15;
    private static final int COL_ALARM_TRIVIA_URI = 16;
    private static final int COL_ALARM_ID = 17;
    private static final int COL_ALARM_TRIVIA_IDS = 18;
    private static final int COL_ALARM_TRIVIA_IDX = 19;
    private static final int COL_ALARM_ADDED_ON = 20;
    private static final int COL_ALARM_FLAGGED_FOR_DELETION = 21;
    private static final int COL_ALARM_TRIVIA_STATE = 22;
    private static final int COL_ALARM_ACTIVE_STATE = 23;
    private static final int COL_ALARM_DRAFT_STATE = 24;

    private static boolean mTriviaState;
    /**
     * The one model the whole screen edits. Listeners in onCreateView and the nested dialogs
     * change it in place, and Save persists it through saveAlarm.
     */
    public AlarmConfigurationObject mAlarmConfiguration;
    /**
     * Read from the arguments in onCreate. It stays null when the screen was opened without an
     * existing alarm.
     */
    private Uri mAlarmUri;
    private TextView mAlarmTimeTextView;
    private TextView mAlarmToneTextView;
    private TextView mAlarmToneTypeTextView;
    private TextView mAlarmLabelTextView;
    private TextView mAlarmConfigDifficultyTextView;
    private TextView mAlarmConfigCategoryTextView;
    private TextView mAlarmConfigCategoryTitleTextView;
    private TextView mAlarmConfigDifficultyTitleTextView;
    private Button mRecurrenceSunButton;
    private Button mRecurrenceMonButton;
    private Button mRecurrenceTueButton;
    private Button mRecurrenceWedButton;
    private Button mRecurrenceThuButton;
    private Button mRecurrenceFriButton;
    private Button mRecurrenceSatButton;
    private SwitchCompat mAlarmVibrateEnableSwitch;
    private SwitchCompat mAlarmTriviaEnableSwitch;
    private Button mAlarmConfigDiscardButton;
    private Button mAlarmConfigSaveButton;

    private LinearLayout mAlarmConfigLabelRoot;
    private LinearLayout mAlarmConfigCatRoot;
    private LinearLayout mAlarmConfigDifRoot;
    private LinearLayout mAlarmConfigToneRoot;
    private LinearLayout mAlarmConfigToneTypeRoot;
    private LinearLayout mAlarmTimeDisplayRoot;
    /**
     * Replaced every time the label dialog opens. The dialog's listeners read this field rather
     * than a local variable, so they always act on the most recently opened dialog's EditText.
     */
    private EditText mLabelDialogInput;
    private boolean mWeHadASaveState;
    private boolean mAdLoadStarted;

    /**
     * Android recreates fragments through a public no-argument constructor.
     * setHasOptionsMenu(false) keeps this fragment from adding items to the options menu.
     */
    public AlarmConfigurationFragment() {
        setHasOptionsMenu(false);
    }

    /**
     * Relies on onCreate having already built mAlarmConfiguration, since every widget is filled
     * from it here. The method binds the views, copies the current values into them and into
     * preferences, and attaches all the listeners that keep the model and the views in step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: entered onCreateView timing activity launch");
        View rootView = inflater.inflate(R.layout.fragment_alarm_configuration,
                                   container, false);

        mAlarmTimeDisplayRoot =
                rootView.findViewById(R.id.alarm_config_time_root);
        mAlarmTimeTextView =
                rootView.findViewById(R.id.alarm_config_time_text_view);
        mAlarmLabelTextView =
                rootView.findViewById(R.id.configuration_label_text_view);
        mRecurrenceSunButton =
                rootView.findViewById(R.id.configuration_sun_recurrence_button);
        mRecurrenceMonButton =
                rootView.findViewById(R.id.configuration_mon_recurrence_button);
        mRecurrenceTueButton =
                rootView.findViewById(R.id.configuration_tue_recurrence_button);
        mRecurrenceWedButton =
                rootView.findViewById(R.id.configuration_wed_recurrence_button);
        mRecurrenceThuButton =
                rootView.findViewById(R.id.configuration_thu_recurrence_button);
        mRecurrenceFriButton =
                rootView.findViewById(R.id.configuration_fri_recurrence_button);
        mRecurrenceSatButton =
                rootView.findViewById(R.id.configuration_sat_recurrence_button);
        mAlarmToneTextView =
                rootView.findViewById(R.id.configuration_alarm_tone_text_view);
        mAlarmToneTypeTextView =
                rootView.findViewById(R.id.configuration_alarm_tone_type_text_view);
        mAlarmVibrateEnableSwitch =
                rootView.findViewById(R.id.configuration_alarm_vibrate_switch);
        mAlarmTriviaEnableSwitch =
                rootView.findViewById(R.id.configuration_alarm_trivia_switch);
        mAlarmConfigDiscardButton =
                rootView.findViewById(R.id.configuration_discard_button);
        mAlarmConfigSaveButton =
                rootView.findViewById(R.id.configuration_save_button);
        mAlarmConfigCategoryTextView =
                rootView.findViewById(R.id.configuration_trivia_cat_text_view);
        mAlarmConfigDifficultyTextView =
                rootView.findViewById(R.id.configuration_trivia_difficulty_text_view);
        mAlarmConfigCategoryTitleTextView =
                rootView.findViewById(R.id.configuration_trivia_cat_title_text_view);
        mAlarmConfigDifficultyTitleTextView =
                rootView.findViewById(R.id.configuration_trivia_dif_text_view);
        mAlarmConfigLabelRoot = rootView.findViewById(R.id.label_setting_root);
        mAlarmConfigCatRoot = rootView.findViewById(R.id.category_setting_root);
        mAlarmConfigDifRoot = rootView.findViewById(R.id.difficulty_setting_root);
        mAlarmConfigToneRoot = rootView.findViewById(R.id.tone_setting_root);
        mAlarmConfigToneTypeRoot =
                rootView.findViewById(R.id.tone_type_setting_root);

        // The displayed time comes from the model's hour, minute and AM/PM flag through
        // Utility.getDisplayableTime. The time picker later rewrites this same text view with the
        // same helper.
        mAlarmLabelTextView.setText(mAlarmConfiguration.getAlarmLabel());
        mAlarmTimeTextView.setText(Utility.getDisplayableTime(
                mAlarmConfiguration.getAlarmTimeHours(),
                mAlarmConfiguration.getAlarmTimeMinutes(),
                mAlarmConfiguration.getAlarmAmPm(), getActivity()
        ));
        mAlarmConfigCategoryTextView.setText(mAlarmConfiguration.getAlarmTriviaCategory());
        mAlarmConfigDifficultyTextView.setText(mAlarmConfiguration.getAlarmTriviaDifficulty());
        // apply() queues the preference write asynchronously. The values are written each time the
        // view is created, so they track the model as it stood at that moment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TimePickerFragment.ALARM_CONFIG_TIME_HOURS,
                mAlarmConfiguration.getAlarmTimeHours()); //Send time prefs to TimePickerFragment
        editor.putInt(TimePickerFragment.ALARM_CONFIG_TIME_MINUTES,
                mAlarmConfiguration.getAlarmTimeMinutes());
        editor.putBoolean(TimePickerFragment.ALARM_CONFIG_TIME_AM_PM,
                mAlarmConfiguration.getAlarmAmPm());
        // Category and difficulty go into preferences as the same comma-separated text the model
        // holds, for example "History, Science".
        editor.putString(ALARM_CONFIG_CATEGORY_SELECTION,
                mAlarmConfiguration.getAlarmTriviaCategory());
        editor.putString(ALARM_CONFIG_DIFFICULTY_SELECTION,
                mAlarmConfiguration.getAlarmTriviaDifficulty());
        editor.apply();


        mAlarmToneTypeTextView.setText(mAlarmConfiguration.getAlarmToneType());
        mAlarmToneTextView.setText(mAlarmConfiguration.getAlarmToneTitle());
        mAlarmVibrateEnableSwitch.setChecked(mAlarmConfiguration.getAlarmVibrationState());
        mAlarmTriviaEnableSwitch.setChecked(mAlarmConfiguration.getAlarmTriviaState());
        // Fades and locks the category and difficulty rows before the user touches anything, so
        // the rows' look matches the stored trivia state. The trivia switch listener repeats this
        // branch on every change.
        if (!mAlarmConfiguration.getAlarmTriviaState()) {
            disableTriviaSettings();
        } else {
            enableTriviaSettings();
        }
        // Each weekday button is styled from its own recurrence flag. The click listeners below
        // call the same formatter after each toggle, so the styling always mirrors the model.
        formatRecurrenceButton(mAlarmConfiguration.getSundayRecurrence(), mRecurrenceSunButton);
        formatRecurrenceButton(mAlarmConfiguration.getMondayRecurrence(), mRecurrenceMonButton);
        formatRecurrenceButton(mAlarmConfiguration.getTuesdayRecurrence(), mRecurrenceTueButton);
        formatRecurrenceButton(mAlarmConfiguration.getWednesdayRecurrence(), mRecurrenceWedButton);
        formatRecurrenceButton(mAlarmConfiguration.getThursdayRecurrence(), mRecurrenceThuButton);
        formatRecurrenceButton(mAlarmConfiguration.getFridayRecurrence(), mRecurrenceFriButton);
        formatRecurrenceButton(mAlarmConfiguration.getSaturdayRecurrence(), mRecurrenceSatButton);

        // No save happens on this path. The model's in-memory edits are left for whatever handles
        // the back press, which can check mDiscardPressed to tell a discard from an ordinary back.
        mAlarmConfigDiscardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: Cancel clicked...");
                mDiscardPressed = true;
                getActivity().onBackPressed();
            }
        });

        // The active state is set before saveAlarm, so the saved alarm is active even if it had
        // been switched off before editing. finishAfterTransition then closes the whole activity,
        // not just this fragment.
        mAlarmConfigSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration.setAlarmActiveState(true);
                mAlarmConfiguration.saveAlarm();
                getActivity().finishAfterTransition();
            }
        });


        mAlarmTimeDisplayRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker takes its starting time from this fragment's model, which it finds by
                // tag, and writes the chosen time back in onTimeSet.
                DialogFragment timePicker = new TimePickerFragment();
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });

        mAlarmToneTypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newInstance is called on a throwaway instance. It loads the tone type names, the
                // title and the model's current index into the dialog's static fields and returns
                // the fragment that is actually shown; the current index pre-checks the matching
                // row.
                DialogFragment selectToneTypeDialog = new SelectToneTypeDialogFragment().newInstance(
                        mAlarmConfiguration
                                .getAvailableAlarmToneTypes()
                                .toArray(new String[]{}), "Type of Alarm Tone:",
                        mAlarmConfiguration.getToneTypeIndex());
                selectToneTypeDialog.show(getFragmentManager(), "dialog_tone_type_picker");
            }
        });

        mAlarmToneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment selectToneDialog = new SelectRingtoneDialogFragment().newInstance(
                        mAlarmConfiguration.getAvailableRingTones(),
                        mAlarmConfiguration.getAvailableRingToneUris(), "Tone for Alarm:",
                        mAlarmConfiguration.getAlarmToneIndex(), getActivity());
                // While the ringtone dialog previews tones, the volume keys adjust the alarm
                // stream. The dialog hands control back to USE_DEFAULT_STREAM_TYPE when OK or
                // Cancel is pressed, or when it is dismissed without a button.
                getActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
                selectToneDialog.show(getFragmentManager(), "dialog_ringtone_picker");
            }
        });

        // The vibration flag is written straight into the model on each toggle. The view does not
        // read it back, because the switch itself already shows the new state.
        mAlarmVibrateEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAlarmConfiguration.setVibrationState(isChecked);
            }
        });

        // After writing the flag, the branch reads it back from the model, so the category and
        // difficulty rows follow whatever value the model actually holds.
        mAlarmTriviaEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAlarmConfiguration.setTriviaState(isChecked);
                if (!mAlarmConfiguration.getAlarmTriviaState()) {
                    disableTriviaSettings();
                } else {
                    enableTriviaSettings();
                }
            }
        });

        // Every weekday button follows the same pattern: invert the model's flag for that day,
        // then restyle the button from the model. Two taps return both the flag and the style to
        // where they started.
        mRecurrenceSunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration.setSundayRecurrence(!mAlarmConfiguration.getSundayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getSundayRecurrence(),
                        mRecurrenceSunButton);
            }
        });

        mRecurrenceMonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration.setMondayRecurrence(!mAlarmConfiguration.getMondayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getMondayRecurrence(),
                        mRecurrenceMonButton);
            }
        });

        mRecurrenceTueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration
                        .setTuesdayRecurrence(!mAlarmConfiguration.getTuesdayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getTuesdayRecurrence(),
                        mRecurrenceTueButton);
            }
        });

        mRecurrenceWedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration
                        .setWednesdayRecurrence(!mAlarmConfiguration.getWednesdayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getWednesdayRecurrence(),
                        mRecurrenceWedButton);
            }
        });

        mRecurrenceThuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration
                        .setThursdayRecurrence(!mAlarmConfiguration.getThursdayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getThursdayRecurrence(),
                        mRecurrenceThuButton);
            }
        });

        mRecurrenceFriButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration
                        .setFridayRecurrence(!mAlarmConfiguration.getFridayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getFridayRecurrence(),
                        mRecurrenceFriButton);
            }
        });

        mRecurrenceSatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmConfiguration
                        .setSaturdayRecurrence(!mAlarmConfiguration.getSaturdayRecurrence());
                formatRecurrenceButton(mAlarmConfiguration.getSaturdayRecurrence(),
                        mRecurrenceSatButton);
            }
        });

        // The category row opens a multi-select dialog. Its OK button calls
        // doSelectItemDialogPositiveClick, which may also prune the difficulty selection.
        mAlarmConfigCatRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });

        // The list of difficulties offered depends on the categories selected at the moment the
        // dialog is opened.
        mAlarmConfigDifRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDifficultyDialog();
            }
        });

        // Tapping anywhere on the row runs the same handler as tapping the text view itself, so
        // the dialog is built in one place only.
        mAlarmConfigToneTypeRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmToneTypeTextView.performClick();
            }
        });

        // Forwards the tap to the tone text view's listener, which builds the ringtone preview
        // dialog.
        mAlarmConfigToneRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarmToneTextView.performClick();
            }
        });

        // A new dialog and EditText are built on every tap, pre-filled with the model's current
        // label, so edits from a cancelled dialog never carry over.
        mAlarmConfigLabelRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.custom_alarm_label_dialog, null);

                AlertDialog.Builder customLabelDialogBuilder =
                        new AlertDialog.Builder(getActivity());
                customLabelDialogBuilder.setView(dialogLayout);
                mLabelDialogInput =
                        dialogLayout
                                .findViewById(R.id.alarm_config_edit_text_label_dialog);
                mLabelDialogInput.setText(mAlarmConfiguration.getAlarmLabel());
                customLabelDialogBuilder.setTitle("Give your alarm a name:");

                // The keyboard is requested whenever focus changes. SHOW_IMPLICIT asks for the
                // soft keyboard without forcing it if the user has a hardware keyboard.
                mLabelDialogInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mLabelDialogInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                // Writes the typed text to the model, then shows the model's label rather than the
                // raw input, so the text view always matches what the model holds.
                customLabelDialogBuilder.setPositiveButton("OK", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String label = mLabelDialogInput.getText().toString();
                        mAlarmConfiguration.setAlarmLabel(label);
                        mAlarmLabelTextView.setText(mAlarmConfiguration.getAlarmLabel());
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mLabelDialogInput.getWindowToken(), 0);
                    }
                });

                // Cancel only hides the keyboard, and the model keeps its previous label.
                customLabelDialogBuilder.setNegativeButton("Cancel", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mLabelDialogInput.getWindowToken(), 0);
                    }
                });

                // Dismissing with back or a tap outside the dialog triggers onCancel rather than
                // the negative button, so the keyboard has to be hidden here as well.
                customLabelDialogBuilder.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mLabelDialogInput.getWindowToken(), 0);
                    }
                });

                customLabelDialogBuilder.show();

                // After 100 ms the dialog window is on screen. Clearing and then requesting focus
                // forces a focus change on the EditText, which fires the listener above and raises
                // the keyboard.
                mLabelDialogInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLabelDialogInput.clearFocus();
                        mLabelDialogInput.requestFocus();
                    }
                }, 100);

                // On the Done action, setSelection with the selection end collapses any
                // highlighted range into a cursor at its end. Returning false leaves the default
                // Done handling, such as closing the keyboard, in place.
                mLabelDialogInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            //Intercepting cursor position
                            mLabelDialogInput.setSelection(mLabelDialogInput.getSelectionEnd());
                        }
                        return false;
                    }
                });
            }
        });

        Log.d(TAG, "onCreateView: left onCreateView timing activity launch");
        return rootView;
    }

    /**
     * Each weekday button gets a one-shot layout listener that sets its height to its measured
     * width, making it square; a 48 px wide button becomes 48 px tall. The width is only known
     * after layout, and setLayoutParams triggers another layout pass, so each listener removes
     * itself on its first run.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume: entered onResume timing activity launch");
        super.onResume();
        mRecurrenceSunButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceSunButton.getLayoutParams();
                params.height = mRecurrenceSunButton.getWidth();
                mRecurrenceSunButton.setLayoutParams(params);
                mRecurrenceSunButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceMonButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceMonButton.getLayoutParams();
                params.height = mRecurrenceMonButton.getWidth();
                mRecurrenceMonButton.setLayoutParams(params);
                mRecurrenceMonButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceTueButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceTueButton.getLayoutParams();
                params.height = mRecurrenceTueButton.getWidth();
                mRecurrenceTueButton.setLayoutParams(params);
                mRecurrenceTueButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceWedButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceWedButton.getLayoutParams();
                params.height = mRecurrenceWedButton.getWidth();
                mRecurrenceWedButton.setLayoutParams(params);
                mRecurrenceWedButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceThuButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceThuButton.getLayoutParams();
                params.height = mRecurrenceThuButton.getWidth();
                mRecurrenceThuButton.setLayoutParams(params);
                mRecurrenceThuButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceFriButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceFriButton.getLayoutParams();
                params.height = mRecurrenceFriButton.getWidth();
                mRecurrenceFriButton.setLayoutParams(params);
                mRecurrenceFriButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mRecurrenceSatButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mRecurrenceSatButton.getLayoutParams();
                params.height = mRecurrenceSatButton.getWidth();
                mRecurrenceSatButton.setLayoutParams(params);
                mRecurrenceSatButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        Log.d(TAG, "onResume: left onResume timing activity launch");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The Uri stored under ALARM_CONFIG_URI selects the constructor. With a Uri, the existing
     * alarm is loaded into the model; without one, a new alarm object is built from the activity
     * alone. This must finish before onCreateView, which reads the model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: entered onCreate timing activity launch");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mAlarmUri = args.getParcelable(ALARM_CONFIG_URI);

        if (mAlarmUri != null) {
            mAlarmConfiguration = new AlarmConfigurationObject(mAlarmUri, getActivity());
        } else {
            mAlarmConfiguration = new AlarmConfigurationObject(getActivity());
        }

        Log.d(TAG, "onCreate: left onCreate timing activity launch");
    }

    /**
     * Both tests must hold: the save count must be a multiple of SAVE_ALARM_AD_FREQ, and more than
     * a minute must have passed since the last recorded ad. For example, a count of 4 with the
     * last ad 90000 ms ago gives 4 % 2 == 0 and 90000 > 60000, so the result is true; a count of 3
     * gives false. Missing preferences default to 0, so a fresh install returns true.
     */
    public boolean weShouldShowAnAd() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastAdShown =
                prefs.getLong(AlarmConfigurationFragment.TIME_LAST_SAVE_ALARM_AD_SHOWN, 0L);
        return (prefs.getLong(NUMBER_ALARMS_SAVED, 0L) % SAVE_ALARM_AD_FREQ == 0) &&
                (currentTime - lastAdShown > SAVE_ALARM_AD_MIN_INTERVAL);
    }

    /**
     * Reads, adds one and writes back without locking, so it assumes calls don't overlap. At
     * Long.MAX_VALUE the counter restarts at 0 instead of wrapping to a negative number.
     */
    public void incrementAlarmSavedCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        long originalCount = prefs.getLong(NUMBER_ALARMS_SAVED, 0L);
        long updatedCount = (originalCount != Long.MAX_VALUE) ? originalCount + 1 : 0L;
        editor.putLong(NUMBER_ALARMS_SAVED, updatedCount);
        editor.apply();
    }

    /**
     * Stores the current time in milliseconds. This restarts the one-minute window that
     * weShouldShowAnAd checks.
     */
    public void updateAdShownTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        Calendar now = Calendar.getInstance();
        editor.putLong(TIME_LAST_SAVE_ALARM_AD_SHOWN, now.getTimeInMillis());
        editor.apply();
    }

    /**
     * Clears the discard flag each time the fragment becomes visible, so a discard from an earlier
     * visit is not mistaken for a new one.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart: entered onStart timing activity launch");
        mDiscardPressed = false;
        Log.d(TAG, "onStart: left onStart timing activity launch");
        super.onStart();
    }

    private void requestNewInterstitial() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated: entered onActivityCreated timing activity launch");
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: left onActivityCreated timing activity launch");
    }

    /**
     * Reads the cursor's current row by the COL_ indices, so the cursor must use the
     * ALARM_CONFIG_COLUMNS projection and already be positioned on a row. The _id column is never
     * copied, so inserting the result creates a separate alarm. A null cursor yields an empty
     * ContentValues. The two flags decide whether the added-on time and the active and draft
     * states come along.
     */
    public static ContentValues copyAlarm
            (Cursor cursor, boolean includeAddedOn, boolean includeActiveState) {
        ContentValues contentValues = new ContentValues();
        if (cursor != null) {
            contentValues.put("label",
                    cursor.getString(COL_ALARM_LABEL));
            contentValues.put("time_hours",
                    cursor.getInt(COL_ALARM_TIME_HOURS));
            contentValues.put("time_minutes",
                    cursor.getInt(COL_ALARM_TIME_MINUTES));
            // Integer columns that act as flags become Booleans through > 0, so a stored 1, or any
            // other positive value, becomes true and 0 becomes false.
            contentValues.put("time_am_pm",
                    cursor.getInt(COL_ALARM_TIME_AM_PM) > 0);
            contentValues.put("recurrence_state",
                    cursor.getInt(COL_ALARM_RECURRENCE_STATE) > 0);
            contentValues.put("recurrence_sunday",
                    cursor.getInt(COL_ALARM_RECURRENCE_SUNDAY) > 0);
            contentValues.put("recurrence_monday",
                    cursor.getInt(COL_ALARM_RECURRENCE_MONDAY) > 0);
            contentValues.put("recurrence_tuesday",
                    cursor.getInt(COL_ALARM_RECURRENCE_TUESDAY) > 0);
            contentValues.put("recurrence_wednesday",
                    cursor.getInt(COL_ALARM_RECURRENCE_WEDNESDAY) > 0);
            contentValues.put("recurrence_thursday",
                    cursor.getInt(COL_ALARM_RECURRENCE_THURSDAY) > 0);
            contentValues.put("recurrence_friday",
                    cursor.getInt(COL_ALARM_RECURRENCE_FRIDAY) > 0);
            contentValues.put("recurrence_saturday",
                    cursor.getInt(COL_ALARM_RECURRENCE_SATURDAY) > 0);
            contentValues.put("alarm_tone",
                    cursor.getString(COL_ALARM_TONE));
            contentValues.put("vibration_state",
                    cursor.getInt(COL_ALARM_VIBRATION_STATE) > 0);
            contentValues.put("trivia_category",
                    cursor.getString(COL_ALARM_TRIVIA_CATEGORY));
            contentValues.put("trivia_difficulty",
                    cursor.getString(COL_ALARM_TRIVIA_DIFFICULTY));
            contentValues.put("trivia_ids",
                    cursor.getString(COL_ALARM_TRIVIA_IDS));
            contentValues.put("trivia_idx",
                    cursor.getInt(COL_ALARM_TRIVIA_IDX));
            contentValues.put("trivia_uri",
                    cursor.getString(COL_ALARM_TRIVIA_URI));
            // Added-on is copied as a string only when asked for; otherwise that column is simply
            // left out of the values.
            if (includeAddedOn) {
                contentValues.put("alarm_added_on",
                        cursor.getString(COL_ALARM_ADDED_ON));
            }
            // The active and draft states travel together, each turned into a Boolean the same way
            // as the other flags.
            if (includeActiveState) {
                contentValues.put("active_state",
                        cursor.getInt(COL_ALARM_ACTIVE_STATE) > 0);
                contentValues.put("alarm_draft_state",
                        cursor.getInt(COL_ALARM_DRAFT_STATE) > 0);
            }
            // Unlike the other flags, these two are read and stored as strings, so their stored
            // form passes through unchanged.
            contentValues.put("alarm_flagged_for_deletion",
                    cursor.getString(COL_ALARM_FLAGGED_FOR_DELETION));
            contentValues.put("alarm_trivia_state",
                    cursor.getString(COL_ALARM_TRIVIA_STATE));
        }
        return contentValues;
    }

    /**
     * Disables the category and difficulty rows and fades their text. The selections stay in the
     * model, so turning trivia back on shows them unchanged.
     */
    private void disableTriviaSettings() {
        mAlarmConfigCatRoot.setEnabled(false);
        mAlarmConfigDifRoot.setEnabled(false);
        mAlarmConfigCategoryTitleTextView.setTextColor(getResources().getColor(R.color.fadedText));
        mAlarmConfigCategoryTextView.setTextColor(getResources().getColor(R.color.fadedText));
        mAlarmConfigDifficultyTitleTextView
                .setTextColor(getResources().getColor(R.color.fadedText));
        mAlarmConfigDifficultyTextView.setTextColor(getResources().getColor(R.color.fadedText));
    }

    /**
     * The reverse of disableTriviaSettings: titles go back to black and values to the active
     * colour, and both rows accept taps again.
     */
    private void enableTriviaSettings() {
        mAlarmConfigCatRoot.setEnabled(true);
        mAlarmConfigDifRoot.setEnabled(true);
        mAlarmConfigCategoryTitleTextView.setTextColor(getResources().getColor(R.color.black));
        mAlarmConfigCategoryTextView.setTextColor(getResources().getColor(R.color.activeText));
        mAlarmConfigDifficultyTitleTextView.setTextColor(getResources().getColor(R.color.black));
        mAlarmConfigDifficultyTextView.setTextColor(getResources().getColor(R.color.activeText));
    }

    /**
     * The split regex absorbs spaces around commas, so "History , Science" becomes ["History",
     * "Science"]. The category list comes from the preference set, is sorted alphabetically and
     * gets "Random" at index 0. If the preference is missing, only "Random" is offered. Stored
     * names not in the offered list simply end up unchecked.
     */
    private void showCategoryDialog() {
        List<String> selectedCategories = Arrays.asList(
                mAlarmConfiguration.getAlarmTriviaCategory().split("\\s*,\\s*"));
        Set<String> availableCategories = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getStringSet("com.alvodex.wakeuptrivia.utility.available_categories",
                        new HashSet<String>());
        List<String> categories = new ArrayList<>(availableCategories);
        Collections.sort(categories);
        categories.add(0, "Random");
        new SelectItemsDialogFragment()
                .newInstance(categories.toArray(new String[0]), selectedCategories,
                        CATEGORY_DIALOG_TYPE, "Trivia Categories for Alarm:")
                .show(getFragmentManager(), "dialog_cat");
    }

    /**
     * Offers only the difficulties that Utility reports for the current categories, so difficulty
     * choices are limited by whatever categories are selected at that moment.
     */
    private void showDifficultyDialog() {
        List<String> selectedDifficulties = Arrays.asList(
                mAlarmConfiguration.getAlarmTriviaDifficulty().split("\\s*,\\s*"));
        List<String> availableDifficulties = Utility.getAvailableDifficultiesWithCategory(
                getActivity(), mAlarmConfiguration.getAlarmTriviaCategory());
        new SelectItemsDialogFragment()
                .newInstance(availableDifficulties.toArray(new String[0]), selectedDifficulties,
                        DIFFICULTY_DIALOG_TYPE, "Question Difficulty for Alarm:")
                .show(getFragmentManager(), "dialog_dif");
    }

    /**
     * Called by the multi-select dialog's OK button with its sorted selection. The item type
     * decides whether categories or difficulties change, and the context comes from the dialog
     * because that is what Utility needs for its lookups.
     */
    private void doSelectItemDialogPositiveClick(ArrayList<String> selectedItems, String itemType,
                                                 Context context) {
        if (itemType.equals(CATEGORY_DIALOG_TYPE)) {
            // Joined with ", " so that the split regex used elsewhere turns it back into the same
            // list.
            mAlarmConfiguration.setTriviaCategory(TextUtils.join(", ", selectedItems));
            mAlarmConfigCategoryTextView.setText(mAlarmConfiguration.getAlarmTriviaCategory());
            List<String> availableDifficulties = Utility.getAvailableDifficultiesWithCategory(
                    context, mAlarmConfiguration.getAlarmTriviaCategory());
            // A new category set can rule out difficulties that were chosen before. For example,
            // "Easy, Hard" checked against offered [Easy, Medium] keeps "Easy" and marks a
            // removal. If every difficulty is dropped, "Random" is stored instead. When nothing is
            // removed, the difficulty is left untouched.
            List<String> currentDifficulties = new ArrayList<>(Arrays.asList(
                    mAlarmConfiguration.getAlarmTriviaDifficulty().split("\\s*,\\s*")));
            List<String> validDifficulties = new ArrayList<>();
            boolean difficultyRemoved = false;
            // Drop difficulties that the new category selection doesn't offer
            for (String difficulty : currentDifficulties) {
                if (availableDifficulties.contains(difficulty)) {
                    validDifficulties.add(difficulty);
                } else {
                    difficultyRemoved = true;
                }
            }
            if (difficultyRemoved) {
                if (validDifficulties.isEmpty()) {
                    validDifficulties.add(0, "Random");
                }
                mAlarmConfiguration.setTriviaDifficulty(TextUtils.join(", ", validDifficulties));
                mAlarmConfigDifficultyTextView.setText(mAlarmConfiguration.getAlarmTriviaDifficulty());
            }
        } else if (itemType.equals(DIFFICULTY_DIALOG_TYPE)) {
            // The string is rebuilt in a fixed order, Random then Easy, Medium and Hard, whatever
            // order the items were ticked in. For example, selected [Hard, Easy] becomes "Easy,
            // Hard". The hasPrevious flag puts ", " only between two real entries.
            String difficulty = selectedItems.contains("Random") ? "Random" : "";
            boolean hasPrevious = false;
            if (selectedItems.contains("Easy")) {
                difficulty = difficulty.concat("Easy");
                hasPrevious = true;
            }
            if (selectedItems.contains("Medium")) {
                if (hasPrevious) {
                    difficulty = difficulty + ", ";
                }
                difficulty = difficulty + "Medium";
                hasPrevious = true;
            }
            if (selectedItems.contains("Hard")) {
                if (hasPrevious) {
                    difficulty = difficulty + ", ";
                }
                difficulty = difficulty + "Hard";
            }
            mAlarmConfiguration.setTriviaDifficulty(difficulty);
            mAlarmConfigDifficultyTextView.setText(mAlarmConfiguration.getAlarmTriviaDifficulty());
            // When Utility reports too few questions for the chosen mix, the result is only
            // logged. The new difficulty stays in the model and on screen.
            if (!Utility.validateCategorySelection(context,
                    mAlarmConfiguration.getAlarmTriviaCategory(),
                    mAlarmConfiguration.getAlarmTriviaDifficulty())) {
                Log.e(TAG, "Not enough trivia questions after a change to the difficulty selection");
            }
        }
    }

    private void doSelectItemDialogNegativeClick(String itemType) {
        if (!itemType.equals(CATEGORY_DIALOG_TYPE)) {
            itemType.equals(DIFFICULTY_DIALOG_TYPE);
        }
    }

    /**
     * Both the selected state and the typeface are set on every call, so a later call with the
     * opposite flag fully undoes an earlier one.
     */
    private void formatRecurrenceButton(boolean isRecurring, Button button) {
        if (isRecurring) {
            button.setSelected(true);
            button.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            button.setSelected(false);
            button.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Converts between the model's 12-hour hour plus AM/PM flag and the 24-hour values that
     * TimePickerDialog uses. Both callbacks find the configuration fragment by its tag, so they
     * need it attached under that tag.
     */
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        /**
         * Preference keys that the configuration fragment fills with the model's hour, minute and
         * flag each time its view is created.
         */
        public static final String ALARM_CONFIG_TIME_HOURS =
                "alvodex.wakeuptrivia.TimePickerFragment." +
                "alarm_config_time_hours";
        public static final String ALARM_CONFIG_TIME_MINUTES =
                "alvodex.wakeuptrivia.TimePickerFragment." +
                "alarm_config_time_minutes";
        public static final String ALARM_CONFIG_TIME_AM_PM =
                "alvodex.wakeuptrivia.TimePickerFragment." +
                "alarm_config_time_am_pm";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment) getFragmentManager()
                    .findFragmentByTag("alvodex.wakeuptrivia.config_frag_tag");

            int hours24 = fragment.mAlarmConfiguration.getAlarmTimeHours();
            int minutes = fragment.mAlarmConfiguration.getAlarmTimeMinutes();

            // The model keeps hours from 0 to 11 and a flag for the afternoon. A stored 7 with the
            // flag set becomes 19 for the picker, and a stored 0 without the flag stays 0, which
            // is midnight.
            if (fragment.mAlarmConfiguration.getAlarmAmPm()) {
                hours24 += 12;
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(),
                    Utility.getTimePickerTheme(getActivity()), this,
                    hours24, minutes, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hours24, int minutes) {
            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment) getFragmentManager()
                    .findFragmentByTag("alvodex.wakeuptrivia.config_frag_tag");
            boolean amPm = false;
            if (hours24 >= 12) {
                amPm = true;
                hours24 -= 12;
            }
            fragment.mAlarmConfiguration.setAlarmTimeHours(hours24);
            fragment.mAlarmConfiguration.setAlarmTimeMinutes(minutes);
            fragment.mAlarmConfiguration.setAlarmAmPm(amPm);

            fragment.mAlarmTimeTextView
                    .setText(Utility.getDisplayableTime(hours24, minutes, amPm, getActivity()));
        }
    }


    /**
     * A multi-select dialog whose items, checked states, title and type live in static fields.
     * newInstance fills them and onCreateDialog reads them, so the dialog shows whatever the
     * latest newInstance call stored. "Random" is kept exclusive by the click listener below.
     */
    public static class SelectItemsDialogFragment extends DialogFragment {

        private static String[] mAvailableItems;

        private static ArrayList<String> mSelectedItems;
        private static boolean[] mSelectedItemsBool;
        private static String mDialogTitle;

        private static String mItemType;

        /**
         * Builds a checked array parallel to the items and a list of the checked names. For
         * example, items [Random, Art, History] with selected [History] give [false, false, true]
         * and [History]. Selected names not present among the items are ignored.
         */
        public SelectItemsDialogFragment newInstance(String[] items,
                                                     List<String> selectedItems,
                                                     String itemType, String dialogTitle) {
            SelectItemsDialogFragment fragment = new SelectItemsDialogFragment();
            mAvailableItems = items;
            mSelectedItems = new ArrayList<>();
            mSelectedItemsBool = new boolean[mAvailableItems.length];
            for (int i = 0; i < mAvailableItems.length; i++) {
                if (selectedItems.contains(mAvailableItems[i])) {
                    mSelectedItemsBool[i] = true;
                    mSelectedItems.add(mAvailableItems[i]);
                }
            }
            mDialogTitle = dialogTitle;
            mItemType = itemType;
            // Kept with the dialog too, for a process that is restarted while it is open
            Bundle arguments = new Bundle();
            arguments.putStringArray("items", mAvailableItems);
            arguments.putStringArrayList("selected", mSelectedItems);
            arguments.putBooleanArray("checked", mSelectedItemsBool);
            arguments.putString("title", mDialogTitle);
            arguments.putString("type", mItemType);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A restarted process restores the dialog with the static fields empty
            if (mAvailableItems == null) {
                mAvailableItems = getArguments().getStringArray("items");
                mSelectedItems = getArguments().getStringArrayList("selected");
                mSelectedItemsBool = getArguments().getBooleanArray("checked");
                mDialogTitle = getArguments().getString("title");
                mItemType = getArguments().getString("type");
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String positiveButtonText = "Ok";
            final String negativeButtonText = "Cancel";

            // The same boolean array is passed to setMultiChoiceItems and changed by the click
            // listener, so the array, the list of names and the list view stay in step.
            builder.setTitle(mDialogTitle)
                    .setMultiChoiceItems(mAvailableItems, mSelectedItemsBool,
                            new SelectItemMultiChoiceClickListener())
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Sorted alphabetically before the selection is handed back, so the
                            // joined category string does not depend on the order the boxes were
                            // ticked.
                            Collections.sort(mSelectedItems);
                            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment)
                                    getFragmentManager().findFragmentByTag(
                                            "alvodex.wakeuptrivia.config_frag_tag");
                            fragment.doSelectItemDialogPositiveClick(mSelectedItems,
                                    mItemType, getActivity());
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            AlarmConfigurationFragment fragment =
                                    (AlarmConfigurationFragment) getFragmentManager()
                                            .findFragmentByTag("alvodex.wakeuptrivia." +
                                                               "config_frag_tag");
                            fragment.doSelectItemDialogNegativeClick(mItemType);
                        }
                    });

            return builder.create();
        }

        /**
         * Keeps "Random" exclusive. Checking it clears every other item; checking any other item
         * clears it; unchecking the last remaining item re-checks it. So with [Random, Art,
         * History], ticking Art while Random is checked leaves [Art], and then unticking Art
         * leaves [Random].
         */
        private static class SelectItemMultiChoiceClickListener implements DialogInterface
                .OnMultiChoiceClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    // Walks every item and unchecks those currently selected, updating the name
                    // list, the boolean array and the list view together.
                    if ((mAvailableItems[which]).equals("Random")) {
                        for (int i = 0; i < mAvailableItems.length; i++) {
                            if (mSelectedItems.contains(mAvailableItems[i])) {
                                mSelectedItems.remove(mAvailableItems[i]);
                                mSelectedItemsBool[i] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                            }
                        }
                    } else {
                        // Only the "Random" entry, and only if it is currently selected, is
                        // cleared before the clicked item is added.
                        for (int i = 0; i < mAvailableItems.length; i++) {
                            if ((mAvailableItems[i]).equals("Random") &&
                                    (mSelectedItems.contains(mAvailableItems[i]))) {
                                mSelectedItems.remove(mAvailableItems[i]);
                                mSelectedItemsBool[i] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                            }
                        }
                    }
                    // Runs for both branches above, after the clearing. The clicked item is
                    // recorded in all three places at once.
                    mSelectedItems.add(mAvailableItems[which]);
                    mSelectedItemsBool[which] = true;
                    ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                } else if (mSelectedItems.contains(mAvailableItems[which])) {
                    mSelectedItems.remove(mAvailableItems[which]);

                    // An empty selection is never left behind; "Random" is checked again in its
                    // place.
                    if (mSelectedItems.isEmpty()) {
                        for (int i = 0; i < mAvailableItems.length; i++) {
                            if ((mAvailableItems[i]).equals("Random")) {
                                mSelectedItemsBool[i] = true;
                                mSelectedItems.add(mAvailableItems[i]);
                                ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                            }
                        }
                    }
                }
            }
        }


    }

    /**
     * A single-choice dialog for the tone type that applies every tap to the model and the text
     * view straight away. OK keeps the latest choice, and Cancel writes back the index the dialog
     * opened with.
     */
    public static class SelectToneTypeDialogFragment extends DialogFragment {

        private static String[] mAvailableItems;
        /**
         * Set once by newInstance to the index at opening. Only Cancel reads it, to restore the
         * original choice.
         */
        private static int mOriginalItemIdx;
        /**
         * Starts at the model's index and moves with every tap. The radio button checked when the
         * dialog is built follows it.
         */
        private static int mSelectedItemIdx;
        private static String mDialogTitle;

        public SelectToneTypeDialogFragment newInstance(String[] items, String dialogTitle,
                                                        int initItem) {
            SelectToneTypeDialogFragment fragment = new SelectToneTypeDialogFragment();
            mAvailableItems = items;
            mDialogTitle = dialogTitle;
            mSelectedItemIdx = initItem;
            mOriginalItemIdx = initItem;
            // Kept with the dialog too, for a process that is restarted while it is open
            Bundle arguments = new Bundle();
            arguments.putStringArray("items", items);
            arguments.putString("title", dialogTitle);
            arguments.putInt("initItem", initItem);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A restarted process restores the dialog with the static fields empty
            if (mAvailableItems == null) {
                mAvailableItems = getArguments().getStringArray("items");
                mDialogTitle = getArguments().getString("title");
                mSelectedItemIdx = mOriginalItemIdx = getArguments().getInt("initItem");
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String positiveButtonText = "Ok";
            final String negativeButtonText = "Cancel";

            builder.setTitle(mDialogTitle)
                    .setSingleChoiceItems(mAvailableItems, mSelectedItemIdx,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mSelectedItemIdx = which;
                                    updateSetting(dialog, which);
                                }
                            })
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Applies the final choice once more, then refreshes the tone title
                            // view from the model, since the title shown there is read from the
                            // model after the type has been set.
                            updateSetting(dialog, mSelectedItemIdx);
                            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment)
                                    getFragmentManager()
                                            .findFragmentByTag("alvodex." +
                                                    "wakeuptrivia.config_frag_tag");
                            fragment.mAlarmToneTextView.setText(
                                    fragment.mAlarmConfiguration.getAlarmToneTitle());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Rolls back any choices applied while tapping, because taps had
                            // already changed the model and the text view.
                            updateSetting(dialog, mOriginalItemIdx);
                            dialog.dismiss();
                        }
                    });

            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or a tap outside rolls back like Cancel.
            updateSetting(dialog, mOriginalItemIdx);
            super.onCancel(dialog);
        }

        /**
         * Writes the tone type name, not its index, to the model, and shows the same name in the
         * configuration fragment's text view.
         */
        private void updateSetting(DialogInterface dialog, int which) {
            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment) getFragmentManager()
                    .findFragmentByTag("alvodex.wakeuptrivia.config_frag_tag");
            fragment.mAlarmConfiguration.setAlarmToneType(mAvailableItems[which]);
            fragment.mAlarmToneTypeTextView.setText(mAvailableItems[which]);
        }

    }

    /**
     * A single-choice dialog that plays each tapped tone on the alarm stream through one shared
     * MediaPlayer. OK stores the chosen Uri in the model and Cancel leaves the model alone. The
     * player is released on either button, or in onDismiss when neither button was used.
     */
    public static class SelectRingtoneDialogFragment extends DialogFragment {

        private static Uri[] mAvailableTonesUris;
        private static String[] mAvailableTonesTitles;
        private static int mSelectedItemIdx;
        private static String mDialogTitle;
        /**
         * Created anew in each newInstance call, because every earlier dialog ends by releasing
         * its player.
         */
        private static MediaPlayer mMediaPlayer;
        private static RingtoneManager mRingtoneManager;
        private Context mContext;
        /**
         * Set by OK and Cancel after they have already released the player. onDismiss and onPause
         * check it because calling isPlaying on a released MediaPlayer throws
         * IllegalStateException.
         */
        private boolean mUserClickedButton;
        /**
         * Set in onDismiss so that a later onPause does not reset a player that onDismiss has
         * already released.
         */
        private boolean mDialogDismissed;


        public SelectRingtoneDialogFragment newInstance(String[] titles, Uri[] uris,
                                                        String dialogTitle, int initItem,
                                                        Context context) {
            mContext = context;
            SelectRingtoneDialogFragment fragment = new SelectRingtoneDialogFragment();
            mMediaPlayer = new MediaPlayer();
            mRingtoneManager = new RingtoneManager(mContext);
            // TYPE_ALARM limits this RingtoneManager to alarm sounds.
            mRingtoneManager.setType(RingtoneManager.TYPE_ALARM);
            mAvailableTonesUris = uris;
            mAvailableTonesTitles = titles;
            mDialogTitle = dialogTitle;
            // The initial index pre-checks the model's current tone. It is also the Uri that OK
            // stores if no other row is tapped.
            mSelectedItemIdx = initItem;
            // Kept with the dialog too, for a process that is restarted while it is open
            Bundle arguments = new Bundle();
            arguments.putStringArray("titles", titles);
            arguments.putParcelableArray("uris", uris);
            arguments.putString("title", dialogTitle);
            arguments.putInt("initItem", initItem);
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         * Handles dismissal by back or by tapping outside, where no button ran. In that case it
         * stops and releases the player and gives the volume keys back to the default stream. It
         * checks getActivity() because the dialog may already be detached at this point.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Log.d(TAG, "onDismiss: called dialog on dismiss");
            mDialogDismissed = true;
            if (!mUserClickedButton) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    mMediaPlayer.release();
                }
                if (getActivity() != null) {
                    getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                }
            }
        }

        /**
         * Leaving the screen while the dialog is open stops the preview. reset rather than release
         * keeps the player usable, so a tap after returning can load a new source.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (!mUserClickedButton) {
                if (!mDialogDismissed) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                        }
                        mMediaPlayer.reset();
                    }
                }
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // A restarted process restores the dialog with the static fields empty
            if (mAvailableTonesUris == null) {
                Parcelable[] uris = getArguments().getParcelableArray("uris");
                mAvailableTonesUris = Arrays.copyOf(uris, uris.length, Uri[].class);
                mAvailableTonesTitles = getArguments().getStringArray("titles");
                mDialogTitle = getArguments().getString("title");
                mSelectedItemIdx = getArguments().getInt("initItem");
                mMediaPlayer = new MediaPlayer();
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final String positiveButtonText = "Ok";
            final String negativeButtonText = "Cancel";

            builder.setTitle(mDialogTitle)
                    .setSingleChoiceItems(mAvailableTonesTitles, mSelectedItemIdx,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // setDataSource is only allowed on an idle MediaPlayer, so
                                    // reset comes first, even when a tone is still playing.
                                    // prepare is synchronous, so playback starts as soon as this
                                    // handler returns.
                                    mSelectedItemIdx = which;
                                    mMediaPlayer.reset();
                                    try {
                                        Log.d(TAG, "Alarm tone URI: " +
                                                String.valueOf(mAvailableTonesUris[which]));
                                        mMediaPlayer
                                                .setDataSource(getActivity(),
                                                        mAvailableTonesUris[which]);
                                        mMediaPlayer
                                                .setAudioStreamType(AudioManager.STREAM_ALARM);
                                        mMediaPlayer.prepare();
                                        mMediaPlayer.start();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mMediaPlayer.reset();
                                        Log.e(TAG, "IOException when trying to play alarm tone");
                                    }
                                }
                            })
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.stop();
                                }
                                mMediaPlayer.release();
                            }
                            mUserClickedButton = true;
                            // Uses the last tapped index, or the initial index if nothing was
                            // tapped, to pick the Uri stored in the model. The title view is then
                            // refreshed from the model.
                            Uri tempUri = mAvailableTonesUris[mSelectedItemIdx];
                            AlarmConfigurationFragment fragment = (AlarmConfigurationFragment)
                                    getFragmentManager()
                                            .findFragmentByTag("alvodex." +
                                                    "wakeuptrivia.config_frag_tag");
                            fragment.mAlarmConfiguration.setAlarmToneUri(tempUri);
                            fragment.mAlarmToneTextView
                                    .setText(fragment.mAlarmConfiguration.getAlarmToneTitle());
                            getActivity()
                                    .setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stops the preview without touching the model, so the alarm keeps its
                            // previous tone.
                            if (mMediaPlayer != null) {
                                if (mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.stop();
                                }
                                mMediaPlayer.release();
                            }
                            mUserClickedButton = true;
                            getActivity()
                                    .setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                        }
                    });

            return builder.create();
        }

    }
}
