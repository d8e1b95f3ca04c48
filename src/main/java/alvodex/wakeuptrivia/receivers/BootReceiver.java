package alvodex.wakeuptrivia.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;

/**
 * Receiver activates when the system is booted. It then determines which alarms in the database
 * need to be scheduled, deletes old pre alarm notifications and schedules all non-default, non-draft
 * and active alarms.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = BootReceiver.class.getSimpleName();

    //shared preference names
    public static final String BOOT_RECEIVER_ENABLE_PREF = "BOOT_RECEIVER_ENABLE_PREF";

    //used to query the database for information based on alarm
    private static final String[] ALARM_COLUMNS = {
            "active_state",
            "_id"
    };
    //these indices correspond to the projection columns.
    private static final int COL_ALARM_ACTIVE_STATE = 0;
    /**
     * These indices follow the order of ALARM_COLUMNS.
     */
    private static final int COL_ALARM_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action would throw here; only ACTION_BOOT_COMPLETED is handled.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            final Uri uri = AlarmsContract.AlarmsEntry.CONTENT_URI;
            //cancel pre notifications and reschedule all non-default, non-draft alarms
            Cursor cursor = context.getContentResolver().query(uri, ALARM_COLUMNS, "alarm_draft_state != ? AND " +
                        "alarm_draft_state != ?",
                        new String[]{"DEFAULT", "DRAFT"}, null);
            // Default and draft rows are excluded by the query, so only saved alarms are
            // considered.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        //if alarm is active, reschedule. if it's not active, leave it unscheduled
                        if (cursor.getInt(COL_ALARM_ACTIVE_STATE) > 0) {
                            Uri alarmUri = AlarmsContract.AlarmsEntry.buildAlarmUri(cursor.getLong(COL_ALARM_ID));
                            //cancel it's pre alarm notification if it has one
                            int previousNotificationId = PreferenceManager.getDefaultSharedPreferences(context).getInt(AlarmBroadcastReceiver.PRE_NOTIFICATION_ID + alarmUri.toString(), 0);
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(previousNotificationId);
                            // This log line says TimeZoneReceiver even though it runs in
                            // BootReceiver.
                            Log.d(LOG_TAG, "TimeZoneReceiver attempting to schedule alarm...");
                            //schedule the alarm
                            Utility.scheduleAlarm(context, alarmUri, false, false);
                        }
                        // Inactive alarms are skipped but the cursor still moves on, so the loop
                        // always ends.
                        cursor.moveToNext(); //go to next
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
