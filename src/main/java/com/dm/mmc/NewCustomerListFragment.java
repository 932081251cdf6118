/*
 * Pages through customer records from api/customer/querylist.do, filtered by a criteria string
 * supplied by the caller and ordered by cdate. Each fetch replaces the current page through
 * setItems. A failure on the first fetch shows any server message and leaves the page.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Customer;

public class NewCustomerListFragment extends CommonPageListFragment {

    /**
     * Sent unchanged as the criteria header on every page request.
     */
    private final String criteria;

    public NewCustomerListFragment(CommonListActivity activity, String criteria) {
        super(activity);
        this.criteria = criteria;
    }

    @Override
    protected void syncItems(int page) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
        request.setHeader("criteria", criteria);
        // The page number comes from the base paging fragment's request.
        request.setHeader("page", String.valueOf(page));
        request.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
        request.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            private QueryResponse<Customer> response = null;

            @Override
            public boolean onSuccess() {
                // Items and pagination go straight to the base class, with no per-item setup.
                setItems(response.getItems(), response.getPage());
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response != null && response
                            .getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                } finally {
                    // A failure before any page has loaded leaves no list worth keeping, so the
                    // fragment is popped.
                    if (null == currentPagination) {
                        mActivity.back();
                    }
                }

            }

            @Override
            public int handleResponse(String result) throws Exception {
                try {
                    Log.d("----------query customer response:" + result);
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<Customer>>() {
                    });
                    // The parsed code picks onSuccess or onFail; a parse error or null body
                    // returns HANDLE_EXCEPTION.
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
        return "会员办卡记录列表界面";
    }

}
