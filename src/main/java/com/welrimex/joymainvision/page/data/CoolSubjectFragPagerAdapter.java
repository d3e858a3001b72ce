package com.welrimex.joymainvision.page.data;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the cool subject screen: the fragments in the order the caller added them.
 */
public class CoolSubjectFragPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;


	public CoolSubjectFragPagerAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
