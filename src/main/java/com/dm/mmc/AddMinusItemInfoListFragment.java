/*
 * Lets the user view, add or edit one add or minus item: a name, an amount, a remark and, for
 * current-month types, an effective month and day, shown as a voice-prompted list and posted to
 * the create or update API. The constructor that takes an existing item splits its signed value
 * into an unsigned amount and the isAdd flag. The other two constructors start blank, with the
 * newest of three selectable months preselected. Each row click opens an input dialog or a month
 * picker, stores the result in a field, marks the screen changed and refreshes. The confirm rows
 * run checkInput, then post with the sign reapplied from isAdd.
 */
package com.dm.mmc;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.entity.AddMinusItem;
import com.dm.mms.enumerate.AddMinusType;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddMinusItemInfoListFragment extends CommonInfoListFragment {

    private AddMinusItem updateAddMinusItem = null; // 更新操作时的保存结果
    private String name;
    private final AddMinusType type;
    /**
     * Holds the amount without its sign; the sign lives in isAdd and is reapplied only when a
     * request or the edited item is built.
     */
    private float value;
    private final boolean isAdd;
    private String remark;
    /**
     * Month label in the form yyyy年MM月, e.g. 2024年03月; daysOfMonth and generatorCreateDate read it
     * by fixed character positions.
     */
    private String month;
    private int day = 1;
    /**
     * Set only by the five-argument constructor (-1 through the four-argument one) and sent only
     * for single-staff types.
     */
    private int employeeId;
    /**
     * The three months offered by the month picker, newest first, filled by getMonth.
     */
    private String[] validMonths;

    public AddMinusItemInfoListFragment(CommonListActivity mActivity, AddMinusItem updateAddMinusItem, InfoOperate operate) {
        super(mActivity, operate);
        this.updateAddMinusItem = updateAddMinusItem;
        this.type = updateAddMinusItem.getType();
        this.name = updateAddMinusItem.getName();
        float value = updateAddMinusItem.getValue();
        this.value = Math.abs(value);
        // A stored value of 0 gives isAdd false, because only a strictly positive value counts as
        // an add item.
        this.isAdd = value > 0;
        this.remark = updateAddMinusItem.getRemark();
        // 解析生效日期
        Calendar instance = Calendar.getInstance();
        // Month and day are read from the item's cdate, so 5 March 2024 becomes 2024年03月 and day
        // 5; Calendar.MONTH is 0-based, hence the +1.
        instance.setTime(updateAddMinusItem.getCdate());
        this.month = String.format(Locale.CHINA, "%04d年%02d月", instance.get(Calendar.YEAR), instance.get(Calendar.MONTH) + 1);
        this.day = instance.get(Calendar.DAY_OF_MONTH);
        validMonths = getMonth();
    }

    public AddMinusItemInfoListFragment(CommonListActivity mActivity, AddMinusType type, boolean isAdd, RefreshRequestHandler handler) {
        // Delegates with employeeId -1, since these types apply to all staff.
        this(mActivity, type, isAdd, -1, handler);
        validMonths = getMonth();
        this.month = validMonths[0];
    }

    public AddMinusItemInfoListFragment(CommonListActivity mActivity, AddMinusType type, boolean isAdd, int employeeId, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.type = type;
        this.isAdd = isAdd;
        this.employeeId = employeeId;
        this.validMonths = getMonth();
        // New items default to the current month, the first slot of validMonths.
        this.month = this.validMonths[0];
    }

    // 获取三个月份名称
    private String[] getMonth() {
        // Slots 0 to 2 get the current month and the two before it; Calendar.add rolls the year
        // back, so January 2024 yields 2024年01月, 2023年12月, 2023年11月.
        String[] validMonths = new String[3];
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.setTime(new Date());
        for (int i=0;i<3;i++){
            validMonths[i] = String.format(Locale.CHINA, "%04d年%02d月", monthCalendar.get(Calendar.YEAR), monthCalendar.get(Calendar.MONTH) + 1);
            monthCalendar.add(Calendar.MONTH, -1);
        }
        return validMonths;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.name, mActivity.getString(R.string.name), name)); // 名称
        String floatStr = MMCUtil.getFloatStr(value);
        // When getFloatStr returns null the amount row shows nothing, not a bare 元.
        listModel.add(new MmcListItem(R.string.money, mActivity.getString(R.string.money), floatStr == null ? null : (floatStr + "元"))); // 金额
        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark)); // 备注
        // Only current-month types carry an effective date, so only they get the month and day
        // rows; the same type test adds the month header in both requests.
        if (type == AddMinusType.ALL_STUFF_CURRENT_MONTH || type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH) {
            // 单次
            String prompt = (operate == InfoOperate.ADD) ? "选择月份" : "生效月份";
            listModel.add(new MmcListItem(R.string.selectmonth, prompt, month));
            listModel.add(new MmcListItem(R.string.select_day,  mActivity, String.valueOf(day)));
        }

        // CHECK mode gets no confirm row, so a read-only view offers no action.
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // Read-only view: every row click is ignored.
        if (operate == InfoOperate.CHECK) {
            return;
        }

        switch (item.cmdStrId) {
            case R.string.name: {// 名称
                MmcInputDialog.openInput(this, String.format(Locale.ENGLISH, "请输入%s名称", getAddMinusTypeName()), name, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, content -> {
                    // The changed flag is set only when the entered name differs from the current
                    // one.
                    setChanged(!content.equals(name));
                    AddMinusItemInfoListFragment.this.name = content;
                    item.cmdDes = content;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            }
            case R.string.money: {// 金额
                MmcInputDialog.openInput(this, "请输入金额", MMCUtil.getFloatStr(value), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), content -> {
                    setChanged(!content.equals(String.valueOf(value)));
                    AddMinusItemInfoListFragment.this.value = Float.parseFloat(content);
                    // The row text gets the same 元 suffix that fillListView adds.
                    item.cmdDes = content + "元";
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            }
            case R.string.remark: {// 备注
                MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, content -> {
                    setChanged(!content.equals(remark));
                    AddMinusItemInfoListFragment.this.remark = content;
                    item.cmdDes = content;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            }
            case R.string.selectmonth: { // 月份
                // Opens a throwaway picker whose item click hands the chosen label to this lambda,
                // which stores it, adjusts the day, leaves the picker and refreshes.
                mActivity.enter(new CommonListFragment(mActivity, o -> {
                    if (o instanceof String) {
                        AddMinusItemInfoListFragment.this.month = (String) o;
                        // Clamps the day to the new month's length, e.g. day 31 followed by
                        // picking 2024年02月 gives 29.
                        AddMinusItemInfoListFragment.this.day = Math.min(day, daysOfMonth());
                    }
                    // Marked changed even when the same month is picked again or the result is not
                    // a String.
                    setChanged(true);
                    mActivity.back();
                    refreshModel();
                }) {
                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        listModel.add(new CmdListItem(0, validMonths[0]));
                        listModel.add(new CmdListItem(1, validMonths[1]));
                        listModel.add(new CmdListItem(2, validMonths[2]));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        // cmdStr is the month label itself, so the handler receives a ready
                        // yyyy年MM月 string.
                        handler.onRefreshRequest(item.cmdStr);
                    }

                    @Override
                    public String getPromptText() {
                        return "月份选择界面";
                    }
                });
                break;
            }
            case R.string.select_day:
                // 选择日期
                MmcInputDialog.openInput(this, String.format(Locale.CHINA, "请输入日期，范围1至%d", daysOfMonth()), String.valueOf(day), InputType.TYPE_CLASS_NUMBER, content -> {
                    if (TextUtils.isEmpty(content)) {
                        return "输入的内容不能为空！";
                    }
                    int day = Integer.parseInt(content);
                    if (day >= 1 && day <= daysOfMonth()) {
                        return null;
                    }
                    return "请输入合法的日期";
                }, content -> { // 成功之后
                    AddMinusItemInfoListFragment.this.day = Integer.parseInt(content);
                    AddMinusItemInfoListFragment.this.setChanged(true);
                    refreshListView();
                });
                break;
            case R.string.confirmadd: {// 确认添加
                if (checkInput()) {
                    addAddMinusItem();
                }
                break;
            }
            case R.string.confirmupdate: {// 确认更新
                // Invalid input stops the update before any request is built.
                if (!checkInput()) {
                    break;
                }
                // Nothing was edited, so success is reported and the screen closes without a
                // request.
                if (changed) {
                    updateAddMinusItem();
                } else {
                    MMCUtil.syncForcePrompt("修改成功");
                    mActivity.back();
                }
                break;
            }
        }
    }

    /*
     * 检查输入参数的合法性
     */
    private boolean checkInput() {
        // Only a null name or a zero amount is rejected here.
        if (name == null) {
            MMCUtil.syncForcePrompt(getAddMinusTypeName() + "名称不能为空,请输入加减项名称！");
            return false;
        }

        if (value == 0) {
            MMCUtil.syncForcePrompt("金额不能为空,请输入金额！");
            return false;
        }

        return true;
    }

    /*
     * 执行添加操作
     */
    private void addAddMinusItem() {
        AddMinusItem addMinusItem = new AddMinusItem();
        addMinusItem.setName(name);
        addMinusItem.setType(type);
        // Minus items are stored negative, e.g. an entered 50 is sent as -50.
        if (isAdd) {
            addMinusItem.setValue(value);
        } else {
            addMinusItem.setValue(-value);
        }
        addMinusItem.setRemark(remark);
        // Only single-staff types are tied to the employee chosen before this screen opened.
        if (type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH || type == AddMinusType.SINGLE_STUFF_PER_MONTH) {
            addMinusItem.setEmployeeId(employeeId);
        }
        MmcAsyncPostDialog addAddMinusItemDialog = new MmcAsyncPostDialog(mActivity, null, "添加" + getAddMinusTypeName());
        addAddMinusItemDialog.setHeader("addminus", addMinusItem.toJSONString());
        if (type == AddMinusType.ALL_STUFF_CURRENT_MONTH || type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH) {
            // Builds yyyyMMdd from the label and a two-digit day: 2024年03月 with day 5 gives
            // 2024年03月05, which becomes 20240305 once 年 and 月 are stripped.
            String date = month + String.format(Locale.CHINA, "%02d", day);
            addAddMinusItemDialog.setHeader("month", date.replace("年", "").replace("月", ""));
            Log.d("DM_DEBUG", "api -> month: " + date.replace("年", "").replace("月", ""));
        }
        addAddMinusItemDialog.request(MMCUtil.getUrl("api/addminus/create.do"), new DefaultIAsyncPostTask(addMinusItem, true) {

            @Override
            public void onUpdate() {
                // Passes the new item to the caller's handler, which reloads the list.
                handler.onRefreshRequest(addMinusItem);
            }
        });
    }

    /*
     * 执行更新操作
     */
    private void updateAddMinusItem() {
        MmcAsyncPostDialog updateAddMinusItemDialog = new MmcAsyncPostDialog(mActivity, null, "修改" + getAddMinusTypeName());

        // The item id selects the record; each checkAndAdd call also receives the original item
        // next to the edited field.
        updateAddMinusItemDialog.setHeader("id", String.valueOf(updateAddMinusItem.getId()));
        MMCUtil.checkAndAdd(updateAddMinusItemDialog, updateAddMinusItem, name, "name");
        if (!isAdd) {
            // The value is negated only for this call and flipped straight back, so the field
            // stays unsigned for display and later edits.
            value = -value;
            MMCUtil.checkAndAdd(updateAddMinusItemDialog, updateAddMinusItem, value, "value");
            value = -value;
        } else {
            MMCUtil.checkAndAdd(updateAddMinusItemDialog, updateAddMinusItem, value, "value");
        }

        MMCUtil.checkAndAdd(updateAddMinusItemDialog, updateAddMinusItem, remark, "remark");
        if (type == AddMinusType.ALL_STUFF_CURRENT_MONTH || type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH) {
            String date = month + String.format(Locale.CHINA, "%02d", day);
            updateAddMinusItemDialog.setHeader("month", date.replace("年", "").replace("月", ""));
            Log.d("DM_DEBUG", "api -> month: " + date.replace("年", "").replace("月", ""));
        }
        updateAddMinusItemDialog.request(MMCUtil.getUrl("api/addminus/update.do"), new DefaultIAsyncPostTask(updateAddMinusItem, false) {
            @Override
            public void onUpdate() {
                // After a successful update the in-memory item is brought in line, with its cdate
                // rebuilt from month and day, before the screen closes.
                updateAddMinusItem.setName(name);
                updateAddMinusItem.setRemark(remark);
                updateAddMinusItem.setValue(isAdd ? value : -value);
                updateAddMinusItem.setCdate(generatorCreateDate());
                mActivity.back();
            }
        });
    }

    @Override
    public String getPromptText() {
        if (operate == InfoOperate.CHECK) {
            // Each prompt uses the type name with 单 replaced by 担.
            return getAddMinusTypeName().replace("单", "担") + "查看界面";
        } else if (operate == InfoOperate.UPDATE) {
            return getAddMinusTypeName().replace("单", "担") + "修改界面";
        } else if (operate == InfoOperate.ADD) {
            return getAddMinusTypeName().replace("单", "担") + "添加界面";
        }
        return null;
    }

    private String getAddMinusTypeName() {
        // Removes the opposite-direction character from the type description: 减 for add items, 加
        // for minus items.
        return type.getDescription().replace(isAdd ? "减" : "加", "");
    }

    /**
     * Turns the selected month and day into a Date at 03:00:00.000 local time, falling back to
     * today's year and month when no month is set.
     */
    private Date generatorCreateDate() {
        int year;
        int month;

        if (TextUtils.isEmpty(this.month)) {
            Calendar instance = Calendar.getInstance();
            year = instance.get(Calendar.YEAR);
            month = instance.get(Calendar.MONTH) + 1;
        } else { // 格式是 yyyy年MM月
            year = Integer.parseInt(this.month.substring(0, 4));
            // For 2024年03月, substring(0, 4) is 2024 and substring(5, 7) is 03, skipping the 年 at
            // index 4.
            month = Integer.parseInt(this.month.substring(5, 7));
        }

        Calendar resCalendar = Calendar.getInstance();
        resCalendar.set(Calendar.YEAR, year);
        resCalendar.set(Calendar.MONTH, month - 1);
        resCalendar.set(Calendar.DAY_OF_MONTH, day);
        resCalendar.set(Calendar.HOUR_OF_DAY, 3);
        resCalendar.set(Calendar.MINUTE, 0);
        resCalendar.set(Calendar.SECOND, 0);
        resCalendar.set(Calendar.MILLISECOND, 0);

        return resCalendar.getTime();
    }

    private int daysOfMonth() {
        int year, month;
        if (TextUtils.isEmpty(this.month)) {
            Calendar instance = Calendar.getInstance();
            year = instance.get(Calendar.YEAR);
            month = instance.get(Calendar.MONTH) + 1;
        } else { // 格式是 yyyy年MM月
            year = Integer.parseInt(this.month.substring(0, 4));
            month = Integer.parseInt(this.month.substring(5, 7));
        }
        Log.d("DM_DEBUG", "month: " + this.month + ", " + this.month.substring(0, 4) + ", " + this.month.substring(5, 7));
        Log.d("DM_DEBUG", "month: " + month + ", year: " + year);

        // Indexed by the 1-based month, so slot 0 is not reached for months 1 to 12; February
        // gains a day in leap years, e.g. 2024年02月 gives 28+1 = 29, and 1900年02月 gives 28.
        int[] days = {31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        boolean isLeap = month == 2 && ((year % 4 == 0) && (year % 100 != 0 || year % 400 == 0));
        return days[month] + (isLeap ? 1 : 0);
    }
}
