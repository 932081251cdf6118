/*
 * Builds and handles the reminder-SMS settings screen, covering how reminders are sent, when
 * consume, recharge, transfer and consume-modify SMS go out, the WeChat notification policies and
 * two on/off switches. Store-wide options are read through PreferenceCache and written with
 * MMCUtil.changeStoreOption, while the SIM slot used for sending from the phone is kept in a
 * private SharedPreferences file owned by this class. fillListView renders the current values, and
 * onCmdItemClicked opens nested pickers or confirm dialogs that write new ones.
 * checkSendByLocateSlot is a separate entry point that, when the phone itself sends, checks the
 * stored slot against live SIM state and asks the user to pick or reset it. Stored slot values are
 * 0 and 1 for the two cards, -1 for a single-card phone and -2 for "do not send".
 */
package com.dm.mmc;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.smsservice.SlotNetworkOperater;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.NotificationPolicyEnum;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;

public class SmsSettingsListFragment extends CommonListFragment {

    /**
     * Single shared fragment handed out by getInstance; checkSendByLocateSlot also re-enters it
     * when the user agrees to fix the SIM choice.
     */
    private static SmsSettingsListFragment instance = null;

    /**
     * Private so callers go through getInstance; the slot preferences are bound here to the parent
     * activity that owns the fragment.
     */
    private SmsSettingsListFragment(CommonListActivity parent) {
        super(parent);
        preferences = parent.getSharedPreferences(SMS_SETTING_SP_NAME, Context.MODE_PRIVATE);
    }

    public static SmsSettingsListFragment getInstance(CommonListActivity mActivity) {
        // A new fragment is built whenever the caller's activity differs from the one the cached
        // instance was made with, so the fragment and its preferences are tied to the current
        // activity.
        if (instance == null || instance.mActivity != mActivity) {
            instance = new SmsSettingsListFragment(mActivity);
        }
        return instance;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Indexed by the send method from getSmsSendMethod: 1 is cloud and 2 is the SMS device;
        // method 0 is shown through the SIM slot text built below instead.
        int[] smssendmethodnames = {R.string.smssendbylocate, R.string.smssendbycloud, R.string.smssendbysmsdevice};
        int smssendmethod = getSmsSendMethod();
        String smssend = "";
        if (smssendmethod == 0) {
            int slot = getSendByLocateSlot();
            // The slot key existing with -2 means the user declined or reset the choice, so it
            // shows as "not sending" just like an absent key; e.g. stored slot 1 with a ready SIM
            // shows the operator name plus the card-two label.
            if (isSendByLocateSlot() && slot != -2) {
                if (SlotNetworkOperater.getSimState(mActivity, slot) == TelephonyManager.SIM_STATE_READY) {
                    // Slot -1 is the single-card case, so it gets no card number in the label.
                    if (slot == 0 || slot == 1) {
                        smssend = SlotNetworkOperater.getNetworkOperateName(mActivity, slot) + (slot == 0 ? "卡一发送" : "卡二发送");
                    } else {
                        smssend = SlotNetworkOperater.getNetworkOperateName(mActivity, slot) + "发送";
                    }
                } else {
                    smssend = "SIM卡未准备好，不发送";
                }
            } else {
                smssend = "不发送";
            }
        } else {
            smssend = mActivity.getString(smssendmethodnames[smssendmethod]);
        }
        listModel.add(new MmcListItem(R.string.smssendmethod, mActivity.getString(R.string.smssendmethod), smssend));

        String[] remainds = {mActivity.getString(R.string.senddirect),
                mActivity.getString(R.string.remaidme),
                mActivity.getString(R.string.notsend)
        };
        // Each notification mode is 0 send directly, 1 ask first, 2 do not send; anything outside
        // 0..2 is shown as 1 so the remainds index stays in range.
        int consumeSmsMode = PreferenceCache.getIntegerStoreOption(Option.CONSUME_SMS);
        if (consumeSmsMode < 0 || consumeSmsMode > 2) {
            consumeSmsMode = 1;
        }
        listModel.add(new MmcListItem(R.string.consumesms, mActivity.getString(R.string.consumesms), remainds[consumeSmsMode]));
        int rechargeSmsMode = PreferenceCache.getIntegerStoreOption(Option.RECHARGE_SMS);
        if (rechargeSmsMode < 0 || rechargeSmsMode > 2) {
            rechargeSmsMode = 1;
        }
        listModel.add(new MmcListItem(R.string.rechargesms, mActivity.getString(R.string.rechargesms), remainds[rechargeSmsMode]));
        int transferSmsMode = PreferenceCache.getIntegerStoreOption(Option.TRANSFER_SMS);
        if (transferSmsMode < 0 || transferSmsMode > 2) {
            transferSmsMode = 1;
        }
        listModel.add(new MmcListItem(R.string.transfersms, mActivity.getString(R.string.transfersms), remainds[transferSmsMode]));
        int consumeModifySmsMode = PreferenceCache.getIntegerStoreOption(Option.SMS_CONSUME_MODIFY);
        if (consumeModifySmsMode < 0 || consumeModifySmsMode > 2) {
            consumeModifySmsMode = 1;
        }
        listModel.add(new MmcListItem(R.string.consumemodifysms, mActivity.getString(R.string.consumemodifysms), remainds[consumeModifySmsMode]));

        String option = PreferenceCache.getStoreOption(Option.WECHAT_IGNORE_SMS_NOTIFICATION);
        // Boolean.parseBoolean returns false for null or any text other than "true", so an unset
        // option shows as off.
        boolean enabled = Boolean.parseBoolean(option);
        String text = mActivity.getString(R.string.sms_policy_wechat_priority) + (enabled ? "开" : "关");
        listModel.add(new MmcListItem(R.string.sms_policy_wechat_priority,
            text,
            "当此开关打开时，会员如若已经关注店铺公众号并绑定会员卡后，对于充值、消费等操作产生得通知消息仅通过微信推送，不会发送短信。"));

        // These four rows show each WeChat policy via getSettingDisplay; clicking one goes through
        // settingPolicy.
        listModel.add(new MmcListItem(R.string.wechat_notification_consume, mActivity, getSettingDisplay(Option.WECHAT_AFTER_CONSUME)));
        listModel.add(new MmcListItem(R.string.wechat_notification_consume_log, mActivity, getSettingDisplay(Option.WECHAT_AFTER_CONSUME_MODIFY_DELETE)));
        listModel.add(new MmcListItem(R.string.wechat_notification_recharge, mActivity, getSettingDisplay(Option.WECHAT_AFTER_RECHARGE)));
        listModel.add(new MmcListItem(R.string.wechat_notification_recharge_log, mActivity, getSettingDisplay(Option.WECHAT_AFTER_RECHARGE_MODIFY_DELETE)));

        option = PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS);
        enabled = Boolean.parseBoolean(option);
        listModel.add(new MmcListItem(R.string.smsaddremark, mActivity.getString(R.string.smsaddremark), enabled ? "允许" : "禁止"));

        // Unlike the rows above, this switch is read and flipped through PreferenceCache with the
        // activity rather than as a store option.
        boolean sendSmsBySystem = PreferenceCache.sendSmsBySystem(mActivity);
        listModel.add(new MmcListItem(R.string.sendsms_by_system, mActivity.getString(R.string.sendsms_by_system) + (sendSmsBySystem ? "：开" : "：关"), "当通过手机发送短信出现问题是，强烈建议打开此功能开关以提供正常的短信发送功能"));

        // Help rows are appended last; their clicks fall through to the default branch of
        // onCmdItemClicked.
        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);

    }

    /**
     * Integer.parseInt throws on a null or non-numeric value, so the option must already hold an
     * integer policy code for NotificationPolicyEnum.parser to map to its display text.
     */
    private String getSettingDisplay(Option option) {
        String val = PreferenceCache.getStoreOption(option);
        Log.d("DM_DEBUG", "get setting: " + JSON.toJSONString(option) + ", value: " + val);
        return NotificationPolicyEnum.parser(Integer.parseInt(val)).display;
    }

    /**
     * Opens a 0/1/2 policy picker; the picked id is written to the given option, with the option's
     * description used as the change title.
     */
    private void settingPolicy(final Option option) {
        // The callback passed to this constructor returns to this screen first, then saves only
        // when it receives an Integer.
        mActivity.enter(new CommonListFragment(mActivity, object -> {
            mActivity.back();
            if(object instanceof Integer) {
                int source = (int)object;
                StoreOption storeOption = new StoreOption();
                storeOption.setKey(option.getKey());
                storeOption.setValue(String.valueOf(source));
                Log.d("DM_DEBUG", "option: " + JSON.toJSONString(storeOption));
                MMCUtil.changeStoreOption(this, option.getDescription() + "变更", storeOption);
            }
        }) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(0, "直接发送"));
                listModel.add(new MmcListItem(1, "询问是否发送"));
                listModel.add(new MmcListItem(2, "不发送"));
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // Forwards the clicked id, boxed as an Integer, through the inherited handler,
                // which is what the callback above checks for.
                handler.onRefreshRequest(item.cmdStrId);
            }

            @Override
            public String getPromptText() {
                return "策略设置";
            }
        });
    }

    /**
     * Method 0 means sending from the phone, which depends on phone-info permission, so that case
     * gets the longer hint about permissions and the system SMS fallback.
     */
    private void showSmsMethodSetTips(int smsSendMethod) {
        if (smsSendMethod == 0) {
            MMCUtil.syncForcePrompt(
                    "设置成功！如果短信发送不生效或者失败，" + "请检查权限是否允许本软件\"获取手机信息\"，" + "如提供\"空白通行证\"则无法发送。" + "若无该设置且依旧无法使用，请打开设置\"跳转系统短信发送界面手动发送\"。");
        } else {
            MMCUtil.syncForcePrompt("设置成功！");
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.wechat_notification_consume: {
                settingPolicy(Option.WECHAT_AFTER_CONSUME);
                break;
            }
            case R.string.wechat_notification_consume_log: {
                settingPolicy(Option.WECHAT_AFTER_CONSUME_MODIFY_DELETE);
                break;
            }
            case R.string.wechat_notification_recharge: {
                settingPolicy(Option.WECHAT_AFTER_RECHARGE);
                break;
            }
            case R.string.wechat_notification_recharge_log: {
                Log.d("DM_DEBUG", "change WECHAT_AFTER_RECHARGE_MODIFY_DELETE setting");
                settingPolicy(Option.WECHAT_AFTER_RECHARGE_MODIFY_DELETE);
                break;
            }
            case R.string.consumesms: {
                enterSettings(Option.CONSUME_SMS);
                break;
            }
            // Takes effect at once with no confirm dialog; the list is refreshed so the on/off
            // label updates.
            case R.string.sendsms_by_system: {
                PreferenceCache.changeSendSmsBySystemSetting(mActivity);
                refreshListView();
                break;
            }
            case R.string.rechargesms: {
                enterSettings(Option.RECHARGE_SMS);
                break;
            }
            case R.string.transfersms: {
                enterSettings(Option.TRANSFER_SMS);
                break;
            }
            case R.string.sms_policy_wechat_priority: {
                // The current value is captured at click time, and the dialog writes its negation,
                // so the choice always flips the state that was shown.
                String option = PreferenceCache.getStoreOption(Option.WECHAT_IGNORE_SMS_NOTIFICATION);
                boolean enabled = Boolean.parseBoolean(option);
                String action = enabled ? "关闭" : "开启";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}会员绑定微信后仅发送微信消息开关吗？", action), result -> {
                    if(!result) {
                        return;
                    }
                    StoreOption storeOption = new StoreOption();
                    storeOption.setKey(Option.WECHAT_IGNORE_SMS_NOTIFICATION.getKey());
                    storeOption.setValue(String.valueOf(!enabled));
                    MMCUtil.changeStoreOption(this, "修改短信发送策略", storeOption);
                });
                break;
            }
            case R.string.consumemodifysms: {
                enterSettings(Option.SMS_CONSUME_MODIFY);
                break;
            }
            case R.string.smsaddremark: {
                String option = PreferenceCache.getStoreOption(Option.SMS_EXTRA_ADS);
                boolean enabled = Boolean.parseBoolean(option);
                String action = !enabled ? "允许" : "禁止";
                // Same toggle pattern as the WeChat priority switch: confirm, then store the
                // opposite of the value read when the row was clicked.
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}短信内容后附加店面介绍信息吗？", action), result -> {
                    if(!result){
                        return;
                    }
                    StoreOption storeOption = new StoreOption();
                    storeOption.setKey(Option.SMS_EXTRA_ADS.getKey());
                    storeOption.setValue(String.valueOf(!enabled));
                    MMCUtil.changeStoreOption(this, "修改短信设置", storeOption);
                });
                break;
            }
            case R.string.smssendmethod: {
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        // A phone counts as dual-SIM only when both SmsSender and
                        // SlotNetworkOperater say so; otherwise the single-slot query with -1 is
                        // used. Only SIMs in the READY state are offered.
                        if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
                            if (SlotNetworkOperater.getSimState(mActivity, 0) == TelephonyManager.SIM_STATE_READY) {
                                listModel.add(new MmcListItem(4, SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + "卡一发送"));
                            }
                            if (SlotNetworkOperater.getSimState(mActivity, 1) == TelephonyManager.SIM_STATE_READY) {
                                listModel.add(new MmcListItem(5, SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + "卡二发送"));
                            }
                        } else {
                            if (SlotNetworkOperater.getSimState(mActivity, -1) == TelephonyManager.SIM_STATE_READY) {
                                listModel.add(new MmcListItem(3, SlotNetworkOperater.getNetworkOperateName(mActivity, -1) + "发送"));
                            }
                        }
                        listModel.add(new MmcListItem(1, mActivity.getString(R.string.smssendbycloud)));
                        listModel.add(new MmcListItem(2, mActivity.getString(R.string.smssendbysmsdevice)));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        int lastMethod;
                        // Ids 3, 4 and 5 all mean sending from the phone (method 0), and
                        // subtracting 4 gives the slot: 3→-1 single card, 4→0 card one, 5→1 card
                        // two.
                        if (item.cmdStrId >= 3) {
                            lastMethod = 0;
                            int slot = item.cmdStrId - 4;
                            setSendByLocateSlot(slot);
                        } else {
                            lastMethod = item.cmdStrId;
                            // Picking cloud or SMS device removes the stored slot, so a later
                            // switch back to phone sending makes checkSendByLocateSlot ask for a
                            // slot again.
                            clearSendByLocateSlot();
                        }
                        // The store option is written only when the method really changes;
                        // switching between two SIM slots keeps method 0 and only updates the
                        // local slot preference, so the tip is shown directly.
                        if (lastMethod != getSmsSendMethod()) {
                            StoreOption storeOption = new StoreOption();
                            storeOption.setKey(Option.SENDBYCLOUD_SMS.getKey());
                            storeOption.setValue(String.valueOf(lastMethod));
                            // A copy that is never reassigned, so the lambda can capture it; the
                            // tip is shown from the change callback.
                            int finalMethod = lastMethod;
                            MMCUtil.changeStoreOption(SmsSettingsListFragment.this, "提交设置", storeOption, object -> showSmsMethodSetTips(finalMethod), false);
                        } else showSmsMethodSetTips(lastMethod);
                        mActivity.back();
                    }

                    @Override
                    public String getPromptText() {
                        return "提醒短信发送设置界面";
                    }
                });
                break;
            }
            default:
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_SMSSETTINGS");
        }
    }

    /**
     * Shared picker for the consume, recharge, transfer and consume-modify SMS modes; ids 0, 1 and
     * 2 are the stored values.
     */
    private void enterSettings(final Option currentOption) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(0, mActivity.getString(R.string.senddirect)));
                listModel.add(new MmcListItem(1, mActivity.getString(R.string.remaidme)));
                listModel.add(new MmcListItem(2, mActivity.getString(R.string.notsend)));
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                mActivity.back();
                String val = PreferenceCache.getStoreOption(currentOption);
                int newVal = item.cmdStrId;
                // Integer.parseInt throws if the stored value is not numeric. Picking the value
                // already stored skips the server change and only shows the success prompt.
                if (newVal != Integer.parseInt(val)) {
                    StoreOption storeOption = new StoreOption();
                    storeOption.setKey(currentOption.getKey());
                    storeOption.setValue(String.valueOf(newVal));
                    MMCUtil.changeStoreOption(SmsSettingsListFragment.this, "提交设置", storeOption);
                } else {
                    MMCUtil.syncForcePrompt("设置成功");
                }
            }

            @Override
            public String getPromptText() {
                return "短信发送设置界面";
            }
        });
    }

    /**
     * Digits are parsed directly; otherwise a boolean form is accepted, with "true" giving 1
     * (cloud) and anything else, including null or empty, giving 0 (phone). E.g. "2"→2, "true"→1,
     * ""→0.
     */
    public int getSmsSendMethod() {
        String s = PreferenceCache.getStoreOption(Option.SENDBYCLOUD_SMS);
        int smssendmethod = 0;
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            smssendmethod = Integer.parseInt(s);
        } else {
            smssendmethod = Boolean.parseBoolean(s) ? 1 : 0;
        }
        return smssendmethod;
    }

    /**
     * Falls back to 1 (ask first) when the value is missing, not a number or outside 0..2; e.g.
     * "7"→1, "abc"→1, "0"→0.
     */
    public int getModifySmsMethod() {
        String s = PreferenceCache.getStoreOption(Option.SMS_CONSUME_MODIFY);
        int modifySmsMethod = 1;
        try {
            modifySmsMethod = Integer.parseInt(s);
            if (modifySmsMethod < 0 || modifySmsMethod > 2) {
                modifySmsMethod = 1;
            }
        } catch (Exception e) {
        }
        return modifySmsMethod;
    }

    //*****************************根据双卡卡槽选择发送提醒短信的方式*****************************//
    public int getSendByLocateSlot() {
        // Returns -2 when the key is absent, the same as the stored "do not send" value, so
        // callers use isSendByLocateSlot to tell "never chosen" from "declined".
        return preferences.getInt(SMS_SLOT_KEY, -2);
    }

    public boolean isSendByLocateSlot() {
        // True even when -2 is stored, which is how a declined choice is remembered.
        return preferences.contains(SMS_SLOT_KEY);
    }

    public void setSendByLocateSlot(int slot) {
        preferences.edit().putInt(SMS_SLOT_KEY, slot).apply();
    }

    public void clearSendByLocateSlot() {
        // Clears every entry in this preferences file, which holds only the slot key, so
        // afterwards isSendByLocateSlot returns false.
        preferences.edit().clear().apply();
    }

    /**
     * True unless consume, recharge and transfer SMS are all set to 2 (do not send); the
     * consume-modify mode is not checked. Each value must parse as an integer.
     */
    private boolean needSendSms() {
        int sell = Integer.parseInt(PreferenceCache.getStoreOption(Option.CONSUME_SMS));
        int rechange = Integer.parseInt(PreferenceCache.getStoreOption(Option.RECHARGE_SMS));
        int transfer = Integer.parseInt(PreferenceCache.getStoreOption(Option.TRANSFER_SMS));
        return sell != 2 || rechange != 2 || transfer != 2;
    }

    /**
     * Despite its name, the first local holds the send method, not a slot. SIM states default to
     * 0, which is not SIM_STATE_READY, so a failed state query below counts as "not ready".
     */
    public void checkSendByLocateSlot() {
        int sendByLocateSlot = getSmsSendMethod();
        int slot1_state = 0;
        int slot2_state = 0;
        int slot_sinle_state = 0;
        try {
            if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {
                slot1_state = SlotNetworkOperater.getSimState(mActivity, 0);
                slot2_state = SlotNetworkOperater.getSimState(mActivity, 1);
            } else {
                slot_sinle_state = SlotNetworkOperater.getSimState(mActivity, -1);
            }
        } catch (Exception e) {
            Log.d("DM_DEBUG", e.toString(), e);
        }
        // Only phone sending needs a SIM slot, and nothing is asked unless at least one SMS kind
        // is still being sent.
        if (sendByLocateSlot == 0) {// 发送方式为本机
            if (needSendSms()) {// 有发送任何动作衍生的短信设置
                if (isSendByLocateSlot()) {// 已经设置发送卡
                    int slot = getSendByLocateSlot();
                    // Only a real slot whose SIM is not ready prompts; a stored -2 matches none of
                    // these tests, so a user who declined earlier is not asked again until the
                    // slot key is cleared.
                    if ((slot == 0 && slot1_state != TelephonyManager.SIM_STATE_READY) || (slot == 1 && slot2_state != TelephonyManager.SIM_STATE_READY) || (slot == -1 && slot_sinle_state != TelephonyManager.SIM_STATE_READY)) {
                        ConfirmDialog.open(mActivity, "您设置的提醒短信发送sim卡未准备好，" + "确定要跳转到提醒短信设置界面重新设置吗？不设置将不发送提醒短信。", result -> {
                            // Either answer stores -2, so sending stops until the user picks a
                            // slot again on the settings screen.
                            setSendByLocateSlot(-2);
                            if(result) {
                                mActivity.enter(instance);
                            }
                        });
                    }
                } else {// 未经过设置发送卡
                    if (SmsSender.getInstance(mActivity).isMultipSimDevice() && SlotNetworkOperater.isMultipSimDevice(mActivity)) {// 双卡机器
                        // With two ready cards the user must choose one; declining stores -2 and
                        // marks the question as answered.
                        if (slot1_state == TelephonyManager.SIM_STATE_READY && slot2_state == TelephonyManager.SIM_STATE_READY) {// 两张卡都准备好
                            ConfirmDialog.open(mActivity, "本机发送提醒短信需要选择发送卡，" + "不选择将不发送，需要马上选择发送卡吗？", result -> {
                                if (result) {
                                    enterSlotSelect();
                                } else {
                                    setSendByLocateSlot(-2);
                                }
                            });
                        } else if (slot1_state == TelephonyManager.SIM_STATE_READY) {// 卡一准备好
                            ConfirmDialog.open(mActivity, MessageFormat.format("确定要使用{0}发送提醒短信吗？",
                                SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + "卡一"), result -> {
                                if (result) {
                                    setSendByLocateSlot(0);
                                } else {
                                    setSendByLocateSlot(-2);
                                }
                            });
                        } else if (slot2_state == TelephonyManager.SIM_STATE_READY) {// 卡二准备好
                            ConfirmDialog.open(mActivity, MessageFormat.format("确定要使用{0}发送提醒短信吗？",
                                SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + "卡二"), result -> {
                                if (result) {
                                    setSendByLocateSlot(1);
                                } else {
                                    setSendByLocateSlot(-2);
                                }
                            });
                        } else {
                            // No ready SIM on a dual-card phone: -2 is stored whatever the answer,
                            // and yes opens the settings screen.
                            ConfirmDialog.open(mActivity, "手机上sim卡未准备好，确定要跳转到提醒短信设置界面进行设置吗？" + "不设置将不发送提醒短信。", result -> {
                                setSendByLocateSlot(-2);
                                if(result) {
                                    mActivity.enter(instance);
                                }
                            });
                        }
                    } else {// 单卡机器
                        // Single-card phones use slot -1, both for the state query and for the
                        // stored choice.
                        if (slot_sinle_state == TelephonyManager.SIM_STATE_READY) {// 卡准备好
                            ConfirmDialog.open(mActivity, MessageFormat.format("确定要使用{0}发送提醒短信吗？",
                                SlotNetworkOperater.getNetworkOperateName(mActivity, -1)), result -> {
                                if (result) {
                                    setSendByLocateSlot(-1);
                                } else {
                                    setSendByLocateSlot(-2);
                                }
                            });
                        } else {
                            ConfirmDialog.open(mActivity, "手机上sim卡未准备好，确定要跳转到提醒短信设置界面进行设置吗？" + "不设置将不发送提醒短信。", result -> {
                                setSendByLocateSlot(-2);
                                if(result) {
                                    mActivity.enter(instance);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached only from checkSendByLocateSlot when both SIMs are ready and the send method is
     * already phone (0), so picking a card only stores the slot locally.
     */
    private void enterSlotSelect() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(4, SlotNetworkOperater.getNetworkOperateName(mActivity, 0) + mActivity.getString(R.string.smssendbylocate)));
                listModel.add(new MmcListItem(5, SlotNetworkOperater.getNetworkOperateName(mActivity, 1) + mActivity.getString(R.string.smssendbylocate)));
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                // item ids 4 and 5 stand for slots 0 and 1
                mActivity.back();
                // Subtracting 4 maps id 4 to slot 0 and id 5 to slot 1, matching the ids used in
                // the send-method picker.
                setSendByLocateSlot(item.cmdStrId - 4);
                MMCUtil.syncForcePrompt("设置成功");
            }

            @Override
            public String getPromptText() {
                return "提醒短信发送卡选择界面";
            }
        });
    }

    /**
     * Name of the private preferences file that holds only the slot key.
     */
    private static final String SMS_SETTING_SP_NAME = "smssendbylocate";
    private static final String SMS_SLOT_KEY = "sendbylocate_slot";
    /**
     * Per-activity preferences set in the constructor; every slot getter and setter reads or
     * writes through it.
     */
    private final SharedPreferences preferences;

    @Override
    public String getPromptText() {
        return "提醒短信发送设置界面";
    }

}
