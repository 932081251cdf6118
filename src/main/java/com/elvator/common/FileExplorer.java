/*
 * Lets the user browse external storage level by level and pick one file, then returns its
 * absolute path in the "FilePathName" extra with RESULT_OK. The first level lists the storage
 * directories. Each deeper level lists one directory, filtered by the InvokeType extra through
 * fileFilter and shown as FileItem rows. fileList holds the chain of opened directories in step
 * with the level stack: filesPrepare lists fileList.get(mCurrentLevel - 1), clicks add to it and
 * back presses remove its last entry.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common2.DeviceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileExplorer extends ListTouchFormActivity {

	/**
	 * Values of the InvokeType extra. Each one picks the file test in fileFilter, and a missing or
	 * zero value makes onCreate cancel the screen.
	 */
	public static final int INVOKE_TYPE_FOR_MUSIC = 1;
	public static final int INVOKE_TYPE_FOR_BOOK = 2;
	public static final int INVOKE_TYPE_BY_SUFFIX = 3;
	public static final int INVOKE_TYPE_FOR_VCF = 4;

    /**
     * Row for one File. A non-null mDescription marks a storage entry from the first level and
     * replaces the file name as its title.
     */
    static class FileItem extends ListItem {
		File mFile = null;
		String mDescription = null;
		
		public FileItem(File f) {
			mFile = f;
			mDescription = null;
		}
		
		public FileItem(File f, String description) {
			mFile = f;
			mDescription = description;
		}
		
		public static boolean isMusicSuffix(String file) {
			// Lower-casing with a fixed locale makes "SONG.MP3" match ".mp3" whatever the device
			// language.
			String s = file.toLowerCase(Locale.ENGLISH);
			if (s.endsWith(".mp3") || s.endsWith(".wav") || s.endsWith(".m4a") || s.endsWith(".3gp") || s.endsWith(".amr")) {
				return true;
			}
			return false;
		}
		
		public static boolean isBookSuffix(String file) {
			String s = file.toLowerCase(Locale.ENGLISH);
			return s.endsWith(".txt");
		}
		
		public static boolean isVcfSuffix(String file) {
			String s = file.toLowerCase(Locale.ENGLISH);
			return s.endsWith(".vcf");
		}

		@Override
		protected String getItem() {
			return mDescription != null ? mDescription : mFile.getName();
		}

		@Override
		protected String getDescription() {
			// Storage entries show their full path, while other directories get the fixed
			// directory label.
			if (mFile.isDirectory()) {
				return mDescription != null ? mFile.getAbsolutePath() : "目录";
			}

			String name = getItem();
			if (isMusicSuffix(name)) {
				return "音乐文件";
			} else if (isBookSuffix(name)) {
				return "书目文件";
			}
			
			// Any other accepted file, such as a .vcf, is labelled with its last-modified time.
			return "其它文件/" + Util.getLongDateString(mFile.lastModified());
		}

		@Override
		protected int getIconResourceId() {
			if (mFile.isDirectory()) {
				return R.drawable.ic_launcher_folder;
			}
			
			String name = getItem();

			if(isBookSuffix(name)) {
				return R.drawable.icon_book;
			}

			if(isMusicSuffix(name)) {
				return R.drawable.ic_mp_song_playback;				
			}
			return 0;
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			
			// A storage entry is spoken by its card label alone, and a file by its name and size.
			if (mFile.isDirectory()) {
				if (mDescription != null) {
					sb.append(mDescription);
				} else {
					sb.append("目录").append(mFile.getName());
				}
			} else {
				sb.append(mFile.getName()).append(",大小").append(Util.getFileSizeSpeakString(mFile.length()));
			}
			
			return sb.toString();
		}
	}

	ArrayList<File> fileList = new ArrayList<File>();
	int invokeType;

	/**
	 * Prefills fileList so the screen opens straight at targetPath. It walks up from the target,
	 * inserting each directory at the front, until it meets a storage directory, then puts "/"
	 * first. With storage "/storage/sd" and target "/storage/sd/Music" the result is ["/",
	 * "/storage/sd", "/storage/sd/Music"].
	 */
	private void setPathEntryInfo(String targetPath) {
		String[] sdcardlist = DeviceUtil.getAllExternalStorageDirectories(this, false);
		File targetPathFile = new File(targetPath);
		File[] files = targetPathFile.listFiles(new fileFilter());
		// With no visible entries or no storage, fileList stays empty and onCreate falls back to
		// "/".
		if (files == null || files.length == 0) {
			return;
		}
		if (sdcardlist == null || sdcardlist.length == 0 || !targetPathFile.isDirectory()) {
			return;
		}
		
		do {
			fileList.add(0, targetPathFile);
		
			boolean bFound = false;
			for (String sdcard : sdcardlist) {
				if (sdcard.equals(targetPathFile.getAbsolutePath())) {
					fileList.add(0, new File("/"));
					bFound = true;
					break;
				}
			}
			
			if (bFound) {
				break;
			}
			
			targetPathFile = targetPathFile.getParentFile();
			String targetPathName = null;
			if (targetPathFile != null) {
				targetPathName = targetPathFile.getAbsolutePath();
			}
			if (targetPathName == null || targetPathName.equals("/mnt")) {
				break;
			}
		} while (true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String targetPath = intent.getStringExtra("TargetPath");
		
		invokeType = intent.getIntExtra("InvokeType", 0);
		
		// Suffix mode needs the Suffix extra; without it, or with no InvokeType, the screen closes
		// cancelled.
		if (invokeType == INVOKE_TYPE_BY_SUFFIX) {
			mRequestedSuffix = intent.getStringExtra("Suffix");
			if (mRequestedSuffix == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else if (invokeType == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		fileList.clear();
		
		if (targetPath != null) {
			File file = new File(targetPath);
			if (file.exists() && file.isDirectory()) {
				setPathEntryInfo(targetPath);
			}
		}
		
		if (fileList.size() == 0) {
			fileList.add(new File("/"));
		}
		mCurrentLevel = fileList.size() - 1;
		
		Level preLevel = new Level(null, levelClickListener, firstLevelPrepare, firstLevelPrepare);
		if (invokeType == INVOKE_TYPE_FOR_BOOK) {
			preLevel.setStrings(getString(R.string.bookfilelist_w), "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
		} else if (invokeType == INVOKE_TYPE_FOR_MUSIC) {
			preLevel.setStrings(getString(R.string.musicfilelist_w), "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
		} else if (invokeType == INVOKE_TYPE_FOR_VCF) {
			preLevel.setStrings("VCF文件查找界面", "VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
		}
		// Pushes the storage level, then directory levels for the entries above the target, and
		// enters the last level built. With one fileList entry the loop is skipped and the storage
		// level is entered.
		for(int i = 0; i < fileList.size() - 1; ++i) {
			if(i == 0) {
				mLevelList.add(preLevel);
				preLevel = new Level(null, levelClickListener, filesPrepare, filesPrepare);
			} else {
				mLevelList.add(preLevel);
			}
		}		
		notifyNewLevelEnter(this, preLevel);
	}
	
	@Override
	public void onBackPressed() {
		// Level 1 is the storage list, so backing out of it cancels the picker.
		if(mCurrentLevel == 1) {
			setResult(Activity.RESULT_CANCELED);
			SessionManager.getInstance().speakNowToEnd("返回");
			finish();		
		} else {
			// Clearing the cache makes filesPrepare list the previous directory again.
			allFileLists = null;
			fileList.remove(fileList.size() - 1);
			notifyBackToPreviousLevel(this);
		}
	}
	
	
	/**
	 * Hidden entries and LOST.DIR are always dropped. Other directories are kept even when empty,
	 * and files must pass the test for invokeType.
	 */
	class fileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			File f = new File(dir, filename);
			if(f.isHidden()) {
				return false;
			}
			
			if("LOST.DIR".equals(filename)) {
				return false;
			}
			            
			if(f.isDirectory()) {
				return true;
			}
			
			switch(invokeType) {
			case INVOKE_TYPE_FOR_MUSIC:return FileItem.isMusicSuffix(filename);
			case INVOKE_TYPE_FOR_BOOK: return FileItem.isBookSuffix(filename);
			// Only the file name is lower-cased, so ".pdf" matches "A.PDF".
			case INVOKE_TYPE_BY_SUFFIX : return filename.toLowerCase(Locale.ENGLISH).endsWith(mRequestedSuffix);
			case INVOKE_TYPE_FOR_VCF : return FileItem.isVcfSuffix(filename);
			default : return false;
			}
		}		
	}

	File[] allFileLists = null;
	/**
	 * Reuses allFileLists when the click handler has already listed this directory.
	 */
	IdsPrepareInterface filesPrepare = new IdsPrepareInterface() {
		
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			File curFile = fileList.get(mCurrentLevel - 1);			
			if (allFileLists == null) {
				allFileLists = curFile.listFiles(new fileFilter());
			}
			
			if (allFileLists != null && allFileLists.length > 0) {
				// Arrays.asList is backed by the array, so the sort also reorders allFileLists.
				// Directories come first, then names by String.compareTo, so "B" comes before "a".
				List<File> files = Arrays.asList(allFileLists);		
				Collections.sort(files, new Comparator<File>(){

					@Override
					public int compare(File lhs, File rhs) {
						if (lhs.isDirectory() && rhs.isFile()) {
							return -1;
						}
						if (lhs.isFile() && rhs.isDirectory()) {
							return 1;
						}
						return lhs.getName().compareTo(rhs.getName());
					}
				});
				
				for (File file : files) {
					mItemList.add(new FileItem(file));
				}
			}
		}
	};
	
	/**
	 * A directory opens a new level only when its filtered listing is non-empty. That listing is
	 * kept in allFileLists for filesPrepare.
	 */
	AdapterView.OnItemClickListener levelClickListener = new android.widget.AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileItem item = (FileItem) mItemList.get(position);
			if (item.mFile.isDirectory()) {
				allFileLists = item.mFile.listFiles(new fileFilter());
				if (allFileLists != null && allFileLists.length > 0) {
					//文件夹，保存担当前级进入下一级
					if (fileList.size() > mCurrentLevel) {
						fileList.set(mCurrentLevel - 1, item.mFile);
					} else {
						fileList.add(item.mFile);
					}

					SessionManager.getInstance().speakNowToEnd("进入");

					Level level = new Level(null, levelClickListener, filesPrepare, filesPrepare);
					if (invokeType == INVOKE_TYPE_FOR_BOOK) {
						level.setStrings("", getString(R.string.bookfilelist_w) + "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。选中并单击一个书目，进入书目阅读界面。");
					} else if (invokeType == INVOKE_TYPE_FOR_MUSIC) {
						level.setStrings("", getString(R.string.musicfilelist_w) + "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。选中单击一条音乐，进入音乐播放界面。");
					} else if (invokeType == INVOKE_TYPE_FOR_VCF) {
						level.setStrings("VCF文件查找界面", "VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
					}
					notifyNewLevelEnter(FileExplorer.this, level);
				} else {
					SessionManager.getInstance().speakNowToEnd("此目录下没有文件");
				}
			} else {
				Intent intent = new Intent();
				intent.putExtra("FilePathName", item.mFile.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};
	
	String mRequestedSuffix = null;
	
	/**
	 * Numbers only the storage directories that exist and report space: if the second of three is
	 * absent, the others become card 1 and card 2.
	 */
	IdsPrepareInterface firstLevelPrepare =new IdsPrepareInterface() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			
			String[] sdcardlist = DeviceUtil.getAllExternalStorageDirectories(FileExplorer.this, false);
			int idx = 1;
			for(String path : sdcardlist) {
				File f = new File(path);
				if(f.exists() && f.getTotalSpace() > 0) {
					mItemList.add(new FileItem(f, "存储卡" + idx++));
				}
			}
		}
	};
}
