package alvodex.wakeuptrivia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract.AlarmsEntry;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract.TriviaEntry;
import alvodex.wakeuptrivia.receivers.AlarmBroadcastReceiver;
import alvodex.wakeuptrivia.receivers.BootReceiver;

/**
 * Shared helpers for scheduling alarms, picking trivia questions, keeping answer and dismissal
 * statistics in shared preferences, and resolving theme resources. Every method is static, and the
 * color helpers also overwrite mColorTheme as a side effect.
 */
public class Utility {

    //Log Tag variable for use with app wide log messages
    static final String LOG_TAG = Utility.class.getSimpleName();

    /**
     * An enum that represents the various alarm tone snooze times.
     * Each snooze duration is associated with a particular integer value <br>for
     * proper communication with shared preferences.
     */
    public enum SnoozeTime {
        /**
         * The enum ordinal matches the position of each label in AVAILABLE_SNOOZE_DURATIONS, so
         * reordering either one breaks the mapping between them.
         */
        THREE, //3 Minutes
        FIVE, //5 Minutes
        TEN, //10 Minutes
        FIFTEEN, //15 Minutes
        THIRTY //30 Minutes
    }

    /**
     * An enum that represents the various display and theme color pairs available in the app.
     * <p>
     * Each color theme is associated with a particular integer value
     * for proper communication with shared preferences.
     */
    public enum ColorTheme {
        /**
         * The ordinal is the integer stored under COLOR_THEME and is used directly as an index
         * into values(). Reordering or removing entries changes the theme that saved settings
         * select, and the order must match AVAILABLE_COLOR_THEMES.
         */
        RED,
        PINK,
        PURPLE,
        BLUE,
        CYAN,
        TEAL,
        GREEN,
        GOLD,
        ORANGE,
        BROWN,
    }

    /*
    SharedPreferences keys
    */
    public static final String PRE_ALARM_INFORMATION = "alvodex.wakeuptrivia.pre_alarm_notification_information";
    /**
     * These three keys exist only inside the ContentValues returned by setAlarm. scheduleAlarm
     * reads them back to build its toast.
     */
    private static final String DAYS_UNTIL_ALARM_KEY = "DAYS_UNTIL_ALARM";
    private static final String HOURS_UNTIL_ALARM_KEY = "HOURS_UNTIL_ALARM";
    private static final String MINUTES_UNTIL_ALARM_KEY = "MINUTES_UNTIL_ALARM";
    public static final String ALARM_URI_EXTRA = "ALARM_URI_EXTRA";
    public static final String ALARM_TONE_URI_EXTRA = "ALARM_TONE_URI_EXTRA";
    /**
     * Boolean extra that marks an AlarmBroadcastReceiver intent as the pre-alarm notification
     * rather than the alarm itself.
     */
    public static final String PRE_ALARM_NOTIFICATION = "alvodex.wakeuptrivia.utility.pre_alarm_notification";
    /**
     * Long extra holding the real trigger time in epoch milliseconds, carried on the pre-alarm
     * intent.
     */
    public static final String PRE_ALARM_NOTIFICATION_ACTUAL_ALARM_TIME = "alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time";
    // Keys to determine whether snooze tile was actually a snooze
    public static final String PRE_ALARM_NOTIFICATION_SNOOZE = "alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze";
    /**
     * The hour is in 12-hour form (Calendar.HOUR, 0 to 11). It is paired with the AM/PM boolean in
     * the key below.
     */
    public static final String PRE_ALARM_NOTIFICATION_SNOOZE_HOUR = "alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_hour";
    public static final String PRE_ALARM_NOTIFICATION_SNOOZE_MINUTE = "alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_minute";
    public static final String PRE_ALARM_NOTIFICATION_SNOOZE_AMPM = "alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_am_pm";

    // String constants for calculating statistics
    public static final String OVERALL_CORRECT_COUNT = "com.alvodex.wakeuptrivia.utility.overall_correct";
    public static final String OVERALL_INCORRECT_COUNT = "com.alvodex.wakeuptrivia.utility.overall_incorrect";
    /**
     * Per-category keys are formed by appending the category name to this base, for example
     * CORRECT_COUNT_BASE + "History".
     */
    public static final String CORRECT_COUNT_BASE = "com.alvodex.wakeuptrivia.utility.correct_count_base_";
    public static final String INCORRECT_COUNT_BASE = "com.alvodex.wakeuptrivia.utility.incorrect_count_base_";
    public static final String AVAILABLE_CATEGORIES = "com.alvodex.wakeuptrivia.utility.available_categories";
    public static final String STREAK_COUNT_BASE = "com.alvodex.wakeuptrivia.utility.streak_count_base_";
    public static final String STREAK_HIGH_BASE = "com.alvodex.wakeuptrivia.utility.streak_high_base_";
    public static final String OVERALL_STREAK_COUNT = "com.alvodex.wakeuptrivia.utility.overall_streak_count";
    public static final String OVERALL_STREAK_HIGH = "com.alvodex.wakeuptrivia.utility.overall_streak_high";
    /**
     * Per-alarm-event counters. They are only incremented here, so they are reset elsewhere.
     */
    public static final String ALARM_EVENT_CORRECT_COUNT = "alvodex.wakeuptrivia.utility.current_alarm_event_correct_count";
    public static final String ALARM_EVENT_INCORRECT_COUNT = "alvodex.wakeuptrivia.utility.current_alarm_event_incorrect_count";
    public static final String DISMISSED_COUNT = "alvodex.wakeuptrivia.utility.dismissed_count";
    /**
     * The count of failed attempts for the current alarm. updateStatsAlarmDismissed turns each one
     * into 60 seconds and then resets it to 0.
     */
    public static final String DISMISS_TRIES = "alvodex.wakeuptrivia.utility.dismissed_tries";
    public static final String BEST_TIME_TO_DISMISS = "alvodex.wakeuptrivia.utility.best_time_to_dismiss_corrected";
    public static final String AVERAGE_TIME_TO_DISMISS = "alvodex.wakeuptrivia.utility.average_time_to_dismiss_corrected";
    public static final String CURRENT_ALARM_TIME_TO_DISMISS = "alvodex.wakeuptrivia.utility.current_alarm_time_to_dismiss_corrected";
    public static final String CURRENT_ALARM_TIME_TO_DISMISS_IS_BEST = "alvodex.wakeuptrivia.utility.current_alarm_time_to_dismiss_is_best";
    /**
     * The set of categories whose per-category keys were ever written. resetStatistics walks this
     * set to know which prefixed keys to remove.
     */
    public static final String CATEGORIES_WITH_STATS = "com.alvodex.wakeuptrivia.utility.categories_with_stats";

    /**
     * Array containing available color themes that can be put into a spinner for the settings fragment
     * The strings denote the color pairs associated with each theme
     *
     * @see ColorTheme
     */
    public static final String[] AVAILABLE_COLOR_THEMES = {
            "Red",
            "Pink",
            "Purple",
            "Blue",
            "Cyan (Default)",
            "Teal",
            "Green",
            "Gold",
            "Orange",
            "Brown",
    };

    /**
     * An array containing available alarm tone snooze durations.<br><br>
     * The strings represent the alarm snooze times available to the user. They should be in the same
     * order as the enum item associated with them in {@link SnoozeTime}.
     *
     * @see SnoozeTime
     */
    public static final String[] AVAILABLE_SNOOZE_DURATIONS = {
            "3 minutes",
            "5 minutes (Default)",
            "10 minutes",
            "15 minutes",
            "30 minutes",
    };

    /**
     * The current color theme being used by the app.
     */
    public static ColorTheme mColorTheme;

    /**
     * Ordinal of ColorTheme.CYAN, which matches the "(Default)" label at index 4 of
     * AVAILABLE_COLOR_THEMES.
     */
    public static final int DEFAULT_COLOR_THEME = 4;

    /**
     * The current alarm snooze duration.
     * <p>
     * The default value is {@link SnoozeTime#FIVE}
     */
    public static SnoozeTime mSnoozeTime = SnoozeTime.FIVE;

    /**
     * Key for the stored ColorTheme ordinal. The missing dot before "color" is part of the stored
     * key, so changing it would orphan existing settings.
     */
    public static final String COLOR_THEME = "alvodex.wakeuptriviacolor_theme";

    /*
    * 2 Hours representing how long before an alarm the pre alarm notification is scheduled.
    * This time is also used as the minimum lead time when scheduling with a time buffer.
    */
    static final long PRE_ALARM_NOTIFICATION_DURATION = 7_200_000;

    //The minimum number of questions that must be in the Trivia db in order for an option to be presented
    private static final int MIN_QUESTION_COUNT_THRESHOLD = 20;

    //Projection used to get a unique list of available difficulties
    private static final String[] TRIVIA_UNIQUE_DIFFICULTY_PROJECTION = new String[]{
            "DISTINCT difficulty"
    };

    //Projection used to get a unique list of available categories
    private static final String[] TRIVIA_UNIQUE_CATEGORY_PROJECTION = new String[]{
            "DISTINCT category"
    };

    //Projection used to select relevant columns from the Trivia table
    private static final String[] TRIVIA_COLUMNS = {
            "trivia._id",
            "used_state",
            "category",
    };

    //Index of this information within our projection
    private static final int COL_TRIVIA_ID = 0;
    /**
     * Indexes into TRIVIA_COLUMNS. Keep them in step with the array order.
     */
    private static final int COL_TRIVIA_USED_STATE = 1;
    private static final int COL_TRIVIA_CATEGORY = 2;

    //Projection used to select from the Alarm table
    private static final String[] ALARM_COLUMNS = {
            "trivia_idx",
            "trivia_ids",
            "_id",
            "trivia_uri",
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
            "active_state",
            "alarm_added_on",
            "alarm_trivia_state",
            "trivia_category",
            "trivia_difficulty",
    };

    //Index of this information within our projection
    private static final int COL_ALARM_TRIVIA_IDX = 0;
    /**
     * Indexes into ALARM_COLUMNS. Each one must equal the position of its column name above.
     */
    private static final int COL_ALARM_TRIVIA_IDS = 1;
    private static final int COL_ALARM_ID = 2;
    private static final int COL_ALARM_TRIVIA_URI = 3;
    private static final int COL_ALARM_TIME_HOURS = 4;
    private static final int COL_ALARM_TIME_MINUTES = 5;
    private static final int COL_ALARM_TIME_AM_PM = 6;
    private static final int COL_ALARM_RECURRENCE_STATE = 7;
    private static final int COL_ALARM_RECURRENCE_SUNDAY = 8;
    private static final int COL_ALARM_RECURRENCE_MONDAY = 9;
    private static final int COL_ALARM_RECURRENCE_TUESDAY = 10;
    private static final int COL_ALARM_RECURRENCE_WEDNESDAY = 11;
    private static final int COL_ALARM_RECURRENCE_THURSDAY = 12;
    private static final int COL_ALARM_RECURRENCE_FRIDAY = 13;
    private static final int COL_ALARM_RECURRENCE_SATURDAY = 14;
    private static final int COL_ALARM_FLAGGED_FOR_DELETION = 15;
    private static final int COL_ALARM_ACTIVE_STATE = 16;
    private static final int COL_ALARM_ADDED_ON = 17;
    private static final int COL_ALARM_TRIVIA_STATE = 18;
    private static final int COL_ALARM_TRIVIA_CATEGORY = 19;
    private static final int COL_ALARM_TRIVIA_DIFFICULTY = 20;

    //sort order for category and difficulty spinners, respectively. Should always be ascending order
    private static final String SORT_ORDER_CATEGORY = "category ASC";
    private static final String SORT_ORDER_DIFFICULTY = "difficulty ASC";

    /**
     * Updates the trivia column in the alarm at the uri.  Trivia Ids will represent a particular set
     * of questions and answers that relate to a particular category
     *
     * @param context  The context to run this in
     * @param alarmUri The uri of the alarm that we're updating
     * @param alarmId  The id of the alarm that we're updating
     * @param TAG      Log tag to use
     */
    static void updateTriviaIds(Context context, Uri alarmUri, long alarmId, String TAG) {
        // Category and difficulty are encoded in the alarm's trivia uri. Multiple difficulties are
        // joined into one ", "-separated string for the query uri.
        List<String> categories = TriviaEntry.getTriviaCategoryFromUri(alarmUri);
        String difficulty = TextUtils.join(", ", TriviaEntry.getTriviaDifficultyFromUri(alarmUri));
        JSONArray triviaJSONArray = new JSONArray();

        // "Random" expands to every category with enough questions. That list itself begins with
        // "Random", which therefore takes part in the shuffle like any other entry.
        if (categories != null && categories.contains("Random")) {
            categories = getAvailableCategories(context);
        }

        if (categories != null) {
            // Shuffling before taking the first three gives each alarm a random subset of
            // categories rather than always the alphabetically first ones.
            Collections.shuffle(categories);

            // At most three categories contribute one question each, so the stored array holds 0
            // to 3 ids. The loop still visits every category but does nothing after the third.
            int count = 0;
            for (String cat : categories) {
                if (count < 3) {
                    // This uri asks for questions in this category and difficulty whose used state
                    // is false, ordered randomly, so the first unused row is a random pick.
                    Uri alarmTriviaUri = TriviaEntry.buildTriviaUriWithCatAndDiffandUsedState(cat, difficulty, false);
                    Cursor result = context.getContentResolver()
                            .query(alarmTriviaUri, TRIVIA_COLUMNS, null, null, "RANDOM()");

                    //If there were no results with a zero value in the used column, then update the set and try again
                    Long triviaId = collectTriviaId(result);
                    // -1 means no unused question exists. The set is recycled by clearing used
                    // flags, and then the query runs once more.
                    if (triviaId == -1) {
                        //Reset the used state of the questions in this category and difficulty
                        clearUsedStateFromTriviaSet(context, TriviaEntry.buildTriviaUriWithCatAndDiffandUsedState(cat, difficulty, true));

                        if (result != null) {
                            result.close();
                        }

                        //Try to get a result again
                        result = context.getContentResolver().query(alarmTriviaUri, TRIVIA_COLUMNS, null, null, "RANDOM()");

                        //If this result was null then there aren't any questions for that category in the table
                        triviaId = collectTriviaId(result);
                        // A second -1 means the category has no questions at all for this
                        // difficulty. It is logged and skipped, so the array may end up shorter
                        // than three.
                        if (triviaId == -1) {
                            Log.e(TAG, String.format("Failed to find any trivia ids for %s category in update process", cat));
                            FirebaseCrash.log(String.format("Failed to find any trivia ids for %s category in update process", cat));
                        } else {
                            //insert our second attempts value into the triviaIdArray
                            triviaJSONArray.put(triviaId);
                        }
                    } else {
                        //If our first query gave us a usable result then put that in place in the triviaIdArray
                        triviaJSONArray.put(triviaId);
                    }
                }

                count += 1;
            }

            // An empty array is never written, so the alarm keeps its previous trivia_ids value.
            if (triviaJSONArray.length() > 0) {

                JSONArray shuffledTriviaArray = new JSONArray();

                boolean shuffleSuccess = true;
                try {
                    // shuffleJsonArray shuffles in place and returns the same instance. On failure
                    // the unshuffled ids are stored instead.
                    shuffledTriviaArray = shuffleJsonArray(triviaJSONArray);
                } catch (JSONException e) {
                    shuffleSuccess = false;
                    FirebaseCrash.log(String.format("JSON Exception when trying to shuffle trivia ids. triviaJSONArray: %s", triviaJSONArray.toString()));
                    FirebaseCrash.report(new Exception("JSON Exception when trying to shuffle trivia ids"));
                    e.printStackTrace();
                }

                ContentValues alarmUpdateValues = new ContentValues();

                if (shuffleSuccess && shuffledTriviaArray.length() > 0) {
                    alarmUpdateValues.put("trivia_ids", shuffledTriviaArray.toString());
                } else {
                    alarmUpdateValues.put("trivia_ids", triviaJSONArray.toString());
                }

                if (shuffledTriviaArray.length() <= 0) {
                    FirebaseCrash.report(new Exception("Shuffled trivia id array was zero length"));
                }

                // Index 0 restarts the question sequence at the front of the freshly written id
                // array. getTriviaQuestion relies on this pairing.
                alarmUpdateValues.put("trivia_idx", 0);
                Uri alarmToUpdateUri = AlarmsContract.AlarmsEntry.buildAlarmUri(alarmId);

                // The update targets the alarm row by id, not alarmUri, because alarmUri is the
                // trivia-selection uri rather than the alarm's own uri.
                context.getContentResolver().update(alarmToUpdateUri, alarmUpdateValues, null, null);
            } else {
                Log.e(TAG, String.format("Failed to find any trivia ids category in update process.URI: %s. Alarm ID: %s", alarmUri, alarmId));
                FirebaseCrash.log(String.format("Failed to find any trivia ids category in update process.URI: %s. Alarm ID: %s", alarmUri, alarmId));
            }
        } else {
            Log.e(TAG, String.format("Failed to get trivia categories while updating Trivia Ids. URI: %s", alarmUri));
            FirebaseCrash.log(String.format("Failed to get trivia categories while updating Trivia Ids. URI: %s", alarmUri));
        }
    }

    /**
     * Clears the used state of the first two questions right away and the rest in the background.
     *
     * @param context The calling context
     * @param uri     the trivia uri for the selection.
     */
    private static void clearUsedStateFromTriviaSet(Context context, Uri uri) {
        // The uri selects the used questions (used state true) for this category and difficulty.
        Cursor result = context.getContentResolver().query(uri, TRIVIA_COLUMNS, null, null, null);
        if (result != null && result.moveToFirst()) {
            // Stops after two rows or at the end of the cursor. With one used row, only that row
            // is cleared.
            for (int i = 0; !result.isAfterLast() && i < 2; i++) {

                Uri questionUriToUpdate = TriviaEntry.buildTriviaUri(result.getLong(COL_TRIVIA_ID));

                //Update all question selected on this pass by setting their used state to zero;
                ContentValues values = new ContentValues();
                values.put("used_state", 0);
                context.getContentResolver().update(questionUriToUpdate, values, null, null);
                result.moveToNext();
            }
        }

        if (result != null) {
            result.close();
        }

        // The background task re-queries the same used-state uri, so it also sees the two rows
        // cleared above only if the provider has not applied those updates yet. The context is
        // passed in so the task can reach the content resolver off the main thread.
        new ClearRemainingUsedStateTask().execute(uri, context);
    }

    /**
     * Clears the used flag on every question the given uri returns. The args are the uri at index
     * 0 and a Context at index 1, in that order.
     */
    private static class ClearRemainingUsedStateTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... objects) {
            int count = 0;

            Uri uri = (Uri) objects[0];
            Context context = (Context) objects[1];

            Cursor result;

            //Reset the used state of every question in the set.
            result = context.getContentResolver().query(uri, TRIVIA_COLUMNS, null, null, null);
            // An empty or null cursor clears nothing and logs nothing.
            if (result != null && result.moveToFirst()) {
                while (!result.isAfterLast()) {

                    Uri uriToUpdate = TriviaEntry.buildTriviaUri(result.getLong(COL_TRIVIA_ID));
                    ContentValues values = new ContentValues();
                    values.put("used_state", 0);
                    context.getContentResolver().update(uriToUpdate, values, null, null);
                    result.moveToNext();

                    ++count;
                }

                // The count includes every row the used-state query returned at this point.
                Log.d(LOG_TAG, String.format("doInBackground: trivia questions cleared: %d", count));
            }

            if (result != null) {
                result.close();
            }

            return null;
        }
    }

    /**
     * Returns the value of the trivia id column if the record was not marked as having been used
     * or returns -1 as a default value if no record was found or if there was an error
     *
     * @param cursor The cursor returned from the query, analyze this for the trivia id of the next question
     * @return the trivia Id we determined to be next or -1 if there was an error
     */
    public static Long collectTriviaId(Cursor cursor) {
        //default value of triviaId is -1
        Long triviaId = (long) -1;
        // Returns the id of the first row whose used state is 0 or less, in cursor order. With the
        // random sort used by callers, that is a random unused question. The cursor is always
        // closed by this method, so callers must not reuse it.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                //If this trivia element hasn't been used before, then use it
                if (cursor.getInt(COL_TRIVIA_USED_STATE) <= 0) {
                    triviaId = cursor.getLong(COL_TRIVIA_ID);
                    cursor.close();
                    break;
                }

                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return triviaId;
    }

    /**
     * Given a particular Alarm id, reads trivia data contained within that row to determine which
     * question to display. Column field trivia_idx contains an integer corresponding to an element
     * in the JSON array stored in trivia_id field.
     *
     * @param context The calling context
     * @param alarmId The id of the alarm that we're working with
     * @param TAG     Log tag to use
     * @return The id of the trivia question that we're going to try with or -1 if there's an error
     */
    public static long getTriviaQuestion(Context context, long alarmId, String TAG) {
        Uri alarmUri = AlarmsContract.AlarmsEntry.buildAlarmUri(alarmId);

        Cursor selectionCursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);
        try {

            //Check to see if our cursor returned null or was empty
            if (selectionCursor != null && selectionCursor.moveToFirst()) {

                // trivia_idx points at the next element of the trivia_ids JSON array to try. It
                // may already be past the end, which triggers a refill below.
                int triviaIndex = selectionCursor.getInt(COL_ALARM_TRIVIA_IDX);
                JSONArray triviaJsonArray = new JSONArray(selectionCursor.getString(COL_ALARM_TRIVIA_IDS));
                boolean triviaJsonArrayWasEmpty = false;

                //check to make sure there's at least one element in our triviaJsonArray
                if (triviaJsonArray.length() < 1) {
                    FirebaseCrash.log("TriviaIdArray was empty.");
                    triviaJsonArrayWasEmpty = true;
                    updateTriviaIds(context, Uri.parse(selectionCursor.getString(COL_ALARM_TRIVIA_URI)), alarmId, TAG);

                    //close the old cursor that was empty
                    selectionCursor.close();

                    //reinitialize our cursor and triviaJsonArray
                    selectionCursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);

                    //check that we got a non-empty cursor
                    if (selectionCursor != null && selectionCursor.moveToFirst()) {
                        triviaJsonArray = new JSONArray(selectionCursor.getString(COL_ALARM_TRIVIA_IDS));
                        triviaIndex = selectionCursor.getInt(COL_ALARM_TRIVIA_IDX);
                    } else {
                        Log.e(TAG, "got a null or empty cursor after resetting trivia set.");
                        return -1;
                    }
                }

                long triviaId = -1;

                //only try the max times the number of questions in the trivia set
                //if a question hasn't been used yet then break out of the for loop
                int j = 0;
                // The loop is bounded by the array length, so at most one pass over the set is
                // made looking for an unused question.
                for (; j < triviaJsonArray.length(); ++j) {
                    // Running off the end of the array regenerates the id set and resets the index
                    // to 0, and the scan then continues from the new array.
                    if (triviaIndex >= triviaJsonArray.length()) {
                        updateTriviaIds(context, Uri.parse(selectionCursor.getString(COL_ALARM_TRIVIA_URI)), alarmId, TAG);

                        //again close the cursor taht was exhausted
                        selectionCursor.close();

                        //reinitialize cursor and triviaJsonArray
                        selectionCursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);

                        //check that we got a non-empty cursor
                        if (selectionCursor != null && selectionCursor.moveToFirst()) {
                            triviaJsonArray = new JSONArray(selectionCursor.getString(COL_ALARM_TRIVIA_IDS));
                            triviaIndex = selectionCursor.getInt(COL_ALARM_TRIVIA_IDX);
                        } else {
                            Log.e(TAG, "got a null or empty cursor after resetting trivia set.");
                            return -1;
                        }
                    }

                    // Even when every candidate is already used, triviaId holds the last one
                    // tried, so a question is still returned rather than -1.
                    triviaId = triviaJsonArray.getLong(triviaIndex);
                    Uri uri = TriviaEntry.buildTriviaUri(triviaId);
                    Cursor triviaCursor = context.getContentResolver().query(uri, TRIVIA_COLUMNS, null, null, null);

                    if (triviaCursor != null && triviaCursor.moveToFirst()) {
                        // A question with used state 0 or less is the pick. Breaking here leaves
                        // triviaIndex pointing at it.
                        if (triviaCursor.getInt(COL_TRIVIA_USED_STATE) <= 0) {
                            triviaCursor.close();
                            break;
                        }
                    }

                    if (triviaCursor != null) {
                        triviaCursor.close();
                    }
                    // Moves on to the next stored id when the current one is used or missing.
                    triviaIndex += 1;
                }

                // -1 here means the array had no elements to try, even after the refill. The row
                // details are logged for diagnosis.
                if (triviaId == -1) {
                    FirebaseCrash.log(String.format("triviaId still -1 when trying to clear used state. triviaIdx: %s, alarmUri: %s, tries: %s, triviaIdArray: %s trivia category: %s, trivia difficulty: %s, alarmTriviaIdString: %striviaIdArrayEmpty: %b",
                            String.valueOf(triviaIndex), alarmUri.toString(), String.valueOf(j), triviaJsonArray.toString(), selectionCursor.getString(COL_ALARM_TRIVIA_CATEGORY), selectionCursor.getString(COL_ALARM_TRIVIA_DIFFICULTY), selectionCursor.getString(COL_ALARM_TRIVIA_IDS), triviaJsonArrayWasEmpty));
                }


                selectionCursor.close();

                //Increment trivia index and then update the alarm to reflect that.
                ContentValues values = new ContentValues();
                // Stores the index one past the chosen question. For example, picking element 1
                // stores 2, and the next call starts at element 2.
                values.put("trivia_idx", triviaIndex + 1);
                context.getContentResolver().update(alarmUri, values, null, null);

                //Mark the Trivia table entry as having been used
                Uri questionUri = TriviaEntry.buildTriviaUri(triviaId);
                ContentValues usedState = new ContentValues();
                // Marking the question used keeps it from being picked again until its category
                // and difficulty set is recycled in updateTriviaIds.
                usedState.put("used_state", 1);
                context.getContentResolver().update(questionUri, usedState, null, null);

                return triviaId;
            } else {
                Log.e(TAG, "null or empty cursor when trying to get a trivia question id for the Alarm");
                return -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON exception while trying to get Trivia Question for Alarm...");
        }
        selectionCursor.close();
        return -1;
    }

    /**
     * Schedule the next active alarm. If the alarm is in the past then schedule the alarm for
     * the next day, or if the alarm doesn't have a recurrence state day(s) then set it up to
     * occur at that time the next day.
     *
     * @param alarmUri          A content uri used to schedule the particular alarm that we want
     * @param context           The context from which this method is being called
     * @param showMessage       True to show a toast message, false otherwise
     * @param enforceTimeBuffer True to schedule an alarm as active only if there is ample time
     *                          before the alarm should go off, false otherwise
     * @return A ContentValues container with information on days, hours, and minutes until
     * next active alarm
     */
    public static ContentValues scheduleAlarm(Context context, Uri alarmUri, boolean showMessage, boolean enforceTimeBuffer) {
        // Schedules the alarm's next trigger and returns the days, hours and minutes until it, for
        // use by the toast. If the row is missing, the result is empty.
        Log.d(LOG_TAG, "Scheduling alarm id: " + AlarmsContract.AlarmsEntry.getAlarmIdFromUri(alarmUri));
        Cursor test = context.getContentResolver().query(AlarmsContract.AlarmsEntry.CONTENT_URI, null, null, null, null);
        if (test != null) {
            Log.e(LOG_TAG, "Number of alarms in db: " + test.getCount());
            test.close();
        }
        ContentValues result = new ContentValues();

        // Set when a matching weekday was today but its time had already passed or fell inside
        // the time buffer. Used as a fallback after the weekday scan.
        boolean alarmPassedToday = false;
        boolean alarmIsScheduledCorrectly = false;

        Calendar now = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();

        //Alarms go off at the start of the minute
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        Cursor alarm = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);
        if (alarm != null && alarm.moveToFirst()) {
            //split format into hours, minutes, and AM/PM
            int hour = alarm.getInt(COL_ALARM_TIME_HOURS);

            int minuteOfHour = alarm.getInt(COL_ALARM_TIME_MINUTES);

            boolean am_pm = false;
            if (alarm.getInt(COL_ALARM_TIME_AM_PM) > 0) {
                am_pm = true;
            }

            //ContentValues from alarm table
            boolean recurrenceState = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_STATE) > 0) {
                recurrenceState = true;
            }

            boolean recurrenceSunday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_SUNDAY) > 0) {
                recurrenceSunday = true;
            }

            boolean recurrenceMonday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_MONDAY) > 0) {
                recurrenceMonday = true;
            }

            boolean recurrenceTuesday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_TUESDAY) > 0) {
                recurrenceTuesday = true;
            }

            boolean recurrenceWednesday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_WEDNESDAY) > 0) {
                recurrenceWednesday = true;
            }

            boolean recurrenceThursday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_THURSDAY) > 0) {
                recurrenceThursday = true;
            }

            boolean recurrenceFriday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_FRIDAY) > 0) {
                recurrenceFriday = true;
            }

            boolean recurrenceSaturday = false;
            if (alarm.getInt(COL_ALARM_RECURRENCE_SATURDAY) > 0) {
                recurrenceSaturday = true;
            }

            alarm.close();

            if (recurrenceState) {
                // The list order is Sunday to Saturday, so index DAY_OF_WEEK - 1 (where
                // Calendar.SUNDAY is 1) selects that day's flag.
                List<Boolean> calendarDays = Arrays.asList(recurrenceSunday, recurrenceMonday, recurrenceTuesday,
                        recurrenceWednesday, recurrenceThursday, recurrenceFriday, recurrenceSaturday);

                //If we have a repeating week schedule, then get the first active day
                Calendar alarmCalendar = alarmTime;

                alarmCalendar.set(Calendar.HOUR, hour);
                alarmCalendar.set(Calendar.MINUTE, minuteOfHour);
                alarmCalendar.set(Calendar.AM_PM, am_pm ? Calendar.PM : Calendar.AM);

                //check if we can find the next active day. If we can't find it then the alarm
                //must have already passed for the week...schedule it for seven days from the current day
                /*
                Check the calendarDays boolean array to see if there is an alarm set for that day of the
                week. Add 1 just in case we pass it having scheduled it at first. Keep looking till we find
                a day it applies to.
                 */
                for (int i = 1; i < 8; ++i) {
                    if (calendarDays.get(alarmCalendar.get(Calendar.DAY_OF_WEEK) - 1)) {
                        // Today (i == 1) only counts if the time is still ahead of now. Later days
                        // are always in the future.
                        if (i != 1 || alarmCalendar.getTimeInMillis() >= now.getTimeInMillis()) {
                            if (enforceTimeBuffer) {
                                // With the buffer enforced, a day is taken only if it is more than
                                // 2 hours away. Otherwise the flag is dropped so the next matching
                                // day is accepted as is.
                                if (alarmCalendar.getTimeInMillis() - now.getTimeInMillis() > PRE_ALARM_NOTIFICATION_DURATION) {
                                    result = setAlarm(context, alarmUri, alarmCalendar, now);
                                    alarmIsScheduledCorrectly = true;
                                    break;
                                } else {
                                    //Too close to now; later days are scheduled without the buffer
                                    enforceTimeBuffer = false;
                                    alarmPassedToday |= i == 1;
                                }
                            } else {
                                result = setAlarm(context, alarmUri, alarmCalendar, now);
                                alarmIsScheduledCorrectly = true;
                                break;
                            }
                        } else {
                            alarmPassedToday = true;
                        }
                    }

                    // Adding to DAY_OF_WEEK advances the full date, rolling over into the next
                    // week or month as needed.
                    alarmCalendar.add(Calendar.DAY_OF_WEEK, 1);
                }

                // If the only matching day was today and its time had passed or was too close, the
                // calendar has now advanced seven days, so the alarm lands on the same weekday next
                // week.
                if (!alarmIsScheduledCorrectly && alarmPassedToday) {
                    result = setAlarm(context, alarmUri, alarmCalendar, now);
                }
            } else {
                //if there's no repeating alarm schedule...set the alarm for its time today,
                //or the next day if that time has already passed

                if (!enforceTimeBuffer) {
                    Calendar alarmCalendarNoRepeat = alarmTime;

                    alarmCalendarNoRepeat.set(Calendar.HOUR, hour);
                    alarmCalendarNoRepeat.set(Calendar.MINUTE, minuteOfHour);
                    alarmCalendarNoRepeat.set(Calendar.AM_PM, am_pm ? Calendar.PM : Calendar.AM);

                    // A time equal to or before now moves to tomorrow. For example, 07:00 set at
                    // 07:30 fires at 07:00 the next day.
                    if (now.getTimeInMillis() >= alarmCalendarNoRepeat.getTimeInMillis()) {
                        alarmCalendarNoRepeat.add(Calendar.DAY_OF_YEAR, 1);
                    }

                    result = setAlarm(context, alarmUri, alarmCalendarNoRepeat, now);
                }
            }

            // The toast reads keys that only setAlarm fills. If nothing was scheduled, these keys
            // are absent from the result.
            if (showMessage) {
                int days = result.getAsInteger(DAYS_UNTIL_ALARM_KEY);
                int hours = result.getAsInteger(HOURS_UNTIL_ALARM_KEY);
                int minutes = result.getAsInteger(MINUTES_UNTIL_ALARM_KEY);

                boolean needToAddAnd = false;

                //String for message
                String alarmMessage = "Alarm set for";

                //build message to show to user using factors found above
                if (days > 0) {
                    //For days
                    alarmMessage += (" " + days + " day");
                    if (days > 1) {
                        alarmMessage += "s";
                    }
                    needToAddAnd = true;
                }

                // A comma is used when minutes follow, giving forms like "1 day, 2 hours and 5
                // minutes" or "1 day and 2 hours".
                if (hours > 0) {
                    //For hours
                    if (needToAddAnd) {
                        if (minutes > 0) {
                            alarmMessage += ",";
                        } else {
                            alarmMessage += " and";
                        }
                    }
                    alarmMessage += (" " + hours + " hour");
                    if (hours > 1) {
                        alarmMessage += "s";
                    }
                    needToAddAnd = true;
                }

                if (minutes > 0) {
                    //For minutes
                    if (needToAddAnd) {
                        alarmMessage += " and";
                    }
                    alarmMessage += (" " + minutes + " minute");
                    if (minutes > 1) {
                        alarmMessage += "s";
                    }
                }
                alarmMessage += " from now.";
                Toast.makeText(context, alarmMessage, Toast.LENGTH_LONG).show();
            }

            //Enable the boot receiver
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference caches that BootReceiver is already enabled, so PackageManager is
            // only called on the first schedule after a disable.
            if (!preferences.getBoolean("BOOT_RECEIVER_ENABLE_PREF", false)) {

                enableBootReceiver(context);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("BOOT_RECEIVER_ENABLE_PREF", true);
                editor.apply();
            }
        } else {
            Log.e(LOG_TAG, "Got null or empty cursor when trying to schedule alarm.");
        }
        return result;
    }

    /**
     * Given a valid calendar object for an alarm, set an alarmAlarmClockInfo
     *
     * @param context            The context we're working in
     * @param alarmUri           The uri of the alarm we're trying to use
     * @param alarmTriggerTime   Calendar object that holds information on when the alarm should go off
     * @param now                Calendar object holding the current time
     * @return A values set which contains the days, hours and minutes left until the alarm
     */
    public static ContentValues setAlarm(Context context, Uri alarmUri, Calendar alarmTriggerTime,
                                         Calendar now) {
        // Computes the remaining time field by field, borrowing across minutes, hours and days
        // instead of subtracting milliseconds. For example, from Mon 22:50 to Tue 07:10: days = 1,
        // hours = -15 → 9 with days 0, minutes = -40 → 20 with hours 8, giving 0 d 8 h 20 m.
        ContentValues result = new ContentValues();
        // The weekday difference is wrapped into 0 to 6, for example Saturday (7) to Monday (2)
        // gives -5 + 7 = 2.
        int days = alarmTriggerTime.get(Calendar.DAY_OF_WEEK) - now.get(Calendar.DAY_OF_WEEK);

        if (days < 0) {
            days += 7;
        }

        int hours = alarmTriggerTime.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.HOUR_OF_DAY);
        if (hours < 0) {
            hours += 24;
            // Borrowing a day from 0 wraps to 6, which treats the target as late in the coming
            // week.
            if (days == 0) {
                days = 6;
            } else {
                days -= 1;
            }
        }

        int minutes = alarmTriggerTime.get(Calendar.MINUTE) - now.get(Calendar.MINUTE);
        if (minutes < 0) {
            minutes += 60;
            // With hours at 0, the borrow passes up to days and hours becomes 23.
            if (hours == 0) {
                if (days == 0) {
                    days = 6;
                    hours = 23;
                } else {
                    days -= 1;
                    hours = 23;
                }
            } else {
                hours -= 1;
            }
        }

        //An alarm at the current minute is reported as a full week away
        if (days == 0 && hours == 0 && minutes == 0) {
            days = 6;
            hours = 23;
            minutes = 59;
        }

        PendingIntent alarmPendingIntent = getPendingIntentForAlarm(context, alarmUri);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Create a pending intent using the MainActivity which will show when a user opens the next alarm info under normal settings
        Intent showIntent = new Intent(context, MainActivity.class);
        // Request code 0 is shared by every alarm's show intent, so all alarms open the same
        // MainActivity pending intent.
        PendingIntent showPendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTriggerTime.getTimeInMillis(), showPendingIntent);

        //set the alarm clock using the alarm info object
        Log.d(LOG_TAG, "Calling setAlarmClock");

        // From Android 12 (S), setAlarmClock requires exact-alarm permission. Without it, the
        // clock alarm is skipped but the pre-alarm below is still set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (manager.canScheduleExactAlarms()) {
                manager.setAlarmClock(alarmClockInfo, alarmPendingIntent);
            }
        } else {
            manager.setAlarmClock(alarmClockInfo, alarmPendingIntent);
        }

        //set up pre alarm notification
        long preAlarmNotificationTime = alarmTriggerTime.getTimeInMillis() - PRE_ALARM_NOTIFICATION_DURATION;
        // An inexact RTC_WAKEUP alarm. This uses a different request code from the main alarm, so
        // it does not replace it.
        manager.set(AlarmManager.RTC_WAKEUP, preAlarmNotificationTime,
                getPendingIntentForPreAlarm(context, alarmUri, alarmTriggerTime));

        result.put(HOURS_UNTIL_ALARM_KEY, hours);
        result.put(MINUTES_UNTIL_ALARM_KEY, minutes);
        result.put(DAYS_UNTIL_ALARM_KEY, days);

        return result;
    }

    /**
     * Creates a pending intent that can be used for an alarm with the AlarmManager
     *
     * @param context  The context we're working in
     * @param alarmUri The Uri of the alarm that we're using
     * @return Pending Intent that can be used with AlarmManager
     */
    public static PendingIntent getPendingIntentForAlarm(Context context, Uri alarmUri) {
        // The alarm's alarm_added_on value serves as the request code, which keeps each alarm's
        // PendingIntent distinct. A missing row falls back to 0.
        Cursor alarm = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);
        int requestCode = 0;
        if (alarm != null && alarm.moveToFirst()) {
            requestCode = alarm.getInt(COL_ALARM_ADDED_ON);
        }
        if (alarm != null) {
            alarm.close();
        }
        Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        // The alarm uri set as intent data identifies the alarm to the receiver. Cancelling needs
        // the same data and request code.
        alarmIntent.setData(alarmUri);

        return PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates a pending intent that can be used for a pre alarm intention with the AlarmManager
     * <p>
     * The boolean value of PRE_ALARM_NOTIFICATION will be set to true in order to differentiate the
     * pre alarm notification intent from a regular alarm intent.
     *
     * @param context   The context we're working in
     * @param alarmUri  The Uri of the alarm that we're using
     * @param alarmTime The time that the alarm is set to go off.  If null then the extra will not be included
     * @return Pending Intent that can be used with AlarmManager
     */
    public static PendingIntent getPendingIntentForPreAlarm(Context context, Uri alarmUri, Calendar alarmTime) {
        // The request code is alarm_added_on + 1, so the pre-alarm intent never collides with the
        // same alarm's main intent. Two alarms whose values differ by exactly 1 would collide.
        Cursor alarm = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);
        int requestCode = 0;

        if (alarm != null && alarm.moveToFirst()) {
            requestCode = alarm.getInt(COL_ALARM_ADDED_ON);
        }

        if (alarm != null) {
            alarm.close();
        }
        Intent preAlarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        preAlarmIntent.setData(alarmUri);
        preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION, true);

        // Extras do not affect PendingIntent matching, so calling with a null time still yields an
        // intent that cancels the scheduled pre-alarm.
        if (alarmTime != null) {
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION_ACTUAL_ALARM_TIME, alarmTime.getTimeInMillis());
        }

        // FLAG_UPDATE_CURRENT puts this alarm time into a pending intent that already exists.
        return PendingIntent.getBroadcast(context, requestCode + 1, preAlarmIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns a list of strings that represents possible difficulties from a given category.
     * Will only return a category in the list if their are more than 20 questions in that
     * difficulty.
     *
     * @param context    The context to run this method in
     * @param categories The category that we're trying to get available difficulties for
     * @return List of difficulties, always starting with "Random"
     */

    public static List<String> getAvailableDifficultiesWithCategory(Context context, String categories) {
        // The result always starts with "Random" and then lists only Easy, Medium and Hard, in
        // that order. Other difficulty names are dropped.
        Uri triviaUri = TriviaEntry.buildTriviaUriWithCategory(categories);
        Cursor difficultyCursor = context.getContentResolver().query(triviaUri, TRIVIA_UNIQUE_DIFFICULTY_PROJECTION, null, null, SORT_ORDER_DIFFICULTY);

        List<String> result = new ArrayList<>();

        if (difficultyCursor != null && difficultyCursor.moveToFirst()) {
            List<String> tempAddable = new ArrayList<>();

            while (!difficultyCursor.isAfterLast()) {
                String tempDiff = difficultyCursor.getString(0);

                Uri selectionUri = TriviaEntry.buildTriviaUriWithCatAndDiff(categories, tempDiff);
                Cursor testCursor = context.getContentResolver().query(selectionUri, null, null, null, null);

                if (testCursor != null) {
                    // Strictly more than 20 questions are required, so a difficulty with exactly
                    // 20 is left out.
                    if (testCursor.getCount() > MIN_QUESTION_COUNT_THRESHOLD) {
                        // Capitalizes the first letter ("easy" → "Easy") to match the labels
                        // checked below. An empty difficulty string would throw here.
                        tempAddable.add(tempDiff.substring(0, 1).toUpperCase() + tempDiff.substring(1));

                    }
                }


                if (testCursor != null) {
                    testCursor.close();
                }

                difficultyCursor.moveToNext();
            }

            result.add("Random");

            if (tempAddable.contains("Easy")) {
                result.add("Easy");
            }

            if (tempAddable.contains("Medium")) {
                result.add("Medium");
            }

            if (tempAddable.contains("Hard")) {
                result.add("Hard");
            }
        } else {
            Log.e(LOG_TAG, "failed to get any values for the difficulty spinner from the trivia table");
            result.add("Random");
        }

        if (difficultyCursor != null) {
            difficultyCursor.close();
        }

        return result;
    }


    /**
     * Method that takes all categories that have at least 20 questions in them
     * and places them into an array set and places that result into shared preferences
     *
     * @param context The caller's context
     */
    public static void captureAvailableCategoriesPref(Context context) {
        // Refreshes AVAILABLE_CATEGORIES incrementally. Categories found with at least 20
        // questions are added, categories found with fewer are removed, and names no longer in the
        // table stay in the set.
        Uri triviaUri = TriviaEntry.CONTENT_URI;
        Cursor categoryCursor = context.getContentResolver().query(triviaUri, TRIVIA_UNIQUE_CATEGORY_PROJECTION, null, null, SORT_ORDER_CATEGORY);

        if (categoryCursor != null && categoryCursor.moveToFirst()) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            //Copy the stored set, since the instance returned by getStringSet must not be modified
            Set<String> availableCategories = new HashSet<>(prefs.getStringSet(AVAILABLE_CATEGORIES, new HashSet<String>()));

            while (!categoryCursor.isAfterLast()) {
                String category = categoryCursor.getString(0);

                Uri selectionUri = TriviaEntry.buildTriviaUriWithCategory(category);
                Cursor testCursor = context.getContentResolver().query(selectionUri, null, null, null, null);

                if (testCursor != null) {
                    // At least 20 questions qualify a category, which is one fewer than the
                    // per-difficulty threshold.
                    if (testCursor.getCount() >= MIN_QUESTION_COUNT_THRESHOLD) {
                        availableCategories.add(category);
                    } else {
                        availableCategories.remove(category);
                    }
                    testCursor.close();
                }

                categoryCursor.moveToNext();
            }

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(AVAILABLE_CATEGORIES, availableCategories);
            editor.apply();
        } else {
            Log.e(LOG_TAG, "failed to get any values when refreshing the available category set");
        }

        if (categoryCursor != null) {
            categoryCursor.close();
        }
    }

    /**
     * Returns a list of strings that represents possible categories that have at least 20 questions.
     * <p>
     * This method should only be used for generating values when creating a new alarm as it takes
     * a substantially longer amount of time to execute than getting values from the available answer
     * shared preference
     *
     * @param context The context to run this method in
     * @return List of categories, always starting with "Random"
     */
    public static List<String> getAvailableCategories(Context context) {
        // Queries the table directly rather than reading AVAILABLE_CATEGORIES, so the result
        // reflects the current question counts.
        List<String> result = new ArrayList<>();

        Uri triviaUri = TriviaEntry.CONTENT_URI;
        Cursor categoryCursor = context.getContentResolver().query(triviaUri, TRIVIA_UNIQUE_CATEGORY_PROJECTION, null, null, SORT_ORDER_CATEGORY);

        if (categoryCursor != null && categoryCursor.moveToFirst()) {

            while (!categoryCursor.isAfterLast()) {
                String category = categoryCursor.getString(0);

                Uri selectionUri = TriviaEntry.buildTriviaUriWithCategory(category);
                Cursor testCursor = context.getContentResolver().query(selectionUri, null, null, null, null);

                if (testCursor != null) {
                    if (testCursor.getCount() >= MIN_QUESTION_COUNT_THRESHOLD) {
                        result.add(category);
                    } else {
                        Log.d(LOG_TAG, category + " didn't have enough questions in it. Only had " + testCursor.getCount());
                    }
                    testCursor.close();
                }

                categoryCursor.moveToNext();
            }

            // The sort happens before "Random" is inserted, so "Random" always stays first
            // regardless of alphabetical order.
            Collections.sort(result);
        } else {
            Log.e(LOG_TAG, "failed to get any values for the category spinner from the trivia table");
        }

        if (categoryCursor != null) {
            categoryCursor.close();
        }

        // Added even when the query fails, so the list is never empty.
        result.add(0, "Random");
        return result;
    }

    /**
     * Checks to see if a particular category and difficulty contains more than
     * 20 questions.
     *
     * @param context    Context calling this method
     * @param categories the category part of the category and difficulty to test
     * @param difficulty the selected difficulty part of the category and difficulty to test
     * @return True if there are more than 20 questions in the category and difficulty
     * false otherwise.
     */
    public static boolean validateCategorySelection(Context context, String categories, String difficulty) {
        // Returns false on a null cursor as well as on too few questions.
        boolean result = false;
        Uri selectionUri = TriviaEntry.buildTriviaUriWithCatAndDiff(categories, difficulty);
        Cursor testCursor = context.getContentResolver().query(selectionUri, null, null, null, null);

        if (testCursor != null) {
            // Same strict threshold as getAvailableDifficultiesWithCategory: at least 21 questions
            // are needed.
            if (testCursor.getCount() > MIN_QUESTION_COUNT_THRESHOLD) {
                result = true;
            }

            testCursor.close();
        } else {
            Log.e(LOG_TAG, "Null cursor when trying to validate category selection");
        }

        return result;
    }

    /**
     * Snoozes an alarm for the snooze duration stored in preferences.
     * If the alarm was snoozed from a pre alarm notification whose original alarm time is at least
     * 10 seconds away, the alarm is simply scheduled as per normal operation.
     *
     * @param context  The calling context
     * @param alarmUri Uri of the alarm to snooze
     */
    public static void snoozeAlarm(Context context, Uri alarmUri) {
        // A non-zero value means a pre-alarm entry exists for this alarm, holding the original
        // trigger time in milliseconds.
        long originalAlarmTime = getPreAlarmInfo(alarmUri, context);
        long alarmDifference = originalAlarmTime - Calendar.getInstance().getTimeInMillis();

        // Snoozing happens when there is no pre-alarm record or the original time is under 10
        // seconds away (10,000 ms) or already past. Otherwise the alarm is simply rescheduled
        // normally.
        if (originalAlarmTime == 0 || alarmDifference < 10_000) {

            //Check to see how many minutes to snooze for
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored int is used directly as the number of minutes to add. The default is 5.
            int snoozeTimeMinute = sharedPreferences.getInt("alvodex.wakeuptriviasnooze_duration", 5);

            Log.d(LOG_TAG, String.format("Snoozing the alarm for %d minutes...", snoozeTimeMinute));
            Calendar snoozeTime = Calendar.getInstance();
            snoozeTime.add(Calendar.MINUTE, snoozeTimeMinute);

            // Reuses the alarm's own PendingIntent, so the snooze replaces any pending trigger for
            // this alarm instead of adding a second one.
            PendingIntent alarmPendingIntent = Utility.getPendingIntentForAlarm(context, alarmUri);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //Create a pending intent using the MainActivity which will show when a user opens the next alarm info under normal settings
            Intent showIntent = new Intent(context, MainActivity.class);
            PendingIntent showPendingIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(snoozeTime.getTimeInMillis(), showPendingIntent);

            //set the alarm clock using the alarm info object; from Android 12 (S) only with
            // exact-alarm permission, as in scheduleAlarm
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
                manager.setAlarmClock(alarmClockInfo, alarmPendingIntent);
            }

            //Broadcast a pre alarm notification describing the snoozed alarm time
            Intent preAlarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
            preAlarmIntent.setData(alarmUri);
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION, true);
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION_SNOOZE, true);
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION_SNOOZE_HOUR, snoozeTime.get(Calendar.HOUR));
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION_SNOOZE_MINUTE, snoozeTime.get(Calendar.MINUTE));
            preAlarmIntent.putExtra(PRE_ALARM_NOTIFICATION_SNOOZE_AMPM, snoozeTime.get(Calendar.AM_PM) > 0);
            context.sendBroadcast(preAlarmIntent);
        } else {
            Log.d(LOG_TAG, "Snoozed a pre alarm that was far enough off. Scheduling like normal...");
            scheduleAlarm(context, alarmUri, false, false);
        }
    }

    /**
     * Deletes any entry that is currently flagged for deletion.
     *
     * @param context The context to run this in
     */
    public static void deleteFlaggedAlarms(Context context) {
        // For each flagged alarm, its AlarmManager entries are cancelled and its notification
        // removed before the row is deleted, because the PendingIntents are rebuilt from the row's
        // alarm_added_on value.
        Uri alarmUri = AlarmsEntry.CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);

        long alarmId;
        long flaggedForDeletion;
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                alarmId = cursor.getLong(COL_ALARM_ID);

                // A value above 0 means the row is flagged.
                flaggedForDeletion = cursor.getInt(COL_ALARM_FLAGGED_FOR_DELETION);

                if (flaggedForDeletion > 0) {
                    Uri entryToDeleteUri = AlarmsEntry.buildAlarmUri(alarmId);
                    PendingIntent intentFromUri = getPendingIntentForAlarm(context, entryToDeleteUri);
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    PendingIntent preAlarmIntent = getPendingIntentForPreAlarm(context, entryToDeleteUri, null);
                    manager.cancel(intentFromUri);
                    manager.cancel(preAlarmIntent);

                    //Check for notification
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The pre-alarm notification id is stored under a key suffixed with the alarm
                    // uri. If no entry exists, 0 is cancelled.
                    int notifId = prefs.getInt("alvodex.wakeuptrivia.pre_notification_id" + entryToDeleteUri.toString(), 0);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notifId);

                    context.getContentResolver().delete(entryToDeleteUri, null, null);
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        //if there are no more active alarms then disable the boot receiver
        if (!checkForActiveAlarms(context)) {
            disableBootReceiver(context);
        }
    }

    /**
     * Enables the {@link BootReceiver}
     *
     * @param context The context running this method
     */
    public static void enableBootReceiver(Context context) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the boot receiver
     *
     * @param context The context running this method
     */
    public static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Clears the cached flag so the next scheduleAlarm enables the receiver again.
        editor.putBoolean("BOOT_RECEIVER_ENABLE_PREF", false);
        editor.apply();
    }

    /**
     * Checks to see if there are any active alarms
     *
     * @param context The context running this method
     * @return True if there are active alarm, false otherwise
     */
    public static boolean checkForActiveAlarms(Context context) {
        boolean result = false;

        Uri alarmUri = AlarmsEntry.CONTENT_URI;
        // Draft and default rows are excluded, so a half-edited alarm never keeps the boot
        // receiver enabled.
        Cursor cursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, "alarm_draft_state != ? AND alarm_draft_state != ?", new String[]{"DEFAULT", "DRAFT"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                if (cursor.getInt(COL_ALARM_ACTIVE_STATE) > 0) {
                    result = true;
                    break;
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Updates the necessary shared preferences to calculate the user's correct streak and correct
     * answer percentages.
     * <p>
     * <br>Specifically will increment the appropriate correct answer counters (Overall, current
     * alarm, and for the particular category), as well as, increment the current streaks and current
     * high streaks.
     *
     * @param context    The calling context
     * @param questionId The id of the question with the category we're using to update stats
     */
    public static void updateStatsCorrectAnswer(Context context, long questionId) {

        //Get catgory that we're working with
        String category = "none";

        Uri categoryUri = TriviaEntry.buildTriviaUri(questionId);
        Cursor cursor = context.getContentResolver().query(categoryUri, TRIVIA_COLUMNS, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            category = cursor.getString(COL_TRIVIA_CATEGORY);
        } else {
            Log.e(LOG_TAG, "got null or empty cursor when trying to log correct answer");
        }
        if (cursor != null) {
            cursor.close();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Get overall correct count and then increase it
        int correctOverallCount = preferences.getInt(OVERALL_CORRECT_COUNT, 0);

        //Get the count of correct answers for this category and then increase it
        int correctCount = preferences.getInt(CORRECT_COUNT_BASE + category, 0);

        int currentCorrect = preferences.getInt(ALARM_EVENT_CORRECT_COUNT, 0);

        // All counter and streak writes go into one editor and are committed together by the apply
        // at the end.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(OVERALL_CORRECT_COUNT, correctOverallCount + 1);
        editor.putInt(ALARM_EVENT_CORRECT_COUNT, currentCorrect + 1);
        editor.putInt(CORRECT_COUNT_BASE + category, correctCount + 1);

        //Streak code
        int streakCount = preferences.getInt(OVERALL_STREAK_COUNT, 0);
        int streakHigh = preferences.getInt(OVERALL_STREAK_HIGH, 0);

        int correctStreak = preferences.getInt(STREAK_COUNT_BASE + category, 0);
        int streakHighForCategory = preferences.getInt(STREAK_HIGH_BASE + category, 0);

        // The high score only rises when the new streak passes it. Because the streak rises by 1,
        // the high rises by at most 1.
        if (++streakCount > streakHigh) {
            ++streakHigh;
        }

        if (++correctStreak > streakHighForCategory) {
            ++streakHighForCategory;
        }

        editor.putInt(OVERALL_STREAK_COUNT, streakCount);
        editor.putInt(OVERALL_STREAK_HIGH, streakHigh);

        editor.putInt(STREAK_COUNT_BASE + category, correctStreak);
        editor.putInt(STREAK_HIGH_BASE + category, streakHighForCategory);


        Set<String> availableCategories = preferences.getStringSet(AVAILABLE_CATEGORIES, new HashSet<String>());
        // A copy: the set that getStringSet returns must not be changed
        Set<String> categoriesWithStats = new HashSet<>(preferences.getStringSet(CATEGORIES_WITH_STATS, new HashSet<String>()));

        // Only categories currently listed as available are recorded for later reset, so "none"
        // and unlisted categories are never tracked.
        if (availableCategories.contains(category)) {
            categoriesWithStats.add(category);
        }

        editor.putStringSet(CATEGORIES_WITH_STATS, categoriesWithStats);
        editor.apply();
    }

    /**
     * Updates the necessary shared preferences to calculate the user's correct streak and correct
     * answer percentages.
     *
     * @param context    The calling context
     * @param questionId The id of the question with the category we're using to update stats
     */
    public static void updateStatsIncorrectAnswer(Context context, long questionId) {
        String category = "none";

        Uri categoryUri = TriviaEntry.buildTriviaUri(questionId);
        Cursor cursor = context.getContentResolver().query(categoryUri, TRIVIA_COLUMNS, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            category = cursor.getString(COL_TRIVIA_CATEGORY);
        } else {
            Log.e(LOG_TAG, "got null or empty cursor when trying to log incorrect answer");
        }

        if (cursor != null) {
            cursor.close();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Get overall incorrect count and then increase it

        int incorrectOverallCount = preferences.getInt(Utility.OVERALL_INCORRECT_COUNT, 0);

        //Get the count of incorrect count for this category and then increase it


        int incorrectCount = preferences.getInt(Utility.INCORRECT_COUNT_BASE + category, 0);

        int currentIncorrect = preferences.getInt(ALARM_EVENT_INCORRECT_COUNT, 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Utility.OVERALL_INCORRECT_COUNT, incorrectOverallCount + 1);
        editor.putInt(Utility.INCORRECT_COUNT_BASE + category, incorrectCount + 1);
        editor.putInt(ALARM_EVENT_INCORRECT_COUNT, currentIncorrect + 1);

        // A wrong answer resets both the overall and the category streak to 0. High scores are
        // left unchanged.
        editor.putInt(OVERALL_STREAK_COUNT, 0);
        editor.putInt(STREAK_COUNT_BASE + category, 0);

        Set<String> availableCategories = preferences.getStringSet(AVAILABLE_CATEGORIES, new HashSet<String>());
        // A copy: the set that getStringSet returns must not be changed
        Set<String> categoriesWithStats = new HashSet<>(preferences.getStringSet(CATEGORIES_WITH_STATS, new HashSet<String>()));

        if (availableCategories.contains(category)) {
            categoriesWithStats.add(category);
        }

        editor.putStringSet(CATEGORIES_WITH_STATS, categoriesWithStats);
        editor.apply();
    }

    /**
     * Updates various statistics related to time to dismiss. Specifically, this method updates
     * the following statistics:
     * <li><u>DISMISSED_COUNT:</u>Overall number of alarms dismissed. This is a running count so that
     * the average dismissal time can be calculated</li>
     * <li><u>BEST_TIME_TO_DISMISS:</u>Overall best time to dismiss. Only updates when the time taken
     * for a particular alarm is faster than the previously recored best time.</li>
     * <li><u>AVERAGE_TIME_TO_DISMISS:</u>Overall average time to dismiss an alarm.</li>
     *
     * @param context The calling context
     * @param seconds The timer value of the last update
     */
    public static void updateStatsAlarmDismissed(Context context, long seconds) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        //update dismissal count
        long dismissedCount = preferences.getLong(DISMISSED_COUNT, 0);
        ++dismissedCount;
        editor.putLong(DISMISSED_COUNT, dismissedCount);

        //Each failed try counts as a full minute
        long dismissTries = preferences.getLong(DISMISS_TRIES, 0);
        // Each failed try counts as a full minute, plus 60 - seconds for the final round. For
        // example, 2 tries with 15 seconds left gives 120 + 45 = 165 seconds.
        long currentAlarmTimeToDismiss = (60 * dismissTries) + (60 - seconds);
        editor.putLong(CURRENT_ALARM_TIME_TO_DISMISS, currentAlarmTimeToDismiss);

        long currentAverage = preferences.getLong(AVERAGE_TIME_TO_DISMISS, -1);
        //update average dismissal time. An average of -1 means no average has been stored yet
        if (currentAverage == -1) {
            editor.putLong(AVERAGE_TIME_TO_DISMISS, currentAlarmTimeToDismiss);
        } else {
            // Running mean with integer truncation. For example, an average of 100 over 3
            // dismissals plus 60 gives (300 + 60) / 4 = 90.
            long newAverage = ((currentAverage * (dismissedCount - 1)) + currentAlarmTimeToDismiss) / dismissedCount;
            editor.putLong(AVERAGE_TIME_TO_DISMISS, newAverage);
        }


        //update best time
        long bestTime = preferences.getLong(BEST_TIME_TO_DISMISS, Long.MAX_VALUE);
        if (currentAlarmTimeToDismiss < bestTime) {
            editor.putBoolean(CURRENT_ALARM_TIME_TO_DISMISS_IS_BEST, true);
            editor.putLong(BEST_TIME_TO_DISMISS, currentAlarmTimeToDismiss);
        } else {
            editor.putBoolean(CURRENT_ALARM_TIME_TO_DISMISS_IS_BEST, false);
        }

        //Reset the tries for the next round
        editor.putLong(DISMISS_TRIES, 0);

        editor.apply();
    }


    /**
     * Clears all statistical data that might exist on the device
     *
     * @param context Context calling this method
     */
    public static void resetStatistics(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        //Clear overall question correctness
        editor.remove(OVERALL_CORRECT_COUNT);
        editor.remove(OVERALL_INCORRECT_COUNT);
        editor.remove(OVERALL_STREAK_COUNT);
        editor.remove(OVERALL_STREAK_HIGH);

        //Clear question stats from overall dismissal averages
        editor.remove(BEST_TIME_TO_DISMISS);
        editor.remove(AVERAGE_TIME_TO_DISMISS);
        editor.remove(CURRENT_ALARM_TIME_TO_DISMISS);
        editor.remove(CURRENT_ALARM_TIME_TO_DISMISS_IS_BEST);
        editor.remove("alvodex.wakeuptrivia.alarmDismissedFragment.current_best_accuracy");

        //Clear category specific info
        Set<String> availableCategories = preferences.getStringSet(CATEGORIES_WITH_STATS, new HashSet<String>());

        for (String category : availableCategories) {
            editor.remove(CORRECT_COUNT_BASE + category);
            editor.remove(INCORRECT_COUNT_BASE + category);
            editor.remove(STREAK_COUNT_BASE + category);
            editor.remove(STREAK_HIGH_BASE + category);
        }

        // The tracking set is removed last, after it has been used to list the keys.
        editor.remove(CATEGORIES_WITH_STATS);
        editor.apply();
    }

    /**
     * Uses various helper methods to format the elements necessary for displaying information in clock
     * format
     *
     * @param hour    value of hour
     * @param minute  value of minute
     * @param am_pm   true for PM, false for AM
     * @param context context calling this method
     * @return A string that can be displayed in the main activity view
     */
    public static String getDisplayableTime(int hour, int minute, boolean am_pm, Context context) {
        String dTime = "";

        //format our different time elements and put them into the adapters correct format
        String displayableHour = getDisplayableHours(hour, am_pm, context);
        String displayableMinute = getDisplayableMinutes(minute);
        String displayableAmPm = getDisplayableAmPm(am_pm, context);

        //Time that should be dislayable
        dTime = displayableHour + ":" + displayableMinute + " " + displayableAmPm;

        return dTime;
    }

    /**
     * Takes the hour value in unit where the start of the day is a zero value of hours and
     * returns the hour value in a string for displaying the hour portion of the time
     * in the app.
     *
     * @param hour    The value of hours
     * @param am_pm   True for PM, false for AM
     * @param context Context used to check the 24 hour format setting
     * @return String representation of the displayable hour
     */
    private static String getDisplayableHours(int hour, boolean am_pm, Context context) {
        String result = String.valueOf(hour);

        // In 24-hour mode, a PM hour adds 12, for example 3 PM → "15". AM hours are zero-padded to
        // two digits, for example 7 → "07".
        if (DateFormat.is24HourFormat(context)) {
            if (hour == 0) {
                result = "00";
            }

            if (am_pm) {
                //alarm is set for PM
                result = String.valueOf(hour + 12);
            } else if (hour < 10) {
                result = "0" + String.valueOf(hour);
            }
        } else {
            // In 12-hour mode, hour 0 is shown as "12". Other hours are shown unpadded.
            if (hour == 0) {
                result = "12";
            }
        }

        return result;
    }

    /**
     * Takes the minute value in unit where the top of minute is zero of hours and
     * returns the hour value in a string for displaying the minute portion of the time
     * in the app.
     *
     * @param minute the value of minute
     * @return String representation of the displayable time in minutes
     */
    private static String getDisplayableMinutes(int minute) {
        String result = "00";

        // Pads single digits, for example 5 → "05". Zero and negative values give "00".
        if (minute > 9) {
            result = String.valueOf(minute);
        } else if (minute > 0) {
            result = "0" + String.valueOf(minute);
        }

        return result;
    }

    /**
     * Gives string for AM/PM of the hour value
     *
     * @param am_pm True for PM, false for AM
     * @return String representation of the displayable time denoting time of day
     */
    private static String getDisplayableAmPm(boolean am_pm, Context context) {
        String result = "AM";

        if (am_pm) {
            result = "PM";
        }

        // 24-hour mode drops the suffix, so getDisplayableTime ends with a trailing space.
        if (DateFormat.is24HourFormat(context)) {
            result = "";
        }

        return result;

    }

    /**
     * Handles the process of tearing down the active alarm notifications and determining if the
     * alarm needs to be rescheduled as seen fit by alarm handlers.
     *
     * @param alarmUri The uri of the alarm that is active and should be marked as triggered
     * @param context  Calling context used to get access to resources
     */
    public static void dismissAlarm(Uri alarmUri, Context context) {
        // Recurring alarms are rescheduled. One-time alarms are marked inactive, and the boot
        // receiver is disabled if nothing active remains.
        Cursor cursor = context.getContentResolver().query(alarmUri, ALARM_COLUMNS, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int recurrenceState = cursor.getInt(COL_ALARM_RECURRENCE_STATE);
            boolean recurring = recurrenceState > 0;

            //Get Pre Alarm Info, as failing to do this will disable a pre-notification for an interim
            // period in the case that an existing pre alarm notification was active when an alarm went off
            long originalAlarmTime = getPreAlarmInfo(alarmUri, context);

            // If we are working with a recurring alarm then we will set the alarm for the next date in
            // which it will occur
            if (recurring && originalAlarmTime > 0) {
                // With a pre-alarm record present, the buffer stops the next occurrence from
                // landing within 2 hours of now.
                scheduleAlarm(context, alarmUri, false, true);
            } else if (recurring && originalAlarmTime == 0) {
                scheduleAlarm(context, alarmUri, false, false);
            } else {

                ContentValues values = new ContentValues();
                // Setting active_state to 0 keeps the row but stops it counting in
                // checkForActiveAlarms.
                values.put("active_state", 0);
                context.getContentResolver().update(alarmUri, values, null, null);

                //If there are no more active alarms then disable the receiver
                if (!checkForActiveAlarms(context)) {
                    Utility.disableBootReceiver(context);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Gets the original alarm time for a potential pre-alarm tile
     *
     * @param alarmUri The alarmUri to match with the pre-notification time
     * @param context  The context running this method
     * @return The original alarm time in milliseconds, or 0 if none was found
     */
    public static long getPreAlarmInfo(Uri alarmUri, Context context) {
        long result = 0;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is expected to hold the alarm uri plus one millisecond timestamp string.
        // The uri marks which alarm the time belongs to.
        // A copy, since the uri is removed from it below
        Set<String> id_time = new HashSet<>(preferences.getStringSet(PRE_ALARM_INFORMATION, new HashSet<String>()));

        if (!id_time.isEmpty()) {
            if (id_time.contains(alarmUri.toString())) {
                id_time.remove(alarmUri.toString());
                // After the uri is removed, each remaining string is parsed as a long and the last
                // one wins. A non-numeric entry throws NumberFormatException.
                for (String s : id_time) {
                    result = Long.parseLong(s);

                    Log.d(LOG_TAG, "Found original alarm time: " + String.valueOf(result));
                }
            } else {
                Log.d(LOG_TAG, "Found pre alarm info but didn't match alarm uri....");
                Log.d(LOG_TAG, "Uri we're trying to match: " + alarmUri.toString());
                Log.d(LOG_TAG, "String set: " + id_time.toString());
            }
        } else {
            Log.d(LOG_TAG, "didn't find any pre alarm info.....");
        }

        return result;
    }

    /**
     * Returns whether or not the Alarm is enabled for Trivia
     *
     * @param uri     The alarm uri to check
     * @param context The context running this method
     */
    public static boolean isTriviaEnabled(Uri uri, Context context) {
        boolean result = false;
        //Get an active cursor
        Cursor radioValueCursor = context.getContentResolver().query(uri, ALARM_COLUMNS, null, null, null);
        if (radioValueCursor != null && radioValueCursor.moveToFirst()) {

            //Get the radio value using the name of the column header
            int radioValue = radioValueCursor.getInt(COL_ALARM_TRIVIA_STATE);

            if (radioValue > 0) {
                result = true;
            } else {
                result = false;
            }

            radioValueCursor.close();
        } else {
            Log.e(LOG_TAG, "Failed to get cursor to check if Trivia was enabled");
        }
        if (radioValueCursor != null) {
            radioValueCursor.close();
        }
        return result;
    }

    /**
     * Randomly shuffles a JSONArray
     *
     * @param jsonArray The JSONArray to shuffle
     * @return shuffled array
     */
    public static JSONArray shuffleJsonArray(JSONArray jsonArray) throws JSONException {
        Random rnd = new Random();
        // Fisher–Yates shuffle in place. Index i swaps with a random j in 0..i, and the same array
        // instance is returned.
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            int j = rnd.nextInt(i + 1);
            Object object = jsonArray.get(j);
            jsonArray.put(j, jsonArray.get(i));
            jsonArray.put(i, object);
        }
        return jsonArray;
    }

    /**
     * Helper method that times some duration in seconds and formats it in a fashion
     * we can use in the app
     *
     * @param seconds The duration in seconds
     * @return String that we can use meaningfully in the app
     */
    public static String formatTimeToDismiss(long seconds) {
        String result = "%d sec";
        String minuteString = "";

        // Splits seconds into minutes and remainder, for example 125 → "2 min, 5 sec".
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;

        if (minutes > 0) {
            minuteString = "%d min, ";
            result = minuteString + result;
            result = String.format(result, minutes, remainingSeconds);
        } else {
            result = String.format(result, remainingSeconds);
        }

        return result;
    }

    /**
     * Helper method that times some duration in seconds and formats it in a short fashion
     * we can use in the app
     *
     * @param seconds The duration in seconds
     * @return String that we can use meaningfully in the app
     */
    public static String formatTimeToDismissShort(long seconds) {
        String result = "%d sec";
        String minuteString = "";

        // Short form of the same split, for example 125 → "2 min, 5s". Under a minute, "45 sec" is
        // used.
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;

        if (minutes > 0) {
            minuteString = "%d min, ";
            result = minuteString + "%ds";
            result = String.format(result, minutes, remainingSeconds);
        } else {
            result = String.format(result, remainingSeconds);
        }

        return result;
    }

    /**
     * Sets the theme for the app based on the user's current settings
     *
     * @param context The calling context
     */
    public static void setTheme(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored ordinal indexes ColorTheme.values() directly, and the default ordinal 4 is
        // CYAN.
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        switch (mColorTheme) {
            case RED:
                context.setTheme(R.style.RedTheme);
                break;
            case PINK:
                context.setTheme(R.style.PinkTheme);
                break;
            case PURPLE:
                context.setTheme(R.style.PurpleTheme);
                break;
            case BLUE:
                context.setTheme(R.style.BlueTheme);
                break;
            case CYAN:
                context.setTheme(R.style.CyanTheme);
                break;
            case TEAL:
                context.setTheme(R.style.TealTheme);
                break;
            case GREEN:
                context.setTheme(R.style.GreenTheme);
                break;
            case GOLD:
                context.setTheme(R.style.GoldTheme);
                break;
            // ORANGE maps to the Amber style names, while the color lookups use Orange resources.
            case ORANGE:
                context.setTheme(R.style.AmberTheme);
                break;
            case BROWN:
                context.setTheme(R.style.BrownTheme);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }
    }

    /**
     * Gets the accent color theme from the shared preferences value of the color theme key
     *
     * @param context The context calling this method
     * @return Accent color associated with the current theme
     */
    public static int getAccentColor(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        // 0 is returned only if no case matches.
        int accentColor = 0;

        switch (mColorTheme) {
            case RED:
                accentColor = context.getResources().getColor(R.color.colorRedAccent);
                break;
            case PINK:
                accentColor = context.getResources().getColor(R.color.colorPinkAccent);
                break;
            case PURPLE:
                accentColor = context.getResources().getColor(R.color.colorPurpleAccent);
                break;
            case BLUE:
                accentColor = context.getResources().getColor(R.color.colorBlueAccent);
                break;
            case CYAN:
                accentColor = context.getResources().getColor(R.color.colorCyanAccent);
                break;
            case TEAL:
                accentColor = context.getResources().getColor(R.color.colorTealAccent);
                break;
            case GREEN:
                accentColor = context.getResources().getColor(R.color.colorGreenAccent);
                break;
            case GOLD:
                accentColor = context.getResources().getColor(R.color.colorGoldAccent);
                break;
            case ORANGE:
                accentColor = context.getResources().getColor(R.color.colorOrangeAccent);
                break;
            case BROWN:
                accentColor = context.getResources().getColor(R.color.colorBrownAccent);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }
        return accentColor;
    }


    /**
     * Returns the color value for the active tab.
     *
     * @param context The context calling this method
     * @return The active tab color
     */
    public static int getTabIndicatorColor(Context context) {
        return context.getResources().getColor(R.color.colorTabActive);
    }

    /**
     * Gets the color that is associated with the positive option fab depending upon the current theme
     * <p>
     * referencing getAccentColor keeps things uniform.
     *
     * @param context The context running this method
     * @return The color associated with the active theme
     */
    public static int getFabPositiveColor(Context context) {
        // Kept as a separate entry point so the fab color follows the accent color.
        return getAccentColor(context);
    }

    /**
     * Gets the background color theme from the shared preferences value of the color theme key
     *
     * @param context The context calling this method
     * @return Background color associated with the current theme
     */
    public static int getBackgroundColor(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        int backgroundColor = 0;

        switch (mColorTheme) {
            case RED:
                // The background uses each theme's primary-dark color, the same value
                // getPrimaryDarkColor returns.
                backgroundColor = context.getResources().getColor(R.color.colorRedPrimaryDark);
                break;
            case PINK:
                backgroundColor = context.getResources().getColor(R.color.colorPinkPrimaryDark);
                break;
            case PURPLE:
                backgroundColor = context.getResources().getColor(R.color.colorPurplePrimaryDark);
                break;
            case BLUE:
                backgroundColor = context.getResources().getColor(R.color.colorBluePrimaryDark);
                break;
            case CYAN:
                backgroundColor = context.getResources().getColor(R.color.colorCyanPrimaryDark);
                break;
            case TEAL:
                backgroundColor = context.getResources().getColor(R.color.colorTealPrimaryDark);
                break;
            case GREEN:
                backgroundColor = context.getResources().getColor(R.color.colorGreenPrimaryDark);
                break;
            case GOLD:
                backgroundColor = context.getResources().getColor(R.color.colorGoldPrimaryDark);
                break;
            case ORANGE:
                backgroundColor = context.getResources().getColor(R.color.colorOrangePrimaryDark);
                break;
            case BROWN:
                backgroundColor = context.getResources().getColor(R.color.colorBrownPrimaryDark);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }
        return backgroundColor;
    }

    /**
     * Gets the primary color theme from the shared preferences value of the color theme key
     *
     * @param context The context calling this method
     * @return Primary color associated with the current theme
     */
    public static int getPrimaryColor(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        int primaryColor = 0;

        switch (mColorTheme) {
            case RED:
                primaryColor = context.getResources().getColor(R.color.colorRedPrimary);
                break;
            case PINK:
                primaryColor = context.getResources().getColor(R.color.colorPinkPrimary);
                break;
            case PURPLE:
                primaryColor = context.getResources().getColor(R.color.colorPurplePrimary);
                break;
            case BLUE:
                primaryColor = context.getResources().getColor(R.color.colorBluePrimary);
                break;
            case CYAN:
                primaryColor = context.getResources().getColor(R.color.colorCyanPrimary);
                break;
            case TEAL:
                primaryColor = context.getResources().getColor(R.color.colorTealPrimary);
                break;
            case GREEN:
                primaryColor = context.getResources().getColor(R.color.colorGreenPrimary);
                break;
            case GOLD:
                primaryColor = context.getResources().getColor(R.color.colorGoldPrimary);
                break;
            case ORANGE:
                primaryColor = context.getResources().getColor(R.color.colorOrangePrimary);
                break;
            case BROWN:
                primaryColor = context.getResources().getColor(R.color.colorBrownPrimary);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }
        return primaryColor;
    }

    /**
     * Gets the primary dark color theme from the shared preferences value of the color theme key
     *
     * @param context The context calling this method
     * @return Primary dark color associated with the current theme
     */
    public static int getPrimaryDarkColor(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        int primaryDarkColor = 0;

        switch (mColorTheme) {
            case RED:
                primaryDarkColor = context.getResources().getColor(R.color.colorRedPrimaryDark);
                break;
            case PINK:
                primaryDarkColor = context.getResources().getColor(R.color.colorPinkPrimaryDark);
                break;
            case PURPLE:
                primaryDarkColor = context.getResources().getColor(R.color.colorPurplePrimaryDark);
                break;
            case BLUE:
                primaryDarkColor = context.getResources().getColor(R.color.colorBluePrimaryDark);
                break;
            case CYAN:
                primaryDarkColor = context.getResources().getColor(R.color.colorCyanPrimaryDark);
                break;
            case TEAL:
                primaryDarkColor = context.getResources().getColor(R.color.colorTealPrimaryDark);
                break;
            case GREEN:
                primaryDarkColor = context.getResources().getColor(R.color.colorGreenPrimaryDark);
                break;
            case GOLD:
                primaryDarkColor = context.getResources().getColor(R.color.colorGoldPrimaryDark);
                break;
            case ORANGE:
                primaryDarkColor = context.getResources().getColor(R.color.colorOrangePrimaryDark);
                break;
            case BROWN:
                primaryDarkColor = context.getResources().getColor(R.color.colorBrownPrimaryDark);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }
        return primaryDarkColor;
    }

    /**
     * Gets a style resource to use when creating a time picker using one of the theme values
     * from shared preferences. Add new cases for each theme.
     * <p>
     * Important! For esthetic value, maintaining the remainder of the style info uniform across
     * themes is important.
     *
     * @param context The context calling upon this method
     * @return a time picker style resource
     */
    public static int getTimePickerTheme(Context context) {
        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        int timePickerTheme = 0;

        switch (mColorTheme) {
            case RED:
                timePickerTheme = R.style.TimePickerRed;
                break;
            case PINK:
                timePickerTheme = R.style.TimePickerPink;
                break;
            case PURPLE:
                timePickerTheme = R.style.TimePickerPurple;
                break;
            case BLUE:
                timePickerTheme = R.style.TimePickerBlue;
                break;
            case CYAN:
                timePickerTheme = R.style.TimePickerCyan;
                break;
            case TEAL:
                timePickerTheme = R.style.TimePickerTeal;
                break;
            case GREEN:
                timePickerTheme = R.style.TimePickerGreen;
                break;
            case GOLD:
                timePickerTheme = R.style.TimePickerGold;
                break;
            case ORANGE:
                timePickerTheme = R.style.TimePickerAmber;
                break;
            case BROWN:
                timePickerTheme = R.style.TimePickerBrown;
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }

        return timePickerTheme;
    }

    /**
     * Customizes an activity's task description.
     *
     * @param activity The activity to customize the task description on. <br>Normally
     *                 <code>this</code>.
     */
    public static void customizeTaskDescription(Activity activity) {
        // The task label, launcher icon and primary-dark color come from the current theme
        // settings.
        ActivityManager.TaskDescription taskDescription =
                new ActivityManager.TaskDescription(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(),
                        BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher),
                        Utility.getPrimaryDarkColor(activity));

        activity.setTaskDescription(taskDescription);
    }

    /**
     * Determines the ad id associated with the current color theme of the screen. Only used for
     * alarm dismissed screen.
     *
     * @param context The context calling this method
     * @return The id associated with the color theme of the app
     */
    public static String getAlarmAdId(Context context) {

        // An empty string is returned only if no theme case matches.
        String result = "";

        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        switch (mColorTheme) {
            case RED:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_red);
                break;
            case PINK:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_pink);
                break;
            case PURPLE:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_purple);
                break;
            case BLUE:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_blue);
                break;
            case CYAN:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_cyan);
                break;
            case TEAL:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_teal);
                break;
            case GREEN:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_green);
                break;
            case GOLD:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_gold);
                break;
            case ORANGE:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_orange);
                break;
            case BROWN:
                result = context.getResources().getString(R.string.alarm_dismissed_native_ad_id_brown);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }

        return result;
    }

    /**
     * Returns a Drawable of the statistics header to use depending upon the color theme.
     * <p>
     * This method is intended to be used solely when running on a pre Lollipop (API < 21) device.
     *
     * @param context The context calling this method
     * @return a drawable of the Statistics header associated with the current color theme
     * of the app
     */
    public static Drawable getStatsHeaderBackgroundPre21(Context context) {
        // Resources.getDrawable without a theme is the form available before API 21. The result is
        // null if no case matches.
        Drawable result = null;

        //Set current color theme
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mColorTheme = ColorTheme.values()[preferences.getInt(COLOR_THEME, DEFAULT_COLOR_THEME)];

        switch (mColorTheme) {
            case RED:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_red);
                break;
            case PINK:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_pink);
                break;
            case PURPLE:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_purple);
                break;
            case BLUE:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_blue);
                break;
            case CYAN:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_cyan);
                break;
            case TEAL:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_teal);
                break;
            case GREEN:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_green);
                break;
            case GOLD:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_gold);
                break;
            case ORANGE:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_orange);
                break;
            case BROWN:
                result = context.getResources().getDrawable(R.drawable.statistics_header_background_brown);
                break;
            default:
                Log.e(LOG_TAG, "didn't recognize the value stored in color them preference");
        }


        return result;
    }
}
