package alvodex.wakeuptrivia.data.alarmsdb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The content provider for the alarms database
 */
public class AlarmsProvider extends ContentProvider {

    private static final String LOG_TAG = AlarmsProvider.class.getSimpleName();

    private AlarmsDbHelper mOpenHelper;

    // Codes for the UriMatcher
    // All alarms
    static final int ALARMS = 100;
    // Alarm by id
    static final int ALARMS_WITH_ID = 101;
    // Alarm with one or more parameters
    static final int ALARMS_WITH_PARAMS = 102;
    // Build a UriMatcher by hand.
    static UriMatcher buildUriMatcher() {
        // Any URI not added below matches as NO_MATCH and is rejected by each operation.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Add the URIs to be associated with their corresponding matcher codes.
        matcher.addURI(AlarmsContract.CONTENT_AUTHORITY, AlarmsContract.PATH_ALARMS, ALARMS);
        // "#" matches only a numeric segment, so alarms/query never falls into the id case.
        matcher.addURI(AlarmsContract.CONTENT_AUTHORITY, AlarmsContract.PATH_ALARMS + "/#", ALARMS_WITH_ID);
        matcher.addURI(AlarmsContract.CONTENT_AUTHORITY, AlarmsContract.PATH_ALARMS + "/" + AlarmsContract.AlarmsEntry.QUERY_IDENTIFIER, ALARMS_WITH_PARAMS);
        return matcher;
    }
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * The table name is included in the column so the filter is unambiguous; the id is always
     * bound as an argument.
     */
    private static final String sAlarmIdSelection = AlarmsContract.AlarmsEntry.TABLE_NAME + "." + AlarmsContract.AlarmsEntry._ID + " = ?";
    /**
     * One shared builder that is set up once in the static block and only read afterwards.
     */
    private static final SQLiteQueryBuilder sAlarmsQueryBuilder = new SQLiteQueryBuilder();

    static {
        sAlarmsQueryBuilder.setTables(AlarmsContract.AlarmsEntry.TABLE_NAME);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened later on first use.
        mOpenHelper = new AlarmsDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Initialize the cursor to be returned below.
        Cursor retCursor;

        // Pick the appropriate query path based on the code returned from sUriMatcher.
        switch (sUriMatcher.match(uri)) {
            case ALARMS:
                retCursor = mOpenHelper.getReadableDatabase().query(
                        AlarmsContract.AlarmsEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case ALARMS_WITH_ID:
                retCursor = getAlarmById(uri, projection, sortOrder);
                break;
            case ALARMS_WITH_PARAMS:
                retCursor = getAlarmWithParams(uri, projection, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri given to query: " + uri);
        }
        // Sign up the cursor to be notified about a data update at the specified uri.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    /**
     * Retrieve one or more alarms based on parameters given via the uri.
     *
     * @param uri        The uri with the query parameters.
     * @param projection The projection to use for the query: which database columns to return.
     * @param sortOrder  How the results (database rows) should be ordered.
     * @return A cursor containing result of the query.
     */
    private Cursor getAlarmWithParams(Uri uri, String[] projection, String sortOrder) {

        // The parameter case uses only the draft state from the URI; the caller's selection and
        // arguments are ignored.
        String selection;

        String alarmDraftState = AlarmsContract.AlarmsEntry.getAlarmDraftStateFromUri(uri);
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (alarmDraftState != null) {
            selectionArgs.add(alarmDraftState);
            selection = AlarmsContract.AlarmsEntry.TABLE_NAME + "." + AlarmsContract.AlarmsEntry.COLUMN_ALARM_DRAFT_STATE + " = ? ";
        } else {
            // With no draft state parameter there is no condition, so all alarms are returned.
            selection = null;
        }
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);

        return sAlarmsQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgsArray,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Retrieve a single alarm based on its id.
     *
     * @param uri        The uri of the alarm to be retrieved.
     * @param projection The projection to use for the query: which database columns to return.
     * @param sortOrder  How the results (database rows) should be ordered.
     * @return A cursor containing result of the query.
     */
    private Cursor getAlarmById(Uri uri, String[] projection, String sortOrder) {
        String selection = sAlarmIdSelection;
        String[] selectionArgs = new String[1];
        selectionArgs[0] = AlarmsContract.AlarmsEntry.getAlarmIdFromUri(uri);

        return sAlarmsQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    @Override
    public String getType(Uri uri) {
        // Use the Uri Matcher to determine what kind of URI this is.
        switch (sUriMatcher.match(uri)) {
            case ALARMS:
                return AlarmsContract.AlarmsEntry.CONTENT_TYPE;
            case ALARMS_WITH_ID:
                return AlarmsContract.AlarmsEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri given to getType: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The insert is run on the database handle from getReadableDatabase.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;

        switch (match) {
            case ALARMS: {
                long _id = db.insert(AlarmsContract.AlarmsEntry.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure; any id of 0 or less is treated as a
                // failed insert.
                if (_id > 0) {
                    returnUri = AlarmsContract.AlarmsEntry.buildAlarmUri(_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri given to insert: " + uri);
        }
        // Observers are notified on the URI passed in, not on the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);

        int rowsDeleted;

        switch (match) {
            case ALARMS: {
                rowsDeleted = db.delete(
                        AlarmsContract.AlarmsEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case ALARMS_WITH_ID: {
                String _id = AlarmsContract.AlarmsEntry.getAlarmIdFromUri(uri);
                String whereClause = sAlarmIdSelection;
                String[] whereArgs = new String[]{_id};
                rowsDeleted = db.delete(
                        AlarmsContract.AlarmsEntry.TABLE_NAME, whereClause, whereArgs);
                break;
            }
            // Deletes rows by the draft state given in the URI; the caller's selection is not
            // used.
            case ALARMS_WITH_PARAMS: {
                rowsDeleted = deleteAlarmWithParams(uri, db);
                break;
            }
            default :
                throw new UnsupportedOperationException("Unknown uri given to delete: " + uri);
        }

        // Notify the uri listeners only if rows were deleted.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Builds the same draft state filter as getAlarmWithParams for use in a delete.
     */
    private int deleteAlarmWithParams(Uri uri, SQLiteDatabase database) {
        String selection;

        String alarmDraftState = AlarmsContract.AlarmsEntry.getAlarmDraftStateFromUri(uri);
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (alarmDraftState != null) {
            selectionArgs.add(alarmDraftState);
            selection = AlarmsContract.AlarmsEntry.TABLE_NAME + "." + AlarmsContract.AlarmsEntry.COLUMN_ALARM_DRAFT_STATE + " = ? ";
        } else {
            // With no draft state parameter there is no condition, so all alarms are deleted.
            selection = null;
        }
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);

        return database.delete(AlarmsContract.AlarmsEntry.TABLE_NAME, selection, selectionArgsArray);
    }

    /*
        Returns the number of rows impacted by the update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;
        // Parameter URIs are not supported for update and fall through to the exception.
        switch (match) {
            case ALARMS: {
                rowsUpdated = db.update(AlarmsContract.AlarmsEntry.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            }
            case ALARMS_WITH_ID: {
                String _id = AlarmsContract.AlarmsEntry.getAlarmIdFromUri(uri);
                String whereClause = sAlarmIdSelection;
                String[] whereArgs = new String[]{_id};
                rowsUpdated = db.update(AlarmsContract.AlarmsEntry.TABLE_NAME,
                        values,
                        whereClause,
                        whereArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri given to update: " + uri);
        }
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Use a writable database for updates.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ALARMS: {
                // Insert all the records within one transaction.
                int rowsInserted = 0;

                // One transaction for all rows; if a row throws, nothing is committed.
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insert(AlarmsContract.AlarmsEntry.TABLE_NAME, null, value);
                        // A failed row is skipped and not counted, but the other rows are still
                        // committed.
                        if (_id != -1) {
                            rowsInserted++;
                        }
                    }
                    // Commit the transaction to disk.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Observers are notified even when no rows were inserted.
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsInserted;
            }
            default:
                // Other URIs are passed to the base class, which inserts the rows one at a time.
                return super.bulkInsert(uri, values);
        }
    }
}
