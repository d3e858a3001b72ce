/*
 * Shows the videos of one subject, named by the subjectId and title extras, in a grid that grows a
 * page at a time as its end comes into view. Each page is read from a JSON cache keyed by path,
 * subjectid and page and shown at once while a server request for the same page is under way. The
 * server's answer is cached, clearFromPage is called for that page, and the answer is then parsed
 * and appended. The adapter is built over the entity's own list, which parsing changes in place,
 * so notifyDataSetChanged redraws it. Opening the page also sends a view-count request, and
 * tapping a video opens VideoPlayActivity.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.VideoSubjectEntity;
import com.welrimex.joymainvision.page.data.VideoSubjectListAdapter;
import com.welrimex.joymainvision.page.data.VideoSubjectListsEntity;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 视频中心视频专题页面
 */
public class VideoSubjectActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener {
    private static final String TAG = "VideoSubjectActivity";

    /**
     * Created once in initData with an empty list, and the adapter is built on that list.
     */
    private VideoSubjectListsEntity videoSubjectListsEntity; // 视频专题列表
    private VideoSubjectListAdapter adapter;
    /**
     * -1 marks a missing extra.
     */
    private int subjectId; // 视频专题Id
    private String title; // GridView标题

    private RelativeLayout rlBack;
    private TextView tvTitle; // GridView标题
    private PullToRefreshGridView gvContent;
    private boolean isLoadingMore; // a next-page request is on its way, so the end asks for nothing more

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_subject);

        subjectId = getIntent().getIntExtra("subjectId", -1);
        title = getIntent().getStringExtra("title");
        // Without a subjectId nothing is set up, no request is sent, and the activity closes.
        if (subjectId == -1) {
            finish();
        } else {
            init();
            loadData();
            statistic();
        }
    }

    /**
     * 初始化Activity
     */
    private void init() {
        DD.d(TAG, "init()");

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        gvContent = (PullToRefreshGridView) findViewById(R.id.gv_content);

        rlBack.setOnClickListener(this);
        gvContent.setOnItemClickListener(this);
        gvContent.setOnLastItemVisibleListener(this);

        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        DD.d(TAG, "initData()");

        // A missing or empty title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(title)) tvTitle.setText(title);
        if (videoSubjectListsEntity == null) {
            ArrayList<VideoSubjectEntity> list = new ArrayList<VideoSubjectEntity>();
            videoSubjectListsEntity = new VideoSubjectListsEntity();
            videoSubjectListsEntity.setList(list);
        }
        // The adapter gets the entity's own list, so appends made in parseNewData show up after
        // notifyDataSetChanged.
        adapter = new VideoSubjectListAdapter(getLayoutInflater(),
                (ArrayList<VideoSubjectEntity>) videoSubjectListsEntity.getList());
        gvContent.setAdapter(adapter);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        DD.d(TAG, "loadData()");

        // loadData and loadMoreData do the same work: the server is asked for the next page, and
        // the cached copy of that page shows until the answer replaces it. There is no path that
        // starts over from page 1.
        loadDataFromServer();
        if (loadDataFromLocal()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");
        if (isLoadingMore) {
            return;
        }
        // Set before the request and cleared by both callbacks, so a failed request does not block
        // later pages.
        isLoadingMore = true;

        loadDataFromServer();
        if (loadDataFromLocal()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 从本地读取或加载数据
     */
    private boolean loadDataFromLocal() {
        DD.d(TAG, "loadDataFromLocal()");

        boolean result = false;
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        // The map is filled in the same order as the request map in loadDataFromServer, so cache
        // reads and writes for a page use matching keys.
        param.put("subjectid", subjectId);
        param.put("page", getPageIndex());
        String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH,
                DataCacheUtil.getStoreKey(Config.PATH_VIDEO_SUBJECT_LIST, param));
        if (!TextUtils.isEmpty(sResult)) {
            // Cached text is appended after any partial last page is trimmed, the same way a
            // server answer is.
            parseNewData(sResult);
            result = true;
        }

        return result;
    }

    /**
     * 从服务器加载视频专题列表
     */
    private void loadDataFromServer() {
        DD.d(TAG, "loadDataFromServer()");

        final String path = Config.PATH_VIDEO_SUBJECT_LIST;
        final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("subjectid", subjectId);
        // This is computed before the cached copy of the page is parsed, so both are the same page.
        param.put("page", getPageIndex());
        HttpUtil.get(Config.PATH_VIDEO_SUBJECT_LIST, param, new EncSpecAsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable throwable) {
                DD.d(TAG, "onFailure()");
                // Clearing the flag on failure lets the next end-of-grid event try the same page
                // again.
                isLoadingMore = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String data) {
                DD.d(TAG, "onSuccess()");
                isLoadingMore = false;
                // The raw answer is cached under the requested page's key before it is parsed.
                DataCacheUtil.putStringData(Config.JSON_CACHE_PATH,
                        DataCacheUtil.getStoreKey(path, param), data); // 缓存数据
                // The answer replaces the items the cache added for this page.
                videoSubjectListsEntity.clearFromPage((Integer) param.get("page"));
                parseNewData(data); // 解析Json数据
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 解析Json数据
     * @param data 需要解析的数据
     */
    private void parseNewData(String data) {
        DD.d(TAG, "parseNewData(), data: " + data);

        // The text is parsed exactly as it came from the cache or the server, with no quote
        // repair.
        VideoSubjectListsEntity entity = JSON.parseObject(data, VideoSubjectListsEntity.class);
        // An empty page leaves the list and the page counts unchanged.
        if (entity.getList().size() != 0) { // 服务器端数据不为空时才解析
            if (videoSubjectListsEntity.getPageCount() > 0
                    && videoSubjectListsEntity.getPageSize() > 0
                    && videoSubjectListsEntity.getList().size() > 0) {
                // 本次加载新数据时，避免重复需要将前一回加载不足一页的数据删掉
                List<VideoSubjectEntity> listVideo = videoSubjectListsEntity.getList();
                // Removes the trailing partial page from the end backwards. For example, 13 items
                // of page size 6 give mod 1, so index 12 is removed and 12 items remain.
                int mod = listVideo.size() % videoSubjectListsEntity.getPageSize();
                int index = listVideo.size() - 1;
                for (int i = index, len = mod; len > 0; len--) {
                    listVideo.remove(i--);
                }
            }

            // Page size and count follow the latest non-empty answer, and its videos are appended
            // after the trimmed list.
            videoSubjectListsEntity.setPageCount(entity.getPageCount());
            videoSubjectListsEntity.setPageSize(entity.getPageSize());
            videoSubjectListsEntity.getList().addAll(entity.getList());
        }
    }

    /**
     * 获取下一页页数
     */
    private int getPageIndex() {
        DD.d(TAG, "getPageIndex()");

        // Gives page 1 until a page size is known, and otherwise the count of full pages plus one:
        // 12 items of size 6 give 12/6+1 = 3.
        int dataSize = videoSubjectListsEntity.getList().size();
        int pageSize = videoSubjectListsEntity.getPageSize();
        return ((pageSize == 0) ? 1 : (dataSize / pageSize + 1));
    }
    
    /**
     * 统计视频专题页面的阅读量 
     */
    private void statistic() {
        DD.d(TAG, "statistic()");
        
        LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
        // A view-count request sent with a null handler, so nothing here reads its answer.
        param.put("platform", "android");
        param.put("action", "view");
        param.put("type", "vodsubject");
        param.put("id", subjectId);
        HttpUtil.get(Config.PATH_STATISTIC, param, null);
    }

    /**
     * 实现View.OnClickListener接口
     */

    @Override
    public void onClick(View v) {
        DD.d(TAG, "onClick()");

        switch (v.getId()) {
        case R.id.rl_back:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 实现OnItemClickListener接口
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DD.d(TAG, "onItemClick(), position: " + position);

        Intent intent = new Intent();
        // position indexes the entity's list directly.
        intent.putExtra("videoId", videoSubjectListsEntity.getList().get(position).getId());
        intent.setClass(this, VideoPlayActivity.class);
        gotoActivity(intent);
    }

    /**
     * 实现OnLastItemVisibleListener接口
     */

    @Override
    public void onLastItemVisible() {
        DD.d(TAG, "onLastItemVisible()");

        // This runs each time the last item shows; while a page is on its way, loadMoreData asks
        // for nothing more.
        loadMoreData();
    }
}
