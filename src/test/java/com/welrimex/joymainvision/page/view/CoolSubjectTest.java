/*
 * Exercises the cool-subject screens end to end against the stub server: the two-tab pager with
 * its H5 and poster lists, the guide overlay, and the H5 and poster detail screens opened from
 * list rows. Helpers reach into the pager's fragments for each PullToRefreshListView, count data
 * rows without the pull header and footer, and fake the swipes, scroll-to-end and pull-down that
 * drive tabs, paging and refresh. waitFor and the 50 ms idle let HTTP and image callbacks run on
 * the main looper before each assertion.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.util.DataCacheUtil;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CoolSubjectTest extends TestBase {

    @Test
    public void tabsSwitchByTapAndSwipeGuideShowsUntilTappedBackCloses() {
        CoolSubjectActivity a = Robolectric.buildActivity(CoolSubjectActivity.class).setup().get();
        ViewPager vp = (ViewPager) a.findViewById(R.id.vp_content);
        View h5 = a.findViewById(R.id.rl_h5), mask = a.findViewById(R.id.rl_h5_mask), poster = a.findViewById(R.id.rl_poster);
        assertEquals(0, vp.getCurrentItem());
        // Tab 0 is the H5 list: its tab is selected and rl_h5_mask is visible, and moving to the
        // poster tab hides the mask.
        assertTrue(h5.isSelected() && mask.getVisibility() == View.VISIBLE && !poster.isSelected());

        poster.performClick();
        assertEquals(1, vp.getCurrentItem());
        assertTrue(poster.isSelected() && !h5.isSelected() && mask.getVisibility() == View.GONE);
        // A drag to the right (dir 1) shows the previous page, so from page 1 it returns to page
        // 0.
        swipe(vp, 1);
        assertEquals(0, vp.getCurrentItem());
        assertTrue(h5.isSelected() && mask.getVisibility() == View.VISIBLE && !poster.isSelected());
        swipe(vp, -1);
        assertEquals(1, vp.getCurrentItem());
        assertTrue(poster.isSelected() && !h5.isSelected());
        h5.performClick();
        assertEquals(0, vp.getCurrentItem());

        ViewGroup guide = (ViewGroup) a.findViewById(R.id.rl_guide);
        // The guide shows on first opening; tapping its first child hides it, and an activity
        // built afterwards finds it already gone, so the dismissal is remembered across
        // activities.
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.getChildAt(0).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        a.findViewById(R.id.rl_back).performClick();
        assertTrue(a.isFinishing());

        CoolSubjectActivity again = Robolectric.buildActivity(CoolSubjectActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rl_guide).getVisibility());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void h5ListPagesRefreshesAndOpensDetailThatLoadsUrlAndCountsView() throws Exception {
        CoolSubjectActivity a = Robolectric.buildActivity(CoolSubjectActivity.class).setup().get();
        PullToRefreshListView ptr = list(a, 0);
        ListView lv = ptr.getRefreshableView();
        // The first page holds 10 rows; reaching the end loads page 2, which adds 3 for 13.
        waitFor(() -> rows(lv) == 10);
        assertEquals("旅行地图：一起去远方", rowTitle(lv, 1));
        reachEnd(ptr);
        waitFor(() -> rows(lv) == 13);
        // A one-element array lets the anonymous observer raise a count the waitFor lambda can
        // read.
        int[] changes = {0};
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        reachEnd(ptr); // page 2 again, from the cache and then the server: no duplicates
        assertEquals(13, rows(lv));
        // Waiting for both notifications, from the cached copy and from the server copy, before
        // rechecking 13 shows that neither copy added rows.
        waitFor(() -> changes[0] == 2);
        assertEquals(13, rows(lv));
        pullDown(ptr);
        // A pull-down refresh loads the first page again and drops the later pages, back to 10
        // rows.
        waitFor(() -> rows(lv) == 10);

        lv.performItemClick(null, 1, 0); // position 0 is the pull header
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CoolH5DetailActivity.class.getName(), open.getComponent().getClassName());
        CoolH5DetailActivity d = Robolectric.buildActivity(CoolH5DetailActivity.class, open).setup().get();
        assertEquals(Config.SERVER + "h5/1.html", shadowOf((WebView) d.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals("旅行地图：一起去远方", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        // Opening the detail must report exactly one view stat for h5subject 1 to the server.
        waitFor(() -> server.statCount("view", "h5subject", "1") == 1);
    }

    @Test
    public void h5DetailWithoutPictureToastsParamErrorAndCloses() {
        // Every extra except picture is given, so the missing picture alone must end the screen
        // with the param_error toast.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoolH5DetailActivity.class)
                .putExtra("h5SubjectId", 1).putExtra("title", "t").putExtra("url", Config.SERVER + "h5/1.html");
        Activity d = Robolectric.buildActivity(CoolH5DetailActivity.class, i).setup().get();
        assertEquals(d.getString(R.string.param_error), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
    }

    @Test
    public void posterListOpensDetailThatPagesClampsSavesOnceAndCounts() throws Exception {
        CoolSubjectActivity a = Robolectric.buildActivity(CoolSubjectActivity.class).setup().get();
        a.findViewById(R.id.rl_poster).performClick();
        ListView lv = list(a, 1).getRefreshableView();
        waitFor(() -> rows(lv) == 10);
        assertEquals("旅行海报：川西秘境", rowTitle(lv, 1));
        lv.performItemClick(null, 1, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CoolPosterDetailActivity.class.getName(), open.getComponent().getClassName());

        CoolPosterDetailActivity d = Robolectric.buildActivity(CoolPosterDetailActivity.class, open).setup().get();
        assertEquals("旅行海报：川西秘境", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        TextView info = (TextView) d.findViewById(R.id.tv_page_info);
        // 1/8 is page 1 of the poster's 8 pages; prev on page 1 stays at 1/8 and eight next taps
        // stop at 8/8, so both ends clamp.
        waitFor(() -> "1/8".equals(info.getText().toString()));
        View prev = d.findViewById(R.id.ll_prev), next = d.findViewById(R.id.ll_next);
        prev.performClick();
        assertEquals("1/8", info.getText().toString());
        for (int k = 0; k < 8; k++) {
            next.performClick();
        }
        assertEquals("8/8", info.getText().toString());
        prev.performClick();
        assertEquals("7/8", info.getText().toString());

        String saved = "已保存到" + Config.POSTER_STORAGE_PATH + "目录下";
        // The saved file is named by the MD5 of the shown page's image URL plus .png; the detail
        // was left on 7/8, hence the image for page 7.
        File file = new File(Config.POSTER_STORAGE_PATH, DataCacheUtil.md5(Config.SERVER + "pic/poster/1/7.png") + ".png");
        d.findViewById(R.id.ll_download).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertTrue(file.length() > 0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be a media scan intent whose data is the saved file's Uri.
        assertEquals(Uri.fromFile(file), sent.get(sent.size() - 1).getData());
        // An old modified time marks the file, so a second save that rewrote it would change
        // lastModified.
        assertTrue(file.setLastModified(1000));
        // Resetting the toasts makes the wait below see only the second save's toast.
        ShadowToast.reset();
        d.findViewById(R.id.ll_download).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertEquals(1000, file.lastModified()); // not written again
        assertEquals(1, new File(Config.POSTER_STORAGE_PATH).list().length);
        // down is counted once per tap, twice here, although the second tap wrote no file; view
        // must reach 11 for poster 1.
        waitFor(() -> server.statCount("view", "postsubject", "1") == 11 && server.statCount("down", "postsubject", "1") == 2);
    }

    @Test
    public void posterDetailWithoutTitleToastsParamErrorAndCloses() {
        // Only the id is given; without a title the poster detail refuses to open.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CoolPosterDetailActivity.class).putExtra("postSubjectId", 1);
        Activity d = Robolectric.buildActivity(CoolPosterDetailActivity.class, i).setup().get();
        assertEquals(d.getString(R.string.param_error), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
    }

    private static PullToRefreshListView list(CoolSubjectActivity a, int page) {
        // Idling first lets pending layout and fragment work run, so the fragment's view exists
        // before it is read.
        idle();
        ViewPager vp = (ViewPager) a.findViewById(R.id.vp_content);
        View frag = ((FragmentPagerAdapter) vp.getAdapter()).getItem(page).getView();
        return (PullToRefreshListView) frag.findViewById(R.id.lv_content);
    }

    /** Data rows: the list also holds the pull header and footer. */
    private static int rows(ListView lv) {
        // Before the first page arrives the list may have no adapter, which counts as 0 rows.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static String rowTitle(ListView lv, int position) {
        // Binds a fresh row view for that adapter position; position 1 is the first data row after
        // the pull header.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.tv_title)).getText().toString();
    }

    /** A finger drags the pager most of a page width to the right (dir 1) or left (-1). */
    private static void swipe(ViewPager vp, int dir) {
        vp.beginFakeDrag();
        for (int k = 0; k < 7; k++) {
            // Seven steps of a tenth of the width move 70% of a page, far enough for endFakeDrag
            // to settle on the neighbouring page, as the tests assert.
            vp.fakeDragBy(dir * vp.getWidth() / 10f);
        }
        vp.endFakeDrag();
        idle();
    }

    /** The list is scrolled to its last row and comes to rest there. */
    private static void reachEnd(PullToRefreshListView ptr) {
        ListView lv = ptr.getRefreshableView();
        lv.setSelection(lv.getAdapter().getCount() - 2); // the last row; the footer is not selectable
        // Idling lays out the list at its new selection before the idle scroll state is reported
        // straight to the pull-to-refresh list, which is what makes it handle reaching the last
        // row.
        idle();
        ((AbsListView.OnScrollListener) ptr).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(PullToRefreshListView ptr) {
        // Selecting row 0 puts the list at its top, where a downward pull refreshes instead of
        // scrolling.
        ptr.getRefreshableView().setSelection(0);
        idle();
        float x = ptr.getWidth() / 2f;
        // Down at y 100, moves growing to 700 and up at 700: a 600-pixel pull, enough for the
        // release to start a refresh.
        int[] ys = {100, 130, 160, 250, 400, 700, 700};
        for (int k = 0; k < ys.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, k * 20, action, x, ys[k], 0);
            ptr.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Runs the main looper, including the layout pass and animations due within 50 ms. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
