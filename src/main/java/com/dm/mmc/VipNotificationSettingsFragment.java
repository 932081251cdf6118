/*
 * Lets a boss-role user pick the birthday greeting and membership-expiry reminder settings, and
 * links onward to SMS and reservation settings. Each setting is chosen in an anonymous list
 * fragment: the user picks a time value, then a channel in NotifyTypeSetFragment, whose callback
 * runs save(). save() posts both options to the server and, on success, writes them into the
 * MemCache static fields. The top list reads those same fields to build its summary texts. When a
 * notification turns on from off, a confirm dialog shows the usage notice before returning.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.reservation.client.ReservationSettingListFragment;
import com.dm.mmc.setting.WechatNotificationSettingFragment;
import com.dm.mms.entity.AccountOption;
import com.dm.mms.enumerate.Role;

import java.util.List;
import java.util.Locale;

/**
 * 会员通知提醒设置
 * 包括生日祝福，和会员到期预警
 */

public class VipNotificationSettingsFragment extends CommonListFragment {
    /**
     * Usage notice shown through ConfirmDialog after a save that turns a notification on, and
     * after every save from the single-type screens.
     */
    private static final String alertContent = "使用须知：\n" +
            "1、生日祝福和会员到期提醒发送的短信均从云服务短信包中扣除相应的短信条数，如果没有充值云服务短信将不能正常发送短信。\n" +
            "2、使用自有微信公众号的店面请联系星联公司帮您创建生日祝福和会员到期提醒的发送模板。\n" +
            "3、会员有效期到期发送的短信和微信提醒，在设置提醒时间后，将在当天上午十点由系统下发。注意，如果会员有效期剩余时间小于提前提醒的时间，将不会收到短信或微信提醒。如设置提前十天发送到期提醒，此时十天以内到期的会员将收不到提醒，而十天以外到期的会员，将在有效期剩余十天的当天十点接收到短信或微信提醒。";

    /**
     * Labels for channel codes 0 to 3, in index order: none, cloud SMS, WeChat, both. The list
     * position of each label is the value sent.
     */
    private final String[] notificationType = {"不发送", "云服务短信消息提醒", "微信消息提醒", "云服务短信和微信消息提醒"};


    public VipNotificationSettingsFragment(CommonListActivity context) {
        super(context);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The SMS and reservation entries are shown to every role. Only BOSS gets the two
        // notification entries below.
        listModel.add(new MmcListItem(R.string.sms_settings, mActivity.getString(R.string.sms_settings)));
        listModel.add(new MmcListItem(R.string.reservationothersetting, mActivity.getString(R.string.reservationothersetting)));
        if (MemCache.getRole() == Role.BOSS) {
            // Index 0 is empty because a channel code of 0 is shown as "关闭" instead of a name.
            String[] channelNames = new String[]{"", "云服务短信", "微信", "云服务短信和微信"};
            // For example, type 3 gives ", 云服务短信和微信祝福". Type 0 gives an empty suffix, but that
            // case shows "关闭" anyway.
            String birthdayChannelText = MemCache.notificationVipBirthdayType == 0 ? "" : ", " + channelNames[MemCache.notificationVipBirthdayType] + "祝福";
            String validChannelText = MemCache.notificationVipValidType == 0 ? "" : ", " + channelNames[MemCache.notificationVipValidType] + "提醒";
            // A stored value of 8 to 19 means that hour on the birthday, and -8 to -19 means that
            // hour on the day before. 255 means off and fails the ≤ 23 test. So -9 with type 2
            // shows "前一天9点, 微信祝福".
            listModel.add(new MmcListItem(R.string.vip_notification_birthday_setting, mActivity.getString(R.string.vip_notification_birthday_setting),
                    Math.abs(MemCache.notificationVipBirthday) <= 23 && MemCache.notificationVipBirthdayType != 0 ?
                    String.format(Locale.CHINA, "%s%d点%s", MemCache.notificationVipBirthday > 0 ? "当天" : "前一天",
                            Math.abs(MemCache.notificationVipBirthday), birthdayChannelText) : "关闭"));
            // The summary shows "关闭" if the day count or the channel is 0. Otherwise 10 days with
            // type 1 shows "提前10天, 云服务短信提醒".
            listModel.add(new MmcListItem(R.string.vip_notification_valid_setting, mActivity.getString(R.string.vip_notification_valid_setting),
                    MemCache.notificationVipValid == 0 || MemCache.notificationVipValidType == 0 ? "关闭" :
                    String.format(Locale.CHINA, "提前%d天%s", MemCache.notificationVipValid, validChannelText)));
        }
    }


    @Override
    public String getPromptText() {
        return "会员提醒设置界面";
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Each case compares against a string resource id, which doubles as the item's command id.
        switch (cmdItem.cmdStrId) {
            case R.string.reservationothersetting:
                ReservationSettingListFragment reservationSettingListFragment = new ReservationSettingListFragment(mActivity);
                mActivity.enter(reservationSettingListFragment);
                break;
            case R.string.sms_settings: {
                SmsNotificationSettingsFragment e = new SmsNotificationSettingsFragment(mActivity);
                mActivity.enter(e);
                break;
            }
            // Two-step flow: this fragment picks the time, NotifyTypeSetFragment picks the
            // channel, and its callback calls save().
            case R.string.vip_notification_birthday_setting: {
                // The lambda is this fragment's refresh handler. onSuccess calls it with 0, so a
                // successful save ends with the "设置成功！" prompt.
                CommonListFragment e = new CommonListFragment(mActivity,
                        (handler) -> MMCUtil.syncForcePrompt("设置成功！")) {
                    // Hold the picks between the two steps. birthdayType stays at its default 0
                    // unless a channel is chosen.
                    private int birthdayValue, birthdayType;
                    private CommonListFragment fragment;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        // The instance is kept as the parent for ConfirmDialog inside the async
                        // callback. It is set when the list is filled, before any click can reach
                        // save().
                        fragment = this;
                        // 255 is the "off" command id, kept apart from the hour ids 8..19 and
                        // -8..-19.
                        listModel.add(new MmcListItem(255, "关闭"));
                        for (int i = 8; i <= 19; ++i)
                            listModel.add(new MmcListItem(i, String.format(Locale.CHINA, "当天%d点", i)));
                        // Negating the hour marks "day before", so the sign carries the day and
                        // the magnitude carries the hour.
                        for (int i = 8; i <= 19; ++i)
                            listModel.add(new MmcListItem(-1 * i, String.format(Locale.CHINA, "前一天%d点", i)));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdItem) {
                        // The command id is the value that gets stored, so no mapping table is
                        // needed.
                        birthdayValue = cmdItem.cmdStrId;
                        if (birthdayValue != 255) {   // 需要设置 云短信 , 微信 , 都发送为 1, 2, 3
                            // Setting type 0 gives the channel screen the "祝福" wording. The chosen
                            // code 1..3 comes back as obj.
                            NotifyTypeSetFragment e = new NotifyTypeSetFragment(0, mActivity, obj -> {
                                birthdayType = (int) obj;
                                save();
                            });
                            mActivity.enter(e);
                        } else save();
                    }

                    // Sends the time and the channel as one setoptions request. Both go in one
                    // JSON array in the "option" header, and each entry carries its own cloudId.
                    private void save() {
                        JSONArray options = new JSONArray();
                        JSONObject option = new JSONObject();
                        option.put("key", "sms_birthday_date");
                        option.put("value", birthdayValue);
                        option.put("cloudId", MemCache.getCloudId());
                        options.add(option);
                        JSONObject option2 = new JSONObject();
                        option2.put("key", "customer_birthday_notice");
                        option2.put("value", birthdayType);
                        option2.put("cloudId", MemCache.getCloudId());
                        options.add(option2);

                        MmcAsyncPostDialog e = new MmcAsyncPostDialog(mActivity, null, "会员生日提醒设置");
                        e.setHeader("option", options.toJSONString());
                        e.setHeader("cloudid", String.valueOf(MemCache.getCloudId()));
                        // MemCache changes only in onSuccess, so a failed request leaves the
                        // summaries unchanged.
                        e.request(MMCUtil.getUrl("api/op/setoptions.do"),
                                new ApiResponseIAsyncPostTask() {

                                    @Override
                                    public boolean onSuccess() {
                                        // Computed before MemCache is overwritten, because it
                                        // compares old and new values. The notice shows when the
                                        // channel goes from 0 to non-zero, or the time goes from
                                        // off to an hour. For example, old 255 and new 9 gives 255
                                        // > 24 and 9 < 24, which is true.
                                        boolean prompt = (MemCache.notificationVipBirthdayType == 0 && birthdayType != 0) ||
                                                (Math.abs(MemCache.notificationVipBirthday) > 24 && Math.abs(birthdayValue) < 24);
                                        MemCache.notificationVipBirthday = birthdayValue;
                                        MemCache.notificationVipBirthdayType = birthdayType; // 刷新内存
                                        // Both branches refresh and go back. Only the timing
                                        // differs: with the notice, that happens once the dialog
                                        // is dismissed.
                                        if (prompt)
                                            ConfirmDialog.open(fragment, alertContent, (isOk) -> {
                                                if (handler != null) handler.onRefreshRequest(0);
                                                mActivity.back();
                                            });
                                        else {
                                            if (handler != null) handler.onRefreshRequest(0);
                                            mActivity.back();
                                        }
                                        return true;
                                    }
                                });
                    }

                    @Override
                    public String getPromptText() {
                        return "请选择祝福时间";
                    }
                };
                mActivity.enter(e);
                break;
            }
            // Same two-step flow as the birthday setting, but the value is a day count before
            // expiry, with 0 meaning off.
            case R.string.vip_notification_valid_setting: {
                CommonListFragment e = new CommonListFragment(mActivity,
                        (handler) -> MMCUtil.syncForcePrompt("设置成功！")) {
                    private CommonListFragment fragment;
                    private int validValue, validType;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        fragment = this;
                        listModel.add(new MmcListItem(0, "关闭"));
                        // Offers 1 to 30 days ahead. The command id equals the number of days.
                        for (int i = 1; i <= 30; ++i)
                            listModel.add(new MmcListItem(i, String.format(Locale.CHINA, "提前%d天", i)));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdItem) {
                        validValue = cmdItem.cmdStrId;
                        if (validValue != 0) {
                            // Setting type 1 gives the channel screen the "提醒" wording.
                            NotifyTypeSetFragment e = new NotifyTypeSetFragment(1, mActivity, obj -> {
                                validType = (int) obj;
                                save();
                            });
                            mActivity.enter(e);
                        } else save();      // 关闭时不需要关注 type
                    }

                    // Builds the same two-entry payload as the birthday save, with the expiry keys
                    // in their place.
                    private void save() {
                        JSONArray options = new JSONArray();
                        JSONObject option = new JSONObject();
                        option.put("key", "wx_customer_valid_date");
                        option.put("value", validValue);
                        option.put("cloudId", MemCache.getCloudId());
                        options.add(option);
                        JSONObject option2 = new JSONObject();
                        option2.put("key", "customer_expire_notice");
                        option2.put("value", validType);
                        option2.put("cloudId", MemCache.getCloudId());
                        options.add(option2);

                        MmcAsyncPostDialog e = new MmcAsyncPostDialog(mActivity, null, "会员到期提醒");
                        e.setHeader("option", options.toJSONString());
                        e.setHeader("cloudid", String.valueOf(MemCache.getCloudId()));
                        e.request(MMCUtil.getUrl("api/op/setoptions.do"),
                                new ApiResponseIAsyncPostTask() {

                                    @Override
                                    public boolean onSuccess() {
                                        // The notice shows if the channel goes from 0 to non-zero
                                        // or the days go from 0 to non-zero. Changing from 5 days
                                        // to 10 days does not trigger it.
                                        boolean prompt = (MemCache.notificationVipValidType == 0 && validType != 0) ||
                                                (MemCache.notificationVipValid == 0 && validValue != 0);
                                        // The top list's summary reads these fields when it is
                                        // filled again.
                                        MemCache.notificationVipValid = validValue;
                                        MemCache.notificationVipValidType = validType;
                                        if (prompt)
                                            ConfirmDialog.open(fragment, alertContent, (isOk) -> {
                                        if (handler != null) handler.onRefreshRequest(0);
                                        mActivity.back();
                                            });
                                        else {
                                            if (handler != null) handler.onRefreshRequest(0);
                                            mActivity.back();
                                        }
                                        return true;
                                    }
                                });
                    }

                    @Override
                    public String getPromptText() {
                        return "请选择提醒时间";
                    }
                };
                mActivity.enter(e);
                break;
            }
            // Both channel-only commands share one screen. The command id decides which server key
            // gets updated.
            case R.string.vip_notification_birthday_type:
            case R.string.vip_notification_valid_type:
                String curSetType = cmdItem.cmdStrId == R.string.vip_notification_birthday_type ?
                        "customer_birthday_notice" : "customer_expire_notice";
                // The item's label is reused as the request dialog's title.
                String curSetItem = cmdItem.cmdStr;
                CommonListFragment e = new CommonListFragment(mActivity,
                        (handler) -> MMCUtil.syncForcePrompt("设置成功！")) {
                    private CommonListFragment fragment;

                    @Override
                    public String getPromptText() {
                        return cmdItem.cmdStr + "界面";
                    }

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        fragment = this;
                        // The loop index is the channel code, 0 to 3, including "不发送".
                        for (int i = 0; i < notificationType.length; ++i) {
                            listModel.add(new MmcListItem(i, notificationType[i]));
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmd) {
                        // Sends one option through setoption.do. The cloudId goes inside the
                        // option, not in a separate header.
                        AccountOption accountOption = new AccountOption();
                        accountOption.setKey(curSetType);
                        accountOption.setValue(String.valueOf(cmd.cmdStrId));

                        MmcAsyncPostDialog e = new MmcAsyncPostDialog(mActivity, null, curSetItem);
                        accountOption.setCloudId(MemCache.getCloudId());
                        e.setHeader("option", accountOption.toJSONString());
                        e.request(MMCUtil.getUrl("api/op/setoption.do"), new ApiResponseIAsyncPostTask() {
                            @Override
                            public boolean onSuccess() {
                                // Updates only the channel field that matches the key. The time
                                // fields are left alone.
                                if (curSetType.equals("customer_birthday_notice"))
                                    MemCache.notificationVipBirthdayType = cmd.cmdStrId;
                                else MemCache.notificationVipValidType = cmd.cmdStrId;
                                // Unlike the two-step flows, this path always shows the notice
                                // before returning.
                                ConfirmDialog.open(fragment, alertContent, (isOk) -> {
                                    if (handler != null) handler.onRefreshRequest(0);
                                    mActivity.back();
                                });
                                return true;
                            }
                        });
                    }
                };

                mActivity.enter(e);
                break;
            // Opens the WeChat-specific notification screen, with no saving done here.
            case R.string.wechat_notification_setting:
                mActivity.enter(new WechatNotificationSettingFragment(mActivity));
                break;
            default:
                break;
        }
    }

    /**
     * Lists channels 1 to 3 only, since turning off is done in the time lists. The picked code
     * goes to the caller through the refresh handler.
     */
    private static class NotifyTypeSetFragment extends CommonListFragment {
        // 0 birthday / 1 valid
        int setType;

        /**
         * setType 1 gives the expiry wording, and any other value gives the birthday wording.
         */
        public NotifyTypeSetFragment(int setType, CommonListActivity context, RefreshRequestHandler h) {
            super(context, h);
            this.setType = setType;
        }

        @Override
        public void fillListView(List<ListItem> listModel) {
            String suffix = setType == 1 ? "提醒" : "祝福";
            String[] channelNames = new String[]{"", "云服务短信", "微信", "云服务短信和微信"};
            // Starts at 1 so that 0 ("none") cannot be picked here. The item id is the channel
            // code passed back.
            for (int i = 1; i <= 3; ++i)
                listModel.add(new MmcListItem(i, channelNames[i] + suffix));
        }

        @Override
        public void onCmdItemClicked(CmdListItem cmdItem) {
            // The channel code is passed as the refresh argument, which the callers cast to int.
            // Back then leaves this screen before the caller's save runs its request.
            if (handler != null) handler.onRefreshRequest(cmdItem.cmdStrId);
            mActivity.back();
        }

        @Override
        public String getPromptText() {
            return setType == 1 ? "请选择提醒方式" : "请选择祝福方式";
        }
    }
}
