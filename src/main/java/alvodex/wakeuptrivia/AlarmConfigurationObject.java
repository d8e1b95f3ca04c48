/*
 * Holds the editable settings of one alarm, either loaded from the alarms content provider row
 * named by a URI or filled with defaults for a new alarm, and writes them back when saved. Each
 * setter stores the new value and sets a matching changed flag by comparing it with a snapshot
 * taken at construction, and isEdited combines those flags. Tone handling ties together the tone
 * type, a RingtoneManager set to that type, and a background task that lists that type's tones,
 * finds the current tone's position and falls back to a default tone when needed. saveAlarm
 * inserts or updates the row, refreshes the stored trivia ids in the background when needed,
 * cancels any pending alarm and pre-notification for an existing alarm, and schedules the alarm
 * again when it is active.
 */
package alvodex.wakeuptrivia;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract.AlarmsEntry;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract.AlarmsEntry.AlarmToneType;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract.TriviaEntry;

/**
 * This object stores and manages all values that the user can configure/edit for an Alarm. It allows for easy access
 * to those values over different methods, and will ensure that any configuration changes made by the user will be
 * saved if the user decides so.
 *
 * We also save a set of "original" variables for the alarm parameters, such that after changing values we can
 * determine whether a change was actually made.
 */
@SuppressWarnings ("FieldCanBeLocal")
public class AlarmConfigurationObject {

    // Log tag, also handed to Utility.updateTriviaIds by the trivia id task.
    private static final String TAG = "AlarmConfigurationObject";
    // Each COL_ constant is the position of its column in ALARM_CONFIG_COLUMNS, which is the
    // projection used for every query here, so the two must change together. For example, index 0
    // reads "recurrence_saturday" and index 17 reads "_id".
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
    private static final int COL_ALARM_TONE_TYPE = 25;
    // Projection order for the alarm queries; the cursor columns come back in this order, which is
    // what the COL_ indexes rely on.
    private static final String [] ALARM_CONFIG_COLUMNS = { "recurrence_saturday",
            "recurrence_friday", "recurrence_thursday",
            "recurrence_tuesday", "recurrence_wednesday",
            "label", "recurrence_monday",
            "recurrence_state", "recurrence_sunday",
            "time_hours", "time_minutes",
            "time_am_pm", "trivia_category",
            "trivia_difficulty", "vibration_state",
            "alarm_tone", "trivia_uri",
            "_id", "trivia_ids", "trivia_idx",
            "alarm_added_on", "alarm_flagged_for_deletion",
            "alarm_trivia_state", "active_state",
            "alarm_draft_state", "alarm_tone_type"
    };
    // Used for the content resolver, string resources, ringtone lookups and system services in all
    // methods and in both background tasks.
    private Context mContext;
    // Row URI of the alarm; it is null for a new alarm until saveAlarm inserts the row and stores
    // the URI the provider returns.
    private Uri mAlarmUri;
    // Passed to Utility.scheduleAlarm on save; once saveAlarmWithoutToast clears it, it stays
    // false for every later save of this object.
    private boolean mDisplayToast = true;
    // True only for an object built by the defaults constructor and not yet saved; it selects
    // insert over update in saveAlarm.
    private boolean mNewAlarm;

    // Titles of the tones of the current type, index-aligned with mAvailableRingtoneUris; both
    // stay null until DefineRingTonesTask has finished at least once.
    private String[] mAvailableRingTones;
    // Tone URIs of the current type in RingtoneManager cursor order, rebuilt by
    // DefineRingTonesTask each time the tone or tone type is set.
    private Uri[] mAvailableRingtoneUris;
    // Readable tone type labels filled by getAvailableAlarmToneTypes; getToneTypeIndex searches
    // this list, so that method must have run first.
    private List<String> mAvailableAlarmToneTypes;

    // Used along with mAvailableRingtoneUris as an index to the current ringtone, such that we don't need to
    // do a linear search every time to find it. Whenever we change mAvailableRingtoneUris, we should
    // also change mAlarmToneIndex.
    private int mAlarmToneIndex;

    // Each changed flag is true while its field differs from the matching original value. It is
    // recomputed on every setter call against the snapshot, not against the previous value, so
    // setting a field back to its original clears the flag.
    private boolean mRecurrenceStateChanged;
    private boolean mRecurrenceSundayChanged;
    private boolean mRecurrenceMondayChanged;
    private boolean mRecurrenceTuesdayChanged;
    private boolean mRecurrenceWednesdayChanged;
    private boolean mRecurrenceThursdayChanged;
    private boolean mRecurrenceFridayChanged;
    private boolean mRecurrenceSaturdayChanged;
    private boolean mAlarmLabelChanged;
    private boolean mTimeHoursChanged;
    private boolean mTimeMinutesChanged;
    private boolean mAmPmChanged;
    private boolean mTriviaCategoryChanged;
    private boolean mTriviaDifficultyChanged;
    private boolean mVibrationStateChanged;
    private boolean mTriviaStateChanged;
    private boolean mAlarmToneUriChanged;
    private boolean mAlarmToneTitleChanged;
    private boolean mAlarmToneTypeChanged;
    private boolean mAlarmTriviaUriChanged;
    private boolean mAlarmTriviaIdsChanged;
    private boolean mAlarmTriviaIdxChanged;
    private boolean mAlarmAddedOnChanged;
    private boolean mAlarmFlaggedForDeletionChanged;
    private boolean mAlarmActiveStateChanged;

    // Current working values that the setters change and getContentValues writes out.
    private boolean mRecurrenceState;
    private boolean mRecurrenceSunday;
    private boolean mRecurrenceMonday;
    private boolean mRecurrenceTuesday;
    private boolean mRecurrenceWednesday;
    private boolean mRecurrenceThursday;
    private boolean mRecurrenceFriday;
    private boolean mRecurrenceSaturday;
    private String mAlarmLabel;
    private int mTimeHours;
    private int mTimeMinutes;
    private boolean mAmPm;
    private String mTriviaCategory;
    private String mTriviaDifficulty;
    private boolean mVibrationState;
    private Uri mAlarmToneUri;
    private String mAlarmToneTitle;
    // Readable label matching mAlarmToneType, taken from string resources in setAlarmToneType;
    // getAlarmToneType returns this label, not the enum.
    private String mReadableToneType;
    private AlarmToneType mAlarmToneType;
    private boolean mTriviaState;
    private Uri mAlarmTriviaUri;
    private String mAlarmTriviaIds;
    private int mAlarmTriviaIdx;
    private long mAlarmAddedOn;
    private boolean mAlarmFlaggedForDeletion;
    private boolean mAlarmActiveState;

    // Snapshot of the values as loaded or defaulted at construction. The changed flags and
    // isEdited compare against it. It is never refreshed after a save, so flags stay relative to
    // the constructed state.
    private boolean mOriginalRecurrenceState;
    private boolean mOriginalRecurrenceSunday;
    private boolean mOriginalRecurrenceMonday;
    private boolean mOriginalRecurrenceTuesday;
    private boolean mOriginalRecurrenceWednesday;
    private boolean mOriginalRecurrenceThursday;
    private boolean mOriginalRecurrenceFriday;
    private boolean mOriginalRecurrenceSaturday;
    private String mOriginalAlarmLabel;
    private int mOriginalTimeHours;
    private int mOriginalTimeMinutes;
    private boolean mOriginalAmPm;
    private String mOriginalTriviaCategory;
    private String mOriginalTriviaDifficulty;
    private boolean mOriginalVibrationState;
    private boolean mOriginalTriviaState;
    private Uri mOriginalAlarmToneUri;
    private String mOriginalAlarmToneTitle;
    private AlarmToneType mOriginalAlarmToneType;
    private Uri mOriginalAlarmTriviaUri;
    private String mOriginalAlarmTriviaIds;
    private int mOriginalAlarmTriviaIdx;
    private long mOriginalAlarmAddedOn;
    private boolean mOriginalAlarmFlaggedForDeletion;
    private boolean mOriginalAlarmActiveState;

    // The following values are not available to be configured by the user, but are
    // still part of the total Alarm configuration:
    private long mAlarmId;


    /**
     * Bring in data from a preexisting Alarm, using alarmUri to query the database, and placing all the values
     * of that alarm into something that we can then save.
     * @param alarmUri URI for the alarm that we want AlarmConfigurationObject to hold values for.
     */
    public AlarmConfigurationObject(Uri alarmUri, Context context) {
        // Keep the URI so that saveAlarm updates this same row and the alarm's pending intent and
        // pre-notification key can be derived from it.
        mAlarmUri = alarmUri;
        mContext = context;

        // Read the whole row in the ALARM_CONFIG_COLUMNS projection; only the first row is used.
        Cursor alarmCursor = mContext.getContentResolver().query(
                mAlarmUri,
                ALARM_CONFIG_COLUMNS,
                null,
                null,
                null
        );

        // A missing or empty row ends construction with IllegalArgumentException, so callers must
        // be ready for it.
        if (alarmCursor != null && alarmCursor.moveToFirst()) {
            // Booleans are stored as integers, so any value above zero reads as true.
            mRecurrenceState = alarmCursor.getInt(COL_ALARM_RECURRENCE_STATE) > 0;
            mRecurrenceSunday = alarmCursor.getInt(COL_ALARM_RECURRENCE_SUNDAY) > 0;
            mRecurrenceMonday = alarmCursor.getInt(COL_ALARM_RECURRENCE_MONDAY) > 0;
            mRecurrenceTuesday = alarmCursor.getInt(COL_ALARM_RECURRENCE_TUESDAY) > 0;
            mRecurrenceWednesday = alarmCursor.getInt(COL_ALARM_RECURRENCE_WEDNESDAY) > 0;
            mRecurrenceThursday = alarmCursor.getInt(COL_ALARM_RECURRENCE_THURSDAY) > 0;
            mRecurrenceFriday = alarmCursor.getInt(COL_ALARM_RECURRENCE_FRIDAY) > 0;
            mRecurrenceSaturday = alarmCursor.getInt(COL_ALARM_RECURRENCE_SATURDAY) > 0;
            mAlarmLabel = alarmCursor.getString(COL_ALARM_LABEL);
            mTimeHours = alarmCursor.getInt(COL_ALARM_TIME_HOURS);
            mTimeMinutes = alarmCursor.getInt(COL_ALARM_TIME_MINUTES);
            mAmPm = alarmCursor.getInt(COL_ALARM_TIME_AM_PM) > 0;
            mTriviaCategory = alarmCursor.getString(COL_ALARM_TRIVIA_CATEGORY);
            mTriviaDifficulty = alarmCursor.getString(COL_ALARM_TRIVIA_DIFFICULTY);
            mVibrationState = alarmCursor.getInt(COL_ALARM_VIBRATION_STATE) > 0;
            mTriviaState = alarmCursor.getInt(COL_ALARM_TRIVIA_STATE) > 0;
            // The tone is stored as a URI string, and Uri.parse turns it back into the Uri that
            // setters and RingtoneManager lookups use.
            mAlarmToneUri = Uri.parse(alarmCursor.getString(COL_ALARM_TONE));
            // The tone type is stored as the enum's name() by getContentValues, so valueOf
            // restores the same constant; a stored string that matches no constant makes valueOf
            // throw.
            mAlarmToneType = AlarmToneType.valueOf(
                    alarmCursor.getString(COL_ALARM_TONE_TYPE)
            );
            mAlarmTriviaUri = Uri.parse(alarmCursor.getString(COL_ALARM_TRIVIA_URI));
            mAlarmTriviaIds = alarmCursor.getString(COL_ALARM_TRIVIA_IDS);
            mAlarmTriviaIdx = alarmCursor.getInt(COL_ALARM_TRIVIA_IDX);
            mAlarmAddedOn = alarmCursor.getLong(COL_ALARM_ADDED_ON);
            mAlarmFlaggedForDeletion = alarmCursor.getInt(COL_ALARM_FLAGGED_FOR_DELETION) > 0;
            mAlarmActiveState = alarmCursor.getInt(COL_ALARM_ACTIVE_STATE) > 0;

            // The row id is needed later by UpdateTriviaIdsTask when trivia ids are refreshed.
            mAlarmId = alarmCursor.getLong(COL_ALARM_ID);

            // Close the cursor as soon as the values are copied out, since nothing reads from it
            // afterwards.
            alarmCursor.close();
        } else {
            if (alarmCursor != null) {
                alarmCursor.close();
            }
            Log.e(TAG,
                    "AlarmConfigurationObject: got null or empty cursor for existing alarm");
            FirebaseCrash.log(
                    "AlarmConfigurationObject: got null or empty cursor for existing alarm"
            );
            // The failure is logged and recorded with FirebaseCrash before the exception stops
            // construction.
            throw new IllegalArgumentException();
        }

        // Built only after mAlarmToneType is loaded, because getRingtoneManager chooses the tone
        // list from that type; the title is then looked up by the tone's position in that list.
        RingtoneManager ringtoneManager = getRingtoneManager(mContext);

        // The title is not stored in the row, so it is looked up from the stored tone URI each
        // time an existing alarm is loaded.
        mAlarmToneTitle = ringtoneManager.getRingtone(ringtoneManager.getRingtonePosition(
                mAlarmToneUri
        )).getTitle(mContext);

        // Snapshot every loaded value so that later setters can tell a real change from the loaded
        // state.
        mOriginalRecurrenceState = mRecurrenceState;
        mOriginalRecurrenceSunday = mRecurrenceSunday;
        mOriginalRecurrenceMonday = mRecurrenceMonday;
        mOriginalRecurrenceTuesday = mRecurrenceTuesday;
        mOriginalRecurrenceWednesday = mRecurrenceWednesday;
        mOriginalRecurrenceThursday = mRecurrenceThursday;
        mOriginalRecurrenceFriday = mRecurrenceFriday;
        mOriginalRecurrenceSaturday = mRecurrenceSaturday;
        mOriginalAlarmLabel = mAlarmLabel;
        mOriginalTimeHours = mTimeHours;
        mOriginalTimeMinutes = mTimeMinutes;
        mOriginalAmPm = mAmPm;
        mOriginalTriviaCategory = mTriviaCategory;
        mOriginalTriviaDifficulty = mTriviaDifficulty;
        mOriginalVibrationState = mVibrationState;
        mOriginalTriviaState = mTriviaState;
        mOriginalAlarmToneUri = mAlarmToneUri;
        mOriginalAlarmToneTitle = mAlarmToneTitle;
        mOriginalAlarmTriviaUri = mAlarmTriviaUri;
        mOriginalAlarmTriviaIds = mAlarmTriviaIds;
        mOriginalAlarmTriviaIdx = mAlarmTriviaIdx;
        mOriginalAlarmAddedOn = mAlarmAddedOn;
        mOriginalAlarmFlaggedForDeletion = mAlarmFlaggedForDeletion;
        mOriginalAlarmActiveState = mAlarmActiveState;
        mOriginalAlarmToneType = mAlarmToneType;

        // Passing the original type leaves mAlarmToneTypeChanged false. The call still fills
        // mReadableToneType and starts DefineRingTonesTask, which fills the available tone arrays
        // and mAlarmToneIndex later and asynchronously.
        setAlarmToneType(mOriginalAlarmToneType);
    }

    /**
     * Create a new alarm with only the default values that will be given to a new alarm without any setup
     * from the user.
     * @param context context used to access the ringtones and resources for this alarm
     */
    public AlarmConfigurationObject(Context context) throws IllegalArgumentException {
        // Marks the object for insertion on its first save.
        mNewAlarm = true;
        mContext = context;
        Uri defaultUri;
        // Try the system default alarm tone first, then the default ringtone, then the default
        // notification tone, and set mAlarmToneType to match whichever one is found. For example,
        // with no default alarm tone but a default ringtone, the type becomes RINGTONE_TYPE, so
        // getRingtoneManager later searches the ringtone list, where that URI belongs.
        defaultUri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_ALARM);
        mAlarmToneType = AlarmToneType.ALARM_TONE_TYPE;
        if (defaultUri == null) {
            defaultUri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                    RingtoneManager.TYPE_RINGTONE);
            mAlarmToneType = AlarmToneType.RINGTONE_TYPE;
            if (defaultUri == null) {
                defaultUri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                        RingtoneManager.TYPE_NOTIFICATION);
                mAlarmToneType = AlarmToneType.NOTIFICATION_TONE_TYPE;
                if (defaultUri == null) {
                    Log.e(TAG, "couldn't get any default tone for alarm configuration");
                    FirebaseCrash.log("Couldn't get default tone for alarm configuration");
                    FirebaseCrash.report(
                            new Exception("Couldn't get default tone for alarm configuration")
                    );

                    // With none of the three defaults available there is no tone to give the
                    // alarm, so construction fails after the problem is logged and reported.
                    throw new IllegalArgumentException();
                }
            }
        }
        mAlarmToneUri = defaultUri;

        // The manager lists tones of the type chosen above, and getRingtonePosition finds the
        // default URI's place in that list to read its title.
        RingtoneManager ringtoneManager = getRingtoneManager(mContext);

        Ringtone ringtone = ringtoneManager.getRingtone(ringtoneManager.getRingtonePosition(
                mAlarmToneUri
        ));
        // If no Ringtone comes back for that position, a fixed label stands in as the title.
        if (ringtone != null) {
            mAlarmToneTitle = ringtone.getTitle(mContext);
        } else {
            mAlarmToneTitle = "Unknown Alarm Tone";
        }

        // Defaults for a new alarm: no recurring days, 6:30 with mAmPm false, random trivia
        // category and difficulty, vibration and trivia on, and the alarm inactive.
        mRecurrenceState = false;
        mRecurrenceSunday = false;
        mRecurrenceMonday = false;
        mRecurrenceTuesday = false;
        mRecurrenceWednesday = false;
        mRecurrenceThursday = false;
        mRecurrenceFriday = false;
        mRecurrenceSaturday = false;
        mAlarmLabel = "Default Alarm";
        mTimeHours = 6;
        mTimeMinutes = 30;
        mAmPm = false;
        mTriviaCategory = "Random";
        mTriviaDifficulty = "Random";
        mVibrationState = true;
        mTriviaState = true;
        mAlarmToneUri = defaultUri;
        // The trivia URI always comes from the category and difficulty pair, and both trivia
        // setters rebuild it the same way.
        mAlarmTriviaUri = TriviaEntry.buildTriviaUriWithCatAndDiff(
                mTriviaCategory,
                mTriviaDifficulty
        );
        // An empty JSON array, which is "[]", so the stored trivia ids start with no entries and
        // index 0.
        mAlarmTriviaIds = new JSONArray().toString();
        mAlarmTriviaIdx = 0;
        // The creation time in epoch milliseconds, taken when the object is built, not when it is
        // first saved.
        mAlarmAddedOn = System.currentTimeMillis();
        mAlarmFlaggedForDeletion = false;
        mAlarmActiveState = false;

        // Snapshot the defaults; the fields not copied here keep Java's default false, which
        // already matches their current values.
        mOriginalRecurrenceState = mRecurrenceState;
        mOriginalRecurrenceSunday = mRecurrenceSunday;
        mOriginalRecurrenceMonday = mRecurrenceMonday;
        mOriginalRecurrenceTuesday = mRecurrenceTuesday;
        mOriginalRecurrenceWednesday = mRecurrenceWednesday;
        mOriginalRecurrenceThursday = mRecurrenceThursday;
        mOriginalRecurrenceFriday = mRecurrenceFriday;
        mOriginalRecurrenceSaturday = mRecurrenceSaturday;
        mOriginalAlarmLabel = mAlarmLabel;
        mOriginalTimeHours = mTimeHours;
        mOriginalTimeMinutes = mTimeMinutes;
        mOriginalAmPm = mAmPm;
        mOriginalTriviaCategory = mTriviaCategory;
        mOriginalTriviaDifficulty = mTriviaDifficulty;
        mOriginalVibrationState = mVibrationState;
        mOriginalTriviaState = mTriviaState;
        mOriginalAlarmToneUri = mAlarmToneUri;
        mOriginalAlarmToneTitle = mAlarmToneTitle;
        mOriginalAlarmTriviaUri = mAlarmTriviaUri;
        mOriginalAlarmTriviaIds = mAlarmTriviaIds;
        mOriginalAlarmTriviaIdx = mAlarmTriviaIdx;
        mOriginalAlarmAddedOn = mAlarmAddedOn;
        mOriginalAlarmToneType = mAlarmToneType;

        // Fills mReadableToneType and starts the first DefineRingTonesTask for the chosen type;
        // because the type equals the original, the type changed flag stays false.
        setAlarmToneType(mOriginalAlarmToneType);
    }

    // Returns a new manager limited to the tone list of the current mAlarmToneType, with
    // ANY_TONE_TYPE mapped to TYPE_ALL. Positions from getRingtonePosition and the task's cursor
    // are positions within that list, so a manager must be built again after the type changes.
    private RingtoneManager getRingtoneManager(Context context) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        switch (mAlarmToneType) {
            case ALARM_TONE_TYPE:
                ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
                break;
            case NOTIFICATION_TONE_TYPE:
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE:
                ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
                break;
            case ANY_TONE_TYPE:
                ringtoneManager.setType(RingtoneManager.TYPE_ALL);
                break;
        }

        return ringtoneManager;
    }

    // Like the other simple setters, the flag compares against the original value; for example,
    // false to true sets it and true back to false clears it.
    public void setAlarmActiveState(boolean mAlarmActiveState) {
        this.mAlarmActiveStateChanged = mAlarmActiveState != mOriginalAlarmActiveState;
        this.mAlarmActiveState = mAlarmActiveState;
    }

    // Private, so the creation time can only be set from inside this class.
    private void setAlarmAddedOn(long mAlarmAddedOn) {
        this.mAlarmAddedOnChanged = mAlarmAddedOn != mOriginalAlarmAddedOn;
        this.mAlarmAddedOn = mAlarmAddedOn;
    }

    public void setAlarmAmPm(boolean mAmPm) {
        this.mAmPmChanged = mAmPm != mOriginalAmPm;
        this.mAmPm = mAmPm;
    }

    public void setAlarmFlaggedForDeletion(boolean mAlarmFlaggedForDeletion) {
        this.mAlarmFlaggedForDeletionChanged = mAlarmFlaggedForDeletion != mOriginalAlarmFlaggedForDeletion;
        this.mAlarmFlaggedForDeletion = mAlarmFlaggedForDeletion;
    }

    // equals is called on the argument, so the label must not be null.
    public void setAlarmLabel(String mAlarmLabel) {
        this.mAlarmLabelChanged = !mAlarmLabel.equals(mOriginalAlarmLabel);
        this.mAlarmLabel = mAlarmLabel;
    }

    // Stored as given, with no range check; the values are simply written to the row on save.
    public void setAlarmTimeHours(int mTimeHours) {
        this.mTimeHoursChanged = mTimeHours != mOriginalTimeHours;
        this.mTimeHours = mTimeHours;
    }

    public void setAlarmTimeMinutes(int mTimeMinutes) {
        this.mTimeMinutesChanged = mTimeMinutes != mOriginalTimeMinutes;
        this.mTimeMinutes = mTimeMinutes;
    }

    // Called by setAlarmToneUri and by DefineRingTonesTask whenever the tone is replaced, so a
    // title change on its own is enough to make isEdited true.
    public void setAlarmToneTitle(String mAlarmToneTitle) {
        this.mAlarmToneTitleChanged = !mAlarmToneTitle.equals(mOriginalAlarmToneTitle);
        this.mAlarmToneTitle = mAlarmToneTitle;
    }

    // The argument must not be null. The title is looked up in the current type's list, then the
    // task rebuilds the lists and recomputes mAlarmToneIndex. If the URI is not in that type's
    // list, the task replaces it with the type's default or first tone.
    public void setAlarmToneUri(Uri mAlarmToneUri) {
        this.mAlarmToneUriChanged = !mAlarmToneUri.equals(mOriginalAlarmToneUri);
        this.mAlarmToneUri = mAlarmToneUri;
        RingtoneManager ringtoneManager = getRingtoneManager(mContext);

        setAlarmToneTitle(ringtoneManager.getRingtone(ringtoneManager.getRingtonePosition(
                mAlarmToneUri
        )).getTitle(mContext));

        // The index update happens asynchronously, so getAlarmToneIndex may return the previous
        // index until the task finishes.
        new DefineRingTonesTask().execute();
    }

    /**
     * Set the tone type for the alarm.
     * @param alarmToneType type of the tone
     */
    private void setAlarmToneType(AlarmToneType alarmToneType) {
        // Enum constants are compared by name against the original type, so choosing the original
        // type again clears the flag.
        this.mAlarmToneTypeChanged = !alarmToneType.name().equals(mOriginalAlarmToneType.name());
        this.mAlarmToneType = alarmToneType;
        // Each type maps to a resource label, and setAlarmToneType(String) and getToneTypeIndex
        // match those same labels.
        switch (alarmToneType) {
            case ALARM_TONE_TYPE:
                mReadableToneType = mContext.getString(R.string.readable_alarm_tone_type_alarm_tone);
                break;
            case NOTIFICATION_TONE_TYPE:
                mReadableToneType = mContext.getString(R.string.readable_alarm_tone_type_notification_tone);
                break;
            case RINGTONE_TYPE:
                mReadableToneType = mContext.getString(R.string.readable_alarm_tone_type_ringtone);
                break;
            case ANY_TONE_TYPE:
                mReadableToneType = mContext.getString(R.string.readable_alarm_tone_type_all_types);
                break;
            default:
                // mAlarmToneType should always be one of the above four cases
                FirebaseCrash.report(new Exception(
                        String.format("mAlarmToneType not recognized by switch statement. mAlarmToneType: %s", mAlarmToneType.toString())
                ));
                mReadableToneType = "Unknown alarm tone type";
                break;
        }
        // Rebuild the tone lists for the new type. Since the current tone may not be in the new
        // type's list, the task may also replace the tone, its title and its index.
        new DefineRingTonesTask().execute();
    }

    /**
     * Set the tone type for the alarm. This version of the method uses the human readable tone type
     * @param toneType type of the tone
     */
    public void setAlarmToneType(String toneType) {
        // The readable label is compared with each type's resource string, and the matching enum
        // overload is called. A string that matches none leaves the type unchanged.
        if (toneType.equals(
                mContext.getString(R.string.readable_alarm_tone_type_ringtone))) {
            setAlarmToneType(AlarmToneType.RINGTONE_TYPE);
        }
        if (toneType.equals(
                mContext.getString(R.string.readable_alarm_tone_type_alarm_tone))) {
            setAlarmToneType(AlarmToneType.ALARM_TONE_TYPE);
        }
        if (toneType.equals(
                mContext.getString(R.string.readable_alarm_tone_type_notification_tone))) {
            setAlarmToneType(AlarmToneType.NOTIFICATION_TONE_TYPE);
        }
        if (toneType.equals(
                mContext.getString(R.string.readable_alarm_tone_type_all_types))) {
            setAlarmToneType(AlarmToneType.ANY_TONE_TYPE);
        }
    }

    // Rebuilds, off the main thread, the URI and title arrays of the current type's tones and
    // finds where the current tone sits in them. It reads and writes this object's fields directly
    // and passes no result back; the Uri parameters are not used.
    private class DefineRingTonesTask extends AsyncTask<Uri,Void,Void> {
        @Override
        protected Void doInBackground(Uri... uris) {
            // An empty URI stands in for a missing tone so that the equals calls below need no
            // null check.
            Uri currentAlarmToneUri = null;
            if (mAlarmToneUri != null) {
                currentAlarmToneUri = mAlarmToneUri;
            } else {
                currentAlarmToneUri = Uri.parse("");
            }

            // Built from mAlarmToneType when the task runs, so the lists match whatever type is
            // current at that moment.
            RingtoneManager ringtoneManager = getRingtoneManager(mContext);
            Cursor ringtoneCursor = ringtoneManager.getCursor();
            int length = ringtoneCursor.getCount();
            // When the count is nonzero, moveToFirst is skipped, so the cursor is still before the
            // first row and the loop's first moveToNext lands on position 0. An empty list reaches
            // moveToFirst, which fails and leads to the error branch.
            if (length != 0 || ringtoneCursor.moveToFirst()) {
                // Each URI is stored at its cursor position; for example, a list of three tones
                // fills positions 0, 1 and 2.
                Uri[] rtUris = new Uri[length];

                while (!ringtoneCursor.isAfterLast() && ringtoneCursor.moveToNext()) {
                    int position = ringtoneCursor.getPosition();
                    rtUris[position] = ringtoneManager.getRingtoneUri(position);
                }
                mAvailableRingtoneUris = rtUris;

                // Titles are built in the same order as the URIs, so index i in both arrays refers
                // to the same tone.
                String[] rtTitles = new String[mAvailableRingtoneUris.length];
                for (int i = 0; i < mAvailableRingtoneUris.length; i++) {
                    rtTitles[i] = ringtoneManager.getRingtone(ringtoneManager.getRingtonePosition(
                            mAvailableRingtoneUris[i])).getTitle(mContext);
                }
                mAvailableRingTones = rtTitles;

                // Make sure that we also have the mAlarmToneIndex set correctly (so that we can
                // avoid doing a linear search every time)
                int toneIndex = 0;
                boolean foundIt = false;
                for (; toneIndex < length; toneIndex++) {
                    if (currentAlarmToneUri.equals(rtUris[toneIndex])) {
                        foundIt = true;
                        break;
                    }
                }

                // If the current tone is not in this type's list, the tone becomes the type's
                // system default, or the first listed tone (index 0) when there is no default.
                if (!foundIt) {
                    // The current tone isn't available for this tone type, so the index falls back to 0
                    toneIndex = 0;
                    // Starts as Uri.EMPTY and is replaced by the default tone of the current type;
                    // a type with no default gives null.
                    Uri uri = Uri.EMPTY;
                    switch (mAlarmToneType) {
                        case ALARM_TONE_TYPE:
                            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                                    RingtoneManager.TYPE_ALARM);
                            break;
                        case NOTIFICATION_TONE_TYPE:
                            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case RINGTONE_TYPE:
                            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                                    RingtoneManager.TYPE_RINGTONE);
                            break;
                        case ANY_TONE_TYPE:
                            uri = RingtoneManager.getActualDefaultRingtoneUri(mContext,
                                    RingtoneManager.TYPE_ALL);
                            break;
                    }

                    // With no default for this type, the first listed tone at index 0 becomes the
                    // alarm tone.
                    if (uri ==  Uri.EMPTY || uri == null) {
                        // Set the alarm tone and title to the first tone found
                        setAlarmToneTitle(ringtoneManager.getRingtone(
                                ringtoneManager.getRingtonePosition(
                                        rtUris[toneIndex])).getTitle(mContext));

                        // Assigned directly, not through setAlarmToneUri, so the URI changed flag
                        // is not recomputed and the task is not started again; the title setter
                        // above still records a title change.
                        mAlarmToneUri = rtUris[toneIndex];
                    } else {
                        Ringtone alarmRingTone =
                                ringtoneManager.getRingtone(ringtoneManager.getRingtonePosition(uri));

                        // The title goes through its setter so that the title changed flag follows
                        // the replaced tone.
                        setAlarmToneTitle(alarmRingTone.getTitle(mContext));

                        mAlarmToneUri = uri;
                        // The index follows the default tone, where this type lists it.
                        toneIndex = Math.max(0, java.util.Arrays.asList(rtUris).indexOf(uri));
                    }
                }
                // Set in both the found and the fallback case; the error branch below leaves the
                // previous index in place.
                mAlarmToneIndex = toneIndex;
            } else {
                // No tones of this type exist, so the arrays and index keep their earlier values,
                // and the case is logged and reported.
                Log.e(TAG,
                        "onClick: Couldn't find any tones for the Ringtone picker");

                FirebaseCrash.log(
                        "DefineRingtoneTask onClick: Couldn't find any tones for the Ringtone picker");

                FirebaseCrash.report(new Exception(
                        "DefineRingtoneTask doInBackground: Couldn't find any tones for the Ringtone picker"));
            }
            // Closed on both paths once the lists are built.
            ringtoneCursor.close();
            return null;
        }
    }

    // The index of the current trivia question within mAlarmTriviaIds; it is stored as given.
    public void setAlarmTriviaIdx(int mAlarmTriviaIdx) {
        this.mAlarmTriviaIdxChanged = mAlarmTriviaIdx != mOriginalAlarmTriviaIdx;
        this.mAlarmTriviaIdx = mAlarmTriviaIdx;
    }

    public void setFridayRecurrence(boolean mRecurrenceFriday) {
        this.mRecurrenceFridayChanged = mRecurrenceFriday != mOriginalRecurrenceFriday;
        this.mRecurrenceFriday = mRecurrenceFriday;
    }

    public void setMondayRecurrence(boolean mRecurrenceMonday) {
        this.mRecurrenceMondayChanged = mRecurrenceMonday != mOriginalRecurrenceMonday;
        this.mRecurrenceMonday = mRecurrenceMonday;
    }

    public void setRecurrenceState(boolean mRecurrenceState) {
        this.mRecurrenceStateChanged = mRecurrenceState != mOriginalRecurrenceState;
        this.mRecurrenceState = mRecurrenceState;
    }

    public void setWednesdayRecurrence(boolean mRecurrenceWednesday) {
        this.mRecurrenceWednesdayChanged = mRecurrenceWednesday != mOriginalRecurrenceWednesday;
        this.mRecurrenceWednesday = mRecurrenceWednesday;
    }

    public void setSaturdayRecurrence(boolean mRecurrenceSaturday) {
        this.mRecurrenceSaturdayChanged = mRecurrenceSaturday != mOriginalRecurrenceSaturday;
        this.mRecurrenceSaturday = mRecurrenceSaturday;
    }

    public void setSundayRecurrence(boolean mRecurrenceSunday) {
        this.mRecurrenceSundayChanged = mRecurrenceSunday != mOriginalRecurrenceSunday;
        this.mRecurrenceSunday = mRecurrenceSunday;
    }

    public void setThursdayRecurrence(boolean mRecurrenceThursday) {
        this.mRecurrenceThursdayChanged = mRecurrenceThursday != mOriginalRecurrenceThursday;
        this.mRecurrenceThursday = mRecurrenceThursday;
    }

    public void setTriviaState(boolean mTriviaState) {
        this.mTriviaStateChanged = mTriviaState != mOriginalTriviaState;
        this.mTriviaState = mTriviaState;
    }

    public void setTuesdayRecurrence(boolean mRecurrenceTuesday) {
        this.mRecurrenceTuesdayChanged = mRecurrenceTuesday != mOriginalRecurrenceTuesday;
        this.mRecurrenceTuesday = mRecurrenceTuesday;
    }

    // Rebuilds mAlarmTriviaUri from the new category and the current difficulty, and saveAlarm
    // later uses the changed flag to decide whether trivia ids must be refreshed.
    public void setTriviaCategory(String mTriviaCategory) {
        this.mTriviaCategoryChanged = !mTriviaCategory.equals(mOriginalTriviaCategory);
        this.mTriviaCategory = mTriviaCategory;
        mAlarmTriviaUri = TriviaEntry.buildTriviaUriWithCatAndDiff(this.mTriviaCategory,
                this.mTriviaDifficulty);
    }

    // The same as setTriviaCategory: the trivia URI always follows the category and difficulty
    // pair.
    public void setTriviaDifficulty(String mTriviaDifficulty) {
        this.mTriviaDifficultyChanged = !mTriviaDifficulty.equals(mOriginalTriviaDifficulty);
        this.mTriviaDifficulty = mTriviaDifficulty;
        mAlarmTriviaUri = TriviaEntry.buildTriviaUriWithCatAndDiff(this.mTriviaCategory,
                this.mTriviaDifficulty);
    }

    public void setVibrationState(boolean mVibrationState) {
        this.mVibrationStateChanged = mVibrationState != mOriginalVibrationState;
        this.mVibrationState = mVibrationState;
    }

    // Sets the trivia URI directly, so it can differ from the category and difficulty pair until
    // either of those setters rebuilds it.
    public void setAlarmTriviaUri(Uri mAlarmTriviaUri) {
        this.mAlarmTriviaUriChanged = !mAlarmTriviaUri.equals(mOriginalAlarmTriviaUri);
        this.mAlarmTriviaUri = mAlarmTriviaUri;
    }

    // Expected to hold the JSON array text of trivia ids, as the defaults constructor writes "[]";
    // it must not be null.
    public void setAlarmTriviaIds(String mAlarmTriviaIds) {
        this.mAlarmTriviaIdsChanged = !mAlarmTriviaIds.equals(mOriginalAlarmTriviaIds);
        this.mAlarmTriviaIds = mAlarmTriviaIds;
    }

    // Returns the position of the current readable tone type in the list built by
    // getAvailableAlarmToneTypes. For example, if the list is alarm, ringtone, all and the type is
    // all, the result is 2. With no match, it reports the problem and returns 0.
    public int getToneTypeIndex() {
        for (int i = 0; i < mAvailableAlarmToneTypes.size(); i++) {
            if (mReadableToneType.equals(mAvailableAlarmToneTypes.get(i))) {
                return i;
            }
        }

        Log.e(TAG, "getToneTypeIndex: couldn't match to get tone type index");
        FirebaseCrash.report(
                new Exception("getToneTypeIndex: couldn't match to get tone type index")
        );
        return 0;
    }

    public boolean getAlarmActiveState() {
        return mAlarmActiveState;
    }

    // Probes the alarm, ringtone and notification lists in that order and adds a type's label only
    // if its list has at least one tone. The all-types label is always added last. The list is
    // also cached for getToneTypeIndex.
    public List<String> getAvailableAlarmToneTypes() {
        List<String> toneTypeList = new ArrayList<>();
        RingtoneManager ringtoneManager = new RingtoneManager(mContext);
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor rtCursor = ringtoneManager.getCursor();
        // A type with an empty list is left out, so positions in the returned list depend on which
        // tones the device has.
        if (rtCursor.getCount() > 0 && rtCursor.moveToFirst()) {
            toneTypeList.add(mContext.getString(R.string.readable_alarm_tone_type_alarm_tone));
        }
        rtCursor.close();

        ringtoneManager = new RingtoneManager(mContext);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        rtCursor = ringtoneManager.getCursor();
        if (rtCursor.getCount() > 0 && rtCursor.moveToFirst()) {
            toneTypeList.add(mContext.getString(R.string.readable_alarm_tone_type_ringtone));
        }
        rtCursor.close();

        ringtoneManager = new RingtoneManager(mContext);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        rtCursor = ringtoneManager.getCursor();
        if (rtCursor.getCount() > 0 && rtCursor.moveToFirst()) {
            toneTypeList.add(mContext.getString(R.string.readable_alarm_tone_type_notification_tone));
        }
        rtCursor.close();

        // All tones option is always guaranteed to be available
        toneTypeList.add(mContext.getString(R.string.readable_alarm_tone_type_all_types));

        mAvailableAlarmToneTypes = toneTypeList;

        return mAvailableAlarmToneTypes;
    }

    /**
     * Save the alarm without displaying any toast/message to the user about the alarm being scheduled.
     */
    public void saveAlarmWithoutToast() {
        // This clears the toast flag for good, so a later plain saveAlarm call on this object also
        // shows no toast.
        mDisplayToast = false;
        saveAlarm();
    }

    /**
     * Save the current Alarm configuration parameters to the database. Will create a new, corresponding
     * alarm in the database if this alarm is a newly created and unsaved alarm. Additionally, this
     * method will schedule the alarm according to the state of the alarm.
     */
    public void saveAlarm() {
        // If this is a newly created alarm, we need to actually insert the alarm in the database,
        // instead of just updating a alrady existing alarm:
        if (mNewAlarm) {
            // The insert uses the same values an update would, including the creation time set
            // when the object was built.
            ContentValues newAlarmValues = getContentValues();

            // The provider's returned row URI replaces the null mAlarmUri, and later saves,
            // cancels and scheduling use it.
            mAlarmUri = mContext.getContentResolver().insert(
                    AlarmsEntry.CONTENT_URI,
                    newAlarmValues
            );
            // Saved once: later saves update this row.
            mNewAlarm = false;

            // And update trivia id variables
            Cursor alarmCursor = mContext.getContentResolver().query(
                    mAlarmUri,
                    ALARM_CONFIG_COLUMNS,
                    null,
                    null,
                    null
            );

            // Re-query the new row to learn its _id, which UpdateTriviaIdsTask needs; if that
            // query finds no row, trivia ids are not refreshed.
            if (alarmCursor != null && alarmCursor.moveToFirst()) {
                mAlarmId = alarmCursor.getLong(COL_ALARM_ID);

                // A new alarm always gets its trivia ids filled in, based on the current trivia
                // URI.
                new UpdateTriviaIdsTask().execute(mAlarmTriviaUri);
                alarmCursor.close();
            }
        } else {
            // Updates the existing row in place with the full set of current values.
            ContentValues updatedAlarmValues = getContentValues();
            mContext.getContentResolver().update(
                    mAlarmUri,
                    updatedAlarmValues,
                    null,
                    null
            );

            // If the Trivia category or difficulty was changed, then we need to update trivia ids as well:
            if (mTriviaCategoryChanged || mTriviaDifficultyChanged) {
                // The flags compare against the construction snapshot, so a category changed and
                // later reset to its original value does not trigger a refresh.
                new UpdateTriviaIdsTask().execute(mAlarmTriviaUri);
            }

            // Cancel the alarm, so that it may be rescheduled again below if it's active, or
            // simply not go off if it's not active.
            PendingIntent pio = Utility.getPendingIntentForAlarm(
                    mContext,
                    mAlarmUri
            );
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pio);

            // Get the pre notification id, and cancel the pre notification, if it's currently active:
            SharedPreferences defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            // The pre-notification id is stored per alarm under a key made of a fixed prefix plus
            // the alarm URI; a missing key gives 0, and id 0 is cancelled in that case.
            int preNotificationId = defaultSharedPreferences.getInt(
                    "alvodex.wakeuptrivia.pre_notification_id" + mAlarmUri.toString(),
                    0
            );

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(preNotificationId);
        }

        // Both new and existing alarms are scheduled only when active; an inactive existing alarm
        // stays cancelled from the step above.
        if (mAlarmActiveState) {
            // mDisplayToast decides whether scheduling shows a message to the user.
            Utility.scheduleAlarm(
                    mContext,
                    mAlarmUri,
                    mDisplayToast,
                    false
            );
        }
    }

    /**
     * Get the content values for this Alarm, corresponding to the currently set values and parameters.
     * @return the content values to store for this alarm
     */
    private ContentValues getContentValues() {
        // Builds the complete row: every saved column is written each time, whether or not it
        // changed.
        ContentValues updatedAlarmValues = new ContentValues();

        // We need to do this in order to make sure that the recurrence state is consistent
        // with what the user has set as the days the alarm is recurring on:
        mRecurrenceState = mRecurrenceSunday || mRecurrenceMonday || mRecurrenceTuesday
                || mRecurrenceWednesday || mRecurrenceThursday || mRecurrenceFriday ||
                mRecurrenceSaturday;

        updatedAlarmValues.put("active_state", mAlarmActiveState);
        updatedAlarmValues.put("label", mAlarmLabel);
        updatedAlarmValues.put("time_hours", mTimeHours);
        updatedAlarmValues.put("time_minutes", mTimeMinutes);
        updatedAlarmValues.put("time_am_pm", mAmPm);
        updatedAlarmValues.put("recurrence_state", mRecurrenceState);
        updatedAlarmValues.put("recurrence_sunday", mRecurrenceSunday);
        updatedAlarmValues.put("recurrence_monday", mRecurrenceMonday);
        updatedAlarmValues.put("recurrence_tuesday", mRecurrenceTuesday);
        updatedAlarmValues.put("recurrence_wednesday", mRecurrenceWednesday);
        updatedAlarmValues.put("recurrence_thursday", mRecurrenceThursday);
        updatedAlarmValues.put("recurrence_friday", mRecurrenceFriday);
        updatedAlarmValues.put("recurrence_saturday", mRecurrenceSaturday);

        // The tone URI is stored as a string and parsed back with Uri.parse when an existing alarm
        // is loaded.
        updatedAlarmValues.put("alarm_tone", mAlarmToneUri.toString());
        updatedAlarmValues.put("vibration_state", mVibrationState);

        updatedAlarmValues.put("trivia_category", mTriviaCategory);
        updatedAlarmValues.put("trivia_difficulty", mTriviaDifficulty);

        updatedAlarmValues.put("trivia_ids", mAlarmTriviaIds);
        updatedAlarmValues.put("trivia_idx", mAlarmTriviaIdx);
        updatedAlarmValues.put("trivia_uri", mAlarmTriviaUri.toString());
        // Every save marks the row as final.
        updatedAlarmValues.put("alarm_draft_state", "FINAL");

        updatedAlarmValues.put("alarm_added_on", mAlarmAddedOn);

        updatedAlarmValues.put("alarm_flagged_for_deletion", mAlarmFlaggedForDeletion);
        updatedAlarmValues.put("alarm_trivia_state", mTriviaState);
        // Stored by enum name so that AlarmToneType.valueOf in the loading constructor restores
        // it.
        updatedAlarmValues.put("alarm_tone_type", mAlarmToneType.name());

        return updatedAlarmValues;
    }

    public boolean getAlarmAmPm() {
        return mAmPm;
    }

    public long getAlarmAddedOn() {
        return mAlarmAddedOn;
    }

    public boolean getAlarmFlaggedForDeletion() {
        return mAlarmFlaggedForDeletion;
    }

    public String getAlarmLabel() {
        return mAlarmLabel;
    }

    public int getAlarmTimeHours() {
        return mTimeHours;
    }

    public int getAlarmTimeMinutes() {
        return mTimeMinutes;
    }

    // Position of the current tone in getAvailableRingToneUris, valid only after
    // DefineRingTonesTask has finished for the current tone and type.
    public int getAlarmToneIndex() {
        return mAlarmToneIndex;
    }

    public String getAlarmToneTitle() {
        return mAlarmToneTitle;
    }

    // Returns the readable label set by setAlarmToneType, the same text setAlarmToneType(String)
    // accepts.
    public String getAlarmToneType() {
        return mReadableToneType;
    }

    public Uri getAlarmToneUri() {
        return mAlarmToneUri;
    }

    public String getAlarmTriviaCategory() {
        return mTriviaCategory;
    }

    public String getAlarmTriviaDifficulty() {
        return mTriviaDifficulty;
    }

    public String getAlarmTriviaIds() {
        return mAlarmTriviaIds;
    }

    public int getAlarmTriviaIdx() {
        return mAlarmTriviaIdx;
    }

    public boolean getAlarmTriviaState() {
        return mTriviaState;
    }

    public Uri getAlarmTriviaUri() {
        return mAlarmTriviaUri;
    }

    public boolean getAlarmVibrationState() {
        return mVibrationState;
    }

    // These arrays are null until DefineRingTonesTask first completes, and they are replaced each
    // time the tone or tone type is set.
    public Uri[] getAvailableRingToneUris() {
        return mAvailableRingtoneUris;
    }

    public String[] getAvailableRingTones() {
        return mAvailableRingTones;
    }

    public boolean getFridayRecurrence() {
        return mRecurrenceFriday;
    }

    public boolean getMondayRecurrence() {
        return mRecurrenceMonday;
    }

    // This value is recomputed from the day flags only when getContentValues runs during a save.
    public boolean getRecurrenceState() {
        return mRecurrenceState;
    }

    public boolean getSaturdayRecurrence() {
        return mRecurrenceSaturday;
    }

    public boolean getSundayRecurrence() {
        return mRecurrenceSunday;
    }

    public boolean getThursdayRecurrence() {
        return mRecurrenceThursday;
    }

    public boolean getTuesdayRecurrence() {
        return mRecurrenceTuesday;
    }

    public boolean getWednesdayRecurrence() {
        return mRecurrenceWednesday;
    }

    /**
     * @return true if any of the alarm parameters are different from what they were when this object
     * was created; false otherwise.
     */
    public boolean isEdited() {
        // True while at least one field differs from the construction snapshot; it stays true
        // after a save because the snapshot is not updated.
        return (
               mRecurrenceStateChanged
            || mRecurrenceSundayChanged
            || mRecurrenceMondayChanged
            || mRecurrenceTuesdayChanged
            || mRecurrenceWednesdayChanged
            || mRecurrenceThursdayChanged
            || mRecurrenceFridayChanged
            || mRecurrenceSaturdayChanged
            || mAlarmLabelChanged
            || mTimeHoursChanged
            || mTimeMinutesChanged
            || mAmPmChanged
            || mTriviaCategoryChanged
            || mTriviaDifficultyChanged
            || mVibrationStateChanged
            || mTriviaStateChanged
            || mAlarmToneUriChanged
            || mAlarmToneTitleChanged
            || mAlarmTriviaUriChanged
            || mAlarmTriviaIdsChanged
            || mAlarmTriviaIdxChanged
            || mAlarmAddedOnChanged
            || mAlarmFlaggedForDeletionChanged
            || mAlarmActiveStateChanged
            || mAlarmToneTypeChanged
        );
    }

    /**
     * Update the trivia ids of this alarm for the given trivia uri, in the background.
     */
    private class UpdateTriviaIdsTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... params) {
            // Only the first URI passed to execute is used, and saveAlarm always passes the
            // current trivia URI.
            Uri uri = params[0];

            // Refreshes the stored trivia ids for this alarm's row from the given trivia URI. It
            // uses mAlarmId, which comes from the loaded row or from the query after insert.
            Utility.updateTriviaIds(
                    mContext,
                    uri,
                    mAlarmId,
                    TAG
            );

            return null;
        }
    }
}
