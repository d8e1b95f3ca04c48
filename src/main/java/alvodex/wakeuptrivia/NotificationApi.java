/*
 * Gathers the newer notification constructors (a builder bound to a channel id, a decorated
 * custom-view style and a notification channel) behind static factory methods that add no logic of
 * their own.
 */
package alvodex.wakeuptrivia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

/**
 * TargetApi only silences lint; it adds no runtime check, so callers must still test the SDK
 * level, since some of these constructors don't exist on older versions.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class NotificationApi {
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.DecoratedCustomViewStyle newDecoratedCustomViewStyle() {
        return new Notification.DecoratedCustomViewStyle();
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
