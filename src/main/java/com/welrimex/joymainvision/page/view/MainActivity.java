/*
 * Builds the home screen: a search bar, a row of shortcuts to other screens, a tabbed pager with
 * one video list page per program, a guide overlay and a double-press back exit. On creation it
 * first forwards any push extras to a detail screen, then wires the views, shows the program list
 * cached from an earlier reply, and requests a fresh list from the server, which is parsed, shown
 * and written back to the cache. The adapter is built on the same list passed to
 * programsEntity.setList, and parseNewProgramData refills programsEntity's list in place before
 * notifyNewProgramData asks the adapter and the tab indicator to refresh.
 */
package com.welrimex.joymainvision.page.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.BaseApplication;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.custom.viewpagerindicator.IconPagerAdapter;
import com.welrimex.joymainvision.custom.viewpagerindicator.TabPageIndicator;
import com.welrimex.joymainvision.page.data.ProgramEntity;
import com.welrimex.joymainvision.page.data.ProgramsEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;
import com.welrimex.joymainvision.util.PrefUtil;
import com.welrimex.joymainvision.util.TT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 首页
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements OnClickListener {
	private static final String TAG = "MainActivity";

	private static final int INDICATOR = R.drawable.tab_indicator;
	private LinearLayout llSearch;
	private RelativeLayout rlMyDownload;
	private RelativeLayout rlPlayRecord;
	private RelativeLayout rlScan;
	private RelativeLayout rlMyCollection;
	private RelativeLayout rlCoolSubject;
	private TabPageIndicator indicator;
	private ViewPager vpContent;
	private FragmentPagerAdapter adapter;

	private ProgramsEntity programsEntity;

	private final ArrayList<String> listProgram = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Push extras are handled here on first launch (not again when the activity is recreated),
		// and in onNewIntent when the activity is already running.
		if (savedInstanceState == null) {
			dispatchPushMessage(getIntent());
		}

		// init must come before loadData, because loadData parses into the programsEntity created
		// in initViewPagerIndicator and then refreshes the adapter and indicator made there.
		init();
		loadData();
		setGuide();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DD.d(TAG, "onNewIntent()");

		// getIntent() is not replaced here, so the new push is read only from this parameter.
		dispatchPushMessage(intent);

		super.onNewIntent(intent);
	}

	private void dispatchPushMessage(Intent i) {
		DD.d(TAG, "dispatchPushMessage()");

		// Missing extras default to -1; a type of -1 means the intent carries no push, and nothing
		// is started.
		int type = i.getIntExtra("type", -1);
		int targetId = i.getIntExtra("target_id", -1);
		String picture = i.getStringExtra("picture");
		String title = i.getStringExtra("title");
		String url = i.getStringExtra("url");

		if (type == -1) {
			return;
		}

		Intent intent = new Intent();
		// Types 1 to 4 choose the target screen and its extras; for example, type 2 with target_id
		// 15 opens VideoSubjectActivity with subjectId 15. Any other type returns without starting
		// anything.
		if (type == 1) {
			intent.setClass(this, VideoPlayActivity.class);
			intent.putExtra("videoId", targetId);
		} else if (type == 2) {
			intent.setClass(this, VideoSubjectActivity.class);
			intent.putExtra("subjectId", targetId);
		} else if (type == 3) {
			intent.setClass(this, CoolH5DetailActivity.class);
			intent.putExtra("h5SubjectId", targetId);
			intent.putExtra("picture", picture);
			intent.putExtra("title", title);
			intent.putExtra("url", url);
		} else if (type == 4) {
			intent.setClass(this, CoolPosterDetailActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("postSubjectId", targetId);
		} else {
			return;
		}

		BaseActivity.sGotoActivity(this, intent);
	}

	private void init() {
		DD.d(TAG, "init()");

		getScreenSize();
		initSearchBar();
		initNavBar();
		initViewPagerIndicator();
	}

	private void getScreenSize() {
		DD.d(TAG, "getScreenSize()");

		WindowManager wm = getWindowManager();
		// Fills BaseApplication.screenSize in place with the display size in pixels, for other
		// code to read.
		wm.getDefaultDisplay().getSize(BaseApplication.screenSize);
	}

	private void initSearchBar() {
		DD.d(TAG, "initSearchBar()");

		llSearch = (LinearLayout) findViewById(R.id.ll_search);

		llSearch.setOnClickListener(this);
	}

	private void initNavBar() {
		DD.d(TAG, "initNavBar()");

		rlMyDownload = (RelativeLayout) findViewById(R.id.rl_my_download);
		rlPlayRecord = (RelativeLayout) findViewById(R.id.rl_play_record);
		rlScan = (RelativeLayout) findViewById(R.id.rl_scan);
		rlMyCollection = (RelativeLayout) findViewById(R.id.rl_my_collection);
		rlCoolSubject = (RelativeLayout) findViewById(R.id.rl_cool_subject);

		rlMyDownload.setOnClickListener(this);
		rlPlayRecord.setOnClickListener(this);
		rlScan.setOnClickListener(this);
		rlMyCollection.setOnClickListener(this);
		rlCoolSubject.setOnClickListener(this);
	}

	private void initViewPagerIndicator() {
		DD.d(TAG, "initViewPagerIndicator()");

		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		vpContent = (ViewPager) findViewById(R.id.pager);

		// Starts empty, so the pager has zero pages until cached or server data arrive.
		ArrayList<ProgramEntity> list = new ArrayList<ProgramEntity>();
		programsEntity = new ProgramsEntity();
		programsEntity.setList(list);
		adapter = new MyAdapter(getSupportFragmentManager(), list);

		vpContent.setAdapter(adapter);
		indicator.setViewPager(vpContent);
	}

	private void loadData() {
		DD.d(TAG, "loadData()");

		loadProgramsList();
	}

	private void loadProgramsList() {
		DD.d(TAG, "loadProgramsList()");

		// Cached data, if any, is shown at once, and the server request follows in every case, so
		// the pages can refresh twice.
		if (loadProgramsListFromLocal()) {
			notifyNewProgramData();
		}
		loadProgramsListFromServer();
	}

	public boolean loadProgramsListFromLocal() {
		DD.d(TAG, "loadProgramsListFromLocal()");

		String path = Config.PATH_PROGRAMS_LIST;
		// The store key is built from the path with no parameters, the same key that onSuccess
		// writes under, so the cache holds the last server reply.
		String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH,
				DataCacheUtil.getStoreKey(path, null));

		if (TextUtils.isEmpty(sResult)) {
			return false;
		}

		parseNewProgramData(sResult);

		return true;
	}

	private void loadProgramsListFromServer() {
		DD.d(TAG, "loadProgramsListFromServer()");

		final String path = Config.PATH_PROGRAMS_LIST;

		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		// Sends the datetime held by the programsEntity field.
		param.put("datetime", programsEntity.getDatetime());

		HttpUtil.get(path, param, new EncSpecAsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String data, Throwable throwable) {
				DD.d(TAG, "onFailure()");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String data) {
				DD.d(TAG, "onSuccess()");

				// Parsing still runs after the screen is destroyed, updating only this instance's
				// lists.
				parseNewProgramData(data);
				// A screen already destroyed (closed or turned) keeps its pages; it only caches.
				if (!isActivityDestroyed) {
					notifyNewProgramData();
				}

				// The raw reply is cached only after it has been parsed, and it is what
				// loadProgramsListFromLocal parses on the next creation.
				DataCacheUtil.putStringData(Config.JSON_CACHE_PATH,
						DataCacheUtil.getStoreKey(path, null), data);
			}
		});
	}

	private void parseNewProgramData(String data) {
		DD.d(TAG, "parseNewProgramData()");

		// The local variable holds the freshly parsed reply, while this.programsEntity keeps its
		// own list object, which is cleared and refilled here rather than replaced.
		ProgramsEntity programsEntity = JSON.parseObject(data,
				ProgramsEntity.class);

		List<ProgramEntity> listProgramEntity = this.programsEntity.getList();
		listProgramEntity.clear();
		listProgramEntity.addAll(programsEntity.getList());
		// Orders programs by ProgramEntity's own compareTo, so the tab order follows that ordering
		// and not the order of the reply.
		Collections.sort(listProgramEntity);

		ArrayList<String> listLatestProgram = new ArrayList<String>();
		int size = listProgramEntity.size();
		for (int i = 0; i < size; ++i) {
			listLatestProgram.add(listProgramEntity.get(i).getTitle());
		}
		// listProgram ends up holding the program titles in the same sorted order.
		listProgram.clear();
		listProgram.addAll(listLatestProgram);
	}

	private void notifyNewProgramData() {
		DD.d(TAG, "notifyNewProgramData()");

		// The adapter's refresh makes the ViewPager re-check each page through getItemPosition,
		// and the indicator is asked to refresh its tabs, which take their text from getPageTitle.
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	private void setGuide() {
		DD.d(TAG, "setGuide()");

		boolean hasMainNavGuided = PrefUtil
				.getBooleanValue("pref_main_nav");
		boolean hasScanGuided = PrefUtil.getBooleanValue("pref_scan");

		final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_guide);
		// The guide shows unless both pref_main_nav and pref_scan are stored as true.
		if (hasMainNavGuided && hasScanGuided) {
			rlContainer.setVisibility(View.GONE);
		} else {
			rlContainer.setVisibility(View.VISIBLE);
			final ArrayList<View> listGuide = new ArrayList<View>();

			int count = rlContainer.getChildCount();
			// Child 0 closes the guide and stores both flags; child 1 hides itself and makes child
			// 0 visible; any other child just hides itself.
			for (int i = 0; i < count; ++i) {
				View view = rlContainer.getChildAt(i);
				view.setTag(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);

						int position = (Integer) v.getTag();
						if (position == 0) {
							rlContainer.setVisibility(View.GONE);
							PrefUtil.setBooleanValue("pref_main_nav",
									true);
							PrefUtil.setBooleanValue("pref_scan", true);
						} else if (position == 1) {
							rlContainer.getChildAt(0).setVisibility(
									View.VISIBLE);
						}
					}
				});
				listGuide.add(rlContainer.getChildAt(i));
			}
		}
	}

	/**
	 * Time in milliseconds of the back press that last showed the exit tip. It starts at 0, so the
	 * first press always shows the tip.
	 */
	private long lastBackPressedTime;

	/**
	 * Set in onDestroy and read by the server callback, which may arrive after the screen is gone.
	 */
	private boolean isActivityDestroyed;

	@Override
	protected void onDestroy() {
		DD.d(TAG, "onDestroy()");
		isActivityDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DD.d(TAG, "onBackPressed()");

		long currentTime = System.currentTimeMillis();
		// Exits only when two presses fall within 2000 ms. A press at 10000 stores that time and
		// shows the tip; a press at 11500 (1500 later) exits, while one at 12500 would show the
		// tip again and restart the window.
		if ((currentTime - lastBackPressedTime) > 2000L) {
			lastBackPressedTime = currentTime;
			TT.show(this, getString(R.string.main_back_tip));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		DD.d(TAG, "onClick()");

		switch (v.getId()) {
		case R.id.ll_search:
			BaseActivity.sGotoActivity(this, SearchActivity.class);
			break;
		case R.id.rl_my_download:
			BaseActivity.sGotoActivity(this, MyDownloadActivity.class);
			break;
		case R.id.rl_play_record:
			BaseActivity.sGotoActivity(this, PlayRecordActivity.class);
			break;
		case R.id.rl_scan:
			BaseActivity.sGotoActivity(this, ScanActivity.class);
			break;
		case R.id.rl_my_collection:
			BaseActivity.sGotoActivity(this, MyCollectionActivity.class);
			break;
		case R.id.rl_cool_subject:
			BaseActivity.sGotoActivity(this, CoolSubjectActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Pager adapter with one VideoListFragment per program; each tab is titled with its program's
	 * title, and every tab gets the same indicator drawable.
	 */
	class MyAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		private ArrayList<ProgramEntity> list;
		private FragmentManager fm;

		public MyAdapter(FragmentManager fm, ArrayList<ProgramEntity> list) {
			super(fm);
			this.fm = fm;
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return VideoListFragment.newInstance(list.get(position).getId());
		}

		@Override
		public int getItemPosition(Object object) {
			// A page stays while its program is still at the position its tag ends with; otherwise
			// it is put back through instantiateItem.
			Fragment fragment = (Fragment) object;
			// FragmentPagerAdapter's page tag ends in the page's position, so a tag ending ":3"
			// yields 3. That page is kept only if position 3 still exists and holds the same
			// programId.
			int position = Integer.parseInt(fragment.getTag().substring(fragment.getTag().lastIndexOf(':') + 1));
			return position < list.size() && list.get(position).getId() == fragment.getArguments().getInt("programId")
					? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Fragments are found again by their position's tag. One kept there for another program
			// goes first, so getItem makes the page for the program now at this position.
			Fragment fragment = fm.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
			// The fragment is removed and the removal executed at once, so super.instantiateItem
			// no longer finds it by tag and calls getItem for the program now at this position.
			// commitAllowingStateLoss lets this run even after state has been saved.
			if (fragment != null && fragment.getArguments().getInt("programId") != list.get(position).getId()) {
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
				fm.executePendingTransactions();
			}
			return super.instantiateItem(container, position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the list; for example, position 5 with 4 programs
			// reads program 1.
			return list.get(position % getCount()).getTitle();
		}

		@Override
		public int getIconResId(int index) {
			return INDICATOR;
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

}
