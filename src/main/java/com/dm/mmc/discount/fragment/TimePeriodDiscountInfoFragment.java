/*
 * Presents one time-period discount activity as an editable list: name, description, WeChat
 * visibility, loop type, loop dates and daily time window, followed by its rules sorted by grade
 * and service, and a save row. Clicks on command rows open input dialogs or selectors, whose
 * callbacks write into the shared DiscountActivityEntity and then redraw. Clicks on rule rows open
 * a rule editor that hands back a result. saveData checks required fields and rule conflicts,
 * copies the rules onto the activity and passes it to the offer cache, which replies through
 * onUpdateOver. CHECK mode hides the editing rows and ignores clicks.
 */
package com.dm.mmc.discount.fragment;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemcacheSyncUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.cache.inf.OnMemcacheDataUpdateOverListener;
import com.dm.mmc.discount.entity.DiscountActivityEntity;
import com.dm.mmc.discount.entity.DiscountRuleEntity;
import com.dm.mmc.discount.entity.PeriodLoopEnum;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.util.MultipleSelector;
import com.dm.mms.entity.BeanListItem;
import com.dm.support.ClientCacheHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TimePeriodDiscountInfoFragment extends CommonListFragment implements OnMemcacheDataUpdateOverListener {

    /**
     * Working list of rules edited on this screen; it is written to the activity only in saveData,
     * after all checks pass.
     */
    private final List<DiscountRuleEntity> rules = new ArrayList<>();
    /**
     * ADD from the short constructor; otherwise UPDATE or CHECK, chosen by the edit flag.
     */
    private final InfoOperate operate;
    /**
     * The activity being edited; the edit constructor keeps the caller's object, so dialog
     * callbacks change it directly.
     */
    private final DiscountActivityEntity discount;

    public TimePeriodDiscountInfoFragment(CommonListActivity context, RefreshRequestHandler handler) {
        super(context, handler);
        this.operate = InfoOperate.ADD;
        this.discount = new DiscountActivityEntity();
    }

    /**
     * Copies the activity's rules into the working list, so rule edits stay here until saveData.
     */
    public TimePeriodDiscountInfoFragment(CommonListActivity context, boolean edit, DiscountActivityEntity data, RefreshRequestHandler handler) {
        super(context, handler);
        this.operate = edit ? InfoOperate.UPDATE : InfoOperate.CHECK;
        this.discount = data;
        this.rules.addAll(data.getRulesData());
    }

    @Override
    public String getPromptText() {
        switch (this.operate) {
            case ADD:
                return "添加时间段优惠窗口";
            case UPDATE:
                return "修改时间段优惠规则窗口";
            case CHECK:
                return "时间段优惠窗口";
            default:
                return "";
        }
    }

    /**
     * Requests store services, all services and customer grades, passing refreshListView as the
     * completion callback.
     */
    public void reloadBaseData() {
        MemcacheSyncUtil.newInstance(this::refreshListView)
                .storeService()
                .allService()
                .customerGrades();
    }


    /**
     * True when cached grades, services or store services are out of date; rule rows take their
     * names from those caches.
     */
    private boolean needUpdateMemcache() {
        return ClientCacheHelper.isStateChanged(SyncDataEnum.CUSTOMER_GRADE, SyncDataEnum.SERVICE, SyncDataEnum.STORE_SERVICE);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The list is left unfilled on this pass; the reload's callback redraws it once fresh
        // names are cached.
        if (needUpdateMemcache()) {
            reloadBaseData();
            return;
        }
        // Row texts come from the activity's display getters, so they reflect whatever the dialog
        // callbacks last wrote into it.
        listModel.add(new MmcListItem(R.string.discount_activity_name, this.mActivity, this.discount.getName()));
        listModel.add(new MmcListItem(R.string.discount_activity_desc, this.mActivity, this.discount.getDescription()));

        listModel.add(new MmcListItem(R.string.discount_activity_show_in_wechat, this.mActivity, this.discount.getWechatShowDisplay()));
        listModel.add(new MmcListItem(R.string.discount_activity_loop_type, this.mActivity, this.discount.getLoopTypeDisplay()));
        listModel.add(new MmcListItem(R.string.discount_activity_loop_date, this.mActivity, this.discount.getLoopDateDisplay()));
        listModel.add(new MmcListItem(R.string.discount_activity_loop_time, this.mActivity, this.discount.getLoopTimeDisplay()));
        // The add, batch add and save rows appear only outside CHECK mode.
        if (this.operate != InfoOperate.CHECK) {
            listModel.add(new MmcListItem(R.string.discount_activity_rules_add, this.mActivity));
            listModel.add(new MmcListItem(R.string.discount_activity_rules_batch_add, this.mActivity));
        }
        if (!Fusion.isEmpty(this.rules)) {
            // Orders rules by grade id, then by service id, so rules for one grade sit together;
            // grade -1 rules come before grade 0 rules. The sort is in place, so saveData stores
            // this order.
            Collections.sort(this.rules, (o1, o2) -> {
                if (o1.getGradeId() == o2.getGradeId())
                    return o1.getServiceId() - o2.getServiceId();
                return o1.getGradeId() - o2.getGradeId();
            });
        }
        // Rule entities are list items themselves, so they go in as rows and come back through
        // onDataItemClicked.
        listModel.addAll(this.rules);
        if (this.operate != InfoOperate.CHECK)
            listModel.add(new MmcListItem(R.string.save, this.mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Read-only mode ignores every command row.
        if (this.operate == InfoOperate.CHECK)
            return;

        switch (item.cmdStrId) {
            case R.string.discount_activity_name:
                inputName(item);
                break;
            case R.string.discount_activity_desc:
                inputDesc(item);
                break;
            case R.string.discount_activity_show_in_wechat:
                switchShowInWechat(item);
                break;
            case R.string.discount_activity_loop_type:
                selectLoopType();
                break;
            case R.string.discount_activity_loop_date:
                setLoopDate();
                break;
            case R.string.discount_activity_loop_time:
                setTimePeriod();
                break;
            case R.string.discount_activity_rules_add:
                addRule();
                break;
            case R.string.discount_activity_rules_batch_add:
                batchAdd();
                break;
            case R.string.save:
                saveData();
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (this.operate == InfoOperate.CHECK)
            return;

        // Only rule rows open the rule editor; other data rows do nothing.
        if (item instanceof DiscountRuleEntity) {
            updateRule(((DiscountRuleEntity) item));
        }
    }

    private void inputName(CmdListItem item) {
        // The validator returns an error message to show, or null to accept; a name must be
        // non-empty and at most 30 characters.
        MmcInputDialog.openInput(this.mActivity,
                "请输入优惠活动名称",
                "",
                this.discount.getName(),
                InputType.TYPE_CLASS_TEXT,
                content -> {
                    if (Fusion.isEmpty(content))
                        return "内容不能为空！";
                    if (content.length() > 30)
                        return "活动名称字数不能超过30个字！";
                    return null;
                },
                text -> {
                    this.discount.setName(text);
                    item.cmdDes = text;
                    refreshModel();
                });
    }

    private void inputDesc(CmdListItem item) {
        MmcInputDialog.openInput(this.mActivity,
                "请输入优惠活动描述",
                "",
                this.discount.getDescription(),
                InputType.TYPE_CLASS_TEXT,
                MmcInputDialog.DefaultValidator,
                text -> {
                    this.discount.setDescription(text);
                    item.cmdDes = text;
                    refreshModel();
                });
    }

    private void switchShowInWechat(CmdListItem item) {
        // Toggles the flag at once, with no dialog, and puts the new display text on the clicked
        // row.
        this.discount.setShowInWechat(!this.discount.isShowInWechat());
        item.cmdDes = this.discount.getWechatShowDisplay();
        refreshModel();
    }

    private void selectLoopType() {
        List<PeriodLoopEnum> data = new ArrayList<>(Arrays.asList(PeriodLoopEnum.values()));
        // Offers all four loop types, labelled by the final argument. The list redraws and the
        // screen goes back even when the result is not a PeriodLoopEnum.
        DataSelector.enter(this.mActivity, data, rslt -> {
            if (rslt instanceof PeriodLoopEnum) {
                this.discount.setPeriodLoop(((PeriodLoopEnum) rslt));
            }
            refreshListView();
            mActivity.back();
        }, backup -> backup.display);
    }

    private void setDaysOfWeek() {
        // Closes the selector first, then reads the chosen items back as BeanListItem ids. An
        // empty choice stores an empty JSON array string; otherwise the ids go through
        // setDaysOfWeek. The starting selection comes from getDayOfWeekSelectedData.
        MultipleSelector.enter(this.mActivity, (rslt) -> {
            mActivity.back();
            List<BeanListItem> data = MMCUtil.parseListObject(rslt, BeanListItem.class);
            if (Fusion.isEmpty(data)) {
                this.discount.setWeekDays("[]");
            } else {
                List<Integer> idData = new ArrayList<>();
                for (BeanListItem item : data) {
                    idData.add(item.getId());
                }
                this.discount.setDaysOfWeek(idData);
            }
            refreshListView();
        }, this.discount.getDayOfWeekSelectedData(), "一周内享受优惠的日期选择窗口");
    }

    /**
     * Asks for a date as MMDD, prefilled from the current start or end month and day; 0301 means
     * March 1. Accepted text is stored as typed through setStartDate or setEndDate, and the
     * handler is then called with null.
     */
    private void setDaysOfYear(boolean began, RefreshRequestHandler handler) {
        MmcInputDialog.openInput(this.mActivity,
                "请输入" + (began ? "开始" : "结束") + "日期，输入格式为月日，如0301表示3月1日",
                "",
                String.format(Locale.CHINA, "%02d%02d", began ? this.discount.getBeganMonth() : this.discount.getEndedMonth(), began ? this.discount.getBeganDay() : this.discount.getEndedDay()),
                InputType.TYPE_CLASS_NUMBER,
                content -> {
                    if (content.length() != 4)
                        return "请输入正确的日期";
                    // Relies on the number input type to keep the four characters digits, since
                    // Integer.parseInt throws on anything else.
                    int month = Integer.parseInt(content.substring(0, 2));
                    if (month < 1 || month > 12) {
                        return "请输入正确的月份！";
                    }
                    int day = Integer.parseInt(content.substring(2));
                    // Days per month, indexed by month number with slot 0 unused, so mon[3] is
                    // March. February allows at most 28, so 0229 is rejected.
                    int[] mon = new int[]{0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
                    if (day >= 1 && day <= mon[month]) {
                        return null;
                    }

                    return "请输入正确的日期！";
                },
                (text) -> {
                    if (began) {
                        this.discount.setStartDate(text);
                    } else {
                        this.discount.setEndDate(text);
                    }
                    handler.onRefreshRequest(null);
                });
    }

    /**
     * Asks for a day of month from 1 to 31 and passes it to the handler as an Integer instead of
     * storing it, so the caller can compare start and end before anything is saved.
     */
    private void setDaysOfMonth(final boolean began, RefreshRequestHandler hand) {
        String tips = "请输入" + (began ? "开始" : "结束") + "日期，范围为1至31之间的值";
        int value = began ? this.discount.getBeganMDay() : this.discount.getEndedMDay();
        MmcInputDialog.openInput(this.mActivity,
                tips, "",
                String.valueOf(value),
                InputType.TYPE_CLASS_NUMBER,
                (content) -> {
                    if (TextUtils.isEmpty(content))
                        return "输入的内容不能为空！";
                    int day = Integer.parseInt(content);
                    if (day < 1 || day > 31) {
                        return "输入的值必须是1至31之间的值！";
                    }
                    return null;
                },
                (text) -> {
                    hand.onRefreshRequest(Integer.parseInt(text));
                });

    }

    /**
     * Opens the date input that matches the loop type: a weekday multi-select, a start and end day
     * of month, or a start and end MMDD date. Each end dialog opens from its start dialog's
     * callback, so the end is asked for only after the start is accepted.
     */
    private void setLoopDate() {
        switch (this.discount.getPeriodLoop()) {
            case WEEK:
                setDaysOfWeek();
                break;
            case MONTH_REVERSE:
            case MONTH:
                // Both month kinds collect positive days, and saveData later negates them for
                // MONTH_REVERSE. If the start exceeds the end, for example 20 then 5, a prompt is
                // shown and both days are asked for again, with the stored dates left unchanged.
                setDaysOfMonth(true, begin -> setDaysOfMonth(false, end -> {
                    int b = (int) begin;
                    int e = (int) end;
                    if (b > e) {
                        MMCUtil.syncForcePrompt("每月开始日期不能大于结束日期，请重新配置");
                        setLoopDate();
                    } else {
                        this.discount.setStartDate(String.valueOf(b));
                        this.discount.setEndDate(String.valueOf(e));
                        refreshListView();
                    }
                }));
                break;
            case YEAR:
                // Each year date is stored as soon as its dialog is accepted, and the list redraws
                // after the end date.
                setDaysOfYear(true, e -> setDaysOfYear(false, f -> refreshListView()));
                break;
        }
    }

    /**
     * Reads HHMM in 24-hour form and stores minutes since midnight, so 0830 becomes 510. An end at
     * or before the start moves into the next day by adding 1440, so 2200 to 0200 is stored as
     * 1320 and 1560.
     */
    private void setTimeInDay(boolean start, RefreshRequestHandler callback) {
        MmcInputDialog.openInput(this.mActivity,
                "请输入" + (start ? "开始" : "结束") + "时间，输入格式为24小时制度的时分，如0830表示早上8点30分",
                "",
                start ? this.discount.getStartTimeInput() : this.discount.getEndedTimeInput(),
                InputType.TYPE_CLASS_NUMBER, content -> {
                    if (content.length() != 4)
                        return "请输入正确的时间";
                    int hour = Integer.parseInt(content.substring(0, 2));
                    int minute = Integer.parseInt(content.substring(2));
                    if (hour < 0 || hour > 23) {
                        return "请输入正确的小时数";
                    }

                    if (minute < 0 || minute > 59) {
                        return "请输入正确的分钟数";
                    }
                    return null;
                },
                (text) -> {
                    int hour = Integer.parseInt(text.substring(0, 2));
                    int minute = Integer.parseInt(text.substring(2));
                    int time = hour * 60 + minute;
                    if (start) {
                        this.discount.setStartTime(time);
                        // A new start can reach past the stored end, so the end moves a day later.
                        // For example, a start of 0900 (540) with a stored end of 480 makes the
                        // end 1920.
                        if (this.discount.getEndTime() <= time) {
                            this.discount.setEndTime(this.discount.getEndTime() + 24 * 60);
                        }

                    } else {
                        // An end equal to the start also counts as overnight, which gives a full
                        // 24-hour window.
                        if (time <= this.discount.getStartTime())
                            time += 24 * 60;
                        this.discount.setEndTime(time);
                    }
                    callback.onRefreshRequest(null);
                });
    }

    private void setTimePeriod() {
        // The start time is asked for first; the end dialog opens from the start callback, and the
        // list redraws after the end is set.
        this.setTimeInDay(true, v -> this.setTimeInDay(false, v2 -> this.refreshListView()));
    }

    /**
     * Opens the rule editor with no rule and batch mode off. A single rule result is appended, and
     * the screen goes back whatever the result is.
     */
    private void addRule() {
        this.mActivity.enter(new TimePeriodRuleInfoFragment(mActivity, (rule) -> {
            if (rule instanceof DiscountRuleEntity) {
                this.rules.add((DiscountRuleEntity) rule);
            }
            this.mActivity.back();
            this.refreshListView();
        }, null, false));

    }

    private void batchAdd() {
        // In batch mode the editor returns a list, which MMCUtil.parseListObject turns into
        // DiscountRuleEntity items before they are appended; duplicates are found only at save
        // time.
        this.mActivity.enter(new TimePeriodRuleInfoFragment(mActivity, (rules) -> {
            if (rules instanceof List) {
                List<DiscountRuleEntity> data = MMCUtil.parseListObject(rules, DiscountRuleEntity.class);
                this.rules.addAll(data);
            }
            this.mActivity.back();
            this.refreshListView();
        }, null, true));
    }

    /**
     * On return the original rule is removed from the list, and the result is added in its place
     * only when it is a DiscountRuleEntity. Any other result therefore drops the rule.
     */
    private void updateRule(DiscountRuleEntity rule) {
        this.mActivity.enter(new TimePeriodRuleInfoFragment(mActivity, (update) -> {
            this.rules.remove(rule);
            if (update instanceof DiscountRuleEntity) {
                this.rules.add((DiscountRuleEntity) update);
            }
            this.mActivity.back();
            this.refreshListView();
        }, MMCUtil.copyObject(rule, DiscountRuleEntity.class), false));

    }

    /**
     * Stops at the first failing check and shows a prompt: missing name, missing description, a
     * weekly loop with no weekdays, or no rules.
     */
    private void saveData() {
        if (Fusion.isEmpty(this.discount.getName())) {
            MMCUtil.syncForcePrompt("请输入活动名称！");
            return;
        }

        if (Fusion.isEmpty(this.discount.getDescription())) {
            MMCUtil.syncForcePrompt("请输入活动描述！");
            return;
        }

        if (this.discount.isWeekLoop() && this.discount.getDaysOfWeek().isEmpty()) {
            MMCUtil.syncForcePrompt("请选择正确的活动日期！");
            return;
        }

        if (this.rules.isEmpty()) {
            MMCUtil.syncForcePrompt("请添加优惠规则");
            return;
        }

        // Maps each grade id to the service ids already seen for it. A second rule with the same
        // grade and service, such as two rules for grade 0 and service 12, is reported as a
        // conflict and nothing is saved.
        Map<Integer, Set<Integer>> items = new HashMap<>();
        for (DiscountRuleEntity rule : this.rules) {
            Set<Integer> grade = items.get(rule.getGradeId());
            if (grade != null) {
                if (grade.contains(rule.getServiceId())) {
                    MMCUtil.syncForcePrompt("规则【" + rule.getDescription() + "】冲突，请检查修改后再试！");
                    return;
                } else {
                    grade.add(rule.getServiceId());
                }
            } else {
                grade = new HashSet<>();
                grade.add(rule.getServiceId());
                items.put(rule.getGradeId(), grade);
            }
        }

        this.discount.setRuleDataList(this.rules);

        // MONTH_REVERSE is saved as MONTH with negated days, so days 1 to 3 counted from month end
        // become -1 to -3. This rewrites the activity in memory before the cache call.
        if (this.discount.getPeriodLoop() == PeriodLoopEnum.MONTH_REVERSE) {
            this.discount.setPeriodLoop(PeriodLoopEnum.MONTH);
            this.discount.setStartDate(String.valueOf(this.discount.getBeganMDay() * -1));
            this.discount.setEndDate(String.valueOf(this.discount.getEndedMDay() * -1));
        }

        // CHECK needs no case, because its screen has no save row.
        switch (this.operate) {
            case ADD:
                PreferenceCache.offerMemcache.create(this.mActivity, this.discount, this);
                break;
            case UPDATE:
                PreferenceCache.offerMemcache.update(this.mActivity, this.discount, this);
                break;
        }
    }

    @Override
    public void onUpdateOver(int code, String msg) {
        MMCUtil.syncForcePrompt(msg);
        if (code == 200)
            this.handler.onRefreshRequest(this.discount);
    }
}
