/*
 * Edits the list of goods a store carries and can also serve as a picker that returns one good to
 * a caller. Loading is staged over repeated fillListView calls: store goods from the cache, then
 * per-good expense counts, then a private copy that all edits touch. Goods are added from the full
 * catalogue or removed when their count is zero. Submitting sends the ids of the edited list and
 * clears the cached store list. Purchases reset the expense data so counts are fetched again on
 * the next draw.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;

import java.util.ArrayList;
import java.util.List;

public class CommodityInStoreManagerListFragment extends ManagerListFragment {
    /**
     * Private working copy of the store's goods; null until first built, changed by add/remove,
     * and its ids are what gets submitted.
     */
    private List<SupplyGood> supplyGoodsInStore = null;
    /**
     * Set by any add or remove; it decides both whether submit posts anything and whether leaving
     * asks for confirmation.
     */
    private boolean isChange = false;
    /**
     * Null means counts are not fetched yet; cleared after a purchase so they are fetched again.
     */
    private List<SupplyExpense> supplyExpenses = null;
    /**
     * Stops repeated expense fetches: once the callback clears it, a null result still lets
     * drawing move on to building the list.
     */
    private boolean isFristGet = true;

    public CommodityInStoreManagerListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    public CommodityInStoreManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
        super(mActivity, handler);
    }

    @Override
    public void fillListView(List<ListItem> li) {
        // 填充店内商品列表
        List<SupplyGood> currentStoreSupplyGood = PreferenceCache.getCurrentStoreSupplyGood(mActivity);
        // Neither the cache nor the working copy holds goods yet, so the store list is synced and
        // no goods rows are added this pass.
        if (currentStoreSupplyGood == null && supplyGoodsInStore == null) {
            MMCUtil.syncCommodityList(this);
        } else if ((supplyExpenses == null) && isFristGet) {
            // The callback stores the expenses, marks the fetch done and redraws, so the next pass
            // reaches the build branch.
            MMCUtil.syncCommodityExpenseList(this, result -> {
                        supplyExpenses = (List<SupplyExpense>) result;
                        isFristGet = false;
                        refreshListView();
                    }
            );
        } else if (supplyGoodsInStore == null) {
            // A JSON round trip gives a deep copy, so removals and count changes never touch the
            // cached list.
            supplyGoodsInStore = JSON.parseObject(JSON.toJSONString(currentStoreSupplyGood, false),
                    new TypeReference<List<SupplyGood>>() {
                    });
            if (!Fusion.isEmpty(supplyGoodsInStore)) {
                initData(li);
                // In SELECT mode initData itself adds only goods with a matching expense; MANAGER
                // mode lists every good.
                if (operate == ActionOperate.MANAGER) {
                    li.addAll(supplyGoodsInStore);
                }
            }
        } else {
            initData(li);
            if (operate == ActionOperate.MANAGER) {
                li.addAll(supplyGoodsInStore);
            }
        }


        // 增加列表命令项
        if (operate == ActionOperate.MANAGER) {
            // Command rows appear only in MANAGER mode, also on passes that are still loading.
            li.add(new MmcListItem(R.string.add_commodity, "选择商品"));
            li.add(new MmcListItem(R.string.comfirmsubmit, mActivity.getString(R.string.comfirmsubmit)));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {

            case R.string.add_commodity:

                MMCUtil.syncAllCommodityList(this, allSupplyGoods -> enterSelSupplyGood((List<SupplyGood>) allSupplyGoods));

                break;

            case R.string.comfirmsubmit:
                // With no edits, submit just reports success and leaves without any request.
                if (!isChange) {
                    MMCUtil.syncForcePrompt("提交成功");
                    mActivity.back();
                } else {
                    List<Integer> supplyGoodsId = new ArrayList<>();
                    for (SupplyGood good : supplyGoodsInStore) {
                        supplyGoodsId.add(good.getId());
                    }
                    submitSupplyGoodsInStore(supplyGoodsId);
                }
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem obj) {
        if (obj instanceof SupplyGood) {
            SupplyGood tempSupplyGood = (SupplyGood) obj;
            Log.e("tempSupplyGood " + tempSupplyGood.toJSONString());
            if (operate == ActionOperate.SELECT) {
                // Picker mode returns the clicked good straight to the caller's handler.
                handler.onRefreshRequest(tempSupplyGood);
            } else {
                mActivity.enter(new CommonListFragment(mActivity) {

                    @Override
                    public void fillListView(List<ListItem> li) {

                        li.add(new CmdListItem(R.string.purchase, mActivity.getString(R.string.purchase)));
                        li.add(new CmdListItem(R.string.remove, mActivity.getString(R.string.remove)));

                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        switch (item.cmdStrId) {
                            case R.string.purchase:
                                mActivity.enter(new CommodityOperateListFragment(mActivity, tempSupplyGood, new RefreshRequestHandler() {
                                    @Override
                                    public void onRefreshRequest(Object result) {
                                        mActivity.back();
                                        // After a purchase, expenses are dropped and the fetch
                                        // flag reset, so the redraw fetches fresh counts.
                                        supplyExpenses = null;
                                        isFristGet = true;
                                        refreshListView();
                                    }
                                }));
                                break;
                            case R.string.remove:
                                // A good still holding stock cannot be removed.
                                if (tempSupplyGood.getCurrentCount() > 0) {
                                    MMCUtil.syncForcePrompt("商品数量大于0,不能进行删除操作!");
                                    return;
                                }
                                isChange = true;
                                // Removal is local only; the server sees it only when the list is
                                // submitted.
                                supplyGoodsInStore.remove(tempSupplyGood);
                                MMCUtil.syncForcePrompt("移除成功");
                                mActivity.back();
                                break;

                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "商品操作界面";
                    }
                });
            }
        }
    }

    private void enterSelSupplyGood(List<SupplyGood> supplyGoods) {
        // Stops early when the catalogue is empty or every good is already in the store.
        if (!checkSelSupplyGood(supplyGoods)) {
            MMCUtil.syncForcePrompt("没有找到可以添加的服务项目");
            return;
        }
        mActivity.enter(new MultipleSelCommonListFragment(mActivity) {
            @Override
            protected List<BeanListItem> getListItems() {
                List<BeanListItem> beanListItems = new ArrayList<>();
                for (SupplyGood good : supplyGoods) {
                    // Only catalogue goods whose id is not yet in the store are offered.
                    if (!isExistInStore(good)) {
                        beanListItems.add(good);
                    }
                }
                return beanListItems;
            }

            @Override
            protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
                MMCUtil.syncForcePrompt("已添加选中的商品");
                isChange = true;
                // The working copy is created here if it was never built.
                if (supplyGoodsInStore == null) {
                    supplyGoodsInStore = new ArrayList<>();
                }
                for (BeanListItem item : itemsSelected) {
                    if (item instanceof SupplyGood) {
                        supplyGoodsInStore.add((SupplyGood) item);
                    }
                }
                mActivity.back();
            }

            @Override
            public String getPromptText() {
                return "商品选择界面";
            }
        });
    }


    /**
     * Matches goods to expenses by good id to set counts and item text. With no expenses, SELECT
     * mode prompts and leaves, and MANAGER mode resets every good's item. In SELECT mode only
     * matched goods are added to li, so unmatched goods cannot be picked.
     */
    private void initData(List<ListItem> li) {
        if (Fusion.isEmpty(supplyExpenses)) {
            if (operate == ActionOperate.SELECT) {
                MMCUtil.syncForcePrompt("店内商品数量为0,请添加!");
                mActivity.back();
                return;
            }
            for (SupplyGood good : supplyGoodsInStore) {
                good.initItem(null);
            }
        } else {
            if (operate == ActionOperate.SELECT) {
                for (SupplyGood good : supplyGoodsInStore) {
                    for (SupplyExpense expense : supplyExpenses) {
                        if (good.getId() == expense.getGoodId()) {
                            good.setCurrentCount(expense.getGoodCount());
                            good.initItem(expense, handler == null);
                            li.add(good);
                            break;
                        }
                    }
                }
            } else {
                for (SupplyGood good : supplyGoodsInStore) {
                    // Counts mismatches before a match and is reset to 0 when one is found. For
                    // example, with expenses [A, B], good B ends at 0 and keeps its count, while
                    // good C ends at 2 and is reset with initItem(null).
                    int notExist = 0;
                    for (SupplyExpense expense : supplyExpenses) {
                        if (good.getId() == expense.getGoodId()) {
                            good.setCurrentCount(expense.getGoodCount());
                            good.initItem(expense, handler == null);
                            notExist = 0;
                            break;
                        } else {
                            notExist++;
                        }
                    }
                    if (notExist > 0) {
                        good.initItem(null);
                    }

                }
            }

        }
    }

    private boolean isExistInStore(SupplyGood supplyGood) {
        if (supplyGoodsInStore == null) {
            return false;
        }
        for (SupplyGood good : supplyGoodsInStore) {
            if (good.getId() == supplyGood.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one catalogue good is missing from the store; an empty store accepts any
     * non-empty catalogue.
     */
    private boolean checkSelSupplyGood(List<SupplyGood> supplyGoods) {
        if (Fusion.isEmpty(supplyGoods)) {
            return false;
        }
        if (Fusion.isEmpty(supplyGoodsInStore)) {
            return !Fusion.isEmpty(supplyGoods);
        }
        for (SupplyGood good : supplyGoods) {
            if (!isExistInStore(good)) {
                return true;
            }
        }
        return false;
    }

    private void submitSupplyGoodsInStore(List<Integer> supplyGoodsId) {
        MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(
                mActivity, null, "提交店内商品列表");
        // The whole id list goes as one JSON array header.
        asyncPostDialog.setHeader("goods", JSON.toJSONString(supplyGoodsId, false));
        asyncPostDialog.request(MMCUtil.getUrl("api/store/updategoodlist.do"),
                new DefaultIAsyncPostTask(null, "提交成功") {
                    @Override
                    public void onUpdate() {
                        // The cached store goods are set to null so the next open reloads the
                        // store list after submitting.
                        PreferenceCache.saveCurrentStoreSupplyGood(mActivity, null);
                        mActivity.back();
                    }
                });
    }

    @Override
    public boolean isBackConfirm() {
        return isChange;
    }

    @Override
    public String getBackConfirmPromt() {
        return "您要放弃所做的修改直接返回吗？";
    }

    @Override
    public String getPromptText() {
        return "店内商品管理";
    }
}
