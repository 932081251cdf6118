/*
 * Lists recommendation deduction log entries in two passes. The first fillListView call finds no
 * stored data and starts a querySale request with the fixed criteria, passing this fragment as the
 * callback. syncSuccess stores the result and calls refreshListView, which fills the list again,
 * this time from the stored items. A failure with a message announces that message and leaves the
 * screen.
 */
package com.dm.mmc.query;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.RecommendDeductLogItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.QueryModel;

import java.util.List;

public class RecommendDeductLogListFragment extends CommonListFragment implements ApiCallback<List<RecommendDeductLogItem>> {
    
    /**
     * Null until the first successful query, and the null state is what makes fillListView fetch
     * instead of display. Only syncSuccess assigns it, so later refreshes reuse the same items.
     */
    private List<RecommendDeductLogItem> data;
    
    private final String criteria;
    
    public RecommendDeductLogListFragment(CommonListActivity mActivity, String criteria) {
        super(mActivity);
        this.criteria = criteria;
    }
    
    @Override
    public void fillListView(List<ListItem> listModel) {
        if (data == null) {
            ApiModel.Builder.getInstance(QueryModel.class).context(mActivity).get()
                    .querySale(criteria, this);
        } else {
            listModel.addAll(data);
        }
    }
    
    @Override
    public void syncSuccess(List<RecommendDeductLogItem> object) {
        data = object;
        refreshListView();
        
    }
    
    @Override
    public void syncSuccess() {
        
    }
    
    @Override
    public void syncFailed() {
        
    }
    
    @Override
    public void syncFailed(String errorMsg) {
        MMCUtil.syncForcePrompt(errorMsg);
        mActivity.back();
    }
    
    @Override
    public void syncError(Throwable t) {
        
    }
    
    @Override
    public String getPromptText() {
        return "推荐提成查询界面";
    }
    
}
