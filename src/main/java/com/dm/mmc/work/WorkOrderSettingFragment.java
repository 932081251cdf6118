/*
 * Shows a settings list for checkout and work orders, and flips a setting when its row is clicked.
 * fillListView reads each current value from PreferenceCache and turns it into a row label.
 * onCmdItemClicked works out the opposite value and saves it in one of two ways: as a store option
 * through MMCUtil.changeStoreOption or setStoreOption, or as a local preference through a
 * PreferenceCache setter, sometimes after a ConfirmDialog. It then rewrites the clicked row's
 * cmdDes in place, and most branches call refreshModel to redraw. The auto-off and auto-assign
 * rows are linked: auto-assign is listed only while auto-off is on, and switching auto-off off
 * while auto-assign is on sends both options as "0" in one batch.
 */
package com.dm.mmc.work;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StoreModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WorkOrderSettingFragment extends CommonListFragment {
    public WorkOrderSettingFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The store option is read as a string; Boolean.parseBoolean returns true only for "true"
        // in any case, so a missing or null option shows as "关".
        String passwordPrior = PreferenceCache.getStoreOption(Option.PASSWORD_PRIOR);
        listModel.add(new MmcListItem(R.string.prior_password, mActivity,
                Boolean.parseBoolean(passwordPrior) ? "开" : "关"));
        listModel.add(new MmcListItem(R.string.checkout_confirm_dialog, mActivity,
                PreferenceCache.isEnableCheckoutConfirmDialog(mActivity) ? "开" : "关"));

        // The debt row is hidden only when getMiniProgram() returns 1 and the role is not BOSS.
        // For example, mini program 1 with BOSS shows the row, and mini program 0 shows it for any
        // role.
        boolean isSbwm = MemCache.getMiniProgram() != 1 || MemCache.getRole() == Role.BOSS;
        if (isSbwm) {
            listModel.add(new MmcListItem(R.string.enable_customer_checkout_debt,
                    mActivity, Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CUSTOMER_PAY_DEBT)) ? "允许" : "不允许"));
        }
        listModel.add(new MmcListItem(R.string.lockassign,
                mActivity.getString(R.string.lockassign),
                PreferenceCache.getLockAssignSetting(mActivity) ? "开" : "关"));
        listModel.add(new MmcListItem(R.string.enable_workafterordercreate, mActivity,
                getEnableDes(PreferenceCache.isEnableWorkAfterOrderCreate(mActivity))));
        // WORK_ORDER_AUTO_OFF is stored as an integer, and only the value 1 counts as on; 0 or any
        // other number shows "关".
        boolean autoOffOn = PreferenceCache.getIntegerStoreOption(Option.WORK_ORDER_AUTO_OFF) == 1;
        listModel.add(new MmcListItem(R.string.option_work_order_auto_off,
                mActivity,
                autoOffOn ? "开" : "关"));
        // The auto-assign row is added only while auto-off is on, so the auto_assign click branch
        // can only be reached in that state.
        if (autoOffOn) {
            boolean assignOn = PreferenceCache.getIntegerStoreOption(Option.WORK_ORDER_AUTO_ASSIGN) == 1;
            listModel.add(new MmcListItem(R.string.option_work_order_auto_assign,
                    mActivity,
                    assignOn ? "开" : "关"));
        }
        // The row label is the string resource chosen by getAddServiceItemMethod, which is looked
        // up again each time the list is filled.
        listModel.add(new MmcListItem(R.string.add_service_item_method, mActivity, mActivity.getString(getAddServiceItemMethod())));
        listModel.add(new MmcListItem(R.string.add_service_valid_queue, mActivity,
                Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ONLY_SELECT_QUEUE_EMPLOYEE)) ? "仅显示参与排钟员工" : "显示所有员工"));
        listModel.add(new MmcListItem(R.string.add_service_valid_employee, mActivity,
                Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ADD_SERVICE_VALID_EMPLOYEE)) ? "不显示正在上钟员工" : "显示所有员工"));
        listModel.add(new MmcListItem(R.string.enable_goods_in_order, mActivity,
                Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ORDER_CHECKOUT_WITH_GOODS)) ? "开启" : "关闭"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Dispatches on the string resource id that fillListView gave each row, so a row whose id
        // matches no case does nothing.
        switch (cmdItem.cmdStrId) {
            case R.string.prior_password:
                // The new value is the negation of the cached value. The row label is taken from
                // that same value, so it shows the requested state without reading the cache
                // again.
                boolean on = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.PASSWORD_PRIOR));
                StoreOption option = new StoreOption();
                option.setKey(Option.PASSWORD_PRIOR.getKey());
                option.setValue(String.valueOf(!on));
                MMCUtil.changeStoreOption(this, "修改结账前验证会员密码", option);
                cmdItem.cmdDes = on ? "关" : "开";
                this.refreshModel();
                break;
            case R.string.checkout_confirm_dialog:
                // This setting lives only in local preferences, so it changes at once with no
                // store-option request.
                boolean checkoutConfirmDialog = PreferenceCache.isEnableCheckoutConfirmDialog(mActivity);
                PreferenceCache.setCheckoutConfirmDialog(mActivity, !checkoutConfirmDialog);
                cmdItem.cmdDes = checkoutConfirmDialog ? "关" : "开";
                this.refreshModel();
                break;
            case R.string.enable_customer_checkout_debt: {
                boolean isAllow = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CUSTOMER_PAY_DEBT));
                StoreOption customerDebt = new StoreOption();
                customerDebt.setKey(Option.CUSTOMER_PAY_DEBT.getKey());
                customerDebt.setValue(String.valueOf(!isAllow));
                // The prompt reads "关闭会员欠费消费" when debt is currently allowed and "允许会员欠费消费" when
                // it is not, matching the label set just below.
                MMCUtil.changeStoreOption(this, String.format(Locale.CHINA, "%s会员欠费消费", isAllow ? "关闭" : "允许"), customerDebt);
                cmdItem.cmdDes = isAllow ? "关闭" : "允许";
                break;
            }

            case R.string.lockassign:
                // Stored in a final local so the dialog callback acts on the state as it was at
                // click time, even if the cache changes before confirmation.
                final boolean lockAssignSetting = PreferenceCache.getLockAssignSetting(mActivity);
                ConfirmDialog.open(mActivity,
                        lockAssignSetting ? "确认要关闭吗？" : "确认要开启该功能吗？强烈建议店面仅一个员工时再开启。"
                        , (confirm) -> {
                            if (confirm) {
                                StoreOption storeOption = new StoreOption();
                                storeOption.setKey(Option.LOCK_ASSIGN_SETTING_KEY.getKey());
                                storeOption.setValue(String.valueOf(!lockAssignSetting));
                                // This overload also takes a callback and a false flag. On success
                                // the callback finds the lockassign row in the current list model
                                // and sets its label from the captured old state.
                                MMCUtil.changeStoreOption(this,
                                        "修改" + mActivity.getString(R.string.lockassign)
                                                + "设置为" + (lockAssignSetting ? "关闭" : " 开启")
                                        ,
                                        storeOption, data -> {
                                            // Searches getListModel() rather than using cmdItem,
                                            // so the row found is the one in the list at callback
                                            // time.
                                            for (ListItem item : getListModel()) {
                                                if (!(item instanceof CmdListItem)) continue;
                                                CmdListItem listItem = (CmdListItem) item;
                                                if (listItem.cmdStrId == R.string.lockassign) {
                                                    listItem.cmdDes = lockAssignSetting ? "关" : "开";
                                                    break;
                                                }
                                            }
                                        },
                                        false);
                                // Called right after the change request is issued, separately from
                                // the label update in the callback.
                                this.refreshModel();
                            }
                        });
                break;
            case R.string.enable_workafterordercreate: {
                // Already negated, so this is the target state. If the feature is currently off,
                // des becomes "启用" followed by the row title, and the dialog asks "确定要启用…吗？".
                final boolean enableWorkAfterOrderCreate = !PreferenceCache.isEnableWorkAfterOrderCreate(mActivity);
                final String des = getEnableDes(enableWorkAfterOrderCreate) + cmdItem.cmdStr;
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", des), (confirm) -> {
                    if (confirm) {
                        // The preference, the sync prompt and the row label change only when the
                        // user confirms; cancelling leaves all three as they were.
                        PreferenceCache.setEnableWorkAfterOrderCreate(mActivity, enableWorkAfterOrderCreate);
                        MMCUtil.syncPrompt(des + "成功");
                        cmdItem.cmdDes = getEnableDes(enableWorkAfterOrderCreate);
                        this.refreshModel();
                    }
                });
                break;
            }
            case R.string.option_work_order_auto_off:
                final boolean autoOn = PreferenceCache.getIntegerStoreOption(Option.WORK_ORDER_AUTO_OFF) == 1;
                final boolean assignOn = PreferenceCache.getIntegerStoreOption(Option.WORK_ORDER_AUTO_ASSIGN) == 1;
                // With both options on, turning auto-off off would leave auto-assign without
                // effect, so after confirmation both options are sent as "0" in one batch.
                if (autoOn && assignOn) {
                    ConfirmDialog.open(this, "当前自动上钟处于开启状态，关闭后，自动上钟功能也不会生效。确认要关闭自动下钟功能吗？", (confirm) -> {
                        if (!confirm) {
                            return;
                        }
                        setStoreOption(StoreModel.getOption(Option.WORK_ORDER_AUTO_OFF, "0"),
                                StoreModel.getOption(Option.WORK_ORDER_AUTO_ASSIGN, "0"));
                    });
                } else {
                    // Otherwise only auto-off is toggled. For example, autoOn=true and
                    // assignOn=false sends WORK_ORDER_AUTO_OFF as "0" and leaves auto-assign
                    // untouched.
                    setStoreOption(StoreModel.getOption(Option.WORK_ORDER_AUTO_OFF, autoOn ? "0" : "1"));
                }
                break;
            case R.string.option_work_order_auto_assign:
                final boolean assignOn2 = PreferenceCache.getIntegerStoreOption(Option.WORK_ORDER_AUTO_ASSIGN) == 1;
                // Auto-assign toggles on its own, between "0" and "1", without touching auto-off.
                setStoreOption(StoreModel.getOption(Option.WORK_ORDER_AUTO_ASSIGN, assignOn2 ? "0" : "1"));
                break;
            case R.string.add_service_valid_queue: {
                final boolean validQueue = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ONLY_SELECT_QUEUE_EMPLOYEE));
                StoreOption so = new StoreOption();
                so.setKey(Option.ONLY_SELECT_QUEUE_EMPLOYEE.getKey());
                so.setValue(String.valueOf(!validQueue));
                // The prompt and the new label both come from the target value !validQueue, so
                // they always agree.
                MMCUtil.changeStoreOption(this, String.format(Locale.CHINA, "切换开单时员工选择为%s？", !validQueue ? "仅显示参与排钟员工" : "显示所有员工"), so);
                cmdItem.cmdDes = !validQueue ? "仅显示参与排钟员工" : "显示所有员工";
                break;
            }
            case R.string.enable_multipservicesfororder: {
                // The target state is the negation of the local multi-services flag. It is saved
                // only after the confirm dialog, the same way the work-after-order-create branch
                // works.
                final boolean enableMultipServices = !PreferenceCache.isEnableMultipServicesForOrder(mActivity);
                final String msg = getEnableDes(enableMultipServices) + cmdItem.cmdStr;
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", msg), (confirm) -> {
                    if (confirm) {
                        PreferenceCache.setEnableMultipServicesForOrder(mActivity, enableMultipServices);
                        MMCUtil.syncPrompt(msg + "成功");
                        cmdItem.cmdDes = getEnableDes(enableMultipServices);
                        this.refreshModel();
                    }
                });
                break;
            }
            case R.string.enable_fast_add_service: {
                // Toggles the local fast-add flag after confirmation, with the same dialog text
                // pattern as the branch above.
                final boolean enableFastAddService = !PreferenceCache.isEnableFastAddService(mActivity);
                final String des = getEnableDes(enableFastAddService) + cmdItem.cmdStr;
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", des), (confirm) -> {
                    if (confirm) {
                        PreferenceCache.setEnableFastServiceItemAdd(mActivity, enableFastAddService);
                        MMCUtil.syncPrompt(des + "成功");
                        cmdItem.cmdDes = getEnableDes(enableFastAddService);
                        this.refreshModel();
                    }
                });
                break;
            }
            case R.string.add_service_item_method: {
                // Opens a child list of the three add-item modes. The lambda receives whatever
                // that child reports and acts only when it is an Integer string id.
                mActivity.enter(new CommonListFragment(mActivity, (resId) -> {
                    if (resId instanceof Integer) {
                        int selRes = (Integer) resId;
                        boolean enableMultipServices = false;
                        boolean enableFastAddService = false;
                        // Both flags start false, so "simple" clears both, "multi" sets only the
                        // multi flag and "faster" sets only the fast flag. After this screen at
                        // most one flag is true.
                        switch (selRes) {
                            case R.string.add_service_item_simple:
                                break;
                            case R.string.add_service_item_multi:
                                enableMultipServices = true;
                                break;
                            case R.string.add_service_item_faster:
                                enableFastAddService = true;
                                break;
                        }
                        PreferenceCache.setEnableMultipServicesForOrder(mActivity, enableMultipServices);
                        PreferenceCache.setEnableFastServiceItemAdd(mActivity, enableFastAddService);
                        cmdItem.cmdDes = mActivity.getString(selRes);
                        MMCUtil.syncPrompt(cmdItem.cmdStr + "已设置为" + cmdItem.cmdDes);
                        // Leaves the child list first, then redraws this list so the updated label
                        // on cmdItem is shown.
                        mActivity.back();
                        this.refreshModel();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        listModel.add(new MmcListItem(R.string.add_service_item_simple, mActivity));
                        listModel.add(new MmcListItem(R.string.add_service_item_multi, mActivity));
                        listModel.add(new MmcListItem(R.string.add_service_item_faster, mActivity));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdItem) {
                        // Passes the clicked mode's string id to the handler, where the parent
                        // lambda reads it as resId.
                        handler.onRefreshRequest(cmdItem.cmdStrId);
                    }

                    @Override
                    public String getPromptText() {
                        return "服务项目添加模式选择界面";
                    }
                });
                break;
            }
            case R.string.add_service_valid_employee: {
                // Same toggle pattern as the queue-employee branch, but saved under the
                // ADD_SERVICE_VALID_EMPLOYEE key with its own labels.
                final boolean validQueue = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ADD_SERVICE_VALID_EMPLOYEE));
                StoreOption so = new StoreOption();
                so.setKey(Option.ADD_SERVICE_VALID_EMPLOYEE.getKey());
                so.setValue(String.valueOf(!validQueue));
                MMCUtil.changeStoreOption(this, String.format(Locale.CHINA, "切换开单时员工选择为%s？",
                        !validQueue ? "不显示正在上钟员工" : "显示所有员工"), so);
                cmdItem.cmdDes = !validQueue ? "不显示正在上钟员工" : "显示所有员工";
                break;
            }
            case R.string.enable_goods_in_order: {
                final boolean isAllow = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ORDER_CHECKOUT_WITH_GOODS));
                StoreOption storeOption = new StoreOption();
                storeOption.setKey(Option.ORDER_CHECKOUT_WITH_GOODS.getKey());
                storeOption.setValue(String.valueOf(!isAllow));
                MMCUtil.changeStoreOption(this, String.format(Locale.CHINA,
                        "%s开单结账时添加商品", isAllow ? "关闭" : "允许"), storeOption);
                // The label shows the new state: "允许" when goods were not allowed before the
                // click, and "关闭" when they were.
                cmdItem.cmdDes = !isAllow ? "允许" : "关闭";
                break;
            }
        }
    }


    /**
     * A single option is saved through changeStoreOption with the generic prompt "修改设置". Two or
     * more are sent together in one setStoreOptions request that shows progress and then calls
     * refreshListView. A call with no arguments also falls into the batch branch, with an empty
     * list.
     */
    private void setStoreOption(StoreOption... option) {
        if (option.length == 1) {
            MMCUtil.changeStoreOption(this, "修改设置", option[0]);
        } else {
            ApiModel.Builder.getInstance(StoreModel.class).context(mActivity).progress(true).get()
                    .setStoreOptions(new ArrayList<>(Arrays.asList(option)), this::refreshListView);
        }
    }

    /**
     * Checks run from lowest to highest priority, so the fast flag wins over the multi flag. Multi
     * only gives "multi", fast only or both give "faster", and neither gives "simple".
     */
    public int getAddServiceItemMethod() {
        int resId = R.string.add_service_item_simple;
        if (PreferenceCache.isEnableMultipServicesForOrder(mActivity)) {
            resId = R.string.add_service_item_multi;
        }
        if (PreferenceCache.isEnableFastAddService(mActivity)) {
            resId = R.string.add_service_item_faster;
        }
        return resId;
    }

    /**
     * Turns a boolean into the enable or disable word used in the confirm prompts, the sync
     * prompts and the row labels.
     */
    private String getEnableDes(boolean enable) {
        return enable ? "启用" : "禁用";
    }

    @Override
    public String getPromptText() {
        // Prompt text returned for this settings screen.
        return "结账工单相关设置界面";
    }
}
