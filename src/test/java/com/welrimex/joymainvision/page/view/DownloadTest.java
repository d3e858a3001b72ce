/*
 * Drives the download feature end to end under Robolectric by building video pages and the My
 * download screen, clicking their views, and checking the download rows read through DBHelper, the
 * cached file on disk and the views. Before each test a fresh started DownloadService is bound and
 * a Wi-Fi network is made active. Downloads run on other threads, so the tests poll with waitFor
 * instead of assuming any timing. The tests treat state 2 as downloading, 3 as paused and 4 as
 * finished, and state returns 0 when no row exists. The My download helpers lay out the list by
 * hand and find rows by the title "v" + id that seed gives each row.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import com.sina.sinavideo.sdk.VDVideoViewController;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.common.DownloadManager;
import com.welrimex.joymainvision.common.DownloadService;
import com.welrimex.joymainvision.common.ThreadPool;
import com.welrimex.joymainvision.custom.TipDialogFragment;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.DataCacheUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Downloading from the video page through DownloadManager, DownloadService and DownloadThread,
 * and My download.
 */
public class DownloadTest extends TestBase {

    /**
     * Byte length of every stub video; a finished file must be exactly this long, and a stopped
     * one shorter.
     */
    static final int LENGTH = StubServer.VIDEO_LENGTH;

    /**
     * Robolectric creates no service for startService/bindService: a started DownloadService is
     * built here and its binder handed to bindService, as the system would. Wi-Fi is on.
     */
    @Before
    public void startServiceOnWifi() throws Exception {
        // Clears DownloadManager's static downloadManager field through reflection, so an instance
        // from an earlier test, tied to that test's service, does not carry over.
        Field f = DownloadManager.class.getDeclaredField("downloadManager");
        f.setAccessible(true);
        f.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // create() then startCommand(0, 1) runs the service through onCreate and one
        // onStartCommand with flags 0 and start id 1, as a started service would be.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        // Any bindService for this component now receives this service's own binder, so app code
        // and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        // The active network reads as connected Wi-Fi for code that queries ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /**
     * For example, url(101, 360) gives Config.SERVER + "video/101/360.mp4".
     */
    static String url(int id, int definition) {
        return Config.SERVER + "video/" + id + "/" + definition + ".mp4";
    }

    /**
     * Calls StubServer's non-public static videoBytes with the same relative path, which gives the
     * bytes a finished download is compared with.
     */
    static byte[] serverBytes(int id, int definition) throws Exception {
        Method m = StubServer.class.getDeclaredMethod("videoBytes", String.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, "video/" + id + "/" + definition + ".mp4");
    }

    /** The file that DownloadThread writes for a video: named after its 360 url whatever the definition. */
    static File cached(int id) {
        return new File(DataCacheUtil.getVideoStorePath(Config.VIDEO_CACHE_PATH, url(id, 360)));
    }

    static VideoDetailEntity record(int id) {
        // Returns null when the video has no download row.
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).queryDownloadByVideoId(id);
    }

    static int state(int id) {
        VideoDetailEntity e = record(id);
        // Maps a missing row to 0, which the waitFor conditions can compare like any other state.
        return e == null ? 0 : e.fileDownloadState;
    }

    private VideoPlayActivity open(int id) throws Exception {
        VideoPlayActivity a = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("videoId", id)).setup().get();
        // Returns only once the play area has a click listener, so the tests act on a page that is
        // set up that far.
        waitFor(() -> a.findViewById(R.id.rl_click_to_play).hasOnClickListeners());
        return a;
    }

    /**
     * definition is a view id such as R.id.tv_360 and not a number. It is clicked inside the
     * latest popup, which the download button opens.
     */
    private void choose(VideoPlayActivity a, int definition) {
        a.findViewById(R.id.ll_download).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(definition).performClick();
    }

    @Test
    public void definition360DownloadsPausesAndResumesWithRange() throws Exception {
        VideoPlayActivity a = open(101);
        choose(a, R.id.tv_360);
        View bar = a.findViewById(R.id.ll_download_container);
        TextView pauseContinue = (TextView) a.findViewById(R.id.tv_pause_continue);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Waits until the row exists and some bytes have been counted, so the pause below stops a
        // download that is under way.
        waitFor(() -> record(101) != null && record(101).fileDownloadLength > 0);
        // downloadDefinition holds the full url of the chosen definition, not the number.
        assertEquals(url(101, 360), record(101).downloadDefinition);

        pauseContinue.performClick();
        // Pausing is asynchronous. Both the stored state 3 and the button text switching to 继续 are
        // awaited.
        waitFor(() -> state(101) == 3 && "继续".equals(pauseContinue.getText().toString()));
        int saved = record(101).fileDownloadLength;
        assertTrue(saved > 0 && saved < LENGTH);
        // The percentage uses integer division, which truncates: for example, 333 of 1000 bytes
        // shows "33%".
        assertEquals(saved * 100 / LENGTH + "%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // At the pause, the stored length and the file on disk agree byte for byte.
        assertEquals(saved, cached(101).length());

        // Blank the saved part: a resume that asks for the rest with Range leaves it blank, a restart would not.
        try (RandomAccessFile f = new RandomAccessFile(cached(101), "rw")) {
            f.write(new byte[saved]);
        }
        pauseContinue.performClick();
        // Resuming finishes the file, sets state 4 and hides the progress bar.
        waitFor(() -> state(101) == 4 && bar.getVisibility() == View.GONE);
        byte[] file = Files.readAllBytes(cached(101).toPath());
        byte[] server = serverBytes(101, 360);
        assertEquals(LENGTH, file.length);
        // The zeroed prefix survived, so the file was not fetched again from offset 0.
        assertArrayEquals(new byte[saved], Arrays.copyOfRange(file, 0, saved));
        // The tail matches the server's bytes from offset saved, so the request started where the
        // pause left off.
        assertArrayEquals(Arrays.copyOfRange(server, saved, LENGTH), Arrays.copyOfRange(file, saved, LENGTH));
        // After completion the download button shows as selected.
        assertTrue(a.findViewById(R.id.ll_download).isSelected());
    }

    @Test
    public void cancelStopsTheDownloadAndHidesTheBar() throws Exception {
        VideoPlayActivity a = open(103);
        choose(a, R.id.tv_240);
        waitFor(() -> record(103) != null && record(103).fileDownloadLength > 0);
        a.findViewById(R.id.tv_cancel).performClick();
        // The bar hides at once when cancel is clicked, before the download thread has stopped.
        assertEquals(View.GONE, a.findViewById(R.id.ll_download_container).getVisibility());
        waitFor(() -> DownloadManager.getInstance().queryDownloadInfo().isEmpty());
        // Runs any UI updates still posted by the stopping thread, and the next line checks that
        // none of them shows the bar again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.ll_download_container).getVisibility());
        // The partial file stays shorter than the full video.
        assertTrue(cached(103).length() < LENGTH);
        // Reopened, the page neither shows the bar nor starts the download again.
        assertNull(record(103));
        assertEquals(View.GONE, open(103).findViewById(R.id.ll_download_container).getVisibility());
        assertTrue(DownloadManager.getInstance().queryDownloadInfo().isEmpty());
    }

    @Test
    public void fullScreenDownloadThenAlreadyDownloadedAndPlaysLocalFile() throws Exception {
        VideoPlayActivity a = open(102);
        // The full-screen button downloads at the current definition, 720 by default.
        a.findViewById(R.id.ll_full_screen_download).performClick();
        // Starting a download shows the toast 正在下载.
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        waitFor(() -> state(102) == 4);
        assertEquals(url(102, 720), record(102).downloadDefinition);
        // The 720 bytes are stored under the file named after the 360 url.
        assertArrayEquals(serverBytes(102, 720), Files.readAllBytes(cached(102).toPath()));

        choose(a, R.id.tv_360);
        // Choosing another definition for a finished video only shows 已下载. The row stays finished.
        assertEquals("已下载", ShadowToast.getTextOfLatestToast());
        assertEquals(4, state(102));

        VideoPlayActivity again = open(102);
        again.findViewById(R.id.rl_click_to_play).performClick();
        VDVideoViewController player = VDVideoViewController.getInstance(again);
        assertTrue(player.isPlaying());
        // A new page for the same video plays the local file path instead of a url.
        assertEquals(cached(102).getPath(), player.getCurrentVideo().mPlayUrl);
    }

    // ---- My download ----

    /** A download row as the video page stores it; with a null group the entity keeps its own default, as there. */
    static void seed(int id, String group, int state, int definition) {
        VideoDetailEntity e = new VideoDetailEntity();
        e.setVideoId(id);
        e.setTitle("v" + id);
        e.setVideo240(url(id, 240));
        e.setVideo360(url(id, 360));
        e.setVideo720(url(id, 720));
        if (group != null) {
            e.groupName = group;
        }
        e.fileDownloadState = state;
        // A finished row (state 4) gets both lengths set to LENGTH. Any other state starts at 0
        // bytes, so continuing it downloads the whole video.
        e.fileTotalLength = e.fileDownloadLength = state == 4 ? LENGTH : 0;
        e.downloadDefinition = url(id, definition);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).addDownload(e);
    }

    /** Group name -> video ids, in the screen's order. */
    static String groups(MyDownloadActivity a) {
        ExpandableListAdapter ad = list(a).getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            // The group name comes from the first child's groupName. For example, the result reads
            // "默认:[104] A:[105] B:[106]".
            sb.append(((VideoDetailEntity) ad.getChild(g, 0)).groupName).append(':');
            // A TreeSet sorts the ids ascending, so the string does not depend on the order of
            // rows within a group.
            TreeSet<Integer> ids = new TreeSet<>();
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                ids.add(((VideoDetailEntity) ad.getChild(g, c)).getVideoId());
            }
            sb.append(ids).append(' ');
        }
        // trim drops the last space. An empty list gives "".
        return sb.toString().trim();
    }

    static VideoDetailEntity shown(MyDownloadActivity a, int id) {
        ExpandableListAdapter ad = list(a).getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                if (((VideoDetailEntity) ad.getChild(g, c)).getVideoId() == id) {
                    // Returns the entity held by the screen's adapter, so its fileDownloadState
                    // shows what the screen knows, which may differ from the database row.
                    return (VideoDetailEntity) ad.getChild(g, c);
                }
            }
        }
        return null;
    }

    static ExpandableListView list(MyDownloadActivity a) {
        return ((PullToRefreshExpandableListView) a.findViewById(R.id.exlv_content)).getRefreshableView();
    }

    static View row(MyDownloadActivity a, int id) {
        // Runs any updates posted to the main thread before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView lv = list(a);
        lv.requestLayout();
        // Lays the list out as 480 by 2000 pixels, so the ListView creates child views for the
        // rows that fit and findViewById can reach them.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Children without tv_title give null and are skipped.
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && t.getText().toString().equals("v" + id)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + id);
    }

    static String rowState(MyDownloadActivity a, int id) {
        View v = row(a, id).findViewById(R.id.ll_download_state);
        // Returns "" when the state area is hidden, as it is for finished rows.
        return v.getVisibility() != View.VISIBLE ? "" : ((TextView) v.findViewById(R.id.tv_download_state)).getText().toString();
    }

    static void tapRow(MyDownloadActivity a, int id) {
        View v = row(a, id);
        // Clicks the row at its flat position, as a tap on it would.
        list(a).performItemClick(v, list(a).getPositionForView(v), 0);
    }

    @Test
    public void myDownloadGroupsRowsShowsBadgePausesContinuesAndOpensVideo() throws Exception {
        // A null group keeps the entity's default group, which the screen lists as 默认.
        seed(104, null, 4, 720);
        seed(105, "A", 3, 360);
        seed(106, "B", 4, 240);
        MyDownloadActivity a = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        View guide = a.findViewById(R.id.rl_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        ((ViewGroup) guide).getChildAt(0).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        // The default group comes first. The order of A and B is not checked.
        assertTrue(groups(a), groups(a).startsWith("默认:[104] "));
        assertTrue(groups(a), groups(a).contains("A:[105]") && groups(a).contains("B:[106]"));
        ImageView badge = (ImageView) row(a, 104).findViewById(R.id.iv_definition);
        // A 720 row shows the super_definition badge.
        assertEquals(R.drawable.super_definition, shadowOf(badge.getDrawable()).getCreatedFromResId());
        assertEquals("", rowState(a, 104));

        assertEquals("已暂停", rowState(a, 105));
        row(a, 105).findViewById(R.id.ll_download_state).performClick();
        // Waits on the screen's own entity, so the row shows 下载中 before the database is checked.
        waitFor(() -> shown(a, 105).fileDownloadState == 2);
        assertEquals("下载中", rowState(a, 105));
        row(a, 105).findViewById(R.id.ll_download_state).performClick();
        waitFor(() -> "已暂停".equals(rowState(a, 105)) && state(105) == 3);
        // The pause leaves the file short of the full length.
        assertTrue(record(105).fileDownloadLength < LENGTH);
        row(a, 105).findViewById(R.id.ll_download_state).performClick();
        // The third click continues the download to completion, and the finished row hides its
        // state area.
        waitFor(() -> state(105) == 4 && "".equals(rowState(a, 105)));
        assertArrayEquals(serverBytes(105, 360), Files.readAllBytes(cached(105).toPath()));

        tapRow(a, 104);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
        // Tapping a finished row opens its video page with the id in the videoId extra.
        assertEquals(104, next.getIntExtra("videoId", -1));
    }

    @Test
    public void aRowPausedWhileQueuedStaysPausedAndAFailedDownloadStopsShort() throws Exception {
        // Both rows are stored as downloading (state 2), so the screen restarts them when it
        // opens.
        seed(111, null, 2, 360);
        // The server has no video 999: its download fails.
        seed(999, null, 2, 360);
        // Five other downloads fill the pool, so both rows wait in its queue when the screen restarts them.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            ThreadPool.execute(() -> {
                try {
                    // Each task blocks until busy is counted down. On interrupt it restores the
                    // interrupt flag and ends.
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        MyDownloadActivity a = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        try {
            // Row 111 is paused while it is still waiting in the pool's queue.
            row(a, 111).findViewById(R.id.ll_download_state).performClick();
        } finally {
            // Releasing the latch in finally frees the five blocked threads even if the click
            // throws.
            busy.countDown();
        }
        // Row 111 must leave state 2 and not start once a thread frees up. Row 999 fails, which
        // stores state 3 and shows 已暂停.
        waitFor(() -> state(111) != 2 && state(999) == 3 && "已暂停".equals(rowState(a, 999)));
        assertEquals(3, state(111));
    }

    @Test
    public void checkAllAndDeleteRemovesRowsRecordsAndRunningDownload() throws Exception {
        seed(107, null, 3, 360);
        seed(108, "A", 4, 360);
        MyDownloadActivity a = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        // Continued from its row, the download is deleted within its 1 s.
        row(a, 107).findViewById(R.id.ll_download_state).performClick();
        // Waits until the continued download is registered with the manager, so the delete below
        // stops a running download.
        waitFor(() -> !DownloadManager.getInstance().queryDownloadInfo().isEmpty());
        a.findViewById(R.id.rl_edit_list).performClick();
        a.findViewById(R.id.ll_check_all).performClick();
        // With every row checked, the label switches to 取消全选.
        assertEquals("取消全选", ((TextView) a.findViewById(R.id.tv_check_all)).getText().toString());
        a.findViewById(R.id.ll_delete).performClick();
        assertEquals("", groups(a));
        assertTrue(DBHelper.getInstance(a).queryDownload(1).isEmpty());
        // Deleting leaves edit mode, which hides the bottom bar.
        assertEquals(View.GONE, a.findViewById(R.id.ll_bottom_container).getVisibility());
        waitFor(() -> DownloadManager.getInstance().queryDownloadInfo().isEmpty());
        // The running download stopped before the file was complete, and its row is gone.
        assertTrue(cached(107).length() < LENGTH);
        assertEquals(null, record(107));
    }

    @Test
    public void addToLibraryAndCreateLibraryMoveCheckedRows() throws Exception {
        seed(104, null, 4, 360);
        seed(105, null, 4, 360);
        seed(106, "A", 4, 360);
        MyDownloadActivity a = Robolectric.buildActivity(MyDownloadActivity.class).setup().get();
        FragmentManager fm = a.getSupportFragmentManager();
        a.findViewById(R.id.rl_edit_list).performClick();
        a.findViewById(R.id.ll_add_to).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing checked, 添加到 only shows a TipDialogFragment, found here under the empty
        // tag.
        DialogFragment tip = (DialogFragment) fm.findFragmentByTag("");
        assertTrue(tip instanceof TipDialogFragment && tip.getDialog().isShowing());
        tip.getDialog().findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // In edit mode a tap checks the row and does not open the video.
        tapRow(a, 104);
        ImageView check = (ImageView) row(a, 104).findViewById(R.id.iv_check);
        assertEquals(R.drawable.my_download_check_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.ll_add_to).performClick();
        View board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView libraries = (ListView) board.findViewById(R.id.lv_content);
        // Item 1 of the library list is the existing library "A".
        assertEquals("A", libraries.getAdapter().getItem(1));
        libraries.performItemClick(null, 1, 1);
        assertEquals("A", record(104).groupName);
        // Row 104 moved from the default group into A alongside 106.
        assertEquals("默认:[105] A:[104, 106]", groups(a));
        // Moving rows leaves edit mode, so edit mode is entered again below.
        assertEquals(View.GONE, a.findViewById(R.id.ll_bottom_container).getVisibility());

        a.findViewById(R.id.rl_edit_list).performClick();
        tapRow(a, 105);
        for (String name : new String[] { "A", "", "B" }) {
            a.findViewById(R.id.ll_add_to).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_create).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment create = (DialogFragment) fm.findFragmentByTag("");
            ((EditText) create.getDialog().findViewById(R.id.et_play_library_name)).setText(name);
            create.getDialog().findViewById(R.id.tv_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (name.equals("A")) {
                assertEquals("该播放库已存在", ShadowToast.getTextOfLatestToast());
            } else if (name.isEmpty()) {
                // An empty name is refused: the dialog stays open; cancel closes it.
                assertTrue(create.getDialog().isShowing());
                create.getDialog().findViewById(R.id.tv_cancel).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Row 105 leaves the default group, which is stored as "", only when the new name B is
            // accepted. The duplicate A and the empty name leave it where it was.
            assertEquals(name.equals("B") ? "B" : "", record(105).groupName);
        }
        String groups = groups(a);
        // With 默认 now empty, only A and B remain, in either order.
        assertTrue(groups, groups.equals("A:[104, 106] B:[105]") || groups.equals("B:[105] A:[104, 106]"));
    }
}
