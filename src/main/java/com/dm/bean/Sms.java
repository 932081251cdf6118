/*
 * Carries the figures for one message: original and actual payment, balance and points after the
 * transaction, points involved, the single-transaction arrears and the SmsType. It is a plain
 * holder with no logic. Every float defaults to 0 until set.
 */
package com.dm.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.dm.mms.enumerate.SmsType;

public class Sms {
	 private float originRealPay;
	 private float realPay;
	 private float moneyAfterConsume;
	 private float points;

	 //消费/充值后还剩多少点
	 private float pointAfterConsume;
	 /**
	  * This public field and consumeDetails have no accessors and are marked with serialize =
	  * false, so fastjson leaves them out of the JSON it writes.
	  */
	 @JSONField (serialize = false)
	 public String remainDetails;
	 @JSONField (serialize = false)
	 public String consumeDetails;
	 
	 //短信类型
	 private SmsType smsType;
	 
	private float thistimeArrears;//单笔欠款
	
	 public float getRealPay() {
		return realPay;
	}


	public float getMoneyAfterConsume() {
		return moneyAfterConsume;
	}


	public float getThistimeArrears() {
		return thistimeArrears;
	}


	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}


	public void setMoneyAfterConsume(float moneyAfterConsume) {
		this.moneyAfterConsume = moneyAfterConsume;
	}


	public void setThistimeArrears(float thistimeArrears) {
		this.thistimeArrears = thistimeArrears;
	}


	public float getPointAfterConsume() {
		return pointAfterConsume;
	}


	public void setPointAfterConsume(float pointAfterConsume) {
		this.pointAfterConsume = pointAfterConsume;
	}


	public float getOriginRealPay() {
		return originRealPay;
	}


	public void setOriginRealPay(float originRealPay) {
		this.originRealPay = originRealPay;
	}


	public SmsType getSmsType() {
		return smsType;
	}


	public void setSmsType(SmsType smsType) {
		this.smsType = smsType;
	}


	public float getPoints() {
		return points;
	}


	public void setPoints(float points) {
		this.points = points;
	}
	
	 
}
