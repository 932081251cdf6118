/*
 * Loads per-employee audit statistics for a fixed time range from the server and shows them as
 * list rows. The first fill finds no data, so it adds no rows and starts a request instead. A
 * successful reply is parsed, its items are stored in the fragment and the list is refreshed, so a
 * later fill adds them. A failed request shows the server's message when there is one, and then
 * always leaves the screen.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.statistics.AuditPayment;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: StatPaymentListFragment
 * Description: 员工流量统计界面
 */
public class StatPaymentListFragment extends CommonListFragment {

    /**
     * Null means the data has not been loaded yet. An empty list means it has been loaded and had
     * no items, so a refresh after an empty reply does not start another request.
     */
    private List<AuditPayment> auditPayments = null;

    /**
     * Both range bounds are sent to the server as decimal text in request headers.
     */
    private final long start;
    private final long end;

    public StatPaymentListFragment(CommonListActivity parent, long start, long end) {
        super(parent);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if(auditPayments == null){
            syncAuditPayments();
        }else{
            listModel.addAll(auditPayments);
        }
    }

    private void syncAuditPayments() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
        dialog.setHeader("start", String.valueOf(start));
        dialog.setHeader("end", String.valueOf(end));
        // In special mode the request carries one extra header with the value "1".
        if(MemCache.isSpecialMode()){
            dialog.setHeader("liliang", String.valueOf(1));
        }
        dialog.request(MMCUtil.getUrl("api/audit2/queryemployeeaudit.do"), new AsyncPostDialog.IAsyncPostTask() {

            QueryResponse<AuditPayment> response = null;
            @Override
            public boolean onSuccess() {
                // A missing item list is replaced by an empty one, so the field is never null
                // after a successful reply and fillListView stops requesting.
                auditPayments = response.getItems() != null ? response.getItems() : new ArrayList<AuditPayment>();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if(response != null && response.getResult() != null){
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                }finally {
                    // This runs after either branch, so the fragment goes back whether or not a
                    // message was shown.
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String result) throws Exception {
                try {
                    Log.d("stat payment response:" + result);
                    // If parsing throws, or the result is null, the method falls through to
                    // HANDLE_EXCEPTION. Otherwise the server's own code decides whether onSuccess
                    // or onFail runs.
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<AuditPayment>>(){});
                    if(response != null){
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
        return "员工流量统计界面";
    }
}
