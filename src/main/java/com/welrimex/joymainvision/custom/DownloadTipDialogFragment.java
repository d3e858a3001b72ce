/*
 * Two-button confirmation shown as a DialogFragment: onCreateView strips the dialog's title and
 * window background and wires both buttons to this fragment. onClick dismisses the dialog and then
 * reports the choice to the callback, if one was given.
 */
package com.welrimex.joymainvision.custom;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welrimex.joymainvision.R;

/**
 * 非Wifi网络提示对话框：确定或取消后关闭，并通知回调
 */
public class DownloadTipDialogFragment extends DialogFragment implements View.OnClickListener {

	private Callback callback;
	private TextView tvCancel, tvOk;

	public DownloadTipDialogFragment() {

	}

	/**
	 * The callback is held only in this field, so a fragment created through the no-argument
	 * constructor has none and its buttons just dismiss.
	 */
	public DownloadTipDialogFragment(Callback callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestWindowFeature must run before the dialog's content is set, which is why it is
		// done here while the view is being created.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the layout's own shape visible instead of
		// the default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View view = inflater.inflate(R.layout.frag_download_tip, null);
		tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		tvOk = (TextView) view.findViewById(R.id.tv_ok);
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each branch dismisses first, so the callback runs only once the dialog is already
		// closing, and a null callback is skipped.
		switch (v.getId()) {
		case R.id.tv_cancel:
			dismiss();
			if (callback != null) {
				callback.onCancel();
			}
			break;
		case R.id.tv_ok:
			dismiss();
			if (callback != null) {
				callback.onOk();
			}
			break;
		}
	}

	public interface Callback {
		void onOk();
		void onCancel();
	}
}
