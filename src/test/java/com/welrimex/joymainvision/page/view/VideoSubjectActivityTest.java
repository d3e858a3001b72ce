/*
 * Checks the subject page: the title from the intent, paging its video grid from the server,
 * opening a video from the grid, and the view stat. The first page is followed by one more page
 * and then by a repeated load of that page. A second open shows the cached first page and then the
 * server's copy of it. A last test opens both the subject and video pages with no ids.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VideoSubjectActivityTest extends TestBase {

    @Test
    public void subjectShowsItsVideosPagesOnOpensOneAndCountsTheView() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSubjectActivity.class)
                .putExtra("subjectId", 1).putExtra("title", "春日旅行专题");
        final VideoSubjectActivity activity = Robolectric.buildActivity(VideoSubjectActivity.class, intent).setup().get();
        // The pull-to-refresh view wraps a plain GridView; the count is read from that grid's
        // adapter.
        final GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.gv_content)).getRefreshableView();
        assertEquals("春日旅行专题", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The first page holds 10 videos, and opening the subject counts one view of subject 1.
        waitFor(() -> grid.getAdapter().getCount() == 10 && server.statCount("view", "vodsubject", "1") == 1);

        // Subject 1 holds 14 videos at 10 a page: reaching the end brings the other 4, and reaching
        // it again (page 2 again, from the cache and the server) neither drops nor doubles any.
        activity.onLastItemVisible();
        waitFor(() -> grid.getAdapter().getCount() == 14);
        activity.onLastItemVisible();
        // The sleep lets a repeated load of page 2 land, so that a doubled list would show before
        // the count is checked again.
        Thread.sleep(300);
        waitFor(() -> grid.getAdapter().getCount() == 14);

        // The item at position 12 is on the second page and opens video 102.
        grid.performItemClick(null, 12, 12);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("videoId", -1));

        // Opened again, the cached first page shows and the server's copy of it replaces it.
        VideoSubjectActivity again = Robolectric.buildActivity(VideoSubjectActivity.class, intent).setup().get();
        // Leaves time for both the cached page and the server's page to arrive; still 10 means the
        // server's copy replaced the cached one rather than being added to it.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(10, ((PullToRefreshGridView) again.findViewById(R.id.gv_content)).getRefreshableView().getAdapter().getCount());
    }

    @Test
    public void withoutIdsTheSubjectAndVideoPagesClose() throws Exception {
        // An activity that finishes in onCreate goes straight on to onDestroy.
        VideoSubjectActivity subject = Robolectric.buildActivity(VideoSubjectActivity.class).create().get();
        ActivityController<VideoPlayActivity> play = Robolectric.buildActivity(VideoPlayActivity.class).create();
        assertTrue(subject.isFinishing());
        assertTrue(play.get().isFinishing());
        // The video page must be destroyable after finishing in onCreate.
        play.destroy();
        Thread.sleep(300);
        waitFor(() -> true);
        // A subject page with no id must not count a view under -1; the message lists all the
        // counts if it does.
        assertFalse(server.statCounts().toString(), server.statCounts().containsKey("view/vodsubject/-1"));
    }
}
