/*
 * Drives the push receiver with real broadcasts under Robolectric: broadcast sends an intent with
 * one extra, idles the main looper so the receiver runs, and returns the activity it started; open
 * then builds that MainActivity from the intent and returns the screen MainActivity itself
 * launched. The tests cover numeric types 1 to 4, an extra whose type is not a number, and the
 * registration and custom-message actions, which start nothing.
 */
package com.welrimex.joymainvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.welrimex.joymainvision.page.view.CoolH5DetailActivity;
import com.welrimex.joymainvision.page.view.CoolPosterDetailActivity;
import com.welrimex.joymainvision.page.view.MainActivity;
import com.welrimex.joymainvision.page.view.VideoPlayActivity;
import com.welrimex.joymainvision.page.view.VideoSubjectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push broadcasts reach MyJPushReceiver through the manifest and open their screens. */
public class PushTest extends TestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts an action with one extra as the push client does; returns what it started. */
    private Intent broadcast(String action, String key, String value) {
        // Clearing earlier starts makes the return value belong to this broadcast alone, or null
        // when it started nothing.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        // Receivers run on the main looper, so the broadcast is not delivered until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens a notification with this extra; MainActivity then starts the returned screen. */
    private Intent open(String extra) {
        Intent i = broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, extra);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // setup takes MainActivity through create, start and resume; the target screen must have
        // been started by the time it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensVideoThroughMain() {
        Intent i = open("{\"type\":\"1\",\"target_id\":\"7\",\"title\":\"t\",\"url\":\"u\",\"picture\":\"p\"}");
        assertEquals(VideoPlayActivity.class.getName(), i.getComponent().getClassName());
        // target_id arrives as JSON text and must reach VideoPlayActivity converted to the int
        // extra videoId.
        assertEquals(7, i.getIntExtra("videoId", -1));
    }

    @Test
    public void typesTwoToFourOpenSubjectH5AndPoster() {
        Intent i = open("{\"type\":\"2\",\"target_id\":\"3\"}");
        assertEquals(VideoSubjectActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getIntExtra("subjectId", -1));

        // Type 3 must pass title, url and picture on to the H5 screen unchanged, along with its
        // id.
        i = open("{\"type\":\"3\",\"target_id\":\"5\",\"title\":\"H\",\"url\":\"http://x/h5\",\"picture\":\"http://x/p.png\"}");
        assertEquals(CoolH5DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("h5SubjectId", -1));
        assertEquals("H", i.getStringExtra("title"));
        assertEquals("http://x/h5", i.getStringExtra("url"));
        assertEquals("http://x/p.png", i.getStringExtra("picture"));

        i = open("{\"type\":\"4\",\"target_id\":\"9\",\"title\":\"P\"}");
        assertEquals(CoolPosterDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(9, i.getIntExtra("postSubjectId", -1));
        assertEquals("P", i.getStringExtra("title"));
    }

    @Test
    public void extraWithoutNumberOpensMainOnly() {
        // A type of video is not a number, so the receiver still opens MainActivity, but with type
        // and target_id as -1 and an empty title, and MainActivity then opens nothing further.
        Intent i = broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA,
                "{\"type\":\"video\",\"target_id\":\"7\",\"title\":\"t\"}");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(-1, i.getIntExtra("type", 0));
        assertEquals(-1, i.getIntExtra("target_id", 0));
        assertEquals("", i.getStringExtra("title"));
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, i).setup().get()).getNextStartedActivity());
    }

    @Test
    public void registrationAndMessageOnlyLog() {
        // Neither action starts an activity; the only effect checked is the line each logs under
        // the tag MyJPushReceiver.
        assertNull(broadcast(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"));
        assertNull(broadcast(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "hello"));
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyJPushReceiver")) {
            logs.append(item.msg).append('\n');
        }
        // Passing the collected log as the assertion message shows every logged line when the
        // expected text is absent.
        assertTrue(logs.toString(), logs.indexOf("接收Registration Id : reg-1") >= 0);
        assertTrue(logs.toString(), logs.indexOf("自定义消息: hello") >= 0);
    }
}
