package alvodex.wakeuptrivia.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.activities.AlarmEventActivity;
import alvodex.wakeuptrivia.services.AlarmSoundService;

/**
 * Handles things when an alarm broadcast is received.
 *
 * Things this receiver may need to accomplish:
 *  1.) Show a pre alarm notification for an upcoming alarm
 *  2.) Launch AlarmEventActivity when the alarm goes off
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = AlarmBroadcastReceiver.class.getSimpleName();
    /**
     * The key for the next notification id is separate from PRE_NOTIFICATION_ID, which is the
     * prefix for per-alarm keys formed as PRE_NOTIFICATION_ID + alarm uri and read by the
     * dismissal, boot and time zone receivers.
     */
    //SharedPreference identifier for saving the most recent pre alarm notification identifier value
    private static final String PRE_ALARM_NOTIFICATION_ID_PREF = "alvodex.wakeuptrivia.pre_alarm_notification_id";
    //SharedPreference identifier for saving the pre alarm notifications id
    public static final String PRE_NOTIFICATION_ID = "alvodex.wakeuptrivia.pre_notification_id";
    //used to query the database for information based on alarm
    private static final String[] ALARM_COLUMNS = {
            "time_hours",
            "time_minutes",
            "time_am_pm",
            "label"
    };
    //these indices correspond to the projection columns.
    private static final int COL_ALARM_TIME_HOURS = 0;
    /**
     * The projection order fixes these indices, so reordering ALARM_COLUMNS means updating them
     * too.
     */
    private static final int COL_ALARM_TIME_MINUTES = 1;
    private static final int COL_ALARM_TIME_AM_PM = 2;
    private static final int COL_ALARM_LABEL = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "received intent");
        //get the uri that was passed to this receiver
        Uri uri = intent.getData();
        //check for extras
        if(intent.hasExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification")){
            Log.d(LOG_TAG, "launching pre alarm notification...");
            // The uri comes from the broadcast data and points at a single alarm row, so only the
            // first row is read.
            Cursor cursor = context.getContentResolver().query(uri, ALARM_COLUMNS, null, null, null);
            if(cursor != null){
                if(cursor.moveToFirst()) {
                    //join to determine the pre alarm notification text
                    String timeSeparator = ":";
                    String minutesSuffix = "";
                    int hours;
                    int mins;
                    boolean isPM;
                    String minutes;
                    //see if this was a snooze
                    boolean preAlarmNoteSnooze = false;
                    // A snooze moves the alarm time away from the stored one, so the snoozed time
                    // is taken from the extras instead of the row; the label still comes from the
                    // row.
                    if(intent.hasExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze")){
                        Log.d(LOG_TAG, "using snooze calendar to define pre notification text ");
                        preAlarmNoteSnooze = true;
                        //extract the snooze information
                        hours = intent.getIntExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_hour", -1);
                        mins = intent.getIntExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_minute", -1);
                        // Pads single digits, for example 7 becomes "07". A missing extra gives
                        // -1, which becomes "0-1".
                        minutes = mins > 9 ? String.valueOf(mins) : "0" + String.valueOf(mins);
                        isPM = intent.getBooleanExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_snooze_am_pm", false);

                    }else{
                        hours = cursor.getInt(COL_ALARM_TIME_HOURS);
                        mins = cursor.getInt(COL_ALARM_TIME_MINUTES);
                        isPM = cursor.getInt(COL_ALARM_TIME_AM_PM) > 0;
                        if (mins > 9) {
                            minutes = String.valueOf(mins);
                        } else {
                            // Zero gets an explicit "00"; 1 to 9 get a leading zero, so 5 becomes
                            // "05".
                            if(mins > 0){
                                minutes = "0" + String.valueOf(mins);
                            }else{
                                minutes = "00";
                            }
                        }
                    }

                    // Hours are kept in 12 hour form with 0 meaning twelve, so 0 with isPM false
                    // shows as "12:00 AM".
                    if(hours == 0){
                        hours = 12;
                    }
                    String hrs = String.valueOf(hours);
                    String amOrPm = isPM ? "PM" : "AM";
                    String label = cursor.getString(COL_ALARM_LABEL);
                    // Example: hours 7, mins 5, PM, label "Work" gives "7:05 PM - Work".
                    String text = hrs + timeSeparator + minutes + minutesSuffix + " " + amOrPm + " - " + label;
                    //if this was a snooze add it on
                    if(preAlarmNoteSnooze){
                        text += " (snoozed)";
                    }
                    // Closing here is repeated by the close after the block; a second close on a
                    // closed cursor has no effect.
                    cursor.close();

                    //define intent that launches app when notification pressed
                    Intent tapIntent = new Intent(context, AlarmEventActivity.class);
                    // Code 5 is the value AlarmEventNotificationReceiver maps to opening
                    // MainActivity, though this intent goes straight to AlarmEventActivity.
                    tapIntent.putExtra("AE_NOTIFICATION_CODE_EXTRA", AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE_MAIN);
                    TaskStackBuilder tapStack = TaskStackBuilder.create(context);
                    tapStack.addNextIntentWithParentStack(tapIntent);
                    // A fixed request code means each new pre alarm notification replaces the
                    // extras of the earlier tap intent through FLAG_UPDATE_CURRENT.
                    PendingIntent launchAppPendingIntent = tapStack.getPendingIntent(56565656,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    //now set up action button intent for Dismissal
                    Intent dismissIntent = new Intent(context, AlarmEventNotificationReceiver.class);
                    // The dismissal receiver needs the uri to cancel the alarm and to find this
                    // notification's stored id.
                    dismissIntent.setData(uri);
                    if(intent.hasExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time")){
                        dismissIntent.putExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time",
                                intent.getLongExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time", 0));
                    }
                    // Code 4 selects the dismiss branch in AlarmEventNotificationReceiver.
                    dismissIntent.putExtra("AE_NOTIFICATION_CODE_EXTRA", AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE);
                    // With one request code for every alarm, only the newest dismissal intent
                    // survives; a dismiss from an older notification acts on the latest uri.
                    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 5555555, dismissIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    //build the action
                    NotificationCompat.Action imAwakeAction = new NotificationCompat.Action.Builder(
                            R.drawable.ic_dismiss_alarm,
                            "I'm Awake",
                            dismissPendingIntent
                    ).build();
                    //build notification
                    String channelId = PRE_NOTIFICATION_ID;
                    NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, channelId)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setContentTitle("Upcoming Alarm")
                            .setContentText(text)
                            .addAction(imAwakeAction)
                            .setColor(Utility.getPrimaryColor(context))
                            .setContentIntent(launchAppPendingIntent)
                            .setVibrate(new long[]{});
                    notificationCompatBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
                    //modify the notification id preference
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The next free id is remembered across broadcasts so that alarms with
                    // overlapping pre notifications do not overwrite each other.
                    int currentNotificationId = sharedPreferences.getInt(PRE_ALARM_NOTIFICATION_ID_PREF, 0); //zero if not already defined
                    //now write current associated with this alarm to the sharePref
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The id is stored under the alarm uri so it can be cancelled later without
                    // rebuilding the notification.
                    editor.putInt(PRE_NOTIFICATION_ID + uri.toString(), currentNotificationId);
                    //now write next notification id back
                    editor.putInt(PRE_ALARM_NOTIFICATION_ID_PREF,
                            currentNotificationId == Integer.MAX_VALUE ? 0 : currentNotificationId + 1);
                    // Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative id.
                    editor.apply();
                    //build notification
                    Notification notification = notificationCompatBuilder.build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    //channel created for ver 26+
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // Creating a channel that already exists does nothing, so this is repeated
                        // on every broadcast. IMPORTANCE_HIGH on the channel outranks
                        // PRIORITY_DEFAULT on O and later.
                        NotificationChannel channel = new NotificationChannel(channelId, "Wakeup Trivia", NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                    }
                    //send notification
                    notificationManager.notify(currentNotificationId, notification);
                }
            }
            if(cursor != null) {
                cursor.close();
            }
        }else {
            //create intent that will launch the alarm event activity
            Intent launchIntent = new Intent(context, AlarmEventActivity.class).setData(uri);

            // CLEAR_TASK only has an effect together with NEW_TASK. It drops whatever task was
            // showing so the alarm screen becomes the root.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without the pre alarm extra, the broadcast is the alarm itself going off.
            context.startActivity(launchIntent);
        }
    }
}
