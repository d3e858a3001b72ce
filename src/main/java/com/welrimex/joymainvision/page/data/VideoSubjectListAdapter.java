package com.welrimex.joymainvision.page.data;

import android.view.LayoutInflater;

import com.welrimex.joymainvision.R;

import java.util.ArrayList;

/**
 * Grid of a video subject's videos (picture and title), alternating left and right items.
 */
public class VideoSubjectListAdapter extends PictureTitleListAdapter<VideoSubjectEntity> {

	public VideoSubjectListAdapter(LayoutInflater inflater, ArrayList<VideoSubjectEntity> list) {
		super(inflater, list, R.layout.item_left_video_subject_list, R.layout.item_right_video_subject_list);
	}

	@Override
	String getPicture(VideoSubjectEntity entity) {
		return entity.getPicture();
	}

	@Override
	String getTitle(VideoSubjectEntity entity) {
		return entity.getTitle();
	}
}
