/*
 * Shows a sync menu for one SyncType with three commands: back up, recover from a recent backup,
 * and manage backups. Back up and recover first require DAuth.isLogin. Back up then calls the
 * supplied backup handler with the type, and recover opens the server's backup list through
 * SyncHelper with the recover handler. Manage opens the list for deletion with no login check
 * here.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.auth.DAuth;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncFragment extends CommonListFragment {
	private final SyncType syncType;
	private final IOnRecoverHandler recoverHandler;
	private final IOnBackupHandler backupHandler;
	
	public SyncFragment(CommonListActivity activity, SyncType syncType, 
			IOnRecoverHandler recoverHandler, IOnBackupHandler backupHandler) {
		super(activity);
		this.syncType = syncType;
		this.recoverHandler = recoverHandler;
		this.backupHandler = backupHandler;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new CommandListItem(0, mActivity.getString(R.string.item_backup)));
		listModel.add(new CommandListItem(1, mActivity.getString(R.string.item_recover), 
				"可从最近5次备份的数据中选择一个进行恢复"));
		listModel.add(new CommandListItem(2, mActivity.getString(R.string.item_list_sync_manage)));
	}
	
	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch(item.cmdStrId) {
		case 0:
			if (!DAuth.isLogin()) {
				Fusion.syncTTS("您需要登陆一个晨光账户,之后才能进行同步" + syncType.getName());
			} else {
				backupHandler.run(syncType);
			}
			break;
		case 1:
			if (!DAuth.isLogin()) {
				Fusion.syncTTS("您需要登陆一个晨光账户,之后才能进行同步");
			} else {
				SyncHelper.jumpToListForSync(mActivity, syncType, recoverHandler);
			}
			break;
		case 2:
			SyncHelper.jumpToListForDelete(mActivity, syncType);
			break;
		}
		// The base handler runs after every command, including ids that match no case.
		super.onCmdItemClicked(item);
	}

	@Override
	public String getPromptText() {
		return syncType.getName() + "云同步界面";
	}
}
