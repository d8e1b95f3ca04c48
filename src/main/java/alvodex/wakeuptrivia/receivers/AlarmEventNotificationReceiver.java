package alvodex.wakeuptrivia.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.activities.AlarmEventActivity;
import alvodex.wakeuptrivia.activities.AlarmQuestionActivity;
import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.services.AlarmSoundService;

/**
 * Currently used to show AlarmEventActivity and AlarmQuestionActivity if the alarm event notification
 *  buttons are clicked.
 */
public class AlarmEventNotificationReceiver extends BroadcastReceiver{

    private static final String LOG_TAG = AlarmEventNotificationReceiver.class.getSimpleName();

    //msg broadcast when a user hits snooze on a notification
    public static final String AN_MESSAGE = "alvodex.wakeuptrivia.Receivers.AlarmEventNotificationReceiver.BroadcastMsg";

    @Override
    public void onReceive(Context context, Intent intent) {
        //get the uri that was passed to this receiver
        Uri uri = intent.getData();
        //get notification code so we can figure out which button was clicked
        int notificationCode = intent.getIntExtra("AE_NOTIFICATION_CODE_EXTRA", -1);

        // The codes come from the notification action intents: 1 view, 2 snooze, 3 answer, 4
        // dismiss from the pre alarm notification, 5 open the main screen.
        switch (notificationCode){
            case AlarmSoundService.AE_NOTIFICATION_CODE_CONTENT:
                //load the alarm event activity
                Intent launchIntent1 = new Intent(context, AlarmEventActivity.class);
                launchIntent1.setData(uri);
                // A receiver has no task of its own, so starting an activity needs NEW_TASK.
                launchIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent1);
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_SNOOZE:
                //set snooze and shutoff sound
                Utility.snoozeAlarm(context, uri);
                //stop alarm sound service
                Intent stopAlarmSoundIntent = new Intent(context, AlarmSoundService.class);
                // The sound is stopped after the snooze is scheduled so the alarm is not left with
                // nothing pending.
                context.stopService(stopAlarmSoundIntent);
                //let alarm event activity know that snooze was pressed
                Intent snoozeMessage = new Intent(AN_MESSAGE);
                // Only receivers registered locally in this process, such as a running
                // AlarmEventActivity, get this message.
                LocalBroadcastManager.getInstance(context).sendBroadcast(snoozeMessage);
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE:
                //dismiss alarm
                //start by stopping alarm from repeating.
                PendingIntent alarmIntent = Utility.getPendingIntentForAlarm(context, uri);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Cancelling stops the upcoming fire of this alarm. Later scheduling is left to
                // the paths that follow, which may set it again.
                alarmManager.cancel(alarmIntent);//cancel repeating, next schedule would set alarm again
                //cancel the pre alarm notification by using the id stored for the uri
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key gives 0, which cancels whichever notification holds id 0.
                int notificationId = sharedPreferences.getInt(AlarmBroadcastReceiver.PRE_NOTIFICATION_ID + uri, 0);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                //record the actual alarm time if it was given
                if(intent.hasExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time")){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    String pref = "alvodex.wakeuptrivia.pre_alarm_notification_information";
                    Set<String> set = new HashSet<>();
                    // The set holds the uri string and the time as plain strings with no marker
                    // for which is which, and each dismissal replaces the earlier set.
                    set.add(uri.toString());
                    set.add(String.valueOf(intent.getLongExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time", 0L)));
                    editor.putStringSet(pref, set);
                    editor.apply();
                }

                // With trivia enabled, dismissal waits until the question is answered; otherwise
                // the alarm is dismissed now.
                if(Utility.isTriviaEnabled(uri, context)){
                    //launch the question activity
                    Intent launchIntent = new Intent(context, AlarmQuestionActivity.class);
                    launchIntent.setData(uri);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }else{
                    Utility.dismissAlarm(uri, context);
                }

                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_AWAKE:
                //kill alarm sound service
                Intent stopAlarmSoundServiceIntent = new Intent(context, AlarmSoundService.class);
                // The sound stops before the questions are shown.
                context.stopService(stopAlarmSoundServiceIntent);
                //launch the question activity
                Intent launchIntent2 = new Intent(context, AlarmQuestionActivity.class);
                launchIntent2.setData(uri);
                launchIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent2);
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE_MAIN:
                //open the main activity
                Intent launchTapIntent = new Intent(context, MainActivity.class);
                launchTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchTapIntent);
                break;
            default:
                // Unknown codes, including -1 for a missing extra, are only logged.
                Log.e(LOG_TAG, "Didn't recognize code given to AlarmEventNotificationReceiver. Code: " + notificationCode);
        }
    }
}
