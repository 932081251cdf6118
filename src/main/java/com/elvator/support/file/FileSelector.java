/*
 * Lets the user walk down from a start folder and pick one file, returned as an absolute path
 * under the "file" extra. The caller may pass a start folder as "dir" and a name suffix as
 * "suffix"; onCreate builds a filter from the suffix, lists the folder through list() and enters a
 * FileExploreLevel. When the folder is unreadable or holds nothing matching, the activity still
 * ends with RESULT_OK, but with a "result" extra holding the spoken reason and no "file" extra.
 * Each level handles its own clicks: a file ends the activity, a folder enters a new level.
 */
package com.elvator.support.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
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
 * This activity is meant for people who want a file selecter for opening files in Android.
 * 
 */
public class FileSelector extends CommonListActivity {
	File root;
	private FilenameFilter filter;

	/**
	 * 列出文件夹 -- 文件夹在前，文件在后
	 */
	private List<File> list(File root) {
		List<File> list = Arrays.asList(root.listFiles(filter));

		Collections.sort(list, new Comparator<File>() {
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

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEnterString = "选择文件界面";
		Intent intent = getIntent();
		String strPath = intent.getStringExtra("dir");
		final String ext = intent.getStringExtra("suffix");
		if (Fusion.isEmpty(strPath)) {
			// Falls back to the primary external storage root when no start folder is given.
			strPath = Environment.getExternalStorageDirectory().getPath();
		}

		Log.d(strPath);
		root = new File(strPath);
		if (!root.exists() || !root.isDirectory() || !root.canRead()) {
			Log.d("无法访问");
			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", "无法访问" + strPath + "没有那个目录, 或者无法读取目录");
			setResult(RESULT_OK, resultIntent);
			finish();
			return;
		}

		// Created here because it captures ext; list() depends on it, so it must be set before
		// list(root) runs.
		filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File file = new File(dir.getAbsolutePath() + File.separator + filename);
				if (file.isHidden() || !file.canRead()) {
					return false;
				}
				if (Fusion.isEmpty(ext)) {
					return true;
				}
				if (file.isDirectory()) {
					return true;
				}
				// endsWith is case-sensitive, so with ext ".txt" the file "a.txt" is kept but
				// "a.TXT" is dropped; folders pass regardless of suffix so the user can descend.
				return filename.endsWith(ext);
			}
		};

		List<File> files = list(root);
		if (!Fusion.isEmpty(files)) {
			// A level is only ever built from a non-empty list, which getPromptText relies on when
			// it reads files.get(0).
			enter(new FileExploreLevel(this, files));
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("result", "目录下没有符合要求的文件");
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * Holds an already filtered and sorted listing of one folder.
	 */
	public class FileExploreLevel extends CommonListFragment {

		List<File> files;

		@Override
		public String getPromptText() {
			// Derives the folder name from the first entry's parent, since the level stores files
			// rather than the folder itself.
			return "当前目录:" + files.get(0).getParentFile().getName();
		}
		
		public FileExploreLevel(CommonListActivity activity, List<File> files) {
			super(activity);
			this.files = files;
		}

		@Override
		public void fillListView(List<ListItem> homeModel) {
	
			// Add the rest
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// The position i is given as each item's command id, so the click handler can map
				// a row back into files.
				homeModel.add(new CommandListItem(i, file.getName()));
			}
		}
		
		@Override
		public void onCmdItemClicked(final CmdListItem cmd) {
			// Uses cmd.cmdStrId as an index into files, matching the position given to each item
			// in fillListView.
			File file = files.get(cmd.cmdStrId);
			if (file.isFile()) {
				Intent intent = new Intent();
				intent.putExtra("file", file.getAbsolutePath());
				FileSelector.this.setResult(RESULT_OK, intent);
				FileSelector.this.finish();
			} else {
				List<File> subFiles = list(file);
				if (!Fusion.isEmpty(subFiles)) {
					FileSelector.this.enter(new FileExploreLevel(mActivity, subFiles));
				} else {
					// Stays on the current level and only speaks a notice when the chosen folder
					// has nothing matching.
					Fusion.syncForceTTS("目录中没有符合要求的文件");
				}
			}
		}
		
		
	}
}
