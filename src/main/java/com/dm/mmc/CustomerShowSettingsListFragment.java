/*
 * Lists six yes/no store options that control which customer details are shown, and flips one each
 * time its row is tapped. fillListView reads every option from PreferenceCache and shows it as 显示
 * or 不显示. A tap maps the row's string id to its Option, builds a StoreOption holding the opposite
 * value, and hands it to MMCUtil.changeStoreOption with a confirmation prompt. Once that call
 * reports back, the row text is updated, a prompt is spoken and the model is refreshed.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;

import java.util.List;

/**
 * 客户显示控制
 */
public class CustomerShowSettingsListFragment extends CommonListFragment {

    public CustomerShowSettingsListFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Any stored value other than "true" (ignoring case), including a missing one, shows as not
     * shown.
     */
    @Override public void fillListView(List<ListItem> listItems) {
        String customerShowCid = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_CID);
        listItems.add(new MmcListItem(R.string.customer_show_cid, mActivity.getString(R
                .string.customer_show_cid),
                getOptionDescription(customerShowCid)));

        String customerShowPhone = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_PHONE);
        listItems.add(new MmcListItem(R.string.customer_show_phone, mActivity.getString(R
                .string.customer_show_phone), getOptionDescription(customerShowPhone)));

        String customerShowPoints = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_POINTS);
        listItems.add(new MmcListItem(R.string.customer_show_points, mActivity.getString(R
                .string.customer_show_points), getOptionDescription(customerShowPoints)));

        String customerShowStatus = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_STATUS);
        listItems.add(new MmcListItem(R.string.customer_show_status, mActivity.getString
                (R.string.customer_show_status), getOptionDescription(customerShowStatus)));

        String customerShowValid = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_VALID);
        listItems.add(new MmcListItem(R.string.customer_show_valid, mActivity.getString(R
                .string.customer_show_valid), getOptionDescription(customerShowValid)));

        String customerShowWechat = PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_WECHAT);
        listItems.add(new MmcListItem(R.string.customer_show_wechat, mActivity.getString(R
                .string.customer_show_wechat), getOptionDescription(customerShowWechat)));
    }


    /**
     * Each row's string id stands for one Option, so adding a row here also needs a matching case
     * below.
     */
    @Override public void onCmdItemClicked(CmdListItem item) {
        Option option;
        switch (item.cmdStrId) {
            case R.string.customer_show_cid:
                option = Option.CUSTOMER_SHOW_CID;
                break;
            case R.string.customer_show_phone:
                option = Option.CUSTOMER_SHOW_PHONE;
                break;
            case R.string.customer_show_points:
                option = Option.CUSTOMER_SHOW_POINTS;
                break;
            case R.string.customer_show_status:
                option = Option.CUSTOMER_SHOW_STATUS;
                break;
            case R.string.customer_show_valid:
                option = Option.CUSTOMER_SHOW_VALID;
                break;
            case R.string.customer_show_wechat:
                option = Option.CUSTOMER_SHOW_WECHAT;
                break;
            // Taps on ids not listed here do nothing.
            default:
                return;
        }
        // The current value is read from the cache and not from the row text, so the toggle always
        // acts on the stored setting.
        final boolean currentValue = Boolean.parseBoolean(PreferenceCache.getStoreOption(option));
        final String prompt = new StringBuilder().append("修改").append(option.getDescription())
                .append("设置为").append(currentValue ? "不显示" : "显示").toString();
        StoreOption storeOption = new StoreOption();
        storeOption.setKey(option.getKey());
        // Stores the negation as the text "true" or "false"; an unset option therefore becomes
        // "true".
        storeOption.setValue(String.valueOf(!currentValue));
        MMCUtil.changeStoreOption(this, prompt, storeOption, result -> {
            // The new value is !currentValue, so a currently shown option becomes 不显示 here,
            // matching the spoken prompt on the next line.
            item.cmdDes = currentValue ? "不显示" : "显示";
            MMCUtil.syncForcePrompt("已设置为" + (!currentValue ? "显示" : "不显示"));
            refreshModel();
        }, false);
    }


    /**
     * Shared by every row so all six options turn stored text into the same two labels.
     */
    public String getOptionDescription(String option) {
        boolean value = Boolean.parseBoolean(option);
        return value ? "显示" : "不显示";
    }

    @Override public String getPromptText() {
        return "会员信息显示设置界面";
    }
}
