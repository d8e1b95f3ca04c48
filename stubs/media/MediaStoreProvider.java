/*
 * The shown provider keeps audio rows in an in-memory SQLite table, but update and delete always
 * return 0 and change no row, and getType always gives null, unlike the device media store, which
 * updates and deletes rows and reports MIME types.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which the host has not: it keeps the
 * audio files of each volume (content://media/VOLUME/audio/media[/ID]) in an in-memory SQLite
 * table, so RingtoneManager and Ringtone can list tones, find their positions and read titles.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT,"
                + " title_key TEXT, mime_type TEXT, is_alarm INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> segments = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        builder.appendWhere("volume = ");
        builder.appendWhereEscapeString(segments.get(0));
        if (segments.size() > 3) {
            builder.appendWhere(" AND _id = " + Long.parseLong(segments.get(3)));
        }
        return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        if (!row.containsKey("title_key")) {
            row.put("title_key", row.getAsString("title").toLowerCase());
        }
        return ContentUris.withAppendedId(uri, mDatabase.insert("audio", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
