package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.fastjson.JSON;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.page.data.CoverPageEntity;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;

import java.io.File;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** WelcomeActivity shows the server's or the cached cover page and goes on to MainActivity. */
public class LaunchTest extends TestBase {

    private static boolean warm;

    /** A fresh JVM loads (and instruments) view and HTTP classes slowly, past the 3 s timer: load them first. */
    @Before
    public void warmUp() throws Exception {
        if (!warm) {
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.activity_welcome);
            HttpUtil.get(Config.PATH_COVER_PAGE, new LinkedHashMap<String, Object>(), new EncSpecAsyncHttpResponseHandler() {
                @Override public void onSuccess(int s, Header[] h, String r) { warm = true; }
                @Override public void onFailure(int s, Header[] h, String r, Throwable e) { }
            });
            waitFor(() -> warm);
        }
    }

    @Test
    public void serverCoverIsShownAndSavedAndTheCachedOneReadOnLaterLaunches() throws Exception {
        long start = System.currentTimeMillis();
        WelcomeActivity first = launch(false); // on by the 3 s timer
        assertTrue(System.currentTimeMillis() - start >= 3000);
        CoverPageEntity saved = cached();
        String fresh = saved.getPicture();
        File poster = poster(fresh);
        assertTrue(poster.length() > 0);
        assertEquals(180, shown(first).getWidth()); // the server's picture, not the layout's

        // Next launch: the cached datetime is sent, the server has nothing newer, the cached page (renamed to tell
        // it from the server's) is shown and kept.
        String old = Config.SERVER + "pic/cover/old.png";
        assertTrue(poster.renameTo(poster(old)));
        saved.setPicture(old);
        DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, key(), JSON.toJSONString(saved));
        assertEquals(180, shown(launch(false)).getWidth());
        assertEquals(old, cached().getPicture());
        assertFalse(poster.exists());

        // An older cached page gives way to the server's.
        saved.setDatetime(saved.getDatetime() - 1);
        DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, key(), JSON.toJSONString(saved));
        launch(false);
        assertEquals(fresh, cached().getPicture());
        assertTrue(poster.delete());

        // The cached picture gone and nothing newer: on at once, and the cache is dropped.
        start = System.currentTimeMillis();
        launch(false);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertNull(cached());
    }

    @Test
    public void skipOpensMainOnce() throws Exception {
        WelcomeActivity welcome = launch(true);
        long end = System.currentTimeMillis() + 3500; // past the timer
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void backBeforeTheTimerOpensNothing() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.onBackPressed();
        long end = System.currentTimeMillis() + 3500; // past the timer
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** Launches WelcomeActivity (skip tapped at once if asked), checks that it opens MainActivity once. */
    private static WelcomeActivity launch(boolean skip) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        if (skip) {
            welcome.findViewById(R.id.iv_skip).performClick();
        }
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null && welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        return welcome;
    }

    private static Bitmap shown(Activity welcome) {
        return ((BitmapDrawable) welcome.findViewById(R.id.iv_image).getBackground()).getBitmap();
    }

    private static File poster(String url) {
        return new File(Config.POSTER_STORAGE_PATH, DataCacheUtil.md5(url) + ".png");
    }

    private static String key() {
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("devicetype", 2);
        return DataCacheUtil.getStoreKey(Config.PATH_COVER_PAGE, param);
    }

    private static CoverPageEntity cached() {
        return JSON.parseObject(DataCacheUtil.getStringData(Config.JSON_CACHE_PATH, key()), CoverPageEntity.class);
    }
}
