/*
 * Supplies the base list adapter with each poster subject's picture and title. The same layout is
 * passed for even and odd rows, so every row shares one layout and any recycled row passes the
 * base's layout check and is reused.
 */
package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * List of poster subjects: each row shows the subject's picture and title.
 */
public class CoolPosterListAdapter extends PictureTitleListAdapter<CoolPosterEntity> {

	public CoolPosterListAdapter(LayoutInflater inflater, ArrayList<CoolPosterEntity> list) {
		super(inflater, list, R.layout.item_cool_poster_subject, R.layout.item_cool_poster_subject);
	}

	@Override
	String getPicture(CoolPosterEntity entity) {
		return entity.getPicture();
	}

	@Override
	String getTitle(CoolPosterEntity entity) {
		return entity.getTitle();
	}
}
