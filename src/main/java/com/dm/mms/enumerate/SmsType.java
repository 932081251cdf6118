/*
 * Enumerates the kinds of text message sent for consumption, recharge, edited or deleted
 * consumption records and product sales, each with a changeable description.
 */
package com.dm.mms.enumerate;

public enum SmsType {

	CONSUME("消费短信"), CHARGE("充值短信"), MODIFYCONSUME("修改消费记录"),
			DELETECONSUME("删除消费记录"), SELL("购买商品");
	
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private SmsType(String description) {
		this.description = description;
	}
}
