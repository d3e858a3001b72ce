/*
 * Shows a cover image for about three seconds, then opens MainActivity. onCreate starts a timer
 * thread and fetchCoverPage: a cached entity's JSON is read and its image loaded from local
 * storage, then the server is asked for a newer entity (sending the cached datetime) and its
 * picture is downloaded. judgeIfShowCoverPage prefers the server pair over the local pair,
 * displays it and stores it as the new cache, or leaves at once when neither pair is complete. The
 * shared flag isCoverPageState gates every navigation, and skip, Back, the timer and the no-image
 * path clear it.
 */
package com.welrimex.joymainvision.page.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.welrimex.joymainvision.BaseActivity;
import com.welrimex.joymainvision.Config;
import com.welrimex.joymainvision.EncSpecAsyncHttpResponseHandler;
import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.page.data.CoverPageEntity;
import com.welrimex.joymainvision.util.CommonUtil;
import com.welrimex.joymainvision.util.DD;
import com.welrimex.joymainvision.util.DataCacheUtil;
import com.welrimex.joymainvision.util.HttpUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

public class WelcomeActivity extends Activity {
	private static final String TAG = "WelcomeActivity";

	private ImageView ivImage;
	private ImageView ivSkip;

	private boolean isSkipped = false;
	/**
	 * Stays true while the welcome screen is still the destination; once false, pending callbacks
	 * neither navigate nor call judgeIfShowCoverPage.
	 */
	private boolean isCoverPageState = true;

	/**
	 * The local pair comes from the cache and the storage directory, the server pair from the
	 * network; a pair counts only when both its entity and its bitmap are non-null.
	 */
	private CoverPageEntity localEntity;
	private Bitmap localBitmap;
	private CoverPageEntity serverEntity;
	private Bitmap serverBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		init();
		go();
	}

	private void init() {
		DD.d(TAG, "init()");

		ivImage = (ImageView) findViewById(R.id.iv_image);

		ivSkip = (ImageView) findViewById(R.id.iv_skip);
		// Clearing isCoverPageState here stops the timer and any pending load callback from
		// opening MainActivity a second time.
		ivSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DD.d(TAG, "onClick()");
				isSkipped = true;
				isCoverPageState = false;
				BaseActivity.sGotoActivity(WelcomeActivity.this, MainActivity.class);
				finish();
			}
		});
	}

	private void go() {
		DD.d(TAG, "go()");

		// Leave the cover page after three seconds unless it was already left
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interruption is only logged, so the check below just runs earlier than
					// three seconds.
					TimeUnit.SECONDS.sleep(3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Every path that leaves this screen clears isCoverPageState first, so the timer,
				// the skip button, Back and the load callbacks each navigate only while it is still
				// set. The check runs on the UI thread, where all the others run, so only one of them
				// can pass it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isCoverPageState) {
							isCoverPageState = false;
							gotoMainActivity();
						}
					}
				});
			}
		}).start();

		fetchCoverPage();
	}

	private void fetchCoverPage() {
		DD.d(TAG, "fetchCoverPage()");

		// "devicetype" 2 together with the cover page path forms the cache key; clearCoverPage and
		// saveCoverPage rebuild the same map so all three address one entry.
		final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("devicetype", 2);

		final String sResult = DataCacheUtil.getStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(Config.PATH_COVER_PAGE, param));
		DD.d(TAG, "sResult: " + sResult);
		if (!TextUtils.isEmpty(sResult)) {
			localEntity = JSON.parseObject(sResult, CoverPageEntity.class);
		}

		if (localEntity != null) {
			// The name is derived from the picture URL exactly as saveCoverPage names the file, so
			// an image saved on an earlier launch is found here; for example a URL ending ".PNG"
			// maps to md5(url) + ".png".
			String imageFileName = getStorageFileName(localEntity.getPicture());
			String loadPath = "file://" + Config.POSTER_STORAGE_PATH + File.separator + imageFileName;
			DD.d(TAG, "loadPath: " + loadPath);
			ImageLoader.getInstance().loadImage(loadPath, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}

				// A missing or unreadable local file still leads to the server request;
				// localBitmap stays null, so only a server image can then be shown.
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					@SuppressWarnings("unchecked")
					final LinkedHashMap<String, Object> param0 = (LinkedHashMap<String, Object>) param.clone();
					loadFromServer(param0);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {}

				@SuppressWarnings("unchecked")
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The local image is kept as the fallback in case the server yields no usable
					// cover.
					localBitmap = loadedImage;
					final LinkedHashMap<String, Object> param0 = (LinkedHashMap<String, Object>) param.clone();
					loadFromServer(param0);
				}
			});
		}
		else {
			@SuppressWarnings("unchecked")
			final LinkedHashMap<String, Object> param0 = (LinkedHashMap<String, Object>) param.clone();
			loadFromServer(param0);
		}
	}

	private void loadFromServer(LinkedHashMap<String, Object> param) {
		DD.d(TAG, "loadFromServer()");

		// Only a non-zero cached datetime is sent, so a cache without one is requested as if
		// nothing were cached.
		if (localEntity != null && localEntity.getDatetime() != 0) {
			param.put("datetime", localEntity.getDatetime());
		}

		HttpUtil.get(Config.PATH_COVER_PAGE, param, new EncSpecAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String serverdata) {
				DD.d(TAG, "serverdata: " + serverdata);
				if (!TextUtils.isEmpty(serverdata)) {
					serverEntity = JSON.parseObject(serverdata, CoverPageEntity.class);
				}

				// An empty response or a server entity with datetime 0 skips the download, and
				// judgeIfShowCoverPage then falls back to the local pair.
				if (serverEntity != null && serverEntity.getDatetime() != 0) {
					ImageLoader.getInstance().loadImage(serverEntity.getPicture(), new ImageLoadingListener() {
						@Override
						public void onLoadingCancelled(String imageUri, View view) {}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Every outcome of the download ends in judgeIfShowCoverPage, but only
							// while the screen has not been left.
							if (isCoverPageState) {
								judgeIfShowCoverPage();
							}
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							serverBitmap = loadedImage;
							if (isCoverPageState) {
								judgeIfShowCoverPage();
							}
						}
					});
				}
				else {
					if (isCoverPageState) {
						judgeIfShowCoverPage();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				// A network failure also falls back to whatever local pair was loaded.
				if (isCoverPageState) {
					judgeIfShowCoverPage();
				}
			}
		});
	}

	private void judgeIfShowCoverPage() {
		DD.d(TAG, "judgeIfShowCoverPage()");

		CoverPageEntity entity = null;
		Bitmap bitmap = null;
		
		if (localEntity != null && localBitmap != null) {
			entity = localEntity;
			bitmap = localBitmap;
		}

		// A cover page from the server takes precedence over the cached one
		if (serverEntity != null && serverBitmap != null) {
			entity = serverEntity;
			bitmap = serverBitmap;
		}

		// With a complete pair the image is shown and saved, and leaving is left to the
		// three-second timer; without one the activity leaves at once and the cached JSON is
		// cleared, so the next launch starts with no local entity.
		if (entity != null && bitmap != null) {
			final Bitmap bitmap2 = bitmap;
			// Posted to the UI thread so the view is changed there whatever thread this method was
			// called from.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivImage.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap2));
				}
			});
			// Runs on the calling thread, so the file write below happens before this method
			// returns.
			saveCoverPage(entity, bitmap);
		}
		else {
			isCoverPageState = false;
			gotoMainActivity();
			clearCoverPage();
		}
	}

	private void clearCoverPage() {
		DD.d(TAG, "clearCoverPage()");

		LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("devicetype", 2);
		DataCacheUtil.clearStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(Config.PATH_COVER_PAGE, param));
	}

	private void saveCoverPage(CoverPageEntity entity, Bitmap bitmap) {
		DD.d(TAG, "saveCoverPage()");

		final LinkedHashMap<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("devicetype", 2);

		// The JSON is stored before the directory and file name checks, so an early return below
		// still leaves the entity cached without its image; the next launch then fails the local
		// load and goes straight to the server.
		DataCacheUtil.putStringData(Config.JSON_CACHE_PATH, DataCacheUtil.getStoreKey(Config.PATH_COVER_PAGE, param), JSON.toJSONString(entity));

		param.put("datetime", entity.getDatetime());
		String storageDir = Config.POSTER_STORAGE_PATH;
		if (TextUtils.isEmpty(storageDir)) {
			return;
		}

		File dirFile = new File(storageDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		String storageFileName = getStorageFileName(entity.getPicture());
		if (TextUtils.isEmpty(storageFileName)) {
			return;
		}

		File file = new File(storageDir, storageFileName);
		// An existing file of that name is deleted and recreated so the write starts from an empty
		// file.
		if (file.exists()) {
			file.delete();
		}

		try {
			if (!file.createNewFile()) {
				return;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			// The bitmap is always re-encoded as PNG; the file's extension comes only from the
			// URL.
			byte[] bImage = bitmap2Bytes(bitmap);
			fos = new FileOutputStream(file);
			fos.write(bImage);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}
		finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after a successful write, since both catch blocks return first.
		CommonUtil.updateImageToMediaStore(WelcomeActivity.this, file);
	}

	private static byte[] bitmap2Bytes(Bitmap bm) {
		DD.d(TAG, "bitmap2Bytes()");

		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect here.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private String getStorageFileName(String url) {
		DD.d(TAG, "getStorageFileName(), url: " + url);

		if (TextUtils.isEmpty(url)) {
			return "";
		}

		// A fixed locale keeps the extension check independent of the device's language settings.
		final String lowerUrl = url.toLowerCase(Locale.CHINA);
		if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")) {
			return DataCacheUtil.md5(url) + ".jpg";
		}
		else if (lowerUrl.endsWith(".png")) {
			return DataCacheUtil.md5(url) + ".png";
		}
		else {
			// URLs with any other extension, or none, are stored under ".jpg".
			return DataCacheUtil.md5(url) + ".jpg";
		}
	}

	private void gotoMainActivity() {
		DD.d(TAG, "gotoMainActivity()");

		BaseActivity.sGotoActivity(this, MainActivity.class);
		// Finishing removes the welcome screen, so Back from MainActivity does not return here.
		finish();
	}

	@Override
	public void onBackPressed() {
		DD.d(TAG, "onBackPressed()");
		// Clearing the flag before leaving keeps the timer and load callbacks from opening
		// MainActivity after the user has exited.
		isCoverPageState = false;
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		DD.d(TAG, "onPause()");
		// JPush's pause and resume hooks are paired with this activity's lifecycle calls.
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		DD.d(TAG, "onResume()");
		super.onResume();
		JPushInterface.onResume(this);
	}
}
