/*
 * Tests the dialogs and system screens MainActivity brings up as it starts. Each case launches the
 * app once, changes a stat or permission through Robolectric shadows, and then opens a fresh
 * screen with MainTabsTest.reopen(). prompt() then reads whatever dialog that screen left showing.
 * Buttons are pressed through press(), which settles afterwards, and started activities and
 * permission requests are read from the screen's shadow.
 */
package alvodex.wakeuptrivia;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import alvodex.wakeuptrivia.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainActivity asks of the user when it starts. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    @Test
    public void rateDialogOnEveryFourthDismissalUntilDontAskAgain() throws Exception {
        MainActivity main = StartApp.launch();
        for (int i = 0; i < 3; i++) {
            Utility.updateStatsAlarmDismissed(main, 30);
        }
        // Three dismissals are too few for the rate dialog.
        assertNull(prompt(MainTabsTest.reopen()));

        // The fourth dismissal brings the count to a multiple of four, so the next screen asks.
        Utility.updateStatsAlarmDismissed(main, 30);
        MainActivity fourth = MainTabsTest.reopen();
        AlertDialog rate = prompt(fourth);
        assertTrue(MainTabsTest.text(rate).startsWith("Rate Wakeup Trivia?"));
        press(rate, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=alvodex.wakeuptrivia",
                shadowOf(fourth).getNextStartedActivity().getDataString());

        // Still the fourth dismissal: asked again until the user opts out.
        press(prompt(MainTabsTest.reopen()), DialogInterface.BUTTON_NEUTRAL);
        for (int i = 0; i < 4; i++) {
            Utility.updateStatsAlarmDismissed(main, 30);
        }
        assertNull(prompt(MainTabsTest.reopen()));
    }

    @Test
    public void overlayPromptOpensTheOverlaySettingsOrWarns() throws Exception {
        StartApp.launch();
        // Overlays are revoked after launch, so only the reopened screen sees the missing
        // permission.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = MainTabsTest.reopen();
        AlertDialog ask = prompt(main);
        assertTrue(MainTabsTest.text(ask).contains("'Draw over other apps'"));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:alvodex.wakeuptrivia", opened.getDataString());

        // Declining doesn't just close the prompt: a second warning dialog follows.
        press(prompt(MainTabsTest.reopen()), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MainTabsTest.text(ShadowDialog.getLatestDialog()).startsWith("Permission Required\nWARNING"));
    }

    @Test
    public void notificationPermissionIsRequestedWithRationaleWhenDue() throws Exception {
        StartApp.launch();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = MainTabsTest.reopen();
        // Without a rationale due, the permission is requested straight away and no dialog is
        // shown.
        assertNull(prompt(main));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // Once a rationale is due, the explanation comes before any request.
        main = MainTabsTest.reopen();
        AlertDialog why = prompt(main);
        assertTrue(MainTabsTest.text(why).contains("'Post Notifications'"));
        // A fresh screen has made no request yet, so the request has to wait for the positive
        // button.
        assertNull(shadowOf(main).getLastRequestedPermission());
        press(why, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void exactAlarmAccessIsAskedForOnItsSettingsScreenOnAndroid12() throws Exception {
        StartApp.launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 32 makes the app take that API level's path; the finally block
        // restores the real value for later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            MainActivity main = MainTabsTest.reopen();
            // No dialog is involved; the exact-alarm settings screen is started directly.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
            assertEquals("package:alvodex.wakeuptrivia", opened.getDataString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets any dialog or activity the button starts appear before the next check.
        StartApp.settle();
    }

    /** The dialog the screen shows on start, if any (earlier ones were answered and closed). */
    private static AlertDialog prompt(MainActivity main) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then closed counts as none.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }
}
