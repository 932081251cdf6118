/*
 * Pages through a member's WeChat consume or recharge logs, chosen by the enum type, and hands
 * each page to the paging base class. syncItems sends the page request with this fragment as the
 * callback. syncSuccess copies the items into the shared resultList and, on the first page only,
 * issues a second request for the totals before calling setItems, so the summary row is added
 * once. An error code or an empty page prompts the user and calls notifyBackToPreviousLevel with
 * 2.
 */
package com.dm.mmc.query;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.Pagination;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.CommonPageListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mms.entity.WechatCustomerLog;
import com.dm.mms.enumerate.WechatCustomerLogEnum;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.WechatReservationDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 微信会员充值消费记录
 */
public class WechatCustomerLogListFragment extends CommonPageListFragment
        implements ApiCallback<QueryResponse<WechatCustomerLog>> {
    
    private final WechatCustomerLogEnum type;
    
    /**
     * Reused buffer for the current page. It is cleared on each accepted response, so it holds one
     * page plus, on page one, the totals row.
     */
    private final ArrayList<ListItem> resultList;

    private final WechatReservationDataModel apiModel;
    
    private final String criteria;
    
    public WechatCustomerLogListFragment(CommonListActivity mActivity, String criteria, WechatCustomerLogEnum type) {
        super(mActivity);
        this.type = type;
        this.criteria = criteria;
        this.resultList = new ArrayList<>();
        apiModel = ApiModel.Builder.getInstance(WechatReservationDataModel.class)
                .context(mActivity)
                .progress(true)
                .get();
    }
    
    @Override
    protected void syncItems(int pageNumber) {
        // Order selects the consumption log; any other enum value selects the recharge log.
        if (type == WechatCustomerLogEnum.Order) {
            apiModel.listWechatConsumeLog(pageNumber, criteria, this);
        } else {
            apiModel.listWechatRechargeLog(pageNumber, criteria, this);
        }
        
    }
    
    @Override
    public void syncSuccess(QueryResponse<WechatCustomerLog> queryResponse) {
        if (queryResponse.getCode() != IResponseCode.RC_OK || queryResponse.getItems().size() == 0) {
            MMCUtil.syncPrompt("未查询到数据");
            mActivity.notifyBackToPreviousLevel(mActivity, 2);
            return;
        }
        resultList.clear();
        resultList.addAll(queryResponse.getItems());
        final Pagination pagination = queryResponse.getPage();
        // A null pagination skips the totals request and goes straight to setItems.
        if (pagination != null && pagination.getPage() <= 1) {
            //查询第一页需要统计, 其他页不需要
            apiModel.sumWechatCustomerLog(criteria, new DefaultApiCallback<String>() {
                @Override
                public void syncSuccess(String s) {
                    JSONObject jsonObject = JSON.parseObject(s);
                    Log.d("DM_DEBUG", jsonObject.toString());
                    if (jsonObject.getIntValue("code") == 200) {
                        // The totals object is keyed by the enum constant's name, so for Order the
                        // sum is read from the key "Order".
                        String sum = jsonObject.getJSONObject("object").getString(type.name());
                        // Id -1 marks the header row, and inserting it at index 0 puts it above
                        // the page's records.
                        MmcListItem head = new MmcListItem(-1,
                                String.format(Locale.CHINA, "会员%s总额%s元", type.getDisplay(), sum));
                        resultList.add(0, head);
                    }
                    // Runs whether or not the totals call returned code 200, so the page still
                    // shows, only without the header.
                    setItems(resultList, pagination);
                    
                }
            });
        } else {
            setItems(resultList, pagination);
        }
    }
    
    @Override
    public void syncSuccess() {
        
    }
    
    @Override
    public void syncFailed() {
        
    }
    
    @Override
    public void syncFailed(String errorMsg) {
        
    }
    
    @Override
    public void syncError(Throwable t) {
        
    }
    
    @Override
    public String getPromptText() {
        return "";
    }
    
}
