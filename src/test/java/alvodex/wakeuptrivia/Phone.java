/*
 * Prepares a Robolectric device for the alarm tests. It registers a media-store provider and adds
 * four tones, three of which become the system default alarm, ringtone and notification sounds.
 * Each tone gets a playable duration in ShadowMediaPlayer, the alarm stream is raised, and exact
 * alarms, overlays and notifications are allowed. setUp() must run before app code that reads
 * tones or permissions.
 */
package alvodex.wakeuptrivia;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import media.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets up what a phone has and Robolectric lacks: tones in the media store with defaults for
 * alarm, ringtone and notification, MediaPlayer's knowledge of them, the alarm volume, and the
 * permissions a user grants.
 */
public final class Phone {

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The provider must be registered before addTone inserts into MediaStore.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Settings.System.putString(resolver, Settings.System.ALARM_ALERT,
                addTone(app, "Morning Bell", "is_alarm").toString());
        // A second alarm tone, not a default, so the alarm tone list has more than one entry.
        addTone(app, "Rooster", "is_alarm");
        Settings.System.putString(resolver, Settings.System.RINGTONE,
                addTone(app, "Old Phone", "is_ringtone").toString());
        Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND,
                addTone(app, "Chime", "is_notification").toString());
        // Robolectric starts every stream at volume 0; a phone's alarm volume is up
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Exact alarms and overlays are allowed by default; individual tests revoke them to reach
        // a prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * kind is a MediaStore flag column set to 1. MediaInfo(30000, 0) gives the tone a 30,000 ms
     * duration and no preparation delay, so MediaPlayer can prepare the URI.
     */
    private static Uri addTone(Application app, String title, String kind) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        values.put(kind, 1);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        return uri;
    }

    /**
     * Static helpers only; no instances.
     */
    private Phone() {
    }
}
