/*
 * Holds two distinct integer request codes, each named for the screen action it belongs to.
 */
package com.dm.common;

public class RequestCodeData {
	// 员工订单管理界面扫描二维码的请求码
	public static final int EMPLOYEE_ORDER_MANAGER__SCAN_QR_CODE = 0xf10;

	// 微信预约员工详情页选取图片请求码
	public static final int WECHAT_RESERVATION_EMPLOYEE_DETAIL_FRAGMENT__GET_IMAGE = 0xf0f;
}
