/*
 * These tests drive VideoPlayActivity's player controls through the VDVideoViewController that
 * belongs to that activity. play() runs first in every test: it reports an active Wi-Fi network,
 * opens video 101, waits for the click-to-play overlay, taps it, and keeps the controller in
 * player. The tests then switch definition from the popup, show and toggle the lock and let it
 * time out, and rotate through rotate(), which sends a configuration change through the stored
 * controller ac and leaves the activity in place.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sina.sinavideo.sdk.VDVideoView;
import com.sina.sinavideo.sdk.VDVideoViewController;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.custom.sinavideo.CustomVDVideoDefinitionView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The player's definition switcher, lock and full screen on VideoPlayActivity. */
public class PlayerControlsTest extends TestBase {

    /**
     * Set by play(); rotate() needs it to deliver configuration changes to the same activity.
     */
    private ActivityController<VideoPlayActivity> ac;
    /**
     * The controller for the activity created in play(), obtained after the click that starts
     * playback.
     */
    private VDVideoViewController player;

    /** Opens video 101 on Wi-Fi, waits for its detail and starts playing. */
    private VideoPlayActivity play() throws Exception {
        // The network is faked before the activity is built, so the activity sees Wi-Fi from its
        // first lifecycle step.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The videoId extra selects which detail the activity requests from the stub server.
        ac = Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("videoId", 101)).setup();
        final VideoPlayActivity a = ac.get();
        // The overlay becomes visible only after the detail has arrived, so the click below has a
        // video to start.
        waitFor(() -> a.findViewById(R.id.rl_click_to_play).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.rl_click_to_play).performClick();
        player = VDVideoViewController.getInstance(a);
        assertTrue(player.isPlaying());
        return a;
    }

    @Test
    public void definitionSwitchPlays360FromSamePosition() throws Exception {
        VideoPlayActivity a = play();
        // Seeks to 42 s, so the definition switch can be shown to keep the position.
        player.seekTo(42000);
        VDVideoView vdvv = (VDVideoView) a.findViewById(R.id.vdvv_content);
        CustomVDVideoDefinitionView switcher = null;
        // Scans the video view's direct children for the definition switcher; if more than one
        // matches, the last one is kept.
        for (int i = 0; i < vdvv.getChildCount(); i++) {
            if (vdvv.getChildAt(i) instanceof CustomVDVideoDefinitionView) {
                switcher = (CustomVDVideoDefinitionView) vdvv.getChildAt(i);
            }
        }
        switcher.performClick();
        // The popup is taken from the application shadow's most recent popup, the one the
        // switcher's click just opened.
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        TextView tv360 = (TextView) pw.getContentView().findViewById(R.id.tv_360);
        tv360.performClick();

        // Choosing an entry closes the popup.
        assertFalse(pw.isShowing());
        // The current video's play URL now points at the 360 variant of video 101.
        assertTrue(player.getCurrentVideo().mPlayUrl.endsWith("/video/101/360.mp4"));
        // Position is unchanged at 42000 ms, and playback continues.
        assertEquals(42000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        // The chosen entry turns orange_1 and the other entries stay white.
        assertEquals(a.getResources().getColor(R.color.orange_1), tv360.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.white),
                ((TextView) pw.getContentView().findViewById(R.id.tv_720)).getCurrentTextColor());
        // The activity field is read directly; after choosing 360 it holds 2.
        assertEquals(2, a.currentDefinition);
    }

    @Test
    public void touchShowsLockWhichLocksUnlocksAndHidesAfter3s() throws Exception {
        VideoPlayActivity a = play();
        View vdvv = a.findViewById(R.id.vdvv_content);
        // Event times use uptimeMillis, the clock MotionEvent uses.
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at (5, 5) make a plain tap on the video view, which shows
        // the lock button.
        vdvv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        vdvv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, a.ivLock.getVisibility());

        // The first click locks: the mask covers the screen and the controller reports a locked
        // screen; the second click undoes both.
        a.ivLock.performClick();
        assertEquals(View.VISIBLE, a.vMask.getVisibility());
        assertTrue(player.getIsLockScreen());
        a.ivLock.performClick();
        assertEquals(View.GONE, a.vMask.getVisibility());
        assertFalse(player.getIsLockScreen());

        // The looper's clock is advanced in steps: the lock still shows at 2.9 s and is gone at
        // 3.1 s, which brackets a 3 s hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, a.ivLock.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, a.ivLock.getVisibility());
    }

    @Test
    public void landscapeGoesFullScreenAndShowsGuideOnce() throws Exception {
        VideoPlayActivity a = play();
        View guide = a.findViewById(R.id.rl_fullscreen_guide);
        // Turning to landscape switches the player to full screen, and at this point playback has
        // stopped and the guide is shown.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(player.getIsFullScreen());
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, guide.getVisibility());
        ((android.view.ViewGroup) guide).getChildAt(0).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertFalse(player.getIsFullScreen());
        // Playback is restarted in portrait so the second landscape turn can be checked while
        // playing.
        player.playVideo(0);
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(player.getIsFullScreen());
        // The second full screen keeps playing, and the guide does not return.
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, guide.getVisibility());
    }

    /** A configuration change as the system hands it (the manifest lets the activity handle it). */
    private void rotate(int orientation) {
        // The current configuration is copied, so only the orientation differs in what the
        // activity receives.
        Configuration c = new Configuration(ac.get().getResources().getConfiguration());
        c.orientation = orientation;
        ac.configurationChange(c);
    }
}
