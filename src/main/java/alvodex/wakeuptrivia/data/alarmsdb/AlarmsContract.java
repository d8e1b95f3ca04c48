package alvodex.wakeuptrivia.data.alarmsdb;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines table and column names for the alarms database.
 */
public class AlarmsContract {

    private static final String LOG_TAG = AlarmsContract.class.getSimpleName();

    // The "Content authority" is a name for the entire content provider, similar to the
    // relationship between a domain name and its website.
    static final String CONTENT_AUTHORITY = "alvodex.wakeuptrivia.alarmsdb";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider.
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Path appended to the base content URI for the alarms table.
    static final String PATH_ALARMS = "alarms";

    /* Inner class that defines the table contents */
    public static final class AlarmsEntry implements BaseColumns {

        /**
         * Kinds of tone an alarm can use; DEFAULT_ALARM_TONE_TYPE holds the name of
         * ALARM_TONE_TYPE as text.
         */
        public enum AlarmToneType {
            ALARM_TONE_TYPE, NOTIFICATION_TONE_TYPE, RINGTONE_TYPE, ANY_TONE_TYPE
        }

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_ALARMS).build();

        // Following to be appended to alarms URI for queries with parameters
        static final String QUERY_IDENTIFIER = "query";

        // Used for internal queries.
        static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/" + CONTENT_AUTHORITY + "/" + PATH_ALARMS;
        /**
         * MIME type for a single-alarm URI, as opposed to CONTENT_TYPE for the whole table.
         */
        static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_ALARMS;

        static final String TABLE_NAME = "alarms";

        public static Uri buildAlarmUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildAlarmUriWithDraftState(String alarmDraftState) {
            return CONTENT_URI.buildUpon().appendPath(QUERY_IDENTIFIER).appendQueryParameter(
                    COLUMN_ALARM_DRAFT_STATE, alarmDraftState).build();
        }

        /**
         * Expects the form alarms/<id>: segment 0 is "alarms" and segment 1 is the id. A URI with
         * fewer segments throws.
         */
        public static String getAlarmIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Returns null when the URI has no draft state parameter.
         */
        static String getAlarmDraftStateFromUri(Uri uri) {
            return uri.getQueryParameter(AlarmsEntry.COLUMN_ALARM_DRAFT_STATE);
        }

        // State when Alarm record is new and hasn't been edited by user yet.
        public static final String DRAFT_STATE_DEFAULT = "DEFAULT";
        // State when Alarm record has been modified by the user through Alarm Config UI.
        public static final String DRAFT_STATE_DRAFT = "DRAFT";
        // State which corresponds to existing permanent record whose draft version has been
        // modified by the user.
        public static final String DRAFT_STATE_FINAL = "FINAL";
        // State which corresponds to existing permanent record whose draft version has not been
        // modified by the user i.e. same as what is in the database.
        public static final String DRAFT_STATE_ORIGINAL = "ORIGINAL";

        public static final String COLUMN_ACTIVE_STATE = "active_state";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_TIME_HOURS = "time_hours";
        public static final String COLUMN_TIME_MINUTES = "time_minutes";
        public static final String COLUMN_TIME_AM_PM = "time_am_pm";
        public static final String COLUMN_RECURRENCE_STATE = "recurrence_state";
        public static final String COLUMN_RECURRENCE_SUNDAY = "recurrence_sunday";
        public static final String COLUMN_RECURRENCE_MONDAY = "recurrence_monday";
        public static final String COLUMN_RECURRENCE_TUESDAY = "recurrence_tuesday";
        public static final String COLUMN_RECURRENCE_WEDNESDAY = "recurrence_wednesday";
        public static final String COLUMN_RECURRENCE_THURSDAY = "recurrence_thursday";
        public static final String COLUMN_RECURRENCE_FRIDAY = "recurrence_friday";
        public static final String COLUMN_RECURRENCE_SATURDAY = "recurrence_saturday";
        public static final String COLUMN_ALARM_TONE = "alarm_tone";
        public static final String COLUMN_TONE_TYPE = "alarm_tone_type";
        public static final String COLUMN_VIBRATION_STATE = "vibration_state";
        public static final String COLUMN_TRIVIA_CATEGORY = "trivia_category";
        public static final String COLUMN_TRIVIA_DIFFICULTY = "trivia_difficulty";
        public static final String COLUMN_TRIVIA_IDS = "trivia_ids";
        public static final String COLUMN_TRIVIA_IDX = "trivia_idx";
        public static final String COLUMN_TRIVIA_STATE = "alarm_trivia_state";
        public static final String COLUMN_TRIVIA_URI = "trivia_uri";
        public static final String COLUMN_ALARM_DRAFT_STATE = "alarm_draft_state";
        public static final String COLUMN_ALARM_ADDED_ON = "alarm_added_on";
        public static final String COLUMN_FLAGGED_FOR_DELETION = "alarm_flagged_for_deletion";

        /**
         * Defaults for new rows; the tone type default is also written into every row copied
         * during a schema upgrade.
         */
        public static final String DEFAULT_ALARM_LABEL = "Default Alarm";
        public static final String DEFAULT_ALARM_TONE_TYPE = "ALARM_TONE_TYPE";
        public static final int DEFAULT_ALARM_VIBRATION_STATE = 1;
    }
}
