/*
 * Drives the video detail page against the test server: loading the detail, playing it under each
 * network type, play records and view stats, pausing and resuming, collecting, and the cases with
 * no detail or no video id. open builds the page and waits until the detail title is shown.
 * network sets the active connection the page checks when play is tapped. player reads the
 * per-activity player controller that holds play state and position.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.sina.sinavideo.sdk.VDVideoViewController;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class VideoPlayActivityTest extends TestBase {

    /**
     * The toast shown when share, collect or download is tapped before any detail has loaded.
     */
    static final String NO_DATA = "暂无数据，请稍后再试";

    /** Opens the video page and waits until the server's detail is shown. */
    static ActivityController<VideoPlayActivity> open(int videoId, final String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("videoId", videoId);
        // The controller is returned so that tests can drive the page's lifecycle (pause, stop,
        // restart) after it opens.
        ActivityController<VideoPlayActivity> page = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        final VideoPlayActivity activity = page.get();
        // The detail arrives from the server after setup, so the wait is on the title text rather
        // than on setup.
        waitFor(() -> title.equals(text(activity, R.id.tv_title)));
        return page;
    }

    static String text(VideoPlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the page's active network: a ConnectivityManager type, or -1 for none. */
    private static void network(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Otherwise the network is connected, available,
        // of the given type, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static VDVideoViewController player(VideoPlayActivity activity) {
        // The controller is keyed by the owning activity, so a second page opened in the same test
        // has its own play state.
        return VDVideoViewController.getInstance(activity);
    }

    @Test
    public void detailShownAndWifiClickToPlayPlays720RecordsOnceAndCounts() throws Exception {
        // 105's title holds quotes, which the server sends unescaped: getFilteredString mends them.
        ActivityController<VideoPlayActivity> page = open(105, "他说\"慢慢来\"的一天");
        VideoPlayActivity activity = page.get();
        // The intro begins with four spaces, and the title in it has its quotes removed.
        assertEquals("    他说慢慢来的一天，本集时长约8分钟。", text(activity, R.id.tv_intro));
        // The network check happens when play is tapped, so the network is set after open and
        // before the tap.
        network(activity, ConnectivityManager.TYPE_WIFI);

        activity.findViewById(R.id.rl_click_to_play).performClick();
        assertTrue(player(activity).isPlaying());
        // With WiFi, the 720 source is the one chosen.
        assertEquals(server.getBaseUrl() + "video/105/720.mp4", player(activity).getCurrentVideo().mPlayUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_click_to_play).getVisibility());
        assertEquals(1, DBHelper.getInstance(activity).queryPlayRecord(1).size());
        // The view stat is sent in the background, so the test polls the server's count instead of
        // asserting it at once.
        waitFor(() -> server.statCount("view", "vod", "105") == 1);

        // Leaving the page pauses the player; coming back plays on from the same place.
        player(activity).seekTo(5000);
        // Pause and stop leave the position on the current source; only the playing flag drops.
        page.pause().stop();
        assertFalse(player(activity).isPlaying());
        page.restart().start().resume();
        assertTrue(player(activity).isPlaying());
        assertEquals(5000, player(activity).getCurrentPosition());
        assertEquals(server.getBaseUrl() + "video/105/720.mp4", player(activity).getCurrentVideo().mPlayUrl);

        // A second visit is a new activity with a fresh controller; playing the same video again
        // still leaves one play record.
        VideoPlayActivity again = open(105, "他说\"慢慢来\"的一天").get();
        network(again, ConnectivityManager.TYPE_WIFI);
        again.findViewById(R.id.rl_click_to_play).performClick();
        assertTrue(player(again).isPlaying());
        assertEquals(1, DBHelper.getInstance(again).queryPlayRecord(1).size());
        // Each play is counted, so the count reaches 2.
        waitFor(() -> server.statCount("view", "vod", "105") == 2);
    }

    @Test
    public void mobileNetworkAsksFirstAndOfflineNothingPlays() throws Exception {
        VideoPlayActivity activity = open(101, "城市夜景延时摄影").get();
        // With mobile data, tapping play shows a tip dialog and does not play until OK is tapped.
        network(activity, ConnectivityManager.TYPE_MOBILE);
        activity.findViewById(R.id.rl_click_to_play).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertFalse(player(activity).isPlaying());
        tip.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> !tip.isShowing());
        assertTrue(player(activity).isPlaying());
        assertEquals(server.getBaseUrl() + "video/101/720.mp4", player(activity).getCurrentVideo().mPlayUrl);

        // Clears the mobile tip dialog, so the assertNull below sees only dialogs from the offline
        // page.
        ShadowDialog.reset();
        ActivityController<VideoPlayActivity> page = open(101, "城市夜景延时摄影");
        VideoPlayActivity offline = page.get();
        network(offline, -1);
        // Offline, the tap neither shows a dialog nor plays.
        offline.findViewById(R.id.rl_click_to_play).performClick();
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(player(offline).isPlaying());
        // Coming back to a page whose video was never started does not start it.
        page.pause().stop().restart().start().resume();
        assertFalse(player(offline).isPlaying());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.rl_click_to_play).getVisibility());
        // The only record is the one from the mobile play confirmed above; the offline tap added
        // none.
        assertEquals(1, DBHelper.getInstance(offline).queryPlayRecord(1).size());
    }

    @Test
    public void shareCollectAndDownloadWithoutDetailShowNoData() throws Exception {
        // The server has no video 9999: the detail never arrives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("videoId", 9999);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // Gives the failed detail request time to finish, so the checks below run against a page
        // that has settled with no data.
        Thread.sleep(300);
        waitFor(() -> true);
        for (int id : new int[] { R.id.ll_share, R.id.ll_collect, R.id.ll_download }) {
            // Reset before each tap, so each button must raise the toast itself.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            assertEquals(NO_DATA, ShadowToast.getTextOfLatestToast());
        }
        // Share showed no board, and collect stored nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(0, DBHelper.getInstance(activity).queryCollection(1).size());
    }

    @Test
    public void withoutVideoIdThePageClosesAndIsDestroyedCleanly() {
        // Closed in onCreate, the page goes straight to onDestroy, as on a device.
        ActivityController<VideoPlayActivity> page = Robolectric.buildActivity(VideoPlayActivity.class).create();
        // Without a videoId extra, the page finishes inside onCreate.
        assertTrue(page.get().isFinishing());
        // Destroying a page that was never started must not throw.
        page.destroy();
    }

    @Test
    public void collectAddsToMyCollectionAndSecondTapRemoves() throws Exception {
        VideoPlayActivity activity = open(101, "城市夜景延时摄影").get();
        View collect = activity.findViewById(R.id.ll_collect);
        // The first tap collects: it shows a toast, updates the label and the selected state, and
        // stores one collection row with the video's title.
        collect.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已收藏", text(activity, R.id.tv_collect));
        assertTrue(collect.isSelected());
        assertEquals(1, DBHelper.getInstance(activity).queryCollection(1).size());
        assertEquals("城市夜景延时摄影", DBHelper.getInstance(activity).queryCollection(1).get(0).getTitle());

        // A new visit knows the video is collected, so its first tap removes it.
        VideoPlayActivity again = open(101, "城市夜景延时摄影").get();
        assertTrue(again.findViewById(R.id.ll_collect).isSelected());
        assertEquals("已收藏", text(again, R.id.tv_collect));
        // Because the page starts as collected, this tap removes the row and resets the label.
        again.findViewById(R.id.ll_collect).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals("收藏", text(again, R.id.tv_collect));
        assertFalse(again.findViewById(R.id.ll_collect).isSelected());
        assertEquals(0, DBHelper.getInstance(again).queryCollection(1).size());
    }
}
