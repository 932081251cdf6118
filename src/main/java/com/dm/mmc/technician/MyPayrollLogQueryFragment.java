/*
 * Lets an employee pick a month and then lists their own payroll log entries for it. The static
 * enter step opens a date picker, and the picker's callback reads the chosen month and pushes a
 * new instance. That instance requests the logs for that month and the cached employee id on its
 * first fill and shows a loading row until they arrive. It then either shows the entries or backs
 * out with a prompt when the response is empty.
 */
package com.dm.mmc.technician;

import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.common.TableListFragment;
import com.dm.mmc.employee.payroll.entity.PayrollLog;
import com.dm.mmc.employee.payroll.impl.PayrollImpl;
import com.dm.support.okhttp.inter.ApiCallback;

import java.util.Collections;
import java.util.List;

public class MyPayrollLogQueryFragment extends TableListFragment implements ApiCallback<DataResponse<List<PayrollLog>>> {

    private final int month;
    private List<PayrollLog> logList;
    private final PayrollImpl payrollClient;

    private MyPayrollLogQueryFragment(CommonListActivity parent,int month) {
        super(parent);
        this.month = month;
        payrollClient = PayrollImpl.newInstance(parent);
    }

    public static void enter(CommonListActivity parent){
        parent.enter(new P3A4DateListFragment(parent, yyyy -> {
                // The month is read from the picker's static state, not from the callback
                // argument; an empty value keeps the user on the picker with a prompt to choose a
                // valid month.
                String mm = P3A4DateListFragment.getMonth();
                if (TextUtils.isEmpty(mm)){
                    MMCUtil.syncPrompt("请选择正确的月份");
                    return;
                }
                parent.enter(new MyPayrollLogQueryFragment(parent, Integer.parseInt(mm)));
            },
            true, false));
    }

    @Override
    protected boolean doPreFillList() {
        // logList stays null until a response is stored, so the request is sent, and true
        // returned, only while no result is held; later fills return false without a new request.
        if (logList==null) {
            payrollClient.listLog(month, MemCache.getEmployeeId(),this);
            return true;
        }
        return false;
    }

    //网络请求成功后，填充数据
    @Override
    protected List<? extends ListItem> sectionData(int section) {
        if (Fusion.isEmpty(logList)) {
            return Collections.singletonList(new MmcListItem(0, "正在加载数据..."));
        }
        return logList;
    }

    @Override
    public void syncSuccess(DataResponse<List<PayrollLog>> resp) {
        // The response list is stored before the check, so the data section returns it on the next
        // refresh; an empty or null list instead shows a forced prompt and closes this screen.
        if (Fusion.isEmpty((logList=resp.getObject()))){
            MMCUtil.syncForcePrompt("没有查询到数据...");
            mActivity.back();
        }else{
            refreshListView();
        }
    }

    protected boolean sectionIsData(int section) {
        return true;
    }

    public void syncSuccess() {

    }

}
