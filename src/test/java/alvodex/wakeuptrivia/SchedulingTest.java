/*
 * Tests the scheduling rules directly, without any screen. Each test creates alarm rows through
 * alarm(), which saves a default alarm and overwrites its time and weekday columns. It then calls
 * Utility.scheduleAlarm or Utility.updateTriviaIds. The result is read either from
 * ShadowAlarmManager's list, where the alarm clock and the pre-alarm are told apart by
 * AlarmClockInfo, or from the alarm row's columns. Expected times come from at() in the same
 * shifted zone, so they must match to the millisecond.
 */
package alvodex.wakeuptrivia;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract.AlarmsEntry;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract.TriviaEntry;
import alvodex.wakeuptrivia.data.triviadb.TriviaDbHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the alarm jobs rest on: Utility.scheduleAlarm (one-shot, repeating, time buffer, toast)
 * and Utility.updateTriviaIds. The default time zone is set so that the local clock reads 12:00:00
 * when a test starts, which leaves the test a whole minute of fixed local time.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    private static final String[] DAYS =
            {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    private final TimeZone mZone = TimeZone.getDefault();
    private Application mApp;
    private int mToday;

    @Before
    public void noonOnThePhone() throws Exception {
        // AsyncTasks run inline on the calling thread, so their results are in place as soon as a
        // Utility call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Phone.setUp();
        mApp = RuntimeEnvironment.getApplication();
        // Installs the trivia database that updateTriviaIds draws from.
        new TriviaDbHelper(mApp).createDataBase();
        // The offset is the time from now until 12:00 UTC, wrapped into 0 to 24 h, and above 12 h
        // it is moved back a day. For example, at 20:00:00.000 UTC, 12 h − 20 h = −8 h wraps to 16
        // h, then becomes −8 h, so local time reads exactly 12:00:00.000.
        long offset = Math.floorMod(12 * 3_600_000L - System.currentTimeMillis(), 86_400_000L);
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (offset > 43_200_000L ? offset - 86_400_000L : offset), "Noon"));
        // Taken after the zone change, so it is the weekday at local noon.
        mToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void oneShotGoesOffTodayOrTomorrowWithTheToast() {
        Uri later = alarm(15, 5);
        // 15:05 is 3 h 5 min after noon; the pre-alarm is expected two hours earlier, at 13:05.
        Utility.scheduleAlarm(mApp, later, true, false);
        assertEquals(at(0, 15, 5), alarmClock(later));
        assertEquals(at(0, 13, 5), preAlarm(later));
        assertEquals("Alarm set for 3 hours and 5 minutes from now.", ShadowToast.getTextOfLatestToast());

        Uri passed = alarm(11, 0);
        // 11:00 has passed today, so the alarm goes to tomorrow, 23 hours away.
        Utility.scheduleAlarm(mApp, passed, true, false);
        assertEquals(at(1, 11, 0), alarmClock(passed));
        assertEquals("Alarm set for 23 hours from now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatingAlarmGoesToTheNextChosenDayAndPassedTodayToNextWeek() {
        // Of the days 4 and 1 ahead, the nearer wins: tomorrow 15:05, 1 day 3 h 5 min away.
        Uri next = alarm(15, 5, weekday(4), weekday(1));
        Utility.scheduleAlarm(mApp, next, true, false);
        assertEquals(at(1, 15, 5), alarmClock(next));
        assertEquals("Alarm set for 1 day, 3 hours and 5 minutes from now.",
                ShadowToast.getTextOfLatestToast());

        // Today is the only chosen day and 11:00 has passed, so the next ring is a week later, 6
        // days 23 hours away.
        Uri passed = alarm(11, 0, weekday(0));
        Utility.scheduleAlarm(mApp, passed, true, false);
        assertEquals(at(7, 11, 0), alarmClock(passed));
        assertEquals("Alarm set for 6 days and 23 hours from now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeBufferSkipsAnAlarmDueWithinTwoHours() {
        Uri soon = alarm(13, 0, weekday(0), weekday(3));
        // With the last flag set, 13:00 today is only an hour away, inside two hours, so the
        // chosen day 3 ahead is used.
        Utility.scheduleAlarm(mApp, soon, false, true);
        assertEquals(at(3, 13, 0), alarmClock(soon));

        // one weekday, dismissed early from its pre-alarm notification on that day
        Uri onlyToday = alarm(13, 0, weekday(0));
        // Today as the only chosen day is skipped the same way, which leaves next week.
        Utility.scheduleAlarm(mApp, onlyToday, false, true);
        assertEquals(at(7, 13, 0), alarmClock(onlyToday));

        // 14:30 is 2.5 hours away, outside the buffer, so it stays today.
        Uri farEnough = alarm(14, 30, weekday(0));
        Utility.scheduleAlarm(mApp, farEnough, false, true);
        assertEquals(at(0, 14, 30), alarmClock(farEnough));
    }

    @Test
    public void triviaIdsAreRefilledForRandomAndForChosenCategoriesAndDifficulties() throws Exception {
        Uri alarm = alarm(6, 30);
        long id = ContentUris.parseId(alarm);
        ContentValues values = new ContentValues();
        values.put("trivia_idx", 2);
        // A non-zero index is planted to show that the refill resets it to "0".
        mApp.getContentResolver().update(alarm, values, null, null);

        Utility.updateTriviaIds(mApp, TriviaEntry.buildTriviaUriWithCatAndDiff("Random", "Random"), id, "test");
        // Random category and difficulty fill three ids.
        assertEquals(3, triviaIds(alarm).length());
        assertEquals("0", column(alarm, "trivia_idx"));

        Utility.updateTriviaIds(mApp,
                TriviaEntry.buildTriviaUriWithCatAndDiff("Geography, Science", "Hard"), id, "test");
        // A comma-separated category list draws from each listed category; the set shows both are
        // present and nothing else.
        assertEquals(Set.of("Geography hard", "Science hard"), questions(triviaIds(alarm)));

        // every hard Science question used: the set is recycled
        values = new ContentValues();
        values.put("used_state", 1);
        mApp.getContentResolver().update(TriviaEntry.CONTENT_URI, values,
                "category = ? AND difficulty = ?", new String[]{"Science", "hard"});
        // Every hard Science question is marked used, so a refill must recycle before picking.
        Utility.updateTriviaIds(mApp, TriviaEntry.buildTriviaUriWithCatAndDiff("Science", "Hard"), id, "test");
        assertEquals(Set.of("Science hard"), questions(triviaIds(alarm)));
        Cursor used = mApp.getContentResolver().query(TriviaEntry.CONTENT_URI, null,
                "category = ? AND used_state = 1", new String[]{"Science"}, null);
        // After recycling, no Science row of any difficulty is still marked used.
        assertEquals(0, used.getCount());
        used.close();
    }

    /** A saved, inactive alarm at hour:minute (24 h) repeating on the given Calendar weekdays. */
    private Uri alarm(int hour, int minute, int... weekdays) {
        new AlarmConfigurationObject(mApp).saveAlarmWithoutToast();
        Cursor cursor = mApp.getContentResolver().query(AlarmsEntry.CONTENT_URI,
                new String[]{"_id"}, null, null, "_id DESC");
        cursor.moveToFirst();
        Uri uri = AlarmsEntry.buildAlarmUri(cursor.getLong(0));
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("time_hours", hour % 12);
        values.put("time_minutes", minute);
        values.put("time_am_pm", hour >= 12);
        values.put("recurrence_state", weekdays.length > 0);
        for (int day : weekdays) {
            values.put("recurrence_" + DAYS[day - 1], true);
        }
        mApp.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    private int weekday(int daysAhead) {
        // Wraps within Calendar's 1–7 range: for Saturday (7) one day ahead, (7 − 1 + 1) % 7 + 1 =
        // 1, Sunday.
        return (mToday - 1 + daysAhead) % 7 + 1;
    }

    /**
     * The local time on the day daysAhead from today, with seconds and milliseconds zeroed to
     * match the scheduled triggers.
     */
    private static long at(int daysAhead, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private long alarmClock(Uri alarm) {
        return scheduled(alarm, true);
    }

    private long preAlarm(Uri alarm) {
        return scheduled(alarm, false);
    }

    /**
     * Matches on the data URI of the PendingIntent's saved intent. The alarm clock carries
     * AlarmClockInfo and the pre-alarm doesn't. −1 means no match and can't equal any expected
     * time.
     */
    private long scheduled(Uri alarm, boolean clock) {
        AlarmManager manager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm scheduled : shadowOf(manager).getScheduledAlarms()) {
            if (alarm.equals(shadowOf(scheduled.operation).getSavedIntent().getData())
                    && (scheduled.getAlarmClockInfo() != null) == clock) {
                return scheduled.getTriggerAtMs();
            }
        }
        return -1;
    }

    private String column(Uri alarm, String name) {
        // Reads the column as text, which is why the numeric index compares as "0".
        Cursor cursor = mApp.getContentResolver().query(alarm, new String[]{name}, null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private JSONArray triviaIds(Uri alarm) throws Exception {
        return new JSONArray(column(alarm, "trivia_ids"));
    }

    /** "category difficulty" of each question, as a set. */
    private Set<String> questions(JSONArray ids) throws Exception {
        // Duplicate category and difficulty pairs collapse, so the result shows only which
        // combinations occur.
        Set<String> result = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            Cursor cursor = mApp.getContentResolver().query(TriviaEntry.buildTriviaUri(ids.getLong(i)),
                    new String[]{"category", "difficulty"}, null, null, null);
            cursor.moveToFirst();
            result.add(cursor.getString(0) + " " + cursor.getString(1));
            cursor.close();
        }
        return result;
    }
}
