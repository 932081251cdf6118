/*
 * Pages through commodity sale records that match a criteria string and lets the user check,
 * update or delete one. fillListView first makes sure the payment list is cached, then defers to
 * the paged base class, and syncItems loads each page through the shared GoodsModel. Clicking a
 * record opens an operation selector. Check and update reload the record and open
 * GoodSellInfoListFragment, whose result replaces the record in place. Delete needs role
 * permission and a confirmation before the server call. After each change the inherited items list
 * is edited directly, then the list refreshes, or the page closes when no records are left.
 */
package com.dm.mmc.query.commodity;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Supply;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GoodsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品销售记录列表页面
 */
public class CommoditySaleLogListFragment extends CommonPageListFragment {

    private final String criteria;
    /**
     * Created once per fragment and bound to the activity, then reused for the list, query and
     * delete calls.
     */
    private final GoodsModel apiInstance;

    public CommoditySaleLogListFragment(CommonListActivity activity, String criteria) {
        super(activity);
        this.criteria = criteria;
        this.apiInstance = ApiModel.Builder.newInstance(GoodsModel.class, activity);
    }

    @Override
    public void fillListView(final List<ListItem> listModel) {
        // The payment list must be cached before records load; once the sync finishes, the lambda
        // calls fillListView again with the same list model.
        if (PreferenceCache.getPaymentList() == null) {
            MMCUtil.syncPayMentList(mActivity, object -> fillListView(listModel));
        } else {
            super.fillListView(listModel);
        }
    }

    @Override
    protected void syncItems(int page) {
        apiInstance.listSellLog(page, criteria, new DefaultApiCallback<QueryResponse<Supply>>() {
            @Override
            public void syncSuccess(QueryResponse<Supply> response) {
                // An empty result shows a prompt and leaves the page instead of showing an empty
                // list.
                if (Fusion.isEmpty(response.getItems())) {
                    MMCUtil.syncForcePrompt("没有相关的购买记录");
                    mActivity.back();
                } else {
                    // Each record is prepared for display with initSaleLogItem before setItems
                    // receives it along with the server's page info.
                    for (int i = 0, l = response.getItems().size(); i < l; i++) {
                        response.getItems().get(i).initSaleLogItem();
                    }
                    setItems(response.getItems(), response.getPage());
                }
            }
        });
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof Supply) {
            optionSellLog((Supply) listItem);
        }
    }

    private boolean hasDeletePermission() {
        // Cashiers are checked against one permission key and every other role against the other.
        return RolePermission.getInstance()
                .isAuthorized(MemCache.getRole() == Role.CASHIER ? "c_gsr_d" : "m_gsr_d");
    }

    private void optionSellLog(final Supply supply) {
        List<InfoOperate> selectableOperates = new ArrayList<>();
        selectableOperates.add(InfoOperate.CHECK);
        selectableOperates.add(InfoOperate.UPDATE);
        selectableOperates.add(InfoOperate.DELETE);

        DataSelector.enter(mActivity, selectableOperates, object -> {
            if (object instanceof InfoOperate) {
                // Backs out of the selector before the chosen action runs, so a follow-up page or
                // dialog opens over this list.
                mActivity.back();
                InfoOperate operate = (InfoOperate) object;
                switch (operate) {
                    case CHECK:
                    // CHECK and UPDATE take the same path and differ only in the operate passed on
                    // to the detail page.
                    case UPDATE:
                        checkCommoditySaleLog(supply, operate); break;
                    case DELETE: confirmDeleteSellLog(supply); break;
                }
            }
        }, InfoOperate::getName);
    }

    private void confirmDeleteSellLog(final Supply supply) {
        // Permission is checked before the confirmation dialog, so a user without it never sees
        // the question.
        if (!hasDeletePermission()) {
            MMCUtil.syncForcePrompt("对不起，你无此操作权限！");
            return;
        }
        ConfirmDialog.open(mActivity, "确定要删除该商品销售记录吗?", result -> {
            if (result) {
                doDeleteSellLog(supply);
            }
        });
    }

    private void doDeleteSellLog(final Supply curSupply) {
        apiInstance.deleteSellLog(curSupply.getId(), new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse response) {
                // The server's result text is shown in a dialog, and the record is removed locally
                // whatever that dialog returns, without reloading the page.
                ConfirmDialog.open(mActivity, response.getResult(), "", result -> {
                    items.remove(curSupply);
                    // Removing the last record leaves the page rather than showing an empty list.
                    if (items.size() == 0) { mActivity.back(); } else { refreshListView(); }
                });
            }
        });
    }

    private void checkCommoditySaleLog(Supply supply, final InfoOperate operate) {
        apiInstance.querySellLog(supply.getId(), new DefaultApiCallback<DataResponse<Supply>>() {
            @Override
            public void syncSuccess(DataResponse<Supply> response) {
                if (response.getCode() != IResponseCode.RC_OK) {
                    MMCUtil.syncForcePrompt(response.getResult());
                } else {
                    // The detail page reports back through the lambda, and only a Supply result
                    // changes the list.
                    mActivity.enter(new GoodSellInfoListFragment(mActivity, response.getObject(), operate,
                            object -> {
                                mActivity.back();
                                if (object instanceof Supply) {
                                    Supply updatedSupply = (Supply) object;
                                    updatedSupply.initSaleLogItem();
                                    // The index is taken before removal so the updated record
                                    // keeps its position; if the old record is no longer in items,
                                    // the new one is appended.
                                    int index = items.indexOf(supply);
                                    items.remove(supply);
                                    if (index >= 0) { items.add(index, updatedSupply); }
                                    else { items.add(updatedSupply); }
                                    refreshListView();
                                }
                            }));
                }
            }

            @Override
            public void syncFailed(String errInfo) {
                // The default failure handling runs first, then the page is left.
                super.syncFailed(errInfo);
                mActivity.back();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "购买记录列表界面";
    }
}
