/*
 * Builds the reservation settings menu and applies each change the user picks. fillListView reads
 * each setting and adds one row whose description shows its current state; some rows appear only
 * for the BOSS role. onCmdItemClicked switches on the clicked row's string id. Depending on the
 * row, it opens a sub-screen, flips a store option and sends it through MMCUtil.changeStoreOption,
 * or toggles a local preference in PreferenceCache. Store options are strings, so flags go through
 * Boolean.parseBoolean and counts through Integer.parseInt. The handlers re-read the current value
 * instead of trusting the row text, and show the new state by setting item.cmdDes, usually
 * followed by refreshModel.
 */
package com.dm.mmc.reservation.client;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class ReservationSettingListFragment extends CommonListFragment {
    public ReservationSettingListFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public String getPromptText() {
        return "预约设置界面";
    }

    @Override
    public void fillListView(List<ListItem> listModel) {

        listModel.add(new MmcListItem(R.string.reservationsetting,
                mActivity.getString(R.string.reservationsetting)));

        // Boolean.parseBoolean yields true only for "true" in any letter case, so a null or any
        // other value shows as off.
        String optionValue = PreferenceCache.getStoreOption(Option.ENABLE_WX_RESERV);
        listModel.add(new MmcListItem(R.string.reservation_wx, mActivity.getString(R.string.reservation_wx),
                Boolean.parseBoolean(optionValue) ? "开启" : "关闭"));

        // 客户端允许预约
        optionValue = PreferenceCache.getStoreOption(Option.CLIENT_FORCE_RESERVATION);
        listModel.add(new MmcListItem(R.string.client_force_reservation, mActivity,
                Boolean.parseBoolean(optionValue) ? "允许" : "禁止"));

        // This option holds an integer, so the cached value must parse as one; any value of 1 or
        // more counts as on.
        optionValue = PreferenceCache.getStoreOption(Option.RESERVATION_FORCE_ADD);
        listModel.add(new MmcListItem(R.string.reservationforcesetting,
                mActivity.getString(R.string.reservationforcesetting),
                Integer.parseInt(optionValue) >= 1 ? "开启" : "关闭"));

        // Only the BOSS role sees this row. The value is an hour count: "2" renders as a reminder
        // for WeChat reservations made within 2 hours, and "0" selects the plain off text, whose
        // pattern ignores the argument. MessageFormat groups large numbers, so 1000 would render
        // as "1,000".
        if (MemCache.getRole() == Role.BOSS) {
            optionValue = PreferenceCache.getStoreOption(Option.RESERVATION_SMS_NOTIFY);
            listModel.add(new MmcListItem(R.string.reservationnofity, mActivity.getString(R.string.reservationnofity),
                    MessageFormat.format(Integer.parseInt(optionValue) >= 1 ? "提醒{0}小时内微信新建的预约"
                            : "关闭", Integer.valueOf(optionValue))));
        }

        // The toggle below writes 3 for on and 0 for off, so any value of 1 or more shows on.
        optionValue = PreferenceCache.getStoreOption(Option.RESERVATION_SMS_NOTIFY_CUSTOMER);
        listModel.add(new MmcListItem(R.string.reservationnofitycustomer,
                mActivity.getString(R.string.reservationnofitycustomer),
                Integer.parseInt(optionValue) >= 1 ? "开启" : "关闭"));


        if (MemCache.getRole() == Role.BOSS) {
            // Zero hours means the timeout is not used; 6 renders as "6小时后预约不可见".
            int hours = Integer.parseInt(PreferenceCache.getStoreOption(Option.RESERVATION_KEEP_VALID));
            listModel.add(new MmcListItem(R.string.reservation_keep_valid, mActivity.getString(R.string.reservation_keep_valid),
                    hours == 0 ? "不启用" : String.format(Locale.CHINA, "%d小时后预约不可见", hours)));

            listModel.add(new MmcListItem(R.string.enable_wechat_reservation_auto_confirm, mActivity,
                    Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_AUTO_CONFIRM)) ? "启用" : "关闭"));

            boolean smsByCreate = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_SMS_BY_CREATE));
            listModel.add(new MmcListItem(R.string.reservation_sms_by_create, mActivity,
                    !smsByCreate ? "关闭" : "启用"));
        }

        // The last two rows read local preferences through mActivity rather than store options.
        boolean isStrongNotifyReservation = PreferenceCache.isEnableStrongNotifyReservation(mActivity);
        listModel.add(new MmcListItem(R.string.reservation_force_notify, mActivity,
                !isStrongNotifyReservation ? "关闭" : "开启"));

        // True shows traditional mode and false shows quick mode; the handler below keeps the same
        // mapping when it flips the value.
        boolean isEnableAddReservationDataFlow = PreferenceCache.isEnableAddReservationDataFlow(mActivity);
        listModel.add(new MmcListItem(R.string.reservation_setting_service_add_mode,
                mActivity, isEnableAddReservationDataFlow ? "传统模式" : "快速模式"));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {

        // The case labels are the same string resource ids that fillListView passed to each
        // MmcListItem, so each row reaches its own case.
        switch (item.cmdStrId) {
            case R.string.reservationsetting:
                mActivity.enter(new ReservationRingSettingListFragment(mActivity));
                break;
            case R.string.reservationforcesetting: {

                // This uses > 0, which matches the >= 1 test in fillListView for integer values.
                final boolean isOn = Integer.parseInt(PreferenceCache.getStoreOption(Option.RESERVATION_FORCE_ADD)) > 0;

                final String res = isOn ? "关闭" : "开启";
                StoreOption fo = new StoreOption();
                fo.setKey(Option.RESERVATION_FORCE_ADD.getKey());
                // Writes 0 or 1, the opposite of the value just read.
                fo.setValue(String.valueOf(isOn ? 0 : 1));
                // The row text, refresh and prompt run only inside the callback passed here, so
                // the row changes only when that callback is invoked.
                MMCUtil.changeStoreOption(this, "修改微信预约冲突设置为" + res, fo,
                        object -> {
                            item.cmdDes = res;
                            refreshModel();
                            MMCUtil.syncForcePrompt("切换为" + res);
                        }, false);
            }
            break;
            case R.string.enable_wechat_reservation_auto_confirm: {
                // Unlike the cases that pass a callback, this case sets cmdDes right after issuing
                // the change, without waiting for any result.
                final boolean isOn = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_AUTO_CONFIRM));
                StoreOption mo = new StoreOption();
                mo.setKey(Option.RESERVATION_AUTO_CONFIRM.getKey());
                mo.setValue(String.valueOf(!isOn));
                MMCUtil.changeStoreOption(this, String.format(Locale.CHINA, "%s微信预约自动确认", isOn ? "关闭" : "开启"), mo);
                item.cmdDes = isOn ? "关闭" : "开启";
            }
            break;
            case R.string.client_force_reservation: {
                // Toggles a boolean option; the row reads "允许" for true and "禁止" for false,
                // matching fillListView.
                boolean isOn = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CLIENT_FORCE_RESERVATION));

                final String res = isOn ? "禁止" : "允许";

                StoreOption fo = new StoreOption();
                fo.setKey(Option.CLIENT_FORCE_RESERVATION.getKey());
                fo.setValue(String.valueOf(!isOn));
                MMCUtil.changeStoreOption(this, "修改客户端强制预约为" + res, fo,
                        object -> {
                            item.cmdDes = res;
                            refreshModel();
                            MMCUtil.syncForcePrompt("切换为" + res);
                        }, false);
            }
            break;
            case R.string.reservation_keep_valid:

                // Opens a one-off sub-screen. Ids 0 to 4 are used directly as the hour value, and
                // id 5 asks for a custom number.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public String getPromptText() {
                        return "预约超时时间设置界面";
                    }

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        listModel.add(new MmcListItem(0, "不启用"));
                        listModel.add(new MmcListItem(1, "1小时"));
                        listModel.add(new MmcListItem(2, "2小时"));
                        listModel.add(new MmcListItem(3, "3小时"));
                        listModel.add(new MmcListItem(4, "4小时"));
                        listModel.add(new MmcListItem(5, "自定义小时数"));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        // Because id 5 means custom entry, five hours can only be set by typing 5
                        // into the input.
                        if (item.cmdStrId == 5) {
                            MmcInputDialog.openInput(mActivity, "请输入预约超时的小时数", null,null, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), value -> {
                                // Zero is refused here because zero means disabled, which the
                                // first row already offers.
                                if (Integer.parseInt(value) == 0) {
                                    MMCUtil.syncPrompt("自定义时间不能为0");
                                    return;
                                }
                                setHours(Integer.parseInt(value));
                            });
                        } else {
                            setHours(item.cmdStrId);
                        }
                    }

                    // A non-zero timeout must cover the reminder delay. With a delay of 150
                    // minutes, 2 hours (120) is refused and 3 hours (180) is accepted. Zero skips
                    // the check.
                    private void setHours(final int nHours) {
                        final int mins = PreferenceCache.getReservationEffectMinutesDelayed(mActivity);
                        if (nHours != 0 && nHours * 60 < mins){
                            MMCUtil.syncPrompt("设置失败！预约超时时间不能小于提醒超时的时间。");
                            return;
                        }
                        StoreOption so = new StoreOption();
                        so.setKey(Option.RESERVATION_KEEP_VALID.getKey());
                        so.setValue(String.valueOf(nHours));
                        // this is the sub-screen, and the callback returns to the settings list.
                        MMCUtil.changeStoreOption(this, "设置", so, object -> mActivity.back());
                    }
                });
                break;
            case R.string.reservation_wx: {
                final boolean isOn = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_WX_RESERV));
                final String res = isOn ? "关闭" : "开启";
                // Nothing is written unless the user confirms. No callback is passed, so this
                // row's text is not updated here.
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}允许微信预约吗？", res), isTrue -> {
                    if (!isTrue) return;
                    StoreOption fo = new StoreOption();
                    fo.setKey(Option.ENABLE_WX_RESERV.getKey());
                    fo.setValue(String.valueOf(!isOn));
                    MMCUtil.changeStoreOption(ReservationSettingListFragment.this, "修改微信预约设置", fo);
                });
                break;
            }
            case R.string.reservationnofity:
                // Same shape as the timeout sub-screen, but custom input is not checked against
                // zero or the reminder delay. A value of 0 therefore turns the reminder off.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public String getPromptText() {
                        return "微信预约店主提醒设置";
                    }

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        listModel.add(new MmcListItem(0, "关闭"));
                        listModel.add(new MmcListItem(1, "1小时"));
                        listModel.add(new MmcListItem(2, "2小时"));
                        listModel.add(new MmcListItem(3, "3小时"));
                        listModel.add(new MmcListItem(4, "4小时"));
                        listModel.add(new MmcListItem(5, "自定义小时数"));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        if (item.cmdStrId == 5) {
                            MmcInputDialog.openInput(mActivity, "请输入微信预约提醒范围的小时数",  null, null, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(),
                                    value -> setHours(Integer.parseInt(value)));
                        } else {
                            setHours(item.cmdStrId);
                        }
                    }

                    private void setHours(final int nHours) {
                        StoreOption so = new StoreOption();
                        so.setKey(Option.RESERVATION_SMS_NOTIFY.getKey());
                        so.setValue(String.valueOf(nHours));
                        MMCUtil.changeStoreOption(this, "微信预约提醒店主设置", so, object -> mActivity.back());
                    }
                });
                break;
            case R.string.reservationnofitycustomer:
                // These declarations sit at switch-block scope, not in braces. Later cases cannot
                // reuse the names isOn or res, and the braced cases above keep their own copies.
                final boolean isOn = Integer.parseInt(PreferenceCache.getStoreOption(Option.RESERVATION_SMS_NOTIFY_CUSTOMER)) > 0;
                final String res = isOn ? "关闭" : "开启";
                StoreOption co = new StoreOption();
                co.setKey(Option.RESERVATION_SMS_NOTIFY_CUSTOMER.getKey());
                // Writes 3 for on, not 1; any positive value reads back as on.
                co.setValue(String.valueOf(isOn ? 0 : 3));
                MMCUtil.changeStoreOption(this, "修改微信预约提醒顾客设置为" + res, co,
                        object -> {
                            item.cmdDes = res;
                            MMCUtil.syncForcePrompt("切换为" + res);
                            refreshModel();
                        }, false);
                break;
            case R.string.reservation_sms_by_create:
                // Same flip pattern as auto-confirm: the stored boolean is inverted and cmdDes is
                // set without a callback.
                boolean enabled = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_SMS_BY_CREATE));
                StoreOption operation = new StoreOption();
                operation.setKey(Option.RESERVATION_SMS_BY_CREATE.getKey());
                operation.setValue(String.valueOf(!enabled));
                MMCUtil.changeStoreOption(this,
                        String.format(Locale.CHINA, "%s创建预约时给未绑定微信发送确认短信", enabled ? "关闭" : "开启"),
                        operation);
                item.cmdDes = enabled ? "关闭" : "开启";
                break;
            case R.string.reservation_force_notify:
                // Local preference flip. The new state is known immediately, so the text and
                // refresh follow directly.
                boolean en = PreferenceCache.isEnableStrongNotifyReservation(mActivity);
                PreferenceCache.setStrongNotifyReservation(mActivity, !en);
                item.cmdDes = en ? "关闭" : "开启";
                refreshModel();
                break;
            case R.string.reservation_setting_service_add_mode:
                // Flips the add-reservation flow preference. The old value true means the new mode
                // is quick, so the text reads "快速模式".
                boolean enable = PreferenceCache.isEnableAddReservationDataFlow(mActivity);
                PreferenceCache.setEnableAddReservationDataFlow(mActivity, !enable);
                item.cmdDes = enable ? "快速模式" : "传统模式";
                refreshModel();
                break;
        }
    }
}
