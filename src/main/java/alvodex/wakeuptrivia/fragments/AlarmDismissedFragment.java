package alvodex.wakeuptrivia.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;

/**
 * Shows the stats of the alarm event that just ended for a fixed display time, then hands control
 * back to the host Activity, which must implement Callback.
 */
public class AlarmDismissedFragment extends Fragment {

    private static final String TAG = AlarmDismissedFragment.class.getSimpleName();

    public static final String CURRENT_BEST_ACCURACY =
            "alvodex.wakeuptrivia.alarmDismissedFragment.current_best_accuracy";

    // main view
    private FrameLayout mFragmentRootView;

    // constance used for animation of stuff
    private static  final long DISMISS_STATS_DISPLAY_TIME = 3500; // display stuff for 3.5 seconds

    // handler to schedule things happening after the display time
    private Handler mAnimationHandler;

    // runnable to "fade out" behavior
    private class EndDismissEventRunnable implements Runnable {
        @Override
        public void run() {
            // Set before the callback so that the onStop which may follow sees a normal finish and
            // does not also report onUserExitedDismiss.
            mDismissCompletedNormally = true;
            mFragmentRootView.setVisibility(View.GONE);
            // The cast throws ClassCastException if the host Activity does not implement Callback.
            Callback activityCallback = (Callback) getActivity();
            activityCallback.onDismissFinished();
        }
    }

    // Boolean value indicating that the dismiss stats page was exited normally or not...
    private boolean mDismissCompletedNormally;

    // view elements inside onCreateView:
    private TextView mAlarmDismissedTitleTextView;

    private LinearLayout mAlarmDismissedAccuracyRoot;
    private TextView mAlarmDismissedAccuracyLabel;
    private TextView mAlarmDismissedAccuracy;
    private TextView mAlarmDismissedAccuracyNewRecord;

    private LinearLayout mAlarmDismissedTimeRoot;
    private TextView mAlarmDismissedTimeLabel;
    private TextView mAlarmDismissedTime;
    private TextView mAlarmDismissedTimeNewRecord;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dismissView = inflater.inflate(R.layout.fragment_alarm_dismissed, container, false);
        mFragmentRootView = dismissView.findViewById(R.id.fragment_alarm_question);
        mAlarmDismissedTitleTextView = dismissView.findViewById(R.id.alarm_dismissed_title);

        mAlarmDismissedAccuracyRoot      = dismissView.findViewById(R.id.alarm_dismissed_accuracy_root);
        mAlarmDismissedAccuracyLabel     = dismissView.findViewById(R.id.alarm_dismissed_accuracy_label);
        mAlarmDismissedAccuracy          = dismissView.findViewById(R.id.alarm_dismissed_accuracy);
        mAlarmDismissedAccuracyNewRecord = dismissView.findViewById(R.id.alarm_dismissed_accuracy_new_record);

        mAlarmDismissedTimeRoot      = dismissView.findViewById(R.id.alarm_dismissed_time_root);
        mAlarmDismissedTimeLabel     = dismissView.findViewById(R.id.alarm_dismissed_time_label);
        mAlarmDismissedTime          = dismissView.findViewById(R.id.alarm_dismissed_time);
        mAlarmDismissedTimeNewRecord = dismissView.findViewById(R.id.alarm_dismissed_time_new_record);

        // get the time that it took to respond to the alarm
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored time to dismiss and best-time flag are read here but not removed below, so
        // they stay in preferences after this screen.
        long timeToDismiss = defaultSharedPreferences.getLong(
                "alvodex.wakeuptrivia.utility.current_alarm_time_to_dismiss_corrected", 0);
        boolean isBestTimeToDismiss = defaultSharedPreferences.getBoolean(
                "alvodex.wakeuptrivia.utility.current_alarm_time_to_dismiss_is_best", false);

        String timeToDismissFormatted = Utility.formatTimeToDismiss(timeToDismiss);

        mAlarmDismissedTime.setText(timeToDismissFormatted);
        if(isBestTimeToDismiss) {
            mAlarmDismissedTimeNewRecord.setVisibility(View.VISIBLE);
        }

        // Get the accuracy of the response.
        float numCorrect = defaultSharedPreferences.getInt(
                "alvodex.wakeuptrivia.utility.current_alarm_event_correct_count", 0);
        float numIncorrect = defaultSharedPreferences.getInt(
                "alvodex.wakeuptrivia.utility.current_alarm_event_incorrect_count", 0);
        // With both counts 0 (missing keys) this is 0/0 = NaN, and NaN > currentBestAccuracy is
        // false, so no record is stored. Example: 3 correct, 1 incorrect gives 0.75.
        float accuracy = numCorrect / (numIncorrect + numCorrect);
        // The percent pattern multiplies by 100 and keeps one decimal, so 0.75 shows as "75%" and
        // 2/3 as "66.7%".
        DecimalFormat df = new DecimalFormat("##.#%");
        String formattedPercentAcc = df.format(accuracy);
        Log.d(TAG, String.format("onCreateView: CorrectCount: %f, incorrectCount: %f, percentAcc: %f, formatted: %s",
                numCorrect, numIncorrect, accuracy, formattedPercentAcc));
        mAlarmDismissedAccuracy.setText(formattedPercentAcc);

        // get the curent best accuracy, and see if this is a new record
        float currentBestAccuracy =
                defaultSharedPreferences.getFloat(CURRENT_BEST_ACCURACY, 0);
        // Strictly greater, so equalling the stored best is not a new record; the stored best
        // starts at 0.
        if(accuracy > currentBestAccuracy) {// new record
            mAlarmDismissedAccuracyNewRecord.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putFloat(CURRENT_BEST_ACCURACY, accuracy);
            editor.apply();
        }

        // remove the shared preferences keys we were using...
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.remove("alvodex.wakeuptrivia.utility.current_alarm_event_correct_count");
        editor.remove("alvodex.wakeuptrivia.utility.current_alarm_event_incorrect_count");
        editor.apply();

        return dismissView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart: called...");
        // set a handler to schedule the animation to end after the display time
        mAnimationHandler = new Handler();
        EndDismissEventRunnable endDismissEventRunnable= new EndDismissEventRunnable();
        mAnimationHandler.postDelayed(endDismissEventRunnable, DISMISS_STATS_DISPLAY_TIME);
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: called...");
        // clear the handler if it's still running...
        // Also drops any callback left from an earlier start, because all messages on this handler
        // are removed, not only the posted runnable.
        mAnimationHandler.removeCallbacksAndMessages(null);

        // The flag is never reset to false, so after one normal finish later stops do not report
        // an early exit.
        if(!mDismissCompletedNormally) {
            // if it didn't finish normally, let the host Activity know the user left early
            Callback activityCallback = (Callback) getActivity();
            activityCallback.onUserExitedDismiss();
        }
        super.onStop();
    }

    // Callback for the fragment to interact with it's host Activity
    public interface Callback {
        void onDismissFinished();
        void onUserExitedDismiss();
    }

}
