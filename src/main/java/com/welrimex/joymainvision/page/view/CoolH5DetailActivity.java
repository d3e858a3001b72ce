/*
 * Shows one web page named by the launching intent, with a title bar, a back button and a share
 * button that opens a bottom popup for sharing the page to WeChat through the Umeng share API.
 * onCreate checks the extras, then builds the views and popup, loads the page and sends one
 * view-count request. If picture, title or url is missing, it shows an error and finishes before
 * any of that. The picture, title and url fields are read later by both share methods.
 */
package com.welrimex.joymainvision.page.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.custom.BottomPopupWindow;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.HttpUtil;
import com.welrimex.joymainvision.util.TT;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.LinkedHashMap;

public class CoolH5DetailActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "H5DetailActivity";


	private RelativeLayout rlBack;
	private RelativeLayout rlShare;
	private TextView tvTitle;
	private WebView wvContent;

	private BottomPopupWindow bpw;


	private int h5SubjectId;
	private String picture;
	private String title;
	private String url;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cool_h5_detail);

		Intent intent = this.getIntent();
		// A missing id falls back to -1, which is not checked and is sent as is by statistic.
		h5SubjectId = intent.getIntExtra("h5SubjectId", -1);
		picture = intent.getStringExtra("picture");
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");

		// All three are needed: url for the WebView and for sharing, title for the header and
		// shares, picture for the share thumbnail.
		if(TextUtils.isEmpty(picture) || TextUtils.isEmpty(title) || TextUtils.isEmpty(url)){
			TT.show(this, getString(R.string.param_error));
			this.finish();
			return;
		}

		init();
		loadData(url);
		statistic();
	}

	private void init(){
		DD.d(TAG, "init()");

		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlShare = (RelativeLayout) findViewById(R.id.rl_share);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		wvContent = (WebView) findViewById(R.id.wv_content);

		tvTitle.setText(title);

		rlBack.setOnClickListener(this);
		rlShare.setOnClickListener(this);

		initShareBoardWindow();
	}

	private void initShareBoardWindow(){
		DD.d(TAG, "initShareBoardWindow()");

		View vPopupWindow = getLayoutInflater().inflate(R.layout.view_share_board_window, null);
		// The popup is built once here and anchored to the root layout; onShareClick only shows
		// it.
		bpw = new BottomPopupWindow(this, this.findViewById(R.id.rl_parent), vPopupWindow, R.style.style_share_board_window);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.ll_wechat_friend: // 微信好友
					shareToWechatFriend();
					break;
				case R.id.ll_wechat_circle: // 微信朋友圈
					shareToWechatCircle();
					break;
				}
				// Every button, cancel included, closes the popup after any share has been
				// started.
				bpw.dismiss();
			}
		};

		vPopupWindow.findViewById(R.id.ll_wechat_friend).setOnClickListener(listener);
		vPopupWindow.findViewById(R.id.ll_wechat_circle).setOnClickListener(listener);
		vPopupWindow.findViewById(R.id.rl_cancel).setOnClickListener(listener);
	}

	private void shareToWechatFriend() {
		DD.d(TAG, "shareToWechatFriend()");

		UMImage image = new UMImage(this, picture);

		// The share result callbacks are left empty, so success, failure and cancel all look the
		// same to the user.
		new ShareAction(CoolH5DetailActivity.this)//
				.setPlatform(SHARE_MEDIA.WEIXIN)//
				.withTitle(title)//
				.withText(title)//
				.withTargetUrl(url)//
				.withMedia(image)//
				.setCallback(new UMShareListener() {

					@Override
					public void onResult(SHARE_MEDIA arg0) {
					}

					@Override
					public void onError(SHARE_MEDIA arg0, Throwable arg1) {
					}

					@Override
					public void onCancel(SHARE_MEDIA arg0) {
					}
				}).share();
	}

	private void shareToWechatCircle() {
		DD.d(TAG, "shareToWechatCircle()");

		UMImage image = new UMImage(this, picture);

		// Unlike the friend share, the text here is a fixed string rather than the title; the
		// title and link still go out.
		new ShareAction(CoolH5DetailActivity.this)//
				.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)//
				.withTitle(title)//
				.withText("！！！这句代码要是不加，分享出去时就会变成仅有一张图片，也不能设置为空字符串；另，这句不会显示")//
				.withTargetUrl(url)//
				.withMedia(image)//
				.setCallback(new UMShareListener() {

					@Override
					public void onResult(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SHARE_MEDIA platform, Throwable t) {
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}
				}).share();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadData(String url) {
		DD.d(TAG, "loadData(), url: " + url);

		// Every link tapped in the page is loaded in this same WebView instead of being handed to
		// another app.
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

        wvContent.getSettings().setJavaScriptEnabled(true);

        wvContent.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Wide viewport together with overview mode lets a page laid out for a wider screen start
        // zoomed out to the view width; zoom stays allowed while the on-screen controls are
        // hidden.
        wvContent.getSettings().setUseWideViewPort(true);
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.getSettings().setDisplayZoomControls(false);
        wvContent.getSettings().setAllowFileAccess(true);
        wvContent.getSettings().setBuiltInZoomControls(true);
        wvContent.getSettings().setSupportZoom(true);
        wvContent.getSettings().setLoadWithOverviewMode(true);

        wvContent.loadUrl(url);
	}

	private void onShareClick(){
		DD.d(TAG, "onShareClick()");
		bpw.show();
	}

	private void statistic(){
		DD.d(TAG, "statistic()");

        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("platform", "android");
        param.put("action", "view");
        param.put("type", "h5subject");
        param.put("id", h5SubjectId);
        // No response handler is passed, so nothing here reads the answer or reacts to a failure.
        HttpUtil.get(Config.PATH_STATISTIC, param, null);
	}

	@Override
	protected void onDestroy() {
		DD.d(TAG, "onDestroy()");

        // wvContent is null when onCreate finished early on bad extras, since init never ran.
        if (wvContent != null) {
        	wvContent.destroy();
        }
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");

		// Only back and share are handled; other views with this listener do nothing.
		switch(v.getId()){
			case R.id.rl_back:
				this.finish();
				break;
			case R.id.rl_share:
				onShareClick();
				break;
		}
	}
}
