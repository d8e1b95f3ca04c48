/*
 * Exercises the alarm list and the alarm configuration screen under Robolectric, clicking the same
 * views and dialogs a user would. It then checks the alarms table through the content resolver and
 * the alarms scheduled in the shadow AlarmManager. Each test starts from StartApp.launch() and
 * opens configuration screens from the intents MainActivity queued. The dialog helpers act on the
 * most recent dialog, so the click that opens a dialog must come before the press or choose meant
 * for it. Scheduled alarms are told apart by AlarmClockInfo: alarmClock takes the one that has it,
 * and preAlarm takes one without it.
 */
package alvodex.wakeuptrivia;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.transition.TransitionSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import alvodex.wakeuptrivia.activities.AlarmConfigActivity;
import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.custom.TextSizeTransition;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract.AlarmsEntry;
import alvodex.wakeuptrivia.receivers.BootReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm list and configuration jobs, driven from the main screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    /**
     * The columns in the order of the pipe-joined string in createAnAlarmFromTheFab. Index 7 holds
     * a tone Uri.
     */
    private static final String[] COLUMNS = {"label", "time_hours", "time_minutes", "time_am_pm",
            "recurrence_monday", "recurrence_tuesday", "recurrence_wednesday", "alarm_tone",
            "alarm_tone_type", "vibration_state", "alarm_trivia_state", "trivia_category",
            "trivia_difficulty", "active_state"};

    @Test
    public void createAnAlarmFromTheFab() throws Exception {
        MainActivity main = StartApp.launch();
        main.findViewById(R.id.fab).performClick();
        AlarmConfigActivity config = open(shadowOf(main).getNextStartedActivity());
        // The FAB starts the configuration screen with no data Uri, which is how a new alarm
        // opens.
        assertNull(config.getIntent().getData());

        click(config, R.id.alarm_config_time_root);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19:45 in the picker is stored as time_hours 7, time_minutes 45 and time_am_pm 1.
        picker.updateTime(19, 45);
        press(android.R.id.button1);
        click(config, R.id.label_setting_root);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alarm_config_edit_text_label_dialog))
                .setText("Gym");
        press(android.R.id.button1);
        click(config, R.id.configuration_mon_recurrence_button);
        click(config, R.id.configuration_wed_recurrence_button);
        click(config, R.id.tone_type_setting_root);
        choose("All tones");
        press(android.R.id.button1);
        StartApp.settle();
        click(config, R.id.tone_setting_root);
        choose("Rooster");
        press(android.R.id.button1);
        // Turns vibration off; this is checked below as vibration_state 0.
        click(config, R.id.configuration_alarm_vibrate_switch);
        click(config, R.id.category_setting_root);
        choose("Geography");
        choose("Science");
        press(android.R.id.button1);
        click(config, R.id.difficulty_setting_root);
        choose("Hard");
        press(android.R.id.button1);
        // Turning trivia off disables the category setting, yet the categories and difficulty
        // already chosen are still saved.
        click(config, R.id.configuration_alarm_trivia_switch);
        assertFalse(config.findViewById(R.id.category_setting_root).isEnabled());
        click(config, R.id.configuration_save_button);
        StartApp.settle();

        assertTrue(config.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm set for .* from now\\."));
        Cursor row = main.getContentResolver().query(AlarmsEntry.CONTENT_URI, COLUMNS,
                "label = ?", new String[]{"Gym"}, null);
        assertTrue(row.moveToFirst());
        StringBuilder saved = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++) {
            // The tone column is compared by its ringtone title rather than by Uri.
            saved.append(i == 7 ? tone(main, row.getString(i)) : row.getString(i)).append('|');
        }
        // Read in order: Gym, 7:45 PM, Monday on, Tuesday off, Wednesday on, Rooster, any tone
        // type, no vibration, trivia off, two categories, Hard, active.
        assertEquals("Gym|7|45|1|1|0|1|Rooster|ANY_TONE_TYPE|0|0|Geography, Science|Hard|1|", saved.toString());
        row.close();
        // Waits until the row's trivia_ids JSON array has two entries.
        waitForTriviaIds(main, "Gym", 2);

        long clock = alarmClock(main);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(clock);
        // The alarm clock must fall at 19:45 on a Monday or Wednesday, with the pre-alarm 7200000
        // ms, two hours, earlier.
        assertEquals(19 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).contains(at.get(Calendar.DAY_OF_WEEK)));
        assertEquals(clock - 7_200_000, preAlarm(main).getTriggerAtMs());
        assertTrue(screen(main).contains("7:45 PM\nGym\n"));
    }

    @Test
    public void editARowOpenedWithTheTimeTransition() throws Exception {
        MainActivity main = StartApp.launch();
        ListView list = main.findViewById(R.id.listview_alarm_list);
        // Tapping the first row starts the configuration screen for a result, with that row's Uri
        // as data.
        shadowOf(list).performItemClick(0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlarmsEntry.buildAlarmUri(list.getItemIdAtPosition(0)), started.intent.getData());
        AlarmConfigActivity config = open(started.intent);
        View time = config.findViewById(R.id.alarm_config_time_text_view);
        // The launch options share exactly the time text view, and the second transition of the
        // shared-element enter set is a TextSizeTransition that targets it.
        assertEquals(List.of(time.getTransitionName()),
                new ActivityOptions(started.options).getSceneTransitionInfo().getSharedElementNames());
        TransitionSet shared = (TransitionSet) config.getWindow().getSharedElementEnterTransition();
        assertTrue(shared.getTransitionAt(1) instanceof TextSizeTransition);
        assertTrue(shared.getTransitionAt(1).isValidTarget(time));

        // unsaved edits: Back asks, Cancel stays, Discard leaves without saving
        click(config, R.id.label_setting_root);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alarm_config_edit_text_label_dialog))
                .setText("Work");
        press(android.R.id.button1);
        config.onBackPressed();
        idle();
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Would you like to save your changes?"));
        press(android.R.id.button3);
        assertFalse(config.isFinishing());
        click(config, R.id.configuration_discard_button);
        assertTrue(config.isFinishing());
        // The label edit was discarded, so the row still reads Default Alarm, 6:30 AM, inactive.
        assertEquals("Default Alarm|6|30|0|0|", row(main, started.intent.getData()));

        // Save updates the row and schedules it at its new time
        shadowOf(list).performItemClick(0);
        config = open(shadowOf(main).getNextStartedActivity());
        click(config, R.id.alarm_config_time_root);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 15);
        press(android.R.id.button1);
        click(config, R.id.configuration_save_button);
        StartApp.settle();
        assertTrue(config.isFinishing());
        // Saving stored 8:15 AM and also switched the alarm on, so active_state is now 1.
        assertEquals("Default Alarm|8|15|0|1|", row(main, started.intent.getData()));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmClock(main));
        assertEquals(8 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void switchARowOnAndOff() throws Exception {
        MainActivity main = StartApp.launch();
        ListView list = main.findViewById(R.id.listview_alarm_list);
        // Switching the first row on schedules its alarms and enables BootReceiver.
        list.getChildAt(0).findViewById(R.id.alarm_enable_switch).performClick();
        StartApp.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Alarm set for .* from now\\."));
        assertTrue(alarmClock(main) > 0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiver(main));
        // Sending the pre-alarm's PendingIntent directly posts its single notification.
        preAlarm(main).operation.send();
        StartApp.settle();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());

        // Switching off cancels both alarms, removes the notification and disables BootReceiver
        // again.
        list.getChildAt(0).findViewById(R.id.alarm_enable_switch).performClick();
        StartApp.settle();
        assertEquals(0, shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiver(main));
    }

    @Test
    public void deleteTheCheckedRows() throws Exception {
        MainActivity main = StartApp.launch();
        // A second alarm, saved directly and never switched on, so it schedules nothing.
        AlarmConfigurationObject kept = new AlarmConfigurationObject(main);
        kept.setAlarmLabel("Kept");
        kept.saveAlarmWithoutToast();
        StartApp.settle();
        ListView list = main.findViewById(R.id.listview_alarm_list);
        list.getChildAt(0).findViewById(R.id.alarm_enable_switch).performClick();
        StartApp.settle();

        // A long press on the first row starts delete mode: every row shows its checkbox, and the
        // FAB turns red and deletes instead of adding.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0,
                list.getItemIdAtPosition(0));
        StartApp.settle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.alarm_list_delete_checkbox).getVisibility());
        assertEquals(main.getColor(R.color.colorDeleteRed),
                ((View) main.findViewById(R.id.fab)).getBackgroundTintList().getDefaultColor());
        main.findViewById(R.id.fab).performClick();
        StartApp.settle();

        // The FAB press deleted rather than opening a screen, and cancelling the deleted alarm
        // leaves nothing scheduled.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The regex removes every line holding a single character, so only the time and label
        // lines of the remaining row are compared.
        assertEquals("6:30 AM\nKept\n", screen(list).replaceAll("(?m)^.$\n", ""));
        assertEquals(0, shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void anAlarmSavedTwiceIsOneRowAndTheQueryUriWithoutADraftStateCoversAll() throws Exception {
        MainActivity main = StartApp.launch();
        AlarmConfigurationObject alarm = new AlarmConfigurationObject(main);
        alarm.setAlarmLabel("Twice");
        // The same object saved twice must update its first row rather than add a second one.
        alarm.saveAlarmWithoutToast();
        alarm.setAlarmActiveState(true);
        alarm.saveAlarmWithoutToast();
        StartApp.settle();
        Cursor rows = main.getContentResolver().query(AlarmsEntry.CONTENT_URI, new String[]{"active_state"},
                "label = ?", new String[]{"Twice"}, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(1, rows.getInt(0));
        rows.close();

        // The query path returns every row, here Twice and the one already there, so both the
        // count and the delete come to 2.
        Uri all = AlarmsEntry.CONTENT_URI.buildUpon().appendPath("query").build();
        rows = main.getContentResolver().query(all, null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
        assertEquals(2, main.getContentResolver().delete(all, null, null));
    }

    private static AlarmConfigActivity open(Intent intent) {
        AlarmConfigActivity config = Robolectric.buildActivity(AlarmConfigActivity.class, intent).setup().get();
        StartApp.settle();
        return config;
    }

    private static void click(AlarmConfigActivity config, int id) {
        config.findViewById(id).performClick();
        idle();
    }

    /** Presses a button (android.R.id.button1 positive, button3 neutral) of the dialog on top. */
    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the item at the position of its text in the dialog's list; a text that is absent
        // gives index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(MainActivity main) {
        return screen(main.getWindow().getDecorView());
    }

    private static String screen(View view) {
        StringBuilder text = new StringBuilder();
        StartApp.describe(view, text);
        return text.toString();
    }

    private static String row(MainActivity main, Uri alarm) {
        Cursor row = main.getContentResolver().query(alarm,
                new String[]{"label", "time_hours", "time_minutes", "time_am_pm", "active_state"}, null, null, null);
        row.moveToFirst();
        StringBuilder saved = new StringBuilder();
        for (int i = 0; i < row.getColumnCount(); i++) {
            saved.append(row.getString(i)).append('|');
        }
        row.close();
        return saved.toString();
    }

    private static String tone(MainActivity main, String uri) {
        return android.media.RingtoneManager.getRingtone(main, Uri.parse(uri)).getTitle(main);
    }

    private static void waitForTriviaIds(MainActivity main, String label, int count) throws Exception {
        int found = -1;
        // Polls up to 10 times until the JSON array in trivia_ids reaches count entries, then
        // asserts that it did.
        for (int i = 0; i < 10 && found != count; i++) {
            StartApp.settle();
            Cursor row = main.getContentResolver().query(AlarmsEntry.CONTENT_URI, new String[]{"trivia_ids"},
                    "label = ?", new String[]{label}, null);
            row.moveToFirst();
            found = new JSONArray(row.getString(0)).length();
            row.close();
        }
        assertEquals(count, found);
    }

    /**
     * Trigger time of the first alarm with AlarmClockInfo, or -1 when none is scheduled.
     */
    private static long alarmClock(MainActivity main) {
        for (ScheduledAlarm alarm : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.getAlarmClockInfo() != null) {
                return alarm.getTriggerAtMs();
            }
        }
        return -1;
    }

    /**
     * The first scheduled alarm without AlarmClockInfo is taken as the pre-alarm, or null when
     * there is none.
     */
    private static ScheduledAlarm preAlarm(MainActivity main) {
        for (ScheduledAlarm alarm : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.getAlarmClockInfo() == null) {
                return alarm;
            }
        }
        return null;
    }

    private static int bootReceiver(MainActivity main) {
        // Reads the enabled setting PackageManager holds for BootReceiver, which switching an
        // alarm on and off changes.
        return main.getPackageManager().getComponentEnabledSetting(new ComponentName(main, BootReceiver.class));
    }
}
