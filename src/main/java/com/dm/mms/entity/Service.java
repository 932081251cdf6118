/*
 * Describes one service a store offers: its name, remark, validity state, turn counts, ordering
 * and priority, WeChat price and visibility, and creation and deletion dates. Half-price terms are
 * kept as a raw string in halfPrice. getIsAllowHalfPrice hands the whole object to
 * MMCUtil.getHalfPrice, which turns that string into a HalfPrice, and then reads whether half-time
 * use is allowed. Apart from that check the class only stores values.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;

public class Service extends BeanListItem {
	private int id;
	private int storeId;
	private String name;
	private String remark;
	private ValidState vs;
	private float hours;
	private int flag;
	private int turnCount;  // 总次数
	private int halfTurnCount;
	private int sortFactor;   //自定义服务排序
	private Date cdate;
	/**
	 * Unparsed half-price setting. When Fusion.isEmpty judges it empty, getIsAllowHalfPrice
	 * answers false without asking MMCUtil to parse it.
	 */
	private String halfPrice;
	private int duration;   //服务时长
	private float wxprice;  //微信价格
	private int priority;  //优先级
	private boolean alongOnceCard; //跟随次卡

	private Date ddate; //删除时间
	private boolean hideInWechat; //微信不显示
	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}

	public Date getCdate() {
		return cdate;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}
	public int getStoreId() {
		return storeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public ValidState getVs() {
		return vs;
	}
	public void setVs(ValidState vs) {
		this.vs = vs;
	}
	public float getHours() {
		return hours;
	}
	public void setHours(float hours) {
		this.hours = hours;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getSortFactor() {
		return sortFactor;
	}
	public void setSortFactor(int sortFactor) {
		this.sortFactor = sortFactor;
	}
	public int getTurnCount() {
		return turnCount;
	}
	public void setTurnCount(int turnCount) {
		this.turnCount = turnCount;
	}
	public String getHalfPrice() {
		return halfPrice;
	}
	public void setHalfPrice(String halfPrice) {
		this.halfPrice = halfPrice;
	}
	public int getHalfTurnCount() {
		return halfTurnCount;
	}
	public void setHalfTurnCount(int halfTurnCount) {
		this.halfTurnCount = halfTurnCount;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public float getWxprice() {
		return wxprice;
	}
	public void setWxprice(float wxprice) {
		this.wxprice = wxprice;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public boolean isAlongOnceCard() {
		return alongOnceCard;
	}
	public void setAlongOnceCard(boolean alongOnceCard) {
		this.alongOnceCard = alongOnceCard;
	}

	public Date getDdate() {
		return ddate;
	}

	public void setDdate(Date ddate) {
		this.ddate = ddate;
	}

	public boolean isHideInWechat() {
		return hideInWechat;
	}

	public void setHideInWechat(boolean hideInWechat) {
		this.hideInWechat = hideInWechat;
	}

	/**
	 * True only when halfPrice holds text and the HalfPrice that MMCUtil parses from it reports an
	 * allowHalfTime of exactly 1. An empty halfPrice short-circuits to false, and any other
	 * allowHalfTime value, such as 0 or 2, also gives false.
	 */
	public boolean getIsAllowHalfPrice()
	{
		if(Fusion.isEmpty(halfPrice))
			return false;
		
		return MMCUtil.getHalfPrice(this).getAllowHalfTime() == 1;
	}
}
