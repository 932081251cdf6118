/*
 * Lets the user browse the device's writable folders and pick one, returning its absolute path as
 * the activity result. onCreate asks DeviceUtil for external storage roots and enters SDCardLevel,
 * which lists each usable card. Picking a card or a subfolder enters a new FileExploreLevel built
 * from list(), which filters and sorts that folder's children. The first entry of every
 * FileExploreLevel returns that folder under the "FilePathName" extra with RESULT_OK and finishes
 * the activity.
 */
package com.elvator.support.file;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.ListItem;
import com.elvator.common2.DeviceUtil;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This activity is meant for people who want a directory selecter for opening folders in Android.
 * 
 */
public class DirectorySelector extends CommonListActivity {
	File root;
	/**
	 * Admits a child only if it is a non-hidden directory the app can write to, so plain files
	 * never appear in the browser.
	 */
	private final FilenameFilter filter = new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			File file = new File(dir.getAbsolutePath() + File.separator
					+ filename);
			return !file.isHidden() && file.isDirectory() && file.canWrite();
		}
	};

	/**
	 * 列出可写的非隐藏文件夹，按名称排序
	 */
	private List<File> list(File root) {
		File[] list = root.listFiles(filter);
		// listFiles gives null when the folder cannot be listed, and that null is passed on;
		// FileExploreLevel tolerates it through the Fusion.isEmpty check.
		if (list == null) {
			return null;
		}
		// 排序算法 -- 先文件夹后文件
		List<File> filelist = Arrays.asList(root.listFiles(filter));
		// Directories sort ahead of files, then entries order by String.compareTo on the name,
		// which is case-sensitive, so "Music" sorts before "data".
		Collections.sort(filelist, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				}
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		return filelist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before enter() so the activity has its spoken entry prompt ready when the first
		// level is shown.
		mEnterString = "选择目录界面,右划选择当前目录";
		String[] externalDirectories = DeviceUtil.getAllExternalStorageDirectories(this, false);
		
		enter(new SDCardLevel(this, externalDirectories));
	}
	
	public class SDCardLevel extends CommonListFragment {
		final String[] sdcards;
		public SDCardLevel(CommonListActivity activity, String[] sdcards) {
			super(activity);
			this.sdcards = sdcards;
		}

		@Override
		public void fillListView(List<ListItem> homeModel) {
			// Only cards that pass the check consume a number, so if the second of three paths is
			// missing the labels run 1 and 2 with no gap.
			int cardNumber=1;
			for (final String path : sdcards) {
				final File f = new File(path);
				final long sz = f.getTotalSpace();
				// Skips paths that do not exist or report zero total space, such as unmounted
				// storage.
				if(f.exists() && sz > 0) {			
					homeModel.add(new CommandListItem("存储卡" + (cardNumber++), new CommandListItem.OnClickedEvent() {
	
						@Override
						public void onClicked(CommandListItem command) {
							DirectorySelector.this.enter(new FileExploreLevel(mActivity, f));
						}
						
					}));
				}
			}
		}

		@Override
		public String getHelpText() {
			return super.getHelpText();
		}

		@Override
		public String getPromptText() {
			return "请选择扩展存储卡";
		}
	}

	/**
	 * One browsing level per folder; each click on a subfolder enters a fresh instance for that
	 * child, so each level keeps only its own folder.
	 */
	public class FileExploreLevel extends CommonListFragment {

		final File dir;

		@Override
		public String getPromptText() {
			return "当前目录:" + dir.getName();
		}
		
		public FileExploreLevel(CommonListActivity activity, File path) {
			super(activity);
			this.dir = path;
		}

		@Override
		public void fillListView(List<ListItem> homeModel) {
			// May be null or empty when the folder cannot be read or has no writable subfolders;
			// only the select item is shown then.
			List<File> files = list(dir);

			// Always the first row, so the current folder can be chosen even when it has no
			// subfolders.
			homeModel.add(new CommandListItem("选择此目录", new CommandListItem.OnClickedEvent() {
				@Override
				public void onClicked(CommandListItem command) {
					Intent intent = new Intent();
					intent.putExtra("FilePathName", dir.getAbsolutePath());
					DirectorySelector.this.setResult(RESULT_OK, intent);
					DirectorySelector.this.finish();
				}
			}));

			// Add the rest
			if (!Fusion.isEmpty(files)) {
				for (int i = 0; i < files.size(); i++) {
					final File file = files.get(i);
					homeModel.add(new CommandListItem(file.getName(), new CommandListItem.OnClickedEvent() {
						@Override
						public void onClicked(CommandListItem command) {
							// Each click descends one level by entering a new FileExploreLevel for
							// the clicked subfolder.
							DirectorySelector.this.enter(new FileExploreLevel(mActivity, file));							
						}
					}));
				}
			}
		}
		
		
	}
}
