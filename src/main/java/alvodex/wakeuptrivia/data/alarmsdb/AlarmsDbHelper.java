/*
 * Creates and upgrades the SQLite file that holds the alarms table. SQLiteOpenHelper calls
 * onCreate when no database exists, and calls onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds one CREATE TABLE statement column by column from the
 * AlarmsContract names. onUpgrade renames the old table, calls onCreate to make the current one,
 * copies the rows across by position, and drops the renamed copy. Because the copy is positional,
 * the column order in onCreate and in the migration SELECT must stay identical.
 */
package alvodex.wakeuptrivia.data.alarmsdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper for creating the alarms database
 */
class AlarmsDbHelper extends SQLiteOpenHelper {

    /**
     * The file lives in the app's database directory. A different name would open a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "alarms.db";

    // If database schema of alarms table changes, following constant must be incremented and
    // corresponding upgrade handled in onUpgrade(SQLiteDatabase, int, int).
    private static final int DATABASE_VERSION = 19;

    AlarmsDbHelper(Context context){
        // Passing a null factory gives default cursors. The version given here is compared with
        // the one stored in the file to decide between onCreate, onUpgrade or neither.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade after the old table
     * has been renamed out of the way.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        Log.d("AlarmsDbHelper", "onCreate...");

        // Create table to hold a collection of alarms.

        StringBuilder createAlarmsTableStatement = new StringBuilder();
        // Every column is NOT NULL and none has a DEFAULT clause, so an insert must supply a value
        // for all of them or it fails. BOOL is not a native SQLite type; under SQLite's affinity
        // rules it gets NUMERIC affinity, so these flags are stored as numbers such as 0 and 1.
        createAlarmsTableStatement.append("CREATE TABLE " + AlarmsContract.AlarmsEntry.TABLE_NAME + " (");
        // Primary Key
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry._ID + " INTEGER PRIMARY KEY, ");
        // Alarm's activation state
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_ACTIVE_STATE + " BOOL NOT NULL, ");
        // Alarm label
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_LABEL + " TEXT NOT NULL, ");
        // Alarm time
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_HOURS + " INTEGER NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_MINUTES + " INTEGER NOT NULL, ");
        // Alarm "AM/PM" state
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_AM_PM + " BOOL NOT NULL, ");
        // Alarm recurrence
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_STATE + " BOOL NOT NULL, ");
        // The seven weekday flags sit beside the overall recurrence flag. Each one is NOT NULL, so
        // all seven need a value even when recurrence is off.
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_SUNDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_MONDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_TUESDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_WEDNESDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_THURSDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_FRIDAY + " BOOL NOT NULL, ");
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_SATURDAY + " BOOL NOT NULL, ");
        // Alarm tone
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_TONE + " TEXT NOT NULL, ");
        // Alarm vibration state
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_VIBRATION_STATE + " BOOL NOT NULL, ");
        // Trivia category
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_CATEGORY + " TEXT NOT NULL, ");
        // Trivia difficulty
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_DIFFICULTY + " TEXT NOT NULL, ");
        // Trivia question ids
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_IDS + " TEXT NOT NULL, ");
        // Index of the current trivia question
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_IDX + " INTEGER NOT NULL, ");
        // A trivia question URI
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_URI + " TEXT NOT NULL, ");
        // Alarm draft state
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_DRAFT_STATE + " TEXT NOT NULL, ");
        // Alarm added on
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_ADDED_ON + " INTEGER NOT NULL, ");
        // Alarm flagged for deletion
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_FLAGGED_FOR_DELETION + " BOOL NOT NULL, ");
        // Trivia state
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_STATE + " BOOL NOT NULL, ");
        // Alarm tone type
        createAlarmsTableStatement.append(AlarmsContract.AlarmsEntry.COLUMN_TONE_TYPE + " TEXT NOT NULL ");
        // Close statement
        createAlarmsTableStatement.append(" );");

        // Do the creating of the tables
        sqLiteDatabase.execSQL(createAlarmsTableStatement.toString());
    }

    /**
     * oldVersion and newVersion are not read, so the same migration runs for any version gap. The
     * old table must already hold every column named in the SELECT below, or the copy fails.
     * SQLiteOpenHelper runs onUpgrade inside its own transaction, so a failing step rolls back the
     * rename as well. The rename must come before onCreate, which creates a table under the same
     * name and would fail if the old one still existed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Rename the existing alarms table to a temp table for the upgrade.
        sqLiteDatabase.execSQL("ALTER TABLE " + AlarmsContract.AlarmsEntry.TABLE_NAME + " RENAME TO " + AlarmsContract.AlarmsEntry.TABLE_NAME + "_temp");
        // Recreate new version of alarms table.
        onCreate(sqLiteDatabase);
        // Populate alarms table with data from alarm table in previous version.
        StringBuilder alarmTableDataMigration = new StringBuilder();
        // The INSERT has no column list, so SQLite fills the new table's columns in the order they
        // were declared. The 25 names below plus the final literal must line up one to one with
        // the 26 columns created in onCreate.
        alarmTableDataMigration.append("INSERT INTO " + AlarmsContract.AlarmsEntry.TABLE_NAME + " SELECT ");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry._ID + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_ACTIVE_STATE + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_LABEL + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_HOURS + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_MINUTES + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TIME_AM_PM + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_STATE + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_SUNDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_MONDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_TUESDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_WEDNESDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_THURSDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_FRIDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_RECURRENCE_SATURDAY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_TONE + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_VIBRATION_STATE + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_CATEGORY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_DIFFICULTY + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_IDS + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_IDX + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_URI + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_DRAFT_STATE + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_ALARM_ADDED_ON + ",");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_FLAGGED_FOR_DELETION + ",");
        // trivia_state is the last column copied from the old table; the next value fills the new
        // alarm_tone_type column, which comes after it.
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.COLUMN_TRIVIA_STATE).append(",");
        // alarm_tone_type is filled with the quoted default string for every copied row. Any tone
        // type held in the old table is therefore replaced by ALARM_TONE_TYPE.
        alarmTableDataMigration.append("'" + AlarmsContract.AlarmsEntry.DEFAULT_ALARM_TONE_TYPE + "'" + " FROM ");
        alarmTableDataMigration.append(AlarmsContract.AlarmsEntry.TABLE_NAME + "_temp");
        // This single statement copies all rows at once, keeping each _ID, so Uris built from
        // existing ids still point at the same alarms.
        sqLiteDatabase.execSQL(alarmTableDataMigration.toString());

        // Drop temp alarms table after use.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AlarmsContract.AlarmsEntry.TABLE_NAME + "_temp");

        // The message is logged only after the copy and the drop have both succeeded, because a
        // failing execSQL throws before reaching this line.
        Log.d("AlarmsDbHelper", "onUpgrade...");

    }
}
