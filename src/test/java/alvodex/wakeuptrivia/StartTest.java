/*
 * Starts the app through the launcher's own path with StartApp.launch, then checks the main
 * screen: the tab bar has four tabs with the titles in the given order, and the alarm list shows
 * the default alarm.
 */
package alvodex.wakeuptrivia;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alvodex.wakeuptrivia.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensTheMainScreenWithTheTabsAndTheDefaultAlarm() throws Exception {
        MainActivity main = StartApp.launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Alarms", "Stats", "VS", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        StringBuilder screen = new StringBuilder();
        // describe walks the list depth-first and writes each visible non-empty text followed by a
        // newline, so the match needs the time text directly followed by the label text.
        StartApp.describe(main.findViewById(R.id.listview_alarm_list), screen);
        assertTrue(screen.toString(), screen.toString().contains("6:30 AM\nDefault Alarm\n"));
    }
}
