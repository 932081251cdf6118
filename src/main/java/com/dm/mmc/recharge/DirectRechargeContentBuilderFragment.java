/*
 * Collects the terms of a one-off direct recharge and hands them to the refresh handler as a
 * ChargeActivity. In counts mode the user builds a list of per-service entries through the service
 * editor, and the price is recomputed as the sum of their total costs after every edit. In money
 * mode the user types a charge amount and a give amount into input dialogs. Every input ends with
 * refreshListView, so fillListView rebuilds the rows from the current fields. Confirm validates
 * the input for the current mode before building the result.
 */
package com.dm.mmc.recharge;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CustomerGradeServiceAddModifyListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.OnceCardInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DirectRechargeContentBuilderFragment extends CommonListFragment {
    /**
     * In money mode this is set from the input dialog. In counts mode it is overwritten with
     * calTotalCost() each time the service editor returns, so any typed value is replaced.
     */
    private float chargeMoney;
    private float giveMoney;
    /**
     * Fixed at construction. It picks which rows fillListView shows, which check submit runs, and
     * whether giveCounts or addValue is set.
     */
    private final boolean isCountsChargeActivity;
    /**
     * Entries are matched by object identity through ServiceItem.data. An edited entry is removed
     * and the new one appended, so editing moves it to the end.
     */
    private final List<OnceCardInfo> countsData = new ArrayList<>();

    public DirectRechargeContentBuilderFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, boolean isCountsChargeActivity) {
        super(activity, handler);
        this.isCountsChargeActivity = isCountsChargeActivity;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Counts mode shows an add row, one row per entry and the price. Money mode shows the two
        // amounts. Both end with confirm.
        if (isCountsChargeActivity) {
            listModel.add(new MmcListItem(R.string.counts_card_service_add, mActivity));
            listModel.addAll(getCountsServiceItems());
            listModel.add(new MmcListItem(R.string.counts_card_price, mActivity, getChargeMoneyDisplay()));
        } else {
            listModel.add(new MmcListItem(R.string.chargevalue, mActivity, getChargeMoneyDisplay()));
            listModel.add(new MmcListItem(R.string.addvalue, mActivity, getGiveMoneyDisplay()));
        }
        listModel.add(new MmcListItem(R.string.confirm, mActivity));
    }

    private String getChargeMoneyDisplay() {
        return MMCUtil.getFloatToStr(chargeMoney) + "元";
    }

    private String getGiveMoneyDisplay() {
        return MMCUtil.getFloatToStr(giveMoney) + "元";
    }

    /**
     * Sums each entry's total cost as an int; an empty list gives 0. For example, entries costing
     * 30 and 50 give 80, which becomes chargeMoney.
     */
    private int calTotalCost() {
        int cost = 0;
        for (OnceCardInfo data : countsData) {
            cost += data.getTotalCost();
        }
        return cost;
    }

    private List<ServiceItem> getCountsServiceItems() {
        List<ServiceItem> serviceItems = new ArrayList<>();
        for (OnceCardInfo data : countsData) {
            serviceItems.add(new ServiceItem(data));
        }
        return serviceItems;
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmd) {
        // Only these four string ids act; clicks on any other command row are ignored.
        switch (cmd.cmdStrId) {
            case R.string.chargevalue:
                inputChargeValue();
                break;
            case R.string.addvalue:
                inputGiveValue();
                break;
            case R.string.counts_card_service_add:
                addModifyServiceItem(null);
                break;
            case R.string.confirm:
                submit();
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Passing the wrapped entry opens the editor in modify mode, so the callback replaces that
        // entry instead of adding a second one.
        if (item instanceof ServiceItem) {
            addModifyServiceItem(((ServiceItem) item).data);
        }
    }

    private void inputChargeValue() {
        MmcInputDialog.openInput(this, "请输入充值金额", MMCUtil.getFloatStr(chargeMoney),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                MmcInputDialog.DefaultValidator,
                input -> {
                    // The parsed value is stored before refreshing so the rebuilt row shows it.
                    chargeMoney = Float.parseFloat(input);
                    refreshListView();
                });
    }

    private void inputGiveValue() {
        MmcInputDialog.openInput(this, "请输入赠送金额", MMCUtil.getFloatStr(giveMoney),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                MmcInputDialog.DefaultValidator,
                input -> {
                    giveMoney = Float.parseFloat(input);
                    refreshListView();
                });
    }

    /**
     * Services already in the list are passed to the editor; the set collapses duplicate ids.
     */
    private Set<Integer> getUsedServiceId() {
        Set<Integer> used = new HashSet<>();
        for (OnceCardInfo data : countsData) {
            used.add(data.getServiceId());
        }
        return used;
    }

    private void addModifyServiceItem(OnceCardInfo editingItem) {
        // While the service cache is stale, this reloads it and re-enters with the same argument,
        // so the editor opens only after needToUpdateData is false.
        if (ServiceMemcache.getInstance().needToUpdateData()) {
            ServiceMemcache.getInstance().reloadServices(() -> addModifyServiceItem(editingItem));
            return;
        }
        mActivity.enter(new CustomerGradeServiceAddModifyListFragment(
                mActivity, getUsedServiceId(), editingItem,
                0, CustomerGradeServiceAddModifyListFragment.IGNORE_EFFECT | CustomerGradeServiceAddModifyListFragment.USE_TOTAL_VALUE,
                serviceData -> {
                    // remove old data if modify
                    if (editingItem != null) {
                        // The old entry is removed first. If the editor returns something other
                        // than OnceCardInfo, the entry stays removed, nothing is added, and the
                        // screen is not popped.
                        countsData.remove(editingItem);
                    }
                    // add if serviceData is OnceCardInfo
                    if (serviceData instanceof OnceCardInfo) {
                        countsData.add((OnceCardInfo) serviceData);
                        mActivity.back();
                    }
                    // set charge money and refresh
                    chargeMoney = calTotalCost();
                    refreshListView();
                }));
    }

    private void submit() {
        if (isCountsChargeActivity) {
            // Counts mode needs at least one entry. Money mode only rejects a negative charge, so
            // zero passes.
            if (countsData.isEmpty()) {
                MMCUtil.syncForcePrompt("次卡直充时，服务项目不能为空！");
                return;
            }
        } else {
            if (chargeMoney < 0) {
                MMCUtil.syncForcePrompt("充值金额不能小于0！");
                return;
            }
        }
        // The name is fixed and copied into item, and the description is empty. The fragment does
        // not navigate after building it: the handler given at construction decides what comes
        // next.
        ChargeActivity chargeActivity = new ChargeActivity();
        chargeActivity.setCountsRecharge(isCountsChargeActivity);
        chargeActivity.setName("直充");
        chargeActivity.setChargeValue(chargeMoney);
        if (isCountsChargeActivity) {
            // Counts mode sends the entries and leaves addValue unset; money mode sends giveMoney
            // instead.
            chargeActivity.setGiveCounts(countsData);
        } else {
            chargeActivity.setAddValue(giveMoney);
        }
        chargeActivity.setItem(chargeActivity.getName());
        chargeActivity.setDescription("");
        handler.onRefreshRequest(chargeActivity);
    }

    @Override
    public String getPromptText() {
        return "直充界面";
    }

    /**
     * Keeps a reference to the entry so a click hands the same object back to the editor, which
     * lets the removal in addModifyServiceItem find it.
     */
    private static class ServiceItem extends BeanListItem {
        final OnceCardInfo data;

        ServiceItem(OnceCardInfo data) {
            this.data = data;
        }

        @Override
        public String getItem() {
            return data.getItem();
        }

        @Override
        public String getDescription() {
            // Total cost is formatted as a whole number with %d under the China locale.
            return String.format(Locale.CHINA, "总价 %d 元", data.getTotalCost());
        }
    }
}
