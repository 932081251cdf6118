/*
 * Converts between Gregorian dates and Chinese lunisolar dates for Gregorian years 1900 to 2050,
 * and each object holds both forms of one day. The data table has one packed int per lunar year,
 * indexed from 1899, and every lookup method decodes its bits. Converting from Gregorian starts at
 * lunar new year and steps by the day difference. Converting from lunar starts at new year's
 * Gregorian date and adds the day offset within the year. The add methods change one side, then a
 * sync method recomputes the other side and clamps to the 1900-01-01 or 2050-12-31 limits. The
 * limit objects are built during static initialisation through getInstanceFromGreg, so they must
 * stay declared after the data table.
 */
package com.dm.calendar.datatype;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历对象。用于辅助公历日期进行相关操作
 */
public final class LunisolarCalendar implements Cloneable, Comparable<LunisolarCalendar> {

    /**
     * 默认公历起始年份
     */
    public static final short CALENDAR_START_YEAR = 1900;
    /**
     * 默认公历结束年份
     */
    public static final short CALENDAR_END_YEAR = 2050;
    /**
     * 农历数据的起始年份
     */
    private static final short LUNAR_CALENDAR_START_YEAR = CALENDAR_START_YEAR - 1;

    /**
     * 表示没有闰月
     */
    public static final byte NO_LEAP_MONTH = 0b1100;

    /**
     * 当前公历日期
     */
    private Calendar mGreDate;
    /**
     * 当前日期对应的农历日期
     */
    private int mLunarYear;
    /**
     * Lunar month is 0-based (0 to 11). A leap month carries the number of the regular month it
     * follows, with isLeapMonth set.
     */
    private int mLunarMonth;
    private int mLunarDay;
    private boolean isLeapMonth;

    /**
     * 农历数据, 1899-2050
     * 每年的数据为4字节，从高位开始：
     * bit31--->bit28 ----> 农历新年对应的公历月
     * bit27--->bit23 ----> 农历新年对应的公历日
     * bit22          ----> 闰月天数  1:30天  0:29天
     * bit21--->bit18 ----> 闰月 12:无闰月 00-11:该年为闰年,值为闰月
     * bit17--->bit6  ----> 12个普通月的天数  1:30天  0:29天
     * bit5 --->bit0  ----> 农历该年总天数减去350
     */
    private final static int[] LUNAR_CALENDAR_DATA = new int[]{
            355644741, 262075554, 431084676, 338929989, 244501153, 405902020,
            305309381, 214870434, 380721796, 288544325, 185002658, 355587204, 253192546, 422758724, 322081476,
            223498978, 389196613, 305224324, 193293666, 364079685, 282829986, 439575684, 338905412, 236145506,
            405968260, 313568644, 206484835, 380744964, 288598597, 193450658, 355705988, 253077921, 414272196,
            322082245, 223499682, 389207685, 305247492, 206166114, 363975236, 265995490, 431137988, 338774724,
            232081122, 397585221, 313612932, 214919523, 380823812, 288543300, 185029346, 355640644, 245017442,
            414272900, 322087749, 231912098, 389115012, 296970565, 206284962, 372462212, 261973345, 422749637,
            338777476, 236281186, 397587781, 313635972, 210621794, 380873029, 288461443, 176788450, 347252421,
            253408930, 414276228, 322099781, 227732642, 397595780, 296929604, 193907426, 364024516, 262056674,
            422619972, 330390341, 240478818, 406022725, 313746564, 210740578, 380848452, 287806306, 439522692,
            347123076, 244628834, 414299461, 322153029, 227792034, 397649028, 305351044, 193547169, 355636677,
            262059426, 431019652, 330413381, 236116578, 405918276, 313631940, 202286818, 372329156, 280139461,
            184986530, 347167364, 245069155, 422766852, 330486340, 219370722, 389195076, 296831812, 193812322,
            355642693, 262335138, 431060100, 338913605, 240624290, 406016644, 313730372, 210675618, 372331908,
            280145221, 184989346, 355579012, 244701538, 414304580, 322015940, 219256290, 380840645, 296834692,
            193551266, 364042821, 262919330, 431150212, 338872644, 240599778, 397578948, 305212100, 202419938,
            372337477, 280156805, 185035426, 355689604, 253471074, 414402884, 322082116, 223515490, 389098884,
            288451909, 197768354,
    };

    /**
     * 农历日期下限，对应公历1900-1-1
     */
    private static final LunisolarCalendar CALENDAR_LOWER_LIMIT = LunisolarCalendar.getInstanceFromGreg(CALENDAR_START_YEAR, 0, 1);
    /**
     * 农历日期上限，对应公历2050-12-31
     */
    private static final LunisolarCalendar CALENDAR_UPPER_LIMIT = LunisolarCalendar.getInstanceFromGreg(CALENDAR_END_YEAR, 11, 31);
    /**
     * 农历年共有354 至 384天
     */
    private static final short DAYS_OF_LUNAR_YEAR_BASE = 350;

    /**
     * 返回当前日期对应的农历对象
     *
     * @return 返回当前日期对应的农历对象
     */
    public static LunisolarCalendar getCurrentTime() {
        // Returns null if the current year lies outside 1900 to 2050.
        return getInstanceFromGreg(Calendar.getInstance());
    }

    /**
     * 构造一个对应gregYear gregMonth gregDay 日期的农历对象
     *
     * @param gregYear    公历年
     * @param gregMonth   公历月
     * @param gregDay     公历日
     * @return 对应{@code gregYear} {@code gregMonth} {@code gregDay} 公历日期的农历对象
     * @throws IllegalArgumentException {@code gregMonth}  >=0 && <=11  {@code gregDay} > 0 && <= (对应月的最大日期)
     */
    public static LunisolarCalendar getInstanceFromGreg(int gregYear, int gregMonth,
                                                        int gregDay) throws IllegalArgumentException {
        // Only the month and day are checked here. A year outside the table makes the Calendar
        // overload return null rather than throw.
        if (!isValidGregDate(gregYear, gregMonth, gregDay)) {
            throw new IllegalArgumentException("Invalid Gregorian Date");
        }
        return getInstanceFromGreg(new GregorianCalendar(gregYear, gregMonth, gregDay));
    }

    /**
     * 将公历日期转换为农历
     *
     * @param gregDate 公历日期
     * @return 对应{@code gregDate}的农历对象
     */
    public static LunisolarCalendar getInstanceFromGreg(Calendar gregDate) {
        int gYear = gregDate.get(Calendar.YEAR);
        if (gYear < CALENDAR_START_YEAR || gYear > CALENDAR_END_YEAR) {
            // Years outside 1900 to 2050 give null, not an exception, so callers must check for
            // it.
            return null;
        }
        // The Calendar is cloned because later add calls mutate mGreDate in place and must not
        // change the caller's object. The lunar side starts at day 1 of month 0 of the
        // same-numbered year, which is lunar new year.
        LunisolarCalendar calendar = new LunisolarCalendar((Calendar) gregDate.clone(), gYear, 0, false, 1);
        // Bits 31 to 28 give the 0-based Gregorian month of lunar new year and bits 27 to 23 give
        // its day. Shift binds tighter than &, so the mask applies to the shifted value.
        int ymdData = LUNAR_CALENDAR_DATA[gYear - LUNAR_CALENDAR_START_YEAR];
        Calendar lunarNewYearDay = new GregorianCalendar(gYear, ymdData >>> 28,
                ymdData >> 23 & 31);
        // The difference is gregDate minus new year. A date before lunar new year gives a negative
        // count, and addLunarDays then walks back into the previous lunar year. This is why the
        // table starts at 1899.
        calendar.addLunarDays(gregDateSubtractionInDay(lunarNewYearDay, gregDate));
        return calendar;
    }

    /**
     * 判断给定的公历日期是否合法
     *
     * @param gregYear  公历年
     * @param gregMonth 公历月
     * @param gregDay   公历日
     * @return 合法返回true, 否则返回false
     */
    private static boolean isValidGregDate(int gregYear, int gregMonth, int gregDay) {
        // Short-circuit order matters: the month is range-checked before getDayCountOfGregMonth
        // uses it as an array index.
        return gregMonth >= Calendar.JANUARY && gregMonth <= Calendar.DECEMBER &&
                gregDay > 0 && gregDay <= getDayCountOfGregMonth(gregYear, gregMonth);
    }

    /**
     * 日期差值.用 {@code originDate} 减去 {@code subtractedDate}
     *
     * @param subtractedDate 减数
     * @param originDate     被减数
     * @return 相差的天数
     */
    private static int gregDateSubtractionInDay(Calendar subtractedDate, Calendar originDate) {
        // Only year, month and day are copied into UTC calendars, so daylight-saving and local
        // offsets cannot shift the difference.
        Calendar b = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        b.set(subtractedDate.get(Calendar.YEAR), subtractedDate.get(Calendar.MONTH), subtractedDate.get(Calendar
                .DAY_OF_MONTH));
        Calendar a = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        a.set(originDate.get(Calendar.YEAR), originDate.get(Calendar.MONTH), originDate.get(Calendar.DAY_OF_MONTH));
        long l = a.getTimeInMillis() - b.getTimeInMillis();
        // Both calendars keep the creation-time time-of-day, which can differ by a few
        // milliseconds. Adding 2 hours toward the sign before the truncating division absorbs
        // that. For example, -86,399,990 ms becomes -93,599,990, which divides to -1 day.
        return (int) ((l + (l >= 0 ? 2 * 60 * 60 * 1000 : -2 * 60 * 60 * 1000)) / (1000 * 60 * 60 * 24));
    }


    /**
     * 返回两个日期的精确天数差值
     *
     * @param subtrahendCalendar 减数
     * @return 天数差值.{@code this} - {@code subtrahendCalendar}
     */
    public int subtractInDay(LunisolarCalendar subtrahendCalendar) {
        // A null argument yields -Integer.MAX_VALUE instead of throwing.
        return subtrahendCalendar == null ? -Integer.MAX_VALUE : gregDateSubtractionInDay(subtrahendCalendar.mGreDate,
                mGreDate);
    }

    /**
     * 给定一个合法的农历日期，返回一个对应的农历对象
     *
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     * @return 对应的农历对象
     * @throws IllegalArgumentException 当{@code lunarMonth} {@code isLeapMonth} {@code lunarDay}
     *                                  不成正常比例时将抛出异常
     */
    public static LunisolarCalendar getInstanceFromLunar(int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay)
            throws IllegalArgumentException {
        // Lunar years 1899 to 2050 are accepted here, but the Gregorian result is range-checked
        // again below.
        if (lunarYear < LUNAR_CALENDAR_START_YEAR || lunarYear > CALENDAR_END_YEAR) {
            return null;
        }

        if (!isValidLunarDate(lunarYear, lunarMonth, isLeapMonth, lunarDay)) {
            throw new IllegalArgumentException("Invalid Lunar Date");
        }
        int ymdData = LUNAR_CALENDAR_DATA[lunarYear - LUNAR_CALENDAR_START_YEAR];
        // The object starts at the Gregorian date of this lunar year's new year, which always
        // falls in the Gregorian year with the same number.
        LunisolarCalendar lunisolarCalendar = new LunisolarCalendar(lunarYear, ymdData >>> 28, ymdData >> 23 &
                31, lunarYear, lunarMonth, isLeapMonth, lunarDay);
        // The offset is 1-based, so the first day of month 0 adds 0 days. Only the Gregorian side
        // moves, because the lunar fields already hold the target.
        lunisolarCalendar.addGregorianDays(getLunarDayOffset(lunarYear, lunarMonth, isLeapMonth, lunarDay) - 1);

        int gYear = lunisolarCalendar.getGregYear();
        // Early lunar-1899 dates fall in Gregorian 1899, and late lunar-2050 dates can fall in
        // 2051. Both give null.
        if (gYear < CALENDAR_START_YEAR || gYear > CALENDAR_END_YEAR) {
            return null;
        }
        return lunisolarCalendar;
    }

    /**
     * 判断给定给的农历日期是否合法
     *
     * @param lunarYear   农历年
     * @param lunarMonth  农历月
     * @param isLeapMonth 是否是闰月
     * @param lunarDay    农历日
     * @return 合法返回true, 否则返回false
     */
    private static boolean isValidLunarDate(int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay) {
        // NO_LEAP_MONTH is 12 and the month is at most 11, so in a year without a leap month any
        // leap flag is rejected. The year must already be in range, because
        // getDayCountOfLunarMonth indexes the table unchecked.
        return (lunarMonth >= 0 && lunarMonth <= 11 &&
                (!isLeapMonth || getLeapMonthOf(lunarYear) == lunarMonth) &&
                lunarDay >= 1 && lunarDay <= getDayCountOfLunarMonth(lunarYear, lunarMonth, isLeapMonth));
    }

    /**
     * 获取给定农历日期是农历年的第几天
     *
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     * @return 该农历日期是农历年的第几天
     */
    private static int getLunarDayOffset(int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay) {
        // Counts the regular months before lunarMonth, then adds the leap month if it comes
        // earlier, then adds the day.
        int dayCount = 0;
        for (int i = 0; i < lunarMonth; i++) {
            dayCount += getDayCountOfLunarMonth(lunarYear, i, false);
        }
        if (!isLeapMonth) {
            int leapMonth = getLeapMonthOf(lunarYear);
            // For example, with leap month 3, regular month 5, day 10, the result is the days of
            // months 0 to 4, plus the leap month 3, plus 10. With no leap month the value is 12,
            // which is never below lunarMonth.
            if (leapMonth < lunarMonth) {
                dayCount += getDayCountOfLunarMonth(lunarYear, leapMonth, true);
            }
        } else {
            // A leap month follows its regular month of the same number, so that regular month's
            // days are added too.
            dayCount += getDayCountOfLunarMonth(lunarYear, lunarMonth, false);
        }
        return dayCount + lunarDay;
    }


    /**
     * 返回农历上限
     *
     * @return 农历上限日期
     */
    public static LunisolarCalendar getUpperLimit() {
        // A clone is returned so callers cannot alter the shared limit.
        return CALENDAR_UPPER_LIMIT.clone();
    }

    /**
     * 返回农历下限
     *
     * @return 农历下限日期
     */
    public static LunisolarCalendar getLowerLimit() {
        return CALENDAR_LOWER_LIMIT.clone();
    }

    /**
     * 构造一个对应gregYear gregMonth gregDay 日期的农历对象
     *
     * @param gregYear    公历年
     * @param gregMonth   公历月
     * @param gregDay     公历日
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     */
    private LunisolarCalendar(int gregYear, int gregMonth, int gregDay, int lunarYear, int lunarMonth, boolean
            isLeapMonth, int lunarDay) {
        // The GregorianCalendar uses the default time zone and the current time of day is cleared.
        this(new GregorianCalendar(gregYear, gregMonth, gregDay), lunarYear, lunarMonth, isLeapMonth, lunarDay);
    }

    /**
     * 构造一个对应公历日期的农历对象
     *
     * @param gregDate     公历日期
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     */
    private LunisolarCalendar(Calendar gregDate, int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay) {
        // The Calendar is stored by reference, not copied. Callers pass instances they no longer
        // keep.
        setDate(gregDate, lunarYear, lunarMonth, isLeapMonth, lunarDay);
    }

    /**
     * 复制 {@code from} 日期
     *
     * @param from 待复制的农历日期
     */
    private void setDate(LunisolarCalendar from) {
        // The Calendar reference is shared with from. Callers pass fresh or cloned objects.
        setDate(from.mGreDate, from.mLunarYear, from.mLunarMonth, from.isLeapMonth, from.mLunarDay);
    }

    /**
     * 设置为公历日期 {@code gregDate}
     *
     * @param gregDate     公历日期
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     */
    private void setDate(Calendar gregDate, int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay) {
        this.mGreDate = gregDate;
        setLunarDate(lunarYear, lunarMonth, isLeapMonth, lunarDay);
    }

    /**
     * 仅仅设置相应的农历日期
     *
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @param lunarDay     农历日
     */
    private void setLunarDate(int lunarYear, int lunarMonth, boolean isLeapMonth, int lunarDay) {
        this.mLunarYear = lunarYear;
        this.mLunarMonth = lunarMonth;
        this.mLunarDay = lunarDay;
        this.isLeapMonth = isLeapMonth;
    }

    /**
     * 设置时间
     *
     * @param hour   时
     * @param minute 分
     * @param second 秒
     * @param mSecond  毫秒
     */
    public void setTime(int hour, int minute, int second, int mSecond) {
        // Only the time of day changes. The date stays the same, so the lunar fields stay valid
        // without a resync.
        mGreDate.set(Calendar.HOUR_OF_DAY, hour);
        mGreDate.set(Calendar.MINUTE, minute);
        mGreDate.set(Calendar.SECOND, second);
        mGreDate.set(Calendar.MILLISECOND, mSecond);
    }

    /**
     * 使用系统日期同步改变当前本地时间
     */
    public void synTime() {
        Calendar calendar = Calendar.getInstance();
        setTime(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    ///////////////////////////////////////////////////////
    // 时间操作
    ///////////////////////////////////////////////////////
    public int getHour() {
        return mGreDate.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return mGreDate.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return mGreDate.get(Calendar.SECOND);
    }

    ///////////////////////////////////////////////////////
    // 日期操作 / 设置日期
    ///////////////////////////////////////////////////////

    public int getGregYear() {
        return mGreDate.get(Calendar.YEAR);
    }

    /**
     * 返回当前公历月
     *
     * @return 返回当前公历月
     */
    public int getGregMonth() {
        // Gregorian month is 0-based, as in Calendar.
        return mGreDate.get(Calendar.MONTH);
    }

    /**
     * 返回当前公历日
     *
     * @return 返回当前公历日
     */
    public int getGregDay() {
        return mGreDate.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 返回当前农历年
     *
     * @return 返回当前农历年
     */
    public int getLunarYear() {
        return mLunarYear;
    }

    /**
     * 返回当前农历月
     *
     * @return 返回当前农历月
     */
    public int getLunarMonth() {
        return mLunarMonth;
    }

    /**
     * 返回当前农历日
     *
     * @return 返回当前农历日
     */
    public int getLunarDay() {
        return mLunarDay;
    }

    /**
     * 返回当前农历月是否是闰月
     *
     * @return 返回当前 是否是闰月
     */
    public boolean isLeapMonth() {
        return isLeapMonth;
    }

    /**
     * 返回星期几
     *
     * @return 当前日期为星期几
     */
    public int getWeekDay() {
        // Returns Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        return mGreDate.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 返回{@code lunarYear} 年的闰月
     *
     * @param lunarYear 农历年
     * @return 给定 {@code lunarYear}  年的闰月 0-11, 无闰月返回12, 超出范围返回-1
     */
    public static int getLeapMonthOf(int lunarYear) {
        if (lunarYear < LUNAR_CALENDAR_START_YEAR || lunarYear > CALENDAR_END_YEAR) {
            return -1;
        }
        // Bits 21 to 18 hold the leap month.
        return LUNAR_CALENDAR_DATA[lunarYear - LUNAR_CALENDAR_START_YEAR] >>> 18 & 15;
    }

    /**
     * 获取农历月的天数
     *
     * @param m     农历月
     * @return 农历月的天数
     */
    public static int getDayCountOfLunarMonth(LunisolarCalendar m) {
        // Reads the leap flag from the field directly.
        return getDayCountOfLunarMonth(m.getLunarYear(), m.getLunarMonth(), m.isLeapMonth);
    }

    /**
     * 获取农历月的天数
     *
     * @param lunarYear    农历年
     * @param lunarMonth   农历月
     * @param isLeapMonth  是否是闰月
     * @return 农历月的天数
     */
    private static int getDayCountOfLunarMonth(int lunarYear, int lunarMonth, boolean isLeapMonth) {
        int ymdData = LUNAR_CALENDAR_DATA[lunarYear - LUNAR_CALENDAR_START_YEAR];
        // + binds tighter than <<, so regular month n tests bit 6+n, from bit 6 for month 0 to bit
        // 17 for month 11. The masked value is the bit itself, so the test is > 0 rather than ==
        // 1. The leap month's length is bit 22. The year is not range-checked.
        int thirtyDayBit = isLeapMonth ? (ymdData >>> 22 & 1) : (ymdData & 1 << 6 + lunarMonth);
        return thirtyDayBit > 0 ? 30 : 29;
    }

    /**
     * 返回给定年的农历年总天数
     *
     * @param lunarYear 农历年
     * @return 农历年总天数
     */
    public static int getDayCountOfLunarYear(int lunarYear) {
        if (lunarYear < LUNAR_CALENDAR_START_YEAR || lunarYear > CALENDAR_END_YEAR) {
            return -1;
        }
        // The low 6 bits are added to 350. A stored value of 4 gives 354 days.
        return (LUNAR_CALENDAR_DATA[lunarYear - LUNAR_CALENDAR_START_YEAR] & 63) + DAYS_OF_LUNAR_YEAR_BASE;
    }

    /**
     * 返回给定农历年的月数
     *
     * @param lunarYear    农历年
     * @return 农历年的月数
     */
    private int getMonthCountOfLunarYear(int lunarYear) {
        // Thirteen slots counting the leap month, otherwise 12. This is the month count that
        // addLunarMonths wraps on.
        return getLeapMonthOf(lunarYear) != NO_LEAP_MONTH ? 13 : 12;
    }

    /**
     * 当年是否是闰年
     *
     * @param gregYear 给定年
     * @return 当年是闰年返回true, 反之返回false
     */
    public static boolean isLeapYear(int gregYear) {
        // Gregorian rule: 2000 is a leap year, 1900 is not, 2024 is.
        return (gregYear % 400 == 0) || (gregYear % 100 != 0) && (gregYear % 4 == 0);
    }

    /**
     * 返回给定月的天数
     *
     * @param gregYear    给定年
     * @param gregMonth   给定月
     * @return 给定月的天数
     */
    public static int getDayCountOfGregMonth(int gregYear, int gregMonth) {
        // A 0-based month outside 0 to 11 throws ArrayIndexOutOfBoundsException. February gains a
        // day in leap years.
        return new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}[gregMonth] + ((isLeapYear(gregYear)
                && gregMonth == Calendar.FEBRUARY) ? 1 : 0);
    }

    /**
     * 返回给定公历年的天数
     *
     * @param gregYear 给定年
     * @return 给定公历年的天数
     */
    public static int getDayCountOfGregYear(int gregYear) {
        return isLeapYear(gregYear) ? 366 : 365;
    }

    ///////////////////////////////////////////////////////
    // 日期操作 / 平移日期
    ///////////////////////////////////////////////////////

    /**
     * 增加农历 y年
     *
     * @param y 农历年
     * @return 成功将返回true，失败将返回false
     */
    public boolean addYearInLunar(int y) {
        if (y == 0) {
            return true;
        }
        // Month and day are kept, so the month's leap flag and day may no longer fit the new year.
        // The next two calls correct them.
        this.mLunarYear += y;
        rollOffLunarMonth();
        return synWithLunarWithRangeCheck();
    }

    /**
     * 增加农历月
     *
     * @param m 农历月
     * @return 成功将返回true，失败将返回false
     */
    public boolean addMonthInLunar(int m) {
        if (m == 0) {
            return true;
        }
        addLunarMonths(m);
        // After moving, the day may exceed the new month's length. The sync clamps it and
        // recomputes the Gregorian date.
        return synWithLunarWithRangeCheck();
    }

    /**
     * 同步当前日期的农历日期
     * 若当前日期的农历日期超过CALENDAR_START_YEAR与CALENDAR_END_YEAR范围，
     * 则会将日期设置为CALENDAR_START_YEAR与CALENDAR_END_YEAR的边界值
     *
     * @return 没有出现边界情况将返回true，发现超过CALENDAR_START_YEAR与CALENDAR_END_YEAR边界值时，
     * 将返回false
     */
    private boolean synWithLunarWithRangeCheck() {
        if (this.mLunarYear >= LUNAR_CALENDAR_START_YEAR && this.mLunarYear <= CALENDAR_END_YEAR) {
            // The day is clamped first so getInstanceFromLunar does not reject a day 30 in a
            // 29-day month.
            rollOffLunarDays();
            LunisolarCalendar l = getInstanceFromLunar(this.mLunarYear, this.mLunarMonth, this.isLeapMonth,
                    this.mLunarDay);
            // Null means the Gregorian date fell outside 1900 to 2050, so control falls through to
            // clamping.
            if (l != null) {
                setDate(l);
                return true;
            }
        }

        // A failure at lunar year 2050 or later clamps to the upper limit. Any other failure
        // clamps to the lower limit.
        if (this.mLunarYear >= CALENDAR_END_YEAR) {
            setDate(LunisolarCalendar.getUpperLimit());
        } else {
            setDate(LunisolarCalendar.getLowerLimit());
        }
        return false;
    }

    /**
     * 调整农历月份，使与农历年相对应
     * 若当前为闰月而该年的闰月不是当前月，则取消闰月标记
     *
     * @return 总是返回true
     */
    private boolean rollOffLunarMonth() {
        if (isLeapMonth && LunisolarCalendar.getLeapMonthOf(mLunarYear) != mLunarMonth) {
            isLeapMonth = false;
        }
        return true;
    }

    /**
     * 调整农历月份天数，使与农历月份相对应
     */
    private void rollOffLunarDays() {
        // Every lunar month has at least 29 days, so smaller days need no lookup. Day 30 in a
        // 29-day month becomes 29.
        if (mLunarDay <= 29) {
            return;
        }
        int dayCountOfLunarMonth = LunisolarCalendar.getDayCountOfLunarMonth(mLunarYear, mLunarMonth, isLeapMonth);
        if (mLunarDay > dayCountOfLunarMonth) {
            mLunarDay = dayCountOfLunarMonth;
        }
    }

    /**
     * 增加公历年
     *
     * @param y 公历年
     * @return 成功将返回true，失败将返回false
     */
    public boolean addYearInGregorian(int y) {
        if (y == 0) {
            return true;
        }
        // Calendar.add pins the day to the month end, so Feb 29 plus one year becomes Feb 28. The
        // lunar side is then recomputed from the Gregorian date.
        mGreDate.add(Calendar.YEAR, y);
        return synWithGreWithRangeCheck();
    }

    /**
     * 增加公历月
     *
     * @param m 公历月
     * @return 成功将返回true，失败将返回false
     */
    public boolean addMonthInGregorian(int m) {
        if (m == 0) {
            return true;
        }
        mGreDate.add(Calendar.MONTH, m);
        return synWithGreWithRangeCheck();
    }

    /**
     * 增加公历日
     *
     * @param d 公历日
     * @return 成功将返回true，失败将返回false
     */
    public boolean addDays(int d) {
        if (d == 0) {
            return true;
        }
        addGregorianDays(d);
        return synWithGreWithRangeCheck();
    }

    /**
     * Adding hours can cross midnight, so the lunar date is resynced. There is no zero shortcut
     * here.
     */
    public boolean addHour(int h) {
        mGreDate.add(Calendar.HOUR, h);
        return synWithGreWithRangeCheck();
    }

    /**
     * 将当前公历日期转换为农历日期，若公历年超出1900-1-1与2050-12-31范围，则设置为边界值并返回false
     *
     * @return 转换成功返回true , 否则false
     */
    private boolean synWithGreWithRangeCheck() {
        int gregYear = getGregYear();
        if (gregYear < CALENDAR_START_YEAR) {
            setDate(LunisolarCalendar.getLowerLimit());
        } else if (gregYear > CALENDAR_END_YEAR) {
            setDate(getUpperLimit());
        } else {
            // Only the lunar fields are taken from the converted copy. This object keeps its own
            // Calendar and its time of day.
            LunisolarCalendar l = getInstanceFromGreg(this.mGreDate);
            setLunarDate(l.getLunarYear(), l.getLunarMonth(), l.isLeapMonth, l.getLunarDay());
            return true;
        }
        return false;
    }

    /**
     * 增加农历日
     *
     * @param d 农历日
     */
    private void addLunarDays(int d) {
        // dayCount is first the current month's length. Each step moves one month and adjusts the
        // day by that month's length.
        mLunarDay += d;
        int dayCount = getDayCountOfLunarMonth(this.mLunarYear, this.mLunarMonth, this.isLeapMonth);
        while (true) {
            if (mLunarDay < 1 || mLunarDay > dayCount) {
                if (mLunarDay < 1) {
                    addLunarMonths(-1);
                    dayCount = getDayCountOfLunarMonth(mLunarYear, mLunarMonth, isLeapMonth);
                    mLunarDay += dayCount;
                } else {
                    // The current month's length is subtracted before advancing. For example, day
                    // 1 plus 40 in a 30-day month gives 41, which becomes day 11 of the next
                    // month.
                    mLunarDay -= dayCount;
                    addLunarMonths(1);
                    dayCount = getDayCountOfLunarMonth(mLunarYear, mLunarMonth, isLeapMonth);
                }
            } else {
                break;
            }
        }
    }

    /**
     * 增加农历月
     *
     * @param m 农历月
     */
    private void addLunarMonths(int m) {
        // Works on a slot index where the leap month takes its own slot. The index must be read
        // before the year and leap flag change.
        this.mLunarMonth = getLunarMonthIndex() + m;
        int monthCount = getMonthCountOfLunarYear(this.mLunarYear);
        // Wraps across years using each year's own month count, 12 or 13.
        while (this.mLunarMonth < 0 || this.mLunarMonth > monthCount - 1) {
            if (this.mLunarMonth < 0) {
                mLunarYear -= 1;
                monthCount = getMonthCountOfLunarYear(mLunarYear);
                mLunarMonth += monthCount;
            } else {
                mLunarMonth -= monthCount;
                mLunarYear += 1;
                monthCount = getMonthCountOfLunarYear(mLunarYear);
            }
        }
        // Converts the slot back. A slot past the leap month L is decremented, and if it then
        // equals L it is the leap month. With L=3, slot 4 becomes leap month 3 and slot 5 becomes
        // regular month 4. With L=12 there is never a shift.
        this.isLeapMonth = false;
        int leapMonthOf = getLeapMonthOf(this.mLunarYear);
        if (leapMonthOf < mLunarMonth) {
            if (leapMonthOf == --this.mLunarMonth) {
                isLeapMonth = true;
            }
        }
    }

    private void addGregorianDays(int d) {
        // Only the Gregorian side moves. Callers either resync afterwards or have already set the
        // lunar fields.
        mGreDate.add(Calendar.DAY_OF_MONTH, d);
    }

    /**
     * 返回当前月在农历年中的月份索引(闰月也计入)
     *
     * @return 当前月在农历年中的月份索引
     */
    public int getLunarMonthIndex() {
        int leapMonth = getLeapMonthOf(mLunarYear);
        // Months up to and including the regular month L keep their number, while the leap month
        // and later months shift by 1. With L=3, regular 3 gives 3, leap 3 gives 4, and 4 gives 5.
        boolean beforeLeapMonth = !this.isLeapMonth && leapMonth >= this.mLunarMonth;
        return mLunarMonth + (beforeLeapMonth ? 0 : 1);
    }

    @Override
    public LunisolarCalendar clone() {
        // The Calendar is cloned so the copy and the original never share mutable state.
        return new LunisolarCalendar((Calendar) mGreDate.clone(), mLunarYear, mLunarMonth, isLeapMonth,
                mLunarDay);
    }


    @Override
    public int compareTo(LunisolarCalendar another) {
        // A non-null value sorts before null. Order follows the full Gregorian instant including
        // time of day, and the lunar fields are not consulted.
        if (another == null) return -1;
        return mGreDate.compareTo(another
                .mGreDate);
    }

    @Override
    public String toString() {
        // Gregorian date only, with the month shifted to 1-based.
        return getGregYear() + "/" + (getGregMonth() + 1) + "/" + getGregDay();
    }
}
