/*
 * Serves the trivia table through a ContentProvider. A UriMatcher sorts each URI into the whole
 * table, one row by id, or the trivia/query form whose query parameters carry filters. Query and
 * delete on the filtered form rebuild a WHERE clause from those parameters, using ? placeholders
 * and a parallel argument list. Insert, bulk insert, update and delete notify observers of the
 * URI, so cursors registered in query can reload. Database connections come from a TriviaDbHelper
 * created in onCreate and are opened on first use.
 */
package alvodex.wakeuptrivia.data.triviadb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;




public class TriviaProvider extends ContentProvider {
    private static final String LOG_TAG = TriviaProvider.class.getSimpleName();

    private TriviaDbHelper mOpenHelper;
    /**
     * The match codes below are compile-time constants, so buildUriMatcher sees their values even
     * though this initializer runs first.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    static final int TRIVIA = 300;
    static final int TRIVIA_WITH_ID = 301;
    static final int TRIVIA_WITH_PARAMS = 302;


    private static final SQLiteQueryBuilder sTriviaQueryBuilder;

    static{
        sTriviaQueryBuilder = new SQLiteQueryBuilder();
        sTriviaQueryBuilder.setTables(TriviaContract.TriviaEntry.TABLE_NAME);


    }

    /**
     * Selects one row by primary key, for example "trivia._id = ? " with the id from the URI as
     * its only argument.
     */
    private static final String sTriviaIdSelection =
            TriviaContract.TriviaEntry.TABLE_NAME+
                    "." + TriviaContract.TriviaEntry._ID + " = ? ";




    static UriMatcher buildUriMatcher() {

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = TriviaContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, TriviaContract.PATH_TRIVIA, TRIVIA);
        // "#" matches only a numeric segment, so trivia/42 maps to the id case and trivia/query
        // falls through to the literal pattern below.
        matcher.addURI(authority, TriviaContract.PATH_TRIVIA + "/#", TRIVIA_WITH_ID);
        matcher.addURI(authority, TriviaContract.PATH_TRIVIA + "/" +
                TriviaContract.TriviaEntry.QUERY_IDENTIFIER, TRIVIA_WITH_PARAMS);

        return matcher;
    }


    @Override
    public boolean onCreate() {
        mOpenHelper = new TriviaDbHelper(getContext());
        return true;

    }



    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case TRIVIA: {

                retCursor = mOpenHelper.getReadableDatabase().query(
                        TriviaContract.TriviaEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }
            case TRIVIA_WITH_ID: {
                retCursor = getTriviaById(uri, projection, sortOrder);
                break;
            }
            case TRIVIA_WITH_PARAMS: {

                retCursor = getTriviaWithParams(uri, projection, sortOrder);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri given to query: " + uri);
        }

        // Registering the request URI lets a later notifyChange on the same URI tell this cursor's
        // observers to reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    private Cursor getTriviaById(Uri uri, String[] projection, String sortOrder) {

        String triviaId = TriviaContract.TriviaEntry.getTriviaIdFromUri(uri);
        String[] selectionArgs = {triviaId};
        return sTriviaQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection, sTriviaIdSelection, selectionArgs, null, null, sortOrder);
    }



    /**
     * The selection starts with the "trivia." prefix and appends column tests in a fixed order:
     * category, difficulty, type, used. addAnd records whether any test was added, and each later
     * test is joined with AND. A list of several values becomes a parenthesised OR group, with one
     * argument added per value in the same order as its placeholder. For example, categories
     * [Science, History] with used "0" give "( trivia.category = ? OR category = ? ) AND
     * used_state = ? " with args [Science, History, 0].
     */
    private Cursor getTriviaWithParams(Uri uri, String[] projection,
                                       String sortOrder) {


        List<String> category = TriviaContract.TriviaEntry.getTriviaCategoryFromUri(uri);
        List<String> difficulty = TriviaContract.TriviaEntry.getTriviaDifficultyFromUri(uri);
        String type = TriviaContract.TriviaEntry.getTriviaTypeFromUri(uri);
        String used = TriviaContract.TriviaEntry.getTriviaUsedStateFromUri(uri);

        String selection = TriviaContract.TriviaEntry.TABLE_NAME + ".";
        boolean addAnd = false;
        List<String> argList = new ArrayList<>();

        if (category != null && !category.contains(TriviaContract.TriviaEntry.DEFAULT_TRIVIA_CATEGORY)) {

            selection += TriviaContract.TriviaEntry.COLUMN_CATEGORY + " = ? ";
            argList.add(category.get(0));
            if (category.size() > 1)
            {
                selection = "( " + selection;
                for (int i = 1; i < category.size(); i++)
                {
                    selection += "OR " + TriviaContract.TriviaEntry.COLUMN_CATEGORY + " = ? ";
                    argList.add(category.get(i));
                }
                selection += ") ";
            }
            addAnd = true;
        }

        // difficulty values come back lowercased from the uri
        if (difficulty != null && !difficulty.contains("random")) {
            if (addAnd) {
                if (difficulty.size() > 1) {
                    selection += "AND ( ";
                } else {
                    selection += "AND ";
                }
            }
            selection += TriviaContract.TriviaEntry.COLUMN_DIFFICULTY + " = ? ";
            argList.add(difficulty.get(0));
            if (difficulty.size() > 1)
            {
                if (!addAnd) {
                    selection = "( " + selection;
                }

                for (int i = 1; i < difficulty.size(); i++)
                {
                    selection += "OR " + TriviaContract.TriviaEntry.COLUMN_DIFFICULTY + " = ? ";
                    argList.add(difficulty.get(i));
                }
                selection += ")";
            }
            addAnd = true;
        }

        if (type != null) {
            if (addAnd) {
                selection += "AND ";
            }
            selection += TriviaContract.TriviaEntry.COLUMN_TYPE + " = ? ";
            argList.add(type);
            addAnd = true;
        }

        if (used !=  null) {
            if (addAnd) {
                selection += "AND ";
            }
            selection += TriviaContract.TriviaEntry.COLUMN_USED+ " = ? ";
            argList.add(used);
            addAnd = true;
        }

        String[] selectionArgs = argList.toArray(new String[argList.size()]);


        // If no test was added the selection is only "trivia.", so it is dropped and the whole
        // table is queried.
        if(addAnd){
            return sTriviaQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                    projection, selection, selectionArgs, null, null, sortOrder);

        } else {
            return sTriviaQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                    projection, null, null, null, null, sortOrder);
        }

    }

    /**
     * Builds the same filter for deletes as getTriviaWithParams.
     */
    private int deleteTriviaWithParams(Uri uri, SQLiteDatabase db) {


        List<String> category = TriviaContract.TriviaEntry.getTriviaCategoryFromUri(uri);
        List<String> difficulty = TriviaContract.TriviaEntry.getTriviaDifficultyFromUri(uri);
        String type = TriviaContract.TriviaEntry.getTriviaTypeFromUri(uri);
        String used = TriviaContract.TriviaEntry.getTriviaUsedStateFromUri(uri);

        String selection = TriviaContract.TriviaEntry.TABLE_NAME + ".";
        boolean addAnd = false;
        List<String> argList = new ArrayList<>();

        if (category != null && !category.contains(TriviaContract.TriviaEntry.DEFAULT_TRIVIA_CATEGORY)) {

            selection += TriviaContract.TriviaEntry.COLUMN_CATEGORY + " = ? ";
            argList.add(category.get(0));
            if (category.size() > 1)
            {
                selection = "( " + selection;
                for (int i = 1; i < category.size(); i++)
                {
                    selection += "OR " + TriviaContract.TriviaEntry.COLUMN_CATEGORY + " = ? ";
                    argList.add(category.get(i));
                }
                selection += ") ";
            }
            addAnd = true;
        }

        // difficulty values come back lowercased from the uri
        if (difficulty != null && !difficulty.contains("random")) {
            if (addAnd) {
                selection += difficulty.size() > 1 ? "AND ( " : "AND ";
            }
            selection += TriviaContract.TriviaEntry.COLUMN_DIFFICULTY + " = ? ";
            argList.add(difficulty.get(0));
            if (difficulty.size() > 1)
            {
                if (!addAnd) {
                    selection = "( " + selection;
                }
                for (int i = 1; i < difficulty.size(); i++)
                {
                    selection += "OR " + TriviaContract.TriviaEntry.COLUMN_DIFFICULTY+ " = ? ";
                    argList.add(difficulty.get(i));
                }
                selection += ") ";
            }
            addAnd = true;
        }

        if (type != null) {
            if (addAnd) {
                selection += "AND ";
            }
            selection += TriviaContract.TriviaEntry.COLUMN_TYPE + " = ? ";
            argList.add(type);
            addAnd = true;
        }
        if (used != null) {
            if (addAnd) {
                selection += "AND ";
            }
            selection += TriviaContract.TriviaEntry.COLUMN_USED + " = ? ";
            argList.add(used);
            addAnd = true;
        }

        String[] selectionArgs = argList.toArray(new String[argList.size()]);


        if(addAnd){
            return db.delete(TriviaContract.TriviaEntry.TABLE_NAME, selection, selectionArgs);
        } else {
            // No condition was added, so every row is deleted.
            return db.delete(TriviaContract.TriviaEntry.TABLE_NAME, null, null);
        }

    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case TRIVIA:
                return TriviaContract.TriviaEntry.CONTENT_TYPE;
            case TRIVIA_WITH_ID:
                return TriviaContract.TriviaEntry.CONTENT_ITEM_TYPE;
            case TRIVIA_WITH_PARAMS:
                return TriviaContract.TriviaEntry.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri given to getType: " + uri);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Uri returnUri;
        long _id;

        switch (sUriMatcher.match(uri)) {
            case TRIVIA: {

                // db.insert returns the new row id, or -1 on failure. Any id that is not positive
                // throws instead of returning a URI.
                if ((_id = db.insert(TriviaContract.TriviaEntry.TABLE_NAME, null, values)) > 0)
                {
                    returnUri = TriviaContract.TriviaEntry.buildTriviaUri(_id);

                } else {

                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri given to insert: " + uri);
        }

        // Notifies the table URI the row was inserted under, not the new row's id URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsDeleted;

        String id;
        switch (sUriMatcher.match(uri)) {
            case TRIVIA: {
                rowsDeleted = db.delete(
                        TriviaContract.TriviaEntry.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            }
            case TRIVIA_WITH_ID:{

                id = TriviaContract.TriviaEntry.getTriviaIdFromUri(uri);

                rowsDeleted = db.delete(
                        TriviaContract.TriviaEntry.TABLE_NAME,
                        sTriviaIdSelection,
                        new String[]{id});
                break;
            }
            case TRIVIA_WITH_PARAMS: {
                rowsDeleted = deleteTriviaWithParams(uri, db);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unknown uri given to delete: " + uri);
        }

        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rowsUpdated;

        switch (sUriMatcher.match(uri)){
            case TRIVIA: {
                rowsUpdated = db.update(
                        TriviaContract.TriviaEntry.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                
                break;
            }
            case TRIVIA_WITH_ID: {
                String id = TriviaContract.TriviaEntry.getTriviaIdFromUri(uri);

                rowsUpdated = db.update(
                        TriviaContract.TriviaEntry.TABLE_NAME,
                        values,
                        sTriviaIdSelection,
                        new String[]{id});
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
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case TRIVIA:
                db.beginTransaction();
                int returnCount = 0;
                try {
                    for (ContentValues value : values) {

                        long _id = db.insert(TriviaContract.TriviaEntry.TABLE_NAME, null, value);
                        if (_id != -1) {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return returnCount;
            default:
                return super.bulkInsert(uri, values);
        }
    }
}
