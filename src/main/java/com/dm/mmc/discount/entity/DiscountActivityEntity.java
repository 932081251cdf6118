/*
 * Models a discount activity: a name, an enabled flag, a loop type (week, year, month or reverse
 * month) with day or date bounds, a daily time window in minutes, and discount rules stored as a
 * JSON string. Display getters turn these fields into Chinese labels for lists and forms, and
 * toJSONString writes only the fields that the current loop type uses. The matching methods share
 * a cache built by generatorOfferData: a sorted rule list, plus a map from each offer start time
 * to its end for the days from two days ago through five days ahead. The cache is rebuilt when the
 * rule list is empty, when the map is null, or when the cache is at least 24 hours old.
 * clearCalculateData forces a rebuild on the next match.
 */
package com.dm.mmc.discount.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.support.Fusion;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.WorkOrderDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 打折活动实体
 */
public class DiscountActivityEntity extends BeanListItem {

    private String name;

    private boolean enable;

    private boolean showInWechat;

    /**
     * A null value is replaced with WEEK and stored by isWeekLoop and getLoopTypeDisplay, so
     * calling those getters can change this field.
     */
    private PeriodLoopEnum periodLoop;

    /**
     * JSON array of weekday numbers, with Monday as 1 and Sunday as 7 as in DayOfWeekEnum, e.g.
     * "[1,3,5]".
     */
    private String weekDays;

    /**
     * For YEAR this holds MMDD digits, e.g. "0315" for March 15. For month loops it holds a day
     * number, and under MONTH a negative sign marks a reverse range.
     */
    private String startDate;

    private String endDate;

    /**
     * Minutes after midnight, e.g. 570 for 09:30. endTime may exceed 1440 to show a next-day end,
     * and an endTime not greater than startTime is treated as crossing midnight.
     */
    private int startTime;

    private int endTime;

    /**
     * JSON array of DiscountRuleEntity. It is read by getRulesData and replaced by
     * setRuleDataList.
     */
    private String rules;

    @JSONField(deserialize = false, serialize = false)
    private Map<Long, Long> timePeriodMap;

    @JSONField(deserialize = false, serialize = false)
    private List<DiscountRuleEntity> ruleEntityList;

    @JSONField(deserialize = false, serialize = false)
    private long lastGeneratorTime;

    /**
     * Pads to two digits, e.g. 5 becomes "05".
     */
    private static String f02d(int num) {
        return String.format(Locale.CHINA, "%02d", num);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isShowInWechat() {
        return showInWechat;
    }

    public void setShowInWechat(boolean showInWechat) {
        this.showInWechat = showInWechat;
    }

    public PeriodLoopEnum getPeriodLoop() {
        return periodLoop;
    }

    public void setPeriodLoop(PeriodLoopEnum periodLoop) {
        this.periodLoop = periodLoop;
    }

    public String getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(String weekDays) {
        this.weekDays = weekDays;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    @JSONField(serialize = false)
    @Override
    public String getItem() {
        return name + (enable ? "，已启用" : "");
    }

    /**
     * 只序列化所需字段的json
     *
     * @return String
     */
    @Override
    @JSONField(serialize = false)
    public String toJSONString() {
        // Any property whose name is not in this set is dropped by the filter below, so this
        // method never writes enable or the cached fields.
        Set<String> filterSet = new HashSet<>();
        filterSet.add("name");
        filterSet.add("description");
        filterSet.add("showInWechat");

        filterSet.add("periodLoop");
        filterSet.add("startTime");
        filterSet.add("endTime");

        filterSet.add("rules");

        // Only the date fields that the loop type reads are sent. isWeekLoop also turns a null
        // loop into WEEK first.
        if (isWeekLoop()) {
            filterSet.add("weekDays");
        } else {
            filterSet.add("startDate");
            filterSet.add("endDate");
        }

        return JSON.toJSONString(this, (PropertyFilter) (object, name, value) -> filterSet.contains(name),
                new SerializerFeature[0]);
    }

    /**
     * 当前活动是否按周循环
     *
     * @return boolean
     */
    @JSONField(serialize = false)
    public boolean isWeekLoop() {
        if (periodLoop == null) {
            periodLoop = PeriodLoopEnum.WEEK;
        }
        return periodLoop == PeriodLoopEnum.WEEK;
    }

    @JSONField(serialize = false)
    public String getWechatShowDisplay() {
        return showInWechat ? "显示" : "不显示";
    }

    /**
     * 展示循环类型
     *
     * @return String
     */
    @JSONField(serialize = false)
    public String getLoopTypeDisplay() {
        if (periodLoop == null) {
            periodLoop = PeriodLoopEnum.WEEK;
        }

        String display = periodLoop.display;
        // Only MONTH gets the "（倒数）" suffix here; MONTH_REVERSE shows its own display text
        // unchanged.
        if (periodLoop == PeriodLoopEnum.MONTH && isReverseMonthRange()) {
            display += "（倒数）";
        }
        return display;
    }

    /**
     * 展示时间周期
     *
     * @return String
     */
    @JSONField(serialize = false)
    public String getLoopDateDisplay() {
        StringBuilder builder = new StringBuilder();
        if (periodLoop == PeriodLoopEnum.WEEK) {
            // Example: weekDays "[1,2]" gives "每周一、周二参与活动". If no valid day remains, the method
            // returns "未设置" without the suffix.
            String dayOfWeekString = DayOfWeekEnum.parserDisplay(JSON.parseArray(weekDays, Integer.class));
            if (Fusion.isEmpty(dayOfWeekString)) {
                return "未设置";
            } else {
                builder.append("每");
                builder.append(dayOfWeekString);
            }
        } else if (periodLoop == PeriodLoopEnum.YEAR) {
            builder.append(f02d(getBeganMonth()));
            builder.append("月");
            builder.append(f02d(getBeganDay()));
            builder.append("日");

            // Example: "0301" to "0315" gives "03月01日至03月15日参与活动". When the two dates are equal,
            // only the start date is shown.
            if (!TextUtils.isEmpty(startDate) && !startDate.equals(endDate)) {
                builder.append("至");
                builder.append(f02d(getEndedMonth()));
                builder.append("月");
                builder.append(f02d(getEndedDay()));
                builder.append("日");
            }
        } else {
            // Every other loop, including a null loop and MONTH_REVERSE, is shown as a month
            // range. Example: startDate "-1" and endDate "-3" under MONTH give "每月（倒数）第1至第3天参与活动",
            // because the day getters use absolute values.
            builder.append("每月");
            if (isReverseMonthRange()) {
                builder.append("（倒数）");
            }
            builder.append("第");
            builder.append(getBeganMDay());
            builder.append("至第");
            builder.append(getEndedMDay());
            builder.append("天");
        }

        builder.append("参与活动");

        return builder.toString();
    }

    /**
     * 周期循环选择星期几
     *
     * @return List<BeanListItem>
     */
    @JSONField(serialize = false)
    public List<BeanListItem> getDayOfWeekSelectedData() {
        return DayOfWeekEnum.allBeansWithSelected(getDaysOfWeek());
    }

    /**
     * 时间为24小时制，结束时间超过24小时按次日显示
     *
     * @return String
     */
    @JSONField(serialize = false)
    public String getLoopTimeDisplay() {
        StringBuilder builder = new StringBuilder();
        builder.append(f02d(startTime / 60));
        builder.append(":");
        builder.append(f02d(startTime % 60));
        builder.append(" 至 ");

        // Example: startTime 1320 and endTime 1530 give "22:00 至 次日01:30". An endTime of exactly
        // 1440 is not greater than 1440, so it shows "00:00" with no next-day mark.
        if (endTime > 24 * 60) {
            builder.append("次日");
        }
        builder.append(f02d((endTime / 60) % 24));
        builder.append(":");
        builder.append(f02d(endTime % 60));

        return builder.toString();
    }

    /**
     * 获取起始时间的月份部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getBeganMonth() {
        // 月份格式 01 ~ 12
        if (!TextUtils.isEmpty(startDate) && startDate.length() >= 2) {
            // Example: "0315" gives 3. A string shorter than two characters gives 1.
            return Integer.parseInt(startDate.substring(0, 2));
        }
        return 1;
    }

    /**
     * 获取起始时间的天日部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getBeganDay() {
        // 日期格式 01 ~ 31
        if (!TextUtils.isEmpty(startDate) && startDate.length() >= 4) {
            // Takes everything after the two month digits, so "0315" gives 15.
            return Integer.parseInt(startDate.substring(2));
        }
        return 1;
    }

    /**
     * 获取结束时间的月份部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getEndedMonth() {
        // 月份格式 01 ~ 12
        if (!TextUtils.isEmpty(endDate) && endDate.length() >= 2) {
            return Integer.parseInt(endDate.substring(0, 2));
        }
        return 1;
    }

    /**
     * 获取结束时间的天日部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getEndedDay() {
        // 日期格式 01 ~ 31
        if (!TextUtils.isEmpty(endDate) && endDate.length() >= 4) {
            return Integer.parseInt(endDate.substring(2));
        }
        return 1;
    }

    /**
     * 获取起始天部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getBeganMDay() {
        if (TextUtils.isEmpty(startDate)) {
            return 1;
        }
        // The absolute value turns a reverse bound such as "-3" into 3, and the result is clamped
        // to 1..31, so "45" gives 31 and "0" gives 1.
        return Math.max(1, Math.min(Math.abs(Integer.parseInt(startDate)), 31));
    }

    /**
     * 获取结束天部分
     *
     * @return int
     */
    @JSONField(serialize = false)
    public int getEndedMDay() {
        if (TextUtils.isEmpty(endDate)) {
            return 1;
        }
        return Math.max(1, Math.min(Math.abs(Integer.parseInt(endDate)), 31));
    }

    /**
     * 当前活动是否倒数月份日期
     *
     * @return boolean
     */
    @JSONField(serialize = false)
    public boolean isReverseMonthRange() {
        // MONTH_REVERSE is always a reverse range. MONTH is a reverse range only when either bound
        // is negative, and any other loop type never is.
        if (periodLoop == PeriodLoopEnum.MONTH_REVERSE) {
            return true;
        }
        if (periodLoop != PeriodLoopEnum.MONTH) {
            return false;
        }
        if (Fusion.isEmpty(startDate) || Fusion.isEmpty(endDate)) {
            return false;
        }

        return Integer.parseInt(startDate) < 0 || Integer.parseInt(endDate) < 0;
    }

    @JSONField(serialize = false)
    public String getStartTimeInput() {
        // Form input in HHMM form, e.g. 570 gives "0930".
        return String.format(Locale.CHINA, "%02d%02d", startTime / 60, startTime % 60);
    }

    @JSONField(serialize = false)
    public String getEndedTimeInput() {
        // The hour wraps modulo 24, so a next-day end of 1530 gives "0130".
        return String.format(Locale.CHINA, "%02d%02d", (endTime / 60) % 24, endTime % 60);
    }

    @JSONField(deserialize = false)
    public void setDaysOfWeek(List<Integer> daysOfWeek) {
        weekDays = JSON.toJSONString(daysOfWeek);
    }

    /**
     * 解析字符串星期几
     *
     * @return Set
     */
    @JSONField(serialize = false)
    public Set<Integer> getDaysOfWeek() {
        // The set removes duplicates, and missing or empty data gives an empty set.
        List<Integer> parseArray = JSON.parseArray(weekDays, Integer.class);
        if (Fusion.isEmpty(parseArray)) {
            return new HashSet<>();
        }
        return new HashSet<>(parseArray);
    }

    @JSONField(serialize = false)
    public List<DiscountRuleEntity> getRulesData() {
        return JSON.parseArray(rules, DiscountRuleEntity.class);
    }

    @JSONField(deserialize = false)
    public void setRuleDataList(List<DiscountRuleEntity> list) {
        // This does not refresh the cached rule list. The cache is rebuilt only when it is empty,
        // when it is 24 hours old, or after clearCalculateData.
        rules = JSON.toJSONString(list, DiscountRuleEntity.fieldFilter, new SerializerFeature[0]);
    }

    /**
     * 判断该活动在当前是否生效
     *
     * @return boolean
     */
    @JSONField(deserialize = false)
    public boolean isValidInNowDay() {
        if (!enable) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // 凌晨3点前按前一天计算
        if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        switch (periodLoop) {
            case WEEK:
                // Calendar counts Sunday as 1 through Saturday as 7. Subtracting one and mapping 0
                // to 7 gives Monday 1 through Sunday 7, as in DayOfWeekEnum.
                int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (week == 0) {
                    week = 7;
                }
                return getDaysOfWeek().contains(week);
            case YEAR:
                int beganMonth = getBeganMonth() * 31 + getBeganDay();
                int endedMonth = getEndedMonth() * 31 + getEndedDay();
                // 月份 * 31 + 日，使任意月日得到唯一且可比较大小的值
                int nowMonth = (calendar.get(Calendar.MONTH) + 1) * 31 + calendar.get(Calendar.DAY_OF_MONTH);
                // When the begin key is after the end key, the range wraps the new year. Example:
                // "1201" gives 373 and "0228" gives 90, so January 10 (key 41) matches through
                // nowMonth <= endedMonth.
                if (beganMonth <= endedMonth) {
                    return beganMonth <= nowMonth && nowMonth <= endedMonth;
                } else {
                    return nowMonth <= endedMonth || beganMonth <= nowMonth;
                }
            case MONTH:
            case MONTH_REVERSE:
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
                if (isReverseMonthRange()) {
                    // Reverse bounds count back from the month length. Example: in a 30-day month,
                    // bounds 1 and 3 match days 27 to 29. This check looks only at the day and
                    // ignores startTime and endTime.
                    int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    return monthDays - getEndedMDay() <= nowDay && nowDay <= monthDays - getBeganMDay();
                }
                return getBeganMDay() <= nowDay && nowDay <= getEndedMDay();
        }
        return false;
    }

    /**
     * 根据服务及会员等级寻找打折规则，不做时间段的验证
     */
    public DiscountRuleEntity findDiscountRule(int serviceId, int gradeId, boolean vip) {
        // Rules are sorted by descending gradeId, then serviceId. A specific grade's rule is
        // therefore tried before 0 and -1, and a specific service's rule before serviceId 0.
        generatorOfferData();
        if (Fusion.isEmpty(ruleEntityList)) {
            return null;
        }
        for (DiscountRuleEntity ruleEntity : ruleEntityList) {
            // A rule applies when its grade equals gradeId, or its grade is 0 and the customer is
            // vip, or its grade is -1; its service must also equal serviceId or be 0. Example:
            // with rules (grade 5, service 0) and (grade 0, service 12), a vip with grade 5
            // ordering service 12 gets the grade 5 rule, because that rule sorts first.
            if ((ruleEntity.getGradeId() == gradeId || (ruleEntity.getGradeId() == 0 && vip) || ruleEntity.getGradeId() == -1)
                    && (ruleEntity.getServiceId() == serviceId || ruleEntity.getServiceId() == 0)) {
                return ruleEntity;
            }
        }
        return null;
    }

    /**
     * 参考 {@link #matched(long, long)}，判断当前时间是否处于优惠时间段
     *
     * @return boolean
     */
    public boolean nowInOfferTime() {
        long nowTimeMillis = System.currentTimeMillis();
        // The range has zero length at the current time, so this is true when now falls inside any
        // cached window, ends included.
        return matched(nowTimeMillis, nowTimeMillis);
    }

    /**
     * 判断时间范围是否与优惠时间段有交叉
     *
     * @param begin 开始时间点
     * @param ended 结束时间点
     * @return boolean
     */
    public boolean matched(long begin, long ended) {
        // After this call timePeriodMap is never null, because the rebuild creates the map before
        // any early return.
        generatorOfferData();
        if (timePeriodMap.isEmpty()) {
            return false;
        }
        for (Long aLong : timePeriodMap.keySet()) {
            Long value = timePeriodMap.get(aLong);
            if (value == null) {
                continue;
            }
            // 交叉范围
            if (begin <= value && ended >= aLong) {
                return true;
            }
        }
        return false;
    }

    /**
     * 传入工单信息进行时间范围判断
     *
     * @param workOrders 传入半成品及完成工单
     * @param gradeId    会员等级标识
     * @param vip        是否会员
     * @return boolean
     */
    public boolean matched(List<WorkOrderDetail> workOrders, int gradeId, boolean vip) {
        if (Fusion.isEmpty(workOrders)) {
            return false;
        }
        // 范围收集
        long begin = Long.MAX_VALUE;
        // Zero means no finish date has been seen yet.
        long ended = 0;

        long duration = 0;
        boolean allHalf = true;
        boolean notMatchedRule = true;
        for (WorkOrderDetail workOrder : workOrders) {
            // An order without a service adds no dates, no duration and no rule match, and does
            // not affect allHalf.
            if (workOrder.getService() == null) {
                continue;
            }
            if (workOrder.getCdate() != null) {
                long cdate = workOrder.getCdate().getTime();
                if (cdate < begin) {
                    begin = cdate;
                }
            }
            if (workOrder.getFdate() != null) {
                long fdate = workOrder.getFdate().getTime();
                if (fdate > ended) {
                    ended = fdate;
                }
            }
            // 累加作业时长，全部是半成品时以当前时间前后该时长作为范围
            duration += (workOrder.getDuration() * 60L * 1000L);
            // 检查是否全部是半成品
            allHalf &= (workOrder.getId() == 0);
            // Rule lookups stop once any order's service has a matching rule.
            if (notMatchedRule && findDiscountRule(workOrder.getService().getId(), gradeId, vip) != null) {
                notMatchedRule = false;
            }
        }
        // 全部不匹配规则，自然不处于生效时间内
        if (notMatchedRule) {
            // This also returns false when every order was skipped for having no service.
            return false;
        }
        if (allHalf) {
            // Example: when all orders have id 0 and two 30-minute orders are present, the range
            // is now minus 60 minutes to now plus 60 minutes. The 30-minute extension below widens
            // the check to 90 minutes on each side.
            begin = System.currentTimeMillis() - duration;
            ended = System.currentTimeMillis() + duration;
        } else if (ended == 0) {
            // With no finish dates, the range collapses to the earliest creation time.
            ended = begin;
        }
        if (ended < begin) {
            return false;
        }
        // 全部是半成品时，范围前后各扩展半小时
        long extendedTime = allHalf ? 30 * 60 * 1000 : 0;
        return matched(begin - extendedTime, ended + extendedTime);
    }

    public void clearCalculateData() {
        // A zero timestamp makes the next generatorOfferData rebuild, even if the lists were still
        // filled.
        lastGeneratorTime = 0L;
        if (timePeriodMap != null && !timePeriodMap.isEmpty()) {
            timePeriodMap.clear();
        }
        if (ruleEntityList != null && !ruleEntityList.isEmpty()) {
            ruleEntityList.clear();
        }
    }

    /**
     * 生成打折规则及时间段数据
     */
    private void generatorOfferData() {
        long nowTimeMillis = System.currentTimeMillis();
        // 数据已生成并且离上次生成时间24小时内有效
        if (Fusion.isEmpty(ruleEntityList) || timePeriodMap == null || nowTimeMillis - lastGeneratorTime >= 24 * 60 * 60 * 1000L) {
            lastGeneratorTime = nowTimeMillis;
            if (ruleEntityList == null) {
                ruleEntityList = new ArrayList<>();
            }
            ruleEntityList.clear();
            List<DiscountRuleEntity> rulesData = getRulesData();
            if (rulesData != null) {
                ruleEntityList.addAll(rulesData);
            }
            // Example: grades 5, 0 and -1 sort in that order, so specific grades are tried before
            // the vip rule (0) and the any-customer rule (-1).
            Collections.sort(ruleEntityList, (o1, o2) -> {
                if (o1.getGradeId() == o2.getGradeId()) {
                    return o2.getServiceId() - o1.getServiceId();
                }
                return o2.getGradeId() - o1.getGradeId();
            });

            int beganH = startTime / 60;
            int beganM = startTime % 60;
            // 结束时间不晚于开始时间时按跨天处理
            long offsetTime = (endTime - startTime) * 60L * 1000L;
            if (offsetTime <= 0) {
                offsetTime += 24 * 60 * 60 * 1000L;
            }

            Calendar calendar = Calendar.getInstance();
            // The month and its length are taken before the date shifts below, so month loops keep
            // only days in today's month.
            int nowMonth = calendar.get(Calendar.MONTH);
            // getActualMaximum is the length of the current month.
            int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Each candidate day's window starts at startTime on that day, with seconds and
            // milliseconds cleared.
            calendar.set(Calendar.HOUR_OF_DAY, beganH);
            calendar.set(Calendar.MINUTE, beganM);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // 日期先往前推3天，以覆盖当前日期前后数天
            calendar.add(Calendar.DAY_OF_YEAR, -3);

            if (timePeriodMap == null) {
                timePeriodMap = new HashMap<>();
            }
            timePeriodMap.clear();

            if (periodLoop == PeriodLoopEnum.WEEK) {
                Set<Integer> daysOfWeekSet = getDaysOfWeek();
                if (daysOfWeekSet.isEmpty()) {
                    // With no weekdays set, the map stays empty and every time match returns false
                    // until the next rebuild.
                    return;
                }
                // 逐日检查8天
                for (int i = 0; i <= 7; i++) {
                    // The first add moves from three days back to two days back, so the eight
                    // passes cover today minus 2 through today plus 5.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                    int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (week == 0) {
                        week = 7;
                    }
                    if (daysOfWeekSet.contains(week)) {
                        long beganTime = calendar.getTimeInMillis();
                        timePeriodMap.put(beganTime, beganTime + offsetTime);
                    }
                }
            } else if (periodLoop == PeriodLoopEnum.YEAR) {
                int beganMonth = getBeganMonth() * 31 + getBeganDay();
                int endedMonth = getEndedMonth() * 31 + getEndedDay();
                // 逐日检查8天
                for (int i = 0; i <= 7; i++) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                    // Uses the same month * 31 + day key as isValidInNowDay, so both checks agree
                    // on a date's position in the year.
                    int nowMonth31M = (calendar.get(Calendar.MONTH) + 1) * 31 + calendar.get(Calendar.DAY_OF_MONTH);
                    if (beganMonth <= endedMonth) {
                        // 常规范围区间
                        if (nowMonth31M >= beganMonth && nowMonth31M <= endedMonth) {
                            long beganTime = calendar.getTimeInMillis();
                            timePeriodMap.put(beganTime, beganTime + offsetTime);
                        }
                    } else {
                        // 跨年区间：处于结束日与开始日之间的不在范围内
                        if (nowMonth31M > endedMonth && nowMonth31M < beganMonth) {
                            continue;
                        }
                        long beganTime = calendar.getTimeInMillis();
                        timePeriodMap.put(beganTime, beganTime + offsetTime);
                    }
                }
            } else {
                int beganDay = getBeganMDay();
                int endedDay = getEndedMDay();
                if (isReverseMonthRange()) {
                    // Mirrors against the maximum: in a 31-day month begin 1 and end 3 become days 28 to 30.
                    int cB = maximum - endedDay;
                    int cE = maximum - beganDay;
                    beganDay = cB;
                    endedDay = cE;
                }
                // 逐日检查8天
                for (int i = 0; i <= 7; i++) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // 只处理当前月份的日期
                    if (calendar.get(Calendar.MONTH) == nowMonth) {
                        int nowMonthDay = calendar.get(Calendar.DAY_OF_MONTH);
                        if (nowMonthDay >= beganDay && nowMonthDay <= endedDay) {
                            long beganTime = calendar.getTimeInMillis();
                            timePeriodMap.put(beganTime, beganTime + offsetTime);
                        }
                    }
                }

            }
        }
    }

    /**
     * 星期几，{@link #index} 为 1 ~ 7 的序号
     */
    public enum DayOfWeekEnum {
        /**
         * The index values match the numbers stored in weekDays.
         */
        MONDAY(1, "周一"),
        TUESDAY(2, "周二"),
        WEDNESDAY(3, "周三"),
        THURSDAY(4, "周四"),
        FRIDAY(5, "周五"),
        SATURDAY(6, "周六"),
        SUNDAY(7, "周日"),
        ;

        private final int index;
        private final String display;

        DayOfWeekEnum(int index, String display) {
            this.index = index;
            this.display = display;
        }

        public static DayOfWeekEnum find(int day) {
            for (DayOfWeekEnum item : DayOfWeekEnum.values()) {
                if (item.index == day) {
                    return item;
                }
            }
            // Unknown numbers fall back to MONDAY, e.g. find(9) gives MONDAY.
            return MONDAY;
        }

        /**
         * 整理星期显示
         * 周一、周二、周三
         * 每日
         *
         * @param daysOfWeek List 星期序列
         * @return String
         */
        public static String parserDisplay(List<Integer> daysOfWeek) {
            if (Fusion.isEmpty(daysOfWeek)) {
                return "";
            }
            // 升序排序
            Collections.sort(daysOfWeek, (o1, o2) -> o1 - o2);
            Set<Integer> daySet = new HashSet<>();
            // 过滤不合法的值
            for (Integer day : daysOfWeek) {
                if (day >= 1 && day <= 7) {
                    daySet.add(day);
                }
            }
            if (daySet.isEmpty()) {
                return "";
            }

            // Seven distinct valid days are shown as "每日" instead of being listed.
            if (daySet.size() == 7) {
                return "每日";
            }

            List<String> temp = new ArrayList<>();
            for (Integer day : daysOfWeek) {
                // remove succeeds only on a value's first valid occurrence, so duplicates and
                // out-of-range values are skipped. Example: [3,1,3,9] gives "周一、周三".
                if (daySet.remove(day)) {
                    temp.add(DayOfWeekEnum.find(day).display);
                }
            }
            return String.join("、", temp);
        }


        /**
         * 数据化全部星期几
         *
         * @return List<BeanListItem>
         */
        public static List<BeanListItem> allBeans() {
            List<BeanListItem> temp = new ArrayList<>();
            for (DayOfWeekEnum item : DayOfWeekEnum.values()) {
                temp.add(new BeanListItem(item.index, item.display));
            }
            return temp;
        }

        /**
         * @param dayOfWeeks 与星期几序号进行判断选中已设置的星期
         * @return List<BeanListItem>
         */
        public static List<BeanListItem> allBeansWithSelected(Set<Integer> dayOfWeeks) {
            if (Fusion.isEmpty(dayOfWeeks)) {
                // With a null or empty selection, every day is returned unselected.
                return allBeans();
            }
            List<BeanListItem> temp = new ArrayList<>();
            for (DayOfWeekEnum item : DayOfWeekEnum.values()) {
                BeanListItem itemBean = new BeanListItem(item.index, item.display);
                // Days whose index is in the given set are marked selected, and the list always
                // holds all seven days in Monday-to-Sunday order.
                if (dayOfWeeks.contains(itemBean.getId())) {
                    itemBean.setSelected(true);
                }
                temp.add(itemBean);
            }
            return temp;
        }

    }

}
