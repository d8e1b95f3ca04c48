/*
 * Drives the ringing side of an alarm under Robolectric. Each test saves an alarm through
 * AlarmConfigurationObject, fires the AlarmManager alarm the app scheduled, and builds the
 * activity or service the app queued. It then acts on that screen or service by dragging, by a
 * notification action or by tapping answers. Helpers read back the results: clock() and preAlarm()
 * pick alarms from the shadow AlarmManager, nextActivity() and startService() take the next queued
 * start, and isActive reads the alarm row. Each step is followed by idle() or idleFor() so the
 * main looper runs the work it posted. Every service started here is destroyed in tearDown, and
 * the default time zone is restored there.
 */
package alvodex.wakeuptrivia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import alvodex.wakeuptrivia.activities.AlarmEventActivity;
import alvodex.wakeuptrivia.activities.AlarmQuestionActivity;
import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract.TriviaEntry;
import alvodex.wakeuptrivia.services.AlarmQuestionService;
import alvodex.wakeuptrivia.services.AlarmSoundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm going off, from the AlarmManager's broadcasts and the user's drags, taps and answers.
 * The app reads the wall clock through java.util.Calendar, so the checks are stated relative to
 * the time the test runs at (in UTC). A phone-sized screen, since the drag zones are in pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AlarmGoesOffTest {

    private static final long MINUTE = 60_000L;
    /**
     * One day in milliseconds. An every-day alarm's next trigger is expected to be its current
     * trigger plus DAY.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * This is read when the test instance is built, before setUp switches the zone to UTC, so
     * tearDown can put the original zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Every service built by startService goes in this list so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The zone is set before StartApp.launch, so anything the app computes at launch already
        // uses UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StartApp.launch();
        app = RuntimeEnvironment.getApplication();
        // Shadow of the app's AlarmManager, read by clock() and preAlarm(). The two empty loops
        // after it drain the activities and services the launch queued, so later nextActivity()
        // and startService() calls see only starts that the test caused.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void tearDown() {
        // the question service keeps its alarm in a static field until it is destroyed
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Puts back the zone captured in the field, so later test classes do not inherit UTC.
        TimeZone.setDefault(zone);
    }

    @Test
    public void thePreAlarmNotificationOpensTheAppOrTheQuestions() throws Exception {
        // A one-time alarm at 19:05 with trivia on. Its Uri is what the question screen must
        // receive at the end of this test.
        Uri uri = newAlarm(19, 5, true, false);
        // Firing the pre-alarm posts the Upcoming Alarm notification, and upcoming() fails unless
        // exactly one is shown.
        fire(preAlarm());
        Notification note = upcoming();
        assertEquals("Upcoming Alarm", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("7:05 PM - Work", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("I'm Awake", note.actions[0].title.toString());

        // Tapping the notification body starts AlarmEventActivity, which must hand over to
        // MainActivity and finish itself.
        note.contentIntent.send();
        idle();
        Activity tapped = Robolectric.buildActivity(AlarmEventActivity.class, nextActivity()).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());

        note.actions[0].actionIntent.send();
        idle();
        assertNull(clock());
        assertEquals(0, notifications("Upcoming Alarm").size());
        Intent questions = nextActivity();
        assertEquals(AlarmQuestionActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals(uri, questions.getData());
    }

    @Test
    public void imAwakeOnThePreAlarmWithoutTriviaDismisses() throws Exception {
        Uri once = newAlarm(19, 5, false, false);
        fire(preAlarm());
        upcoming().actions[0].actionIntent.send();
        idle();
        assertFalse(isActive(once));
        assertNull(clock());
        assertNull(shadowOf(app).getNextStartedActivity());

        // a repeating alarm an hour away moves to the next day, past the pre-alarm's two hours
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        newAlarm(inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE), false, true);
        long due = clock().triggerAtTime;
        fire(preAlarm());
        upcoming().actions[0].actionIntent.send();
        idle();
        assertEquals(due + DAY, clock().triggerAtTime);
        assertEquals(due + DAY, shadowOf(preAlarm().operation).getSavedIntent()
                .getLongExtra(Utility.PRE_ALARM_NOTIFICATION_ACTUAL_ALARM_TIME, 0));
    }

    @Test
    public void theAlarmRingsWithToneVibrationAndNotification() throws Exception {
        // A one-time alarm with trivia is rung, which leaves the alarm screen showing and the
        // sound service queued.
        ring(newAlarm(19, 5, true, false));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener must be set before startSound, or the player the service creates would not
        // be recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AlarmSoundService sound = startSound();

        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Notification note = shadowOf(sound).getLastForegroundNotification();
        assertEquals("Work", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("7:05 PM", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Snooze", note.actions[0].title.toString());
        assertEquals("I'm Awake", note.actions[1].title.toString());
    }

    @Test
    public void withSnoozeDisabledTheAlarmOffersOnlyImAwake() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("alvodex.wakeuptrivia.disable_snooze_setting", true).commit();
        Activity screen = ring(newAlarm(19, 5, true, false));
        Notification note = shadowOf(startSound()).getLastForegroundNotification();
        assertEquals(1, note.actions.length);
        assertEquals("I'm Awake", note.actions[0].title.toString());

        // Dragging down to Snooze while snooze is off must leave the screen open and schedule
        // nothing.
        drag(screen, +1);
        assertFalse(screen.isFinishing());
        assertNull(clock());
    }

    @Test
    public void draggingToSnoozeSetsTheAlarmAgainAfterTheSnoozeMinutes() throws Exception {
        // Snooze length in minutes. Without this preference, the next test shows that a snooze
        // waits 5 minutes.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("alvodex.wakeuptriviasnooze_duration", 10).commit();
        Activity screen = ring(newAlarm(19, 5, true, false));
        startSound();
        // Read before the drag so that assertSnoozedFor can bound the new trigger from below.
        long now = System.currentTimeMillis();
        drag(screen, +1);
        assertSnoozedFor(10, now);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNotificationsSnoozeActionSnoozesAndClosesTheScreen() throws Exception {
        Activity screen = ring(newAlarm(19, 5, true, false));
        AlarmSoundService sound = startSound();
        long now = System.currentTimeMillis();
        // actions[0] is Snooze because snooze is enabled by default here.
        shadowOf(sound).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertSnoozedFor(5, now);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutExactAlarmAccessSnoozeSetsNoAlarmClock() throws Exception {
        Activity screen = ring(newAlarm(19, 5, true, false));
        AlarmSoundService sound = startSound();
        // a phone throws SecurityException from setAlarmClock without this access
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        shadowOf(sound).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        // The snooze still closes the screen, but no alarm clock is scheduled.
        assertNull(clock());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void draggingUpWithoutTriviaSchedulesARepeatingAlarmForItsNextDay() throws Exception {
        // An every-day alarm set one minute in the past, with seconds and milliseconds cleared, so
        // its next trigger is exactly this moment plus DAY. For example, a run at 10:30:40 gives
        // 10:29:00, and the next ring is expected at 10:29:00 tomorrow.
        Calendar justNow = Calendar.getInstance();
        justNow.add(Calendar.MINUTE, -1);
        justNow.set(Calendar.SECOND, 0);
        justNow.set(Calendar.MILLISECOND, 0);
        Uri uri = newAlarm(justNow.get(Calendar.HOUR_OF_DAY), justNow.get(Calendar.MINUTE), false, true);
        Activity screen = ring(uri);
        startSound();
        drag(screen, -1);
        assertTrue(screen.isFinishing());
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(justNow.getTimeInMillis() + DAY, clock().triggerAtTime);
        assertTrue(isActive(uri));
    }

    @Test
    public void threeRightAnswersDismissTheAlarmAndShowTheResult() throws Exception {
        Uri uri = newAlarm(19, 5, true, false);
        // the questions in this order: true/false, multiple choice, true/false, multiple choice
        ContentValues ids = new ContentValues();
        ids.put("trivia_ids", "[17,1,18,2]");
        // With trivia_idx 0, the first id in the list is the first question asked.
        ids.put("trivia_idx", 0);
        app.getContentResolver().update(uri, ids, null, null);
        ActivityController<AlarmEventActivity> event = Robolectric.buildActivity(
                AlarmEventActivity.class, ringing(uri)).setup();
        StartApp.settle();
        startSound();
        drag(event.get(), -1);
        idleFor(8000);
        // the question screen covers the alarm screen, which Android then stops
        event.pause().stop();
        Intent open = nextActivity();
        assertEquals(AlarmQuestionActivity.class.getName(), open.getComponent().getClassName());
        // Exactly one question screen has been started; no second one is queued.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity questions = Robolectric.buildActivity(AlarmQuestionActivity.class, open).setup().get();
        StartApp.settle();
        // The next queued service must be the question service, which drives the one-minute timer.
        startService(AlarmQuestionService.class);
        idleFor(2000);

        // The first question is true/false: True sits on the third button, and the first answer
        // block is hidden.
        assertEquals("True", text(questions, R.id.alarm_question_third_answer_button));
        assertEquals(View.GONE, questions.findViewById(R.id.alarm_question_first_answer_block).getVisibility());
        // A wrong answer comes first, so the totals end at 3 right and 1 wrong. The right count
        // stays 0, and the next, multiple-choice question shows the first block again.
        answer(questions, false);
        assertEquals("0", text(questions, R.id.alarm_question_correct_answer_count_text_view));
        assertEquals(View.VISIBLE, questions.findViewById(R.id.alarm_question_first_answer_block).getVisibility());
        answer(questions, true);
        answer(questions, true);
        answer(questions, true);
        idleFor(1000);

        assertFalse(isActive(uri));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(3, prefs.getInt(Utility.OVERALL_CORRECT_COUNT, 0));
        assertEquals(1, prefs.getInt(Utility.OVERALL_INCORRECT_COUNT, 0));
        assertEquals(1, prefs.getLong(Utility.DISMISSED_COUNT, 0));
        StringBuilder screen = new StringBuilder();
        StartApp.describe(questions.getWindow().getDecorView(), screen);
        // 3 right out of 4 answers gives 75%, followed by the New record! line.
        assertTrue(screen.toString(), screen.toString().contains("75%\nNew record!"));
        assertTrue(screen.toString(), screen.toString()
                .contains(Utility.formatTimeToDismiss(prefs.getLong(Utility.CURRENT_ALARM_TIME_TO_DISMISS, -1))));
        // The result screen must close by itself within these 4 seconds.
        idleFor(4000);
        assertTrue(questions.isFinishing());
    }

    @Test
    public void whenTheMinuteRunsOutTheAlarmRingsAgainAndTheQuestionsClose() throws Exception {
        Uri uri = newAlarm(19, 5, true, false);
        ring(uri);
        shadowOf(startSound()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Activity questions = Robolectric.buildActivity(AlarmQuestionActivity.class, nextActivity()).setup().get();
        StartApp.settle();
        AlarmQuestionService timer = startService(AlarmQuestionService.class);
        assertNotNull(shadowOf(timer).getLastForegroundNotification());
        // After about 10.5 s of the minute, 60 - 10.5 = 49.5, so the display shows 49 or 50
        // depending on where the first tick falls.
        idleFor(10_500);
        int left = Integer.parseInt(text(questions, R.id.alarm_question_time_left_text_view));
        assertTrue("seconds left: " + left, left >= 49 && left <= 50);

        // Another 50 s makes 60.5 s in all, past the minute. The questions close, the service
        // stops itself, the alarm screen starts again for the same Uri, and one try is recorded.
        idleFor(50_000);
        assertTrue(questions.isFinishing());
        assertTrue(shadowOf(timer).isStoppedBySelf());
        Intent again = nextActivity();
        assertEquals(AlarmEventActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(uri, again.getData());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong(Utility.DISMISS_TRIES, 0));
    }

    @Test
    public void whenTheMinuteRunsOutWhileTheQuestionsAreAwayTheyCloseOnReturn() throws Exception {
        ring(newAlarm(19, 5, true, false));
        shadowOf(startSound()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        ActivityController<AlarmQuestionActivity> questions = Robolectric.buildActivity(
                AlarmQuestionActivity.class, nextActivity()).setup();
        StartApp.settle();
        startService(AlarmQuestionService.class);
        // While paused, the screen does not close when the minute ends; it has to notice on
        // resume.
        questions.pause();
        // 61 s is past the one-minute limit.
        idleFor(61_000);
        assertFalse(questions.get().isFinishing());
        questions.resume();
        assertTrue(questions.get().isFinishing());
    }

    /** Answers cut short by a pause, and the third one given on a screen built anew. */
    @Test
    public void answersCountAfterAPauseAndOnARecreatedScreen() throws Exception {
        Uri uri = newAlarm(19, 5, true, false);
        ActivityController<AlarmEventActivity> event = Robolectric.buildActivity(
                AlarmEventActivity.class, ringing(uri)).setup();
        StartApp.settle();
        shadowOf(startSound()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();
        ActivityController<AlarmQuestionActivity> questions = Robolectric.buildActivity(
                AlarmQuestionActivity.class, nextActivity()).setup();
        // The alarm screen is stopped only after the question screen has been built over it.
        event.pause().stop();
        StartApp.settle();
        startService(AlarmQuestionService.class);
        idleFor(2000);

        // right, then the screen is paused before the next question comes
        String first = text(questions.get(), R.id.alarm_question_text_view);
        // click returns at once, unlike answer, which waits for the next question. This puts the
        // pause and resume inside that wait.
        click(questions.get(), true);
        idleFor(300);
        questions.pause().resume();
        idleFor(1000);
        waitForAnother(questions.get(), first);
        // The answer given before the pause must still move on to a new question.
        assertFalse(first.equals(text(questions.get(), R.id.alarm_question_text_view)));
        answer(questions.get(), true);
        // Two right answers so far: the one before the pause and this one.
        assertEquals("2", text(questions.get(), R.id.alarm_question_correct_answer_count_text_view));

        // rotated: the new screen gets its third answer before the timer's next second
        questions.recreate();
        StartApp.settle();
        // The third right answer is given on the recreated activity and must still reach the
        // service and dismiss the alarm.
        click(questions.get(), true);
        idleFor(2000);
        assertFalse(isActive(uri));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong(Utility.DISMISSED_COUNT, 0));
    }

    // --- the alarm, as the configuration screen saves it ---

    private Uri newAlarm(int hourOfDay, int minute, boolean trivia, boolean everyDay) {
        AlarmConfigurationObject alarm = new AlarmConfigurationObject(app);
        // The 24-hour hour is split the way the configuration screen stores it. For example, 19
        // gives hours 7 with PM true, and 12 gives hours 0 with PM true.
        alarm.setAlarmTimeHours(hourOfDay % 12);
        alarm.setAlarmTimeMinutes(minute);
        alarm.setAlarmAmPm(hourOfDay >= 12);
        alarm.setAlarmLabel("Work");
        alarm.setTriviaState(trivia);
        if (everyDay) {
            alarm.setSundayRecurrence(true);
            alarm.setMondayRecurrence(true);
            alarm.setTuesdayRecurrence(true);
            alarm.setWednesdayRecurrence(true);
            alarm.setThursdayRecurrence(true);
            alarm.setFridayRecurrence(true);
            alarm.setSaturdayRecurrence(true);
        }
        // The alarm must be active so that saving schedules an alarm clock; the alarm's Uri is
        // read back from that clock's intent.
        alarm.setAlarmActiveState(true);
        alarm.saveAlarmWithoutToast();
        StartApp.settle();
        return shadowOf(clock().operation).getSavedIntent().getData();
    }

    private boolean isActive(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"active_state"}, null, null, null)) {
            // The row must exist. An active_state above zero counts as active.
            assertTrue(c.moveToFirst());
            return c.getInt(0) > 0;
        }
    }

    /**
     * Returns the last scheduled alarm that carries AlarmClockInfo, or null when none is
     * scheduled.
     */
    private ScheduledAlarm clock() {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getAlarmClockInfo() != null) found = alarm;
        }
        return found;
    }

    /**
     * Recognizes the pre-alarm by the PRE_ALARM_NOTIFICATION extra in the intent its PendingIntent
     * wraps. Returns the last match, or null.
     */
    private ScheduledAlarm preAlarm() {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra(Utility.PRE_ALARM_NOTIFICATION)) found = alarm;
        }
        return found;
    }

    /** Delivers an alarm as AlarmManager does when its time comes: it leaves the schedule. */
    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Runs the work the broadcast posted to the main looper before the test reads the results.
        idle();
    }

    /** The alarm goes off: returns the intent the receiver starts the alarm screen with. */
    private Intent ringing(Uri uri) {
        fire(clock());
        assertNull(clock());
        // The receiver must have queued the alarm screen, carrying this alarm's Uri as its data.
        Intent intent = nextActivity();
        assertEquals(AlarmEventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, intent.getData());
        return intent;
    }

    private Activity ring(Uri uri) {
        // setup() takes the activity through create, start and resume, so the drag views are laid
        // out.
        Activity screen = Robolectric.buildActivity(AlarmEventActivity.class, ringing(uri)).setup().get();
        StartApp.settle();
        return screen;
    }

    private AlarmSoundService startSound() {
        return startService(AlarmSoundService.class);
    }

    /**
     * Builds the service from the intent the app queued, not a new one, so the service gets the
     * app's data and extras. startCommand(0, 1) delivers it as start id 1, and the controller is
     * kept for tearDown.
     */
    private <T extends android.app.Service> T startService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        idle();
        return service.get();
    }

    /** Drags the alarm icon all the way up (-1) to I'm Awake or down (+1) to Snooze and lets go. */
    private void drag(Activity screen, int direction) {
        View icon = screen.findViewById(R.id.alarm_event_drag_button);
        float y = 1000;
        // The drag runs from y 1000 over the full height of the buttons area. For example, a 600
        // px area ends at 400 for -1 and at 1600 for +1, with one move at the midpoint.
        float to = y + direction * screen.findViewById(R.id.alarm_event_buttons).getHeight();
        touch(icon, MotionEvent.ACTION_DOWN, y);
        touch(icon, MotionEvent.ACTION_MOVE, (y + to) / 2);
        touch(icon, MotionEvent.ACTION_MOVE, to);
        touch(icon, MotionEvent.ACTION_UP, to);
        // Gives the work posted by the release 5 seconds to finish before the test checks the
        // outcome.
        idleFor(5000);
    }

    private void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and x is fixed at 100. The event
        // is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // 50 ms between events lets the view handle each step before the next one arrives.
        idleFor(50);
    }

    /** Taps the right answer, or a wrong one, and waits for the next question. */
    private void answer(Activity questions, boolean right) {
        String question = text(questions, R.id.alarm_question_text_view);
        Button rightOne = click(questions, right);
        // either way the right answer lights up green: at once when tapped, else after 600 ms
        idleFor(right ? 0 : 700);
        assertEquals(0xFF4CAF50, ((ColorDrawable) rightOne.getBackground()).getColor());
        // The rest of the wait before the next question. A wrong answer has already used 700 ms of
        // it.
        idleFor(right ? 1200 : 500);
        StartApp.settle();
        idleFor(1000);
        waitForAnother(questions, question);
    }

    /** The next question's load runs on a background thread, which may take a while. */
    private static void waitForAnother(Activity questions, String question) {
        // Polls up to 20 times, 100 ms apart. It stops as soon as the question text changes or the
        // text view is gone; otherwise it gives up without failing.
        for (int i = 0; i < 20 && questions.findViewById(R.id.alarm_question_text_view) != null
                && question.equals(text(questions, R.id.alarm_question_text_view)); i++) {
            StartApp.settle();
            idleFor(100);
        }
    }

    /** Taps the right answer, or a wrong one, and returns the right one's button. */
    private Button click(Activity questions, boolean right) {
        String question = text(questions, R.id.alarm_question_text_view);
        String correct = null;
        // Finds the correct answer by rendering each trivia row's question from HTML and comparing
        // it with the shown text. A later matching row overwrites an earlier one.
        try (Cursor c = app.getContentResolver().query(TriviaEntry.CONTENT_URI,
                new String[]{"question", "correct_answer"}, null, null, null)) {
            while (c.moveToNext()) {
                if (Html.fromHtml(c.getString(0), Html.FROM_HTML_MODE_COMPACT).toString().equals(question)) {
                    correct = Html.fromHtml(c.getString(1), Html.FROM_HTML_MODE_COMPACT).toString();
                }
            }
        }
        // Fails, with the question as the message, if no row matches the shown question.
        assertNotNull(question, correct);
        int[] buttons = {R.id.alarm_question_first_answer_button, R.id.alarm_question_second_answer_button,
                R.id.alarm_question_third_answer_button, R.id.alarm_question_fourth_answer_button};
        Button rightOne = null;
        Button wrongOne = null;
        for (int id : buttons) {
            Button button = questions.findViewById(id);
            // Buttons not shown, such as those in a hidden answer block, are skipped. When several
            // wrong buttons are shown, the last one is the one tapped.
            if (!button.isShown()) continue;
            if (button.getText().toString().equals(correct)) rightOne = button;
            else wrongOne = button;
        }
        assertTrue((right ? rightOne : wrongOne).performClick());
        return rightOne;
    }

    private void assertSnoozedFor(int minutes, long before) {
        long at = clock().triggerAtTime;
        // The trigger must fall between before minus 1 s plus the snooze, and now plus the snooze.
        // With 10 minutes and before at t, that is t + 599000 ms up to the current time + 600000
        // ms.
        assertTrue(at >= before + minutes * MINUTE - 1000 && at <= System.currentTimeMillis() + minutes * MINUTE);
        Calendar snoozed = Calendar.getInstance();
        snoozed.setTimeInMillis(at);
        // Builds the expected h:mm text, showing Calendar.HOUR 0 as 12. For example, 00:07 gives
        // 12:07 AM and 13:05 gives 1:05 PM.
        String time = String.format("%d:%02d %s - Work (snoozed)",
                snoozed.get(Calendar.HOUR) == 0 ? 12 : snoozed.get(Calendar.HOUR),
                snoozed.get(Calendar.MINUTE), snoozed.get(Calendar.AM_PM) > 0 ? "PM" : "AM");
        assertEquals(time, upcoming().extras.getString(Notification.EXTRA_TEXT));
        // A snooze also stops the sound service.
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private List<Notification> notifications(String title) {
        List<Notification> found = new ArrayList<>();
        for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Matches on the exact title text of each posted notification.
            if (title.equals(note.extras.getString(Notification.EXTRA_TITLE))) found.add(note);
        }
        return found;
    }

    private Notification upcoming() {
        // Fails unless exactly one Upcoming Alarm notification is posted.
        assertEquals(1, notifications("Upcoming Alarm").size());
        return notifications("Upcoming Alarm").get(0);
    }

    private Intent nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the app queued no activity.
        assertNotNull(intent);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Runs the main looper's posted work while moving its clock ahead by the given time, so
        // delayed steps and timers come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
