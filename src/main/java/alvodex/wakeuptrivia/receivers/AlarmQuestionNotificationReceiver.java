package alvodex.wakeuptrivia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import alvodex.wakeuptrivia.activities.AlarmQuestionActivity;
import alvodex.wakeuptrivia.services.AlarmQuestionService;

/**
 * Currently used to re show AlarmQuestionActivity from a notification
 */
public class AlarmQuestionNotificationReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = AlarmQuestionNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        //get the uri that was passed to this receiver
        Uri uri = intent.getData();
        //get notification code so we can figure out which button was clicked
        int notificationCode = intent.getIntExtra("AQ_NOTIFICATION_CODE_EXTRA", -1);

        // The only known code is 1; -1 means the extra was missing.
        switch (notificationCode){
            case AlarmQuestionService.AQ_NOTIFICATION_CODE_CONTENT:
                //create intent that will launch the question activity
                Intent launchIntent = new Intent(context, AlarmQuestionActivity.class);
                launchIntent.setData(uri);
                // NEW_TASK is required when starting an activity from a receiver's context.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                break;
            default:
                // Unknown codes are only logged and nothing is launched.
                Log.e(LOG_TAG, "Didn't recognize code given to AlarmQuestionNotificationReceiver");
        }
    }
}
