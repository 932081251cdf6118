/*
 * Enumerates reservation states from new through confirmed, refused, cancelled, finished,
 * commented and refunded; setDescription changes a label for every user of that constant.
 */
package com.dm.mms.enumerate;

public enum ReservState {

	NEW("等待确认"), HANDLED("已确认"), REFUSE("店主拒绝"), CANCELED("客户取消"), FINISHED("已完成"),COMMENTED("已评价"),REFUNDED("已退款");

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private ReservState(String description) {
		this.description = description;
	}
	}
