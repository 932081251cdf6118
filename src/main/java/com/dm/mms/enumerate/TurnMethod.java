/*
 * Enumerates the rules for ordering staff turns: rotating, fixed, continuing the previous order,
 * or putting whoever earned least the day before first.
 */
package com.dm.mms.enumerate;

public enum TurnMethod {

    FLOWED("轮首排钟"), FIXED("固定排钟"), CONTINUED("沿袭上次排钟"), FAIR("前一天收入最少的排前");

    private String description;

    private TurnMethod(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
