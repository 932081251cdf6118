/*
 * Shows a paged list of purchase expense records, always narrowed to type BUY on top of the
 * caller's criteria. Each page comes from api/expense/querylist.do, sorted by cdate. Clicking a
 * record first checks the user's role permission. It then opens an operate menu whose result leads
 * either to the update screen or to a confirmed delete through api/expense/delete.do. After a
 * delete, the shared `items` list is edited in place and redrawn, or the screen closes once
 * nothing is left.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class CommodityInLogListFragment extends CommonPageListFragment{

    /**
     * Sent as the criteria header on every page request, so all pages share one filter.
     */
    private final String criteria;

    public CommodityInLogListFragment(CommonListActivity mActivity, String criteria) {
        super(mActivity);
        // The caller's filter is ANDed with type == BUY, so whatever the caller passes, only
        // purchase records are listed.
        this.criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("type", "BUY"));
        // Payment list is synced on construction, and its callback redraws the list once that sync
        // reports back.
        MMCUtil.syncPayMentList(mActivity,object -> refreshListView());
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // BOSS skips the check; CASHIER is checked against c_gbr_m and every other role against
        // m_gbr_m; an unauthorized click is ignored with no prompt.
        Role role = MemCache.getRole();
        if(role != Role.BOSS){
            String identifier = role == Role.CASHIER ? "c_gbr_m" : "m_gbr_m";
            if(!RolePermission.getInstance().isAuthorized(identifier))
                return;
        }
        if (item instanceof SupplyExpense) {
            SupplyExpense tempSupplyExpense = (SupplyExpense) item;
            mActivity.enter(new CommonOperateListFragment(mActivity,"商品采购记录操作界面", new CommonListFragment.RefreshRequestHandler() {

                @Override
                public void onRefreshRequest(Object result) {
                    // The operate menu is popped before acting, so the update screen or the
                    // confirm dialog opens over this list rather than over the menu.
                    mActivity.back();
                    if (result instanceof InfoOperate) {
                        InfoOperate action = (InfoOperate) result;
                        if (action == InfoOperate.UPDATE) {
                            mActivity.enter(new CommodityInUpdateFragment(mActivity, tempSupplyExpense, new CommonListFragment.RefreshRequestHandler() {
                                @Override
                                public void onRefreshRequest(Object result) {
                                    // After an edit the list model is refreshed and the record's
                                    // item text is spoken.
                                    refreshModel();
                                    MMCUtil.syncForcePrompt(tempSupplyExpense.getItem());
                                }
                            }));
                        } else if (action == InfoOperate.DELETE) {
                            ConfirmDialog.open(mActivity, "确定要删除该记录吗?", new FullScreenDialog.onResultListener() {
                                @Override
                                public void onResult(boolean confirm) {
                                    if (confirm) {
                                        deleteSupplyExpense(tempSupplyExpense);
                                    }
                                }
                            });
                        }
                    }
                }
            }, CommonOperateListFragment.ForSpecial.forDeductLadder));
        }
    }

    /**
     * Sends only the record id as a header; on success removes the same object from the local list
     * instead of re-querying.
     */
    private void deleteSupplyExpense(SupplyExpense tempSupplyExpense) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除商品采购记录");
        dialog.setHeader("id", String.valueOf(tempSupplyExpense.getId()));
        dialog.request(MMCUtil.getUrl("api/expense/delete.do"), new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("删除成功！");
                items.remove(tempSupplyExpense);
                // The last record being deleted leaves the screen; otherwise the remaining rows
                // are redrawn.
                if (items.size() == 0) {
                    mActivity.back();
                } else {
                    refreshListView();
                }
                return true;
            }
        });
    }

    @Override
    protected void syncItems(int page) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品入库信息");
        dialog.setHeader("page", String.valueOf(page));
        dialog.setHeader("criteria", criteria);
        dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));//时间排序
        dialog.request(MMCUtil.getUrl("api/expense/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            // Shared by the callbacks: handleResponse fills it from the raw reply, and
            // onSuccess/onFail read it afterwards.
            QueryResponse<SupplyExpense> response = null;

            @Override
            public boolean onSuccess() {
                List<SupplyExpense> items = response.getItems();
                for (SupplyExpense supplyExpense : items) {
                    // Each record is initialised before handing the page to setItems with the
                    // server's page info.
                    supplyExpense.initItem();
                }
                setItems(items, response.getPage());
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // A "list empty" code is turned into a readable message before it is shown.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有相关的商品入库信息");
                    }
                    // With no parsed response or no message, it returns false and shows nothing
                    // itself.
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    // Runs on every failure: if no page has loaded yet, the screen is left; a
                    // failure on a later page keeps the rows already shown.
                    if (currentPagination == null) {
                        mActivity.back();
                    }
                }
            }

            @SuppressWarnings("rawtypes")
            @Override
            public int handleResponse(String reponse) throws Exception {
                try {
                    // A null parse or any parse exception falls through to HANDLE_EXCEPTION;
                    // otherwise the server code decides between onSuccess and onFail.
                    response = JSON.parseObject(reponse, new TypeReference<QueryResponse<SupplyExpense>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "商品入库查询界面";
    }
}
