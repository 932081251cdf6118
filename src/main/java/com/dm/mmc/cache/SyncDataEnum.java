/*
 * Names data sets that can be synced. Each constant gets a single-bit code from its ordinal, so
 * several of them fit together in one long mask.
 */
package com.dm.mmc.cache;

public enum SyncDataEnum {

	ANNOUNCEMENT,
	APPLICANT,
	BED,
	ROOM,
	RECHARGE_ACTIVITY,

	EMPLOYEE,
	PAYMENT,
	SERVICE,
	TITLE,
	WORK_ORDER,
	STORE,
	CUSTOMER_GRADE,
	STORE_OPTIONS,
	STORE_SERVICE,
	RESERVATION,

	SUPPLY_VENDOR,
	SUPPLY_GOODS,
    SUPPLY_EXPENSE,
	BALANCE_ITEM,
	BALANCE,

	WORK_QUEUE,//排钟

    BIRTHDAY_MEMBER,

	ACCOUNT_OPTIONS,

	TEMP_CONSUME,//预消费单
	SERVICE_SETTLE_PRICE,
	WECHAT_MP_ORDER,
	RESERVATION_TOKEN,
	WORK_ORDER_AUTO_ACTION,
    TIME_PERIOD_DISCOUNT,
    WECHAT_MESSAGE,
	;
	
	// 每项占一个二进制位
	public final long code;
	SyncDataEnum() {
		// Shifts 1 by the ordinal, so ANNOUNCEMENT is 1, APPLICANT is 2 and BED is 4; a long has
		// room for up to 64 constants.
		code =  1L << ordinal();
	}
	
	public boolean matched( long cn ) {
		return ( cn & code ) == code;
	}

	/**
	 * True if any listed item's bit is set in cn, and false when no items are given.
	 */
	public static boolean matched( long cn, SyncDataEnum... items ) {
		for ( SyncDataEnum it : items ) {
			if ( it.matched(cn) ) {
				return true;
			}
		}
		return false;
	}
}
