/*
 * Robolectric tests drive the main screen's Stats, VS and Settings tabs the way a user would, by
 * selecting tabs, clicking setting rows and pressing dialog buttons. They then compare the text a
 * page shows, which StartApp.describe gathers into a string. Stats are fed in through the same
 * Utility calls the question screen makes, using question ids looked up in the trivia provider.
 * reopen() builds a fresh MainActivity, so assertions check what was stored rather than what one
 * screen holds in memory. Every action is followed by StartApp.settle() before any view is read.
 * PromptsTest reuses the static helpers at the bottom.
 */
package alvodex.wakeuptrivia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import alvodex.wakeuptrivia.activities.MainActivity;
import alvodex.wakeuptrivia.data.alarmsdb.AlarmsContract;
import alvodex.wakeuptrivia.data.triviadb.TriviaContract;
import alvodex.wakeuptrivia.fragments.SettingsFragment;
import alvodex.wakeuptrivia.fragments.SocialFragment;
import alvodex.wakeuptrivia.services.AlarmSoundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Stats, VS and Settings tabs of the main screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * The screen-size qualifier applies to this test only; the expected text spans three sections
     * of rows.
     */
    @Test
    @Config(qualifiers = "w480dp-h900dp")
    public void statsTabShowsOverallFirstThenCategoriesByQuestionsAnswered() throws Exception {
        MainActivity main = StartApp.launch();
        // With nothing recorded yet, the Stats page shows only its empty message.
        assertTrue(page(main, 1).contains("No statistics yet."));

        // Answers and dismissals as the question screen records them.
        long science = question(main, "Science");
        long geography = question(main, "Geography");
        // Geography is answered first, yet the expected text lists Science first: Science has
        // three answers and Geography one, so the order comes from the count and not from
        // insertion.
        Utility.updateStatsCorrectAnswer(main, geography);
        Utility.updateStatsCorrectAnswer(main, science);
        Utility.updateStatsCorrectAnswer(main, science);
        // Two correct answers and then a wrong one give Science a best streak of 2 and a current
        // streak of 0, and an accuracy of 2/3, shown as 66.7%.
        Utility.updateStatsIncorrectAnswer(main, science);
        Utility.updateStatsAlarmDismissed(main, 40);
        Utility.updateStatsAlarmDismissed(main, 10);

        // Overall: 3 of 4 right, best 60-40 = 20 s, average (20 + 50) / 2 = 35 s.
        assertEquals("Overall\n75%\n4\n20 sec\n35 sec\nAccuracy\nQuestions\nBest Time\nAvg Time\n"
                        + "Science\n66.7%\n3\n0\n2\nAccuracy\nQuestions\nCurrent Streak\nBest Streak\n"
                        + "Geography\n100%\n1\n1\n1\nAccuracy\nQuestions\nCurrent Streak\nBest Streak\n",
                page(reopen(), 1));
    }

    @Test
    public void categoryRowsScrolledIntoTheOverallRowsPlaceKeepTheirStreakLabels() throws Exception {
        MainActivity main = StartApp.launch();
        for (String category : new String[]{"Science", "Geography", "General Knowledge"}) {
            Utility.updateStatsCorrectAnswer(main, question(main, category));
        }
        // The new screen loads the stored stats; the page text is discarded, and the call is made
        // only to select the Stats tab.
        page(main = reopen(), 1);
        ListView list = main.findViewById(R.id.listview_statistics_list);
        // Ten 60 px scrolls, each settled, move the list 600 px, so the Overall row leaves the
        // screen and its recycled view is rebound to a category row.
        for (int i = 0; i < 10; i++) {
            list.scrollListBy(60);
            StartApp.settle();
        }
        StringBuilder rows = new StringBuilder();
        StartApp.describe(list, rows);
        // The row text is the failure message, so a failing run shows which row kept the Overall
        // labels.
        assertFalse(rows.toString(), rows.toString().contains("Best Time"));
    }

    @Test
    public void themePickerRepaintsTheScreenAtOnceAndEveryScreenOpensInIt() throws Exception {
        MainActivity main = StartApp.launch();
        page(main, 3);
        AlertDialog picker = (AlertDialog) click(main, R.id.color_theme_setting_root);
        // The theme picker offers ten entries; entry 0 is the red theme checked below.
        assertEquals(10, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();

        // The app bar, toolbar and tabs must all carry the red primary colour without the screen
        // being reopened.
        int red = main.getResources().getColor(R.color.colorRedPrimary);
        assertEquals(red, background(main.findViewById(R.id.appbar)));
        assertEquals(red, background(main.findViewById(R.id.toolbar)));
        assertEquals(red, background(main.findViewById(R.id.tabs)));
        // The add button is tinted with the accent colour rather than the primary one.
        assertEquals(main.getResources().getColor(R.color.colorRedAccent),
                main.findViewById(R.id.fab).getBackgroundTintList().getDefaultColor());
        // The Settings row now names the chosen theme.
        assertTrue(page(main, 3).startsWith("Colour theme\nRed\n"));

        // A screen opened afterwards takes colorPrimary from the stored theme.
        MainActivity again = reopen();
        // The reopened screen must start red, with no picker involved.
        assertEquals(red, background(again.findViewById(R.id.toolbar)));
    }

    @Test
    public void snoozeDurationIsStoredInMinutesShownAfterRestartAndUsedBySnooze() throws Exception {
        MainActivity main = StartApp.launch();
        page(main, 3);
        AlertDialog picker = (AlertDialog) click(main, R.id.snooze_time_setting_root);
        // Entry 2 is the 10-minute choice, and it is stored as the plain number of minutes.
        shadowOf(picker).clickOnItem(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(10, prefs(main).getInt(SettingsFragment.SNOOZE_TIME, 0));

        // A new process starts with the field's initial value; the stored minutes must win.
        Utility.mSnoozeTime = Utility.SnoozeTime.FIVE;
        MainActivity restarted = reopen();
        String settings = page(restarted, 3);
        assertTrue(settings, settings.contains("Snooze duration\n10 minutes\n"));
        picker = (AlertDialog) click(restarted, R.id.snooze_time_setting_root);
        // The picker on the restarted screen must preselect the stored entry, not the static
        // default just reset.
        assertEquals(2, picker.getListView().getCheckedItemPosition());
        // Cancelling must leave the stored minutes untouched.
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(10, prefs(main).getInt(SettingsFragment.SNOOZE_TIME, 0));

        // Ten minutes is 600,000 ms. The lower bound leaves 1 s of slack against the time taken
        // before the call; the upper bound is measured after it, so the trigger can't be later
        // than 10 minutes from now.
        long before = System.currentTimeMillis();
        Utility.snoozeAlarm(main, AlarmsContract.AlarmsEntry.buildAlarmUri(1));
        long trigger = ((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextAlarmClock().getTriggerTime();
        assertTrue("snoozed until " + (trigger - before) + " ms later",
                trigger - before >= 599_000 && trigger - System.currentTimeMillis() <= 600_000);
    }

    @Test
    public void aPickerOpenWhenTheProcessEndsWorksWhenTheScreenIsRestored() throws Exception {
        StartApp.launch();
        // A controller of its own lets this screen be recreated as the system does after process
        // death.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        page(screen.get(), 3);
        click(screen.get(), R.id.snooze_time_setting_root);
        // a new process has none of the static fields the old one set
        ReflectionHelpers.setStaticField(SettingsFragment.SelectItemDialogFragment.class, "mAvailableItems", null);
        ReflectionHelpers.setStaticField(SettingsFragment.SelectItemDialogFragment.class, "mDialogTitle", null);
        // recreate() restores the open dialog from saved state, so the picker must rebuild its
        // title and items without the statics nulled above.
        screen.recreate();
        StartApp.settle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Entry 3 is 15 minutes; here the item click alone stores it, with no positive button
        // pressed.
        shadowOf(picker).clickOnItem(3);
        assertEquals(15, prefs(screen.get()).getInt(SettingsFragment.SNOOZE_TIME, 0));
    }

    @Test
    public void disableSnoozeLeavesOnlyTheAwakeActionOnTheRingingAlarm() throws Exception {
        MainActivity main = StartApp.launch();
        page(main, 3);
        main.findViewById(R.id.disable_snooze_setting_root).performClick();
        assertTrue(page(main, 3).contains("Snooze is off"));
        // With snooze off, the duration row is disabled as well as labelled.
        assertFalse(main.findViewById(R.id.snooze_time_setting_root).isEnabled());

        Intent ring = new Intent(main, AlarmSoundService.class)
                .putExtra(Utility.ALARM_URI_EXTRA, AlarmsContract.AlarmsEntry.buildAlarmUri(1));
        // buildService(...).create() doesn't deliver the start command, so onStartCommand is
        // called directly with the alarm URI.
        AlarmSoundService service = Robolectric.buildService(AlarmSoundService.class, ring).create().get();
        service.onStartCommand(ring, 0, 1);
        Notification ringing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must keep a single action, the awake one, and drop snooze.
        assertEquals(1, ringing.actions.length);
        assertEquals("I'm Awake", ringing.actions[0].title.toString());
    }

    @Test
    public void resetStatisticsAsksFirstThenTheStatsTabIsEmpty() throws Exception {
        MainActivity main = StartApp.launch();
        Utility.updateStatsCorrectAnswer(main, question(main, "Science"));
        page(main, 3);
        // This confirmation is the appcompat AlertDialog, unlike the platform pickers above, and
        // the cast must match.
        androidx.appcompat.app.AlertDialog confirm =
                (androidx.appcompat.app.AlertDialog) click(main, R.id.reset_stats_setting_root);
        assertTrue(text(confirm).startsWith("Reset Statistics?\n"));
        // BUTTON_POSITIVE is defined on DialogInterface, so the platform constant fits the
        // appcompat dialog too.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(page(main, 1).contains("No statistics yet."));
    }

    @Test
    public void vsTabShowsItsPageWithoutTheAddButton() throws Exception {
        MainActivity main = StartApp.launch();
        page(main, 2);
        // The add button is hidden while the VS tab is selected.
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertTrue(fragment(main, 2) instanceof SocialFragment);
        assertTrue(fragment(main, 2).getView().isShown());
    }

    /** Selects a tab as a user would and lists what its page shows. */
    static String page(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        // The tab change and the page it loads must finish before the view is read.
        StartApp.settle();
        StringBuilder sb = new StringBuilder();
        StartApp.describe(fragment(main, tab).getView(), sb);
        return sb.toString();
    }

    static Fragment fragment(MainActivity main, int tab) {
        // Returns the fragment the pager adapter has registered for a position; callers select
        // that tab first.
        return ((MainActivity.SectionsPagerAdapter) ((ViewPager) main.findViewById(R.id.container))
                .getAdapter()).getRegisteredFragment(tab);
    }

    /** The user opens the app again: a new main screen. */
    static MainActivity reopen() {
        // setup() runs the screen through create, start and resume; earlier screens stay alive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle();
        return main;
    }

    /**
     * Returns the _id of the first trivia row in the category; try-with-resources closes the
     * cursor.
     */
    static long question(Context context, String category) {
        try (Cursor c = context.getContentResolver().query(TriviaContract.TriviaEntry.CONTENT_URI,
                new String[]{"_id"}, "category = ?", new String[]{category}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Clicks a view and returns the dialog it opens. */
    static Dialog click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        StartApp.settle();
        // Returns the most recent dialog Robolectric has seen, which is an earlier one if the
        // click opened none.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Reading the decor view includes the title, message and buttons, not only the content
        // area.
        StartApp.describe(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static int background(View view) {
        // Only views with a plain colour background are supported; anything else fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
