/*
 * Lists cached employee titles either for managing them or for picking one. In MANAGER mode add
 * and merge rows come first; in SELECT mode the add row comes last, and a tapped or newly added
 * title is passed to the handler. Outside SELECT mode a help row ends the list. When the cache
 * holds no list yet a sync is started and the list redraws when it returns. Tapping a title while
 * managing opens an operation menu whose result either confirms and posts a delete or opens the
 * info screen for that title.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Title;

import java.util.List;

public class EmployeeTitleManagerListFragment extends ManagerListFragment {

	/**
	 * Title last tapped; the menu callback and deleteTitle read it afterwards.
	 */
	private Title currentTitle = null;

	public EmployeeTitleManagerListFragment(CommonListActivity activity) {
		super(activity);
	}
	
	public EmployeeTitleManagerListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
	}

	@Override
	public void fillListView(final List<ListItem> list) {
		if (operate == ActionOperate.MANAGER) {
			list.add(new CmdListItem(R.string.addemployeetitle, mActivity.getString(R.string.addemployeetitle)));
			MergeAction.TITLE_MERGE.addMergeItem(list, mActivity);
		}

		List<Title> titles = PreferenceCache.getTitleList();
		// With no cached list this pass shows no titles; the sync callback redraws once they
		// arrive.
		if (titles == null) {
			MMCUtil.syncTitle(mActivity, true, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object ret) {
					refreshListView();
				}
			});
		} else {
			list.addAll(titles);
		}
		if (operate == ActionOperate.SELECT) {
			list.add(new CmdListItem(R.string.addemployeetitle, mActivity.getString(R.string.addemployeetitle)));
		} else {
			UseInstructionsListFragment.getInstance(mActivity).addHelpItem(list);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmditem) {
		int cmdId = cmditem.cmdStrId;
		if (cmdId == R.string.addemployeetitle) {
			RefreshRequestHandler addtitlehandler = new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object ret) {
					// Only selection mode forwards the new title.
					if (operate == ActionOperate.SELECT) {
						Title newTitle = (Title) ret;
						handler.onRefreshRequest(newTitle);
					}
				}
			};
			mActivity.enter(new EmployeeTitleInfoListFragment(mActivity, addtitlehandler));
		} else{
			// Every other command id is passed both to the merge action and to the help list with
			// the title-manager help key.
			MergeAction.TITLE_MERGE.onMergeItemClick(cmdId, this);
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, cmdId, "H_TITLEMANAGER");
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof Title) {
			currentTitle = (Title) item;
			if (operate == ActionOperate.SELECT) {
				handler.onRefreshRequest(currentTitle);
			} else {
				RefreshRequestHandler titleHandler = new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object ret) {
						// The operation menu is closed before the chosen action runs.
						mActivity.back();
						InfoOperate op = (InfoOperate) ret;
						if (op == InfoOperate.DELETE) {
							ConfirmDialog.open(EmployeeTitleManagerListFragment.this, "确定要删除该员工职位吗", result -> {
								if (result) {
									deleteTitle();
								}
							});
						} else {
							mActivity.enter(new EmployeeTitleInfoListFragment(mActivity, currentTitle, op));
						}
					}
				};
				mActivity.enter(new CommonOperateListFragment(mActivity, "员工职位操作界面", titleHandler));
			}
		}
	}

	@Override
	public String getPromptText() {
		if (operate == ActionOperate.MANAGER) {
			return "员工职位管理界面";
		} else {
			return "员工职位选择界面";
		}
	}

	// 删除员工职位
	private void deleteTitle() {
		MmcAsyncPostDialog postAsyncTask = new MmcAsyncPostDialog(mActivity, null, "删除员工职位");
		// Only the id is sent; after the delete succeeds the cached title is removed and the list
		// is redrawn.
		postAsyncTask.setHeader("id", String.valueOf(currentTitle.getId()));
		postAsyncTask.request(MMCUtil.getUrl("api/title/delete.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("删除成功");
				PreferenceCache.deleteTitle(mActivity, currentTitle);
				refreshListView();
				return true;
			}
		});
	}
}
