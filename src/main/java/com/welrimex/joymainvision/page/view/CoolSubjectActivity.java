/*
 * Shows two swipeable pages, an H5 subject page and a poster subject page, with two tab views
 * above them and a guide overlay that is shown until it is dismissed. Tab clicks and swipes both
 * go through switchIndicatorAndPage, which marks the chosen tab as selected and moves the
 * ViewPager, so the tabs and the page stay in step whichever one starts the change. PAGE_H5 and
 * PAGE_POSTER are the flags passed between these methods, and they map to pager positions 0 and 1
 * in the order of the fragment list.
 */
package com.welrimex.joymainvision.page.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.CoolSubjectFragPagerAdapter;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.PrefUtil;

import java.util.ArrayList;

/**
 * 精彩专题Activity
 */
public class CoolSubjectActivity extends FragmentActivity implements OnClickListener
                                                                   ,OnPageChangeListener{
	private static final String TAG="CoolSubject";
	private static final int PAGE_H5=1;
	private static final int PAGE_POSTER=2;
	private RelativeLayout rlBack;
	private RelativeLayout rlH5;
	private RelativeLayout rlH5Mask;
	private RelativeLayout rlPoster;
	private ViewPager vpContent;
	
	/**
	 * Pages in pager order: index 0 is the H5 fragment and index 1 is the poster fragment,
	 * matching the positions used by switchPageToH5, switchPageToPoster and onPageSelected.
	 */
	private ArrayList<Fragment> list=new ArrayList<Fragment>();
	private Fragment fragCoolH5Subject;
	private Fragment fragCoolPosterSubject;
	private CoolSubjectFragPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cool_subject);
		
		init();
		setGuide();
	}

	private void init() {
		DD.d(TAG,"init()");
		
		rlBack=(RelativeLayout)findViewById(R.id.rl_back);
		rlH5=(RelativeLayout)findViewById(R.id.rl_h5);
		rlH5Mask=(RelativeLayout)findViewById(R.id.rl_h5_mask);
		rlPoster=(RelativeLayout)findViewById(R.id.rl_poster);
		vpContent=(ViewPager)findViewById(R.id.vp_content);
		
		rlBack.setOnClickListener(this);
		rlH5.setOnClickListener(this);
		rlH5Mask.setOnClickListener(this);
		rlPoster.setOnClickListener(this);
		
		// set viewpager
		fragCoolH5Subject=new CoolH5SubjectFragment();
		fragCoolPosterSubject=new CoolPosterSubjectFragment();
		list.add(fragCoolH5Subject);
		list.add(fragCoolPosterSubject);
		adapter=new CoolSubjectFragPagerAdapter(getSupportFragmentManager(),list);
		vpContent.setAdapter(adapter);
		vpContent.setOnPageChangeListener(this);
		
		// some default operation
		switchIndicatorAndPage(PAGE_H5);
	}

	private void switchIndicatorAndPage(int pageFlag) {
		DD.d(TAG,"switchIndicatorAndPage(), pageFlag: "+pageFlag);
		
		switchIndicator(pageFlag);
		switchPage(pageFlag);
	}

	private void switchIndicator(int pageFlag) {
		DD.d(TAG,"switchIndicator(), pageFlag: "+pageFlag);
		
		// Flags other than PAGE_H5 and PAGE_POSTER fall through and change nothing.
		switch (pageFlag) {
		case PAGE_H5:
			switchIndicatorToH5();
			break;
		case PAGE_POSTER:
			switchIndicatorToPoster();
			break;
		default:
			break;
		}
	}

	private void switchIndicatorToH5() {
		DD.d(TAG,"switchIndicatorToH5()");
		
		rlH5.setSelected(true);
		rlPoster.setSelected(false);
		
		// The mask is shown, and marked selected, only while the H5 tab is active;
		// switchIndicatorToPoster hides it with GONE.
		rlH5Mask.setSelected(true);
		rlH5Mask.setVisibility(View.VISIBLE);
	}

	private void switchIndicatorToPoster() {
		DD.d(TAG,"switchIndicatorToPoster()");
		
		rlH5.setSelected(false);
		rlPoster.setSelected(true);
		
		rlH5Mask.setVisibility(View.GONE);
	}

	private void switchPage(int pageFlag) {
		DD.d(TAG,"switchPage(), pageFlag: "+pageFlag);
		
		switch (pageFlag) {
		case PAGE_H5:
			switchPageToH5();
			break;
		case PAGE_POSTER:
			switchPageToPoster();
			break;
		default:
			break;
		}
	}

	private void switchPageToH5() {
		DD.d(TAG,"switchPageToH5()");
		
		vpContent.setCurrentItem(0);
	}

	private void switchPageToPoster() {
		DD.d(TAG,"switchPageToPoster()");
		
		vpContent.setCurrentItem(1);
	}

	private void setGuide() {
		DD.d(TAG,"setGuide()");
		
		// The flag is read from stored preferences, so once the click below sets it, the guide
		// stays hidden on later launches.
		boolean hasGuided=PrefUtil.getBooleanValue("pref_cool_subject");
		final RelativeLayout rlContainer=(RelativeLayout)findViewById(R.id.rl_guide);
		if(hasGuided){
			rlContainer.setVisibility(View.GONE);
		}else{
			rlContainer.setVisibility(View.VISIBLE);
			final ArrayList<View> listGuide=new ArrayList<View>();
			
			int count=rlContainer.getChildCount();
			// Each child is tagged with its index, and a click hides only that child, except that
			// clicking child 0 hides the whole guide and stores pref_cool_subject as true. With
			// three children, tapping child 2 and then child 1 leaves child 0 showing until it too
			// is tapped.
			for(int i=0;i<count;++i){
				View view=rlContainer.getChildAt(i);
				view.setTag(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						
						int position=(Integer)v.getTag();
						if(position==0){
							rlContainer.setVisibility(View.GONE);
							PrefUtil.setBooleanValue("pref_cool_subject", true);
							return;
						}
					}
				});
				listGuide.add(rlContainer.getChildAt(i));
			}
		}
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG,"onClick()");
		
		switch (v.getId()) {
		case R.id.rl_back:
			BaseActivity.sFinishActivity(this);
			break;
		case R.id.rl_h5:
			switchIndicatorAndPage(PAGE_H5);
			break;
		case R.id.rl_poster:
			switchIndicatorAndPage(PAGE_POSTER);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		DD.d(TAG,"onBackPressed()");
		
		BaseActivity.sFinishActivity(this);
	}

	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		DD.d(TAG,"onPageSelected(), position: "+position);
		// Runs after a swipe and maps the new position to its flag so that the tabs follow the
		// page; positions other than 0 and 1 are ignored.
		if(position==0){
			switchIndicatorAndPage(PAGE_H5);
		}else if(position==1){
			switchIndicatorAndPage(PAGE_POSTER);
		}
	}

}
