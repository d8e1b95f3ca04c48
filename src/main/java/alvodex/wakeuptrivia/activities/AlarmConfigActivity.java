/*
 * Hosts the alarm configuration fragment and stops the user from leaving with unsaved edits by
 * accident. On first creation it postpones the window's enter transition, adds the fragment under
 * CONFIGURATION_FRAG_TAG, and resumes the transition at the first pre-draw. The back button and
 * the action bar home button both go through detectChangesAndExit. That method finds the fragment
 * by its tag, and if the configuration reports edits it opens a dialog asking whether to save.
 * dialogClickListener then saves and exits, exits without saving, or leaves the user on the
 * screen.
 */
package alvodex.wakeuptrivia.activities;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;
import alvodex.wakeuptrivia.custom.EnterSharedElementCallback;
import alvodex.wakeuptrivia.custom.TransitionUtils;
import alvodex.wakeuptrivia.fragments.AlarmConfigurationFragment;

public class AlarmConfigActivity extends AppCompatActivity {

    /**
     * Every lookup in this class depends on the fragment having been added under this tag in
     * onCreate.
     */
    public static final String CONFIGURATION_FRAG_TAG = "alvodex.wakeuptrivia.config_frag_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(getApplicationInfo().loadLabel(getPackageManager()).toString(),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), Utility.getPrimaryDarkColor(this));
        setTaskDescription(taskDescription);
        super.onCreate(savedInstanceState);
        Utility.setTheme(this);
        setContentView(R.layout.activity_alarm_configuration);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it on its own.
        if(savedInstanceState==null) {
            Bundle args = new Bundle();
            postponeEnterTransition();
            // The shared element enter transition is built from the transition name that the
            // launching intent carries.
            String sharedElementTransitionName=getIntent().getStringExtra("alvodex.wakeuptrivia.main_activity_time_view_current_text");
            getWindow().setEnterTransition(TransitionUtils.makeEnterTransition());
            getWindow().setSharedElementEnterTransition(TransitionUtils.makeSharedElementEnterTransition(sharedElementTransitionName));
            setEnterSharedElementCallback(new EnterSharedElementCallback(AlarmConfigActivity.this));
            args.putParcelable("URI", getIntent().getData());
            AlarmConfigurationFragment fragment = new AlarmConfigurationFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.alarm_configuration_container, fragment, AlarmConfigActivity.CONFIGURATION_FRAG_TAG).commit();
            final View decor = getWindow().getDecorView();
            // Resuming at the first pre-draw lets the fragment's views be laid out before the
            // postponed transition starts. The listener removes itself so this runs once, and
            // returning true lets that frame draw.
            decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    decor.getViewTreeObserver().removeOnPreDrawListener(this);
                    AlarmConfigActivity.this.startPostponedEnterTransition();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            detectChangesAndExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls super.onBackPressed directly rather than this class's override, so leaving never loops
     * back into this check.
     */
    private void detectChangesAndExit(){
        AlarmConfigurationFragment fragment = (AlarmConfigurationFragment) getFragmentManager().findFragmentByTag(AlarmConfigActivity.CONFIGURATION_FRAG_TAG);
        if(fragment.mAlarmConfiguration.isEdited()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like to save your changes?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).setNeutralButton("Cancel", dialogClickListener)
                    .setTitle("Unsaved Changes").setIcon(R.drawable.ic_warning_24dp)
                    .setCancelable(true).show();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // When this static flag on the fragment is set, the activity exits without checking for
        // unsaved edits.
        if(AlarmConfigurationFragment.mDiscardPressed){
            super.onBackPressed();
        }
        else{
            detectChangesAndExit();
        }
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    AlarmConfigurationFragment fragment = (AlarmConfigurationFragment) getFragmentManager().findFragmentByTag(AlarmConfigActivity.CONFIGURATION_FRAG_TAG);
                    // The alarm is marked active before it is saved, so choosing Yes always stores
                    // it as enabled.
                    fragment.mAlarmConfiguration.setAlarmActiveState(true);
                    fragment.mAlarmConfiguration.saveAlarm();
                    AlarmConfigActivity.super.onBackPressed();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    AlarmConfigActivity.super.onBackPressed();
                    break;
                // Cancel, or any other button, closes the dialog and leaves the user on the
                // configuration screen.
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.alarm_config_fragment, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }
}
