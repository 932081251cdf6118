/*
 * Shows per-service statistics for a time range as a list and loads them in two passes. The first
 * fillListView call finds data null and asks StatisticModel for it, with this fragment as the
 * callback. syncSuccess then stores the result and refreshes, so the next fillListView call builds
 * the rows. The rows are one summary line followed by the server's items, and a failure with a
 * message prompts and leaves the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mms.entity.statistics.ServiceStatisticItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.List;
import java.util.Locale;

public class ServiceStatisticFragment extends CommonListFragment implements ApiCallback<List<ServiceStatisticItem>> {
    /**
     * Range bounds, passed unchanged to serviceStatistic on every request.
     */
    private final long start, end;
    /**
     * Null until a request succeeds; whether it is null decides if fillListView fetches or
     * renders.
     */
    private List<ServiceStatisticItem> data;

    public ServiceStatisticFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (null == data) {
            StatisticModel.getInstance(mActivity).serviceStatistic(start, end, this);
        } else {
            // A new item serves as the accumulator, and each server row's count and money fields
            // are added into it.
            ServiceStatisticItem item = new ServiceStatisticItem();

            for (ServiceStatisticItem i : data) {
                item.setCount(item.getCount() + i.getCount());
                item.setShouldPay(item.getShouldPay() + i.getShouldPay());
                item.setRealMoney(item.getRealMoney() + i.getRealMoney());
                item.setRealPay(item.getRealPay() + i.getRealPay());
                item.setFixDeduct(item.getFixDeduct() +  i.getFixDeduct());
            }

            // The discount is derived as shouldPay minus realPay rather than read from a field;
            // for example, 100 due and 80 paid shows 20 as the discount.
            listModel.add(new MmcListItem(0, String.format(
                    Locale.CHINA, "总计：累计人次%s，累计应收%s元，累计实收%s元，累计优惠%s元，累计提成%s元",
                    item.getCount(), MMCUtil.getFloatToStr(item.getShouldPay()),
                    MMCUtil.getFloatToStr(item.getRealPay()), MMCUtil.getFloatToStr(item.getShouldPay() - item.getRealPay()),
                    MMCUtil.getFloatToStr(item.getFixDeduct()))));
            // The individual items follow the summary line, in server order.
            listModel.addAll(data);
        }
    }

    /**
     * syncError, the no-argument syncFailed and the no-argument syncSuccess do nothing here; only
     * the result and message overloads react.
     */
    @Override
    public void syncError(Throwable e) {
    }

    @Override
    public void syncFailed() {

    }

    @Override
    public void syncSuccess() {
    }

    @Override
    public void syncSuccess(List<ServiceStatisticItem> serverResult) {
        data =  serverResult;
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        // Prompts with the server's message and then pops this screen, so no empty list is left
        // behind.
        MMCUtil.syncForcePrompt(errInfo);
        mActivity.back();
    }

    @Override
    public String getPromptText() {
        return "服务项目统计";
    }
}
