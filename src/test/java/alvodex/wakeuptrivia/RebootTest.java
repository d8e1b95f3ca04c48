/*
 * Tests that an active alarm is scheduled again when the phone finishes booting and when the time
 * zone changes. Each test turns on the first alarm row's switch, which arms a 6:30 AM alarm, and
 * then sends the system broadcast. The test then reads AlarmManager's next alarm clock.
 * bootListeners() counts the receivers that resolve for BOOT_COMPLETED, so it shows whether the
 * boot receiver is switched on. Tests change the default TimeZone, and @After puts it back.
 */
package alvodex.wakeuptrivia;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Active alarms are scheduled again after a reboot and after a time-zone change. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

    /**
     * Captured when JUnit builds the instance for each test, before any test changes the zone.
     */
    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(original);
    }

    @Test
    public void bootReschedulesActiveAlarmsAndListensOnlyWhileOneIsActive() throws Exception {
        MainActivity main = StartApp.launch();
        // With no alarm active, nothing is set to receive BOOT_COMPLETED.
        assertEquals(0, bootListeners(main));
        Switch enable = main.findViewById(R.id.alarm_enable_switch);
        enable.performClick();
        StartApp.settle();
        assertEquals(1, bootListeners(main));

        // A reboot wipes the phone's alarms; BOOT_COMPLETED brings the 6:30 AM alarm back.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Cancelling with an equal PendingIntent removes the alarm, as a reboot would; the null
        // check below shows it was the only one.
        alarms.cancel(Utility.getPendingIntentForAlarm(main, AlarmsContract.AlarmsEntry.buildAlarmUri(1)));
        assertNull(alarms.getNextAlarmClock());
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartApp.settle();
        assertNextAt630(alarms);

        enable.performClick();
        StartApp.settle();
        // Turning the only alarm off must switch the boot receiver off again.
        assertEquals(0, bootListeners(main));
    }

    @Test
    public void timeZoneChangeMovesTheAlarmToTheNewLocalTime() throws Exception {
        // The zone is set before launch, so the alarm is first computed as 6:30 in Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        MainActivity main = StartApp.launch();
        main.findViewById(R.id.alarm_enable_switch).performClick();
        StartApp.settle();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNextAt630(alarms);

        // Kolkata is 3 h 30 min behind Tokyo, so the old trigger would read 3:00 AM here; the
        // broadcast must move it to 6:30 local.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        main.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        StartApp.settle();
        assertNextAt630(alarms);
    }

    /** Receivers the system would wake for BOOT_COMPLETED. */
    private static int bootListeners(Context context) {
        return context.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).size();
    }

    /** The next alarm rings at 6:30 AM local time within the coming day. */
    private static void assertNextAt630(AlarmManager alarms) {
        long trigger = alarms.getNextAlarmClock().getTriggerTime();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(trigger);
        // Hour and minute are joined without zero padding, hence "6:30" and not "06:30".
        assertEquals("6:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        long ahead = trigger - System.currentTimeMillis();
        // The alarm must be in the future and no more than 24 hours away, that is, the next 6:30.
        assertTrue("rings in " + ahead + " ms", ahead > 0 && ahead <= 24 * 3600_000L);
    }
}
