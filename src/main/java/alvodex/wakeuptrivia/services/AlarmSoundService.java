/*
 * Starts the alarm tone, optional vibration and a foreground notification for one ringing alarm.
 * The tone URI and the alarm URI both come from the starting intent's extras. The tone loops on
 * the alarm stream only when that stream's volume is not zero. The alarm row read through the
 * alarm URI decides whether vibration runs, and it supplies the title and time text of the
 * notification. That notification's tap and action buttons all broadcast to
 * AlarmEventNotificationReceiver, carrying the alarm URI and a code extra. mMediaPlayer doubles as
 * the guard against repeated setup, and onDestroy releases the player and stops vibration.
 */
package alvodex.wakeuptrivia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.receivers.AlarmEventNotificationReceiver;

/*
    This service plays the alarm tone and vibration when the Alarm Event goes off. It also shows a foreground
    notification for the ringing alarm with a "Snooze" action and an "I'm Awake" action. The snooze action is left
    out when snooze is disabled in Settings.
*/

public class AlarmSoundService extends Service {
    /**
     * Set on the first start that has an intent, and kept non-null after that, so later starts
     * skip setup; onDestroy releases it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Assigned only when the alarm row enables vibration, so onDestroy cancels vibration only in
     * that case.
     */
    private Vibrator mVibrator;

    public static final int AE_NOTIFICATION_CODE_CONTENT = 1;
    public static final int AE_NOTIFICATION_CODE_SNOOZE = 2;
    public static final int AE_NOTIFICATION_CODE_AWAKE = 3;
    public static final int AE_NOTIFICATION_CODE_PRE_AWAKE = 4;
    public static final int AE_NOTIFICATION_CODE_PRE_AWAKE_MAIN = 5;
    public static final String AE_NOTIFICATION_CODE_EXTRA = "AE_NOTIFICATION_CODE_EXTRA";

    /**
     * Same channel id as AlarmQuestionService, so whichever service creates it first fixes its
     * importance.
     */
    private static final String CHANNEL_ID = "WakeupTriviaNotificationChannel";

    private static final String LOG_TAG = AlarmSoundService.class.getSimpleName();

    /**
     * Query projection; the COL_ constants below are positions in this array and must follow its
     * order.
     */
    private static final String[] ALARM_COLUMNS = {
            "time_hours",
            "time_minutes",
            "time_am_pm",
            "vibration_state",
            "label"
    };

    private static final int COL_ALARM_TIME_HOURS = 0;
    private static final int COL_ALARM_TIME_MINUTES = 1;
    private static final int COL_ALARM_TIME_AM_PM = 2;
    private static final int COL_ALARM_VIBRATION = 3;
    private static final int COL_ALARM_LABEL = 4;

    /**
     * Only logs; removing the task does not stop playback or vibration.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(LOG_TAG, "onTaskRemoved called");
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate called");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand called");

        PendingIntent contentPendingIntent;
        if (intent != null) {
            // Setup runs once per service instance; a repeat start while ringing changes nothing.
            if (mMediaPlayer == null) {
                Bundle extras = intent.getExtras();

                Uri alarmToneUri = (Uri) extras.get("ALARM_TONE_URI_EXTRA");
                Uri alarmUri = (Uri) extras.get("ALARM_URI_EXTRA");

                mMediaPlayer = new MediaPlayer();
                try {
                    Log.d(LOG_TAG, "Alarm tone URI: " + alarmToneUri);
                    // A null tone URI leaves the player without a source and reports to Firebase;
                    // vibration and the notification still go ahead.
                    if (alarmToneUri != null) {
                        mMediaPlayer.setDataSource(AlarmSoundService.this, alarmToneUri);

                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        // At zero alarm volume, the player is created but never prepared or
                        // started, and it is still released in onDestroy.
                        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                            mMediaPlayer.setLooping(true);
                            // prepare is synchronous; an IOException here or in setDataSource
                            // skips playback only, and the cursor work below still runs.
                            mMediaPlayer.prepare();
                            mMediaPlayer.start();
                        }
                    } else {
                        FirebaseCrash.log("alarm tone uri null when trying to start alarm tone sound");
                        FirebaseCrash.report(new Exception());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "IOException when trying to play alarm tone");
                }

                // The same alarm URI is set as the data of every notification intent below.
                Cursor alarmCursor = getContentResolver().query(alarmUri, ALARM_COLUMNS,
                        null, null, null);

                if (alarmCursor != null && alarmCursor.moveToFirst()) {
                    // Any value above 0 in vibration_state turns vibration on.
                    if (alarmCursor.getInt(COL_ALARM_VIBRATION) > 0) {
                        // Off for 0 ms, on for 900 ms, then off for 1800 ms, which makes a
                        // 2.7-second cycle.
                        long[] pattern = new long[]{0, 900, 1800};

                        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // USAGE_ALARM tags the vibration as alarm use and is passed through the
                        // vibrate overload that takes AudioAttributes.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM).build();
                        // repeat the pattern from its start until cancelled
                        int repeatIndex = 0;
                        mVibrator.vibrate(pattern, repeatIndex, audioAttributes);
                    }

                    int alarmHours = alarmCursor.getInt(COL_ALARM_TIME_HOURS);
                    int alarmMinutes = alarmCursor.getInt(COL_ALARM_TIME_MINUTES);
                    int alarmAmPm = alarmCursor.getInt(COL_ALARM_TIME_AM_PM);

                    String alarmHoursString;
                    String alarmMinutesString;
                    String alarmAmPmString;

                    //format hours
                    if (alarmHours == 0) {
                        alarmHoursString = "12";
                    } else {
                        alarmHoursString = String.valueOf(alarmHours);
                    }

                    //format minutes
                    if (alarmMinutes > 9) {
                        alarmMinutesString = String.valueOf(alarmMinutes);
                    } else {
                        if (alarmMinutes > 0) {
                            alarmMinutesString = "0" + String.valueOf(alarmMinutes);
                        } else {
                            alarmMinutesString = "00";
                        }
                    }

                    //format time of day
                    if (alarmAmPm > 0) {
                        alarmAmPmString = "PM";
                    } else {
                        alarmAmPmString = "AM";
                    }

                    String notificationContentString = alarmHoursString + ":"
                            + alarmMinutesString + " " + alarmAmPmString;

                    String notificationTitle = alarmCursor.getString(COL_ALARM_LABEL);

                    // The three intents differ only in their extras, which PendingIntent matching
                    // ignores, so the distinct request codes 343434, 111 and 222 keep them from
                    // replacing one another.
                    Intent notificationIntent = new Intent(AlarmSoundService.this,
                            AlarmEventNotificationReceiver.class);
                    notificationIntent.setData(alarmUri);
                    notificationIntent.putExtra(AE_NOTIFICATION_CODE_EXTRA, AE_NOTIFICATION_CODE_CONTENT);
                    // FLAG_CANCEL_CURRENT discards any earlier pending intent with the same
                    // request code, so each action carries this start's alarm URI.
                    contentPendingIntent = PendingIntent.getBroadcast(AlarmSoundService.this, 343434,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                    notificationIntent = new Intent(AlarmSoundService.this,
                            AlarmEventNotificationReceiver.class);
                    notificationIntent.setData(alarmUri);
                    notificationIntent.putExtra(AE_NOTIFICATION_CODE_EXTRA, AE_NOTIFICATION_CODE_SNOOZE);
                    PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(AlarmSoundService.this, 111,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                    notificationIntent = new Intent(AlarmSoundService.this,
                            AlarmEventNotificationReceiver.class);
                    notificationIntent.setData(alarmUri);
                    notificationIntent.putExtra(AE_NOTIFICATION_CODE_EXTRA, AE_NOTIFICATION_CODE_AWAKE);
                    PendingIntent awakePendingIntent = PendingIntent.getBroadcast(AlarmSoundService.this, 222,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                    NotificationCompat.Action snoozeAction =
                            new NotificationCompat.Action.Builder(R.drawable.ic_snooze_alarm, "Snooze", snoozePendingIntent).build();
                    NotificationCompat.Action awakeAction =
                            new NotificationCompat.Action.Builder(R.drawable.ic_dismiss_alarm, "I'm Awake", awakePendingIntent).build();

                    // The channel is created at default importance; if it already exists, this
                    // call leaves its importance unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CharSequence name = "Wakeup Trivia";
                        String description = "Notifications for Wakeup Trivia Alarms";
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                        channel.setDescription(description);

                        NotificationManager notificationManager = getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(channel);
                    }

                    NotificationCompat.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // O and later bind the notification to the channel, and setVibrate is
                        // given an empty pattern.
                        builder =
                                new NotificationCompat.Builder(this, CHANNEL_ID)
                                        .setVibrate(new long[0])
                                        .setSmallIcon(R.drawable.ic_notification_icon)
                                        .setContentTitle(notificationTitle)
                                        .setContentText(notificationContentString)
                                        .setColor(Utility.getPrimaryColor(this))
                                        .setContentIntent(contentPendingIntent);
                    } else {
                        // Before O there is no channel, so the priority set here controls how the
                        // notification alerts.
                        builder =
                                new NotificationCompat.Builder(this)
                                        .setPriority(Notification.PRIORITY_DEFAULT)
                                        .setSmallIcon(R.drawable.ic_notification_icon)
                                        .setContentTitle(notificationTitle)
                                        .setContentText(notificationContentString)
                                        .setColor(Utility.getPrimaryColor(this))
                                        .setContentIntent(contentPendingIntent);
                    }

                    if (!prefs.getBoolean("alvodex.wakeuptrivia.disable_snooze_setting", false)) {
                        builder.addAction(snoozeAction).addAction(awakeAction);
                    }
                    else {
                        builder.addAction(awakeAction);
                    }

                    builder.setCategory(Notification.CATEGORY_ALARM);

                    Notification notification = builder.build();

                    // The notification id comes from the current time cast to int and is not
                    // stored anywhere.
                    startForeground((int) System.currentTimeMillis(), notification);
                } else {
                    Log.e(LOG_TAG, "got null or empty cursor when trying to generate alarm event notification");
                }

                // The cursor is closed on both paths, including when it is empty.
                if (alarmCursor != null) {
                    alarmCursor.close();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy called");
        // Releasing also frees a player that was never started because the volume was zero or the
        // URI was null.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }
}
