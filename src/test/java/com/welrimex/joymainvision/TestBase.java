package com.welrimex.joymainvision;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Runs each test against the stub server on Config's default address, with clean storage and
 * singletons, and waits for the HTTP and image callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    protected static StubServer server;

    @Before
    public void setUpServer() throws Exception {
        if (server == null) {
            server = StubServer.start(new URL(Config.SERVER).getPort());
        }
        server.resetStats();
        DBHelper.dbHelper = null;
        deleteTree(new File(Config.JSON_CACHE_PATH).getParentFile());
    }

    @After
    public void tearDownImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    /** Lets the main looper run until the condition holds, for at most 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            Thread.sleep(10);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
