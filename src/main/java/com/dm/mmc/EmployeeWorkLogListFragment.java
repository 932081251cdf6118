/*
 * Loads one employee's service records page by page into a paged list. syncItems picks one of two
 * endpoints from crossShop. The cross-shop query gets the employee id and the date range from
 * P3A4DateListFragment as headers, while the local query folds the employee id into the criteria
 * string. Both paths share the criteria, page and order headers and one callback object, whose
 * handleResponse parses the JSON into the response field that onSuccess and onFail then read.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class EmployeeWorkLogListFragment extends CommonPageListFragment {
    private String criteria;
    private int employeeId;
    private boolean crossShop;

    public EmployeeWorkLogListFragment(CommonListActivity parent, String criteria, int employeeId, boolean crossShop) {
        super(parent);
        this.criteria = criteria;
        this.employeeId = employeeId;
        this.crossShop = crossShop;
    }

    @Override
    public void syncItems(int page) {
        MmcAsyncPostDialog urlRequest = new MmcAsyncPostDialog(mActivity, null, "加载服务记录列表");
        String url;
        // When true, criteria is sent unchanged and the employee and time range travel as separate
        // headers instead.
        if(crossShop) {
            urlRequest.setHeader("employeeid", String.valueOf(this.employeeId));
            urlRequest.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
            urlRequest.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
            url = MMCUtil.getUrl("api/query/queryemployeeworklist.do");
        } else {
            // The combined condition is written back into the criteria field, so it is also what
            // the criteria header below carries.
            criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("employeeid", this.employeeId));
            url = MMCUtil.getUrl("api/query/queryworklist.do");
        }
        urlRequest.setHeader("criteria", criteria);
        urlRequest.setHeader("page", String.valueOf(page));
        urlRequest.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

        urlRequest.request(url, new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<ConsumeDetail> response = null;

            @Override
            public boolean onSuccess() {
                List<ConsumeDetail> list = response.getItems();
                for (ConsumeDetail consumeDetail : list) {
                    // Each record's initItem runs before the whole list is handed to setItems
                    // together with the server's pagination.
                    consumeDetail.initItem();
                }
                setItems(list, response.getPage());
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // An empty-list code is turned into a readable result, so the branch below
                    // speaks it instead of returning false.
                    if(MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有相关的服务记录");
                    }
                    if (response == null || response.getResult() == null) {
                        return false;
                    } else {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                } finally {
                    // The fragment backs out only while currentPagination is null; otherwise it
                    // stays, whether or not a prompt was spoken.
                    if(currentPagination == null) {
                        mActivity.back();
                    }
                }
            }
            @Override
            public int handleResponse(String json) throws Exception {
                try {
                    Log.d("consume querylist response:" + json);
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<ConsumeDetail>>() {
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
        return "服务记录列表界面";
    }

}
