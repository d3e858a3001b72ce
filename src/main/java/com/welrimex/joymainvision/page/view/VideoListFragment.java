/*
 * Shows one program's videos in a pull-to-refresh grid whose header holds a pager of kv banners, a
 * category and title bar, and a row of indicator dots. The grid adapter and the pager adapter are
 * both built over the list objects inside videoListsEntity. Every load changes those lists in
 * place and then calls notifyNewData to redraw. A page's data comes from two places: a cached JSON
 * string keyed by path, programid and page, shown at once, and a server request whose answer is
 * cached, parsed and shown when it arrives. A pull refresh asks for page 1 and replaces the lists,
 * while reaching the grid's end asks for the next page, with isLoadingMore holding back repeats
 * until a callback arrives.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.custom.HeaderFooterGridView;
import com.welrimex.joymainvision.custom.PullToRefreshHeaderFooterGridView;
import com.welrimex.joymainvision.page.data.KvPagerAdapter;
import com.welrimex.joymainvision.page.data.KvVideoEntity;
import com.welrimex.joymainvision.page.data.VideoEntity;
import com.welrimex.joymainvision.page.data.VideoListAdapter;
import com.welrimex.joymainvision.page.data.VideoListsEntity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 视频中心的视频列表Fragment
 */
public final class VideoListFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "VideoListFragment";

    private View view;

    /**
     * Kept across onCreateView calls on the same instance, and init creates it only when it is
     * null, so a re-created view is refilled from it without a new load.
     */
    private VideoListsEntity videoListsEntity; // 视频列表
    private KvPagerAdapter kvAdapter; // "图片分类"采用的ViewPager适配器
    private VideoListAdapter adapter; // GridView适配器
    /**
     * Read from the "programId" argument in onCreateView and sent as "programid" in both the cache
     * key and the request.
     */
    private int programId;
    /**
     * Set only by loadMoreData and cleared by both server callbacks.
     */
    private boolean isLoadingMore; // a next-page request is on its way, so the end asks for nothing more

    private PullToRefreshHeaderFooterGridView hfgvContent; // GridView容器
    private View vHeader, vFooter; // GridView容器的头部，尾部
    private ViewPager vpImage; // "图片分类"采用的ViewPager
    private RelativeLayout rlInfoBar; // 信息栏
    private LinearLayout llCategory; // 分类布局
    private ImageView ivCategory; // 分类图标
    private TextView tvCategory; // 分类标题
    private TextView tvTitle; // 主标签
    private LinearLayout llIndicator; // 指示器容器布局
    /**
     * Holds one dot per kv entry, in kv order, so a pager position indexes both lists;
     * initKvStatusBar rebuilds it on every redraw.
     */
    private ArrayList<ImageView> listIndicator = new ArrayList<ImageView>(); // 指示器View列表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Bundle.getInt yields 0 when the key is absent, so a fragment built without newInstance
        // asks for program 0.
        programId = getArguments().getInt("programId");
        view = inflater.inflate(R.layout.frag_video_list, null);

        // init keeps an existing videoListsEntity, so the size check below tells a first view,
        // which must load, from a re-created one, which only redraws.
        init();

        // 加载数据
        if (videoListsEntity.getList().size() == 0) {
            loadData();
        } else {
            // Redraws the kept data into the newly inflated views, and hides the info bar when
            // there are no kv banners.
            notifyNewData();
            if (videoListsEntity.getKv().size() == 0) {
                rlInfoBar.setVisibility(View.GONE);
            } else {
                rlInfoBar.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * 初始化
     */
    private void init() {
        DD.d(TAG, "init()");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        hfgvContent = (PullToRefreshHeaderFooterGridView) view.findViewById(R.id.hfgv_content);
        vFooter = inflater.inflate(R.layout.view_video_list_footer, null);
        vHeader = inflater.inflate(R.layout.view_video_list_header, null);
        vpImage = (ViewPager) vHeader.findViewById(R.id.vp_image);
        rlInfoBar = (RelativeLayout) vHeader.findViewById(R.id.rl_info_bar);
        llCategory = (LinearLayout) vHeader.findViewById(R.id.ll_category);
        ivCategory = (ImageView) vHeader.findViewById(R.id.iv_category);
        tvCategory = (TextView) vHeader.findViewById(R.id.tv_category);
        tvTitle = (TextView) vHeader.findViewById(R.id.tv_title);
        llIndicator = (LinearLayout) vHeader.findViewById(R.id.ll_indicator);

        // 初始化数据模型
        if (videoListsEntity == null) {
            // The empty lists are set up before the adapters are built, because each adapter is
            // handed these exact list objects.
            ArrayList<KvVideoEntity> listKv = new ArrayList<KvVideoEntity>();
            ArrayList<VideoEntity> listVideo = new ArrayList<VideoEntity>();
            videoListsEntity = new VideoListsEntity();
            videoListsEntity.setKv(listKv);
            videoListsEntity.setList(listVideo);
        }
        // The pager adapter gets the entity's own kv list, and each banner view carries its kv
        // index as an Integer tag that onClick reads back.
        kvAdapter = new KvPagerAdapter(getActivity(), (ArrayList<KvVideoEntity>) videoListsEntity
                .getKv(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                KvVideoEntity entity = videoListsEntity.getKv().get(position);

                // 不同类型的kv字段信息不同
                String key;
                // A "subject" banner opens VideoSubjectActivity with subjectId and title, and any
                // other type opens VideoPlayActivity with videoId.
                if ("subject".equals(entity.getType())) {
                    key = "subjectId";
                } else {
                    key = "videoId";
                }

                // 不同类型的kv需要跳转到不同的Activity
                Class c;
                if ("subject".equals(entity.getType())) {
                    c = VideoSubjectActivity.class;
                } else {
                    c = VideoPlayActivity.class;
                }

                Intent intent = new Intent();
                intent.putExtra(key, entity.getId());
                if ("subject".equals(entity.getType())) {
                    intent.putExtra("title", entity.getTitle());
                }
                intent.setClass(getActivity(), c);
                BaseActivity.sGotoActivity(getActivity(), intent);
            }
        });
        // ViewPager keeps this many pages alive on each side of the current one, so with 100 the
        // banner pages are not rebuilt while swiping.
        vpImage.setOffscreenPageLimit(100);
        vpImage.setAdapter(kvAdapter);
        // onPageSelected keeps the category bar and dots in step with the visible banner.
        vpImage.setOnPageChangeListener(this);
        // Like the pager adapter, the grid adapter gets the entity's own video list, so later
        // clear and addAll calls show up after notifyDataSetChanged.
        adapter = new VideoListAdapter(inflater, (ArrayList<VideoEntity>) videoListsEntity.getList());
        ((HeaderFooterGridView) hfgvContent.getRefreshableView()).addHeaderView(vHeader);
        hfgvContent.setAdapter(adapter);

        // 点击视频列表播放视频
        hfgvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DD.d(TAG, "onItemClick(), position: " + position);
                Intent intent = new Intent();
                intent.putExtra("videoId", videoListsEntity.getList().get(position).getId());
                intent.setClass(getActivity(), VideoPlayActivity.class);
                BaseActivity.sGotoActivity(getActivity(), intent);
            }
        });

        setPullToRefresh();
    }

    /**
     * 设置下拉刷新属性
     */
    private void setPullToRefresh() {
        DD.d(TAG, "setPullToRefresh()");

        // 下拉刷新listener，刷新则加载最新数据
        hfgvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                DD.d(TAG, "onRefresh()");
                // A pull reads no cache and asks the server for page 1, and either server callback
                // stops the spinner.
                refreshData();
            }
        });

        // 最后一个Item可见时的监听
        hfgvContent.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                DD.d(TAG, "onLastItemVisible()");
                // This fires each time the end of the grid becomes visible; while a page is on its
                // way, loadMoreData asks for nothing more.
                loadMoreData();
            }
        });
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        DD.d(TAG, "refreshData()");
        loadDataFromServer(true);
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        // The server is asked for the next page before the cache adds its copy of that page, which
        // is shown at once and then replaced by the server's answer.
        DD.d(TAG, "loadMoreData()");
        if (isLoadingMore) {
            return;
        }
        // The page number for the request is computed before the cached copy is parsed, so the
        // server and the cache target the same page. For example, with 20 items of page size 10,
        // both ask for page 3.
        isLoadingMore = true;

        // 先向服务器请求这一页，返回后先缓存，再刷新UI
        loadDataFromServer(false);

        // 再从本地读取这一页的缓存
        if (loadDataFromLocal(false)) {
            notifyNewData(); // 读取到数据，刷新UI
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Runs only for a first view. With an empty list getPageIndex gives 1, so the cache read
        // covers page 1, and the server call passes isRefresh true, so its answer clears whatever
        // the cache showed.
        DD.d(TAG, "loadData()");

        // 先尝试从本地读取缓存
        if (loadDataFromLocal(true)) {
            notifyNewData(); // 读取到数据，刷新UI
        }

        // 然后再从服务器加载，先缓存，再刷新UI
        loadDataFromServer(true);

        // 设置信息栏显示状态
        if (videoListsEntity.getKv().size() == 0) {
            // This reflects only the cached kv list, and the server answer sets the bar again when
            // it arrives.
            rlInfoBar.setVisibility(View.GONE);
        } else {
            rlInfoBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从本地读取或加载数据
     * @param isRefresh 是否是刷新
     */
    private boolean loadDataFromLocal(boolean isRefresh) {
        DD.d(TAG, "loadDataFromLocal(), isRefresh: " + isRefresh);

        // Returns true only when the cache holds a non-empty string for the page from
        // getPageIndex. The text is parsed as a non-refresh, so it is appended after any partial
        // last page is trimmed.
        boolean result = false;
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        // The map is filled in the same order as in loadDataFromServer, and LinkedHashMap keeps
        // insertion order, so reads and writes for a page build their keys from matching maps.
        param.put("programid", programId);
        param.put("page", getPageIndex());
        String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH,
                DataCacheUtil.getStoreKey(Config.PATH_VIDEO_LIST, param));
        if (!TextUtils.isEmpty(sResult)) {
            parseNewData(sResult, false); // 解析Json数据
            result = true;
        }

        return result;
    }

    /**
     * 从服务器加载视频列表
     * @param isRefresh 是否是刷新
     */
    private void loadDataFromServer(final boolean isRefresh) {
        DD.d(TAG, "loadDataFromServer(), isRefresh: " + isRefresh);

        // path and param are final so the callback can build the cache key for the exact page it
        // asked for.
        final String path = Config.PATH_VIDEO_LIST;
        final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("programid", programId);
        // A refresh always asks for page 1, and otherwise the next page after the current list.
        param.put("page", isRefresh ? 1 : getPageIndex());
        HttpUtil.get(Config.PATH_VIDEO_LIST, param, new EncSpecAsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
                DD.d(TAG, "onFailure()");
                // On failure the flag is cleared so a later end-of-grid event can retry, and
                // onRefreshComplete stops any pull spinner.
                isLoadingMore = false;
                hfgvContent.onRefreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                DD.d(TAG, "onSuccess(), data: " + data);
                isLoadingMore = false;
                DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(path, param), data); // 缓存数据
                // A fragment that has left its activity keeps the answer in the cache only.
                if (getActivity() == null) {
                    return;
                }
                // The answer replaces the items the cache added for this page.
                if (!isRefresh) {
                    // Refresh answers skip this step, because parseNewData clears both lists
                    // itself when isRefresh is true.
                    videoListsEntity.clearFromPage((Integer) param.get("page"));
                }
                parseNewData(data, isRefresh); // 解析Json数据
                notifyNewData(); // 刷新GridView

                // 设置信息栏显示状态
                if (videoListsEntity.getKv().size() == 0) {
                    rlInfoBar.setVisibility(View.GONE);
                } else {
                    rlInfoBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取下一页页数
     */
    private int getPageIndex() {
        DD.d(TAG, "getPageIndex()");

        // pageSize stays 0 until a parsed answer sets it, which gives page 1. After that, integer
        // division counts the full pages: 25 items of size 10 give 25/10+1 = 3, the partly filled
        // page, which parseNewData trims before appending.
        int dataSize = videoListsEntity.getList().size();
        int pageSize = videoListsEntity.getPageSize();
        return ((pageSize == 0) ? 1 : (dataSize / pageSize + 1));
    }

    /**
     * 解析Json数据
     * @param data 需要解析的数据
     * @param isRefresh 是否是刷新
     */
    private void parseNewData(String data, boolean isRefresh) {
        DD.d(TAG, "parseNewData(), data: " + data + ", isRefresh: " + isRefresh);

        // Cached text and fresh server text both pass through the quote repair before parsing.
        String filteredData = getFilteredString(data);
        VideoListsEntity entity = JSON.parseObject(filteredData, VideoListsEntity.class);
        // An answer with no videos changes nothing, neither the kv banners nor the page counts, so
        // the current grid stays as it is.
        if (entity.getList().size() != 0) { // 服务器端数据不为空时才解析
            if (isRefresh) { // 刷新则清空
                videoListsEntity.getKv().clear();
                videoListsEntity.getList().clear();
            }

            if (videoListsEntity.getPageCount() > 0 && videoListsEntity.getPageSize() > 0
                    && videoListsEntity.getList().size() > 0) {
                // 本次加载新数据时，避免重复需要将前一回加载不足一页的数据删掉
                List<VideoEntity> listVideo = videoListsEntity.getList();
                // The loop removes from the end so the earlier indices stay valid. For example,
                // with page size 10 and 25 items, mod is 5 and indices 24 down to 20 go, leaving
                // 20. A list of whole pages (mod 0) loses nothing.
                int mod = listVideo.size() % videoListsEntity.getPageSize();
                int index = listVideo.size() - 1;
                for (int i = index, len = mod; len > 0; len--) {
                    listVideo.remove(i--);
                }
            }

            // 需要缓存的是未过滤的数据，而需要UI显示的则是过滤后的数据
            videoListsEntity.getKv().clear();
            // Videos are appended, while the kv banners, pageCount and pageSize are replaced by
            // those of the latest non-empty answer.
            videoListsEntity.getList().addAll(entity.getList());
            videoListsEntity.getKv().addAll(entity.getKv());
            videoListsEntity.setPageCount(entity.getPageCount());
            videoListsEntity.setPageSize(entity.getPageSize());
        }
    }

    /**
     * 通知有新数据，进行UI刷新
     */
    private void notifyNewData() {
        DD.d(TAG, "notifyNewData()");

        // The dots are rebuilt for the current kv count and the bar is set before both adapters
        // redraw from the shared lists. onRefreshComplete also ends a pull spinner when the data
        // came from the cache.
        initKvStatusBar();
        kvAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
        hfgvContent.onRefreshComplete();
    }

    /**
     * 由于服务器端没有对引号作处理，导致有错误数据，在此对错误数据进行语法修改
     * @param data 需要过滤的数据
     */
    private String getFilteredString(String data) {
        DD.d(TAG, "getFilteredString()");

        // Null or empty input returns an empty string, and that empty string is what gets parsed.
        if (data == null || data.length() == 0) {
            return "";
        }

        // For every "title" key, bare quotes inside its value are escaped. Example: "title":"a "b" c",
        // becomes "title":"a \"b\" c",
        StringBuffer sb = new StringBuffer(data);
        // 题目的引号错误修正
        for (int idx = 0; (idx = sb.indexOf("\"title\"", idx + 1)) != -1;) {
            // The value's opening quote is searched for from one character past the key, which
            // skips the colon. For example, a key at 10 ends at 16 with the colon at 17, so the
            // search starts at 18.
            int idxLeft = sb.indexOf("\"", idx + "\"title\"".length() + 1);
            int idxRight = idxLeft;
            // length is taken before any replacement, and the scan breaks right after one, so the
            // changed length is never used.
            int length = sb.length();
            // Each later quote is a candidate end. A quote followed by a space, tab or newline is
            // skipped, one followed by ',' or '}' closes the value, and any other stays inside the
            // title. A quote that is the last character matches nothing, and the scan stops when
            // no quote is left.
            for (boolean match = false; (idxRight = sb.indexOf("\"", idxRight + 1)) != -1;) {
                if (idxRight + 1 < length) {
                    char c = sb.charAt(idxRight + 1);
                    if (c == ' ' || c == '\t' || c == '\n') {
                        continue;
                    }
                    if (c == ',' || c == '}') {
                        match = true;
                        String subString = sb.substring(idxLeft + 1, idxRight);
                        // The replacement text $1\\\" means the backslashes before the quote, then a
                        // literal backslash followed by a quote in regex replacement syntax. A quote
                        // after an odd run of backslashes is already escaped and is left alone.
                        subString = subString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\"", "$1\\\\\"");
                        // Only the text between the two quotes is replaced, so the quotes
                        // themselves stay; sb grows by one character per escaped quote, and the
                        // next key search starts just past the current one.
                        sb.replace(idxLeft + 1, idxRight, subString);
                    }
                }
                if (match) {
                    break; // 找到匹配后不能忘记要跳出循环
                }
            }
        }

        return sb.toString();
    }

    /**
     * 初始化“图片分类”状态栏
     */
    private void initKvStatusBar() {
        DD.d(TAG, "initKvStatusBar()");

        llIndicator.removeAllViews(); // 每一次都需要清空
        listIndicator.clear();
        int size = videoListsEntity.getKv().size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A single params object with 3dp side margins is shared by all the dots.
        params.leftMargin = CommonUtil.dip2px(getActivity(), 3);
        params.rightMargin = CommonUtil.dip2px(getActivity(), 3);

        // 构建指示器Layout
        for (int i = 0; i < size; i++) {
            ImageView ivIndicator = new ImageView(getActivity());
            ivIndicator.setLayoutParams(params);
            llIndicator.addView(ivIndicator);
            listIndicator.add(ivIndicator);
        }

        // 没有"图片分类"时信息栏是隐藏的，无需设置
        if (size > 0) {
            // The bar follows the banner the pager shows, which stays within the new kv list.
            setKvStatusBar(Math.min(vpImage.getCurrentItem(), size - 1));
        }
    }

    /**
     * 设置"图片分类"状态栏
     * @param position 当前显示的图片分类的KV索引
     */
    private void setKvStatusBar(int position) {
        DD.d(TAG, "setKvStatusBar(), position: " + position);

        // 图片分类（分类名称，主标题）
        String category = videoListsEntity.getKv().get(position).getType();
        // Types other than "subject" and "vod" leave the category badge as the previous banner set
        // it, but the title is still updated.
        if ("subject".equals(category)) { // 当前显示为专题
            llCategory.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape__radius_5__solid_orange1_fff47920));
            ivCategory.setImageResource(R.drawable.main_subject_play);
            tvCategory.setText(getString(R.string.kv_type_subject));
        } else if ("vod".equals(category)) { // 当前显示为视频
            llCategory.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape__radius_5__solid_orange1_fff47920));
            ivCategory.setImageResource(R.drawable.main_video_play);
            tvCategory.setText(getString(R.string.kv_type_vod));
        }
        tvTitle.setText(videoListsEntity.getKv().get(position).getTitle());

        // 触点状态栏显示状态
        for (int size = listIndicator.size(), i = 0; i < size; i++) {
            // Only the dot at position turns white, and all the others turn gray.
            if (i == position) {
                listIndicator.get(i).setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.shape__oval__size_5__solid_white_ffffffff));
            } else {
                listIndicator.get(i).setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.shape__oval__size_5__solid_gray_ff7e7e7f));
            }
        }

        // 当只有一个"图片分类"时指示器不可见
        if (listIndicator.size() > 1) { // 至少有1个以上的"图片分类"
            llIndicator.setVisibility(View.VISIBLE);
        } else {
            llIndicator.setVisibility(View.INVISIBLE); // View.GONE和View.INVISIBLE的区别在于view是否占空间
        }
    }

    /**
     * 实现ViewPager.OnPageChangeListener接口
     */

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        DD.d(TAG, "onPageSelected(), position: " + position);
        // The pager position indexes the kv list directly, since the pager adapter was built on
        // that list.
        setKvStatusBar(position);
    }

    /**
     * Create a new instance of VideoListFragment, providing "programId" as an argument.
     */
    public static VideoListFragment newInstance(int programId) {
        DD.d(TAG, "newInstance(), programId: " + programId);

        VideoListFragment frag = new VideoListFragment();

        // The key must match the one onCreateView reads with getInt.
        Bundle bundle = new Bundle();
        bundle.putInt("programId", programId);
        frag.setArguments(bundle);

        return frag;
    }
}
