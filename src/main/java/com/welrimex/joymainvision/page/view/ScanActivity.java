/*
 * Embeds the Unity player's view in this screen, sets up a two-step guide overlay and sends a view
 * statistic once on creation. The guide and its container swap visibility: tapping the guide shows
 * the container, and back (key or button) reverses that before the screen is left.
 */
package com.welrimex.joymainvision.page.view;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.UnityPlayerNativeActivity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.LinkedHashMap;

/**
 * 扫一扫
 */
public class ScanActivity extends UnityPlayerNativeActivity implements View.OnClickListener {

	private static final String TAG = "ScanActivity";
	
	private RelativeLayout rlBack;
	private RelativeLayout rlGuide;
	private RelativeLayout rlGuideContainer;
	private RelativeLayout rlUnityContainer;
	private View vUnity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		
		init();
		setGuide();
		statisticView();
	}
	
	private void init() {
		DD.d(TAG, "init()");
		
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlUnityContainer = (RelativeLayout) findViewById(R.id.rl_unity_container);
		// mUnityPlayer comes from the superclass. Its view is added after setContentView so that
		// the container already exists.
		vUnity = mUnityPlayer.getView();
		rlUnityContainer.addView(vUnity);
		
		rlBack.setOnClickListener(this);
	}
	
	private void setGuide() {
		DD.d(TAG, "setGuide()");
		
		rlGuide = (RelativeLayout) findViewById(R.id.rl_guide);
		rlGuideContainer = (RelativeLayout) findViewById(R.id.rl_guide_container);
		rlGuideContainer.setOnClickListener(this);
		rlGuide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				rlGuideContainer.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void statisticView() {
		DD.d(TAG, "statisticView()");
		
		// LinkedHashMap keeps the parameters in insertion order. The id is fixed at 0 and no
		// callback is passed, so the response is not handled here.
		LinkedHashMap <String, Object> param = new LinkedHashMap<String, Object>();
		param.put("platform", "android");
		param.put("action", "view");
		param.put("type", "ar");
		param.put("id", 0);
		HttpUtil.get(Config.PATH_STATISTIC, param, null);
	}
	
	private void onBack() {
		DD.d(TAG, "onBack()");
		
		// While the guide container is shown, back returns to the guide step instead of leaving.
		if (rlGuideContainer.getVisibility() == View.VISIBLE) {
			rlGuideContainer.setVisibility(View.GONE);
			rlGuide.setVisibility(View.VISIBLE);
		} else {
			BaseActivity.sFinishActivity(ScanActivity.this);
		}
	}
	
	@Override
	public void onBackPressed() {
		DD.d(TAG, "onBackPressed()");
		onBack();
	}
	
	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");
		switch (v.getId()) {
		case R.id.rl_back:
			onBack();
			break;
			
		}
	}
}
