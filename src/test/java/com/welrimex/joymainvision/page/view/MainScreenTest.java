/*
 * These Robolectric tests run MainActivity against the stub server from TestBase. They check the
 * program tabs, each program's video grid and its banner header, loading more at the grid's end,
 * the pull-down reload, what is shown from cache while offline or after closing, the navigation
 * buttons, the guide overlay, the double back press, and where item and banner clicks lead. The
 * helpers find a program's grid through the tag its pager fragment is stored under. They unwrap
 * the grid's header/footer adapter so counts and positions cover videos only. They move the grid
 * either with real MotionEvents (drag, scrollToEnd) or by calling its scroll listener directly
 * (reachEnd). start() returns only once page 0 holds its first ten videos, so most tests begin
 * after the first server answer.
 */
package com.welrimex.joymainvision.page.view;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.custom.PullToRefreshHeaderFooterGridView;
import com.welrimex.joymainvision.util.DataCacheUtil;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** MainActivity's program tabs and video pages, its navigation, and opening content. */
public class MainScreenTest extends TestBase {

    @Test
    public void tabsFollowProgramOrderAndEachPageShowsItsVideosUnderTheKvHeader() throws Exception {
        // start() has already waited for page 0 to hold ten videos, so this page's assertions need
        // no further wait.
        MainActivity main = start();
        // tabs() puts a space before every title, which is why the expected string starts with
        // one; four titles mean four program tabs.
        assertEquals(" 推荐 美食 旅行 纪录", tabs(main)); // by sort, not as served
        var page = page(main, 0);
        // The count comes from the unwrapped adapter, so the banner header is not included; ten is
        // one full page.
        assertEquals(10, videos(page).getCount());
        assertEquals("城市夜景延时摄影", title(page, 0));
        // The tv_new badge is set per item: visible on the first video and gone on the fourth.
        assertEquals(VISIBLE, item(page, 0).findViewById(R.id.tv_new).getVisibility());
        assertEquals(GONE, item(page, 3).findViewById(R.id.tv_new).getVisibility());
        assertEquals("他说\"慢慢来\"的一天", title(page, 4)); // sent with raw quotes
        // The info bar belongs to the grid header and describes whichever banner the header's
        // pager is showing.
        View bar = page.findViewById(R.id.rl_info_bar);
        assertEquals(VISIBLE, bar.getVisibility());
        // Category and title are joined with a space here only for the comparison; this is banner
        // 0.
        assertEquals("专题 春日旅行专题", text(bar, R.id.tv_category) + " " + text(bar, R.id.tv_title));
        // One indicator child per banner, so three banners.
        assertEquals(3, ((ViewGroup) bar.findViewById(R.id.ll_indicator)).getChildCount());
        ((ViewPager) page.findViewById(R.id.vp_image)).setCurrentItem(1);
        // Moving the banner pager to item 1 rewrites both texts in the bar; this banner is a
        // video, and its title matches grid item 4.
        assertEquals("视频 他说\"慢慢来\"的一天", text(bar, R.id.tv_category) + " " + text(bar, R.id.tv_title));
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(1).performClick();
        // The indicator's first child holds one view per tab, so clicking child 1 switches the
        // main pager to the second program.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // Page 1 is looked up without a wait, so its fragment and first page are expected to be
        // ready once the tab is selected.
        assertEquals("美食课堂：红烧肉的秘诀", title(page(main, 1), 0));
    }

    @Test
    public void reachingTheEndLoadsTheNextPageAndPullingDownReloadsTheFirst() throws Exception {
        // Banner 2 is selected before paging so that the next assertion can show the header
        // rebuilt around the pager's current item.
        var page = page(start(), 0);
        ((ViewPager) page.findViewById(R.id.vp_image)).setCurrentItem(2);
        // The bar reference is kept from before the load; it is checked again after the grid has
        // been rebuilt.
        View bar = page.findViewById(R.id.rl_info_bar);
        // Releasing the finger near the bottom is what requests the next page, so this goes
        // through real touch events.
        scrollToEnd(page);
        // A second full page of ten brings the total to 20.
        waitFor(() -> videos(page).getCount() == 20);
        // Index 10 is the first video of page 2.
        assertEquals("老手艺人的木工坊", title(page, 10));
        // The rebuilt info bar still names the banner the pager shows.
        assertEquals("视频 城市夜景延时摄影", text(bar, R.id.tv_category) + " " + text(bar, R.id.tv_title));
        // At the end again, page 3 is requested.
        scrollToEnd(page);
        // Page 3 holds only three videos (20 + 3), which makes it a short last page.
        waitFor(() -> videos(page).getCount() == 23);
        scrollToEnd(page); // the short last page replaces itself (cache, then server)
        // Half a second of real time gives any second answer for page 3 time to arrive before the
        // count is checked again.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        // Still 23: the repeated short page replaced its three rows and did not append them again.
        assertEquals(23, videos(page).getCount());
        // The grid goes back to the top, and the looper runs so the layout settles before the
        // pull; a pull-down starts only from the first row.
        page.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging down from y 20 to 420 pulls by 400 px, which starts the refresh.
        drag(page, 20, 420);
        // The refresh reloads only the first page, so the grid drops from 23 back to 10.
        waitFor(() -> videos(page).getCount() == 10);
        // The end shows twice before the answer: the cached page 2 shows once, then the server's copy
        // replaces it.
        reachEnd(page, 2);
        // Two idle callbacks at the end give 20: the second page's rows replace themselves and are
        // not added twice.
        assertEquals(20, videos(page).getCount());
        // After another half second, the count stays at 20 once the server's copy of page 2 has
        // also been applied.
        long end2 = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end2);
        assertEquals(20, videos(page).getCount());
    }

    @Test
    public void aProgramWithoutBannersHidesTheBarAndAddsItsShortLastPageOnce() throws Exception {
        // The fourth program is chosen because it has no banners.
        MainActivity main = start();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // The pager creates page 3's fragment only after it is selected, so both the grid's
        // existence and its first ten videos are waited for.
        waitFor(() -> page(main, 3) != null && videos(page(main, 3)).getCount() == 10);
        var page = page(main, 3);
        // With no banners, the info bar is hidden.
        assertEquals(GONE, page.findViewById(R.id.rl_info_bar).getVisibility());
        // A single idle callback at the end requests page 2.
        reachEnd(page, 1);
        // Page 2 of this program holds a single video: 10 + 1 = 11.
        waitFor(() -> videos(page).getCount() == 11);
        reachEnd(page, 1); // the cached short page 2 replaces itself
        // The second request for the same short page leaves one copy, so the count stays at 11.
        assertEquals(11, videos(page).getCount());
    }

    @Test
    public void pagesFollowTheServersProgramsOverTheCachedOnesAndIgnoreAnswersAfterClosing() throws Exception {
        // Seeds the JSON cache under the store key for the programs list (built with null
        // parameters) with a single program, so the offline start has something to show.
        DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(Config.PATH_PROGRAMS_LIST, null),
                "{\"datetime\":1,\"list\":[{\"id\":4,\"title\":\"纪录\",\"sort\":0}]}");
        // Offline, the first page is made from the cached list; back online, the screen turns.
        server.stop();
        // setup() runs create, start and resume, so the activity asks for its programs at once and
        // gets no answer because the server is down.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> page(c.get(), 0) != null);
        // Only the cached program's tab is built.
        assertEquals(" 纪录", tabs(c.get()));
        // The server restarts on the port taken from Config.SERVER, so the app's existing URLs
        // reach it again.
        server = StubServer.start(new URL(Config.SERVER).getPort());
        // recreate() builds a new activity instance; from here on c.get() returns that instance.
        c.recreate();
        // The wait covers three things: the four server programs replacing the cached tab, page 0
        // existing, and page 0 holding its first ten videos.
        waitFor(() -> tabs(c.get()).equals(" 推荐 美食 旅行 纪录") && page(c.get(), 0) != null
                && videos(page(c.get(), 0)).getCount() == 10);
        assertEquals("城市夜景延时摄影", title(page(c.get(), 0), 0));
        // Closed before the second page's answer comes.
        reachEnd(page(c.get(), 0), 1);
        // The activity is destroyed while the page 2 request is still outstanding.
        c.pause().stop().destroy();
        // No assertion follows: the half-second wait only lets the late answer arrive after
        // destroy, so the test fails only if handling that answer throws.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aSecondStartShowsTheCachedPageBeforeTheServerAnswers() throws Exception {
        // The first start fills the cache with the program list and page 0.
        start();
        // With the server gone, anything the next activity shows can only come from the cache.
        server.stop();
        // Setting the field to null tells TestBase to start a new server.
        server = null; // TestBase restarts it
        // main() does not wait, so the cached page is already in the grid when setup() returns.
        var page = page(main(), 0);
        assertEquals(10, videos(page).getCount());
        assertEquals("城市夜景延时摄影", title(page, 0));
        // The banner header is restored from the cache as well.
        assertEquals("春日旅行专题", text(page.findViewById(R.id.rl_info_bar), R.id.tv_title));
    }

    @Test
    public void searchBarAndNavButtonsOpenTheirScreens() {
        MainActivity main = main();
        // ids and screens are parallel arrays: the click on ids[i] is expected to start
        // screens[i].
        int[] ids = { R.id.ll_search, R.id.rl_my_download, R.id.rl_play_record, R.id.rl_scan, R.id.rl_my_collection,
                R.id.rl_cool_subject };
        Class<?>[] screens = { SearchActivity.class, MyDownloadActivity.class, PlayRecordActivity.class,
                ScanActivity.class, MyCollectionActivity.class, CoolSubjectActivity.class };
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void guideShowsOnFirstStartClosesFromLayerZeroAndStaysClosed() {
        // The guide overlay is visible on a first start.
        ViewGroup guide = (ViewGroup) main().findViewById(R.id.rl_guide);
        assertEquals(VISIBLE, guide.getVisibility());
        // Clicking child 1 does not close the guide: the next check finds layer 0 still visible.
        guide.getChildAt(1).performClick();
        assertEquals(VISIBLE, guide.getChildAt(0).getVisibility());
        // Only a click on child 0 hides the whole guide.
        guide.getChildAt(0).performClick();
        assertEquals(GONE, guide.getVisibility());
        // A new activity starts with the guide hidden, so the closed state persists beyond the
        // activity instance.
        guide = (ViewGroup) main().findViewById(R.id.rl_guide);
        assertEquals(GONE, guide.getVisibility());
    }

    @Test
    public void backShowsTheTipAndASecondBackWithinTwoSecondsFinishes() throws Exception {
        MainActivity main = main();
        // The first back press only shows the tip.
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_back_tip), ShadowToast.getTextOfLatestToast());
        // This sleeps 2.1 s of real time, past the two-second window, because the window is
        // measured against the clock and not the looper.
        Thread.sleep(2100);
        main.onBackPressed(); // too late: the tip again
        // Two toasts: one per back press outside the window.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes right after the previous one, inside two seconds, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void gridItemOpensItsVideoAndKvBannersOpenByType() throws Exception {
        MainActivity main = start();
        // The grid child views include the header row, so child indexes differ from adapter
        // positions.
        GridView grid = page(main, 0).getRefreshableView();
        View cell = grid.getChildAt(3); // after the header and its placeholder
        assertEquals("山间清晨的薄雾", text(cell, R.id.tv_title));
        // getPositionForView gives the cell's position in the wrapped adapter, which is what the
        // item click listener receives.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        // That cell holds video 102, so the player opens with that id.
        assertOpened(main, VideoPlayActivity.class, "videoId", 102);
        // The banner pager sits in the grid's header and is found through the grid.
        ViewPager kv = (ViewPager) grid.findViewById(R.id.vp_image);
        // Banner pages are tagged with their index. Banner 0 is a subject, so it opens the subject
        // screen with id 1 and the subject's title.
        kv.findViewWithTag(0).performClick();
        assertEquals("春日旅行专题", assertOpened(main, VideoSubjectActivity.class, "subjectId", 1).getStringExtra("title"));
        // Banner 1 is a video, so it opens the player with video 105.
        kv.findViewWithTag(1).performClick();
        assertOpened(main, VideoPlayActivity.class, "videoId", 105);
    }

    /**
     * Takes the next intent this activity started, then checks its target class and one int extra.
     * The -1 default makes a missing extra fail, and the intent is returned for further checks.
     */
    private static Intent assertOpened(MainActivity main, Class<?> screen, String key, int id) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra(key, -1));
        return intent;
    }

    /**
     * Builds a new MainActivity and waits until the first program's grid holds its first page of
     * ten.
     */
    private static MainActivity start() throws Exception {
        MainActivity main = main();
        waitFor(() -> page(main, 0) != null && videos(page(main, 0)).getCount() == 10);
        return main;
    }

    /**
     * Each call builds and sets up a new activity. Test state such as the closed guide is
     * therefore seen across instances only through what the app stores.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the tab strip from the indicator's first child. Each tab is a TextView and gets a
     * leading space, so four tabs give " A B C D".
     */
    static String tabs(MainActivity main) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        String titles = "";
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles += " " + ((TextView) tabs.getChildAt(i)).getText();
        }
        return titles;
    }

    /** The grid of a VideoListFragment, the pager's page at this position. */
    static PullToRefreshHeaderFooterGridView page(MainActivity main, int position) {
        // The fragment is looked up by the tag the pager's fragment adapter gives it:
        // "android:switcher:", then the pager id, then the position.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // Returns null until the fragment exists and has created its view; the waitFor conditions
        // test for this before using the grid.
        return f == null || f.getView() == null ? null
                : (PullToRefreshHeaderFooterGridView) f.getView().findViewById(R.id.hfgv_content);
    }

    static ListAdapter videos(PullToRefreshHeaderFooterGridView page) {
        // Unwraps the header/footer adapter so that counts and indexes refer to videos only.
        return ((WrapperListAdapter) page.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    static View item(PullToRefreshHeaderFooterGridView page, int i) {
        // Passing a null convertView makes the adapter build a new row for data index i, whether
        // or not that row is on screen.
        return videos(page).getView(i, null, page);
    }

    static String title(PullToRefreshHeaderFooterGridView page, int i) {
        return text(item(page, i), R.id.tv_title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Drags up until the last row shows: the grid asks for more when the finger lets go. */
    private static void scrollToEnd(PullToRefreshHeaderFooterGridView page) {
        // The count is read once, so rows appended by a load during the drags do not move the
        // target.
        GridView grid = page.getRefreshableView();
        // Drags until the last visible position reaches count - 2; for a count of 12 that means
        // position 10 or beyond.
        for (int count = grid.getCount(); grid.getLastVisiblePosition() < count - 2;) {
            // Each drag moves the finger up 230 px, from y 240 to 10.
            drag(page, 240, 10);
        }
    }

    /** The grid is put at its last row and comes to rest there, as many times as given, in one go. */
    private static void reachEnd(PullToRefreshHeaderFooterGridView page, int times) {
        // Works through the listener directly, without touch events; the page's grid view doubles
        // as the OnScrollListener.
        GridView grid = page.getRefreshableView();
        // Jumps to the last position, then idles the looper so the layout reflects the jump before
        // the listener runs.
        grid.setSelection(grid.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < times; i++) {
            ((AbsListView.OnScrollListener) page).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    /** A slow drag, let go after a pause: no fling. */
    private static void drag(View v, int y, int y2) {
        // The DOWN event is at time 0 and x 100; only y changes during the drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 20 ms apart, interpolated with integer division; from 240 toward 10,
            // the first step lands at 240 + (-230 * 1) / 20 = 229.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, 100, y + (y2 - y) * i / 20, 0));
        }
        // A last move at the same y at 1500 ms stands still for over a second before the UP, so
        // the release carries no velocity.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_MOVE, 100, y2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 100, y2, 0));
        // Runs the work the gesture posted, such as the release handler and its layout, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
