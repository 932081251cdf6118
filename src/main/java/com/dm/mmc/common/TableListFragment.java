/*
 * Base for list screens built from numbered sections, plus a date-and-time picking flow that hands
 * one Date back to the subclass. fillListView walks the sections in order and asks the overridable
 * hooks whether each is hidden, holds ready data, or lists string ids to turn into rows.
 * openTimeSelector seeds the shared dateArr from a date, then launches either the simple text
 * input or a day picker followed by a time picker. onActivityResult routes each result by request
 * code, fills dateArr step by step and ends in onGetDate.
 */
package com.dm.mmc.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.support.SimpleTimeInputActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

//更通用的listview
public abstract class TableListFragment extends CommonListFragment {

    private final static String field_time_result_1 = "SelectResult1";
    private final static String field_time_result_2 = "SelectResult2";
    private final static String field_time_result_3 = "SelectResult3";

    private final static int request_code_date_day = 19;
    private final static int request_code_date_hour_minus = 20;
    private final static int request_code_date_time = 22;
    private final static int request_code_simple_date = 23;

    // result code returned by the simple time input screen
    private final static int result_code_simple_input = 127;

    /**
     * Holds year, month (1-based), day, hour and minute of the date being picked. It is shared
     * across the picker steps, so fields not yet re-entered keep the values that openTimeSelector
     * seeded.
     */
    private final int[] dateArr = new int[5];

    public TableListFragment(CommonListActivity parentActivity) {
        super(parentActivity);
    }

    public TableListFragment(CommonListActivity parentActivity, RefreshRequestHandler handler) {
        super(parentActivity, handler);
    }

    @Override
    public final void fillListView(List<ListItem> listModel) {
        // A subclass that fills the list itself returns true here to skip the section walk.
        if (doPreFillList()) {
            return;
        }

        int sectionNum = getSectionNum();
        for (int section = 0; section < sectionNum; section++) {
            if (!sectionIsHide(section)) {
                if (sectionIsData(section)) {
                    List<? extends ListItem> data = sectionData(section);
                    if (!Fusion.isEmpty(data)) {
                        listModel.addAll(data);
                    }
                } else {
                    int[] ids = sectionIds(section);
                    if (ids != null && ids.length != 0) {
                        for (int id : ids) {
                            if (!sourceIsHide(id)) {
                                String item = sourceItem(id);
                                // Row text comes from sourceItem first, then from the string
                                // resource with that id. An id with no such resource makes
                                // getString throw, and the row then shows a placeholder with the
                                // id instead of breaking the fill.
                                if (TextUtils.isEmpty(item)) {
                                    try {
                                        item = mActivity.getString(id);
                                    } catch (Exception e) {
                                        item = "未知项: " + id;
                                    }
                                }

                                listModel.add(new MmcListItem(id, item, sourceDesc(id)));
                            }
                        }
                    }
                }
            }
        }
    }

    protected final void openTimeSelector(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dateArr[0] = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to store the human month; dateParser
        // subtracts it again.
        dateArr[1] = calendar.get(Calendar.MONTH) + 1;
        dateArr[2] = calendar.get(Calendar.DAY_OF_MONTH);

        dateArr[3] = calendar.get(Calendar.HOUR_OF_DAY);
        dateArr[4] = calendar.get(Calendar.MINUTE);

        // The preference picks the flow. The simple input comes back with result_code_simple_input
        // and reaches dateCallback, while the picker path goes day then time through request codes
        // 19 and 20.
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, request_code_date_time, false, false, true, calendar);
        } else {
            MMCUtil.startDateSelect(mActivity, request_code_date_day, false, false, calendar);
        }
    }

    /**
     * Builds a Date at the given minute with seconds and milliseconds zeroed, in the default time
     * zone. For example, month 3, day 15, hour 9, minute 30 gives the third month's 15th at
     * 09:30:00.000. Calendar is lenient by default, so a 0 day rolls back into the previous month.
     */
    protected Date dateParser(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    private Date dateParser(int[] dateArr) {
        if (dateArr == null || dateArr.length < 5) {
            return new Date();
        }

        return dateParser(dateArr[0], dateArr[1], dateArr[2], dateArr[3], dateArr[4]);
    }

    /**
     * Reads the day picker's result, where the three extras are year, month and day, each 0 if
     * absent. It then opens the time picker seeded with that day, and the chain continues in
     * intentParserOfPickerTime.
     */
    private boolean intentParserOfPickerDay(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == request_code_date_day) {
                dateArr[0] = data.getIntExtra(field_time_result_1, 0);
                dateArr[1] = data.getIntExtra(field_time_result_2, 0);
                dateArr[2] = data.getIntExtra(field_time_result_3, 0);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateParser(dateArr));

                MMCUtil.timeSelect(mActivity, request_code_date_hour_minus, false, calendar);

                return true;
            }
        }

        return false;
    }

    /**
     * The same result keys now carry hour and minute from the time picker. With dateArr complete,
     * the subclass receives the final Date.
     */
    private boolean intentParserOfPickerTime(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == request_code_date_hour_minus) {
                dateArr[3] = data.getIntExtra(field_time_result_1, 0);
                dateArr[4] = data.getIntExtra(field_time_result_2, 0);

                onGetDate(dateParser(dateArr));
                return true;
            }
        }

        return false;
    }

    /**
     * The simple input screen signals success with its own result code instead of RESULT_OK, so
     * this check differs from the two picker handlers.
     */
    private boolean intentParserOfInputDate(int requestCode, int resultCode, Intent data) {
        if (resultCode == result_code_simple_input
                && data != null
                && (requestCode == request_code_date_time || requestCode == request_code_simple_date)) {

            SimpleTimeInputActivity.parseIntent(data, dateCallback);
            return true;

        }

        return false;
    }

    protected void onGetDate(Date date) {

    }

    /**
     * Each parser claims only its own request code together with a success result, so a cancelled
     * or unrelated result reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (intentParserOfPickerDay(requestCode, resultCode, data)) return;

        if (intentParserOfPickerTime(requestCode, resultCode, data)) return;

        if (intentParserOfInputDate(requestCode, resultCode, data)) return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    private final SimpleTimeInputActivity.DefaultParseDataCallback dateCallback
            = new SimpleTimeInputActivity.DefaultParseDataCallback() {
        @Override
        public void onError() {
            Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
        }

        // Hour and minute complete dateArr. The date part is whatever was stored last, either by
        // openTimeSelector or by onInputDate.
        @Override
        public void onInputTime(int hour, int minute) {
            dateArr[3] = hour;
            dateArr[4] = minute;

            onGetDate(dateParser(dateArr));
        }

        // Stores the returned day, then opens a second simple input for the time under
        // request_code_simple_date, whose result passes through intentParserOfInputDate again.
        @Override
        public void onInputDate(Date pickerTime) {
            final Calendar timePickerTime = Calendar.getInstance();
            timePickerTime.setTime(pickerTime);

            dateArr[0] = timePickerTime.get(Calendar.YEAR);
            dateArr[1] = timePickerTime.get(Calendar.MONTH) + 1;
            dateArr[2] = timePickerTime.get(Calendar.DAY_OF_MONTH);

            timePickerTime.setTime(dateParser(dateArr));

            MMCUtil.startSimpleTimeInputActivity(mActivity, request_code_simple_date, false, true, false, timePickerTime);
        }

    };

    protected final String formatDate(Date date) {
        return MMCUtil.formatResTime(date);
    }

    protected final String formatFloat(float value) {
        return MMCUtil.getFloatToStr(value);
    }

    protected final String formatYuan(float value) {
        return formatFloat(value) + "元";
    }

    protected final String formatUnit(float value, String unit) {
        return formatFloat(value) + unit;
    }

    protected boolean doPreFillList() {
        return false;
    }

    /**
     * With the defaults there is one section with no ids, so a subclass that overrides nothing
     * shows an empty list.
     */
    protected int getSectionNum() {
        return 1;
    }

    protected boolean sectionIsData(int section) {
        return false;
    }

    protected int[] sectionIds(int section) {
        return null;
    }

    protected List<? extends ListItem> sectionData(int section) {
        return null;
    }

    protected boolean sectionIsHide(int section) {
        return false;
    }

    protected String sourceItem(int sourceId) {
        return null;
    }

    protected String sourceDesc(int sourceId) {
        return null;
    }

    protected boolean sourceIsHide(int sourceId) {
        return false;
    }

}
