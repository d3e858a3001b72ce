/*
 * Shows a control-bar label for the Sina video player that opens a drop-down popup with three
 * quality choices and switches playback to the chosen one. Both constructors call initView, which
 * gets the shared controller, builds the popup and its labels, and closes the popup whenever the
 * controller bar starts hiding. registerListeners then makes a tap on the label toggle the popup.
 * The arrow at the label's right edge points up while the popup is open and down otherwise, and
 * every path that closes the popup resets it. Picking a choice records its index in the hosting
 * VideoPlayActivity, so the context must be that activity.
 */
package com.welrimex.joymainvision.custom.sinavideo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.view.VideoPlayActivity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.sina.sinavideo.sdk.VDVideoViewController;
import com.sina.sinavideo.sdk.VDVideoViewListeners;
import com.sina.sinavideo.sdk.widgets.VDBaseWidget;

public class CustomVDVideoDefinitionView extends TextView implements VDBaseWidget{

	private Context mContext;
	private PopupWindow pw = null;
	private TextView tv240, tv360, tv720;
	private VDVideoViewController controller;
	/**
	 * Records the playing position before switching and seeks back to it afterwards, so the new
	 * quality resumes where the old one stopped; tv_240, tv_360 and tv_720 map to indices 1, 2 and
	 * 3 for both playVideo and currentDefinition.
	 */
	private OnClickListener definitionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomVDVideoDefinitionView.this.pw.dismiss();
			Drawable d = getResources().getDrawable(R.drawable.video_down_triangle);
			// setCompoundDrawables draws nothing without bounds, so the arrow is given a 7 dp
			// square before it is attached.
			d.setBounds(0, 0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 7));
			setCompoundDrawables(null, null, d, null);
			long position = controller.getCurrentPosition();
			switch (v.getId()) {
			case R.id.tv_240:
				controller.playVideo(1);
				setTextColor(v.getId());
				((VideoPlayActivity)mContext).currentDefinition = 1;
				break;
			case R.id.tv_360:
				controller.playVideo(2);
				setTextColor(v.getId());
				((VideoPlayActivity)mContext).currentDefinition = 2;
				break;
			case R.id.tv_720:
				controller.playVideo(3);
				setTextColor(v.getId());
				((VideoPlayActivity)mContext).currentDefinition = 3;
				break;
			}
			controller.seekTo(position);
		}
	};
	
	public CustomVDVideoDefinitionView(Context context) {
		super(context);
		mContext = context;
		initView();
		registerListeners();
	}

	public CustomVDVideoDefinitionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.background });
		// When the layout sets no background, getResourceId returns the -1 default and the stock
		// control background is applied instead.
		if (a != null) {
			int backgroundId = a.getResourceId(0, -1);
			if (backgroundId == -1) {
				setBackgroundResource(R.drawable.play_ctrl_back);
			}

			a.recycle();
		} else {
			setBackgroundResource(R.drawable.play_ctrl_back);
		}
		initView();
		registerListeners();
	}

	@Override
	public void reset() {
	}

	@Override
	public void hide() {
		if(null != pw){
			pw.dismiss();
		}
	}

	/**
	 * 文本框字体颜色
	 * 
	 * @param id
	 */
	@Override
	public void setTextColor(int id) {
		// Overrides TextView's colour setter: the argument is read as a popup label id, all three
		// labels are reset to white and only the matching one turns orange, while an unknown id
		// leaves all of them white.
		tv240.setTextColor(getResources().getColor(R.color.white));
		tv360.setTextColor(getResources().getColor(R.color.white));
		tv720.setTextColor(getResources().getColor(R.color.white));
		switch (id) {
		case R.id.tv_240:
			tv240.setTextColor(getResources().getColor(R.color.orange_1));
			break;
		case R.id.tv_360:
			tv360.setTextColor(getResources().getColor(R.color.orange_1));
			break;
		case R.id.tv_720:
			tv720.setTextColor(getResources().getColor(R.color.orange_1));
			break;
		}
	}

	/**
	 * 初始化清晰度View
	 */
	private void initView() {
		controller = VDVideoViewController.getInstance(getContext());
		// If no controller is available, pw and the labels stay null; the tap handler and hide
		// then do nothing.
		if (controller != null) {
			Drawable d = getResources().getDrawable(R.drawable.video_down_triangle);
			d.setBounds(0, 0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 7));
			setCompoundDrawables(null, null, d, null);
			
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.view_video_definition_popup_window, null);
			pw = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			tv240 = (TextView) view.findViewById(R.id.tv_240);
			tv360 = (TextView) view.findViewById(R.id.tv_360);
			tv720 = (TextView) view.findViewById(R.id.tv_720);
			tv240.setOnClickListener(definitionListener);
			tv360.setOnClickListener(definitionListener);
			tv720.setOnClickListener(definitionListener);
			controller.addOnShowHideControllerListener(new VDVideoViewListeners.OnShowHideControllerListener() {
				
				@Override
				public void showControllerBar(boolean isNeedHideCtrlBar) {
				}
				
				@Override
				public void onPreShow() {
				}
				
				@Override
				public void onPreHide() {
					// The popup is tied to the control bar: it closes as the bar starts hiding,
					// and the arrow is turned back down to match.
					if(CustomVDVideoDefinitionView.this.pw!=null){
						CustomVDVideoDefinitionView.this.pw.dismiss();
						Drawable d = getResources().getDrawable(R.drawable.video_down_triangle);
						d.setBounds(0, 0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 7));
						setCompoundDrawables(null, null, d, null);
					}
				}
				
				@Override
				public void onPostShow() {
				}
				
				@Override
				public void onPostHide() {
				}
				
				@Override
				public void hideControllerBar(long interval) {
				}
				
				@Override
				public void doNotHideControllerBar() {
				}
			});
		}
	}

	/**
	 * 注册监听事件
	 */
	private void registerListeners() {
		setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if (null == pw) {
					return;
				}
				if (pw.isShowing()) {
					pw.dismiss();
					Drawable d = getResources().getDrawable(R.drawable.video_down_triangle);
					d.setBounds(0, 0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 7));
					setCompoundDrawables(null, null, d, null);
				} else {
					Drawable d = getResources().getDrawable(R.drawable.video_up_triangle);
					d.setBounds(0, 0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 7));
					setCompoundDrawables(null, null, d, null);
					// The popup drops down under this label, offset 10 dp lower.
					pw.showAsDropDown(CustomVDVideoDefinitionView.this, 0, CommonUtil.dip2px(getContext(), 10));
				}
			}});
	}

}
