/*
 * Shows a themed splash screen for half a second, then opens MainActivity and finishes itself.
 * onCreate posts LaunchMainRunnable with a 500 ms delay. onStop cancels it and sets
 * mUserLeftSplash, so when the user returns, onResume posts it again with no delay and goes
 * straight on.
 */
package alvodex.wakeuptrivia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import alvodex.wakeuptrivia.R;
import alvodex.wakeuptrivia.Utility;

public class SplashActivity extends AppCompatActivity {
    private Handler mAnimationHandler;
    private boolean mUserLeftSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAnimationHandler = new Handler();
        mAnimationHandler.postDelayed(new LaunchMainRunnable(), 500);
        Utility.setTheme(this);
        setContentView(R.layout.activity_splash);
        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(Utility.getBackgroundColor(this));
    }

    @Override
    public void onStop() {
        // A null token removes every pending callback, including the delayed launch.
        mAnimationHandler.removeCallbacksAndMessages(null);
        mUserLeftSplash = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (mUserLeftSplash){
            mAnimationHandler.post(new LaunchMainRunnable());
        }
        super.onResume();
    }

    private class LaunchMainRunnable implements Runnable{

        @Override
        public void run() {
            Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainActivityIntent);
            // close this activity
            SplashActivity.this.finish();
        }
        
    }
}
