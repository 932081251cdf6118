/*
 * Shows the store's employee queue (排钟) settings as a list and lets the user change each one.
 * fillListView reads every option from PreferenceCache, keeps several of them in fields, and shows
 * a status text for each row. onCmdItemClicked then branches on the clicked row's string resource
 * id. Most branches confirm with a dialog and submit the opposite value through
 * MMCUtil.changeStoreOption. The daily start time comes back from one of two picker activities
 * through onActivityResult and is saved as minutes of the day. The turn mode writes two boolean
 * options in one StoreModel request.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.TurnMethod;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StoreModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WorkQueueManagerListFragment extends CommonListFragment {

    /**
     * These fields hold the values read in fillListView, and several click handlers build the
     * opposite value from them. They show the list as it was last drawn, not the current cache, so
     * fillListView must run before any click is handled.
     */
    private boolean assignTurn;
    private TurnMethod turnMethod;
    private boolean isAutoTurn;
    private boolean queueTimeFirst;
    /**
     * This is an int flag, not a boolean: 0 means off and any other stored value shows as on.
     */
    private int isOnlyHour;
    private int autoTurnHour;
    private int autoTurnMinute;

    public WorkQueueManagerListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Options are stored as strings. Boolean.parseBoolean gives true only for "true" in any
        // letter case, and false for anything else, null included.
        String storeOption = PreferenceCache.getStoreOption(Option.ENABLE_WORKQUEUESWITCH);
        listModel.add(new MmcListItem(R.string.workqueue_switch,
                mActivity.getString(R.string.workqueue_switch), Boolean.parseBoolean(storeOption) ? "启用" : "禁用"));

        listModel.add(new MmcListItem(R.string.employee_order_setting,
                mActivity.getString(R.string.employee_order_setting), getEmployeeOrderSetting() ? "开启" : "关闭"));

        // The stored value is a TurnMethod ordinal, as written by the turn_mode handler, so "1"
        // selects TurnMethod.values()[1]. A non-numeric value throws NumberFormatException, and an
        // index past the enum's size throws ArrayIndexOutOfBoundsException.
        turnMethod = TurnMethod.values()[Integer.parseInt(PreferenceCache.getStoreOption(Option.QUEUE_TURN_METHOD))];
        listModel.add(new MmcListItem(R.string.turn_mode, mActivity.getString(R.string.turn_mode), turnMethod.getDescription()));

        assignTurn = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_ASSIGNTURN));
        listModel.add(new MmcListItem(R.string.assignturn, mActivity.getString(R.string.assignturn), assignTurn ? "是" : "否"));

        // The label is worked out from two separate boolean options; see getQueueTurnModeName.
        listModel.add(new MmcListItem(R.string.turnmodel, mActivity, getQueueTurnModeName()));

        queueTimeFirst = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.QUEUE_TURN_BY_COUNT));
        listModel.add(new MmcListItem(R.string.queuetime_first, mActivity, queueTimeFirst ? "是" : "否"));

        // Integer.parseInt throws if the stored string is not a number, so this option must always
        // hold an integer.
        isOnlyHour = Integer.parseInt(PreferenceCache.getStoreOption(Option.QUEUE_VALID_ASSIGN_METHOD));
        listModel.add(new MmcListItem(R.string.workqueue_order_turncount, mActivity, isOnlyHour == 0 ? "关闭" : "启用"));

        storeOption = PreferenceCache.getStoreOption(Option.DISPATCH_EMPLOYEE_WORK_QUEUE);
        // The condition is negated, so an unset or non-"true" value shows 关闭.
        listModel.add(new MmcListItem(R.string.dispatch_employee_work_queue, mActivity,
                !Boolean.parseBoolean(storeOption) ? "关闭" : "开启"));

        listModel.add(new MmcListItem(R.string.workerqueuesetting,
                mActivity.getString(R.string.workerqueuesetting)));

        isAutoTurn = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.QUEUE_TURN_AUTO));
        // turn time is stored as minutes of the day
        int turnTime = Integer.parseInt(PreferenceCache.getStoreOption(Option.QUEUE_TURN_TIME));
        // The minutes are split into hour and minute; for example 510 gives 8 and 30, shown as
        // "8时30分".
        autoTurnHour = turnTime / 60;
        autoTurnMinute = turnTime % 60;
        listModel.add(new MmcListItem(R.string.workstart_mode, mActivity.getString(R.string.workstart_mode),
                isAutoTurn ? "自动开始每日排钟" : "手动开始每日排钟"));

        listModel.add(new MmcListItem(R.string.worktime, mActivity.getString(R.string.worktime),
                MessageFormat.format("{0}时{1}分", autoTurnHour, autoTurnMinute)));

        // Help rows are added last. Their ids match none of the cases in onCmdItemClicked, so
        // their clicks go to the default branch.
        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        // Each case matches a resource id that fillListView passed as the first argument to
        // MmcListItem.
        int strResId = listItem.cmdStrId;
        switch (strResId) {
            case R.string.workqueue_switch:
                // This handler reads the cache again instead of a field, so the confirm text
                // follows the value stored now.
                boolean isEnableWorkQueue = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_WORKQUEUESWITCH));
                String msg = isEnableWorkQueue ? "禁用" : "启用";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}员工排钟吗？", msg), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.ENABLE_WORKQUEUESWITCH.getKey());
                        option.setValue(String.valueOf(!isEnableWorkQueue));
                        MMCUtil.changeStoreOption(this, "修改员工排钟设置", option);
                    }
                });
                break;
            case R.string.turn_mode:
                // In this sub-list each item id is the index into TurnMethod.values(), so the
                // click handler maps the id straight back to the enum constant.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        TurnMethod[] turnMethods = TurnMethod.values();
                        for (int i = 0; i < turnMethods.length; i++) {
                            listModel.add(new MmcListItem(i, turnMethods[i].getDescription()));
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem listItem) {
                        int position = listItem.cmdStrId;
                        TurnMethod turnMethod = TurnMethod.values()[position];
                        // The choice is compared with the value the outer fragment cached. Picking
                        // the current mode leaves the screen without saving.
                        if (turnMethod != WorkQueueManagerListFragment.this.turnMethod) {
                            ConfirmDialog.open(mActivity, MessageFormat.format("确定要将排钟模式设置为{0}吗？", turnMethod.getDescription()), confirm -> {
                                if (confirm) {
                                    mActivity.back();
                                    StoreOption option = new StoreOption();
                                    option.setKey(Option.QUEUE_TURN_METHOD.getKey());
                                    option.setValue(String.valueOf(turnMethod.ordinal()));
                                    // The outer fragment, not this anonymous picker, is passed to
                                    // changeStoreOption, because the picker has already been left
                                    // with back().
                                    MMCUtil.changeStoreOption(WorkQueueManagerListFragment.this, "修改排钟模式", option);
                                }
                            });
                        } else {
                            mActivity.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "排钟模式选择界面";
                    }
                });
                break;
            case R.string.assignturn:
                // The prompt names the state being switched to. When assignTurn is false the user
                // is asked to enable 点钟动排, and the same text becomes the action label.
                String method = !assignTurn ? "点钟动排" : "点钟不动排";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", method), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.ENABLE_ASSIGNTURN.getKey());
                        option.setValue(String.valueOf(!assignTurn));
                        MMCUtil.changeStoreOption(this, method, option);
                    }
                });
                break;
            case R.string.turnmodel:
                setQueueTurnMode();
                break;
            case R.string.queuetime_first:
                // The queuetime_first row is backed by the QUEUE_TURN_BY_COUNT option. Its prompt
                // text is the opposite of the current cached value.
                String method1 = !queueTimeFirst ? "按圈数优先排序" : "不按圈数优先排序";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", method1), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.QUEUE_TURN_BY_COUNT.getKey());
                        option.setValue(String.valueOf(!queueTimeFirst));
                        MMCUtil.changeStoreOption(this, method1, option);
                    }
                });
                break;
            case R.string.workqueue_order_turncount:
                // This flips the value between 0 and 1. Any nonzero stored value becomes 0. The
                // field itself is left as read by fillListView until the save refreshes it.
                int newOnlyHour;
                if (isOnlyHour != 0) {
                    newOnlyHour = 0;
                } else {
                    newOnlyHour = isOnlyHour + 1;
                }
                String msg1 = newOnlyHour != 0 ? "开启" : "关闭";
                // The lambda captures newOnlyHour, which works because each branch assigns it
                // exactly once, so it stays effectively final.
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", msg1), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.QUEUE_VALID_ASSIGN_METHOD.getKey());
                        option.setValue(String.valueOf(newOnlyHour));
                        MMCUtil.changeStoreOption(this, msg1, option);
                    }
                });
                break;
            case R.string.dispatch_employee_work_queue:
                // Like the workqueue switch, this handler reads the stored value again when
                // clicked.
                boolean dispatchEnabled = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.DISPATCH_EMPLOYEE_WORK_QUEUE));
                String str = dispatchEnabled ? "关闭" : "开启";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", str), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.DISPATCH_EMPLOYEE_WORK_QUEUE.getKey());
                        option.setValue(String.valueOf(!dispatchEnabled));
                        MMCUtil.changeStoreOption(this, str, option);
                    }
                });
                break;
            case R.string.workerqueuesetting:
                mActivity.enter(new WorkerqueueSetting(mActivity));
                break;
            case R.string.workstart_mode:
                // This handler flips the auto-start flag only. The start time itself is changed
                // through the worktime row.
                String method2 = !isAutoTurn ? "自动开始每日排钟" : "手动开始每日排钟";
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", method2), confirm -> {
                    if (confirm) {
                        StoreOption option = new StoreOption();
                        option.setKey(Option.QUEUE_TURN_AUTO.getKey());
                        option.setValue(String.valueOf(!isAutoTurn));
                        MMCUtil.changeStoreOption(this, method2, option);
                    }
                });
                break;
            case R.string.worktime:
                // The chosen time arrives later in onActivityResult, under the request code of
                // whichever picker was opened.
                startDateSelect();
                break;
            case R.string.employee_order_setting:
                // Any exception thrown while reading the setting or opening the dialog is caught,
                // and the click then has no effect.
                try {
                    boolean setting = getEmployeeOrderSetting();
                    ConfirmDialog.open(mActivity, formatEmployeeGrant(setting),  confirm -> {
                        if (confirm) {
                            StoreOption option = new StoreOption();
                            option.setKey(Option.WORK_ORDER_EMPLOYEE_GRANT.getKey());
                            option.setValue(String.valueOf(!setting));
                            MMCUtil.changeStoreOption(this, "提交设置", option);
                            // refreshModel is called right after the change is submitted, inside
                            // the confirm branch only.
                            refreshModel();
                        }
                    });
                } catch (Exception ignore) { }
                break;
            default:
                // Any id not handled above is treated as a help item for the H_WORKQUEUEMANAGER
                // page.
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, strResId, "H_WORKQUEUEMANAGER");
                break;
        }
    }

    /**
     * Opens one of two time pickers, chosen by a preference. Each uses its own request code, and
     * onActivityResult handles both.
     */
    private void startDateSelect() {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);
        intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_SEC);
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME, false, true, false, null);
        } else {
            mActivity.startActivityForResult(intent, StartActivityRequestCode.AUTOTURNTIME_REQUESTCODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The full picker returns hour and minute as separate extras. A missing extra reads as 0.
        if (requestCode == StartActivityRequestCode.AUTOTURNTIME_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {

                int hour = data.getIntExtra("SelectResult1", 0);
                int minute = data.getIntExtra("SelectResult2", 0);

                StoreOption option = new StoreOption();
                option.setKey(Option.QUEUE_TURN_TIME.getKey());
                // The value is stored in the same minutes-of-day form that fillListView decodes;
                // for example 8 h 30 min gives 8*60+30 = 510.
                option.setValue(String.valueOf((hour * 60 + minute)));
                MMCUtil.changeStoreOption(this, "设置", option);
            }
        } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT && requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME) {
            SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                @Override
                public void onInputTime(int hour, int min) {
                    StoreOption option = new StoreOption();
                    option.setKey(Option.QUEUE_TURN_TIME.getKey());
                    option.setValue(String.valueOf((hour * 60 + min)));
                    MMCUtil.changeStoreOption(WorkQueueManagerListFragment.this, "设置", option);
                }
            });
        }
    }

    /**
     * If the lookup throws, the result is false, and the row then shows 关闭 and a click offers to
     * turn the function on.
     */
    private boolean getEmployeeOrderSetting() {
        try {
            return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.WORK_ORDER_EMPLOYEE_GRANT));
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The text asks to switch to the opposite of isOn: a true argument asks to turn the function
     * off.
     */
    private String formatEmployeeGrant(boolean isOn) {
        if (isOn) {
            return "确认要关闭员工自主上下钟的功能吗？";
        }
        return "确认要开启员工自主上下钟的功能吗？";
    }

    private String getQueueTurnModeName() {
        // The create-order flag is checked first, so if both flags are true the label is 开单动排.
        // When neither flag is set, the label falls back to 上钟动排.
        if (PreferenceCache.getBooleanStoreOption(Option.QUEUE_TURN_BEFORE_CREATE_ORDER)) {
            return "开单动排";
        } else if (PreferenceCache.getBooleanStoreOption(Option.QUEUE_TURN_BY_OFF)) {
            return "下钟动排";
        }
        return "上钟动排";
    }

    /**
     * Three modes are encoded in two booleans: up means both are false, off sets
     * QUEUE_TURN_BY_OFF, and create sets QUEUE_TURN_BEFORE_CREATE_ORDER. Both are written in one
     * request, so this path never leaves both true.
     */
    private void setQueueTurnMode() {

        Integer[] turnModes = new Integer[3];

        turnModes[0] = R.string.turn_mode_up;
        turnModes[1] = R.string.turn_mode_off;
        turnModes[2] = R.string.turn_mode_create;

        // The selector gets resource ids and shows their labels through mActivity::getString. The
        // callback receives the chosen id.
        DataSelector.enter(mActivity, turnModes, object -> {

            // The selector is left before the result's type is checked, so a non-Integer result
            // closes it without saving.
            mActivity.back();

            if ((object instanceof Integer)) {
                int id = (int) object;
                boolean queueTurnByOff = false;
                boolean queueTurnBeForeCreateOrder = false;

                // An id matching no case keeps both flags false, which is the 上钟动排 mode.
                switch (id) {
                    case R.string.turn_mode_up: {
                        queueTurnByOff = false;
                        queueTurnBeForeCreateOrder = false;
                        break;
                    }
                    case R.string.turn_mode_off: {
                        queueTurnByOff = true;
                        queueTurnBeForeCreateOrder = false;
                        break;
                    }
                    case R.string.turn_mode_create: {
                        queueTurnByOff = false;
                        queueTurnBeForeCreateOrder = true;
                        break;
                    }
                }

                List<StoreOption> options = new ArrayList<>();
                options.add(new StoreOption(Option.QUEUE_TURN_BY_OFF, String.valueOf(queueTurnByOff)));
                options.add(new StoreOption(Option.QUEUE_TURN_BEFORE_CREATE_ORDER, String.valueOf(queueTurnBeForeCreateOrder)));

                StoreModel model = ApiModel.Builder.getInstance(StoreModel.class).context(mActivity).progress(true).get();
                // Unlike the other settings, this one goes through StoreModel directly. The list
                // is redrawn only in syncSuccess.
                model.setStoreOptions(options, new DefaultApiCallback<Objects>() {
                    @Override
                    public void syncSuccess() {
                        refreshListView();
                    }
                });
            }

        }, mActivity::getString);
    }

    @Override
    public String getPromptText() {
        // This prompt text names the queue management screen.
        return "排钟管理界面";
    }
}
