/*
 * List screen for income/expense categories, backed by the list in `PreferenceCache`. When that
 * list is null, it is fetched once, stored, and the screen refilled. Adding opens the edit form.
 * Clicking an item either hands it to the caller in SELECT mode or opens an operation menu leading
 * to delete or the edit form. `currentBalanceItem` carries the clicked item from the click into
 * those later callbacks.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BalanceItem;

import java.util.List;

public class BalanceItemManagerListFragment extends ManagerListFragment {
	/**
	 * Set on each data-item click and read by the delete request and the edit-form launch that
	 * follow it.
	 */
	private BalanceItem currentBalanceItem = null;

	public BalanceItemManagerListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	public BalanceItemManagerListFragment(CommonListActivity mActivity,
			CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		List<BalanceItem> balanceItems = PreferenceCache.getBalanceItems();

		// Null means not loaded yet; an empty list counts as loaded and is not fetched again.
		if (balanceItems == null) {
			MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,
					null, "加载收支类型列表");
			postDialog.setHeader("page", String.valueOf(-1));
			postDialog.request(
					MMCUtil.getUrl("api/balanceitem/querylist.do"),
					new AsyncPostDialog.IAsyncPostTask() {
						// Holds the body parsed in `handleResponse` so that `onSuccess` and
						// `onFail` can read it.
						QueryResponse<BalanceItem> response = null;

						@Override
						public boolean onSuccess() {
							PreferenceCache.setBalanceItems(response.getItems());
							// Refilling finds the cache set now, so it lists the items instead of
							// requesting again.
							refreshListView();
							return true;
						}

						@Override
						public boolean onFail() {
							// A list-empty code is treated as handled and the screen stays open;
							// the cache remains null, so the next fill requests again.
							if(MMCUtil.isListEmptyCode(response)) {
								return true;
							}
							// The `finally` leaves the screen on every other failure, even when no
							// message is available and `false` is returned.
							try {
								if (response == null || response.getResult() == null) {
									return false;
								}
								MMCUtil.syncForcePrompt(response.getResult());
							} finally {
								mActivity.back();
							}
							return true;
						}

						@Override
						public int handleResponse(String responseEntity)
								throws Exception {
							try {
								response = JSON.parseObject(responseEntity,
										new TypeReference<QueryResponse<BalanceItem>>() {
										});
								// Any parse failure or null result is reported as
								// `HANDLE_EXCEPTION` instead of a response code.
								if (response != null)
									return response.getCode();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return AsyncPostDialog.HANDLE_EXCEPTION;
						}
					});
		} else {
			listModel.addAll(balanceItems);
		}

		// The add row is always appended, so it shows even while the list is still loading.
		listModel.add(new MmcListItem(R.string.addbalanceitem, mActivity
				.getString(R.string.addbalanceitem)));

	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.addbalanceitem:
			// 进入添加收支类型界面
			mActivity.enter(new BalanceItemInfoListFragment(mActivity,
					new CommonListFragment.RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object data) {
							// Called by the edit form after the new item is cached; `back` pops
							// that form, and only in SELECT mode is the new item passed to the
							// caller.
							mActivity.back();
							if (operate == ActionOperate.SELECT) {// 从外界进入
								handler.onRefreshRequest(data);
							}
						}
					}));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (!(item instanceof BalanceItem))
			return;

		currentBalanceItem = (BalanceItem) item;
		// In SELECT mode the click picks the item for the caller instead of opening the operation
		// menu.
		if (operate == ActionOperate.SELECT) {
			handler.onRefreshRequest(currentBalanceItem);
		} else {
			mActivity.enter(new CommonOperateListFragment(mActivity,
					"收支类型操作界面", new CommonListFragment.RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object data) {
							mActivity.back();
							// The operation menu reports the chosen action as an `InfoOperate`.
							InfoOperate operate = (InfoOperate) data;
							if (operate == InfoOperate.DELETE) {
								ConfirmDialog.open(mActivity, "确定要删除该收支类型吗？",
										new FullScreenDialog.onResultListener() {
											@Override
											public void onResult(boolean result) {
												if (result)
													deleteBalanceItem();
											}
										});
							} else {
								// Any non-delete operation opens the edit form on the same cached
								// instance.
								mActivity
										.enter(new BalanceItemInfoListFragment(
												mActivity, currentBalanceItem,
												operate));
							}
						}
					}));
		}
	}

	private void deleteBalanceItem() {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null,
				"删除收支类型");
		postDialog.setHeader("id", String.valueOf(currentBalanceItem.getId()));
		postDialog.request(MMCUtil.getUrl("api/balanceitem/delete.do"),
				new ApiResponseIAsyncPostTask() {
					@Override
					public boolean onSuccess() {
						// Removes by object from the cached list; this is the same instance the
						// list was filled from.
						PreferenceCache.getBalanceItems().remove(currentBalanceItem);
						MMCUtil.syncForcePrompt("删除成功");
						refreshListView();
						return true;
					}
				});
	}

	@Override
	public String getPromptText() {
		return "收支类型列表界面";
	}

}
