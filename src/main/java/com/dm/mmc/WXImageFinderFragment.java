/*
 * Loads every JPEG, PNG, JPG or GIF from the device's external media store on a background thread
 * and groups them into a map keyed by a category label derived from each image's parent folder. A
 * main-thread handler then dismisses the progress dialog and rebuilds the list, which shows a
 * search command followed by one entry per group. Choosing a group, or a name search across all
 * groups, opens a nested list of images. Picking an image offers viewing it or sending its path to
 * the refresh handler given at construction.
 */
package com.dm.mmc;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.support.ShowWXImageActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WXImageFinderFragment extends CommonListFragment {

	/**
	 * Created in findAllImages and cancelled and nulled by handlerSearch, so a later load can show
	 * a fresh dialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Stays null until the first fillListView, so null also means "not loaded yet"; it is filled
	 * by the worker thread and read on the main thread after the handler message.
	 */
	private HashMap<String, List<MyPicItem>> images;
	
	/**
	 * Reused across searches: the same list instance is cleared, refilled and handed to each new
	 * PicCtrlFragment.
	 */
	private List<MyPicItem> items;
	
	/**
	 * 图片分类完成
	 */
	private Handler handlerSearch = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed before the result check, so it goes away on both success and
			// failure.
			if(progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			// The worker sends 1 for a null cursor or any exception, and 0 after all rows are
			// grouped.
			if(msg.what == 1) {//找出所有图片出错
				mActivity.back();
				return ;
			}
			// refreshListView calls fillListView again, which now sees a non-null map and builds
			// the entries.
			refreshListView();
		}
	};
	
	/**
	 * 开始查找所有手机里的图片
	 */
	private Runnable searchAllImagesRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Uri packageURI = Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver resolver = mActivity.getContentResolver();
				
				StringBuilder where = new StringBuilder();
				where.append(Images.Media.MIME_TYPE + "=? or ");
				where.append(Images.Media.MIME_TYPE + "=? or ");
				where.append(Images.Media.MIME_TYPE + "=? or ");
				where.append(Images.Media.MIME_TYPE + "=?");
				// A null projection returns all columns; the sort column has no direction, so rows
				// come in ascending DATE_MODIFIED order.
				Cursor cursor = resolver.query(packageURI, null, where.toString(),
					new String[] { "image/jpeg", "image/png", "image/jpg", "image/gif" }, 
						Images.Media.DATE_MODIFIED);
				if (cursor == null) {
					handlerSearch.sendEmptyMessage(1);
					return ;
				}
				try {
				while (cursor.moveToNext()) {
					// 获取图片的路径
					String path = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
					// The category comes from the parent directory name, for example
					// /sdcard/DCIM/Camera/a.jpg gives "Camera"; a path with no parent makes
					// getParentFile return null, and the resulting exception is caught below and
					// reported as failure.
					String key=getSwitchImageFloder(new File(path).getParentFile().getName());
					/**
					 * 获得图片创建时间
					 */
					String displayName = cursor.getString(cursor.getColumnIndex(Images.Media.DISPLAY_NAME));
					// DATE_ADDED is in seconds, which is why it is multiplied by 1000 to build the
					// Date in milliseconds.
					long createDate = cursor.getLong(cursor.getColumnIndex(Images.Media.DATE_ADDED));
	
					SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
					String time = format.format(new Date(createDate * 1000));
					long pictureSize = cursor.getLong(cursor.getColumnIndex(Images.Media.SIZE));
					String pictureSizeDesc = parseSizeInfo(pictureSize);
	
					//每一张图片的列表项
					MyPicItem item = new MyPicItem(0, displayName, "创建时间：" + time + ", 图片大小：" + pictureSizeDesc);
					item.setPath(path);
					item.setName(displayName);
					// The first image of a category creates its list; later ones are appended to
					// it.
					if(!images.containsKey(key)) {
						List<MyPicItem> items = new ArrayList<MyPicItem>();
						items.add(item);
						images.put(key, items);
					}
					else {
						images.get(key).add(item);
					}
				}
	
				} finally {
					// The cursor is closed even when a row throws, and the exception then reaches
					// the outer catch.
					cursor.close();
				}
				
				handlerSearch.sendEmptyMessage(0);
				
			} catch (Exception e) {
				Log.d("DM_DEBUG", e.toString(), e);
				handlerSearch.sendEmptyMessage(1);
			}
		}
	};
	
	public WXImageFinderFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
	}
	
	@Override
	public String getPromptText() {
		return "图片选择界面";
	}
	
	/**
	 * 刷新列表
	 */
	@Override
	public void fillListView(List<ListItem> listItems) {
		// On the first call nothing is added; the entries appear after the handler refreshes the
		// list.
		if(images == null) {
			findAllImages();
		}
		else {
			listItems.add(new CmdListItem(R.string.search, mActivity.getString(R.string.search)));
			// HashMap iteration gives no fixed order, so group order may vary between loads.
			for(String key : images.keySet()) {
				// The group label becomes the item's text, which onCmdItemClicked later reads as
				// cmdStr to look up the map.
				listItems.add(new MmcListItem(0, key));
			}
		}
	}
	
	/**
	 * 列表项切换
	 */
	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// Any command other than search is treated as a group entry.
		if(item.cmdStrId == R.string.search) {
			MmcInputDialog.openInput(this, "请输入需要查找的图片名称", "", InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				
				@Override
				public void onInput(String text) {
					if(TextUtils.isEmpty(text)) {
						MMCUtil.syncForcePrompt("搜索的内容不能为空！");
					}
					else {
						searchPicForName(text);
					}
				}
			});
		}
		else {
			String key = item.cmdStr;
			// The group's own list instance is passed, not a copy.
			mActivity.enter(new PicCtrlFragment(mActivity, images.get(key)));
		}
		
	}
	
	/**
	 * 开始查找所有手机里的图片
	 */
	private void findAllImages() {
		if(images == null) {
			images = new HashMap<String, List<MyPicItem>>();
		}
		
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(mActivity, null, "正在加载图片！");
		}
		
		// Each call starts a new thread running the same shared Runnable.
		new Thread(searchAllImagesRunnable).start();
	}
	
	/**
	 * 根据名称搜索图片
	 * @param picName
	 */
	private void searchPicForName(String picName) {
		// Matching is a case-sensitive substring test on the display name, so "IMG" finds
		// "IMG_01.jpg" but not "img_01.jpg"; images with an empty name are skipped.
		if(items == null) {
			items = new ArrayList<WXImageFinderFragment.MyPicItem>();
		}
		else {
			items.clear();
		}
		for(String key : images.keySet()) {
			for(MyPicItem ite : images.get(key)) {
				if(!TextUtils.isEmpty(ite.getName())) {
					if(ite.getName().contains(picName)) {
						items.add(ite);
					}
				}
			}
		}
		
		// With no match, only a prompt is shown and no screen is opened.
		if(items.size() == 0) {
			MMCUtil.syncForcePrompt("没有找到相关的图片!");
			return ;
		}
		
		mActivity.enter(new PicCtrlFragment(mActivity, items));
	}
	
	/**
	 * Lists the images it is given; command clicks are routed to onDataItemClicked, so both
	 * callbacks lead to the same action screen.
	 */
	private class PicCtrlFragment extends CommonListFragment {
		
		private List<MyPicItem> picItems;
		
		public PicCtrlFragment(CommonListActivity activity, List<MyPicItem> items) {
			super(activity);
			
			picItems = items;
		}

		@Override
		public void fillListView(List<ListItem> listItems) {
			listItems.addAll(picItems);
		}

		@Override
		public void onCmdItemClicked(CmdListItem item) {
			onDataItemClicked(item);
		}

		@Override
		public void onDataItemClicked(ListItem item) {
			if(item instanceof MyPicItem) {
				// Kept final so the anonymous action fragment can capture it.
				final String path = ((MyPicItem)item).getPath();
				
				mActivity.enter(new CommonListFragment(mActivity) {

					@Override
					public void fillListView(List<ListItem> listItems) {
						listItems.add(new MmcListItem(R.string.check, mActivity.getString(R.string.check)));
						listItems.add(new MmcListItem(R.string.send, mActivity.getString(R.string.send)));
					}

					@Override
					public void onCmdItemClicked(CmdListItem item) {
						switch (item.cmdStrId) {
						case R.string.check:
							Intent intent = new Intent(mActivity, ShowWXImageActivity.class);
							intent.putExtra("mediaPath", path);
							mActivity.startActivity(intent);
							break;
							
						case R.string.send:
							// Send hands the path to the handler passed to the outer fragment's
							// constructor, then asks the activity to go back with a level count of
							// 3.
							WXImageFinderFragment.this.handler.onRefreshRequest(path);
							mActivity.notifyBackToPreviousLevel(mActivity, 3);
							break;
						}
					}

					@Override
					public String getPromptText() {
						return "图片操作界面";
					}
					
				});
			}
		}

		@Override
		public String getPromptText() {
			return "图片选择界面";
		}
		
	}
	
	/**
	 * 对数据进行分类
	 */
	private static String getSwitchImageFloder(final String data) {
		if (TextUtils.isEmpty(data)) {
			return "空文件夹";
		}
		if (data.contains("WeiXin")) {
			return "微信";
		} else if (data.contains("QQ_")) {
			return "QQ";
		} else if (data.contains("face")) {
			return "相册";
		} else if (data.contains("Camera")) {
			return "图库";
		} else if (data.contains("DCIM")) {
			return "相机";
		} else if (data.contains("Screenshots")) {
			return "屏幕截图";
		}else if(data.contains("lockscreen")){
			return "锁屏";
		}else if(data.contains("wallpaper")||data.contains("Wallpaper")){
			return "壁纸";
		}
		else
			return data;
	}
	
	/**
	 * 显示图片文件文件大小信息
	 * @param size
	 */
	private String parseSizeInfo(long size) {
		float sizeK, sizeM, sizeDisplay;
		String unit;
		sizeK = (float) size / 1024f;
		sizeM = sizeK / 1024f;
		if (sizeM > 1) {
			sizeDisplay = sizeM;
			unit = "M";
		} else {
			sizeDisplay = sizeK;
			unit = "kb";
		}
		return MMCUtil.getFloatStr(sizeDisplay) + unit;
	}
	
	/**
	 * A list item that also carries the file path, used by view and send, and the display name,
	 * used by name search.
	 */
	private class MyPicItem extends MmcListItem {
		
		//存储图片路径
		private String path;
		
		private String name;

		MyPicItem(int cmdStrId, String cmdStr, String cmdDes) {
			super(cmdStrId, cmdStr, cmdDes);
		}
		
		/**
		 * @return the path
		 */
		public String getPath() {
			return path;
		}
		/**
		 * @param path the path to set
		 */
		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		
	}
}
