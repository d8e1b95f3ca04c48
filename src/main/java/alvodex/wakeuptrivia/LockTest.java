/*
 * Reports whether the device has a secure lock screen that is currently locked. If the
 * KeyguardManager check throws, the exception goes to Firebase Crash and the result is true, so
 * the device is treated as locked.
 */
package alvodex.wakeuptrivia;

import android.app.KeyguardManager;
import android.content.Context;

import com.google.firebase.crash.FirebaseCrash;

public class LockTest {

    public static boolean isDeviceSecureAndLocked(Context context){
        try{
            KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return kgm.isKeyguardSecure() && kgm.isKeyguardLocked();
        }
        catch (Exception ex){
            FirebaseCrash.log("Exception while trying to check if device is secure and locked");
            FirebaseCrash.report(ex);
            return true;
        }
    }

}
