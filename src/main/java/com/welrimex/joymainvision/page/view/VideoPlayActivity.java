/*
 * Shows one video's detail page: it loads the video's details, plays them in an embedded player,
 * and lets the user share, bookmark or download that video. onCreate reads the video id and calls
 * init, initData and loadData in that order. Values saved locally (bookmark flag and download
 * progress) appear at once; the server reply then fills in the text and URLs and builds the
 * player's source list. A single VideoDetailEntity is shared by the player, sharing, the bookmark
 * store and the download manager. Download progress arrives through a callback and is passed to
 * the Handler, which redraws the download bar.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.common.DownloadManager;
import com.welrimex.joymainvision.common.DownloadThread;
import com.welrimex.joymainvision.custom.BottomPopupWindow;
import com.welrimex.joymainvision.custom.DownloadTipDialogFragment;
import com.welrimex.joymainvision.custom.MarqueeTextView;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;
import com.welrimex.joymainvision.util.PrefUtil;
import com.welrimex.joymainvision.util.TT;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.sinavideo.sdk.VDVideoView;
import com.sina.sinavideo.sdk.VDVideoViewController;
import com.sina.sinavideo.sdk.VDVideoViewListeners;
import com.sina.sinavideo.sdk.data.VDVideoInfo;
import com.sina.sinavideo.sdk.data.VDVideoListInfo;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.Header;

/**
 * 视频播放页
 */
public class VideoPlayActivity extends FragmentActivity implements View.OnClickListener {
    
    private static final String TAG = "VideoPlayActivity";
    
    /**
     * Message code the download callback posts to handler; handleMessage treats msg.obj as the
     * VideoDetailEntity to redraw.
     */
    private static final int HANDLER_WHAT_PROGRESS = 1;
    
    /**
     * Base of the link sent when sharing; the two share methods append the video id and
     * currentDefinition as query parameters.
     */
    private static final String SHARE_URL = "http://v.share-host.example/v3/share/video.php";
    
    private RelativeLayout rlBack; // 返回
    private MarqueeTextView tvTitle; // 标题
    private TextView tvIntro; // 介绍
    
    /**
     * Lock icon in the full-screen overlay; a tap on vMask shows it, and hideRun hides it again
     * three seconds later.
     */
    public ImageView ivLock;
    public View vMask;
    
    private LinearLayout llShare; // 分享
    private LinearLayout llCollect; // 收藏
    private TextView tvCollect;
    private LinearLayout llDownload; // 下载
    private LinearLayout llDownloadContainer; // 下载栏
    private ProgressBar pbProgress; // 下载进度条
    private TextView tvProgress; // 下载进度
    private TextView tvPauseContinue; // 暂停/继续
    private TextView tvCancel; // 取消
    
    private BottomPopupWindow bpw; // 底部弹出分享点
    
    private PopupWindow pwDefinition; // 清晰度设置弹出窗口
    private TextView tv240;
    private TextView tv360;
    private TextView tv720;
    
    private boolean isCollected = false; // 指示当前是否被收藏
    private boolean isDownloaded = false; // 指示当前视频是否已经下载了
    
    /**
     * Picks which definition view the full-screen download button passes to onDefinitionClick: 1
     * selects tv240, 2 selects tv360, and any other value selects tv720. It is also sent as the
     * "type" parameter of the share link.
     */
    public int currentDefinition = 3; // 默认为高清720p
    
    private VDVideoView vdvvContent; // SINA播放器
    private RelativeLayout rlClickToPlay; // 点击播放
    private ImageView ivPreview; // 预览图
    
    private int videoId; // 视频id
    private VideoDetailEntity videoDetailEntity; // 视频详情bean
    
    /**
     * Stays null until setVDVideoView runs, so onResume uses it to tell whether the player has a
     * source list yet.
     */
    private VDVideoListInfo vdVideoListInfo; // SINA播放器视频源信息
    
    private boolean hasDataLoaded = false; // 指示当前数据是否加载好，此标志主要用于避免进入视频详情页时，数据尚未加载完成，但用户却按下了某个按钮，如收藏、下载、分享等，若此时点击它们，将会出现错误
    
    /**
     * The handler is created as a field of the activity, so it runs handleMessage on the main
     * thread. download's callback uses it to move progress updates onto that thread before any
     * view is touched.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_PROGRESS:
                    updateDownloadBar((VideoDetailEntity) msg.obj);
                    break;
                default:
                    
                    break;
            }
            
            super.handleMessage(msg);
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_video_play);
        
        // -1 is the default for a missing extra; it is checked just below and closes the page.
        videoId = getIntent().getIntExtra("videoId", -1); // 通过Intent获取视频id
        
        /*
         * id不存在，则关闭当前界面
         */
        if (videoId == -1) {
            
            finish();
            
        } else {
            
            // The order matters: init finds the views that initData writes to, and initData
            // creates videoDetailEntity, which loadData's callbacks and the click handlers read.
            init();
            initData();
            loadData();
            initFullScreenView();
            setGuide();
        
        }
        
    }
    
    /**
     * 初始化全屏查看物件
     */
    private void initFullScreenView() {
        
        DD.d(TAG, "initFullScreenView()");
        
        // The full-screen download button reuses the definition menu's logic. It passes the
        // definition view that matches currentDefinition and sets isFullScreenMode, which also
        // shows a "downloading" toast.
        View.OnClickListener listener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                case R.id.ll_full_screen_download: // 全屏播放界面 - 下载
                    
                    onDefinitionClick(currentDefinition == 1 ? tv240 : currentDefinition == 2 ? tv360 : tv720, true);
                    
                    break;
                case R.id.v_mask: // 遮罩
                    
                    ivLock.setVisibility(View.VISIBLE);
                    // Removing the pending hide before posting a new one restarts the three-second
                    // timer. Taps at 0 s and 2 s therefore hide the lock at 5 s, not at 3 s.
                    ivLock.removeCallbacks(hideRun);
                    ivLock.postDelayed(hideRun, 3000);
                    
                    break;
                }
                
            }
            
        };
        
        // The full-screen widgets are looked up under the window's root view rather than through
        // the activity's findViewById.
        View contentView = getContentView();
        
        LinearLayout llFullScreenDownload = (LinearLayout) contentView.findViewById(R.id.ll_full_screen_download);
        ivLock = (ImageView) contentView.findViewById(R.id.iv_lock);
        vMask = contentView.findViewById(R.id.v_mask);
        
        llFullScreenDownload.setOnClickListener(listener);
        vMask.setOnClickListener(listener);
        
    }
    
    /**
     * 获取当前Activity视图
     */
    private View getContentView() {
        
        DD.d(TAG, "getContentView()");
        
        // Returns the first child of the window's decor view; the lookups in initFullScreenView
        // search that subtree.
        return ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
        
    }
    
    private Runnable hideRun = new Runnable() {

        @Override
        public void run() {
            
            ivLock.setVisibility(View.GONE);
            
        }
        
    };
    
    /**
     * 设置操作指南
     */
    private void setGuide() {
        
        DD.d(TAG, "setGuide()");
        
        // The preference is set only when the guide's first child is tapped, so until then the
        // guide appears on every visit.
        boolean hasGuided = PrefUtil.getBooleanValue("pref_share_collection_download");
        
        final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_guide);
        
        if (hasGuided) {
            
            rlContainer.setVisibility(View.GONE);
            
        } else {
            
            rlContainer.setVisibility(View.VISIBLE);
            
            ArrayList<View> listGuide = new ArrayList<View>();
            
            int count = rlContainer.getChildCount();
            
            for (int i = 0; i < count; i++) {
                
                View view = rlContainer.getChildAt(i);
                // Each child's tag is its index. Index 0 means "skip the whole guide"; any other
                // index hides only that child.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        v.setVisibility(View.GONE);
                        
                        int position = (Integer) v.getTag();

                        if (position == 0) { // 只要总视图被点击，则表示已经直接跳过指南
                            
                            rlContainer.setVisibility(View.GONE);
                            
                            PrefUtil.setBooleanValue("pref_share_collection_download", true);
                            
                        }
                        
                    }
                    
                });
                
                listGuide.add(rlContainer.getChildAt(i));
                
            }
            
        }
        
    }
    
    /**
     * 初始化
     */
    private void init() {
        
        DD.d(TAG, "init()");
        
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        tvTitle = (MarqueeTextView) findViewById(R.id.tv_title);
        tvIntro = (TextView) findViewById(R.id.tv_intro);
        
        llShare = (LinearLayout) findViewById(R.id.ll_share);
        llCollect = (LinearLayout) findViewById(R.id.ll_collect);
        tvCollect = (TextView) findViewById(R.id.tv_collect);
        llDownload = (LinearLayout) findViewById(R.id.ll_download);
        
        llDownloadContainer = (LinearLayout) findViewById(R.id.ll_download_container);
        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        tvPauseContinue = (TextView) findViewById(R.id.tv_pause_continue);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        
        rlBack.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llCollect.setOnClickListener(this);
        llDownload.setOnClickListener(this);

        tvPauseContinue.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        
        initDefinitionPopupWindow(); // 初始化清晰度设置弹出窗口
        initShareBoardWindow(); // 初始化底部弹出分享点
        
        initVDVideoView(); // 初始化播放器相关变量
        
    }
    
    /**
     * 初始化清晰度设置弹出窗口
     */
    private void initDefinitionPopupWindow() {
        
        DD.d(TAG, "initDefinitionPopupWindow()");
        
        // The three definition labels live in this popup layout, so tv240, tv360 and tv720 exist
        // only once this method has run.
        View view = LayoutInflater.from(this).inflate(R.layout.view_video_definition_popup_window_2, null);
        
        pwDefinition = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A PopupWindow needs a background drawable for outside touches to dismiss it, so an empty
        // ColorDrawable is set even though nothing is drawn.
        pwDefinition.setBackgroundDrawable(new ColorDrawable()); // 设置背景
        pwDefinition.setOutsideTouchable(true); // 点击外部区域消除
        pwDefinition.setFocusable(true); // 设置焦点
        
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // isFullScreenMode is false here, so a download started from this menu shows no
                // extra toast.
                onDefinitionClick(v, false);
                
                pwDefinition.dismiss();

            }
            
        };

        tv240 = (TextView) view.findViewById(R.id.tv_240);
        tv360 = (TextView) view.findViewById(R.id.tv_360);
        tv720 = (TextView) view.findViewById(R.id.tv_720);
        
        tv240.setOnClickListener(listener);
        tv360.setOnClickListener(listener);
        tv720.setOnClickListener(listener);
        
    }
    
    /**
     * 清晰度弹出窗口 - 各菜单项点击
     * @param isFullScreenMode 指示是否为全屏播放模式
     */
    private void onDefinitionClick(View v, final boolean isFullScreenMode) {
        
        DD.d(TAG, "onDefinitionClick()");

        // Sets the URL the download manager will fetch from the chosen view's id. Any other id
        // falls back to the 360p URL.
        switch (v.getId()) {
        
        case R.id.tv_240: // 流畅240p
            
            videoDetailEntity.downloadDefinition = videoDetailEntity.getVideo240();
            
            break;
        case R.id.tv_360: // 标清360p
            
            videoDetailEntity.downloadDefinition = videoDetailEntity.getVideo360();
            
            break;
        case R.id.tv_720: // 高清720p
            
            videoDetailEntity.downloadDefinition = videoDetailEntity.getVideo720();
            
            break;
        default:
            
            videoDetailEntity.downloadDefinition = videoDetailEntity.getVideo360();
            
            break;
        
        }
        
        // The saved download record decides the next step. A finished download only shows a toast.
        // An unfinished record that already has a definition keeps that definition and overrides
        // the choice above, so a resumed download keeps its first URL.
        VideoDetailEntity entity = DBHelper.getInstance(this).queryDownloadByVideoId(videoId);

        if (entity != null && (entity.fileDownloadState == 4)) { // 如果已下载完毕
            
            TT.show(VideoPlayActivity.this, R.drawable.download_pressed, getString(R.string.video_play_has_downloaded));
        
        } else {
            
            if (entity != null && !TextUtils.isEmpty(entity.downloadDefinition)) {
                
                videoDetailEntity.downloadDefinition = entity.downloadDefinition;
                
            }
            
            // With no network connection nothing happens and no message is shown. On Wi-Fi the
            // download starts at once. On other networks it starts only after the user accepts the
            // dialog.
            if (CommonUtil.hasNetworkConnected(VideoPlayActivity.this)) {
                
                if (CommonUtil.isWifiNetwork(VideoPlayActivity.this)) { // 如果Wifi网络
                    
                    llDownloadContainer.setVisibility(View.VISIBLE);
                    download();
                    
                    if (isFullScreenMode) {
                        
                        TT.show(VideoPlayActivity.this, getString(R.string.video_play_downloading));
                        
                    }
                    
                    // The download count is sent only after download() has been called, so a
                    // cancelled dialog records nothing.
                    statisticDownload();
                    
                } else { // 如果非Wifi网络
                    
                    new DownloadTipDialogFragment(new DownloadTipDialogFragment.Callback() {
                        
                        @Override
                        public void onOk() {
                            
                            llDownloadContainer.setVisibility(View.VISIBLE);
                            download();
                            
                            if (isFullScreenMode) {
                                
                                TT.show(VideoPlayActivity.this, getString(R.string.video_play_downloading));
                                
                            }
                            
                            statisticDownload();
                            
                        }
                        
                        @Override
                        public void onCancel() {
                            
                        }
                        
                    }).show(getSupportFragmentManager(), "");
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * 初始化底部弹出分享点
     */
    private void initShareBoardWindow() {
        
        DD.d(TAG, "initShareBoardWindow()");
        
        View vPopupWindow = getLayoutInflater().inflate(R.layout.view_share_board_window, null); // 绑定布局
        // The share board is anchored to the page's root layout and uses the share-board style for
        // its animation.
        bpw = new BottomPopupWindow(this, findViewById(R.id.rl_parent), vPopupWindow, R.style.style_share_board_window);
        
        View.OnClickListener listener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The cancel row has no case here, so a tap on it only reaches bpw.dismiss below;
                // every tap closes the board.
                switch (v.getId()) {
                case R.id.ll_wechat_friend: // 微信好友
                    
                    shareToWechatFriend();
                    
                    break;
                case R.id.ll_wechat_circle: // 朋友圈
                    
                    shareToWechatCircle();
                    
                    break;
                }
                
                bpw.dismiss();
                
            }
            
        };
        
        vPopupWindow.findViewById(R.id.ll_wechat_friend).setOnClickListener(listener);
        vPopupWindow.findViewById(R.id.ll_wechat_circle).setOnClickListener(listener);
        vPopupWindow.findViewById(R.id.rl_cancel).setOnClickListener(listener);
        
    }
    
    /**
     * 分享到微信好友
     */
    private void shareToWechatFriend() {
        
        DD.d(TAG, "shareToWechatFriend()");
        
        // Example: video id 57 with currentDefinition 3 gives SHARE_URL + "?id=57&type=3".
        String url = SHARE_URL + "?id=" + videoDetailEntity.getVideoId() + "&type=" + currentDefinition;
        UMImage image = new UMImage(this, videoDetailEntity.getPicture());
        // The share callbacks are empty, so a result, cancel or error changes nothing on this
        // page. UMShareAPI needs onActivityResult to be forwarded to it, which is done at the end
        // of the class.
        new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN) // 分享到“微信好友”
        .withTitle(videoDetailEntity.getTitle())
        .withText(videoDetailEntity.getContent())
        .withTargetUrl(url)
        .withMedia(image)
        .setCallback(new UMShareListener() {
            
            @Override
            public void onCancel(SHARE_MEDIA arg0) {
             
            }

            @Override
            public void onError(SHARE_MEDIA arg0, Throwable arg1) {
                
            }

            @Override
            public void onResult(SHARE_MEDIA arg0) {
                
            }
        }).share(); // 分享
        
    }
    
    /**
     * 分享到微信朋友圈
     */
    private void shareToWechatCircle() {
        
        DD.d(TAG, "shareToWechatCircle()");
        
        String url = SHARE_URL + "?id=" + videoDetailEntity.getVideoId() + "&type=" + currentDefinition;
        UMImage image = new UMImage(this, videoDetailEntity.getPicture());
        // Same link and image as the friend share, but a fixed text string is sent in place of the
        // video's description.
        new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE) // 分享到“朋友圈”
        .withTitle(videoDetailEntity.getTitle())
        .withText("！！！这句代码要是不加，分享出去时就会变成仅有一张图片，也不能设置为空字符串；另，这句不会显示")
        .withTargetUrl(url)
        .withMedia(image)
        .setCallback(new UMShareListener() {

            @Override
            public void onCancel(SHARE_MEDIA arg0) {
                
            }

            @Override
            public void onError(SHARE_MEDIA arg0, Throwable arg1) {
                
            }

            @Override
            public void onResult(SHARE_MEDIA arg0) {
                
            }
            
        }).share(); // 分享
        
    }
    
    /**
     * 初始化播放器相关变量
     */
    private void initVDVideoView() {
        
        DD.d(TAG, "initVDVideoView()");
        
        rlClickToPlay = (RelativeLayout) findViewById(R.id.rl_click_to_play); // 点击播放
        ivPreview = (ImageView) findViewById(R.id.iv_preview); // 预览图
        vdvvContent = (VDVideoView) findViewById(R.id.vdvv_content); // SINA播放器
        
        // The player is given its parent view as its container; the player uses that container for
        // its full-screen layout.
        vdvvContent.setVDVideoViewContainer((ViewGroup) vdvvContent.getParent());
        
    }
    
    /**
     * 初始化数据
     */
    private void initData() {
        
        DD.d(TAG, "initData()");
        
        // The entity starts with only the id set. The saved download record or the server reply
        // fills in the rest.
        if (videoDetailEntity == null) {
            
            videoDetailEntity = new VideoDetailEntity();
            videoDetailEntity.setVideoId(videoId);
            
        }
        
        // A positive id from the bookmark table means the video is bookmarked. The flag and the
        // selected state of the button are set together so onCollectClick starts in the right
        // state.
        int id = DBHelper.getInstance(this).queryCollectionByVideoId(videoId);
        
        if (id > 0) { // 已被收藏
            
            isCollected = true;
            llCollect.setSelected(true);
            tvCollect.setText(getString(R.string.video_play_collected));
            
        } else { // 未被收藏
            
            isCollected = false;
            llCollect.setSelected(false);
            tvCollect.setText(getString(R.string.video_play_collect));
            
        }
        
        VideoDetailEntity entity = DBHelper.getInstance(this).queryDownloadByVideoId(videoId); // 查询下载任务是否已存在
        
        // When a download record exists, it replaces the fresh entity entirely, so title, text and
        // progress fields come from local storage before the server replies.
        if (entity != null) { // 如果已存在，则直接使用
            
            videoDetailEntity = entity;
            
        }
        
        if (videoDetailEntity.fileDownloadState == 4) { // 如果已下载完毕
            
            isDownloaded = true;
            llDownload.setSelected(true);
            
        } else { // 未下载
            
            isDownloaded = false;
            llDownload.setSelected(false);
            
        }
        
        tvTitle.setText(videoDetailEntity.getTitle());
        tvIntro.setText("    " + videoDetailEntity.getContent());
        
        /*
         * 若本地记录已存在，使用本地记录作为显示数据源
         */
        VideoDetailEntity localRecord = DBHelper.getInstance(this).queryDownloadByVideoId(videoDetailEntity.getVideoId());
        
        if (localRecord != null) { // 如果数据库中存在相应记录
            
            // A saved download record counts as loaded data, which enables the share, bookmark and
            // download buttons even if the server request later fails.
            hasDataLoaded = true;
        
            videoDetailEntity.fileTotalLength = localRecord.fileTotalLength;
            videoDetailEntity.fileDownloadLength = localRecord.fileDownloadLength;
            videoDetailEntity.fileDownloadState = localRecord.fileDownloadState;
            
            // With state 2 this call restarts download(), so a download that was running resumes
            // its progress display when the page reopens.
            setDownloadStateView();
            
        }
        
    }
    
    /**
     * 加载界面数据
     */
    private void loadData() {
        
        DD.d(TAG, "loadData()");
        
        loadDataFromServer(); // 从网络加载视频详情
        
    }

    /**
     * 从网络加载视频详情
     */
    private void loadDataFromServer() {
        
        DD.d(TAG, "loadDataFromServer()");
        
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("id", videoId);
        
        HttpUtil.get(Config.PATH_VIDEO_DETAIL, param, new EncSpecAsyncHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
                
                DD.d(TAG, "onFailure()");
                
                tvTitle.setText(videoDetailEntity.getTitle());
                tvIntro.setText("    " + videoDetailEntity.getContent());

                VideoDetailEntity localRecord = DBHelper.getInstance(VideoPlayActivity.this).queryDownloadByVideoId(videoDetailEntity.getVideoId());
                
                if (localRecord != null) { // 如果数据库中存在相应记录
                    
                    hasDataLoaded = true;
                
                    videoDetailEntity.fileTotalLength = localRecord.fileTotalLength;
                    videoDetailEntity.fileDownloadLength = localRecord.fileDownloadLength;
                    videoDetailEntity.fileDownloadState = localRecord.fileDownloadState;
                    
                    setDownloadStateView();
                    setVDVideoView();
                    
                }
                
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                
                DD.d(TAG, "onSuccess()");
                
                hasDataLoaded = true;
                
                // hasDataLoaded is set before parsing, so the buttons are enabled even if the
                // reply holds no usable fields.
                parseAndSetData(data);
                
            }
            
        });
        
    }

    /**
     * 解析服务器返回数据，并显示
     */
    private void parseAndSetData(String data) {
        
        DD.d(TAG, "parseAndSetData(), data: " + data);
        
        // Quotes inside the title are escaped first so fastjson can parse replies whose titles
        // contain bare double quotes.
        data = getFilteredString(data);
        
        VideoDetailEntity entity = JSON.parseObject(data, VideoDetailEntity.class);
        
        // Fields are copied one by one onto the existing entity instead of replacing it. This
        // keeps the id and the download fields that initData may have set.
        videoDetailEntity.setTitle(entity.getTitle());
        videoDetailEntity.setPicture(entity.getPicture());
        videoDetailEntity.setVideo240(entity.getVideo240());
        videoDetailEntity.setVideo360(entity.getVideo360());
        videoDetailEntity.setVideo720(entity.getVideo720());
        videoDetailEntity.setContent(entity.getContent());
        videoDetailEntity.setColumn(entity.getColumn());
        
        tvTitle.setText(videoDetailEntity.getTitle());
        tvIntro.setText("    " + videoDetailEntity.getContent());
        
        /*
         * 若本地记录已存在，使用本地记录作为显示数据源
         */
        VideoDetailEntity localRecord = DBHelper.getInstance(this).queryDownloadByVideoId(videoDetailEntity.getVideoId());
    
        // Progress is read from the database again, because a download record saved before this
        // reply arrived is more current than the in-memory copy.
        if (localRecord != null) {
            
            videoDetailEntity.fileTotalLength = localRecord.fileTotalLength;
            videoDetailEntity.fileDownloadLength = localRecord.fileDownloadLength;
            videoDetailEntity.fileDownloadState = localRecord.fileDownloadState;
            
        }
        
        setDownloadStateView();
        setVDVideoView();
        
    }
    
    /**
     * 更新下载状态视图
     */
    private void setDownloadStateView() {
        
        DD.d(TAG, "setDownloadStateView()");
        
        // State 5 and any value not listed leave the download bar as it is.
        switch (videoDetailEntity.fileDownloadState) {
        case 1: // 初始状态
        case 4: // 下载完成
        case 6: // 已删除
            
            llDownloadContainer.setVisibility(View.GONE);
            
            break;
        case 2: // 等待中
            
            llDownloadContainer.setVisibility(View.VISIBLE);
            // A waiting download is handed to the download manager again; this registers this
            // page's callback so progress updates keep arriving here.
            download();
            
            break;
        case 3: // 已暂停
            
            llDownloadContainer.setVisibility(View.VISIBLE);
            // A paused download gets no new call to download(). The bar just shows the stored
            // progress and the "continue" label.
            updateDownloadBar(videoDetailEntity);
            
            break;
        }
        
    }
    
    /**
     * 设置视频播放
     */
    private void setVDVideoView() {
        
        DD.d(TAG, "setVDVideoView()");
        
        vdVideoListInfo = new VDVideoListInfo();
        
        // The source list holds four entries. Index 0 is the entry clickToPlay starts with
        // play(0); the next three are the 240p, 360p and 720p URLs.
        VDVideoInfo defaultVideo = new VDVideoInfo();
        VDVideoInfo video240 = new VDVideoInfo();
        VDVideoInfo video360 = new VDVideoInfo();
        VDVideoInfo video720 = new VDVideoInfo();

        VideoDetailEntity entity = DBHelper.getInstance(this).queryDownloadByVideoId(videoDetailEntity.getVideoId());
        
        // A finished download plays from the local cache file, whose path is derived from the 360p
        // URL. Otherwise the first entry streams the 720p URL.
        if (entity != null && (entity.fileDownloadState == 4)) { // 如果已下载完毕
            
            String localPath = DataCacheUtil.getVideoStorePath(Config.VIDEO_CACHE_PATH, videoDetailEntity.getVideo360());
            
            defaultVideo.mPlayUrl = localPath;
            
        } else {
            
            defaultVideo.mPlayUrl = videoDetailEntity.getVideo720();
            
        }
        
        video240.mPlayUrl = videoDetailEntity.getVideo240();
        video360.mPlayUrl = videoDetailEntity.getVideo360();
        video720.mPlayUrl = videoDetailEntity.getVideo720();
        
        vdVideoListInfo.addVideoInfo(defaultVideo);
        vdVideoListInfo.addVideoInfo(video240);
        vdVideoListInfo.addVideoInfo(video360);
        vdVideoListInfo.addVideoInfo(video720);
        
        vdvvContent.open(this, vdVideoListInfo);
        
        // The preview image and the "tap to play" overlay cover the player until clickToPlay hides
        // them. onResume uses that overlay's visibility to decide whether to stop playback again.
        ImageLoader.getInstance().displayImage(videoDetailEntity.getPicture(), ivPreview, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS); // 设置预览图
        
        rlClickToPlay.setVisibility(View.VISIBLE);
        rlClickToPlay.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                onClickToPlay();
                
            }
            
        });
        
        try {
            
            // Each time the player enters full screen, the full-screen guide is offered;
            // setFullScreenGuide shows it only until it has been dismissed once.
            VDVideoViewController.getInstance(this).addOnFullScreenListener(new VDVideoViewListeners.OnFullScreenListener() {

                @Override
                public void onFullScreen(boolean isFullScreen, boolean isFromHand) {
                    
                    if (isFullScreen) {
                        
                        setFullScreenGuide();
                        
                    }
                    
                }
                
            });
            
        } catch (Exception e) {
            
            e.printStackTrace();
            
        }
        
    }
    
    /**
     * 预览界面 - 点击播放
     */
    private void onClickToPlay() {
        
        DD.d(TAG, "onClickToPlay()");
        
        // Decision order: no data shows a message. A downloaded video plays at once, and so does
        // playback on Wi-Fi. Other connected networks ask first, and with no connection nothing
        // happens.
        if (!hasDataLoaded) { // 如果数据尚未加载

            TT.show(this, getString(R.string.video_play_no_data));
            
        } else {
            
            if (isDownloaded) { // 如果本地已下载
                
                clickToPlay();
                
            } else {
                
                if (CommonUtil.isWifiNetwork(this)) { // Wifi
                    
                    clickToPlay();
                    
                } else { // 非Wifi且网络正常，提示
                    
                    if (CommonUtil.hasNetworkConnected(this)) {
                        
                        new DownloadTipDialogFragment(new DownloadTipDialogFragment.Callback() {

                            @Override
                            public void onOk() {
                                
                                clickToPlay();
                                
                            }

                            @Override
                            public void onCancel() {
                                
                            }
                            
                        }).show(getSupportFragmentManager(), "");
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * 点击播放
     */
    private void clickToPlay() {
        
        DD.d(TAG, "clickToPlay()");
        
        rlClickToPlay.setVisibility(View.GONE);
        // Plays list entry 0, the default source chosen in setVDVideoView.
        vdvvContent.play(0);
        
        // The play record and the play count are sent only when playback is actually started, not
        // when the page merely opens.
        addToPlayRecord(); // 加入播放记录
        statisticView(); // 统计播放
        
    }
    
    /**
     * 设置全屏操作指南
     */
    private void setFullScreenGuide() {
        
        DD.d(TAG, "setFullScreenGuide()");
        
        boolean hasGuided = PrefUtil.getBooleanValue("pref_full_screen");
        
        final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_fullscreen_guide);
        
        if (hasGuided) {
            
            rlContainer.setVisibility(View.GONE);
            
        } else {
            
            // Playback is paused while the guide is shown, so the video does not run on behind it.
            VDVideoViewController.getInstance(this).pause();
            
            rlContainer.setVisibility(View.VISIBLE);
            
            ArrayList<View> listGuide = new ArrayList<View>();
            
            int count = rlContainer.getChildCount();
            
            for (int i = 0; i < count; i++) {
                
                View view = rlContainer.getChildAt(i);
                // As in setGuide, only a tap on child 0 dismisses the whole guide and stores the
                // preference; other children only hide themselves.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        v.setVisibility(View.GONE);
                        
                        int position = (Integer) v.getTag();

                        if (position == 0) { // 只要总视图被点击，则表示已经直接跳过指南
                            
                            rlContainer.setVisibility(View.GONE);
                            
                            PrefUtil.setBooleanValue("pref_full_screen", true);
                            
                        }
                        
                    }
                    
                });
                
                listGuide.add(rlContainer.getChildAt(i));
                
            }
            
        }
        
    }
    
    /**
     * 加入播放记录
     */
    private void addToPlayRecord() {
        
        DD.d(TAG, "addToPlayRecord()");
        
        int queryResult = DBHelper.getInstance(this).queryPlayRecordByVideoId(videoDetailEntity.getVideoId());
        
        // A negative result means no record exists. The record is added only once, so replaying
        // the video does not create duplicates.
        if (queryResult < 0) { // 若不存在指定videoId的播放记录，则新增
            
            DBHelper.getInstance(this).addPlayRecord(videoDetailEntity);
            
        }
        
    }
    
    /**
     * 过滤服务器返回的json字符串，目的是转义title值中含有的双引号
     */
    private String getFilteredString(String data) {
        
        DD.d(TAG, "getFilteredString()");
        
        if (data == null || data.length() == 0) {
            
            return "";
            
        }
        
        StringBuffer sb = new StringBuffer(data);
        
        int idx = 0;
        
        while (true) {
            
            // The search starts at idx + 1, so after each fix it moves past the key just handled
            // and goes on to the next "title" key.
            idx = sb.indexOf("\"title\"", idx + 1); // 搜索出现"title"的位置索引
            
            if (idx == -1) { // 未出现，则完成遍历
                
                break;
                
            }
            
            int idxLeft = 0, idxRight = 0;

            // "\"title\"" is 7 characters long, so the search starts at idx + 8, just after the
            // colon in "title":"; for "title" at index 1 it finds the opening quote at 9.
            idxLeft = sb.indexOf("\"", "\"title\"".length() + idx + 1); // 从"title"后边搜索第一个双引号索引
            idxRight = idxLeft;
            
            int length = sb.length();
            
            boolean success = false;
            
            do {
                
                // A quote closes the value only if the very next character is ',' or '}'. A quote
                // followed by anything else, including whitespace, counts as part of the title.
                // Example: in {"title":"a"b","x":1} the quote at 11 is followed by 'b' and is
                // skipped; the quote at 13 is followed by ',' and ends the value.
                idxRight = sb.indexOf("\"", idxRight + 1); // 寻找下一个双引号
                
                if (idxRight == -1) {
                    
                    // No closing quote found: the inner loop ends without changing the buffer, and
                    // the outer loop looks for the next key.
                    break;
                    
                }
                
                if (idxRight + 1 < length) {
                    
                    char c = sb.charAt(idxRight + 1); // 寻找下一个双引号后的一个字符，若为,或}则成功
                    
                    if (c != 0x20 && c != 0x9 && c != 0xA && c != 0xD) { // 排除空白字符
                        
                        if (c == 0x2C || c == 0x7D) { // , 或 }
                            
                            // The Java literal "$1\\\\\"" is the regex replacement $1\\", which writes
                            // the backslashes before it and then a backslash and a quote for each bare
                            // quote it finds. A quote after an odd run of backslashes is already escaped.
                            String subString = sb.substring(idxLeft + 1, idxRight).replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\"", "$1\\\\\""); // 将中间的双引号加上转义反斜杠
                            // This replaces only the text between the quotes, here a"b, which
                            // becomes a\"b. The buffer grows by one character for each quote
                            // escaped.
                            sb.replace(idxLeft + 1, idxRight, subString);
                            
                            success = true;
                            
                        }
                        
                    }
                    
                }
                
            } while (!success);
            
        }
        
        return sb.toString();
        
    }
    
    /**
     * 处理收藏点击事件
     */
    private void onCollectClick() {
        
        DD.d(TAG, "onCollectClick()");
        
        if (isCollected) { // 若已收藏，取消收藏
            
            setUncollection();
            
        } else { // 若未收藏，则收藏，并添加记录
            
            setCollection();
            
        }
        
    }
    
    /**
     * 设置收藏
     */
    private void setCollection() {
        
        DD.d(TAG, "setCollection()");
        
        // The in-memory flag and the button change before the database write, so the next tap
        // toggles back even before the insert ends.
        isCollected = true;
        llCollect.setSelected(true);
        tvCollect.setText(getString(R.string.video_play_collected));
        
        TT.show(VideoPlayActivity.this, R.drawable.collect_pressed, getString(R.string.video_play_collect_success));
        
        DBHelper.getInstance(this).addCollection(videoDetailEntity);
        
    }
    
    /**
     * 取消收藏
     */
    private void setUncollection() {
        
        DD.d(TAG, "setUncollection()");
        
        isCollected = false;
        llCollect.setSelected(false);
        tvCollect.setText(getString(R.string.video_play_collect));
        
        TT.show(VideoPlayActivity.this, R.drawable.collect_pressed, getString(R.string.video_play_cancel_collect));
        
        // The bookmark is removed by videoId, while it was added with the whole entity.
        DBHelper.getInstance(this).deleteCollection(videoId);
        
    }
    
    /**
     * 弹出下载设置窗口
     */
    private void onDownloadClick() {
        
        DD.d(TAG, "onDownloadClick()");
        
        // The definition menu opens under the download button; its items call onDefinitionClick.
        pwDefinition.showAsDropDown(llDownload, 0, 0);
        
    }
    
    /**
     * 统计播放
     */
    private void statisticView() {
        
        DD.d(TAG, "statisticView()");
        
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        
        param.put("platform", "android");
        param.put("action", "view");
        param.put("type", "vod");
        param.put("id", videoId);
        
        // The null response handler makes this a fire-and-forget request: a failed count has no
        // effect on the page.
        HttpUtil.get(Config.PATH_STATISTIC, param, null);
        
    }
    
    /**
     * 统计下载
     */
    private void statisticDownload() {
        
        DD.d(TAG, "statisticDownload()");
        
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        
        param.put("platform", "android");
        param.put("action", "down");
        param.put("type", "vod");
        param.put("id", videoId);
        
        HttpUtil.get(Config.PATH_STATISTIC, param, null);
        
    }
    
    /**
     * 开始下载
     */
    private void download() {
        
        DD.d(TAG, "download()");
        
        // The progress bar works in percent; updateDownloadProgress converts the byte counts to a
        // value from 0 to 100.
        pbProgress.setMax(100);
        
        DownloadManager.getInstance().download(VideoPlayActivity.this, videoDetailEntity, new DownloadThread.DownloadCallback() {

            @Override
            public void onDownloadCallback(VideoDetailEntity entity) {
                
                DD.d(TAG, "onDownloadCallback()");
                
                // The state and length fields are copied onto the shared entity on the callback's
                // own thread. onPauseContinueClick and setDownloadStateView read these fields,
                // while the views are updated only through the handler.
                VideoPlayActivity.this.videoDetailEntity.fileTotalLength = entity.fileTotalLength;
                VideoPlayActivity.this.videoDetailEntity.fileDownloadLength = entity.fileDownloadLength;
                VideoPlayActivity.this.videoDetailEntity.fileDownloadState = entity.fileDownloadState;
                
                Message msg = handler.obtainMessage();
                msg.what = HANDLER_WHAT_PROGRESS;
                msg.obj = entity;
                handler.sendMessage(msg);
                
            }
            
        });
        
    }
    
    /**
     * 更新下载进度条显示
     */
    private void updateDownloadBar(VideoDetailEntity entity) {

        DD.d(TAG, "updateDownloadBar()");
        
        // Case 2 shows "pause" and case 3 shows "continue". The label names the action a tap will
        // perform, matching onPauseContinueClick.
        switch (entity.fileDownloadState) {
        case 1: // 初始
            
            llDownloadContainer.setVisibility(View.GONE);
            
            break;
        case 2: // 等待中
            
            llDownloadContainer.setVisibility(View.VISIBLE);
            tvPauseContinue.setText(getString(R.string.video_play_download_pause));
            updateDownloadProgress(entity);
            
            break;
        case 3: // 已暂停
            
            llDownloadContainer.setVisibility(View.VISIBLE);
            tvPauseContinue.setText(getString(R.string.video_play_download_continue));
            updateDownloadProgress(entity);
            
            break;
        case 4: // 下载完毕
            
            llDownloadContainer.setVisibility(View.GONE);
            // Marks the download button as done but leaves isDownloaded unchanged, so
            // onClickToPlay still applies its network check until the page is reopened.
            llDownload.setSelected(true);
            
            break;
        case 5:
            
            llDownloadContainer.setVisibility(View.GONE);
            
            break;
        case 6: // 已删除
            
            llDownloadContainer.setVisibility(View.GONE);
            
            break;
        }
        
    }
    
    /**
     * 更新下载进度
     */
    private void updateDownloadProgress(VideoDetailEntity entity) {
        
        DD.d(TAG, "updateDownloadProgress()");
        
        // Both values come from the same length and total, one as the bar's 0 to 100 value and one
        // as display text.
        int progress = CommonUtil.calcDownloadProgressBarValue(entity.fileDownloadLength, entity.fileTotalLength);
        String sProgress = CommonUtil.calcDownloadProgress(entity.fileDownloadLength, entity.fileTotalLength);
        
        pbProgress.setProgress(progress);
        tvProgress.setText(sProgress);
        
    }
    
    /**
     * 处理暂停继续点击
     */
    private void onPauseContinueClick() {
        
        DD.d(TAG, "onPauseContinue()");
        
        // Uses the state last copied in by the download callback. Pausing changes no views here;
        // the label changes only when the next callback reports the new state.
        switch (videoDetailEntity.fileDownloadState) {
        case 2: // 等待中，点击后变为暂停
            
            DownloadManager.getInstance().pause(videoDetailEntity);
            
            break;
        case 3: // 暂停中，点击后继续下载
            
            download();
            
            break;
        case 4: // 已下载
            
            llDownloadContainer.setVisibility(View.GONE);
            
            break;
        }
        
    }
    
    /**
     * 处理取消点击
     */
    private void onCancelClick() {
        
        DD.d(TAG, "onCancelClick()");

        // The record goes too, as My download's delete does, so reopening the page does not resume it.
        DBHelper.getInstance(this).deleteDownload(videoDetailEntity.getVideoId());
        DownloadManager.getInstance().cancel(videoDetailEntity);
        
        llDownloadContainer.setVisibility(View.GONE);
        
    }
    
    @Override
    protected void onResume() {
        
        DD.d(TAG, "onResume()");
        
        super.onResume();

        // Once the player has a source list, playback resumes at the saved entry and position. If
        // the "tap to play" overlay is still showing, the player is stopped again, so returning to
        // a page that was never played does not start playback.
        if (vdVideoListInfo != null) {
            
            int index = vdvvContent.getListInfo().mIndex;
            long position = vdvvContent.getListInfo().getCurrInfo().mVideoPosition;
            vdvvContent.play(index, position);
            
            if (rlClickToPlay.getVisibility() == View.VISIBLE) {
                
                vdvvContent.stop();
                
            }
            
        }
        
    }
    
    @Override
    protected void onPause() {
        
        DD.d(TAG, "onPause()");
        
        // The player is told about pause and stop before the superclass call, so it can release or
        // save playback state while the activity is still in that state.
        vdvvContent.onPause();
        
        super.onPause();
        
    }
    
    @Override
    protected void onStop() {
        
        DD.d(TAG, "onStop()");
        
        vdvvContent.onStop();
        
        super.onStop();

    }
    
    @Override
    protected void onDestroy() {
        
        DD.d(TAG, "onDestroy()");

        // Removes this page's progress callback from the download manager, so the download keeps
        // running but no longer posts to this page's handler.
        DownloadManager.getInstance().unregisterDownloadCallback(videoDetailEntity);
        
        // Null when onCreate closed the page for a missing videoId, because init never ran.
        if (vdvvContent != null) vdvvContent.release(false);
        
        super.onDestroy();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        DD.d(TAG, "onKeyDown()");
        
        // The player handles the key first. Only keys it does not consume, for example back
        // outside full screen, reach the activity.
        if (vdvvContent.onVDKeyDown(keyCode, event)) {
            
            return true;
            
        }
        
        return super.onKeyDown(keyCode, event);
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        DD.d(TAG, "onConfigurationChanged()");
        
        super.onConfigurationChanged(newConfig);
        
        // Rotating to landscape puts the player into full screen, which also triggers the
        // full-screen listener and the guide; portrait leaves full screen. Other orientation
        // values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            
            vdvvContent.setIsFullScreen(true);
            
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            
            vdvvContent.setIsFullScreen(false);
            
        }
        
    }
    
    /**
     * 检查数据是否就绪
     */
    private boolean checkData() {
        
        DD.d(TAG, "checkData()");
        
        // True once a local download record or a server reply has been loaded. The share, bookmark
        // and download buttons check it, because they read fields of videoDetailEntity.
        return hasDataLoaded;
        
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.rl_back: // 返回键
            
            finish();
            
            break;
        case R.id.ll_download: // 下载
            
            if (checkData()) {
                
                onDownloadClick();
            
            } else {
                
                TT.show(VideoPlayActivity.this, R.string.video_play_no_data);
                
            }
            
            break;
        case R.id.ll_share: // 分享
            
            if (checkData()) {
                
                bpw.show();
            
            } else {
                
                TT.show(VideoPlayActivity.this, R.string.video_play_no_data);
                
            }
            
            break;
        case R.id.ll_collect: // 收藏
            
            if (checkData()) {
                
                onCollectClick();
            
            } else {
                
                TT.show(VideoPlayActivity.this, R.string.video_play_no_data);
                
            }
            
            break;
        // The cancel and pause buttons skip the data check; they are reachable only once the
        // download bar is visible, and that requires a loaded entity.
        case R.id.tv_cancel: // 取消
            
            onCancelClick();
            
            break;
        case R.id.tv_pause_continue: // 暂停继续
            
            onPauseContinueClick();
            
            break;
        }
        
    }
    
    @Override
    public void finish() {
        
        super.finish();
        
        // Every exit from this page uses the slide-out animation, including the early finish in
        // onCreate.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Passes the result to the share library so it can complete a share that opened another
        // app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        
    }
    
}
