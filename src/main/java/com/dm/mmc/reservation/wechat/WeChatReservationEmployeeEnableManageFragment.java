/*
 * Lists every cached employee with whether they can be booked over WeChat, and flips that flag on
 * tap. The first fill only starts an employee-list sync and draws nothing; success redraws and
 * failure leaves the screen. After a toggle succeeds, isFirstEnter is set again, so the next fill
 * syncs again and shows the server's state.
 */
package com.dm.mmc.reservation.wechat;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.EmployeeModel;

import java.util.List;

/**
 * @description 员工微信可预约设置界面
 */
public class WeChatReservationEmployeeEnableManageFragment extends CommonListFragment {

    //需要请求一下数据
    private boolean isFirstEnter = true;

    public WeChatReservationEmployeeEnableManageFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (this.isFirstEnter) {
            AsyncMemCacheUtils.syncEmployeeList(mActivity, new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    refreshListView();
                }

                @Override
                public void asyncFailed(Object... params) {
                    mActivity.back();
                }
            });
            // Cleared before the sync finishes, so the redraw from asyncSuccess builds rows
            // instead of syncing a second time.
            this.isFirstEnter = false;
            return;
        }
        // If the list is still empty after the sync, there is nothing to manage, so the screen is
        // left.
        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            mActivity.back();
            return;
        }
        for (Employee employee : PreferenceCache.getEmployeeList()) {
            // Each row's id is the employee id, and its text and description come from the row
            // type below.
            listModel.add(new EmployeeWeChatReservationSettingItem(employee.getId(), "", employee));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item instanceof EmployeeWeChatReservationSettingItem) {
            EmployeeWeChatReservationSettingItem settingItem = (EmployeeWeChatReservationSettingItem) item;
            // Sends the opposite of the current flag; an employee that is not subscribable is sent
            // true.
            ApiModel.Builder.getInstance(EmployeeModel.class)
                    .context(mActivity).get()
                    .enableWeChatReservation(settingItem.employee.getId(), !settingItem.employee.isSubscribable(),
                            new DefaultApiCallback<ApiResponse>() {
                                @Override
                                public void syncSuccess() {
                                    isFirstEnter = true;
                                    refreshListView();
                                }
                            });
        }
    }

    @Override
    public String getPromptText() {
        return "员工微信可预约设置界面";
    }


    /**
     * A row that keeps its Employee, so a tap can read the id and current flag. Its text comes
     * from employee.getItem and its description from isSubscribable.
     */
    static class EmployeeWeChatReservationSettingItem extends MmcListItem {
        Employee employee;

        public EmployeeWeChatReservationSettingItem(int strId, String cmdDes, Employee employee) {
            super(strId, cmdDes);
            this.employee = employee;
        }

        @Override
        protected String getItem() {
            return employee.getItem();
        }

        @Override
        protected String getDescription() {
            return employee.isSubscribable() ? "可预约" : "不可预约";
        }
    }
}
