/*
 * Lists supply goods for management: an add command followed by the cached goods, with a sync
 * started when the cache is empty. Picking a good opens an operation menu whose handler either
 * deletes the good after a confirmation or opens CommodityInfoListFragment in the chosen mode.
 * After a create or an update, that fragment clears the goods cache, so this list is fetched again
 * the next time it is filled.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.SupplyGood;

import java.util.List;

/**
 * 商品管理界面
 */
public class CommodityManagerListFragment extends CommonListFragment {
	public CommodityManagerListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		
		List<SupplyGood> supplyGoods = null;
		
		/** 添加商品 */
		listModel.add(new MmcListItem(R.string.add_commodity,
				mActivity.getString(R.string.add_commodity)));
		supplyGoods = PreferenceCache.getSupplyGoods();
		// When the cache is null, only the add row is shown and a sync is started with this
		// fragment.
		if (supplyGoods == null) {
			MMCUtil.syncAllCommodityList(CommodityManagerListFragment.this);
		} else {
			listModel.addAll(supplyGoods);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		/** 添加商品 */
		case R.string.add_commodity:
			mActivity.enter(new CommodityInfoListFragment(mActivity));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof SupplyGood) {
			final SupplyGood supplyGood = (SupplyGood) item;
			CommonListFragment.RefreshRequestHandler handler = object -> {
				// The operation menu is closed first, so the delete dialog or the info screen
				// opens over this list and not over the menu. The handler's object is the chosen
				// operation.
				mActivity.back();
				// 确定操作类型
				final InfoOperate type = (InfoOperate) object;
				if (type == InfoOperate.DELETE) { // 删除
					ConfirmDialog
							.open(mActivity,
									"删除商品该商品将不再显示，相关的商品记录不会被删除，确定要删除该商品吗？",
									result -> {
										if (result) {
											deleteCommodity(supplyGood);
										}
									});
				} else {
					// Any operation other than DELETE, such as check or update, is passed straight
					// through as the info screen's mode.
					mActivity.enter(new CommodityInfoListFragment(
							mActivity, supplyGood, type));
				}
			};
			mActivity.enter(new CommonOperateListFragment(mActivity,
					"商品管理操作界面", handler) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new MmcListItem(R.string.check, mActivity
							.getString(R.string.check)));
					listModel.add(new MmcListItem(R.string.update, mActivity
							.getString(R.string.update)));
					listModel.add(new MmcListItem(R.string.delete, mActivity
							.getString(R.string.delete)));
				}

			});
		}
	}

	private void deleteCommodity(final SupplyGood supplyGood) {
		MmcAsyncPostDialog d = new MmcAsyncPostDialog(mActivity, null, "删除商品");
		d.setHeader("id", String.valueOf(supplyGood.getId()));
		d.request(MMCUtil.getUrl("api/good/delete.do"),
				new ApiResponseIAsyncPostTask() {
					@Override
					public boolean onSuccess() {
						MMCUtil.syncForcePrompt("删除成功！");
						// On success the good is removed from the cached list itself and the list
						// is refreshed, without fetching it again.
						PreferenceCache.getSupplyGoods().remove(supplyGood);
						CommodityManagerListFragment.this.refreshListView();
						return true;
					}
				});
	}

	@Override
	public String getPromptText() {
		return "商品管理界面";
	}
}
