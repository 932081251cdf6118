package com.dm.mms.enumerate;

/**
 * 次卡记录类型
 */
public enum CountsCardLogTypeEnum {
    RECHARGE("次卡充值"),
    CONSUME("次卡消费");

    private final String logType;

    CountsCardLogTypeEnum(String logType) {
        this.logType = logType;
    }

    public String getLogType() {
        return logType;
    }
}
