/*
 * Acts on an alarm event according to the integer code in the launching intent's
 * AE_NOTIFICATION_CODE_EXTRA, with the alarm's URI as the intent data. The snooze, stop, early,
 * awake and late-trivia codes each carry out their action through Utility, AlarmSoundService and
 * other activities, then finish without showing anything. Any other code, including the -1 used
 * when the extra is absent, builds a full-screen window that shows over the lock screen. That
 * window hosts AlarmEventFragment, which reports the user's choice back through onAwakeSelected.
 */
package alvodex.wakeuptrivia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.fragments.AlarmEventFragment;
import alvodex.wakeuptrivia.services.AlarmSoundService;

public class AlarmEventActivity extends Activity implements AlarmEventFragment.Callback{

    /**
     * Action string of the local broadcast sent on snooze or stop.
     */
    public static final String AN_MESSAGE="alvodex.wakeuptrivia.Receivers.AlarmEventNotificationReceiver.BroadcastMsg";
    private static final String LOG_TAG = AlarmEventActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Entering onCreate");
        super.onCreate(savedInstanceState);
        Uri alarm_uri = getIntent().getData();
        // -1 matches no case, so an intent without this extra falls to the default branch and
        // shows the alarm screen.
        int notification_code = getIntent().getIntExtra("AE_NOTIFICATION_CODE_EXTRA", -1);

        Context context = getApplicationContext();
        switch (notification_code){
            // Snooze and Stop share one path. Both reschedule through snoozeAlarm, stop the sound
            // service and broadcast AN_MESSAGE. Only the default branch builds a screen; the
            // other branches finish the activity after the switch.
            case 1: //Snooze
            case 2: //Stop
                Utility.snoozeAlarm(context, alarm_uri); //set the alarm to be a snooze
                Intent intent = new Intent(context, AlarmSoundService.class);
                getApplicationContext().stopService(intent); //stop alarm sounds
                Intent snoozeMessage = new Intent(AN_MESSAGE);
                LocalBroadcastManager.getInstance(context).sendBroadcast(snoozeMessage); //stop notification sounds
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE_MAIN: //Early
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, which has no task of its own.
                intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_AWAKE: //Wake
                // Silences the alarm sound before handing the user to the question screen for this
                // alarm.
                context.stopService(new Intent(context, AlarmSoundService.class));
                Intent i = new Intent(context, AlarmQuestionActivity.class)
                        .setData(alarm_uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case AlarmSoundService.AE_NOTIFICATION_CODE_PRE_AWAKE: //Trivia Late
                // Cancels the pending alarm event for this URI in AlarmManager, so it does not
                // fire later.
                PendingIntent pi = Utility.getPendingIntentForAlarm(context, alarm_uri);
                //cancel alarm event alarm
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
                //cancel Pre-Notification
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The pre-notification id is stored per alarm under this prefix plus the URI. When
                // no id is stored, id 0 is cancelled instead.
                int pre_noti_id = prefs.getInt("alvodex.wakeuptrivia.pre_notification_id" + alarm_uri, 0);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(pre_noti_id);
                //remember the alarm and its actual time
                if(getIntent().hasExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time")){
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    // A HashSet has no order, so readers get the URI and the time as two unordered
                    // strings and must tell them apart by content. Storing the set replaces any
                    // earlier one under the same key.
                    Set<String> set = new HashSet<>();
                    set.add(alarm_uri.toString());
                    set.add(String.valueOf(getIntent().getLongExtra("alvodex.wakeuptrivia.utility.pre_alarm_notification_actual_alarm_time", 0)));
                    editor.putStringSet("alvodex.wakeuptrivia.pre_alarm_notification_information", set);
                    editor.apply();
                }
                // With trivia enabled, the question screen opens for this alarm; otherwise the
                // alarm is dismissed at once.
                if(Utility.isTriviaEnabled(alarm_uri, context)) {
                    intent = new Intent(context, AlarmQuestionActivity.class)
                            .setData(alarm_uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else
                    Utility.dismissAlarm(alarm_uri, context);
                break;
            default:
                Log.e(LOG_TAG, "Didn't recognize code given to AlarmEventNotificationReceiver. " + "Code: " + notification_code);
                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getApplicationInfo().loadLabel(getPackageManager()).toString(),
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), Utility.getPrimaryDarkColor(this));
                setTaskDescription(taskDescription);
                if (savedInstanceState == null) {
                    Log.d(LOG_TAG, "savedInstanceState is null");
                }
                // requestWindowFeature must come before setContentView, or Android throws. The
                // flags that follow let the window appear over the lock screen, wake the display
                // and keep it on while the alarm screen is up.
                requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Utility.setTheme(this);
                setContentView(R.layout.activity_alarm_event);
                getWindow().getDecorView().setBackgroundColor(Utility.getBackgroundColor(this));

                // The pre-notification is cancelled and the fragment added only on first creation;
                // after recreation the fragment manager restores the fragment itself.
                if (savedInstanceState == null) {
                    SharedPreferences eventPrefs = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    int noti_id = eventPrefs.getInt("alvodex.wakeuptrivia.pre_notification_id" + alarm_uri, 0);
                    NotificationManager eventNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    eventNotificationManager.cancel(noti_id);
                    Bundle called_with_args = new Bundle();
                    called_with_args.putParcelable("URI", alarm_uri);
                    //Create fragment and pass in uri
                    AlarmEventFragment fragment = new AlarmEventFragment();
                    fragment.setArguments(called_with_args);
                    getFragmentManager().beginTransaction()
                            .add(R.id.alarm_event_container, fragment).commit();
                }
                // Returns early so that the finish() after the switch, which every other branch
                // reaches, does not close the alarm screen.
                return;
        }
        finish();
    }

    @Override
    public void onAwakeSelected(Uri alarm_uri){
        Intent i = new Intent(this, AlarmQuestionActivity.class)
                .setData(alarm_uri);
        startActivity(i);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
