package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * List of H5 subjects: each row shows the subject's picture and title.
 */
public class CoolH5ListAdapter extends PictureTitleListAdapter<CoolH5Entity> {

	public CoolH5ListAdapter(LayoutInflater inflater, ArrayList<CoolH5Entity> list) {
		super(inflater, list, R.layout.item_cool_h5_subject, R.layout.item_cool_h5_subject);
	}

	@Override
	String getPicture(CoolH5Entity entity) {
		return entity.getPicture();
	}

	@Override
	String getTitle(CoolH5Entity entity) {
		return entity.getTitle();
	}
}
