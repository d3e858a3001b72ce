/*
 * Shows the downloads stored in the local database as an expandable list whose groups are named
 * libraries, and lets the user play, pause or resume, check, regroup and delete them. Rows come in
 * pages from DBHelper.queryDownload and are merged into a flat list. That list is regrouped by
 * groupName into two parallel lists, `list` (entries per group) and `listLibrary` (group names),
 * and indexed by getVideo360 in mapAll. Download progress reaches MyDownloadCallback, which
 * updates the matching entity in mapAll and posts a message so the handler refreshes the adapter.
 * A page state (normal or edit) decides the toolbar layout and whether a row click plays the video
 * or toggles its check.
 */
package com.welrimex.joymainvision.page.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.BaseApplication;
import com.welrimex.joymainvision.DBHelper;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.common.DownloadManager;
import com.welrimex.joymainvision.common.DownloadThread;
import com.welrimex.joymainvision.custom.BottomPopupWindow;
import com.welrimex.joymainvision.custom.CreatePlayLibraryDialogFragment;
import com.welrimex.joymainvision.custom.TipDialogFragment;
import com.welrimex.joymainvision.page.data.PlayLibraryListAdapter;
import com.welrimex.joymainvision.page.data.VideoDetailEntity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.PrefUtil;
import com.welrimex.joymainvision.util.TT;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Serves as the click listener for the toolbar, the bottom bar and each row's download-state area,
 * and as the result callback of the create-library dialog. It also acts as the paging trigger of
 * the pull-to-refresh list and as the child-click handler.
 */
public class MyDownloadActivity extends FragmentActivity implements
        View.OnClickListener, CreatePlayLibraryDialogFragment.Callback,
        PullToRefreshBase.OnLastItemVisibleListener,
        ExpandableListView.OnChildClickListener {
    private static final String TAG = "MyDownloadActivity";
    /**
     * Read from the application context when the class is initialised, so BaseApplication.context
     * must already be set by then; listToMap gives this name to entries with an empty groupName.
     */
    private static final String DEFAULT_GROUP_NAME = BaseApplication.context.getString(R.string.my_download_default_group_name);
    /**
     * The single message code the handler reacts to; each download callback posts one such
     * message.
     */
    private static final int HANDLER_WHAT_PROGRESS = 1;
    /**
     * Public values passed to switchPageViewState and stored in currentPageState and in the
     * adapter.
     */
    public static final int PAGE_NORMAL_STATE = 1;
    public static final int PAGE_EDIT_STATE = 2;
    private RelativeLayout rlBack;
    private RelativeLayout rlSwitchToList;
    private RelativeLayout rlEditList;
    private TextView tvEditMode;
    private LinearLayout llBottomContainer;
    private LinearLayout llCheckAll;
    private TextView tvCheckAll;
    private LinearLayout llAddTo;
    private LinearLayout llDelete;
    private PullToRefreshExpandableListView exlvContent;
    private MyDownloadExpandableListAdapter adapter;
    /**
     * Group names in the same order as `list`, so listLibrary.get(i) names list.get(i). The
     * popup's PlayLibraryListAdapter holds this same instance, so it must be changed in place.
     */
    private ArrayList<String> listLibrary = new ArrayList<String>();
    /**
     * The adapter is built on this exact instance, so code only clears and refills it and never
     * assigns a new list; otherwise the adapter would keep showing the old one.
     */
    private ArrayList<ArrayList<VideoDetailEntity>> list = new ArrayList<ArrayList<VideoDetailEntity>>();
    /**
     * Looks up the entity shown on screen for each download callback, keyed by getVideo360; if two
     * entries share that key, the one put last wins.
     */
    private HashMap<String, VideoDetailEntity> mapAll = new HashMap<String, VideoDetailEntity>();
    private BottomPopupWindow bpw;
    private PlayLibraryListAdapter libraryAdapter;
    private CreatePlayLibraryDialogFragment createDialog;
    /**
     * Read by onBackPressed and onChildClick; switchPageViewState is the only place that changes
     * it.
     */
    private int currentPageState = PAGE_NORMAL_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before loadData, because loading notifies both adapter and libraryAdapter,
        // and those are created inside init.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_download);

        init();
        loadData();
        setGuide();
    }

    private void init() {
        DD.d(TAG, "init()");

        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlSwitchToList = (RelativeLayout) findViewById(R.id.rl_switch_to_list);
        rlEditList = (RelativeLayout) findViewById(R.id.rl_edit_list);
        tvEditMode = (TextView) findViewById(R.id.tv_edit_mode);
        llBottomContainer = (LinearLayout) findViewById(R.id.ll_bottom_container);
        llCheckAll = (LinearLayout) findViewById(R.id.ll_check_all);
        tvCheckAll = (TextView) findViewById(R.id.tv_check_all);
        llAddTo = (LinearLayout) findViewById(R.id.ll_add_to);
        llDelete = (LinearLayout) findViewById(R.id.ll_delete);
        exlvContent = (PullToRefreshExpandableListView) findViewById(R.id.exlv_content);

        rlBack.setOnClickListener(this);
        rlSwitchToList.setOnClickListener(this);
        rlEditList.setOnClickListener(this);
        llCheckAll.setOnClickListener(this);
        llAddTo.setOnClickListener(this);
        llDelete.setOnClickListener(this);

        // The adapter gets the activity as its click listener, so a tap on a row's download-state
        // area arrives at onClick with the entity as the view tag.
        adapter = new MyDownloadExpandableListAdapter(getLayoutInflater(),
                list, this);
        exlvContent.getRefreshableView().setAdapter(adapter);
        // Passing null removes the default expand/collapse arrow from group headers.
        exlvContent.getRefreshableView().setGroupIndicator(null);
        exlvContent.setOnLastItemVisibleListener(this);
        // Consuming every group click keeps groups from collapsing; the adapter's
        // notifyDataSetChanged expands all groups again after each change, so groups always stay
        // open.
        exlvContent.getRefreshableView().setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent,
                            View v, int groupPosition, long id) {
                        return true;
                    }
                });
        exlvContent.getRefreshableView().setOnChildClickListener(this);

        // Must come before loadData, since loadDataFromLocal calls
        // libraryAdapter.notifyDataSetChanged.
        initAddBoardWindow();

        // Runs after the adapter exists, because switchPageViewState pushes the state into the
        // adapter.
        switchPageViewState(PAGE_NORMAL_STATE);
    }

    /**
     * Builds the bottom popup used by "add to": a list of current libraries from listLibrary, plus
     * a create row and a cancel row.
     */
    private void initAddBoardWindow() {
        DD.d(TAG, "initAddBoardWindow()");

        View vPopupWindow = getLayoutInflater().inflate(
                R.layout.view_my_download_add_board_window, null);
        bpw = new BottomPopupWindow(this, findViewById(R.id.rl_parent),
                vPopupWindow, R.style.style_share_board_window);
        // The container, the create row and the cancel row all share this listener, so any of them
        // closes the popup; only the create row also opens the name dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_create:
                        createLibrary();

                        break;
                }

                bpw.dismiss();
            }
        };
        vPopupWindow.findViewById(R.id.ll_container).setOnClickListener(
                listener);
        vPopupWindow.findViewById(R.id.rl_create).setOnClickListener(listener);
        vPopupWindow.findViewById(R.id.rl_cancel).setOnClickListener(listener);
        final View vLine = vPopupWindow.findViewById(R.id.v_line);
        ListView lvContent = (ListView) vPopupWindow
                .findViewById(R.id.lv_content);
        libraryAdapter = new PlayLibraryListAdapter(getLayoutInflater(),
                listLibrary, vLine);
        lvContent.setAdapter(libraryAdapter);
        // position indexes listLibrary, which holds the default group at index 0 whenever one
        // exists, so the default group can be chosen as a target too.
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                DD.d(TAG, "onItemClick(), position: " + position);

                addCheckedToLibrary(listLibrary.get(position));
                bpw.dismiss();
            }
        });
    }

    /**
     * Only toggles view visibility and the adapter's check icons; the entries' isChecked flags are
     * left unchanged, so checks survive leaving edit mode unless a caller clears them.
     */
    private void switchPageViewState(int state) {
        DD.d(TAG, "switchPageViewState(), state: " + state);

        currentPageState = state;

        switch (state) {
            case PAGE_NORMAL_STATE:
                rlBack.setVisibility(View.VISIBLE);
                rlEditList.setVisibility(View.VISIBLE);
                rlSwitchToList.setVisibility(View.GONE);
                llBottomContainer.setVisibility(View.GONE);
                tvEditMode.setVisibility(View.GONE);

                break;
            case PAGE_EDIT_STATE:
                rlBack.setVisibility(View.GONE);
                rlEditList.setVisibility(View.GONE);
                rlSwitchToList.setVisibility(View.VISIBLE);
                llBottomContainer.setVisibility(View.VISIBLE);
                tvEditMode.setVisibility(View.VISIBLE);

                break;
        }

        adapter.setPageState(state);
        adapter.notifyDataSetChanged();
    }

    /**
     * The first load and later pages both go through loadDataFromLocal; which page is fetched
     * comes only from how many entries are already held.
     */
    private void loadData() {
        DD.d(TAG, "loadData()");

        loadDataFromLocal();
    }

    private void loadMoreData() {
        DD.d(TAG, "loadMoreData()");

        loadDataFromLocal();
    }

    /**
     * mergeNewData returns true whenever the query returned any rows, even if all of them were
     * already held, so the views refresh in that case too.
     */
    private void loadDataFromLocal() {
        DD.d(TAG, "loadDataFromLocal()");

        ArrayList<VideoDetailEntity> list = DBHelper.getInstance(this)
                .queryDownload(getPageIndex());
        if (mergeNewData(list)) {
            adapter.notifyDataSetChanged();
            libraryAdapter.notifyDataSetChanged();

            updateCheckUncheckAllText();
        }
    }

    /**
     * Computes a 1-based page number from the number of entries held. If the page size were 10, 0
     * entries give page 1 and 25 entries give 25 / 10 + 1 = 3. A partly filled last page is
     * fetched again, and mergeNewData then drops the rows already held.
     */
    private int getPageIndex() {
        DD.d(TAG, "getPageIndex()");

        ArrayList<VideoDetailEntity> listTemp = exListToList(list);
        int dataSize = listTemp.size();
        int pageSize = DBHelper.DEFAULT_PAGE_SIZE;
        int pageIndex = dataSize / pageSize + 1;

        return pageIndex;
    }

    /**
     * Returns false only for a null or empty result. Otherwise it adds the rows whose id is not
     * yet held, rebuilds the groups and the name list, starts or attaches download callbacks for
     * the new rows, and rebuilds mapAll from all entries.
     */
    private boolean mergeNewData(ArrayList<VideoDetailEntity> newList) {
        DD.d(TAG, "mergeNewData()");

        if ((null == newList) || newList.isEmpty()) {
            return false;
        }

        ArrayList<VideoDetailEntity> listTemp = exListToList(list);
        // When every entry already held is checked, "check all" is treated as still active, so new
        // entries arrive checked; with nothing held this stays false.
        boolean isCheckedAll = false;
        if (!listTemp.isEmpty()) {
            if (listTemp.size() == getCheckedList().size()) {
                isCheckedAll = true;
            }
        }

        // Nested scan by id, so the cost grows with held entries times new rows.
        ArrayList<VideoDetailEntity> listNeedToAdd = new ArrayList<VideoDetailEntity>();
        for (VideoDetailEntity newEntity : newList) {
            boolean isContained = false;
            for (VideoDetailEntity entity : listTemp) {
                if (entity.id == newEntity.id) {
                    isContained = true;
                    break;
                }
            }

            if (!isContained) {
                listNeedToAdd.add(newEntity);
            }
        }

        // New rows are appended after the old ones before regrouping; a group's position therefore
        // follows the first entry that has its name, with the default group moved to the front.
        listTemp.addAll(listNeedToAdd);
        if (isCheckedAll) {
            for (VideoDetailEntity entity : listNeedToAdd) {
                entity.isChecked = true;
            }
        }

        // Regrouping writes the default name into entries whose groupName is empty, so those
        // entity objects are changed in place.
        LinkedHashMap<String, ArrayList<VideoDetailEntity>> mapTemp = listToMap(listTemp);
        mapToExList(mapTemp, list, listLibrary);

        // Only newly added entries get callbacks; those already held had theirs set up when they
        // were first merged.
        registerDownloadCallback(listNeedToAdd);

        // mapAll is cleared and refilled rather than added to, so it matches the regrouped entries
        // after every merge.
        ArrayList<VideoDetailEntity> listAddToMapAll = exListToList(list);
        if ((null != listAddToMapAll) && !listAddToMapAll.isEmpty()) {
            mapAll.clear();
            for (VideoDetailEntity entity : listAddToMapAll) {
                mapAll.put(entity.getVideo360(), entity);
            }
        }

        return true;
    }

    /**
     * Shows the guide overlay until it has been finished once. The preference flag records that it
     * is done.
     */
    private void setGuide() {
        DD.d(TAG, "setGuide()");

        boolean hasGuided = PrefUtil.getBooleanValue("pref_my_download");
        final RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.rl_guide);
        if (hasGuided) {
            rlContainer.setVisibility(View.GONE);
        } else {
            rlContainer.setVisibility(View.VISIBLE);

            final ArrayList<View> listGuide = new ArrayList<View>();
            // Each overlay child is tagged with its index. A tap hides that child, and tapping
            // child 0 also hides the whole overlay and sets the flag. Child 0 is drawn beneath its
            // siblings, so it is the last one the user reaches.
            int count = rlContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = rlContainer.getChildAt(i);
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        v.setVisibility(View.GONE);
                        if (position == 0) {

                            rlContainer.setVisibility(View.GONE);
                            PrefUtil.setBooleanValue(
                                    "pref_my_download",
                                    true);
                        }

                    }
                });
                listGuide.add(rlContainer.getChildAt(i));
            }
        }
    }

    /**
     * Detaches this activity's callbacks from DownloadManager for every held entry, so later
     * progress does not call back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        DD.d(TAG, "onDestroy()");
        ArrayList<VideoDetailEntity> listTemp = exListToList(list);
        if ((null != listTemp) && !listTemp.isEmpty()) {
            for (VideoDetailEntity entity : listTemp) {
                DownloadManager.getInstance().unregisterDownloadCallback(entity);
            }
        }

        super.onDestroy();
    }

    /**
     * Handles entries in state 2 (downloading); other states are ignored. If DownloadManager
     * already reports a download for the entry's getVideo360 key, a new callback is attached to
     * it; otherwise the download is started again with that callback.
     */
    private void registerDownloadCallback(ArrayList<VideoDetailEntity> list) {
        DD.d(TAG, "registerDownloadCallback()");

        if ((null == list) || list.isEmpty()) {
            return;
        }

        // Fetched once before the loop, so all entries in this call are checked against the same
        // snapshot.
        HashMap<String, VideoDetailEntity> mapDownloading = DownloadManager.getInstance().queryDownloadInfo();
        for (VideoDetailEntity entity : list) {
            if (entity.fileDownloadState == 2) {// 下载中
                if (mapDownloading.containsKey(entity.getVideo360())) {
                    DownloadManager.getInstance().registerDownloadCallback(
                            entity, new MyDownloadCallback());
                } else {
                    DownloadManager.getInstance().download(this, entity,
                            new MyDownloadCallback());
                }
            }
        }
    }

    /**
     * Flattens the groups in display order, group by group and child by child, into a new list.
     * Changing that list's size leaves the groups alone, but the entity objects are shared.
     */
    private ArrayList<VideoDetailEntity> exListToList(
            ArrayList<ArrayList<VideoDetailEntity>> list) {
        DD.d(TAG, "exListToList()");

        ArrayList<VideoDetailEntity> listTemp = new ArrayList<VideoDetailEntity>();
        for (ArrayList<VideoDetailEntity> group : list) {
            for (VideoDetailEntity child : group) {
                listTemp.add(child);
            }
        }

        return listTemp;
    }

    /**
     * 将Map转为ExpandableList（“默认”组放在最前面，其余按Map中的顺序）
     */
    private void mapToExList(
            LinkedHashMap<String, ArrayList<VideoDetailEntity>> mapTemp,
            ArrayList<ArrayList<VideoDetailEntity>> list,
            ArrayList<String> listLibrary) {
        // Example: map keys [A, default, B] give list [defaultGroup, A, B] and listLibrary
        // [default, A, B], so the two lists stay aligned by index.
        DD.d(TAG, "mapToExList()");

        // Both outputs are cleared and refilled in place because the adapter and libraryAdapter
        // hold these same instances.
        list.clear();
        listLibrary.clear();
        for (String key : mapTemp.keySet()) {
            if (!DEFAULT_GROUP_NAME.equals(key)) {
                list.add(mapTemp.get(key));
                listLibrary.add(key);
            }
        }

        ArrayList<VideoDetailEntity> listDefaultGroup = mapTemp.get(DEFAULT_GROUP_NAME);
        if (null != listDefaultGroup) {
            list.add(0, listDefaultGroup);
            listLibrary.add(0, DEFAULT_GROUP_NAME);
        }
    }

    /**
     * Groups entries by groupName. LinkedHashMap keeps groups in the order their first entry
     * appears, and entries within a group keep their input order.
     */
    private LinkedHashMap<String, ArrayList<VideoDetailEntity>> listToMap(
            ArrayList<VideoDetailEntity> listTemp) {
        DD.d(TAG, "listToMap()");

        LinkedHashMap<String, ArrayList<VideoDetailEntity>> mapTemp = new LinkedHashMap<String, ArrayList<VideoDetailEntity>>();
        for (VideoDetailEntity child : listTemp) {
            if (TextUtils.isEmpty(child.groupName)) {
                child.groupName = DEFAULT_GROUP_NAME;
            }
            // The first entry with a given name creates that group; later entries are appended to
            // it.
            if (mapTemp.containsKey(child.groupName)) {
                mapTemp.get(child.groupName).add(child);
            } else {
                ArrayList<VideoDetailEntity> listGroup = new ArrayList<VideoDetailEntity>();
                mapTemp.put(child.groupName, listGroup);
                listGroup.add(child);
            }
        }

        return mapTemp;
    }

    /**
     * Collects checked entries in display order; an empty result means nothing is selected.
     */
    private ArrayList<VideoDetailEntity> getCheckedList() {
        ArrayList<VideoDetailEntity> listChecked = new ArrayList<VideoDetailEntity>();
        for (ArrayList<VideoDetailEntity> group : list) {
            for (VideoDetailEntity child : group) {
                if (child.isChecked) {
                    listChecked.add(child);
                }
            }
        }

        return listChecked;
    }

    /**
     * One dialog instance is kept and reused; the entered name comes back through onOk.
     */
    private void createLibrary() {
        DD.d(TAG, "createLibrary()");

        if (null == createDialog) {
            createDialog = new CreatePlayLibraryDialogFragment();
        }
        createDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Works as a toggle. If every entry is checked, all are unchecked and the label offers "check
     * all"; otherwise all are checked and the label offers "uncheck all". With no entries the loop
     * finds nothing unchecked, so the first branch runs.
     */
    private void checkUncheckAll() {
        DD.d(TAG, "checkUncheckAll()");

        ArrayList<VideoDetailEntity> list = exListToList(this.list);
        boolean isCheckedAll = true;
        for (VideoDetailEntity entity : list) {
            if (!entity.isChecked) {
                isCheckedAll = false;
                break;
            }
        }

        if (isCheckedAll) {
            for (VideoDetailEntity entity : list) {
                entity.isChecked = false;
            }
            tvCheckAll.setText(getString(R.string.my_download_check_all));
        } else {
            for (VideoDetailEntity entity : list) {
                entity.isChecked = true;
            }
            tvCheckAll.setText(getString(R.string.my_download_uncheck_all));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * With nothing checked, a tip dialog is shown instead of the library popup.
     */
    private void addTo() {
        DD.d(TAG, "addTo()");

        if (getCheckedList().size() == 0) {
            new TipDialogFragment().show(getSupportFragmentManager(), "");
        } else {
            bpw.show();
        }
    }

    /**
     * Removes each checked entry from the groups, deletes its database row and cancels its
     * download. Groups that end up empty are then removed, and the page returns to normal state.
     */
    private void delete() {
        DD.d(TAG, "delete()");

        ArrayList<VideoDetailEntity> listToDelete = getCheckedList();
        if (listToDelete.size() == 0) {
            return;
        }

        // Each checked entity is removed from every group; the entity is only in the group it
        // belongs to, so removal from the other groups changes nothing.
        for (ArrayList<VideoDetailEntity> group : list) {
            for (VideoDetailEntity entity : listToDelete) {
                group.remove(entity);

                DBHelper.getInstance(this).deleteDownload(entity.getVideoId());
                DownloadManager.getInstance().cancel(entity);
            }
        }

        // Empty groups are collected first and removed after the loop, because removing from
        // `list` while iterating it with a for-each would throw ConcurrentModificationException.
        ArrayList<ArrayList<VideoDetailEntity>> listGroupToDelete = new ArrayList<ArrayList<VideoDetailEntity>>();
        for (ArrayList<VideoDetailEntity> group : list) {
            if (group.size() == 0) {
                listGroupToDelete.add(group);
            }
        }
        list.removeAll(listGroupToDelete);

        adapter.notifyDataSetChanged();
        switchPageViewState(PAGE_NORMAL_STATE);
    }

    /**
     * @param packedPosition
     *            int的高16位为组号，低16位为子项号
     */
    private void check(Integer packedPosition) {
        // Example: group 2, child 5 packs to (2 << 16) | 5 = 131077; the low mask gives back 5 and
        // the shift gives back 2. A child index must stay below 65536 to survive the mask.
        DD.d(TAG, "check(), packedPosition: " + packedPosition);

        int childPosition = packedPosition & 0x0000FFFF;
        int groupPosition = packedPosition >> 16;
        // Unboxes the packed Integer; a null argument would throw here.
        VideoDetailEntity entity = list.get(groupPosition).get(childPosition);
        if (entity.isChecked) {
            entity.isChecked = false;
        } else {
            entity.isChecked = true;
        }

        adapter.notifyDataSetChanged();

        updateCheckUncheckAllText();
    }

    /**
     * Keeps the label in step with the checks: "uncheck all" when the checked count equals the
     * total, which also holds with zero entries.
     */
    private void updateCheckUncheckAllText() {
        DD.d(TAG, "updateCheckUncheckAllText");

        ArrayList<VideoDetailEntity> listAll = exListToList(list);
        if (listAll.size() == getCheckedList().size()) {
            tvCheckAll.setText(getString(R.string.my_download_uncheck_all));
        } else {
            tvCheckAll.setText(getString(R.string.my_download_check_all));
        }
    }

    /**
     * State 2 (downloading) pauses; state 3 (paused) resumes with a new callback; any other state
     * does nothing.
     */
    private void continueOrPauseDownloading(VideoDetailEntity entity) {
        DD.d(TAG, "continueOrPauseDownloading()");

        if (null == entity) {
            return;
        }

        if (entity.fileDownloadState == 2) {// 下载中
            DownloadManager.getInstance().pause(entity);
        } else if (entity.fileDownloadState == 3) {// 暂停
            DownloadManager.getInstance().download(this, entity,
                    new MyDownloadCallback());
        }
    }

    /**
     * An empty name or the default group name counts as existing, so neither can be created as a
     * new library; otherwise the held names are searched one by one.
     */
    private boolean isLibraryExist(String name) {
        DD.d(TAG, "isLibraryExist(), name: " + name);

        if ((TextUtils.isEmpty(name))
                || (DEFAULT_GROUP_NAME.equals(name))) {
            return true;
        }

        for (String library : listLibrary) {
            if (library.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves checked entries into the named library. It writes the new groupName to each entity and
     * its database row, reloads the list from the database, clears all checks and leaves edit
     * mode.
     */
    private void addCheckedToLibrary(String libraryName) {
        DD.d(TAG, "addCheckedToLibrary(), libraryName: " + libraryName);

        ArrayList<VideoDetailEntity> listChecked = getCheckedList();
        if (listChecked.isEmpty()) {
            return;
        }

        for (VideoDetailEntity entity : listChecked) {
            entity.groupName = libraryName;

            DBHelper.getInstance(this).updateDownload(entity);
        }

        // Emptying the lists makes getPageIndex return 1, so the reload starts again from the
        // first page and every row is treated as new by mergeNewData.
        list.clear();
        listLibrary.clear();
        loadDataFromLocal();

        // Runs after the reload, so it clears the checks on the freshly loaded entities.
        uncheckAll();
        switchPageViewState(PAGE_NORMAL_STATE);
    }

    private void uncheckAll() {
        DD.d(TAG, "uncheckAll()");

        ArrayList<VideoDetailEntity> listAll = exListToList(list);
        for (VideoDetailEntity entity : listAll) {
            entity.isChecked = false;
        }

        adapter.notifyDataSetChanged();
    }

    private void updateDownloadProgress() {
        DD.d(TAG, "updateDownloadProgress()");

        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the toolbar and bottom-bar buttons, and the per-row download-state area whose clicks
     * the adapter routes here.
     */
    @Override
    public void onClick(View v) {
        DD.d(TAG, "onClick()");

        switch (v.getId()) {
            case R.id.rl_back:// 返回
                BaseActivity.sFinishActivity(this);

                break;
            case R.id.rl_switch_to_list:// 列表换成
                switchPageViewState(PAGE_NORMAL_STATE);

                break;
            case R.id.rl_edit_list:// 列表编辑
                switchPageViewState(PAGE_EDIT_STATE);

                break;
            case R.id.ll_check_all:// 全选
                checkUncheckAll();

                break;
            case R.id.ll_delete:// 删除
                delete();

                break;
            case R.id.ll_add_to:// 加入
                addTo();

                break;
            // The adapter tags this view with the row's entity, so the cast recovers which
            // download to pause or resume.
            case R.id.ll_download_state:// 下载状态
                VideoDetailEntity entity = (VideoDetailEntity) v.getTag();
                continueOrPauseDownloading(entity);

                break;
        }
    }

    /**
     * Called by the pull-to-refresh list when the last row becomes visible; this is what loads the
     * next page.
     */
    @Override
    public void onLastItemVisible() {
        DD.d(TAG, "onLastItemVisible()");

        loadMoreData();
    }

    /**
     * Result of the create-library dialog. An empty name is ignored, a name that counts as
     * existing gives a toast, and any other name receives the checked entries.
     */
    @Override
    public void onOk(String name) {
        DD.d(TAG, "onOk(), name" + name);

        if (TextUtils.isEmpty(name)) {
            return;
        }

        if (isLibraryExist(name)) {
            TT.show(this, getString(R.string.my_download_library_existed));
        } else {
            // The name is added here, but addCheckedToLibrary clears listLibrary and rebuilds it
            // from the database.
            listLibrary.add(name);
            addCheckedToLibrary(name);
        }
    }

    /**
     * Back leaves edit mode first; only in normal mode does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        DD.d(TAG, "onBackPressed()");

        if (currentPageState == PAGE_EDIT_STATE) {
            switchPageViewState(PAGE_NORMAL_STATE);
        } else {
            BaseActivity.sFinishActivity(this);
        }
    }

    /**
     * In normal mode a row opens VideoPlayActivity with the entry's videoId extra; in edit mode it
     * toggles the row's check through the packed position.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        DD.d(TAG, "onChildClick()");

        if (currentPageState == PAGE_NORMAL_STATE) {// 正常
            Intent intent = new Intent();
            intent.putExtra("videoId",
                    list.get(groupPosition).get(childPosition).getVideoId());
            intent.setClass(this, VideoPlayActivity.class);
            BaseActivity.sGotoActivity(this, intent);
        } else {// 编辑
            int packedPosition = ((groupPosition << 16) | (childPosition));
            check(packedPosition);
        }

        // Returns false whichever branch runs.
        return false;
    }

    /**
     * Reads the activity's group lists directly and renders children according to the page state
     * set by switchPageViewState.
     */
    private class MyDownloadExpandableListAdapter extends
            BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private ArrayList<ArrayList<VideoDetailEntity>> list;
        private View.OnClickListener listener;
        private int pageState;

        private MyDownloadExpandableListAdapter(LayoutInflater inflater,
                ArrayList<ArrayList<VideoDetailEntity>> list, View.OnClickListener listener) {
            this.inflater = inflater;
            // Keeps the reference it is given, so changes the activity makes to that list show up
            // after notifyDataSetChanged.
            this.list = list;
            this.listener = listener;
        }

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return list.get(groupPosition).size();
        }

        @Override
        public ArrayList<VideoDetailEntity> getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public VideoDetailEntity getChild(int groupPosition, int childPosition) {
            return list.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are just positions and hasStableIds is false, so the list view does not track rows
         * across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Groups hold only entities, so the header text is the groupName of the group's first
         * child.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            DD.d(TAG, "getGroupView(), groupPosition: " + groupPosition);

            GroupViewHolder holder = null;
            // A recycled view without a holder tag is treated like a missing view and inflated
            // again.
            if ((null == convertView) || (null == convertView.getTag())) {
                convertView = inflater.inflate(R.layout.item_my_download_group,
                        null);
                holder = new GroupViewHolder();
                holder.tvGroupName = (TextView) convertView
                        .findViewById(R.id.tv_group_name);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // An empty group sets no name, leaving whatever text the view had before.
            if (getChildrenCount(groupPosition) > 0) {
                holder.tvGroupName.setText(list.get(groupPosition).get(0).groupName);
            }

            return convertView;
        }

        /**
         * Binds title, column, a definition badge chosen by comparing downloadDefinition with the
         * entity's three video URLs, progress, speed, thumbnail, download-state controls and the
         * check icon.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            DD.d(TAG, "getChildView(), position: " + groupPosition + " "
                    + childPosition);

            // A new view is inflated only when none is given for reuse; otherwise the holder
            // stored in its tag supplies the child views.
            ChildViewHolder holder = null;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_my_download_child,
                        null);
                holder = new ChildViewHolder();
                holder.tvTitle = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_category);
                holder.ivDefinition = (ImageView) convertView
                        .findViewById(R.id.iv_definition);
                holder.pbProgress = (ProgressBar) convertView
                        .findViewById(R.id.pb_progress);
                holder.tvProgress = (TextView) convertView
                        .findViewById(R.id.tv_progress);
                holder.tvDownloadSpeed = (TextView) convertView
                        .findViewById(R.id.tv_download_speed);
                holder.ivImage = (ImageView) convertView
                        .findViewById(R.id.iv_image);
                holder.llDownloadState = (LinearLayout) convertView
                        .findViewById(R.id.ll_download_state);
                holder.ivDownloadState = (ImageView) convertView
                        .findViewById(R.id.iv_download_state);
                holder.tvDownloadState = (TextView) convertView
                        .findViewById(R.id.tv_download_state);
                holder.ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
                holder.vPlaceholder = convertView.findViewById(R.id.v_placeholder);

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            VideoDetailEntity entity = list.get(groupPosition).get(childPosition);
            holder.tvTitle.setText(entity.getTitle());
            holder.tvCategory.setText(entity.getColumn());

            if (null != entity.downloadDefinition) {
                if (entity.downloadDefinition.equals(entity.getVideo240())) {
                    holder.ivDefinition
                            .setImageResource(R.drawable.standard_definition);
                } else if (entity.downloadDefinition.equals(entity
                        .getVideo360())) {
                    holder.ivDefinition
                            .setImageResource(R.drawable.high_definition);
                } else if (entity.downloadDefinition.equals(entity
                        .getVideo720())) {
                    holder.ivDefinition
                            .setImageResource(R.drawable.super_definition);
                }
            }

            // The bar value and the text both come from the downloaded and total byte counts that
            // MyDownloadCallback copies into the entity.
            holder.pbProgress.setProgress(CommonUtil
                    .calcDownloadProgressBarValue(entity.fileDownloadLength,
                            entity.fileTotalLength));
            holder.tvProgress.setText(CommonUtil.calcDownloadProgress(
                    entity.fileDownloadLength, entity.fileTotalLength));

            // The speed is sampled at most once every 900 ms. It is measured from the byte count
            // this view holder last showed, so it belongs to the row view, not to the entity. A view
            // that last showed another video starts from this row's count.
            if (holder.lastVideoId != entity.getVideoId()) {
                holder.lastVideoId = entity.getVideoId();
                holder.lastLength = entity.fileDownloadLength;
            }
            // lastTime starts at 0 in a new holder, so the first bind always takes a sample.
            long nowTime = System.currentTimeMillis();
            if (nowTime - holder.lastTime > 900) {
                holder.tvDownloadSpeed
                        .setText(CommonUtil.calcDownloadSpeed(
                                holder.lastLength, entity.fileDownloadLength));
                holder.lastLength = entity.fileDownloadLength;
                holder.lastTime = nowTime;
            }

            // Loads the thumbnail with the app-wide display options from BaseActivity.
            ImageLoader.getInstance().displayImage(entity.getPicture(),
                    holder.ivImage, BaseActivity.DEFAULT_DISPLAY_IMAGE_OPTIONS);

            // States 2 and 3 show the state button, the progress and the speed, with a different
            // icon and label; any other state hides them all.
            switch (entity.fileDownloadState) {
                case 2:// 下载中
                    holder.llDownloadState.setVisibility(View.VISIBLE);
                    holder.ivDownloadState
                            .setImageResource(R.drawable.my_download_download);
                    holder.tvDownloadState
                            .setText(getString(R.string.my_download_in_downloading));
                    holder.pbProgress.setVisibility(View.VISIBLE);
                    holder.tvProgress.setVisibility(View.VISIBLE);
                    holder.tvDownloadSpeed.setVisibility(View.VISIBLE);

                    break;
                case 3:// 暂停
                    holder.llDownloadState.setVisibility(View.VISIBLE);
                    holder.ivDownloadState
                            .setImageResource(R.drawable.my_download_pause);
                    holder.tvDownloadState
                            .setText(getString(R.string.my_download_in_pausing));
                    holder.pbProgress.setVisibility(View.VISIBLE);
                    holder.tvProgress.setVisibility(View.VISIBLE);
                    holder.tvDownloadSpeed.setVisibility(View.VISIBLE);

                    break;
                default:
                    holder.llDownloadState.setVisibility(View.GONE);
                    holder.pbProgress.setVisibility(View.GONE);
                    holder.tvProgress.setVisibility(View.GONE);
                    holder.tvDownloadSpeed.setVisibility(View.GONE);

                    break;
            }

            // The tag lets onClick find which entity the tapped state area belongs to; it is reset
            // on every bind because views are recycled.
            holder.llDownloadState.setTag(entity);
            holder.llDownloadState.setOnClickListener(listener);

            // In edit mode the check icon replaces the placeholder view; in normal mode the
            // placeholder takes its place.
            if (PAGE_NORMAL_STATE == getPageState()) {// 正常
                holder.ivCheck.setVisibility(View.GONE);
                holder.vPlaceholder.setVisibility(View.VISIBLE);
            } else if (PAGE_EDIT_STATE == getPageState()) {// 编辑
                holder.ivCheck.setVisibility(View.VISIBLE);
                holder.vPlaceholder.setVisibility(View.GONE);
            }

            // The icon follows isChecked on every bind, so toggling only needs a data-change
            // notification.
            if (entity.isChecked) {
                holder.ivCheck.setImageResource(R.drawable.my_download_check_checked);
            } else {
                holder.ivCheck.setImageResource(R.drawable.my_download_check_normal);
            }

            return convertView;
        }

        /**
         * Each refresh expands every group again, which keeps them open together with the consumed
         * group clicks.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            int count = getGroupCount();
            for (int i = 0; i < count; i++) {
                exlvContent.getRefreshableView().expandGroup(i);
            }
        }

        /**
         * Set by switchPageViewState; it takes effect on the next refresh.
         */
        public void setPageState(int pageState) {
            this.pageState = pageState;
        }

        private int getPageState() {
            return pageState;
        }
    }

    /**
     * Caches the header's name view in the group view's tag.
     */
    private class GroupViewHolder {
        private TextView tvGroupName;
    }

    /**
     * Caches a child row's views in its tag and keeps the per-view counters used for the speed
     * display.
     */
    private class ChildViewHolder {
        private TextView tvTitle;
        private TextView tvCategory;
        private ImageView ivDefinition;
        private ProgressBar pbProgress;
        private TextView tvProgress;
        private TextView tvDownloadSpeed;
        private ImageView ivImage;
        private LinearLayout llDownloadState;
        private ImageView ivDownloadState;
        private TextView tvDownloadState;
        private ImageView ivCheck;
        private View vPlaceholder;

        /**
         * Last video, byte count and time shown by this view, used to work out the speed.
         */
        private int lastVideoId;
        private long lastLength;
        private long lastTime;
    }

    /**
     * Callbacks handed to DownloadManager. It copies progress into the entity the list shows,
     * found in mapAll by getVideo360, and ignores entities that are not there.
     */
    private class MyDownloadCallback implements
            DownloadThread.DownloadCallback {
        @Override
        public void onDownloadCallback(VideoDetailEntity entity) {
            DD.d(TAG, "onDownloadCallback()");

            // The entity passed in may be a different object from the one on screen, so only its
            // length and state fields are copied across.
            VideoDetailEntity localEntity = mapAll.get(entity.getVideo360());
            if (null != localEntity) {
                localEntity.fileTotalLength = entity.fileTotalLength;
                localEntity.fileDownloadLength = entity.fileDownloadLength;
                localEntity.fileDownloadState = entity.fileDownloadState;

                // Posts a message instead of touching views here, so the adapter refresh runs on
                // the handler's thread.
                Message msg = handler.obtainMessage();
                msg.what = HANDLER_WHAT_PROGRESS;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed, so it uses that thread's looper; each progress
     * message just refreshes the list.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_WHAT_PROGRESS:
                    updateDownloadProgress();

                    break;
            }

            // Every message, known code or not, is also passed to the base Handler method.
            super.handleMessage(msg);
        }
    };
}
