package alvodex.wakeuptrivia.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.fragments.AlarmDismissedFragment;
import alvodex.wakeuptrivia.fragments.AlarmQuestionFragment;
import alvodex.wakeuptrivia.services.AlarmQuestionService;

public class AlarmQuestionActivity extends Activity implements AlarmQuestionFragment.Callback, AlarmDismissedFragment.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener  {
    static final String REMOVE_ADS_CLICKED = "alvodex.wakeuptrivia.remove_ads_clicked";

    private RelativeLayout mAdViewFrame;
    private FrameLayout mNativeAdViewContainer;
    private TextView mTimeLeftTextView;

    private boolean mShowingAd;
    private boolean mAdLoadStarted;
    private boolean mNativeAdLoaded;
    private boolean mNativeAdFailedToLoad;

    private CountDownTimer mCountDownTimer;
    private Handler mAnimationHandler;
    //time allowed for ad
    private static final long NATIVE_AD_DURATION = 5000;

    private static final String TAG = AlarmQuestionActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: called......");

        //if the service is telling the activity to finish, we shouldn't show anything and instead just finish the activity
        if(getIntent().hasExtra("com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_FINISH_Q_ACTIVITY")) {
            Log.d(TAG, "Received finish intent...");
            super.onCreate(savedInstanceState);
            // super.onCreate runs before finishing, because an Activity must call through to it;
            // returning without it throws. No layout or fragment is set up on this path.
            finishAndRemoveTask();
        }
        //if the question is still being asked, we need to get the activity ready to present the question
        else {
            //set the task description (label, icon and color) manually
            setTaskDescription(new ActivityManager.TaskDescription(getApplicationInfo().loadLabel(getPackageManager()).toString(),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                    Utility.getPrimaryDarkColor(this)));

            super.onCreate(savedInstanceState);

            //setup fullscreen
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            //keeps the screen on
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //makes the activity show over any lock screen, and turns the screen on.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // These flags let the question appear over the lock screen and wake the display, so
            // the alarm is visible without unlocking.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            // The theme is applied before setContentView so the inflated views pick it up.
            Utility.setTheme(this);

            setContentView(R.layout.activity_alarm_question);

            //set the background color
            this.getWindow().getDecorView().setBackgroundColor(Utility.getBackgroundColor(this));

            // On recreation the fragment manager restores the existing fragment; adding another
            // would stack a second question.
            if (savedInstanceState == null) {
                // A new question screen comes with a running or a new countdown, so an expiry flag
                // left by an earlier countdown, which onResume would act on, is cleared
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(AlarmQuestionService.AQ_TIME_EXPIRED, false).apply();

                //create the arguments to pass to the fragment
                Bundle arguments = new Bundle();
                // The intent's data URI is handed to the fragment under the key "URI".
                arguments.putParcelable("URI", getIntent().getData());

                //create a new instance of the fragment with the arguments we made
                AlarmQuestionFragment fragment = new AlarmQuestionFragment();
                fragment.setArguments(arguments);

                //add the fragment to the activity
                getFragmentManager().beginTransaction()
                        .add(R.id.alarm_question_container, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //if the service is telling the activity to finish, we shouldn't show anything and instead just finish the activity
        if(getIntent().hasExtra("com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_FINISH_Q_ACTIVITY")) {
            // The same extra is checked again here because a finish intent can arrive while the
            // activity is being resumed, not only when it is created.
            Log.d(TAG, "Received finish intent...");
            finishAndRemoveTask();
        }
        //if the question is still being asked, listen for preference changes
        else {
            //add our listener to the shared preferences listener
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The listener is registered only while resumed and removed in onPause, so a
            // time-expired flag written while paused is checked here when the user returns.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(sharedPreferences, AlarmQuestionService.AQ_TIME_EXPIRED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAlarmDismissed() {
        Log.d(TAG, "onAlarmDismissed: called");

        //replace the question fragment with the dismissed fragment
        AlarmDismissedFragment f = new AlarmDismissedFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes the question fragment so only the dismissed view stays in the container.
        transaction.replace(R.id.alarm_question_container,f);
        transaction.commit();
    }

    @Override
    public void onDismissFinished() {
        Log.d(TAG, "onDismissFinished: called..");
        finishAndRemoveTask();
    }

    @Override
    public void onUserExitedDismiss() {
        Log.d(TAG, "onUserExitedDismiss: called...");
        finishAndRemoveTask();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key matters; changes to any other preference are ignored.
        if(key.equals("alvodex.wakeuptriviaAQ_TIME_EXPIRED")) {
            Log.d(TAG, "onSharedPreferenceChanged: detected change in end question preference");
            boolean finish = sharedPreferences.getBoolean(key,false);
            if(finish) {
                Log.d(TAG, "onSharedPreferenceChanged: timer expired, finishing");
                //reset timer so we don't keep finishing
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(key,false);
                // apply writes asynchronously, so the reset may not be on disk yet when the task
                // is removed.
                editor.apply();

                finishAndRemoveTask();
            }
        }
    }

    /**
     * Start the ad timer which counts down and, when it finishes, shows the button that closes the activity
     */
    private void startTimer() {
        mTimeLeftTextView = findViewById(R.id.alarm_question_ad_time_left_text_view);
        mTimeLeftTextView.setVisibility(View.VISIBLE);
        TextView timeLeftLabel = findViewById(R.id.alarm_question_ad_time_left_label_text_view);
        timeLeftLabel.setVisibility(View.VISIBLE);
        // With a 5000 ms duration and 1000 ms interval, the ticks show about 4, 3, 2, 1, since the
        // first tick falls just under 5000 ms and integer division truncates.
        mCountDownTimer = new CountDownTimer(NATIVE_AD_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftTextView.setText(String.valueOf(millisUntilFinished/1000));
            }

            //when the timer has finished, hide the countdown and show the dismiss button
            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish: Ad timer finished...");
                // The countdown views are hidden and the dismiss button shown only when the timer
                // ends, so the ad can't be closed early.
                mTimeLeftTextView.setVisibility(View.GONE);
                TextView timeLeftLabel = findViewById(R.id.alarm_question_ad_time_left_label_text_view);
                timeLeftLabel.setVisibility(View.GONE);

                Button dismissAdButton = findViewById(R.id.alarm_question_ad_dismiss_ad_button);
                dismissAdButton.setVisibility(View.VISIBLE);
                dismissAdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing the ad removes the whole task, not just the activity.
                        finishAndRemoveTask();
                    }
                });
            }
        }.start();
    }

    private class ShowAdRunnable implements Runnable {
        @Override
        public void run() {
        }
    }

    private void requestNewInterstitial() {
    }

    private void loadNativeAd() {
    }
}
