/*
 * These tests drive SearchActivity and SearchResultActivity against the stub server. search()
 * types a keyword and sends the IME search action; results arrive in a pull-to-refresh grid ten at
 * a time. scrollToEnd calls the grid's scroll callbacks directly to request the next page.
 * scrollToEndAgain registers an adapter observer first, so it can tell when the repeated request
 * for a partial last page has landed. Search history is checked twice: once on screen, where
 * tips() measures and lays out the list by hand, and once in the t_search_history table read
 * through the app's DBHelper database.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.page.data.SearchResultEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SearchActivity with its history, and SearchResultActivity. */
public class SearchTest extends TestBase {

    private static SearchActivity start() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static void search(Activity a, String keyword) {
        EditText input = (EditText) a.findViewById(R.id.et_input);
        input.setText(keyword);
        // Only the search action starts a search; the second test shows that IME_ACTION_DONE does
        // not.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static GridView grid(Activity a) {
        return ((PullToRefreshGridView) a.findViewById(R.id.gv_content)).getRefreshableView();
    }

    private static void waitCount(final GridView g, final int n) throws Exception {
        // The wait holds until the grid adapter's count is exactly n.
        waitFor(() -> g.getAdapter().getCount() == n);
    }

    /** Scrolls the grid to its last item and lets it settle, as a fling to the end does. */
    private static void scrollToEnd(Activity a) {
        PullToRefreshGridView ptr = (PullToRefreshGridView) a.findViewById(R.id.gv_content);
        int n = ptr.getRefreshableView().getAdapter().getCount();
        // Reports all n items as visible (first 0, n visible, n total), so the last item counts as
        // seen. The idle callback then starts the load.
        ptr.onScroll(ptr.getRefreshableView(), 0, n, n);
        ptr.onScrollStateChanged(ptr.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** At the end again, the partial last page is asked for once more: waits until it is in. */
    private static void scrollToEndAgain(Activity a) throws Exception {
        // The counter is a one-element array so the anonymous observer can increment it.
        final int[] changes = {0};
        // The observer is registered before the scroll, so only changes caused by this request are
        // counted.
        grid(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        scrollToEnd(a);
        // Returns after the first data change; the caller then checks that the count did not grow.
        waitFor(() -> changes[0] > 0);
    }

    private static Intent click(Activity a, int position) {
        // No view is passed, and the position doubles as the row id; the screen's listener only
        // needs the position.
        grid(a).performItemClick(null, position, position);
        // Returns null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The shown history rows, laid out below the clear header. */
    private static List<String> tips(ListView lv) {
        // The list is given an exact 480x800 size and laid out by hand, so its rows exist as
        // children without a window. Only rows that fit in 800 px are returned.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        List<String> out = new ArrayList<String>();
        // Starts at child 1 because child 0 is the clear header.
        for (int i = 1; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        return out;
    }

    private static SQLiteDatabase db() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static List<String> table() {
        List<String> out = new ArrayList<String>();
        // Ordered by c_id, so the result is insertion order and does not depend on the time
        // columns.
        Cursor c = db().rawQuery("select c_search_content from t_search_history order by c_id", null);
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    @Test
    public void searchSavesKeywordOnceNewestFirstAndPagesResults() throws Exception {
        SearchActivity a = start();
        final GridView g = grid(a);
        search(a, "旅行");
        // Starting a search hides the history list.
        assertEquals(View.GONE, a.findViewById(R.id.lv_content).getVisibility());
        // Results come in pages of ten; the second page brings 7 more, so 17 in all.
        waitCount(g, 10);
        scrollToEnd(a);
        waitCount(g, 17);
        // Reaching the end again asks for the partial page once more; its rows replace themselves
        // and the count stays at 17.
        scrollToEndAgain(a);
        assertEquals(17, g.getAdapter().getCount());
        // Index 16 is the last result.
        assertEquals("海岸线旅行海报", ((TextView) g.getAdapter().getView(16, null, g).findViewById(R.id.tv_title)).getText());

        // Every saved keyword is pushed back to 2000, so any keyword saved after this is newer.
        db().execSQL("update t_search_history set c_create_time = '2000-01-01 00:00:00'");
        search(a, "咖啡");
        waitCount(g, 1);
        search(a, "旅行");
        waitCount(g, 10);
        // The repeated keyword still has a single row, and it keeps its place in c_id order ahead
        // of the newer keyword.
        assertEquals(Arrays.asList("旅行", "咖啡"), table());
        // The list shows the newer keyword first; the re-searched keyword was not moved ahead of
        // it.
        assertEquals(Arrays.asList("咖啡", "旅行"), tips((ListView) a.findViewById(R.id.lv_content)));

        // A new SearchActivity reads the same order from the table.
        assertEquals(Arrays.asList("咖啡", "旅行"), tips((ListView) start().findViewById(R.id.lv_content)));
    }

    @Test
    public void noMatchShowsSorryToastAndEmptyKeywordDoesNothing() throws Exception {
        SearchActivity a = start();
        // An empty keyword starts nothing.
        search(a, "");
        EditText input = (EditText) a.findViewById(R.id.et_input);
        input.setText("旅行");
        // The DONE action starts no search: the history list stays visible and nothing is saved.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.lv_content).getVisibility());
        assertTrue(table().isEmpty());

        search(a, "不存在的词");
        // The toast appears only after the server's empty answer, so it is waited for.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The keyword itself is placed inside the message.
        assertEquals("非常抱歉，你搜索的“不存在的词“视频不存在，请重新搜索", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        // The grid stays empty after a search with no match.
        assertEquals(0, grid(a).getAdapter().getCount());
    }

    @Test
    public void eachResultTypeOpensItsScreenWithExtras() throws Exception {
        SearchActivity a = start();
        search(a, "旅行");
        waitCount(grid(a), 10);
        // The wait for 17 results gives positions beyond ten; the positions below pick one result
        // of each type.
        scrollToEnd(a);
        waitCount(grid(a), 17);

        // A video opens the player with its videoId.
        Intent v = click(a, 1);
        assertEquals(VideoPlayActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(202, v.getIntExtra("videoId", 0));
        // A subject opens the subject screen with its id and title.
        Intent s = click(a, 12);
        assertEquals(VideoSubjectActivity.class.getName(), s.getComponent().getClassName());
        assertEquals(1, s.getIntExtra("subjectId", 0));
        assertEquals("春日旅行专题", s.getStringExtra("title"));
        // An H5 result gets its id and title, plus url and picture built from Config.SERVER and
        // the result's relative paths.
        Intent h = click(a, 14);
        assertEquals(CoolH5DetailActivity.class.getName(), h.getComponent().getClassName());
        assertEquals(6, h.getIntExtra("h5SubjectId", 0));
        assertEquals("旅行箱里装什么", h.getStringExtra("title"));
        assertEquals(Config.SERVER + "h5/6.html", h.getStringExtra("url"));
        assertEquals(Config.SERVER + "pic/h5/6.png", h.getStringExtra("picture"));
        // A poster result opens the poster screen with its id and title.
        Intent p = click(a, 16);
        assertEquals(CoolPosterDetailActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(7, p.getIntExtra("postSubjectId", 0));
        assertEquals("海岸线旅行海报", p.getStringExtra("title"));
    }

    @Test
    public void historyRowFillsInputDeleteRemovesItAndClearEmptiesAll() throws Exception {
        String[] words = {"一", "二", "三"};
        for (int i = 0; i < words.length; i++) {
            // The null lets c_id be assigned; the two time columns get seconds 0, 1 and 2, so the
            // words are saved one second apart in the order given.
            db().execSQL("insert into t_search_history values (null, ?, ?, ?)",
                    new Object[]{"2020-01-01 00:00:0" + i, "2020-01-01 00:00:0" + i, words[i]});
        }
        SearchActivity a = start();
        ListView lv = (ListView) a.findViewById(R.id.lv_content);
        // The newest entry is shown first.
        assertEquals(Arrays.asList("三", "二", "一"), tips(lv));

        // Child 2 is the second history row, since child 0 is the header.
        lv.performItemClick(lv.getChildAt(2), 2, 0);
        EditText input = (EditText) a.findViewById(R.id.et_input);
        assertEquals("二", input.getText().toString());
        // The cursor is placed after the filled-in text, which is one character long.
        assertEquals(1, input.getSelectionStart());
        // Picking a row leaves the history list open.
        assertEquals(View.VISIBLE, lv.getVisibility());
        lv.performItemClick(lv.getChildAt(0), 0, 0); // the clear header row outside its button
        assertEquals("二", input.getText().toString());

        // Each row's own delete button removes that keyword from both the list and the table.
        lv.getChildAt(2).findViewById(R.id.rl_del).performClick();
        assertEquals(Arrays.asList("三", "一"), tips(lv));
        // The table, in c_id order, keeps the remaining two words.
        assertEquals(Arrays.asList("一", "三"), table());

        // The header's clear button empties both the list and the table.
        lv.getChildAt(0).findViewById(R.id.rl_clear).performClick();
        assertEquals(Arrays.asList(), tips(lv));
        assertTrue(table().isEmpty());
    }

    @Test
    public void lastItemSeenAgainWhilePageIsPendingAddsThatPageOnce() throws Exception {
        // The same keyword runs through both screens: the result screen reads it from the
        // searchContent extra, and the search screen reads it from its input.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("searchContent", "：");
        SearchActivity s = start();
        search(s, "：");
        // The result screen goes first, then the search screen; each runs the same sequence.
        for (Activity a : new Activity[]{Robolectric.buildActivity(SearchResultActivity.class, in).setup().get(), s}) {
            waitCount(grid(a), 10);
            scrollToEnd(a);
            scrollToEnd(a); // seen again while page 2 is pending
            // Twenty, not thirty: the repeated end-reach while page 2 was pending did not add page
            // 2 twice.
            waitCount(grid(a), 20);
            scrollToEnd(a);
            waitCount(grid(a), 30);
            scrollToEndAgain(a);
            // Thirty distinct titles among thirty rows show that no page was added twice.
            Set<String> titles = new HashSet<String>();
            for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
                titles.add(((SearchResultEntity) grid(a).getAdapter().getItem(i)).getTitle());
            }
            assertEquals(30, titles.size());
            assertEquals(30, grid(a).getAdapter().getCount());
        }
    }

    @Test
    public void resultScreenShowsKeywordResultsPagedAndOpensVideoButNothingWithoutKeyword() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("searchContent", "旅行");
        SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class, in).setup().get();
        // The keyword from the extra is also placed in the screen's search box.
        assertEquals("旅行", ((EditText) a.findViewById(R.id.et_search_content)).getText().toString());
        waitCount(grid(a), 10);
        scrollToEnd(a);
        waitCount(grid(a), 17);
        // The partial page gets its repeat request; the count check below confirms it replaced its
        // own rows.
        scrollToEndAgain(a); // the partial page replaces itself: no row repeats
        assertEquals(17, grid(a).getAdapter().getCount());
        // Position 3 holds video 204.
        Intent v = click(a, 3);
        assertEquals(VideoPlayActivity.class.getName(), v.getComponent().getClassName());
        assertEquals(204, v.getIntExtra("videoId", 0));

        // Without a searchContent extra the screen has nothing to search for.
        SearchResultActivity empty = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        // Runs any work setup posted, so a request that was going to start would have started by
        // now.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A null adapter shows that no result page was requested.
        assertNull(grid(empty).getAdapter());
        assertEquals("", ((EditText) empty.findViewById(R.id.et_search_content)).getText().toString());
    }
}
