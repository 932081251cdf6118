/*
 * Enumerates the ranking reports, each with a Chinese description.
 */
package com.dm.mms.enumerate;

public enum RankType {
    DailyServiceCountRank("日服务次数排行"), DailServiceHoursRank("日服务钟数排行"),
    ServiceCountPerEmployeeRank("员工服务次数排行"), ServiceHoursPerEmployeeRank("员工服务钟数排行"),
    ServiceTimesPerCustomRank("会员光顾次数排行"), ConsumeSumPerCustomRank("会员消费金额排行");

    private String description;

    private RankType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Enum constants are single shared instances, so this changes the description for every user
     * of that constant for the rest of the process.
     */
    public void setDescription(String description) {
        this.description = description;
    }


}
