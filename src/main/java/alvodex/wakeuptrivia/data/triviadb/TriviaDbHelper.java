/*
 * Opens the trivia SQLite database, which is not built by SQL here but copied byte for byte from
 * the asset Trivia.db into the app's databases directory. createDataBase copies the asset only
 * when a read-only open of the target file fails. openDataBase then keeps its own read-only
 * handle, and close releases that handle together with the helper's connection. Each constructor
 * resets the static DB_PATH from its Context, so later path building uses that context's databases
 * directory.
 */
package alvodex.wakeuptrivia.data.triviadb;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class TriviaDbHelper extends SQLiteOpenHelper {

    /**
     * Static and overwritten by the constructor, so its value is shared by all instances and
     * reflects the last Context passed in.
     */
    private static String DB_PATH = "/data/data/"
            + "alvodex.wakeuptrivia"
            + "/databases/";


    private static final String DATABASE_NAME = "Trivia.db";


    private static final int DATABASE_VERSION = 1;


    private SQLiteDatabase myDataBase;

    private final Context myContext;

    public TriviaDbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
        // getDatabasePath gives the full file path; its parent plus "/" is the directory that
        // checkDataBase, copyDataBase and openDataBase prefix to DATABASE_NAME.
        DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();

        if (!dbExist) {

            // Opening through the helper first makes the databases directory and a file exist, so
            // the copy below has a place to write into. It is closed again, so that no connection
            // to the empty file is left open under the copy.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
            } catch (IOException e) {
                // The IOException is turned into an Error, so callers that catch only IOException
                // do not see a failed copy.
                throw new Error("Error copying database");
            }
        }
    }


    /**
     * Left empty: the schema and rows come from the database file copied from the assets, not from
     * SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * With DATABASE_VERSION at 1 this runs only once the version is raised; it drops the trivia
     * table and calls onCreate, which creates nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TriviaContract.TriviaEntry.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Treats the database as present exactly when a read-only open succeeds; a missing or
     * unopenable file makes openDatabase throw SQLiteException, leaving checkDB null.
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DATABASE_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            // database does not exist yet
        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }

    private void copyDataBase() throws IOException {

        String outFileName = DB_PATH + DATABASE_NAME;

        // Both streams are closed on the error path too.
        try (InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
             OutputStream myOutput = new FileOutputStream(outFileName)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, so the loop stops there and writes only the bytes
            // actually read into each 1024-byte buffer.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        }
    }


    /**
     * Keeps a separate read-only connection in myDataBase, which close below releases; the
     * provider's queries use the helper's own connection instead.
     */
    public void openDataBase() throws SQLException {

        String myPath = DB_PATH + DATABASE_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();
    }
}
