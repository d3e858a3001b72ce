/*
 * Shows the images of one poster subject in a swipeable pager, with a position counter,
 * previous/next buttons and a download button. onCreate reads the title and subject id from the
 * intent and fetches page 1 of the image list. The response is appended to the list the pager
 * adapter shares, and the counter follows page selections. Download loads the current image
 * through ImageLoader and writes it under Config.POSTER_STORAGE_PATH, naming it with
 * DataCacheUtil.md5 of the URL. View and download counts go to the statistics endpoint without
 * waiting for an answer.
 */
package com.welrimex.joymainvision.page.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.CoolPosterDetailEntity;
import com.welrimex.joymainvision.page.data.CoolPosterDetailListsEntity;
import com.welrimex.joymainvision.page.data.CoolPosterDetailPagerAdapter;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;
import com.welrimex.joymainvision.util.TT;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.Header;

public class CoolPosterDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "CoolPosterDetailActivity";

	private RelativeLayout rlBack;
	private TextView tvTitle;
	private ViewPager vpImage;
	private LinearLayout llPrev;
	private LinearLayout llNext;
	private LinearLayout llDownload;
	private TextView tvPageInfo;

	private String title;
	private int postSubjectId;
	
	private CoolPosterDetailListsEntity coolPosterDetailListEntity;
	/**
	 * init hands this same list instance to the adapter, so appending here and calling
	 * notifyDataSetChanged is how new images reach the pager; assigning a new list to the field
	 * would detach it from the adapter.
	 */
	private ArrayList<CoolPosterDetailEntity> list = new ArrayList<CoolPosterDetailEntity>();
	private CoolPosterDetailPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cool_poster_detail);
		
		title = getIntent().getStringExtra("title");
		// -1 is the default when the extra is missing, and it doubles as the invalid marker
		// checked next.
		postSubjectId = getIntent().getIntExtra("postSubjectId", -1);
		
		// Without a title or an id nothing is loaded, and the screen closes right after the toast.
		if (TextUtils.isEmpty(title) || postSubjectId == -1){
			TT.show(this, getString(R.string.param_error));
			finish();
		} else {
			init();
			loadData(1);
			statisticView();
		}
	}

	private void init(){
		DD.d(TAG, "init()");
		rlBack = (RelativeLayout)findViewById(R.id.rl_back);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		vpImage = (ViewPager)findViewById(R.id.vp_image);
		llPrev = (LinearLayout)findViewById(R.id.ll_prev);
		llNext = (LinearLayout)findViewById(R.id.ll_next);
		llDownload = (LinearLayout)findViewById(R.id.ll_download);
		tvPageInfo = (TextView)findViewById(R.id.tv_page_info);
		
		tvTitle.setText(title);
		// The counter stays 0/0 until a response with at least one image arrives.
		tvPageInfo.setText("0/0");
		
		rlBack.setOnClickListener(this);
		llPrev.setOnClickListener(this);
		llNext.setOnClickListener(this);
		llDownload.setOnClickListener(this);
		
		adapter = new CoolPosterDetailPagerAdapter(this, list);
		vpImage.setAdapter(adapter);
		vpImage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				DD.d(TAG, "onPageSelected(), position: " + arg0);
				// Ignores a selection reported while the list is empty or shorter than the
				// position; position 0 shows as 1/N.
				if (list.size() > 0){
					if (arg0 < list.size()) {
						setPageInfo(arg0 + 1);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/**
	 * Only page 1 is ever requested, from onCreate. Its items are appended rather than replacing
	 * the list, so a second call would add another page after the first.
	 */
	private void loadData(int page) {
		DD.d(TAG, "loadData()");
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("postsubjectid", postSubjectId);
		param.put("page", page);
		HttpUtil.get(Config.PATH_COOL_POSTER_DETAIL_IMAGE_LIST, param, new EncSpecAsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				// A failed request only logs, which leaves the pager empty and the counter at 0/0.
				DD.d(TAG, "onFailure()");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				DD.d(TAG, "onSuccess(), data: " + arg2);
				coolPosterDetailListEntity = JSON.parseObject(arg2, CoolPosterDetailListsEntity.class);
				list.addAll(coolPosterDetailListEntity.getList());
				adapter.notifyDataSetChanged();
				if (list.size() > 0){
					// Sets the counter to the first image, because the pager is at position 0
					// after this first load.
					setPageInfo(1);
				}
			}});
	}
	
	private void setPageInfo(int currentIndex){
		DD.d(TAG, "setPageInfo(), currentIndex: " + currentIndex);
		tvPageInfo.setText(currentIndex + "/" + list.size());
	}
	
	private void prev(){
		DD.d(TAG, "prev()");
		int index = vpImage.getCurrentItem();
		// Clamps at the first image: at index 0 the pager is set to 0 again rather than -1.
		if (index - 1 >= 0){
			index -= 1;
		}
		vpImage.setCurrentItem(index);
	}
	
	private void next(){
		DD.d(TAG, "next()");
		int size = list.size();
		int index = vpImage.getCurrentItem();
		
		// At the last index, for example 4 of 5 items, the index stays 4, so the pager never goes
		// past the end.
		if (index + 1 < size){
			index += 1;
		}
		vpImage.setCurrentItem(index);
	}
	
	private void download(){
		DD.d(TAG, "download()");
		if (!list.isEmpty()) {
			// The URL of the page now shown is loaded as a Bitmap. Saving happens only in the
			// completion callback.
			ImageLoader.getInstance().loadImage(list.get(vpImage.getCurrentItem()).getPicture(), new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					DD.d(TAG, "onLoadingFailed()");
					TT.show(CoolPosterDetailActivity.this, getString(R.string.poster_detail_download_failed));
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					DD.d(TAG, "onLoadingComplete()");
					saveImage(arg0, arg2);
				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
		}
	}
	
	private void saveImage(String url, Bitmap bitmap) {
		DD.d(TAG, "saveImage(), url: " + url);
		String path = Config.POSTER_STORAGE_PATH;
		// An empty storage path is treated as no external storage being available.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (!file.exists()) {
				// Missing parent directories are created before the file, and the result of mkdirs
				// is not checked.
				file.mkdirs();
			}
			String fileName = getStorageFileName(url);
			// An empty URL yields an empty name, and the method then returns with no toast.
			if (!TextUtils.isEmpty(fileName)) {
				File destFile = new File(path, fileName);
				// An existing file with the same name counts as the same image already saved, so
				// it is not written again.
				if (!destFile.exists()) {
					try {
						boolean isSuccess = destFile.createNewFile();
						if (!isSuccess) {
							TT.show(this, getString(R.string.poster_detail_save_failed));
							return;
						}
					} catch (IOException e) {
						// An IOException from createNewFile is only logged, and the write below is
						// still attempted.
						e.printStackTrace();
					}
					
					FileOutputStream fos = null;
					try {
						byte[] bitmapBytes = bitmap2Bytes(bitmap, fileName);
						fos = new FileOutputStream(destFile);
						fos.write(bitmapBytes);
						TT.show(this, "已保存到" + Config.POSTER_STORAGE_PATH + "目录下");
						CommonUtil.updateImageToMediaStore(this, destFile);
					} catch (IOException e) {
						e.printStackTrace();
						// The empty or partly written file goes, so a later download does not find it saved.
						destFile.delete();
						TT.show(this, getString(R.string.poster_detail_save_failed));
					} finally {
						// Flush and close run whether or not the write failed, and an error here
						// is only logged.
						if (fos != null){
							try {
								fos.flush();
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					TT.show(this, "已保存到" + Config.POSTER_STORAGE_PATH + "目录下");
				}
			}
		} else {
			TT.show(this, getString(R.string.poster_detail_no_external_storage));
		}
	}
	
	private static byte[] bitmap2Bytes(Bitmap bm, String fileName) {
		DD.d(TAG, "bitmap2Bytes()");
		// A null bitmap gives null instead of bytes.
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encoded to match the file name's extension. PNG ignores the quality value of 100.
		bm.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, baos);
		
		return baos.toByteArray();
	}
	
	private String getStorageFileName(String url) {
		DD.d(TAG, "getStorageFileName(), url: " + url);
		// The empty result makes saveImage skip saving.
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		// Lower case is used only for the extension test. The MD5 is taken over the URL as given,
		// so two URLs that differ only in case get different names.
		String lowerCaseUrl = url.toLowerCase(Locale.CHINA);
		// Both .jpg and .jpeg map to .jpg. For example, a URL ending in a.JPEG becomes the MD5
		// plus .jpg.
		if (lowerCaseUrl.endsWith(".jpg") || lowerCaseUrl.endsWith(".jpeg")) {
			return DataCacheUtil.md5(url) + ".jpg";
		} else if (lowerCaseUrl.endsWith(".png")) {
			return DataCacheUtil.md5(url) + ".png";
		}
		// Any other or missing extension falls back to .jpg; for example, .webp gives the MD5 plus
		// .jpg, and bitmap2Bytes then encodes JPEG to match.
		return DataCacheUtil.md5(url) + ".jpg";
	}
	
	private void statisticView() {
		DD.d(TAG, "statisticView()");
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("platform", "android");
		param.put("action", "view");
		param.put("type", "postsubject");
		param.put("id", postSubjectId);
		// With a null handler the response is ignored. A view count is sent on create and on every
		// previous or next click, even when the page does not change.
		HttpUtil.get(Config.PATH_STATISTIC, param, null);
	}
	
	private void statisticDownload() {
		DD.d(TAG, "statisticDownload()");
		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("platform", "android");
		param.put("action", "down");
		param.put("type", "postsubject");
		param.put("id", postSubjectId);
		HttpUtil.get(Config.PATH_STATISTIC, param, null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ll_prev:
			prev();
			statisticView();
			break;
		case R.id.ll_next:
			next();
			statisticView();
			break;
		case R.id.ll_download:
			download();
			// The download count is sent even when the list is empty and nothing is saved.
			statisticDownload();
			break;
		default:
			break;
		}
	}

}
