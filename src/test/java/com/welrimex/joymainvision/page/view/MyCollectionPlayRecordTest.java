package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My collection and Play record: two near-twin screens driven by one helper. */
public class MyCollectionPlayRecordTest extends TestBase {

    private static DBHelper db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds videos 1..n through the app's insert. The rows share one second (times have one-second
     * resolution and ties come back in c_id order, oldest first), so each row's time is then moved
     * c_id seconds on, as if added one second apart.
     */
    private static void addRows(String table, Consumer<VideoDetailEntity> add, int n) {
        for (int i = 1; i <= n; i++) {
            VideoDetailEntity e = new VideoDetailEntity();
            e.setVideoId(i);
            e.setTitle("视频" + i);
            add.accept(e);
        }
        db().getWritableDatabase().execSQL(
                "update " + table + " set c_create_time = datetime(c_create_time, c_id || ' seconds')");
    }

    /** Runs the main looper, including the next frames' layout passes. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.lv_content)).getRefreshableView();
    }

    /** Rows shown, in order, between the pull-to-refresh header (position 0) and footer. */
    private static List<VideoDetailEntity> rows(Activity a) {
        ListView lv = list(a);
        List<VideoDetailEntity> rows = new ArrayList<>();
        for (int i = 1; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            rows.add((VideoDetailEntity) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    private static List<Integer> ids(Activity a, boolean checkedOnly) {
        List<Integer> ids = new ArrayList<>();
        for (VideoDetailEntity e : rows(a)) {
            if (!checkedOnly || e.isChecked) {
                ids.add(e.getVideoId());
            }
        }
        return ids;
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> ids = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            ids.add(i);
        }
        return ids;
    }

    /** Scrolls to the last row and lets the scroll settle, as a fling to the bottom does. */
    private static void reachEnd(Activity a) {
        ListView lv = list(a);
        lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
        idle();
        ((PullToRefreshListView) a.findViewById(R.id.lv_content))
                .onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    private static void tapRow(Activity a, int row) {
        ListView lv = list(a);
        lv.setSelection(row + 1);
        idle();
        lv.performItemClick(lv.getChildAt(row + 1 - lv.getFirstVisiblePosition()), row + 1, row + 1);
        idle();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_check_all)).getText().toString();
    }

    /** Edit mode as shown: the bottom bar and the visible rows' check marks. */
    private static boolean editShown(Activity a) {
        boolean bar = a.findViewById(R.id.ll_bottom_container).getVisibility() == View.VISIBLE;
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View check = lv.getChildAt(i).findViewById(R.id.iv_check);
            if (check != null) {
                assertEquals(bar, check.getVisibility() == View.VISIBLE);
                assertEquals(!bar, lv.getChildAt(i).findViewById(R.id.v_placeholder).getVisibility() == View.VISIBLE);
            }
        }
        assertEquals(bar, a.findViewById(R.id.rl_edit_list).getVisibility() != View.VISIBLE);
        return bar;
    }

    private static void listsOpensEditsAndGuides(Class<? extends Activity> screen, String table, Consumer<VideoDetailEntity> add,
            IntUnaryOperator queryById) {
        addRows(table, add, 12);
        Activity a = Robolectric.buildActivity(screen).setup().get();
        View guide = a.findViewById(R.id.rl_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());

        // ten rows, newest first; reaching the end adds the other two
        assertEquals(range(12, 3), ids(a, false));
        reachEnd(a);
        assertEquals(range(12, 1), ids(a, false));

        // a row opens its video
        tapRow(a, 2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("videoId", -1));

        // edit mode: a row tap checks it and opens nothing
        assertFalse(editShown(a));
        tap(a, R.id.rl_edit_list);
        assertTrue(editShown(a));
        tapRow(a, 0);
        tapRow(a, 11);
        assertEquals(Arrays.asList(12, 1), ids(a, true));
        assertNull(shadowOf(a).getNextStartedActivity());
        tap(a, R.id.ll_check_all);
        assertEquals(range(12, 1), ids(a, true));
        assertEquals("取消全选", label(a));
        tapRow(a, 0);
        assertEquals("全选", label(a));
        tapRow(a, 0);
        assertEquals("取消全选", label(a));
        tap(a, R.id.ll_check_all);
        assertTrue(ids(a, true).isEmpty());
        assertEquals("全选", label(a));
        tap(a, R.id.ll_delete);
        assertTrue(editShown(a));

        // delete removes the checked rows from the list and the table, back to normal mode
        tapRow(a, 0);
        tapRow(a, 2);
        tap(a, R.id.ll_delete);
        assertEquals(Arrays.asList(11, 9, 8, 7, 6, 5, 4, 3, 2, 1), ids(a, false));
        assertEquals(-1, queryById.applyAsInt(12));
        assertEquals(-1, queryById.applyAsInt(10));
        assertEquals(11, queryById.applyAsInt(11));
        assertFalse(editShown(a));

        // back in edit mode only leaves edit mode
        tap(a, R.id.rl_edit_list);
        a.onBackPressed();
        idle();
        assertFalse(editShown(a));
        assertFalse(a.isFinishing());

        // the guide stays until child 0 is tapped, and not on the next start
        ((ViewGroup) guide).getChildAt(0).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Activity again = Robolectric.buildActivity(screen).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rl_guide).getVisibility());
    }

    @Test
    public void myCollectionListsOpensEditsAndGuides() {
        listsOpensEditsAndGuides(MyCollectionActivity.class, DBHelper.TABLE_NAME_COLLECTION, e -> db().addCollection(e),
                id -> db().queryCollectionByVideoId(id));
    }

    @Test
    public void playRecordListsOpensEditsAndGuides() {
        listsOpensEditsAndGuides(PlayRecordActivity.class, DBHelper.TABLE_NAME_PLAY_RECORD, e -> db().addPlayRecord(e),
                id -> db().queryPlayRecordByVideoId(id));
    }

    /**
     * Paging in edit mode: a next page under "all checked" arrives checked, and reaching the end
     * again reloads the partial last page once, each row keeping its own mark (matched by video id).
     */
    @Test
    public void pagingKeepsCheckMarksOnBothScreens() {
        addRows(DBHelper.TABLE_NAME_COLLECTION, e -> db().addCollection(e), 12);
        addRows(DBHelper.TABLE_NAME_PLAY_RECORD, e -> db().addPlayRecord(e), 12);
        for (Class<? extends Activity> screen : Arrays.asList(MyCollectionActivity.class, PlayRecordActivity.class)) {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            tap(a, R.id.rl_edit_list);
            tap(a, R.id.ll_check_all);
            reachEnd(a);
            assertEquals(range(12, 1), ids(a, true));
            assertEquals("取消全选", label(a));
            tapRow(a, 11);
            reachEnd(a);
            assertEquals(range(12, 1), ids(a, false));
            assertEquals(range(12, 2), ids(a, true));
        }
    }

    /** My collection reloads on each start, so a video un-collected on the video page is gone on return. */
    @Test
    public void myCollectionReloadsWhenShownAgain() {
        addRows(DBHelper.TABLE_NAME_COLLECTION, e -> db().addCollection(e), 3);
        ActivityController<MyCollectionActivity> c = Robolectric.buildActivity(MyCollectionActivity.class).setup();
        tapRow(c.get(), 0);
        db().deleteCollection(3);
        c.pause().stop().restart().start().resume();
        idle();
        assertEquals(Arrays.asList(2, 1), ids(c.get(), false));
    }
}
