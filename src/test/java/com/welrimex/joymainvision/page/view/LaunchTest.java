package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.custom.PullToRefreshHeaderFooterGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends TestBase {

    @Test
    public void welcomeShowsCoverThenMainShowsProgramTabs() throws Exception {
        final ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor(() -> shadowOf(welcome.get()).getNextStartedActivity() != null || welcome.get().isFinishing());
        assertTrue(welcome.get().isFinishing());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 4);
        assertEquals("推荐", pager.getAdapter().getPageTitle(0));
        waitFor(() -> {
            PullToRefreshHeaderFooterGridView grid = (PullToRefreshHeaderFooterGridView) main.findViewById(R.id.hfgv_content);
            return grid != null && ((GridView) grid.getRefreshableView()).getAdapter() != null
                    && ((GridView) grid.getRefreshableView()).getAdapter().getCount() > 2;
        });
    }
}
