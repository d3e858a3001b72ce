package com.welrimex.joymainvision.custom;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welrimex.joymainvision.R;

public class MessageNotificationDialogFragment extends DialogFragment implements View.OnClickListener{

	private Callback callback;
	private View view, vClose;
	private TextView tvLater, tvOpen;
	
	public MessageNotificationDialogFragment() {
		
	}
	
	/**
	 * The callback is held only in this field. A fragment created through the no-argument
	 * constructor, as the framework recreates it after a rotation, takes its activity as the
	 * callback when the activity is one; otherwise it has none and its buttons just dismiss.
	 */
	public MessageNotificationDialogFragment(Callback callback){
		this.callback = callback;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (callback == null && activity instanceof Callback) {
			callback = (Callback) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		view  = inflater.inflate(R.layout.frag_message_notification, null);
		init();
		return view;
	}
	
	private void init(){
		vClose = view.findViewById(R.id.v_close);
		tvLater = (TextView) view.findViewById(R.id.tv_later);
		tvOpen = (TextView) view.findViewById(R.id.tv_open);
		vClose.setOnClickListener(this);
		tvLater.setOnClickListener(this);
		tvOpen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing dismisses without notifying the callback, unlike Later and Open.
		case R.id.v_close:
			dismiss();
			break;
		case R.id.tv_later:
			dismiss();
			if (callback != null) {
				callback.onLater();
			}
			break;
		case R.id.tv_open:
			// Dismiss comes before the callback in both branches, so the callback runs with the
			// dialog already closing.
			dismiss();
			if (callback != null) {
				callback.onOpen();
			}
			break;
		}
	}
	
	public interface Callback {
		void onLater();
		void onOpen();
	}
}
