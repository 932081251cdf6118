/*
 * Enumerates where a reservation came from, phone, WeChat or the mini program, each with a display
 * description.
 */
package com.dm.mms.enumerate;

public enum ReservSrc {

	TEL("电话预约"), WEIXIN("微信预约"), MINIPROGRAM("小程序订单");
	
	private String description;

	public String getDescription() {
		return description;
	}

	private ReservSrc(String description) {
		this.description = description;
	}
}
