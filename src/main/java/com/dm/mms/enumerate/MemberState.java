package com.dm.mms.enumerate;

/**
 * 会员卡状态：有效或挂失
 */
public enum MemberState {
    VALID,
    LOSS;
}
