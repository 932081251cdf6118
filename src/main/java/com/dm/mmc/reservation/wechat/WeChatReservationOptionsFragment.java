/*
 * Builds the WeChat reservation settings menu and handles clicks on its rows. Each row's command
 * id opens a sub-screen, toggles a boolean store option, asks for a number, or starts the two-step
 * booking-hours flow. In that flow, timeSelect asks for the start time. onActivityResult keeps it
 * in reservationTimeStart and calls timeSelect again for the end time. saveReservationTime then
 * posts both times to the server and writes them into the cached store. Toggles and the rest-time
 * input save through MMCUtil.changeStoreOption, which reads current values from PreferenceCache,
 * and they refresh the list in its callback.
 */
package com.dm.mmc.reservation.wechat;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.EmployeeManagerListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeChatReservationOptionsFragment extends CommonListFragment {
    /**
     * Request codes passed to the time screen and returned to onActivityResult, where they
     * separate the start step from the end step, so the two must differ.
     */
    private static final int SET_RESERVATION_TIME_START = 3857;
    private static final int SET_RESERVATION_TIME_END = 3858;
    // 选择的开始时间
    private int reservationTimeStart = 0;
    // 选择的结束时间
    private int reservationTimeEnd = 0;

    public WeChatReservationOptionsFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The row text joins the cached store's start and end times, or is empty when no current
        // store is cached (see getReservationTime).
        listModel.add(new MmcListItem(R.string.reservation_create_time, mActivity, getReservationTime()));
        listModel.add(new MmcListItem(R.string.wechat_reservation_employee_enable_manage, mActivity));
        listModel.add(new MmcListItem(R.string.wechat_reservation_employee_info_settings, mActivity));
        // An unset or non-"true" option parses as false, so the row then shows the off label.
        listModel.add(new MmcListItem(R.string.wechat_reservation_time_with_confirmed, mActivity, Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_TIME_WITH_CONFIRM)) ? "开启" : "关闭"));
        // Only the boss role gets the service filter row.
        if (MemCache.getRole() == Role.BOSS) {
            listModel.add(new MmcListItem(R.string.wechat_reservation_service_filter_setting, mActivity));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Rows are matched by the string resource id they were created with, so each case must use
        // the same id as its list item.
        switch (item.cmdStrId) {
            case R.string.wechat_reservation_employee_enable_manage:
                mActivity.enter(new WeChatReservationEmployeeEnableManageFragment(mActivity));
                break;
            case R.string.reservation_create_time:
                // Starts the booking-hours flow; the end picker opens only after the start result
                // reaches onActivityResult.
                timeSelect(mActivity, SET_RESERVATION_TIME_START);
                break;
            case R.string.wechat_reservation_service_filter_setting:
                WechatReservationServiceFilterSettingFragment.enter(mActivity);
                break;
            case R.string.wechat_service_info_setting:
                mActivity.enter(new WeChatReservationServiceInfoFragment(mActivity));
                break;
            case R.string.wechat_reservation_show_custom_service_price:
                // Reads the stored flag, writes its negation as text, and labels the prompt with
                // the new state. For example, a stored "true" sends "false" and shows the off
                // label.
                boolean showPrice = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_STORE_DETAIL_SHOW_PRICE));
                final StoreOption storeOption0 = new StoreOption();
                storeOption0.setKey(Option.RESERVATION_STORE_DETAIL_SHOW_PRICE.getKey());
                storeOption0.setValue(String.valueOf(!showPrice));
                final String opt = showPrice ? "关闭" : "开启";
                MMCUtil.changeStoreOption(this, "修改" + mActivity.getString(R.string.wechat_reservation_show_custom_service_price) + "设置为" + opt, storeOption0, callbackData -> {
                    // Runs only after the change is accepted; it updates this row's description
                    // and then rebuilds the model.
                    item.cmdDes = opt;
                    MMCUtil.syncForcePrompt("已" + opt);
                    refreshModel();
                }, false);
                break;
            case R.string.wechat_reservation_time_with_confirmed:
                boolean flag = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RESERVATION_TIME_WITH_CONFIRM));
                final StoreOption storeOption = new StoreOption();
                storeOption.setKey(Option.RESERVATION_TIME_WITH_CONFIRM.getKey());
                storeOption.setValue(String.valueOf(!flag));
                final String text = flag ? "关闭" : "开启";
                MMCUtil.changeStoreOption(this, "修改" + mActivity.getString(R.string.wechat_reservation_time_with_confirmed) + "设置为" + text, storeOption, callbackData -> {
                    item.cmdDes = text;
                    MMCUtil.syncForcePrompt("已" + text);
                    refreshModel();
                }, false);
                break;
            case R.string.wechat_reservation_employee_info_settings:
                // Reuses the employee list as a picker; only an Employee selection opens the
                // detail screen, and anything else is ignored.
                mActivity.enter(new EmployeeManagerListFragment(mActivity, selected -> {
                    if (selected instanceof Employee) {
                        mActivity.enter(new WeChatReservationEmployeeDetailFragment(mActivity, (Employee) selected));
                    }
                }, true));
                break;
            case R.string.wechat_reservation_rest_time:
                final SimpleInputDialog dialog = new SimpleInputDialog.Builder(mActivity)
                        .title("请输入技师预约休息时长")
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .actionEnter(true)
                        .resultCallBack(result -> {
                            // Empty input cancels without a prompt.
                            if (Fusion.isEmpty(result)) {
                                return;
                            }
                            // Parsing only validates the text; the raw text is what gets stored,
                            // so an input of "007" passes and is saved and shown as "007".
                            try {
                                if (Integer.parseInt(result) < 0) {
                                    MMCUtil.syncPrompt("时间不能小于0！");
                                    return;
                                }
                            } catch (Exception e) {
                                // Reached when the text is not an int, for example a number beyond
                                // the int range.
                                MMCUtil.syncPrompt("请输入正确的时间！");
                                return;
                            }
                            StoreOption storeOption2 = new StoreOption();
                            storeOption2.setKey(Option.RESERVATION_REST_TIME.getKey());
                            storeOption2.setValue(result);
                            MMCUtil.changeStoreOption(this, "修改" + mActivity.getString(R.string.wechat_reservation_rest_time) + "设置为" + result + "秒", storeOption2, callbackData -> {
                                // The row shows the stored text followed by the seconds suffix.
                                item.cmdDes = result + "秒";
                                MMCUtil.syncForcePrompt("修改成功");
                                refreshModel();
                            }, false);
                        }).build();
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // There are two result paths. The full picker returns RESULT_OK with the hour in
        // SelectResult1 and the minute in SelectResult2. The simple input screen returns its own
        // code, handled in the branch below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SET_RESERVATION_TIME_START) {
                // 计算开始时间
                reservationTimeStart = data.getIntExtra("SelectResult1", 0) * 60 + data.getIntExtra("SelectResult2", 0);
                // The stored start is minutes since midnight, so 9:30 gives 570. It stays in the
                // field while the end picker opens.
                timeSelect(mActivity, SET_RESERVATION_TIME_END);
            } else if (requestCode == SET_RESERVATION_TIME_END) {
                // 计算结束时间
                reservationTimeEnd = data.getIntExtra("SelectResult1", 0) * 60 + data.getIntExtra("SelectResult2", 0);
                // 保存预约时间配置
                saveReservationTime(reservationTimeStart, reservationTimeEnd);
            }
        } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
            // Runs the same two steps for the simple input screen; here any request code other
            // than the start code counts as the end step.
            SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                @Override
                public void onInputTime(int hour, int min) {
                    if (requestCode == SET_RESERVATION_TIME_START) {
                        // For example, 22:15 gives 22 * 60 + 15 = 1335.
                        reservationTimeStart = hour * 60 + min;
                        timeSelect(mActivity, SET_RESERVATION_TIME_END);
                    } else {
                        reservationTimeEnd = hour * 60 + min;
                        saveReservationTime(reservationTimeStart, reservationTimeEnd);
                    }
                }

                // Date results are ignored.
                @Override
                public void onInputDate(Date date) {

                }
            });
        }
    }

    /**
     * Converts minutes since midnight into HH:mm text and posts both values to the store update
     * endpoint as the yuyueStart and yuyueEnd headers.
     */
    private void saveReservationTime(final int start, final int end) {
        final String resStart = String.format(Locale.CHINA, "%02d:%02d", start / 60, start % 60);
        // An end earlier than the start is taken to fall after midnight and gets the early-morning
        // prefix. Start 1320 and end 120 give "22:00" and the prefix plus "02:00".
        final String resEnd = String.format(Locale.CHINA, "%s%02d:%02d", end < start ? "凌晨" : "", end / 60, end % 60);
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "", "");
        dialog.setHeader("yuyueStart", resStart);
        dialog.setHeader("yuyueEnd", resEnd);
        Log.d("DM_DEBUG", "saveReservationTime: " + resStart + ", " + resEnd);
        dialog.request(MMCUtil.getUrl("api/store/update.do"), new AsyncPostDialog.IAsyncPostTask() {
            @Override
            public int handleResponse(String value) {
                JSONObject jsonObject = JSON.parseObject(value);
                Log.d("DM_DEBUG", "saveReservationTime -> handleResponse: " + value);
                // Returns the JSON code field as the request's status; fastjson gives 0 when the
                // field is missing.
                return jsonObject.getIntValue("code");
            }

            @Override
            public boolean onSuccess() {
                Log.d("DM_DEBUG", "saveReservationTime -> onSuccess: " + resStart + ", " + resEnd);
                // Writes the saved text into the cached store so getReservationTime shows it after
                // the refresh.
                Store store = AsyncMemCacheUtils.getCurrentStore();
                store.setYuyueStart(resStart);
                store.setYuyueEnd(resEnd);
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                return true;
            }
        });
    }

    /**
     * A preference chooses between the simple time input screen and the full picker. Both start
     * with requestCode so onActivityResult can tell which step returned.
     */
    private void timeSelect(ListTouchFormActivity mActivity, int requestCode) {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);
        intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_SEC);
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, requestCode, false, true, false, null);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private String getReservationTime() {
        Store store = AsyncMemCacheUtils.getCurrentStore();
        // Without a cached store the description is empty.
        if (store == null) return "";
        return store.getYuyueStart() + "至" + store.getYuyueEnd();
    }

    @Override
    public String getPromptText() {
        return "微信预约配置界面";
    }
}
