/*
 * Shows one trivia question at a time while an alarm rings and dismisses the alarm once three
 * answers are correct. A CursorLoader fetches the question row for a trivia id, onLoadFinished
 * copies the row into fields, and LoadFinishedRunnable fills the buttons by question type. A tap
 * runs checkAnswer, which colours buttons and posts delayed runnables that either load the next
 * question or dismiss the alarm through the host's Callback. AlarmQuestionService, started in
 * onCreate, broadcasts the time left, which the receiver shows. The count, trivia id and time left
 * are written to default SharedPreferences in onPause and read back in onCreate, so progress
 * survives rotation and process death.
 */
package alvodex.wakeuptrivia.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Random;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract;
import alvodex.wakeuptrivia.services.AlarmQuestionService;

// TODO: Fragment always queries DB even when repainting UI, could get info we know when screen repainting
public class AlarmQuestionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    //Strings of stuff to save from previous state
    static final String ACTUAL_ALARM_TIME = "actual_alarm_time";
    /**
     * Argument key for the alarm Uri; onCreate and checkAnswer both read the Uri from the
     * fragment's arguments under it.
     */
    public static final String ALARM_QUESTION_URI = "URI";
    /**
     * Action sent through LocalBroadcastManager at the moment the third correct answer is reached.
     */
    public static final String AQF_ALARM_DISMISSED = "com.alvodex.wakeuptrivia.fragments.AlarmQuestionFragment.AQF_ALARM_DISMISSED";
    private static final String LOG_TAG = AlarmQuestionFragment.class.getSimpleName();
    /**
     * Used for both the fade out before a new question and the fade in after it, so a full swap
     * takes about 600 ms.
     */
    private static final long FADE_DURATION = 300; //300 milliseconds

    /**
     * Projection for the trivia query; its order fixes the COL_TRIVIA_ indices below.
     */
    private static final String[] TRIVIA_COLUMNS = {
            "question",
            "correct_answer",
            "first_incorrect_answer",
            "second_incorrect_answer",
            "third_incorrect_answer",
            "type",
            "category"
    };

    // These indices are tied to TRIVIA_COLUMNS.  If TRIVIA_COLUMNS change, these must change.
    public static final int COL_TRIVIA_QUESTION = 0;
    public static final int COL_TRIVIA_CORRECT_ANSWER = 1;
    public static final int COL_TRIVIA_FIRST_INCORRECT_ANSWER = 2;
    public static final int COL_TRIVIA_SECOND_INCORRECT_ANSWER = 3;
    public static final int COL_TRIVIA_THIRD_INCORRECT_ANSWER = 4;
    /**
     * The value read here drives the switch in LoadFinishedRunnable, which handles only "boolean"
     * and "multiple".
     */
    public static final int COL_TRIVIA_TYPE = 5;
    public static final int COL_TRIVIA_CATEGORY = 6;

    /**
     * Saved in onPause, read in onCreate only when a trivia id was also saved.
     */
    public static final String AQ_PREFS_NUM_CORRECT = "AQ_PREFS_NUM_CORRECT";
    /**
     * onCreate treats any stored value other than -1 as a saved session to resume.
     */
    public static final String AQ_PREFS_TRIVIA_ID = "AQ_PREFS_TRIVIA_ID";
    /**
     * onCreate sets it to false and removePrefValues to true; onPause writes progress only while
     * it is false, so a finished session is not saved again.
     */
    public static final String AQ_PREFS_ENDING_QUESTION_SEQUENCE = "AQ_PREFS_ENDING_QUESTION_SEQUENCE";
    /**
     * Holds the last time-left string from the service, so the screen can show it before the next
     * broadcast arrives.
     */
    public static final String AQ_PREFS_TIME_REMAINING = "AQ_PREFS_TIME_REMAINING"; //Check to see if this is right place to house strings

    /**
     * Single loader id shared by initLoader and every restartLoader call.
     */
    private static final int ALARM_QUESTION_LOADER = 0;

    private TextView mQuestionTextView;
    private TextView mTimeRemainingTextView;
    private TextView mCorrectAnswerCountTextView;

    private Button mFirstAnswerButton;
    private Button mSecondAnswerButton;
    private Button mThirdAnswerButton;
    private Button mFourthAnswerButton;

    /**
     * These block and divider views are hidden or shown per question type in LoadFinishedRunnable.
     */
    private View mFirstAnswerViewGroup;
    private View mSecondAnswerViewGroup;
    private View mAnswerGroupMiddleDivider;
    private View mTrueFalseDivider;
    private View mSecondAnswerBlockDivider;

    private TextView mCategoryLabel;
    private LinearLayout mProveItMessageRoot;
    private LinearLayout mAlarmQuestionAndCategoryParent;

    /**
     * Set in onCreate from the arguments; onCreateLoader and onPause parse the alarm id out of it
     * with Long.parseLong.
     */
    private static Uri mAlarmUri;

    /**
     * Registered in onStart and removed in onStop, so it only runs after onCreateView has set
     * mTimeRemainingTextView.
     */
    private BroadcastReceiver mTimeRemainingReceiver;
    /**
     * Used only to send AQF_ALARM_DISMISSED.
     */
    private LocalBroadcastManager mBroadcaster;

    /**
     * Filled by getQuestionInfo; checkAnswer finds the right button by comparing button text with
     * this string.
     */
    private String mTriviaCorrectAnswer;
    private String mTriviaFirstIncorrectAnswer;
    private String mTriviaSecondIncorrectAnswer;
    private String mTriviaThirdIncorrectAnswer;
    private String mTriviaQuestion;
    private String mQuestionType;
    private String mQuestionCategory;

    /**
     * Time-left text from the service; checkAnswer parses it with Long.parseLong on the third
     * correct answer, so it must hold a plain integer by then.
     */
    private String mSecondsRemaining;

    /**
     * Pre-incremented on every correct answer; reaching 3 ends the sequence.
     */
    private int mNumCorrectAnswers;

    /**
     * -1 means no question has been picked yet; set by onCreateLoader, by onPause after an
     * interrupted answer, or from prefs.
     */
    private long mTriviaId;

    /**
     * True from a tap until restartLoader or dismissAlarm runs, so further taps are ignored while
     * feedback runs; onPause and onResume use it to tell that an answer was cut short.
     */
    private boolean mButtonClickProcessing = false;
    /**
     * While true, onCreateLoader keeps mTriviaId instead of drawing a new question.
     */
    private boolean mLoadedTriviaIdFromPrefs;
    /**
     * Set on the third correct answer, before the delayed dismissal, so onPause can finish the
     * dismissal itself if it cancels the runnable.
     */
    private boolean mAlarmDismissed;
    /**
     * When false, the next load skips the fade; LoadFinishedRunnable sets it back to true
     * afterwards.
     */
    private boolean mDoFadeAnimation;


    //Runnables
    private Runnable mResetButtonBackgroundRunnable;
    /**
     * Kept in fields so onPause can remove the posted instances from every button's queue;
     * checkAnswer builds new ones on each tap.
     */
    private Runnable mRestartLoaderRunnable;
    private Runnable mDismissAlarmRunnable;
    private Runnable mSetButtonGreenRunnable;

    /**
     * The host activity must implement this, since dismissAlarm casts getActivity() to it and a
     * cast failure throws ClassCastException.
     */
    public static interface Callback {
        void onAlarmDismissed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_question, container, false);
        mQuestionTextView = rootView.findViewById(R.id.alarm_question_text_view);
        mCorrectAnswerCountTextView = rootView.findViewById(R.id.alarm_question_correct_answer_count_text_view);
        mTimeRemainingTextView = rootView.findViewById(R.id.alarm_question_time_left_text_view);
        mFirstAnswerButton = rootView.findViewById(R.id.alarm_question_first_answer_button);
        mSecondAnswerButton = rootView.findViewById(R.id.alarm_question_second_answer_button);
        mThirdAnswerButton = rootView.findViewById(R.id.alarm_question_third_answer_button);
        mFourthAnswerButton = rootView.findViewById(R.id.alarm_question_fourth_answer_button);
        mFirstAnswerViewGroup = rootView.findViewById(R.id.alarm_question_first_answer_block);
        mSecondAnswerViewGroup = rootView.findViewById(R.id.alarm_question_second_answer_block);
        mAnswerGroupMiddleDivider = rootView.findViewById(R.id.answer_block_divider);
        mTrueFalseDivider = rootView.findViewById(R.id.true_false_divider);
        mSecondAnswerBlockDivider = rootView.findViewById(R.id.second_answer_block_divider);
        mCategoryLabel = rootView.findViewById(R.id.alarm_question_category_label);
        mAlarmQuestionAndCategoryParent = rootView.findViewById(R.id.alarm_question_and_category);
        // onCreate runs before onCreateView, so this shows the count restored from prefs or 0.
        mCorrectAnswerCountTextView.setText(String.valueOf(mNumCorrectAnswers));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBroadcaster = LocalBroadcastManager.getInstance(getActivity());

        // The fragment's arguments must carry the alarm Uri under ALARM_QUESTION_URI.
        mAlarmUri = getArguments().getParcelable(ALARM_QUESTION_URI);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //Check to see if we have a saved state
        if (sharedPrefs.getLong(AQ_PREFS_TRIVIA_ID, -1) != -1) {
            Log.d(LOG_TAG, "We have a saved state...");
            //We do have a saved state, reset counters to where we were before
            mNumCorrectAnswers = sharedPrefs.getInt(AQ_PREFS_NUM_CORRECT, -1);
            Log.d(LOG_TAG, "saved state num correct answers: " + mNumCorrectAnswers);
            // The default is never used here, because the if above has already seen a stored id.
            mTriviaId = sharedPrefs.getLong(AQ_PREFS_TRIVIA_ID, -1);
            Log.d(LOG_TAG, "saved state Trivia Id: " + mTriviaId);
            // The time left as last shown, until the service's next update arrives
            mSecondsRemaining = sharedPrefs.getString(AQ_PREFS_TIME_REMAINING, null);
            // This makes the next onCreateLoader reuse the saved id instead of drawing a new
            // question. onCreateLoader clears the flag again; onActivityCreated restarts a loader
            // kept over a rotation so that it does.
            mLoadedTriviaIdFromPrefs = true;
            //No screen fade if using saved instance state
            mDoFadeAnimation = false;
        } else {
            // Fresh session: -1 leaves onCreateLoader free to draw a new question.
            mTriviaId = -1;
            mNumCorrectAnswers = 0;
            //Ensure fade/slide in of widgets
            mDoFadeAnimation = true;
        }

        //Check to make sure this is reset after leaving activity -- shared prefs not destroyed when app is destroyed
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        // Clears a true value left by an earlier dismissal, since prefs outlive the activity;
        // without this onPause would never save progress.
        sharedPrefsEditor.putBoolean(AQ_PREFS_ENDING_QUESTION_SEQUENCE, false);
        sharedPrefsEditor.apply();

        //Start up the  AlarmQuestionService to keep track of time
        Intent startServiceIntent = new Intent(getActivity(), AlarmQuestionService.class);
        // The service receives the alarm Uri under the extra key "ALARM_URI_EXTRA".
        startServiceIntent.putExtra("ALARM_URI_EXTRA", mAlarmUri);
        getActivity().startService(startServiceIntent);

        mTimeRemainingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main thread, so updating the view here
                // needs no posting.
                mSecondsRemaining = intent.getStringExtra("com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_MESSAGE");
                mTimeRemainingTextView.setText(mSecondsRemaining);
            }
        };

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action string has to match the one the service broadcasts, or the time never
        // updates.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTimeRemainingReceiver, new IntentFilter(
                        "com.alvodex.wakeuptrivia.services.AlarmQuestionService.AQ_TIME_UPDATE"
                ));
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "On stop called...");
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTimeRemainingReceiver);
        super.onStop();
    }

    /**
     * A correct answer turns the button green for 1000 ms; the third one dismisses the alarm after
     * 1100 ms, and any other loads the next question after 1100 ms. A wrong answer turns it red
     * for 500 ms, then turns the right button green from 600 to 1000 ms, and loads the next
     * question at 1100 ms, so every colour is cleared before the swap.
     */
    private void checkAnswer(Button button) {
        //Callbacks for after the answer is checked
        mResetButtonBackgroundRunnable = new ResetButtonBackgroundRunnable(button);
        mRestartLoaderRunnable = new RestartLoaderRunnable();

        //Callback for if the alarm gets dismissed
        mDismissAlarmRunnable = new DismissAlarmRunnable();

        // For true/false questions the buttons carry the otdb_true_answer and otdb_false_answer
        // texts, so the stored correct answer must equal one of those texts to ever match.
        if(button.getText().equals(mTriviaCorrectAnswer)) {
            // Pre-increment: the screen shows the new count, e.g. 2 after the second correct
            // answer.
            mCorrectAnswerCountTextView.setText(String.valueOf(++mNumCorrectAnswers));
            button.setBackgroundColor(Color.parseColor("#4CAF50"));
            button.postDelayed(mResetButtonBackgroundRunnable, 1000);
            Utility.updateStatsCorrectAnswer(getActivity(), mTriviaId);
            //If this is the last correct answer, go ahead and dismiss alarm, otherwise, restart loader
            if(mNumCorrectAnswers >= 3) {
                // Set before anything is posted, so a pause during the next 1100 ms still ends in
                // dismissAlarm.
                mAlarmDismissed = true;
                //Update alarm dismissed statistic
                Utility.updateStatsAlarmDismissed(getActivity(), Long.parseLong(mSecondsRemaining));
                //Broadcast that the alarm was dismissed
                Intent alarmDismissedIntent = new Intent(AQF_ALARM_DISMISSED);
                // Sent before the alarm is dismissed and before the host callback runs 1100 ms
                // later.
                mBroadcaster.sendBroadcast(alarmDismissedIntent);
                Utility.dismissAlarm(getArguments().getParcelable(ALARM_QUESTION_URI), getActivity());
                // 1100 ms lets the green reset at 1000 ms land before the host is told.
                button.postDelayed(mDismissAlarmRunnable, 1100);
            } else {
                button.postDelayed(mRestartLoaderRunnable, 1100);
            }
        } else {
            button.setBackgroundColor(Color.parseColor("#F44336"));
            button.postDelayed(mResetButtonBackgroundRunnable, 500);
            Utility.updateStatsIncorrectAnswer(getActivity(), mTriviaId);
            // A detached placeholder gives the highlight calls below a target even when no
            // button's text matches.
            Button correctAnswerButton = new Button(getActivity());
            // Each button is tested in turn, so if two buttons show the same text the later one
            // wins.
            if(mFirstAnswerButton.getText().equals(mTriviaCorrectAnswer)) {
                correctAnswerButton = mFirstAnswerButton;
            }
            if(mSecondAnswerButton.getText().equals(mTriviaCorrectAnswer)) {
                correctAnswerButton = mSecondAnswerButton;
            }
            if(mThirdAnswerButton.getText().equals(mTriviaCorrectAnswer)) {
                correctAnswerButton = mThirdAnswerButton;
            }
            if(mFourthAnswerButton.getText().equals(mTriviaCorrectAnswer)) {
                correctAnswerButton = mFourthAnswerButton;
            }
            // Both fields are replaced, so onPause and onResume now act on the right button's
            // runnables rather than the tapped one.
            mSetButtonGreenRunnable = new SetButtonGreenRunnable(correctAnswerButton);
            mResetButtonBackgroundRunnable = new ResetButtonBackgroundRunnable(correctAnswerButton);
            // 600 ms is after the red reset at 500 ms, so the two colours never overlap.
            correctAnswerButton.postDelayed(mSetButtonGreenRunnable, 600);
            correctAnswerButton.postDelayed(mResetButtonBackgroundRunnable, 1000);

            // Posted on the tapped button but tied to no view state, so it is the same step as in
            // the correct branch.
            button.postDelayed(mRestartLoaderRunnable, 1100);
        }
    }

    //Restart loader callback for checkAnswer()
    private void restartLoader() {
        // Cleared before restarting so the new question's buttons respond; the restart calls
        // onCreateLoader, which picks the next id.
        mButtonClickProcessing = false;
        getLoaderManager().restartLoader(ALARM_QUESTION_LOADER, null, AlarmQuestionFragment.this);
    }

    //Dismiss alarm callback for checkAnswer()
    private void dismissAlarm() {
        // Clears the tap guard, removes saved progress and hands control to the host activity.
        mButtonClickProcessing = false;
        removePrefValues(); //So no saved instance state weirdness
        ((Callback) getActivity()).onAlarmDismissed();
    }

    //remove saved preference
    private void removePrefValues() {
        // Setting the ending flag keeps onPause from writing the keys back, so the next onCreate
        // starts fresh with no trivia id.
        Log.d(LOG_TAG, "Removing preference values");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putBoolean(AQ_PREFS_ENDING_QUESTION_SEQUENCE, true);
        sharedPrefsEditor.remove(AQ_PREFS_TIME_REMAINING);
        sharedPrefsEditor.remove(AQ_PREFS_TRIVIA_ID);
        sharedPrefsEditor.remove(AQ_PREFS_NUM_CORRECT);
        sharedPrefsEditor.apply();
        // apply updates the in-memory prefs at once, so this logs -1 even before the disk write
        // ends.
        SharedPreferences revised = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Log.d(LOG_TAG, "Revised Num Correct: " + String.valueOf(revised.getInt(AQ_PREFS_NUM_CORRECT, -1)));
    }

    private void resetButtonBackground(Button button) {
        // Resource 0 removes the background entirely rather than restoring any earlier drawable.
        button.setBackgroundResource(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // For a new loader initLoader calls onCreateLoader at once, which clears
        // mLoadedTriviaIdFromPrefs, so the restart below runs only for a loader kept over a
        // rotation.
        getLoaderManager().initLoader(ALARM_QUESTION_LOADER, null, this);
        // A loader kept over a rotation skips onCreateLoader; restarting it loads the saved
        // question and clears the flag.
        if (mLoadedTriviaIdFromPrefs) {
            getLoaderManager().restartLoader(ALARM_QUESTION_LOADER, null, this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The alarm id is the path part of mAlarmUri that AlarmsContract extracts; Long.parseLong
        // throws if it is not numeric.
        long alarmId = Long.parseLong(AlarmsContract.AlarmsEntry.getAlarmIdFromUri(mAlarmUri));
        if(mLoadedTriviaIdFromPrefs) {
            //Loader will be restarted soon, no need to query trivia DB for a Trivia Id number, using the one we have
            mLoadedTriviaIdFromPrefs = false;
        } else {
            //Get a trivia question id
            mTriviaId = Utility.getTriviaQuestion(getActivity(), alarmId, LOG_TAG);
        }
        // The loaded row is the one for mTriviaId, whether reused or just drawn.
        Uri triviaUri = TriviaContract.TriviaEntry.buildTriviaUri(mTriviaId);
        Log.d(LOG_TAG, "trivia Uri: " + triviaUri.toString());
        // TRIVIA_COLUMNS as the projection keeps the COL_TRIVIA_ indices valid; there is no
        // selection or sort.
        return new CursorLoader(getActivity(), triviaUri, TRIVIA_COLUMNS, null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An answer that onPause cut short resets its button and loads the question picked
        // there, and taps count again.
        if (mButtonClickProcessing) {
            // This runs the reset runnable checkAnswer stored last, which after a wrong answer
            // belongs to the correct answer's button.
            mResetButtonBackgroundRunnable.run();
            mLoadedTriviaIdFromPrefs = true;
            // After a dismissal, onPause's dismissAlarm has already cleared
            // mButtonClickProcessing, so this branch only follows an interrupted non-final answer.
            restartLoader();
        }
    }

    //Trying to take care of button presses and screen rotations as best we can here
    @Override
    public void onPause() {
        // A pending answer's runnables may sit on any button, so each is removed from all four
        // before the step is finished by hand.
        if(mButtonClickProcessing) { //Remove callbacks if it was a button click pause
            Log.d(LOG_TAG, "Removing call backs...");
            mFirstAnswerButton.removeCallbacks(mResetButtonBackgroundRunnable);
            mSecondAnswerButton.removeCallbacks(mResetButtonBackgroundRunnable);
            mThirdAnswerButton.removeCallbacks(mResetButtonBackgroundRunnable);
            mFourthAnswerButton.removeCallbacks(mResetButtonBackgroundRunnable);
            mFirstAnswerButton.removeCallbacks(mRestartLoaderRunnable);
            mSecondAnswerButton.removeCallbacks(mRestartLoaderRunnable);
            mThirdAnswerButton.removeCallbacks(mRestartLoaderRunnable);
            mFourthAnswerButton.removeCallbacks(mRestartLoaderRunnable);
            mFirstAnswerButton.removeCallbacks(mDismissAlarmRunnable);
            mSecondAnswerButton.removeCallbacks(mDismissAlarmRunnable);
            mThirdAnswerButton.removeCallbacks(mDismissAlarmRunnable);
            mFourthAnswerButton.removeCallbacks(mDismissAlarmRunnable);
            mFirstAnswerButton.removeCallbacks(mSetButtonGreenRunnable);
            mSecondAnswerButton.removeCallbacks(mSetButtonGreenRunnable);
            mThirdAnswerButton.removeCallbacks(mSetButtonGreenRunnable);
            mFourthAnswerButton.removeCallbacks(mSetButtonGreenRunnable);
            // Finishes the dismissal now; it sets the ending flag, so the save below is skipped.
            if(mAlarmDismissed) {
                dismissAlarm();
            } else {
                // Draws the next question id now so it is saved below and reused by onResume or
                // the next onCreate.
                long alarmId = Long.parseLong(AlarmsContract.AlarmsEntry.getAlarmIdFromUri(mAlarmUri));
                mTriviaId = Utility.getTriviaQuestion(getActivity(), alarmId, LOG_TAG);
            }
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Skipped once removePrefValues has marked the sequence ended, so no finished session is
        // restored.
        if(!sharedPrefs.getBoolean(AQ_PREFS_ENDING_QUESTION_SEQUENCE, false)) { //If this is false, alarm not dismissed -- save today sum correct
            //Saving state to shared prefs so we can recover if app is killed
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            // Written on every pause, so a killed process resumes with the same count, question
            // and time shown.
            sharedPrefsEditor.putInt(AQ_PREFS_NUM_CORRECT, mNumCorrectAnswers);
            sharedPrefsEditor.putLong(AQ_PREFS_TRIVIA_ID, mTriviaId);
            sharedPrefsEditor.putString(AQ_PREFS_TIME_REMAINING, mSecondsRemaining);
            sharedPrefsEditor.apply();
        }
        super.onPause();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read; a null or empty cursor leaves the previous question on
        // screen.
        if ( data != null && data.moveToFirst()) {
            //Set member variables with data
            getQuestionInfo(data);
            if(mDoFadeAnimation) {
                // All five views fade out together; the new content is filled only in the end
                // action of the fourth button's fade, 300 ms later, so text never changes while
                // visible.
                mAlarmQuestionAndCategoryParent.animate().alpha(0f).setDuration(FADE_DURATION).start();
                mFirstAnswerButton.animate().alpha(0f).setDuration(FADE_DURATION).start();
                mSecondAnswerButton.animate().alpha(0f).setDuration(FADE_DURATION).start();
                mThirdAnswerButton.animate().alpha(0f).setDuration(FADE_DURATION).start();
                mFourthAnswerButton.animate().alpha(0f).withEndAction(new LoadFinishedRunnable()).setDuration(FADE_DURATION).start();
            } else {
                //if no fade, still want question/answers to load
                new Handler().post(new LoadFinishedRunnable());
            }
        }
    }

    /**
     * Fills the views from the fields getQuestionInfo set, then fades them back in.
     */
    private class LoadFinishedRunnable implements  Runnable {
        @Override
        public void run() {
            mCategoryLabel.setText(mQuestionCategory);
            //Set up view based on question type of this question (true/false or multiple choice)
            switch(mQuestionType) {
                // True/false uses only the second block, the third and fourth buttons, with fixed
                // true and false texts instead of the cursor's incorrect answers.
                case "boolean" : //True False question
                    //Hide first top part of question widgets -- and associated divider for recoloring
                    mFirstAnswerViewGroup.setVisibility(View.GONE);
                    mAnswerGroupMiddleDivider.setVisibility(View.GONE);
                    mSecondAnswerBlockDivider.setVisibility(View.GONE);
                    //Show true/false divider
                    mTrueFalseDivider.setVisibility(View.VISIBLE);
                    mThirdAnswerButton.setText(R.string.otdb_true_answer);
                    mFourthAnswerButton.setText(R.string.otdb_false_answer);

                    mQuestionTextView.setText(mTriviaQuestion);
                    // Listeners are set again on each load, replacing earlier ones; the guard lets
                    // only the first tap through until the flag is cleared.
                    mThirdAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    mFourthAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    break;
                // Restores the views a previous true/false question hid.
                case "multiple" : //Multiple choice question type -- make sure this is visible and true/false divider invisible
                    mFirstAnswerViewGroup.setVisibility(View.VISIBLE);
                    mSecondAnswerViewGroup.setVisibility(View.VISIBLE);
                    mAnswerGroupMiddleDivider.setVisibility(View.VISIBLE);
                    mSecondAnswerBlockDivider.setVisibility(View.VISIBLE);
                    mTrueFalseDivider.setVisibility(View.GONE);
                    // Starts in the order correct, first, second and third incorrect; the draws
                    // below shuffle it.
                    ArrayList<String> answerChoices = new ArrayList<>();
                    answerChoices.add(mTriviaCorrectAnswer);
                    answerChoices.add(mTriviaFirstIncorrectAnswer);
                    answerChoices.add(mTriviaSecondIncorrectAnswer);
                    answerChoices.add(mTriviaThirdIncorrectAnswer);
                    mQuestionTextView.setText(mTriviaQuestion);
                    //Fill Answer buttons by randomly choosing an position and removing that choice
                    Random answerKeyRandom = new Random();
                    int numberOfChoices = 4;
                    int randomIndex = answerKeyRandom.nextInt(numberOfChoices);
                    mFirstAnswerButton.setText(answerChoices.get(randomIndex));
                    answerChoices.remove(randomIndex);
                    numberOfChoices--;
                    randomIndex = answerKeyRandom.nextInt(numberOfChoices);
                    mSecondAnswerButton.setText(answerChoices.get(randomIndex));
                    answerChoices.remove(randomIndex);
                    numberOfChoices--;
                    randomIndex = answerKeyRandom.nextInt(numberOfChoices);
                    mThirdAnswerButton.setText(answerChoices.get(randomIndex));
                    answerChoices.remove(randomIndex);
                    mFourthAnswerButton.setText(answerChoices.get(0));
                    //Set on click listeners
                    mFirstAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    mSecondAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    mThirdAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    mFourthAnswerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!mButtonClickProcessing) {
                                mButtonClickProcessing = true;
                                checkAnswer((Button) v);
                            }
                        }
                    });
                    break;
                // Nothing is updated here, so the previous question, answers and listeners stay on
                // screen.
                default : //Unrecognized question type
                    //TODO: not sure how we get here, need to check through this.
                    Log.e(LOG_TAG, "Failed to recognize question type when loading trivia question");
                    break;
            }

            //Fade in texts if we haven't just rotated
            if(mDoFadeAnimation) {
                // Fades the views back in from the alpha 0 set in onLoadFinished.
                mAlarmQuestionAndCategoryParent.animate().alpha(1f).setDuration(FADE_DURATION).start();
                mFirstAnswerButton.animate().alpha(1f).setDuration(FADE_DURATION).start();
                mSecondAnswerButton.animate().alpha(1f).setDuration(FADE_DURATION).start();
                mThirdAnswerButton.animate().alpha(1f).setDuration(FADE_DURATION).start();
                mFourthAnswerButton.animate().alpha(1f).setDuration(FADE_DURATION).start();
            } else {
                // Only one load skips the fade; every later question fades again.
                mDoFadeAnimation = true;
            }
        }
    }
    /**
     * Nothing to release, because getQuestionInfo copies the values out of the cursor into fields.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "On Destroy called...");
        super.onDestroy();
    }

    //Runnables for call backs

    private class SetButtonGreenRunnable implements Runnable {
        /**
         * The button to paint green; after a wrong answer it is the correct answer's button.
         */
        private Button mButton;

        SetButtonGreenRunnable(Button button) {
            mButton = button;
        }

        @Override
        public void run() {
            mButton.setBackgroundColor(Color.parseColor("#4CAF50"));
        }
    }
    /**
     * Clears the background of the one button it holds; posted both for the tapped button and for
     * the highlighted correct one.
     */
    private class ResetButtonBackgroundRunnable implements Runnable {
        private Button mButton;
        ResetButtonBackgroundRunnable(Button button) {
            mButton = button;
        }

        @Override
        public void run() {
            resetButtonBackground(mButton);
        }
    }
    /**
     * Posted 1100 ms after the third correct answer; onPause removes it and calls dismissAlarm
     * itself.
     */
    private class DismissAlarmRunnable implements Runnable {
        @Override
        public void run() {
            dismissAlarm();
        }
    }
    /**
     * Posted 1100 ms after any answer that does not end the sequence.
     */
    private class RestartLoaderRunnable implements Runnable {
        @Override
        public void run() {
            restartLoader();
        }
    }
    //Set up member variables with information about the question
    private void getQuestionInfo(Cursor cursor) {
        // Html.fromHtml decodes HTML entities in the stored text; the flags overload is used from
        // API 24 on and the one-argument form before it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mTriviaQuestion = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_QUESTION), Html.FROM_HTML_MODE_COMPACT).toString();
            mTriviaCorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_CORRECT_ANSWER), Html.FROM_HTML_MODE_COMPACT).toString();
            mTriviaFirstIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_FIRST_INCORRECT_ANSWER), Html.FROM_HTML_MODE_COMPACT).toString();
            mTriviaSecondIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_SECOND_INCORRECT_ANSWER), Html.FROM_HTML_MODE_COMPACT).toString();
            mTriviaThirdIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_THIRD_INCORRECT_ANSWER), Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            mTriviaQuestion = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_QUESTION)).toString();
            mTriviaCorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_CORRECT_ANSWER)).toString();
            mTriviaFirstIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_FIRST_INCORRECT_ANSWER)).toString();
            mTriviaSecondIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_SECOND_INCORRECT_ANSWER)).toString();
            mTriviaThirdIncorrectAnswer = Html.fromHtml(cursor.getString(AlarmQuestionFragment.COL_TRIVIA_THIRD_INCORRECT_ANSWER)).toString();
        }
        // Category and type are used as stored, not decoded; the type must read exactly "boolean"
        // or "multiple" to be handled.
        mQuestionCategory = cursor.getString(AlarmQuestionFragment.COL_TRIVIA_CATEGORY);
        mQuestionType = cursor.getString(AlarmQuestionFragment.COL_TRIVIA_TYPE);
    }
}
