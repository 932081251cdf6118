/*
 * Backs notes up to the sync server and restores them from it as zipped JSON files. backup reads
 * every note with del=0 ordered by mdate and writes each one as <id>.note in the notesync
 * directory. It then zips the .note files there into note.zip and checks size and network before
 * handing the zip to Sync.upload. restore gives Sync.restore a download handler that unzips into
 * the same directory, parses each .note file into a NoteBean and passes the list to
 * recoverDatabase, which inserts only notes not already present among live rows.
 */
package com.elvator.support.auth.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.file.FileUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoteSync {

	/**
	 * Runs one query for all live notes and rescans it from the first row for each incoming bean,
	 * so cost grows with beans times rows. A bean counts as a duplicate only when both content and
	 * cdate equal those of some live row.
	 */
	public static void recoverDatabase(final Activity activity, List<NoteBean> beans) {

		ContentResolver cr = activity.getContentResolver();
		String[] projection = new String[] {
			"content",
			"cdate"
		};
		String whereClause = "del=? ";
		String[] whereArgs = {"0"};

		Cursor cursor = cr.query(
				NoteTable.CONTENT_URI, projection, whereClause, whereArgs, null);

		for (int i = 0; i < beans.size(); i++) {
			ContentValues cv = beans.get(i).getContentValues();
			boolean isDup = false;
			if (cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						String content = cursor.getString(cursor.getColumnIndex("content"));
						// cdate is read as a string and compared with getAsString, so both sides
						// are the decimal text of the same integer, e.g. "1700000000".
						String cdate = cursor.getString(cursor.getColumnIndex("cdate"));
						if (cv.get("content").equals(content) 
								&& cv.getAsString("cdate").equals(cdate)) {
							isDup = true;
							break;
						}
					} while (cursor.moveToNext());
				}
			}
			
			// Rows with del not 0 are absent from the cursor, so a note matching only a deleted
			// row is inserted again.
			if (!isDup){
				cr.insert(NoteTable.CONTENT_URI, cv);
			}
		}

		if (cursor != null){
			cursor.close();
		}
	}

	/**
	 * Returns the first matching row, or null when there is none; the null projection fetches
	 * every column that fromCursor reads.
	 */
	static NoteBean get(final ContentResolver cr, int id) {
		NoteBean bean = null;

		String whereClause = "id=? ";
		String orderClause = "mdate";
		String[] whereArgs = {String.valueOf(id)};
		Cursor cursor = cr.query(NoteTable.CONTENT_URI, null, whereClause, whereArgs, orderClause);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				bean = NoteBean.fromCursor(cursor);
			}
			cursor.close();
		}

		return bean;
	}

	/**
	 * doInBackground returns 200 once the zip is built, -1 for a missing cursor or a zip error, -2
	 * when no notes exist and -3 when no network is found; onFail turns -2, -3 and every other
	 * code into spoken messages.
	 */
	public static void backup(final Activity activity, final String authToken) {
		final File dir = SyncUtil.syncDir(activity, "notesync");
		final File zipFile = new File(activity.getFilesDir() + File.separator + "note.zip");
		// Filled on the background thread and read there; a new empty list is made for each backup
		// call.
		final List<NoteBean> notes = new ArrayList<NoteBean>();

		AsyncTaskDialog.open(activity, "晨光记事", "准备同步到云端的数据", new DefaultAsyncTask() {

			@Override
			public Integer doInBackground(AsyncTaskDialog pd) {
				if (Fusion.getNetworkType(activity) < 0) {
					return -3;
				}

				final ContentResolver cr = activity.getContentResolver();
				String whereClause = "del=? ";
				String orderClause = "mdate";
				String[] whereArgs = {"0"};

				// Only ids are read here; each note is then reloaded in full through get, which
				// costs one query per note.
				Cursor cursor = cr.query(NoteTable.CONTENT_URI, new String[]{"id"}, 
						whereClause, whereArgs, orderClause);

				if (cursor == null) {
					return -1;
				}

				while(cursor.moveToNext()) {
					NoteBean nb = NoteSync.get(cr, 
							cursor.getInt(cursor.getColumnIndex("id")));
					if (nb != null) {
						notes.add(nb);
					}
				}
				cursor.close();

				if (Fusion.isEmpty(notes)) {
					return -2;
				}
				
				for(NoteBean nb : notes) {
					FileUtil.writeContent(dir.getAbsolutePath() + File.separator + 
							 nb.getId() + ".note",	JSON.toJSONString(nb, 
									NoteBean.filter, SerializerFeature.PrettyFormat));
				}

				// Zips whatever .note files the directory holds at the moment it is listed.
				File[] sourceFiles = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						Log.d(filename);
						return filename.endsWith(".note");
					}
				});

				try {
					Zip.zipFiles(sourceFiles, zipFile);
					return 200;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			public boolean onSuccess() {
				// 3 * 1024 * 1024 is 3,145,728 bytes; a larger zip is not uploaded, and the user
				// only gets a confirm dialog and a spoken notice.
				if (zipFile.length() > 3 * 1024 * 1024L) {
					ConfirmDialog.open(activity,
							"无法备份超过3兆的记事数据", new FullScreenDialog.onResultListener(){

								@Override
								public void onResult(boolean stopped) {
									Fusion.syncTTS("取消备份,无法备份超过3兆的记事数据");			
								}});
					return true;
				}

				// The network type is read again after the background step instead of reusing the
				// earlier check.
				int netType = Fusion.getNetworkType(activity);
				if (netType > -1) {
					// A mobile network asks for confirmation and shows the upload size; other
					// non-negative types upload directly.
					if (netType == ConnectivityManager.TYPE_MOBILE) {
						ConfirmDialog.open(activity, 
								"本次同步备份大概需要"+ Formatter.formatSize(zipFile.length()) + "的流量,确定开始同步吗?", 
								new FullScreenDialog.onResultListener(){
							@Override
							public void onResult(boolean ok) {
								if (ok) {
									Sync.upload(activity, authToken, SyncType.SYNC_NOTE, zipFile);
								}
							}
						});

					} else {
						Sync.upload(activity, authToken, SyncType.SYNC_NOTE, zipFile);
					}
				} else {
					Fusion.toast(activity, "您当前似乎没有可用的网络,请打开数据网络后再试");
				}
				return true;
			}

			@Override
			public boolean onFail(int errCode) {
				if (errCode == -2) {
					Fusion.syncForceTTS("没有需要同步的数据");
				} else if (errCode == -3) {
					Fusion.syncForceTTS("当前没有可用的网络连接");
				} else {
					Fusion.syncForceTTS("备份失败,无法访问数据库");
				}
				return true;
			}
		});
	}

	/**
	 * id selects which server-side backup to fetch; Sync.restore sends it as a header.
	 */
	public static void restore(final Activity activity, final String authToken, int id) {
		final File dir = SyncUtil.syncDir(activity, "notesync");
		final List<NoteBean> notes = new ArrayList<NoteBean>();

		Sync.restore(activity, authToken, SyncType.SYNC_NOTE, id, new Sync.IRestoreHandler() {

			@Override
			public boolean onDownload(File targetFile) {
				try {
					Zip.upZipFile(targetFile, dir.getAbsolutePath());

					File[] files = dir.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".note");
						}
					});

					for(File file : files) {
						String content = FileUtil.getContent(file);
						Log.d(content);
						// Fields absent from the JSON, such as id, keep their bean defaults; beans
						// that Fusion.isEmpty rejects are skipped.
						NoteBean nb = JSON.parseObject(content, NoteBean.class);
						if (!Fusion.isEmpty(nb)) {
							notes.add(nb);
						}
					}

					if (Fusion.isEmpty(notes)) {
						Fusion.syncForceTTS("没有需要恢复的数据");
						return true;
					}

					// Returns false after inserting, and true on the empty and error paths once it
					// has spoken its own message.
					recoverDatabase(activity, notes);

					return false;
				} catch (Exception e) {
					e.printStackTrace();
					Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
					return true;
				}
			}
		});
	}
}
