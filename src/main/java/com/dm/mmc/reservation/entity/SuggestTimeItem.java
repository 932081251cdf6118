/*
 * Holds one suggested reservation slot, which fastjson maps from the JSON fields start, end,
 * sdateStr and edateStr, and turns slots into readable text. getItemDisplay formats the two Date
 * fields as hour and minute. The static toItemsDisplay joins several slots with a full-width comma
 * and appends a closing "bookable" word.
 */
package com.dm.mmc.reservation.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SuggestTimeItem {
    @JSONField(name = "start")
    private Date begin;

    @JSONField(name = "end")
    private Date ended;
    /**
     * These preformatted strings are filled from JSON, but getItemDisplay ignores them and formats
     * the Date fields itself.
     */
    @JSONField(name = "sdateStr")
    private String beginTimeDisplay;

    @JSONField(name = "edateStr")
    private String endedTimeDisplay;
    private boolean empty;
    /**
     * A single 24-hour HH:mm formatter is shared by every instance.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    /**
     * When Fusion.isEmpty reports no slots, a fixed "no bookable time" text is returned.
     * Otherwise, slots 09:00–10:00 and 14:00 with no end give "09:00至10:00，14:00可约".
     */
    public static String toItemsDisplay(List<SuggestTimeItem> suggestTimeItems) {
        if (Fusion.isEmpty(suggestTimeItems)) {
            return "无可预约时间";
        }
        StringBuilder timeDisplay = new StringBuilder();
        for (SuggestTimeItem item : suggestTimeItems) {
            if (timeDisplay.length() > 0) {
                timeDisplay.append("，");
            }
            timeDisplay.append(item.getItemDisplay());
        }
        timeDisplay.append("可约");
        return timeDisplay.toString();
    }

    /**
     * Either end may be null. Begin alone gives "09:00", end alone gives "10:00" with no
     * separator, and neither gives an empty string.
     */
    public String getItemDisplay() {
        StringBuilder timeDisplay = new StringBuilder();
        if (begin != null) {
            timeDisplay.append(timeFormat.format(begin));
        }
        if (ended != null) {
            if (timeDisplay.length() > 0) {
                timeDisplay.append("至");
            }
            timeDisplay.append(timeFormat.format(ended));
        }
        return timeDisplay.toString();
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnded() {
        return ended;
    }

    public void setEnded(Date ended) {
        this.ended = ended;
    }

    public String getBeginTimeDisplay() {
        return beginTimeDisplay;
    }

    public void setBeginTimeDisplay(String beginTimeDisplay) {
        this.beginTimeDisplay = beginTimeDisplay;
    }

    public String getEndedTimeDisplay() {
        return endedTimeDisplay;
    }

    public void setEndedTimeDisplay(String endedTimeDisplay) {
        this.endedTimeDisplay = endedTimeDisplay;
    }
}
