/*
 * Shows a title-less dialog on a transparent background where the user types a name for a new play
 * library, and hands the trimmed name to the hosting activity. onAttach takes the activity as the
 * callback, onCreateView inflates the layout and init wires the two buttons. ok passes a non-blank
 * name on only after clearing the field and dismissing the dialog.
 */
package com.welrimex.joymainvision.custom;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.util.DD;

/**
 * create new play library dialog fragment
 * 
 * 
 */

public class CreatePlayLibraryDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = "CreatePlayLibraryDialogFragment";
	private Callback callback;
	private EditText etPlayLibraryName;
	private TextView tvCancel, tvOk;
	private View view;
	@Override
	public void onAttach(Activity activity) {
		DD.d(TAG, "onAttach()");
		super.onAttach(activity);
		// The hosting activity must implement Callback; any other activity makes this cast throw
		// when the fragment attaches.
		callback = (Callback) activity;
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature has to be requested here, before the returned view is set as the
		// dialog window's content.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		view  = inflater.inflate(R.layout.frag_create_play_library, null);
		init();
		return view;
	}
	private void init(){
		etPlayLibraryName = (EditText) view.findViewById(R.id.et_play_library_name);
		tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		tvOk = (TextView) view.findViewById(R.id.tv_ok);
		tvCancel.setOnClickListener(this);
		tvOk.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			dismiss();
			break;
		case R.id.tv_ok:
			ok();
			break;
		}
	}
	
	private void ok(){
		String name = etPlayLibraryName.getText().toString().trim();
		// On an empty or blank field or with no callback nothing happens, and the dialog stays open.
		if (!TextUtils.isEmpty(name) && callback != null) {
			// Clearing the field first means a reused instance opens empty, and the callback runs
			// only after dismiss has been called.
			etPlayLibraryName.setText("");
			dismiss();
			callback.onOk(name);
		}
	}

	/**
	 * if user input some information, to return and callback to handle
	 * 
	 * 
	 */
	public interface Callback {
		void onOk(String name);
	}
}
