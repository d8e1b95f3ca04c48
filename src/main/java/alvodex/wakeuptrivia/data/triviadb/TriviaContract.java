/*
 * Defines the content URIs, MIME types, table name and column names that the trivia provider and
 * its callers share, plus helpers that encode filters into URIs and read them back. The builders
 * put category, difficulty, type and used state as query parameters on the trivia/query path. The
 * provider's matcher routes that path to its filtered query and delete, and those call the getters
 * here to rebuild the filter. Category and difficulty values may be comma-separated lists, which
 * the getters split into lists.
 */
package alvodex.wakeuptrivia.data.triviadb;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class TriviaContract {
    private static final String LOG_TAG = TriviaContract.class.getSimpleName();

    /**
     * The provider's UriMatcher registers its paths under this authority, so a URI built here
     * matches only while both use this same string.
     */
    static final String CONTENT_AUTHORITY = "alvodex.wakeuptrivia.triviadb";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    static final String PATH_TRIVIA = "trivia";


    /**
     * Column names for the trivia table; BaseColumns supplies _ID, which the provider's single-row
     * selection compares against the id taken from the URI.
     */
    public static final class TriviaEntry implements BaseColumns {
        public static final String TABLE_NAME = "trivia";

        /**
         * Values of the type column; the type filter passes its parameter through unchanged, so
         * callers filter with these exact strings.
         */
        public static final String QUESTION_TYPE_MULTIPLE = "multiple";
        public static final String QUESTION_TYPE_TRUE_FALSE = "boolean";



        /**
         * The provider drops the category filter when the category list contains exactly "Random".
         * For difficulty it compares the lowercased list against "random" instead.
         */
        public static final String DEFAULT_TRIVIA_CATEGORY = "Random";
        public static final String DEFAULT_TRIVIA_DIFFICULTY = "Random";



        /**
         * Also used as the query parameter name for the used filter, whose value the builder below
         * writes as "1" or "0".
         */
        public static final String COLUMN_USED = "used_state";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_CATEGORY = "category";
        public static final String COLUMN_DIFFICULTY = "difficulty";
        public static final String COLUMN_QUESTION = "question";
        public static final String COLUMN_CORRECT_ANSWER = "correct_answer";
        public static final String COLUMN_FIRST_INCORRECT_ANSWER= "first_incorrect_answer";
        public static final String COLUMN_SECOND_INCORRECT_ANSWER= "second_incorrect_answer";
        public static final String COLUMN_THIRD_INCORRECT_ANSWER= "third_incorrect_answer";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_TRIVIA).build();

        /**
         * Path segment that the provider's matcher maps to its parameter-filtered query and
         * delete.
         */
        static final String QUERY_IDENTIFIER = "query";

        /**
         * Directory MIME type returned by getType for the whole table and for filtered URIs.
         * CONTENT_ITEM_TYPE below is returned for a single row by id.
         */
        static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" +
                CONTENT_AUTHORITY + "/" + PATH_TRIVIA;

        static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" +
                CONTENT_AUTHORITY + "/" + PATH_TRIVIA;

        public static Uri buildTriviaUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }


        /**
         * The value may list several categories separated by commas; getTriviaCategoryFromUri
         * splits them again.
         */
        public static Uri buildTriviaUriWithCategory(String category) {
            return CONTENT_URI.buildUpon()
                    .appendPath(QUERY_IDENTIFIER)
                    .appendQueryParameter(COLUMN_CATEGORY, category)
                    .build();

        }

        public static Uri buildTriviaUriWithType(String type) {
            return CONTENT_URI.buildUpon()
                    .appendPath(QUERY_IDENTIFIER)
                    .appendQueryParameter(COLUMN_TYPE, type)
                    .build();
        }


        public static Uri buildTriviaUriWithDifficulty(String difficulty) {
            return CONTENT_URI.buildUpon()
                    .appendPath(QUERY_IDENTIFIER)
                    .appendQueryParameter(COLUMN_DIFFICULTY, difficulty)
                    .build();
        }

        public static Uri buildTriviaUriWithCatAndDiff(String category, String difficulty) {
            return CONTENT_URI.buildUpon()
                    .appendPath(QUERY_IDENTIFIER)
                    .appendQueryParameter(COLUMN_CATEGORY, category)
                    .appendQueryParameter(COLUMN_DIFFICULTY, difficulty)
                    .build();
        }


        /**
         * For example ("Science, History", "Easy", false) gives trivia/query with
         * category=Science, History, difficulty=Easy and used_state=0, all URI-encoded. The
         * provider turns that into two OR-ed category tests, one difficulty test "easy" and
         * used_state = "0".
         */
        public static Uri buildTriviaUriWithCatAndDiffandUsedState(String category,
                                                                  String difficulty, boolean state) {
            Uri u = CONTENT_URI.buildUpon()
                    .appendPath(QUERY_IDENTIFIER)
                    .appendQueryParameter(COLUMN_CATEGORY, category)
                    .appendQueryParameter(COLUMN_DIFFICULTY, difficulty)
                    .appendQueryParameter(COLUMN_USED, state ? "1" : "0")
                    .build();
            Log.e (LOG_TAG, "built uri: " + u);
            return u;
        }


        /**
         * Path segments of trivia/42 are [trivia, 42], so index 1 is the id. The provider calls
         * this only for URIs matched as a numeric id.
         */
        static String getTriviaIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * getQueryParameter decodes the value, and the split then removes whitespace around each
         * comma: "Science , History" gives [Science, History]. Case is kept. An empty parameter
         * yields a one-element list holding the empty string, and an absent one yields null, which
         * the provider treats as no category filter.
         */
        public static List<String> getTriviaCategoryFromUri(Uri uri) {
            String param = uri.getQueryParameter(COLUMN_CATEGORY);
            if (param != null) {
                String delims = "\\s*,\\s*";
                return new ArrayList<>(Arrays.asList(param.split(delims)));
            }
            return null;
        }

        /**
         * Splits the same way as categories but lowercases each entry with the default locale, so
         * "Easy,HARD" gives [easy, hard]. That is why the provider checks for "random" in
         * lowercase.
         */
        public static List<String> getTriviaDifficultyFromUri(Uri uri) {
            String param = uri.getQueryParameter(COLUMN_DIFFICULTY);
            if (param != null) {
                String delims = "\\s*,\\s*";
                List<String> string_list = new ArrayList<>(Arrays.asList(param.split(delims)));

                List<String> string_list_lower = new ArrayList<>();
                for (String s : string_list){
                    string_list_lower.add(s.toLowerCase());
                }

                return string_list_lower;
            }
            return null;
        }

        static String getTriviaTypeFromUri(Uri uri) {
            String param = uri.getQueryParameter(COLUMN_TYPE);
            if (param != null) {
                return param;
            }
            return null;
        }

        /**
         * Returns the raw parameter string, "1" or "0" when built by
         * buildTriviaUriWithCatAndDiffandUsedState, and null when absent.
         */
        static String getTriviaUsedStateFromUri(Uri uri) {
            String param = uri.getQueryParameter(COLUMN_USED);
            if (param != null) {
                return param;
            }
            return null;
        }
    }
}
