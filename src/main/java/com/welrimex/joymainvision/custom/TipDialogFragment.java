/*
 * One-button notice: onCreateView removes the dialog title and window background and wires the OK
 * button to onClick, which dismisses the dialog. There is no callback, so closing it reports
 * nothing to the caller.
 */
package com.welrimex.joymainvision.custom;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.welrimex.joymainvision.R;

/**
 * 提示对话框：提示用户先选择视频，点击确定关闭
 */
public class TipDialogFragment extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View view = inflater.inflate(R.layout.frag_tip, null);
		view.findViewById(R.id.tv_ok).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ok:
			dismiss();
			break;
		}
	}
}
