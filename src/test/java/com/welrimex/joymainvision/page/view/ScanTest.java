/*
 * This test checks ScanActivity's screen: the engine container holds exactly one child and it is
 * shown, the guide opens its container, a first back press only closes that container, and the
 * back button then finishes the activity. At the end it waits until the stub server has recorded
 * exactly one "view" stat with the arguments "ar" and "0".
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The AR scan screen on the engine stand-in. */
public class ScanTest extends TestBase {

    @Test
    public void scanShowsEngineViewGuideAndGoesBackInTwoSteps() throws Exception {
        final ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ViewGroup unity = (ViewGroup) a.findViewById(R.id.rl_unity_container);
        assertEquals(1, unity.getChildCount());
        assertTrue(unity.getChildAt(0).isShown());
        View guide = a.findViewById(R.id.rl_guide);
        View container = a.findViewById(R.id.rl_guide_container);
        assertEquals(View.GONE, container.getVisibility());

        guide.performClick();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, guide.getVisibility());

        a.onBackPressed();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.rl_back).performClick();
        assertTrue(a.isFinishing());

        // The count must be exactly 1, so the stat is sent once per visit.
        waitFor(() -> server.statCount("view", "ar", "0") == 1);
    }
}
