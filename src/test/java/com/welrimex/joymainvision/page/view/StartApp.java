/*
 * Boots the app as a user would and prints what the first screen shows. The welcome screen starts
 * MainActivity. The test builds that activity from the exact intent the welcome screen sent and
 * waits until the first tab has videos. It then prints the server from Config, the tab names and
 * the first tab's video titles.
 */
package com.welrimex.joymainvision.page.view;

import static com.welrimex.joymainvision.page.view.MainScreenTest.page;
import static com.welrimex.joymainvision.page.view.MainScreenTest.title;
import static com.welrimex.joymainvision.page.view.MainScreenTest.videos;
import static org.robolectric.Shadows.shadowOf;

import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command, left out of the normal test run: mvn -q test -Dtest=StartApp */
public class StartApp extends TestBase {

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at in
        // the wait above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // page(main, 0) is null until the first tab's page exists, so it is checked before its
        // list is read.
        waitFor(() -> page(main, 0) != null && videos(page(main, 0)).getCount() > 0);
        String out = "\nMainActivity, served by " + Config.SERVER + "\nTabs:" + MainScreenTest.tabs(main) + "\nFirst tab's videos:";
        for (int i = 0; i < videos(page(main, 0)).getCount(); i++) {
            out += "\n  " + title(page(main, 0), i);
        }
        System.out.println(out + "\n");
    }
}
