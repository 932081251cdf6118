/*
 * Fetches the server's list of backups for a SyncType and opens either a delete list or a recover
 * list from it. Both entry points share acquireSyncFileList, which posts the stored auth token and
 * type ordinal to the backup-list endpoint. handleResponse parses the reply into the
 * BackupQueryResponse held in qr and returns its code, or 1000 when parsing yields null; onSuccess
 * and onFail then read that same qr.
 */
package com.elvator.support.auth.sync;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.auth.DAuth;
import com.elvator.support.ui.CommonListActivity;

public class SyncHelper {
	
	public static void jumpToListForDelete(final CommonListActivity activity,final SyncType bt) {
		// The delete list needs no recover handler, so null is passed.
		acquireSyncFileList(activity, bt, true, null);
	}

	public static void jumpToListForSync(final CommonListActivity activity, final SyncType bt, 
			final IOnRecoverHandler handler) {
		acquireSyncFileList(activity, bt, false, handler);
	}
	
	private static void acquireSyncFileList(final CommonListActivity activity, final SyncType bt, 
			final boolean delete, final IOnRecoverHandler handler) {
		final AsyncPostDialog apd = new AsyncPostDialog(activity, bt.getName(), "获取同步列表");
		apd.setHeader("token", DAuth.getInstance().getAuthToken());
		apd.setHeader("type", String.valueOf(bt.ordinal()));
		apd.request(Fusion.getURL("account.example/account/", "apisync/backuplist.do"), new AsyncPostDialog.IAsyncPostTask() {

			BackupQueryResponse qr = null;

			@Override
			public boolean onSuccess() {
				// An empty list only triggers a spoken message, and no fragment is entered.
				if (Fusion.isEmpty(qr.getSynclist())) {
					Fusion.syncForceTTS("没有找到同步的内容");
				} else {
					if (delete) {
						activity.enter(new SyncListDeleteFragment(activity, 
								qr.getSynclist()));
					} else {
						activity.enter(new SyncListRecoverFragment(activity, bt, 
								qr.getSynclist(), handler));
					}
				}

				return true;
			}

			@Override
			public boolean onFail() {
				// Speaks the server's result text when present and returns true; otherwise returns
				// false.
				if (qr != null && qr.getResult() != null) {
					Fusion.syncForceTTS(qr.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String response) {

				qr = JSON.parseObject(response, BackupQueryResponse.class);
				if (qr != null) {
					return qr.getCode();
				}
				return 1000;
			}
		});
	}
}
