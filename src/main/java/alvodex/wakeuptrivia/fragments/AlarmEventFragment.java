/*
 * Runs the full-screen ringing-alarm screen for the alarm whose content URI arrives in the
 * fragment arguments. onStart reads that alarm's tone and trivia flag, starts AlarmSoundService,
 * listens for a local broadcast that closes the activity, and starts looping hint and shake
 * animations on one Handler. The drag listener tracks the icon through awake, middle and snooze
 * zones; releasing in a zone chains runnables on that Handler that fade the screen, then snooze,
 * dismiss, or hand the URI to the host activity for the question screen. onStop clears the
 * Handler, so it finishes an awake or snooze choice itself when the chain never reached its last
 * step.
 */
package alvodex.wakeuptrivia.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crash.FirebaseCrash;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.services.AlarmSoundService;

/**
 * The host activity must implement Callback, because onStop casts it to that interface on the
 * trivia path.
 */
public class AlarmEventFragment extends Fragment {
    private static final String LOG_TAG = AlarmEventFragment.class.getSimpleName();
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; ResumeAnimationRunnable reads it so
     * a touch that starts during its delay keeps the animations paused.
     */
    private boolean mActionDown;
    private LinearLayout mAlarmAwakeMessage1;
    private LinearLayout mAlarmAwakeMessage2;
    private BroadcastReceiver mAlarmEventBroadcastReceiver;
    private TextView mAlarmEventSnoozeMessageText;
    /**
     * Set on release in the awake zone; onStop reads it to finish the awake action if the activity
     * stops before the animation chain does.
     */
    private boolean mAlarmIsAwaking;
    /**
     * Set on release in the snooze zone when snooze is enabled; onStop reads it in the same way as
     * the awake flag.
     */
    private boolean mAlarmIsSnoozing;
    /**
     * Makes stopAlarmTone issue stopService at most once for this fragment instance.
     */
    private boolean mAlarmStopped;
    private Uri mAlarmToneUri;
    private Handler mAnimationHandler;
    private TextView mAwakeButton;
    /**
     * Recomputed on every ACTION_DOWN, in pixels: a drag center above this value enters the awake
     * zone.
     */
    private float mAwakeTriggerCoord;
    private float mCenterOfAwake;
    private int mCenterOfSnooze;
    private Context mContext;
    private ImageView mDownHint1;
    private ImageView mDownHint2;
    private ImageView mDragIcon;
    /**
     * Each zone-entry block in ACTION_MOVE sets its own flag and clears the other two, so the
     * ACTION_UP branches see one current zone.
     */
    private boolean mInAwakeZone;
    private boolean mInMiddleZone;
    private boolean mInSnoozeZone;
    private boolean mIsDragging;
    /**
     * Set by the final dismiss and snooze runnables so the onStop that follows their finish() does
     * not repeat the dismiss or snooze.
     */
    private boolean mKillingActivity;
    /**
     * The value -1 means no drag position yet; the first ACTION_MOVE seeds these three from the
     * mOriginal values, and a release in the middle zone resets them to -1.
     */
    private float mLastTop = -1f;
    private float mLastYRaw;
    private float mCurrentCenter = -1f;
    private float mCurrentBottom = -1f;
    /**
     * Saved when a zone is entered and put back when the drag returns to the middle zone.
     */
    private Drawable mOriginalAwakeBackground;
    private int mOriginalBottom;
    private int mOriginalCenter;
    private Drawable mOriginalSnoozeBackground;
    private int mOriginalTop;
    /**
     * A single instance that posts itself again, so removing all Handler callbacks stops the loop.
     */
    private ShakeAnimationRunnable mShakeRunnable;
    private TextView mSnoozeButton;
    /**
     * Read once in onCreate; when true the snooze button and down arrows stay hidden, and a
     * release in the snooze zone returns the icon to rest.
     */
    private boolean mSnoozeDisabled;
    private float mSnoozeTriggerCoord;
    /**
     * True when the trivia column is greater than 0; it chooses between the question handoff and a
     * direct dismiss.
     */
    private boolean mTriviaState;
    private Uri mUri;
    private ImageView mUpHint1;
    private ImageView mUpHint2;
    private LinearLayout mAlarmButtonContainer;
    private LinearLayout mAlarmEventRoot;
    private LinearLayout mAlarmSnoozedMessage;
    /**
     * Projection order must match COL_ALARM_TONE (0) and COL_ALARM_TRIVIA_STATE (1).
     */
    private static final String[] ALARM_COLUMNS = new String[] {
            "alarm_tone",
            "alarm_trivia_state"
    };
    /**
     * Argument key under which the creator must put the alarm's Uri; onCreateView reads it with
     * getArguments(), so arguments must be set.
     */
    public static final String ALARM_EVENT_URI = "URI";
    public static final int COL_ALARM_TONE = 0;
    public static final int COL_ALARM_TRIVIA_STATE = 1;
    /**
     * Gap in milliseconds between repeats of the hint-arrow and shake loops.
     */
    private static final long ANIMATION_PERIOD = 2700;
    /**
     * Used for fades and as a short delay; ResumeAnimationRunnable waits FADE_DURATION + 400 = 700
     * ms.
     */
    private static final long FADE_DURATION = 300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView called...");

        // Every later step uses this URI: the query in onStart, the service extras, and each
        // dismiss, snooze or handoff call.
        mUri = getArguments().getParcelable(ALARM_EVENT_URI);
        View rootView = inflater.inflate(R.layout.fragment_alarm_event, container, false);

        mSnoozeButton = rootView.findViewById(R.id.alarm_event_snooze_button);
        mAwakeButton = rootView.findViewById(R.id.alarm_event_awake_button);
        mDragIcon = rootView.findViewById(R.id.alarm_event_drag_button);
        mUpHint1 = rootView.findViewById(R.id.alarm_event_up_hint_1);
        mUpHint2 = rootView.findViewById(R.id.alarm_event_up_hint_2);
        mDownHint1 = rootView.findViewById(R.id.alarm_event_down_hint_1);
        mDownHint2 = rootView.findViewById(R.id.alarm_event_down_hint_2);
        mAlarmButtonContainer = rootView.findViewById(R.id.alarm_event_buttons);
        mAlarmEventRoot = rootView.findViewById(R.id.alarm_event_root);
        mAlarmSnoozedMessage = rootView.findViewById(R.id.alarm_event_snoozed_message);
        mAlarmAwakeMessage1 = rootView.findViewById(R.id.alarm_question_prove_it_root);
        mAlarmAwakeMessage2 = rootView.findViewById(R.id.alarm_question_instructions_root);
        mAlarmEventSnoozeMessageText = rootView.findViewById(R.id.alarm_event_snoozed_message_text_view);

        // Both targets start transparent; ACTION_DOWN fades them in and a release in the middle
        // zone fades them out again.
        mAwakeButton.setAlpha(0);
        mSnoozeButton.setAlpha(0);

        mDragIcon.setOnTouchListener(new DragIconOnTouchListener());

        return rootView;
    }

    /**
     * Called from both trigger runnables and from onStop; the flag turns any second call into a
     * no-op.
     */
    private void stopAlarmTone() {
        if(!mAlarmStopped) {
            Intent intent = new Intent(getActivity(), AlarmSoundService.class);
            getActivity().stopService(intent);
            mAlarmStopped = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate called...");
        // Finishes the host activity when the local broadcast arrives; it is registered in onStart
        // and unregistered in onStop, so it only acts while the fragment is started.
        mAlarmEventBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().finish();
            }
        };
        // Kept so that SnoozeRunnable and the fallback in onStop can still reach the activity when
        // getActivity() returns null.
        mContext = getActivity();
        // Read once here, so a change to this preference is not seen until a new fragment is
        // created.
        mSnoozeDisabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("alvodex.wakeuptrivia.disable_snooze_setting", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // If the cursor is null or empty, the tone URI and trivia flag keep their earlier values
        // (null and false on a first start), and the service below is still started.
        Cursor c = getActivity().getContentResolver().query(mUri, ALARM_COLUMNS, null, null, null);
        if (c != null && c.moveToFirst()) {
            mAlarmToneUri = Uri.parse(c.getString(COL_ALARM_TONE));
            mTriviaState = c.getInt(COL_ALARM_TRIVIA_STATE) > 0;
        } else {
            Log.e(LOG_TAG, "failed to get Alarm Tone Uri.");
        }
        if (c != null) {
            c.close();
        }

        // The service gets both the tone to play and the alarm URI.
        Intent intent = new Intent(getActivity(), AlarmSoundService.class);
        intent.putExtra("ALARM_TONE_URI_EXTRA", mAlarmToneUri);
        intent.putExtra("ALARM_URI_EXTRA", mUri);
        getActivity().startService(intent);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAlarmEventBroadcastReceiver,
                new IntentFilter("alvodex.wakeuptrivia.Receivers.AlarmEventNotificationReceiver.BroadcastMsg"));

        // A no-argument Handler binds to the looper of the calling thread, which is the main
        // thread during onStart; it holds every animation loop and trigger chain.
        mAnimationHandler = new Handler();

        mShakeRunnable = new ShakeAnimationRunnable();
        mAnimationHandler.post(mShakeRunnable);

        // Arrows in each pair are staggered: mUpHint2 and mDownHint1 start at once, and mUpHint1
        // and mDownHint2 start 200 ms later. With snooze disabled, the down arrows are made
        // transparent and never looped.
        mAnimationHandler.post(new HintArrowAnimationRunnable(mUpHint2));
        if (!mSnoozeDisabled) {
            mAnimationHandler.post(new HintArrowAnimationRunnable(mDownHint1));
        } else {
            mDownHint1.setAlpha(0);
        }
        mAnimationHandler.postDelayed(new HintArrowAnimationRunnable(mUpHint1), 200L);
        if (!mSnoozeDisabled) {
            mAnimationHandler.postDelayed(new HintArrowAnimationRunnable(mDownHint2), 200L);
        } else {
            mDownHint2.setAlpha(0);
        }

        super.onStart();
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "onPause called...");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "onStop called...");
        // The clear also drops any queued step of an awake or snooze chain, so the block below
        // completes the chosen action itself.
        mAnimationHandler.removeCallbacksAndMessages(null); //will also stop any queued animations

        // If mKillingActivity is true, the dismiss or snooze has already happened in a runnable.
        if (!mKillingActivity) {
            if (mAlarmIsAwaking) {
                stopAlarmTone();
                if (mTriviaState) {
                    // If the fragment is detached, the event is logged and the activity saved in
                    // onCreate receives the callback instead.
                    if (getActivity() != null && isAdded()) ((Callback) getActivity()).onAwakeSelected(mUri);
                    else {
                        FirebaseCrash.log(String.format("activity null or fragment detached when trying to launch the question activity. activity null?: %b, isAdded?:%b", getActivity() == null, isAdded()));
                        ((Callback) mContext).onAwakeSelected(mUri);
                    }
                } else {
                    // The dismissal that the cleared callbacks would have made
                    Utility.dismissAlarm(mUri, getActivity());
                    getActivity().finish();
                }
            } else if (mAlarmIsSnoozing) {
                stopAlarmTone();
                // Reached when the activity stops before SnoozeRunnable runs; the snooze is
                // applied here, and the activity is finished.
                Utility.snoozeAlarm(getActivity(), mUri);
                getActivity().finish();
            }
        }

        // Matches the registration in onStart, so each start and stop cycle adds and removes one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAlarmEventBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy called...");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume called...");
    }

    /**
     * Implemented by the host activity, which receives the alarm URI when the user chooses awake
     * and trivia is on.
     */
    public interface Callback {
        void onAwakeSelected(Uri uri);
    }

    /**
     * Last step of the trivia chain, posted 4000 ms after the second message appears; from the
     * trigger that is about 300 + 1500 + 300 + 4000 = 6100 ms.
     */
    private class AwakeRunnable implements Runnable {
        @Override
        public void run() {
            // Calling onStop directly reuses its awake branch to hand off to the question screen
            // once the two messages have been shown; mKillingActivity is still false on this path,
            // so that branch does run. The handoff is then done, so the activity's own onStop
            // does not launch the question screen a second time.
            onStop();
            mAlarmIsAwaking = false;
        }
    }

    /**
     * Third step: replaces the first message with the second, fades it in, and schedules the
     * handoff.
     */
    private class AwakeMessage2Runnable implements Runnable {
        @Override
        public void run() {
            mAlarmAwakeMessage1.setVisibility(View.GONE);
            mAlarmAwakeMessage2.setVisibility(View.VISIBLE);
            mAlarmAwakeMessage2.animate().alpha(1).setDuration(FADE_DURATION).start();
            mAnimationHandler.postDelayed(new AwakeRunnable(), 4000);
        }
    }

    /**
     * Second step: fades the first message out over 300 ms, then shows the second one.
     */
    private class AwakeMessage1HideRunnable implements Runnable {
        @Override
        public void run() {
            mAlarmAwakeMessage1.animate().alpha(0).withEndAction(new AwakeMessage2Runnable()).setDuration(FADE_DURATION).start();
        }
    }

    /**
     * First step of the trivia chain, run after the alarm UI has faded: it hides the whole alarm
     * UI, fades in the first message, and hides it 1500 ms later.
     */
    private class AwakeMessage1Runnable implements Runnable {
        @Override
        public void run() {
            mAlarmEventRoot.setVisibility(View.GONE);
            mAlarmAwakeMessage1.setVisibility(View.VISIBLE);
            mAlarmAwakeMessage1.animate().alpha(1).setDuration(FADE_DURATION).start();
            mAnimationHandler.postDelayed(new AwakeMessage1HideRunnable(), 1500);
        }
    }

    /**
     * The flag is set before finish() so the onStop that finish() triggers skips its own dismiss.
     */
    private class DismissAlarmRunnable implements Runnable {
        @Override
        public void run() {
            mKillingActivity = true;
            Utility.dismissAlarm(mUri, getActivity());
            getActivity().finish();
        }
    }

    /**
     * Uses mContext because it runs at the end of a view animation, when getActivity() may already
     * return null; finish() is guarded for the same reason.
     */
    private class SnoozeRunnable implements Runnable {
        @Override
        public void run() {
            mKillingActivity = true;
            Utility.snoozeAlarm(mContext, mUri);
            if (getActivity() != null) getActivity().finish();
        }
    }

    /**
     * Fades the snooze message out with the default duration, then applies the snooze.
     */
    private class HideSnoozeMessageRunnable implements Runnable {
        @Override
        public void run() {
            mAlarmSnoozedMessage.animate().alpha(0).withEndAction(new SnoozeRunnable()).start();
        }
    }

    /**
     * With no stored duration the text reads "Alarm snoozed for 5 minutes..."; the message stays
     * 2000 ms before it fades.
     */
    private class ShowSnoozeMessageRunnable implements Runnable {
        @Override
        public void run() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            mAlarmEventSnoozeMessageText.setText(String.format("Alarm snoozed for %d minutes...", sp.getInt("alvodex.wakeuptriviasnooze_duration", 5)));
            mAlarmSnoozedMessage.setVisibility(View.VISIBLE);
            mAlarmSnoozedMessage.animate().alpha(1).start();
            mAnimationHandler.postDelayed(new HideSnoozeMessageRunnable(), 2000);
        }
    }

    /**
     * Stops the tone at once, then fades the alarm UI; the chain is show message, wait 2000 ms,
     * hide message, snooze.
     */
    private class SnoozeTriggeredRunnable implements Runnable {
        @Override
        public void run() {
            stopAlarmTone();
            mAlarmEventRoot.animate().alpha(0).withEndAction(new ShowSnoozeMessageRunnable()).start();
        }
    }

    /**
     * Posted 700 ms after release; it clears mIsDragging only if no new touch has started, which
     * lets the hint and shake loops start animations again.
     */
    private class ResumeAnimationRunnable implements Runnable {
        @Override
        public void run() {
            if (!mActionDown) {
                mIsDragging = false;
            }
        }
    }

    /**
     * Stops the tone, then fades the alarm UI and runs the trivia chain or a direct dismiss,
     * depending on mTriviaState.
     */
    private class AwakeTriggeredRunnable implements Runnable {
        @Override
        public void run() {
            stopAlarmTone();
            Runnable r;
            if (mTriviaState) {
                r = new AwakeMessage1Runnable();
            } else {
                r = new DismissAlarmRunnable();
            }
            mAlarmEventRoot.animate().alpha(0).setDuration(FADE_DURATION).withEndAction(r).start();
        }
    }

    /**
     * Moves the icon with the finger, switches the zone visuals as thresholds are crossed, and on
     * release either snaps to a target or returns to rest.
     */
    private class DragIconOnTouchListener implements View.OnTouchListener {
        /**
         * Labels saved when a zone is entered, since entry clears the text, and restored when the
         * drag returns to the middle zone.
         */
        private CharSequence originalAwakeText;
        private CharSequence originalSnoozeText;
        public boolean onTouch(final View v, MotionEvent event) {

            float deltaY;
            int action = event.getActionMasked();
            switch (action) {
                case (MotionEvent.ACTION_DOWN) :

                    mActionDown = true;

                    // Stops running hint and shake animations so they don't move the icon or
                    // arrows during the drag.
                    mUpHint1.clearAnimation();
                    mUpHint2.clearAnimation();
                    mDownHint1.clearAnimation();
                    mDownHint2.clearAnimation();
                    mDragIcon.clearAnimation();

                    mLastYRaw = event.getRawY(); //get coords to calculate where drag is.
                    // Parent coordinates captured per touch. Example: top 600 and height 100 give
                    // center 650 and bottom 700.
                    mOriginalTop = v.getTop();
                    mOriginalCenter = mOriginalTop + (mDragIcon.getHeight() / 2);
                    mOriginalBottom = mOriginalTop + mDragIcon.getHeight();
                    int bottomPadding = mDragIcon.getPaddingBottom();

                    // Thresholds in pixels. Example: awake top 0 and height 120 give center 60 and
                    // awake trigger 280. A container height of 1000, icon height 100 and bottom
                    // padding 10 give snooze center 1000 - 50 + 10 + 15 = 975 and snooze trigger
                    // 790.
                    mCenterOfAwake = mAwakeButton.getTop() + (mAwakeButton.getHeight() / 2);
                    mCenterOfSnooze = mAlarmButtonContainer.getHeight() - (mDragIcon.getHeight() / 2) + bottomPadding + 15;
                    mSnoozeTriggerCoord = mCenterOfSnooze - 185;
                    mAwakeTriggerCoord = mCenterOfAwake + 220.0F;

                    mAwakeButton.animate().alpha(1);
                    if (!mSnoozeDisabled) mSnoozeButton.animate().alpha(1);

                    // Raises the icon while it is held; every return to rest lowers it to 0.
                    mDragIcon.animate().translationZ(25);

                    // While true, the loops keep posting themselves but start no new animations.
                    mIsDragging = true;
                    break;

                case (MotionEvent.ACTION_MOVE) :

                    Log.d(LOG_TAG, "Action move detected...");
                    // Raw screen y is used because the view moves with the drag, which would make
                    // its own event coordinates drift.
                    float newYRaw = event.getRawY();
                    deltaY = newYRaw - mLastYRaw;
                    mLastYRaw = newYRaw;

                    // Positions build up from the deltas: from top 600, moves of -30 and then -20
                    // give 570 and then 550.
                    if (mLastTop == -1) mLastTop = mOriginalTop + deltaY;
                    else mLastTop += deltaY;

                    if (mCurrentCenter == -1) mCurrentCenter = mOriginalCenter + deltaY;
                    else mCurrentCenter += deltaY;

                    if (mCurrentBottom == -1) mCurrentBottom = mOriginalBottom + deltaY;
                    else mCurrentBottom += deltaY;

                    // Runs once per entry. The label is cleared and the button collapsed to scale
                    // 0 so the scaling below can grow it as the icon nears; the active background
                    // is set, and a 100 ms vibration marks the entry.
                    if (mCurrentCenter < mAwakeTriggerCoord && !mInAwakeZone) {
                        mInAwakeZone = true;
                        mInMiddleZone = false;
                        mInSnoozeZone = false;
                        // ensure beginning in awake state.
                        originalAwakeText = mAwakeButton.getText();
                        mAwakeButton.animate().alpha(0).start();
                        mAwakeButton.setText("");
                        mAwakeButton.setScaleX(0);
                        mAwakeButton.setScaleY(0);
                        mAwakeButton.animate().alpha(1).start();

                        //need to set drawable to active background
                        mOriginalAwakeBackground = mAwakeButton.getBackground(); //get origin background
                        mAwakeButton.setBackground(getResources().getDrawable(R.drawable.drag_target_active_awake));

                        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        vib.vibrate(100);
                    }

                    // Restores whichever target was active. A center exactly equal to a trigger
                    // value matches none of the three tests, so the zone flags stay as they were.
                    if (mCurrentCenter > mAwakeTriggerCoord && mCurrentCenter < mSnoozeTriggerCoord && !mInMiddleZone) {
                        if (mInAwakeZone) {
                            //ensure we're in the original awake state.
                            mAwakeButton.animate().alpha(0).start();
                            mAwakeButton.setBackground(mOriginalAwakeBackground);
                            mAwakeButton.setText(originalAwakeText);
                            mAwakeButton.setScaleX(1);
                            mAwakeButton.setScaleY(1);
                            mAwakeButton.animate().alpha(1).start();
                        }
                        if (mInSnoozeZone && !mSnoozeDisabled) {
                            //ensure we're in the original snooze state
                            mSnoozeButton.animate().alpha(0).start();
                            mSnoozeButton.setBackground(mOriginalSnoozeBackground);
                            mSnoozeButton.setText(originalSnoozeText);
                            mSnoozeButton.setScaleX(1);
                            mSnoozeButton.setScaleY(1);
                            mSnoozeButton.animate().alpha(1).start();
                        }
                        mInMiddleZone = true;
                        mInAwakeZone = false;
                        mInSnoozeZone = false;
                    }

                    // The zone flags change even when snooze is disabled; only the visuals and
                    // vibration are skipped, so the release takes the disabled branch.
                    if (mCurrentCenter > mSnoozeTriggerCoord && !mInSnoozeZone) {
                        mInSnoozeZone = true;
                        mInAwakeZone = false;
                        mInMiddleZone = false;
                        // ensure beginning in snooze state
                        if (!mSnoozeDisabled) {
                            originalSnoozeText = mSnoozeButton.getText();
                            mSnoozeButton.animate().alpha(0).start();
                            mSnoozeButton.setText("");
                            mSnoozeButton.setScaleX(0);
                            mSnoozeButton.setScaleY(0);
                            mSnoozeButton.animate().alpha(1).start();
                            mOriginalSnoozeBackground = mSnoozeButton.getBackground(); //get origin background
                            mSnoozeButton.setBackground(getResources().getDrawable(R.drawable.drag_target_active_snooze));
                        }

                        if(!mSnoozeDisabled) {
                            Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vib.vibrate(100);
                        }
                    }

                    // check that center is not above center of awake button or below center of snooze button.
                    if(mCurrentCenter > mCenterOfAwake && mCurrentCenter < mCenterOfSnooze) {
                        // The icon is only moved inside this band, so outside it the icon stays
                        // pinned while mLastTop keeps following the finger.
                        v.setY(mLastTop);
                        if (mInAwakeZone) {
                            // Grows from 0 at the trigger to 1 at the target center: with awake
                            // center 60, trigger 280 and current center 170, 1 - 110/220 = 0.5.
                            float newScale = 1 - ((mCurrentCenter - mCenterOfAwake) / (mAwakeTriggerCoord - mCenterOfAwake));
                            if (newScale > 1f) newScale = 1f;
                            mAwakeButton.setScaleX(newScale);
                            mAwakeButton.setScaleY(newScale);
                        }
                        if (mInSnoozeZone && !mSnoozeDisabled) {
                            // Same idea measured from below: with snooze center 975, trigger 790
                            // and current center 882.5, 1 - 92.5/185 = 0.5.
                            float newScale = 1 - ((mCenterOfSnooze - mCurrentCenter) / (mCenterOfSnooze - mSnoozeTriggerCoord));
                            if (newScale > 1f) newScale = 1f;
                            mSnoozeButton.setScaleX(newScale);
                            mSnoozeButton.setScaleY(newScale);
                        }
                    }

                    //ensure center of drag button doesn't go beyond awake button
                    if(mCurrentCenter < mCenterOfAwake) {
                        //ensure drag button is not above awake button
                        int buttonHalf = mDragIcon.getHeight()  / 2;
                        // deltaY is reused as the target y, so the icon's center sits on the awake
                        // center, and the button is shown at full scale.
                        deltaY = mCenterOfAwake - buttonHalf;
                        v.setY(deltaY);
                        mAwakeButton.setScaleX(1);
                        mAwakeButton.setScaleY(1);
                    }

                    if(mCurrentCenter > mCenterOfSnooze) {
                        //ensure drag button is not below snooze button
                        int buttonHalf = mDragIcon.getHeight()  / 2;
                        // Pins the icon's center on the snooze center in the same way.
                        deltaY = mCenterOfSnooze - buttonHalf;
                        v.setY(deltaY);
                        mSnoozeButton.setScaleX(1);
                        mSnoozeButton.setScaleY(1);
                    }

                    Log.d(LOG_TAG, String.format("new yRaw: %s", newYRaw));
                    Log.d(LOG_TAG, String.format("new Top: %s", mLastTop));
                    break;

                // A second finger lifting is ignored; only the primary ACTION_UP ends the drag.
                case (MotionEvent.ACTION_POINTER_UP) :
                    Log.d(LOG_TAG, "Pointer up detected...");
                    break;

                case (MotionEvent.ACTION_UP) :

                    Log.d(LOG_TAG, "Action up detected...");
                    // 700 ms covers the snap animation before the loops may resume.
                    mAnimationHandler.postDelayed(new ResumeAnimationRunnable(), FADE_DURATION + 400); //delay for animation

                    mActionDown = false; //indicate that finger is no longer down, still used to signal isDragging in ResumeAnimationRunnable.


                    if (mInSnoozeZone) {
                        if (!mSnoozeDisabled) {
                            mAlarmIsSnoozing = true;
                            // Snaps the remaining distance, then starts the snooze chain. Example:
                            // mLastTop 850, and target top 975 - 50 = 925, gives
                            // translationYBy(+75), which moves the icon down.
                            if (mCurrentCenter < mCenterOfSnooze) {
                                Log.d(LOG_TAG, "Not on snooze yet... animating there...");
                                int buttonHalf = mDragIcon.getHeight() / 2;
                                float yToMove = mCenterOfSnooze - buttonHalf;
                                mSnoozeButton.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).start();
                                v.animate().translationYBy(-(mLastTop - yToMove)).withEndAction(new SnoozeTriggeredRunnable()).setInterpolator(new DecelerateInterpolator()).start();
                            } else {
                                Log.d(LOG_TAG, "We're already on snooze...");
                                mAnimationHandler.postDelayed(new SnoozeTriggeredRunnable(), FADE_DURATION); //delay for animation
                            }
                        } else {
                            // Snooze is disabled, so the icon returns to rest as in the middle
                            // zone; only the awake button needs fading, since the snooze button
                            // was never shown.
                            v.animate().translationY(0).setInterpolator(new DecelerateInterpolator());
                            mDragIcon.animate().translationZ(0);
                            mCurrentBottom = -1f;  //reset
                            mCurrentCenter = -1f;  //reset
                            mLastTop = -1f;        //reset
                            mAwakeButton.animate().alpha(0);
                        }
                    }

                    if (mInAwakeZone) {
                        mAlarmIsAwaking = true;

                        // Example: mLastTop 150 and awake center 60 with half height 50 give
                        // target 10, so translationYBy(-140) moves the icon up to the target.
                        if (mCurrentCenter > mCenterOfAwake) {
                            Log.d(LOG_TAG, "Not on awake yet... animating there...");
                            int buttonHalf = mDragIcon.getHeight() / 2;
                            float yToMove = mCenterOfAwake - buttonHalf;
                            Log.d(LOG_TAG, String.format("translationYBy: %s", (mLastTop - yToMove)));
                            mAwakeButton.animate().scaleX(1).scaleY(1).setInterpolator(new DecelerateInterpolator()).start();
                            v.animate().translationYBy(-(mLastTop - yToMove)).withEndAction(new AwakeTriggeredRunnable()).setInterpolator(new DecelerateInterpolator()).start();
                        } else {
                            Log.d(LOG_TAG, "We're already on awake...");
                            mAnimationHandler.postDelayed(new AwakeTriggeredRunnable(), FADE_DURATION); //delay for animation
                        }
                    }

                    if (mInMiddleZone) {
                        // translationY(0) returns the icon to its layout position, and the -1
                        // resets make the next drag seed from fresh originals.
                        v.animate().translationY(0).setInterpolator(new DecelerateInterpolator());
                        mDragIcon.animate().translationZ(0);
                        mCurrentBottom = -1f;  //reset
                        mCurrentCenter = -1f;  //reset
                        mLastTop = -1f;        //reset
                        mAwakeButton.animate().alpha(0);
                        if (!mSnoozeDisabled) mSnoozeButton.animate().alpha(0);
                    }
                    break;

                case (MotionEvent.ACTION_CANCEL) :
                    Log.d(LOG_TAG, "Action cancel detected...");
                    // The finger is no longer down: the hint and shake loops resume and the icon
                    // is lowered.
                    mActionDown = false;
                    mIsDragging = false;
                    mDragIcon.animate().translationZ(0);
                    break;

                default :
            }

            // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this listener.
            return true;
        }
    }

    /**
     * Each run starts one fade unless a drag is active, then posts a new instance after
     * ANIMATION_PERIOD; only onStop's callback clear ends the loop.
     */
    private class HintArrowAnimationRunnable implements Runnable {
        private ImageView arrow;
        HintArrowAnimationRunnable(ImageView arrow) {
            this.arrow = arrow;
        }
        @Override
        public void run() {
            Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_animation);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The arrow is set INVISIBLE when each fade ends.
                    arrow.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            if (!mIsDragging) arrow.startAnimation(fade);
            mAnimationHandler.postDelayed(new HintArrowAnimationRunnable(arrow), ANIMATION_PERIOD);
        }
    }

    /**
     * Works like the hint loop for the drag icon, but posts the same instance again through
     * mShakeRunnable.
     */
    private class ShakeAnimationRunnable implements Runnable {
        @Override
        public void run() {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_animation);
            if (!mIsDragging) mDragIcon.startAnimation(shake);
            mAnimationHandler.postDelayed(mShakeRunnable, ANIMATION_PERIOD);
        }
    }
}
