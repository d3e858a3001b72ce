/*
 * Checks the share board of the video page and the H5 page, and that the WeChat callback activity
 * is declared and starts. Each share goes through the share helper: it taps a page's share button,
 * then a row on the popup board that appears. The test then reads the ShareAction the page left in
 * ShareAction.lastShared and checks its platform, title, text, link and picture.
 */
package com.welrimex.joymainvision.page.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.PopupWindow;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;
import com.welrimex.joymainvision.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShareTest extends TestBase {

    /**
     * Base of the links the video page shares; the query adds the video id and a type that follows
     * the page's currentDefinition.
     */
    private static final String SHARE_URL = "http://v.share-host.example/v3/share/video.php";

    /** Taps the share button, then the board's row; returns the board. */
    private static PopupWindow share(Activity activity, int shareButton, int row) {
        // Cleared first, so a value left by an earlier share cannot pass the next checks. The
        // cancel row's assertNull depends on this.
        ShareAction.lastShared = null;
        activity.findViewById(shareButton).performClick();
        // The board is whatever popup the share tap showed last; Robolectric keeps track of it on
        // the application's shadow.
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        board.getContentView().findViewById(row).performClick();
        // The board closes after any row is tapped, the cancel row included.
        assertFalse(board.isShowing());
        return board;
    }

    @Test
    public void videoPageSharesItsCardToWechatFriendAndMoments() throws Exception {
        // open returns only once the server's detail fills the title, so the card below is built
        // from loaded data.
        VideoPlayActivity activity = VideoPlayActivityTest.open(101, "城市夜景延时摄影").get();
        String picture = server.getBaseUrl() + "pic/video/101.png";

        share(activity, R.id.ll_share, R.id.ll_wechat_friend);
        ShareAction sent = ShareAction.lastShared;
        assertEquals(SHARE_MEDIA.WEIXIN, sent.getPlatform());
        assertEquals("城市夜景延时摄影", sent.getTitle());
        // The text is the title followed by the episode-length sentence; for video 101 that is
        // about 10 minutes.
        assertEquals("城市夜景延时摄影，本集时长约10分钟。", sent.getText());
        assertEquals(SHARE_URL + "?id=101&type=3", sent.getTargetUrl());
        assertEquals(picture, sent.getMediaUrl());

        // The link names the definition being played.
        activity.currentDefinition = 1;
        share(activity, R.id.ll_share, R.id.ll_wechat_circle);
        sent = ShareAction.lastShared;
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, sent.getPlatform());
        assertEquals("城市夜景延时摄影", sent.getTitle());
        assertEquals(SHARE_URL + "?id=101&type=1", sent.getTargetUrl());
        assertEquals(picture, sent.getMediaUrl());

        // Cancel closes the board without building any share.
        share(activity, R.id.ll_share, R.id.rl_cancel);
        assertNull(ShareAction.lastShared);
    }

    @Test
    public void h5PageSharesItsTitleUrlAndPicture() throws Exception {
        String url = server.getBaseUrl() + "h5/1.html";
        String picture = server.getBaseUrl() + "pic/h5/1.png";
        // The H5 page takes everything it shares from these extras and loads nothing for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoolH5DetailActivity.class)
                .putExtra("h5SubjectId", 1).putExtra("title", "旅行地图：一起去远方")
                .putExtra("url", url).putExtra("picture", picture);
        CoolH5DetailActivity activity = Robolectric.buildActivity(CoolH5DetailActivity.class, intent).setup().get();

        share(activity, R.id.rl_share, R.id.ll_wechat_friend);
        ShareAction sent = ShareAction.lastShared;
        assertEquals(SHARE_MEDIA.WEIXIN, sent.getPlatform());
        assertEquals("旅行地图：一起去远方", sent.getTitle());
        // The H5 page has no separate text, so its title is used as the text.
        assertEquals("旅行地图：一起去远方", sent.getText());
        assertEquals(url, sent.getTargetUrl());
        assertEquals(picture, sent.getMediaUrl());
    }

    @Test
    public void wechatCallbackActivityIsDeclaredAndStarts() throws Exception {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        // getActivityInfo throws NameNotFoundException if the activity is not declared in the
        // manifest; exported must be true.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().setComponent(name).putExtra("_wxapi_command_type", 2)).setup().get();
        assertNotNull(activity);
        // Given a command-type extra, the activity finishes as soon as it is set up.
        assertTrue(activity.isFinishing());
    }
}
