package alvodex.wakeuptrivia;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract.TriviaEntry;

import static org.junit.Assert.assertEquals;

/** The trivia questions as the app's provider serves them (3 categories x 3 difficulties x 21). */
@RunWith(RobolectricTestRunner.class)
public class TriviaDataTest {

    @Test
    public void filteredDeletesRemoveJustTheRowsTheirFiltersMatch() throws Exception {
        MainActivity main = StartApp.launch();
        ContentResolver resolver = main.getContentResolver();
        assertEquals(189, count(resolver));

        // either category, and only true/false questions: 2 x 15
        assertEquals(30, resolver.delete(filter("category", "Science, Geography", "type", "boolean"), null, null));
        // a random difficulty filters on no difficulty
        assertEquals(15, resolver.delete(filter("category", "General Knowledge", "difficulty", "Random",
                "type", "boolean"), null, null));
        // a random category alone adds no condition at all
        assertEquals(144, resolver.delete(filter("category", "Random"), null, null));
        assertEquals(0, count(resolver));
    }

    private static Uri filter(String... parameters) {
        Uri.Builder uri = TriviaEntry.CONTENT_URI.buildUpon().appendPath("query");
        for (int i = 0; i < parameters.length; i += 2) {
            uri.appendQueryParameter(parameters[i], parameters[i + 1]);
        }
        return uri.build();
    }

    private static int count(ContentResolver resolver) {
        try (Cursor c = resolver.query(TriviaEntry.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }
}
