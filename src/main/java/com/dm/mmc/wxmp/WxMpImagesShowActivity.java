/*
 * Shows a list of image URLs one at a time. Each image is downloaded on a background
 * HandlerThread, and the decoded bitmap is handed to a main-thread handler for display. A vertical
 * swipe of more than 400 pixels moves to the next or previous URL, and a leftward swipe of more
 * than 200 pixels closes the screen. A synchronized tick counter is bumped before each new
 * download is queued, so a download that finishes after the user has moved on drops its result.
 * Callers start the screen through enterWxMpImagesShowActivity, which packs the URLs into the
 * intent extra that onCreate reads.
 */
package com.dm.mmc.wxmp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WxMpImagesShowActivity extends Activity {

	private Bitmap bitmap;
	private ImageView imageView;
	/**
	 * Runs on the main thread. Message 1 (sent when a download throws) finishes the activity, and
	 * any other message shows whatever the download runnable last stored in the bitmap field.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1) {
				imageView.setImageBitmap(bitmap);
			} else {
				finish();
			}
		}
	};
	/**
	 * Intent extra key shared by the launcher method and onCreate, holding the URLs as a String
	 * array.
	 */
	private static final String DATA_URLS = "DATA_URLS";
	private List<String> urlList;
	private int curImageIndex;
	private HandlerThread downloadHandlerThread;
	private Handler downloadImageHandler;
	/**
	 * Bumped on each image switch; a running download compares its snapshot against it to tell
	 * whether its result is stale. Both threads read it, so it is accessed only through the
	 * synchronized helpers.
	 */
	private int tickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netimage);
		imageView = (ImageView) this.findViewById(R.id.netimage);
		String[] urls = getIntent().getStringArrayExtra(DATA_URLS);
		urlList = new ArrayList<String>();
		// The extra must be present, since Collections.addAll throws on a null array.
		Collections.addAll(urlList, urls);
		downloadHandlerThread = new HandlerThread("downloadThread");
		downloadHandlerThread.start();
		// Binding this handler to the background looper makes posted runnables run off the main
		// thread, where network I/O is allowed.
		downloadImageHandler = new Handler(downloadHandlerThread.getLooper());
		curImageIndex = 0;
		downloadImageHandler.postAtFrontOfQueue(downloadImageRunnable);
	}

	@Override
	protected void onDestroy() {
		downloadHandlerThread.quit();
		downloadImageHandler.removeCallbacks(downloadImageRunnable);
		super.onDestroy();
	}

	private synchronized void addTickCount() {
		tickCount ++;
	}

	private synchronized int getTickCount() {
		return tickCount;
	}

	/**
	 * The tick snapshot is taken before any network work. If changeImage bumps the counter while
	 * this fetch is in flight, the later checks return without posting.
	 */
	private Runnable downloadImageRunnable = new Runnable() {
		@Override
		public void run() {
			int currentCount = getTickCount();
			HttpURLConnection conn = null;
			try {
				// Clamps a stray index into range; with 3 URLs an index of 3 becomes 2. With an
				// empty list the index becomes -1, get throws, and the catch block closes the
				// screen.
				if (curImageIndex < 0) {
					curImageIndex = 0;
				} else if (curImageIndex >= urlList.size()) {
					curImageIndex = urlList.size() - 1;
				}
				URL url = new URL(urlList.get(curImageIndex));
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					// decodeStream returns null for data it cannot decode, and the display step
					// then clears the image.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					if (currentCount != getTickCount()) {
						return ;
					}
					handler.sendEmptyMessage(0);
				} else if (currentCount == getTickCount()) {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				Log.d("DM_DEBUG", e.toString(), e);
				if (currentCount != getTickCount()) {
					return ;
				}
				handler.sendEmptyMessage(1);
			} finally {
				if (conn != null) {
					// Runs on every path, including the early stale returns.
					conn.disconnect();
				}
			}
		}
	};

	/**
	 * Moves the index by one and queues a fresh download. At either end it calls syncPrompt,
	 * restores the index and queues nothing; with 3 URLs at index 2, next makes it 3, which is
	 * reset to 2.
	 */
	private void changeImage(boolean next) {
		if (next) {
			if (++ curImageIndex >= urlList.size()) {
				MMCUtil.syncPrompt("已经是最后一张图片了");
				curImageIndex = urlList.size() - 1;
			} else {
				// The tick is bumped before the queued runnable is replaced, so a fetch already
				// running sees the change and discards its result.
				addTickCount();
				downloadImageHandler.removeCallbacks(downloadImageRunnable);
				downloadImageHandler.post(downloadImageRunnable);
			}
		} else {
			if (-- curImageIndex < 0) {
				MMCUtil.syncPrompt("已经是第一张图片了");
				curImageIndex = 0;
			} else {
				addTickCount();
				downloadImageHandler.removeCallbacks(downloadImageRunnable);
				downloadImageHandler.post(downloadImageRunnable);
			}
		}
	}

	/**
	 * x and y hold the touch-down point, and actionStart lets one gesture trigger at most one
	 * action until the next ACTION_DOWN.
	 */
	private int x, y;
	private boolean actionStart;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			actionStart = true;
			x = (int) event.getX();
			y = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int _x = (int) event.getX();
			int _y = (int) event.getY();
			// The dominant axis of the movement decides between the close gesture and the
			// image-switch gestures.
			if (Math.abs(_x - x) > Math.abs(_y - y)) {
				if (actionStart) {
					// A positive x - _x means the finger moved left.
					if (x - _x > 200) {
						actionStart = false;
						finish();
					}
				}
			} else {
				// The finger moved up more than 400 pixels, which shows the next image.
				if (actionStart && y > _y && y - _y > 400) {
					actionStart = false;
					changeImage(true);
					break;
				}
				// The finger moved down more than 400 pixels, which shows the previous image.
				if (actionStart && y < _y && _y - y > 400) {
					actionStart = false;
					changeImage(false);
					break;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		// Every event is consumed, so the MOVE events of the gesture keep arriving.
		return true;
	}

	/**
	 * dataUrls must be non-null; it is copied into an array because the extra is read back with
	 * getStringArrayExtra.
	 */
	public static void enterWxMpImagesShowActivity(Activity oldActivity, List<String> dataUrls) {
		Intent intent = new Intent(oldActivity, WxMpImagesShowActivity.class);
		intent.putExtra(DATA_URLS, dataUrls.toArray(new String[dataUrls.size()]));
		oldActivity.startActivity(intent);
	}
}
