/*
 * Builds the boss settings list and sends each tapped command either to another screen or to an
 * in-place setting change. The pay method, pay ratio, customer search mode and WeChat name display
 * are posted to the server first, and MemCache is changed only in the success callbacks, after
 * which the item's description is updated. Pay method and ratio saves go through PayMethodSaveTask
 * and PayRatioSaveTask, which post to the flushCustomerPayRatio handler so the description is
 * rebuilt on the main thread. Debt prompt settings are read through PreferenceCache store options,
 * and command ids not handled here go to the clear-data agent.
 */
package com.dm.mmc.boss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.AuthorityManagerListFragment;
import com.dm.mmc.BussinessQueryListFragment;
import com.dm.mmc.CheckOutListFragment;
import com.dm.mmc.CommodityManagerListFragment;
import com.dm.mmc.CustomerGradeManagerLisFragment;
import com.dm.mmc.CustomerOperateListFragment;
import com.dm.mmc.CustomerShowSettingsListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.PointSettingListFragment;
import com.dm.mmc.R;
import com.dm.mmc.ServiceManagerListFragment;
import com.dm.mmc.StoresListFragment;
import com.dm.mmc.WeChatSettingsFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.local.BossOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.OptionsModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class BossSettingFragment extends CommonListFragment {

    /**
     * Option key sent to the server with "true" for exact customer search and "false" for either
     * fuzzy mode.
     */
    public static final String SEARCH_CUSTOMER_MODE_KEY = "search_customer_mode";

    /**
     * Option key sent together with the search mode key; it is "true" only when the last-four
     * fuzzy mode is chosen.
     */
    public static final String SEARCH_FUZZY_LAST_FOUR = "search_fuzzy_last_four";

    /**
     * Gets the list last in fillListView and handles every command id that onCmdItemClicked does
     * not match.
     */
    final private BossClearDataAgent clearAgent;

    public BossSettingFragment(CommonListActivity activity) {
        super(activity);
        clearAgent = new BossClearDataAgent(activity);
    }

    /**
     * Labels indexed by MemCache.customer_pay_method, so the cached value must be 0 to 3; index 2
     * is the only mode whose label gets the ratio sentence appended.
     */
    private static final int[] customer_pay_methods = {
            R.string.customer_pay_method_0,
            R.string.customer_pay_method_1,
            R.string.customer_pay_method_2,
            R.string.customer_pay_method_3,
    };

    @Override
    public void fillListView(List<ListItem> ret) {
        // Item order here is the on-screen order; each item's command id is its string resource,
        // which onCmdItemClicked switches on.
        ret.add(new MmcListItem(R.string.chainstoremanager, mActivity.getString(R.string.chainstoremanager)));
        ret.add(new MmcListItem(R.string.servermanager, mActivity.getString(R.string.servermanager)));
        ret.add(new MmcListItem(R.string.commoditymanagement, mActivity.getString(R.string.commoditymanagement)));
        ret.add(new MmcListItem(R.string.customergrademanager, mActivity.getString(R.string.customergrademanager)));
        ret.add(new MmcListItem(R.string.authoritymanager, mActivity.getString(R.string.authoritymanager)));
        ret.add(new MmcListItem(R.string.pointssetting, mActivity.getString(R.string.pointssetting)));
        ret.add(new MmcListItem(R.string.serchbusiness, mActivity.getString(R.string.serchbusiness)));
        // Example: method 2 with a cached ratio of 30 shows the method-2 label followed by the
        // ratio sentence containing 30; methods 0, 1 and 3 show the label alone.
        final int customer_pay_method = MemCache.customer_pay_method;
        String payMethodDes = mActivity.getString(customer_pay_methods[customer_pay_method]) + (customer_pay_method == 2
                ? getCustomerPayRatio() : "");
        ret.add(new MmcListItem(R.string.consume_pay_method,
                mActivity.getString(R.string.consume_pay_method), payMethodDes));
        ret.add(new MmcListItem(R.string.search_customer_mode,
                mActivity.getString(R.string.search_customer_mode),
                getSearchCustomerModeDes(MemCache.isSearch_customer_exact())));
        ret.add(new MmcListItem(R.string.customer_show_settings, mActivity));
        // Boolean.parseBoolean gives false for null or any text other than a case-insensitive
        // "true", so a missing option reads as disabled.
        String debtCommandEnable = PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND);
        ret.add(new MmcListItem(R.string.enable_debt_command,
                mActivity.getString(R.string.enable_debt_command), getEnableDes(Boolean.parseBoolean(debtCommandEnable))));
        // The password item appears only while the prompt is enabled; an empty stored password
        // gives the item no description.
        if(Boolean.parseBoolean(debtCommandEnable)){
            String storeOption = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
            ret.add(new MmcListItem(R.string.debt_command_value, mActivity.getString(R.string.debt_command_value), Fusion.isEmpty(storeOption) ? null : storeOption));
        }
        // The WeChat settings entry is offered only once a WeChat option has been loaded into
        // MemCache.
        if (MemCache.weChatOption != null) {
            ret.add(new MmcListItem(R.string.wechat_setting, mActivity));
        }

        boolean wechat_message_show_customer_name = MemCache.wechat_message_show_customer_name;
        ret.add(new MmcListItem(R.string.wechat_setting_message_show_username, mActivity, wechat_message_show_customer_name ? "显示" : "不显示"));

        ret.add(new MmcListItem(R.string.wxkf_settings,
                mActivity.getString(R.string.wxkf_settings)));
        ret.add(new MmcListItem(R.string.all_reset_points, mActivity.getString(R.string.all_reset_points)));
        ret.add(new MmcListItem(R.string.boss_checkout, mActivity.getString(R.string.boss_checkout)));
        // Called after all fixed entries, so anything the agent appends comes last.
        clearAgent.checkClear(ret);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Each case matches the string id the item was built with in fillListView.
        switch (item.cmdStrId) {
            case R.string.boss_checkout:
                // Only the checkout entry checks the role here; a non-boss user gets a prompt and
                // stays on this screen.
                if(MemCache.getRole() != Role.BOSS) {
                    MMCUtil.syncPrompt("对不起，您无此权限！");
                    return;
                }
                mActivity.enter(new CheckOutListFragment(mActivity, true));
                break;
            case R.string.chainstoremanager:// 连锁店
                mActivity.enter(new StoresListFragment(mActivity, true));
                break;
            case R.string.servermanager:// 服务员管理
                mActivity.enter(new ServiceManagerListFragment(mActivity));
                break;
            case R.string.commoditymanagement:// 商品管理
                mActivity.enter(new CommodityManagerListFragment(mActivity));
                break;
            case R.string.customergrademanager:// 客户等级管理
                mActivity.enter(new CustomerGradeManagerLisFragment(mActivity));
                break;
            case R.string.authoritymanager:// 权限管理
                // Opens a store chooser first; the chosen store is saved as the current store
                // before the authority manager is entered.
                mActivity.enter(new StoresListFragment(mActivity, selected -> {
                    Store store = (Store) selected;
                    PreferenceCache.saveCurrentStore(mActivity, store);
                    mActivity.enter(new AuthorityManagerListFragment(mActivity));
                }));
                break;
            case R.string.pointssetting:// 积分设置
                mActivity.enter(new PointSettingListFragment(mActivity));
                break;
            case R.string.serchbusiness:// 查询营业额
                mActivity.enter(new BussinessQueryListFragment(mActivity));
                break;
            case R.string.all_reset_points:
                CustomerOperateListFragment.clearPoints(mActivity, null);
                break;
            case R.string.consume_pay_method:
                // The chooser's callback leaves the chooser with back() before posting the new
                // value, and ignores any selection that is not an Integer.
                mActivity.enter(new CommonListFragment(mActivity, selected -> {
                    mActivity.back();
                    if (selected instanceof Integer) {
                        int value = (int) selected;
                        AccountOption accountOption = new AccountOption();
                        accountOption.setKey("customer_pay_method");
                        accountOption.setValue(String.valueOf(value));
                        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "本金扣除模式设置");
                        // The cloud id is set before toJSONString so it is part of the option
                        // header.
                        accountOption.setCloudId(MemCache.getCloudId());
                        dialog.setHeader("option", accountOption.toJSONString());
                        // MemCache keeps the old method until PayMethodSaveTask's onSuccess runs.
                        dialog.request(MMCUtil.getUrl("api/op/setoption.do"), new PayMethodSaveTask(this, value));
                        // Choosing mode 2 also opens the ratio input right after the request is
                        // sent, without waiting for the method save to finish.
                        if (value == 2) {
                            setCustomerPayRatio();
                        }
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> ret) {
                        // Lists the four modes in array order; the mode-2 label carries the
                        // current ratio so the user sees it before choosing.
                        for (int method : customer_pay_methods) {
                            if (method == R.string.customer_pay_method_2) {
                                ret.add(new MmcListItem(method, mActivity.getString(method) + getCustomerPayRatio()));
                            } else {
                                ret.add(new MmcListItem(method, mActivity));
                            }
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        // Maps each mode's string id to its index 0 to 3, matching the positions
                        // in customer_pay_methods, and reports it through the fragment's handler;
                        // the callback above expects that Integer.
                        switch (item.cmdStrId) {
                            case R.string.customer_pay_method_0:
                                this.handler.onRefreshRequest(0);
                                break;
                            case R.string.customer_pay_method_1:
                                this.handler.onRefreshRequest(1);
                                break;
                            case R.string.customer_pay_method_2:
                                this.handler.onRefreshRequest(2);
                                break;
                            case R.string.customer_pay_method_3:
                                this.handler.onRefreshRequest(3);
                                break;
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "本赠扣除模式选择界面";
                    }
                });
                break;
            case R.string.consume_pay_ratio:
                setCustomerPayRatio();
                break;
            case R.string.search_customer_mode:
                // Three search modes are offered; setSearchCustomerMode turns the chosen item's
                // string id into the two option flags.
                List<ListItem> originData = new ArrayList<>();
                originData.add(new MmcListItem(R.string.search_exact, mActivity));
                originData.add(new MmcListItem(R.string.search_fuzzy, mActivity));
                originData.add(new MmcListItem(R.string.search_fuzzy_last_four, mActivity));
                DataSelector.enter(mActivity, originData, selected -> {
                    if (selected instanceof MmcListItem) {
                        setSearchCustomerMode(((MmcListItem) selected).cmdStrId);
                    }
                });
                break;
            case R.string.wechat_setting:
                mActivity.enter(new WeChatSettingsFragment(mActivity));
                break;
            case R.string.wechat_setting_message_show_username:
                // Requests the opposite of the cached flag; the cache flips only after the server
                // accepts it.
                changeWechatCustomerNameShow(!MemCache.wechat_message_show_customer_name);
                break;
            // Has no action; the case keeps this id out of the default branch.
            case R.string.reservation_create_time:
                break;
            case R.string.customer_show_settings:
                mActivity.enter(new CustomerShowSettingsListFragment(mActivity));
                break;
            case R.string.enable_debt_command:
                if(Fusion.isEmpty(PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE))){
                    // A password has to be set before the prompt can be enabled
                    setDebetCommandValue(selected -> {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.ENABLE_DEBT_COMMAND.getKey());
                        option.setValue("true");
                        MMCUtil.changeStoreOption(this, "启用欠款提醒时输入口令", option);
                    });
                }else {
                    // With a password already stored, the item toggles the current flag after a
                    // confirmation.
                    setEnableDebtCommand();
                }
                break;
            case R.string.debt_command_value:
                // Edits the password alone, with no follow-up handler.
                setDebetCommandValue(null);
                break;
            case R.string.wxkf_settings:
                // Sub-list of three alert toggles read from PreferenceCache by their string ids,
                // each shown as on or off.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> _ret) {
                        _ret.add(new MmcListItem(R.string.wxkf_setting_sound,
                                mActivity.getString(R.string.wxkf_setting_sound),
                                PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_sound) ? "开" : "关"));
                        _ret.add(new MmcListItem(R.string.wxkf_setting_voice,
                                mActivity.getString(R.string.wxkf_setting_voice),
                                PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_voice) ? "开" : "关"));

                        boolean wxfkAlertTypeSetting = PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_alert);
                        _ret.add(new MmcListItem(R.string.wxkf_setting_alert,
                                mActivity.getString(R.string.wxkf_setting_alert),
                                wxfkAlertTypeSetting ? "开" : "关"));

                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem _item) {
                        int cmdStrId = _item.cmdStrId;
                        // The old value is read before the toggle, so the new description and
                        // prompt are its opposite: an alert that was on is shown as off.
                        boolean wxfkAlertTypeSetting = PreferenceCache.getWXFKAlertTypeSetting(mActivity, cmdStrId);
                        PreferenceCache.changeWXKFAlertTypeSetting(mActivity, cmdStrId);
                        _item.cmdDes = wxfkAlertTypeSetting ? "关" : "开";
                        MMCUtil.syncForcePrompt(wxfkAlertTypeSetting ? "已关闭" : "已开启");
                        // Redraws the sub-list after the description was changed in place.
                        this.refreshModel();
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.wxkf_settings);
                    }
                });
                break;
            default:
                // Ids not matched by any case above go to the clear-data agent.
                clearAgent.handleClick(item);
                break;
        }
    }

    /**
     * Builds the ratio sentence appended to the mode-2 label from the cached ratio value.
     */
    private String getCustomerPayRatio() {
        return "，百分之" + MemCache.customer_pay_ratio + "从本金扣除";
    }

    /**
     * Opens a numeric input prefilled with the cached ratio; the validator rejects only empty text
     * and caps input at three characters, so the range is checked in the callback.
     */
    private void setCustomerPayRatio() {
        MmcInputDialog.openInput(this,
                "请输入本金比例",
                String.valueOf(MemCache.customer_pay_ratio),
                InputType.TYPE_CLASS_NUMBER,
                new Validator() {
                    @Override
                    public String isValid(String _text) {
                        if (Fusion.isEmpty(_text)) {
                            return getLimitString();
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不能为空";
                    }

                    @Override
                    public int getMaxLength() {
                        return 3;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                },
                text -> {
                    if (Fusion.isEmpty(text)) {
                        MMCUtil.syncPrompt("输入内容不能为空");
                        return;
                    }
                    // Example: "150" passes the three-character validator but fails the 0 to 100
                    // check here, so nothing is sent.
                    int value = Integer.parseInt(text);
                    if (value < 0 || value > 100) {
                        MMCUtil.syncPrompt("设置的值不能小于0或者大于100");
                        return;
                    }

                    // Same setoption request as the pay method, under the ratio key; the cache
                    // changes only in PayRatioSaveTask on success.
                    AccountOption accountOption = new AccountOption();
                    accountOption.setKey("customer_pay_ratio");
                    accountOption.setValue(String.valueOf(value));
                    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "本金占比设置");
                    accountOption.setCloudId(MemCache.getCloudId());
                    dialog.setHeader("option", accountOption.toJSONString());
                    dialog.request(MMCUtil.getUrl("api/op/setoption.do"), new PayRatioSaveTask(this, value));
                }
        );
    }

    /**
     * Maps the chosen id to two flags: exact gives true and false, fuzzy gives false and false,
     * last-four gives false and true; an unknown id returns before any request.
     */
    private void setSearchCustomerMode(int cmdStrId) {
        boolean customer_exact = true;
        boolean customer_fuzzy_last4 = false;
        switch (cmdStrId) {
            case R.string.search_exact:
                customer_exact = true;
                break;
            case R.string.search_fuzzy:
                customer_exact = false;
                break;
            case R.string.search_fuzzy_last_four:
                customer_exact = false;
                customer_fuzzy_last4 = true;
                break;
            default:
                return;
        }

        final int cloudId = MemCache.getCloudId();
        List<BossOption> bossOptions = new ArrayList<>();
        // Both flags are sent together in one call under the current cloud id.
        bossOptions.add(new BossOption(cloudId, SEARCH_CUSTOMER_MODE_KEY, String.valueOf(customer_exact)));
        bossOptions.add(new BossOption(cloudId, SEARCH_FUZZY_LAST_FOUR, String.valueOf(customer_fuzzy_last4)));
        OptionsModel optionsModel = ApiModel.Builder.getInstance(OptionsModel.class).context(mActivity).progress(false).get();
        // Copies are needed because a lambda may only capture effectively final locals, and the
        // originals are reassigned in the switch.
        final boolean finalCustomer_exact = customer_exact;
        final boolean finalCustomer_fuzzy_last4 = customer_fuzzy_last4;
        // Only on success does the cache take both flags, followed by refreshListView so the
        // description is built from them.
        optionsModel.setBossOptions(() -> {
            MMCUtil.syncForcePrompt("切换成功");
            MemCache.setSearch_customer_exact(finalCustomer_exact);
            MemCache.setSearchFuzzyLastFour(finalCustomer_fuzzy_last4);
            refreshListView();
        }, bossOptions);
    }

    /**
     * Posts the WeChat name-display flag with token, store id and cloud id headers; the store id
     * sent is that of the first store in MemCache.getStores().
     */
    private void changeWechatCustomerNameShow(final boolean value) {
        AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "切换为" + (value ? "显示" : "不显示"));

        List<Store> storeList = MemCache.getStores();
        dialog.setHeader("token", MemCache.getToken());
        dialog.setHeader("storeid", String.valueOf(storeList.get(0).getId()));
        dialog.setHeader("cloudid", String.valueOf(MemCache.getCloudId()));

        AccountOption accountOption = new AccountOption();
        accountOption.setKey(Option.WX_MESSAGE_SHOW_CUSTOMER_NAME.getKey());
        accountOption.setValue(String.valueOf(value));
        accountOption.setCloudId(MemCache.getCloudId());
        dialog.setHeader("option", accountOption.toJSONString());

        dialog.request(MMCUtil.getUrl("api/op/setoption.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                // On success the cache takes the new flag and the matching item's description is
                // patched in place before refreshModel, instead of rebuilding the whole list.
                MemCache.wechat_message_show_customer_name = value;
                MMCUtil.syncForcePrompt("切换成功");
                for (ListItem item : getListModel()) {
                    if (item instanceof CmdListItem) {
                        CmdListItem cmdItem = (CmdListItem) item;
                        if (cmdItem.cmdStrId == R.string.wechat_setting_message_show_username) {
                            ((CmdListItem) item).cmdDes = value ? "显示" : "不显示";
                        }
                    }
                }

                refreshModel();
                return true;
            }
        });
    }

    /**
     * The last-four flag wins over the exact flag: when it is set, the last-four label is shown
     * whatever customer_exact is.
     */
    private String getSearchCustomerModeDes(boolean customer_exact) {
        if (MemCache.isSearchFuzzyLastFour()) {
            return mActivity.getString(R.string.search_fuzzy_last_four);
        }
        return mActivity.getString(customer_exact ? R.string.search_exact : R.string.search_fuzzy);
    }

    // Updates the description of the pay method item after the method or ratio was saved
    final Handler flushCustomerPayRatio = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so updates posted by the save tasks happen on the UI thread; it
        // finds the pay-method item and rebuilds its description from the cache the same way
        // fillListView does.
        @Override
        public void handleMessage(Message msg) {
            for (int i = 0, size = getListModel().size(); i < size; i++) {
                if (!(getListModel().get(i) instanceof CmdListItem)) {
                    continue;
                }
                if (((CmdListItem) getListModel().get(i)).cmdStrId != R.string.consume_pay_method) {
                    continue;
                }
                final int customer_pay_method = MemCache.customer_pay_method;
                ((CmdListItem) getListModel().get(i)).cmdDes = mActivity.getString(customer_pay_methods[customer_pay_method]) + (customer_pay_method == 2
                        ? getCustomerPayRatio() : "");
                refreshModel();
            }
        }
    };

    /**
     * Opens a text input prefilled with the stored password and sends a change only when the text
     * differs, so confirming an unchanged value makes no request; the handler is passed on to
     * changeStoreOption.
     */
    private void setDebetCommandValue(RefreshRequestHandler refreshRequestHandler) {
        String value = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
        MmcInputDialog.openInput(this, "请输入欠款提醒口令", value, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, text -> {
            if(!value.equals(text)){
                StoreOption option = new StoreOption();
                option.setKey(Option.DEBT_COMMAND_VALUE.getKey());
                option.setValue(text);
                MMCUtil.changeStoreOption(this, "欠款提醒口令设置", option, refreshRequestHandler);
            }

        });
    }

    /**
     * Reads the current flag and offers its opposite: a stored "true" puts the disable word in the
     * question and, on confirm, saves "false".
     */
    private void setEnableDebtCommand() {
        String storeOption = PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND);
        boolean value = Boolean.parseBoolean(storeOption);
        String value1 = getEnableDes(!value);
        ConfirmDialog.open(mActivity, MessageFormat.format("确定{0}欠款提醒时输入口令吗？", value1),
                selected -> {
                    if(selected) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.ENABLE_DEBT_COMMAND.getKey());
                        option.setValue(String.valueOf(!value));
                        MMCUtil.changeStoreOption(this, value1 + "欠款提醒时输入口令", option);
                    }
                });

    }

    private String getEnableDes(boolean enable) {
        return enable ? "启用" : "禁用";
    }

    @Override
    public String getPromptText() {
        return "我是老板界面";
    }
    
}
