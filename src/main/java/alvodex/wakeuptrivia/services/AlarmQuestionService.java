/*
 * Runs the timed question sequence for one alarm and keeps a foreground notification alive while
 * it runs. onStartCommand does its setup only while the static mAlarmUri is null, so a second
 * start during a running sequence leaves the timer and notification as they are. onDestroy clears
 * mAlarmUri so that the next start sets up again. The static notification fields are shared with
 * the timer callbacks, which rewrite the countdown view on each tick. When the timer expires,
 * onFinish writes its results to default shared preferences before it broadcasts with the alarm
 * URI and stops the service.
 */
package alvodex.wakeuptrivia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.receivers.AlarmBroadcastReceiver;
import alvodex.wakeuptrivia.receivers.AlarmQuestionNotificationReceiver;

/*
    Runs a countdown for the question sequence. Every second the remaining time is shown in a foreground
    notification and broadcast locally. When the countdown ends, the failed try is recorded and a broadcast is sent
    to the AlarmBroadcastReceiver to trigger the Alarm Event again. The service stops itself when the question
    fragment reports that the alarm was dismissed.
*/

public class AlarmQuestionService extends Service {
    /**
     * Value stored under AQ_NOTIFICATION_CODE_EXTRA on the tap intent that onStartCommand builds
     * for the notification.
     */
    public static final int AQ_NOTIFICATION_CODE_CONTENT = 1;

    /**
     * Extra key that holds the whole seconds left, as a string, in every AQ_TIME_UPDATE local
     * broadcast.
     */
    public static final String AQ_MESSAGE = "com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_MESSAGE";
    public static final String AQ_TIME_UPDATE = "com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_TIME_UPDATE";
    public static final String AQ_FINISH_ACTIVITY = "com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_FINISH_Q_ACTIVITY";
    /**
     * Used in this file as a shared-preferences key, which onFinish sets to true, and not as a
     * broadcast action.
     */
    public static final String AQ_TIME_EXPIRED = "alvodex.wakeuptriviaAQ_TIME_EXPIRED";
    public static final String AQ_NOTIFICATION_CODE_EXTRA = "AQ_NOTIFICATION_CODE_EXTRA";

    /**
     * Countdown length in milliseconds: 60,000 ms, which gives about 60 one-second ticks.
     */
    public static final int QUESTION_SEQUENCE_DURATION = 60 * 1000;

    private CountDownTimer mCountDownTimer;

    /**
     * These static fields are filled in onStartCommand and read from onTick, so they must be set
     * before the first tick.
     */
    private static NotificationManager mNotificationManager;
    private static RemoteViews mNotificationView;
    private static Notification mNotification;
    /**
     * Built from the current time cast to int, and used by startForeground, by every tick's notify
     * and by the cancel in onDestroy.
     */
    private int mNotificationId;

    private static final String LOG_TAG = AlarmQuestionService.class.getSimpleName();

    private LocalBroadcastManager mBroadcaster;

    private BroadcastReceiver mAlarmDismissedReceiver;

    /**
     * Acts as the setup guard: it is non-null from setup until onDestroy, and it is the data of
     * both the tap intent and the expiry broadcast.
     */
    private static Uri mAlarmUri;

    private static final String CHANNEL_ID = "WakeupTriviaNotificationChannel";

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcaster = LocalBroadcastManager.getInstance(this);

        // stopSelf leads to onDestroy, which cancels the timer, so no expiry broadcast follows a
        // dismissal.
        mAlarmDismissedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, or an already running sequence skips all setup.
        if (intent != null && mAlarmUri == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mAlarmDismissedReceiver,
                    new IntentFilter("com.alvodex.wakeuptrivia.fragments.AlarmQuestionFragment.AQF_ALARM_DISMISSED"));

            // CountDownTimer delivers its ticks through a handler on this thread, so the first
            // tick runs after this method returns, by which time the notification fields below are
            // set.
            startTimer();

            Bundle extras = intent.getExtras();
            // Assumes the starting intent carries extras; the URI read here becomes the guard
            // value and the data of the intents built below.
            Uri alarmUri = (Uri) extras.get("ALARM_URI_EXTRA");

            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mAlarmUri = alarmUri;

            mNotificationView = new RemoteViews(getPackageName(), R.layout.alarm_question_notification);

            Intent contentIntent = new Intent(this, AlarmQuestionNotificationReceiver.class);
            contentIntent.setData(mAlarmUri);
            contentIntent.putExtra(AQ_NOTIFICATION_CODE_EXTRA, AQ_NOTIFICATION_CODE_CONTENT);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code and a
            // matching intent, so the tap carries this start's alarm URI.
            PendingIntent contentPendingIntent = PendingIntent.getBroadcast(this, 333333,
                    contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

            mNotificationId = (int) System.currentTimeMillis();

            // AlarmSoundService uses the same channel id; if that service created the channel
            // first, IMPORTANCE_LOW here does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Wakeup Trivia";
                String description = "Notifications for Wakeup Trivia Alarms";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.setVibrationPattern(new long[] { 0 });

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // Below N, setCustomContentView and DecoratedCustomViewStyle are not available, so a
            // fixed big-text message is used in place of the countdown layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Notification.Builder builder =
                        new Notification.Builder(this)
                                .setPriority(Notification.PRIORITY_LOW)
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setContentTitle("Trivia Alarm")
                                .setContentText("Keep answering questions to dismiss the alarm!")
                                .setContentIntent(contentPendingIntent)
                                .setVibrate(new long[] { 0 });

                builder.setCategory(Notification.CATEGORY_ALARM).setColor(Utility.getPrimaryColor(this));

                mNotification = new Notification.BigTextStyle(builder).bigText("Keep answering questions to dismiss the alarm!").build();

                startForeground(mNotificationId, mNotification);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Notification.Builder builder =
                        new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setContentTitle("Alarm")
                                .setCustomContentView(mNotificationView)
                                .setStyle(new Notification.DecoratedCustomViewStyle())
                                .setContentIntent(contentPendingIntent)
                                .setColor(Utility.getPrimaryColor(this))
                                .setPriority(Notification.PRIORITY_LOW)
                                .setVibrate(new long[] { 0 });

                builder.setCategory(Notification.CATEGORY_ALARM);

                mNotification = builder.build();

                startForeground(mNotificationId, mNotification);
            }
            else {
                Notification.Builder builder =
                        new Notification.Builder(this, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notification_icon)
                                .setContentTitle("Alarm")
                                .setCustomContentView(mNotificationView)
                                .setStyle(new Notification.DecoratedCustomViewStyle())
                                .setContentIntent(contentPendingIntent)
                                .setColor(Utility.getPrimaryColor(this))
                                .setPriority(Notification.PRIORITY_LOW);

                builder.setCategory(Notification.CATEGORY_ALARM);

                mNotification = builder.build();

                startForeground(mNotificationId, mNotification);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The timer is null when setup never ran, such as after a start with a null intent.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        NotificationManager notificationMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(mNotificationId);

        // Clearing the static guard lets the next start run full setup.
        mAlarmUri = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlarmDismissedReceiver);

        super.onDestroy();
    }

    private void startTimer() {
        // Ticks every 1000 ms; the seconds shown are truncated, so 59,480 ms left shows as "59".
        mCountDownTimer = new CountDownTimer(QUESTION_SEQUENCE_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mNotificationView.setTextViewText(R.id.alarm_question_notification_countdown_text,
                        String.valueOf(millisUntilFinished / 1000));

                // Posting the same notification again under the same id pushes the changed
                // RemoteViews text to the shade.
                mNotificationManager.notify(mNotificationId, mNotification);

                Intent updateIntent = new Intent(AQ_TIME_UPDATE);
                updateIntent.putExtra(AQ_MESSAGE, String.valueOf(millisUntilFinished / 1000));

                mBroadcaster.sendBroadcast(updateIntent);
            }

            @Override
            public void onFinish() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AlarmQuestionService.this);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                // Read, increment and write: a stored count of 2 becomes 3, and a missing key
                // counts as 0, so it is stored as 1.
                long totalTries = preferences.getLong("alvodex.wakeuptrivia.utility.dismissed_tries", 0);
                prefsEditor.putLong("alvodex.wakeuptrivia.utility.dismissed_tries", ++totalTries);
                prefsEditor.putBoolean("AQ_PREFS_ENDING_QUESTION_SEQUENCE", true);
                prefsEditor.putBoolean(AlarmQuestionService.AQ_TIME_EXPIRED, true);

                // Removes the saved remaining time, trivia id and correct-answer count of the
                // sequence that just expired.
                prefsEditor.remove("AQ_PREFS_TIME_REMAINING");
                prefsEditor.remove("AQ_PREFS_TRIVIA_ID");
                prefsEditor.remove("AQ_PREFS_NUM_CORRECT");

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so readers in this process see the new values right away.
                prefsEditor.apply();

                Log.d(LOG_TAG, "launching Alarm Event Activity...");
                // Explicit broadcast to AlarmBroadcastReceiver carrying the same alarm URI that
                // this sequence started with.
                Intent alarmIntent = new Intent(AlarmQuestionService.this, AlarmBroadcastReceiver.class);
                alarmIntent.setData(mAlarmUri);
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                sendBroadcast(alarmIntent);

                // Stopping here runs onDestroy, which removes the notification and clears
                // mAlarmUri.
                stopSelf();
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }
}
