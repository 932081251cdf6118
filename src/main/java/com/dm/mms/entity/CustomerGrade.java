/*
 * Describes a customer card type: its term, validity, fee, card kind, recharge and points settings
 * and, for counts cards, the service uses it grants as a JSON list in onceCardInfos. The initItem
 * overloads fill list-row text with the price and, if asked, the points. getOnceCardInfoList
 * parses that JSON on every call, and hasServiceCounts and getCountsRechargeActivity build on it
 * so that a counts card with services can be offered as a recharge option. The commission is kept
 * as an integer in hundredths and exposed as a float through the counts-card commission accessors.
 */
package com.dm.mms.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.ValidState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 客户卡实体类
 */

public class CustomerGrade extends BeanListItem{
	/**
	 * 客户卡Id
	 */
	private int id;
	/**
	 * 客户卡所属老板Id
	 */
	private int bossId;
	/**
	 * 客户卡名称
	 */
	private String name;    
	/**
	 * 客户卡说明
	 */
	private String remark;    
	/**
	 * 是否可编辑
	 */
	private int readonly;    
	
	/**
	 * 期限类型
	 */
	private CustomerTerm termType;	    
	/**
	 * 期限数值，与termType相关
	 */
	private long term;
	    
	/**
	 * 有效状态
	 */
	private ValidState vs;    
	/**
	 * 是否可以充值，1表示可充值
	 */
	private int rechargeable;    
	/**
	 * 卡种类类型（积分卡，次卡，普通卡）
	 */
	private CardType cardType;

    /**
     * 积分
     */
    private String points;

    	/**
	 * 积分使用类型
	 */
	private int pointable;

	/**
	 * 卡费用
	 */
	private float fee;
	/**
	 * 来源类型
	 */
	private int sourceType;
	    
	/**
	 * 记录的当前时间
	 */
	private Date ddate;

	/////////////////////////////////////次卡/////////////////////////////////////


	public int getOnceCardCommission() {
		// Raw value in hundredths; getCountsCardCommission returns the same value divided by 100.
		return onceCardCommission;
	}

	public void setOnceCardCommission(int onceCardCommission) {
		this.onceCardCommission = onceCardCommission;
	}

	public boolean getOnceCardRepeatBuy() {
		return onceCardRepeatBuy;
	}

	public void setOnceCardRepeatBuy(boolean onceCardRepeatBuy) {
		this.onceCardRepeatBuy = onceCardRepeatBuy;
	}

	/**
	 * 次卡内容，json列表
	 */
	private String onceCardInfos;
	/**
	 * Commission times 100, as rounded by setCountsCardCommission.
	 */
	private int onceCardCommission;
	/**
	 * enableRecharge uses this as the recharge switch for counts cards.
	 */
	private boolean onceCardRepeatBuy;


	public String getOnceCardInfos() {
		return onceCardInfos;
	}

	public void setOnceCardInfos(String onceCardInfos) {
		this.onceCardInfos = onceCardInfos;
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public int getBossId() {
		return bossId;
	}

	public void setBossId(int bossId) {
		this.bossId = bossId;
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

	public int getReadonly() {
		return readonly;
	}

	public void setReadonly(int readonly) {
		this.readonly = readonly;
	}

	public CustomerTerm getTermType() {
		return termType;
	}

	public void setTermType(CustomerTerm termType) {
		this.termType = termType;
	}

	public long getTerm() {
		return term;
	}

	public void setTerm(long term) {
		this.term = term;
	}

	public ValidState getVs() {
		return vs;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	public int getRechargeable() {
		return rechargeable;
	}


	public void setRechargeable(int rechargeable) {
		this.rechargeable = rechargeable;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

	public int getPointable() {
		return pointable;
	}

	public void setPointable(int pointable) {
		this.pointable = pointable;
	}

	public float getFee() {
		return fee;
	}

	public void setFee(float fee) {
		this.fee = fee;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public Date getDdate() {
		return ddate;
	}

	public void setDdate(Date ddate) {
		this.ddate = ddate;
	}

	public void initItem(float time){
        this.setItem(name);
        // The float argument is printed as the price in yuan.
        this.setDescription("价格:"+MMCUtil.getFloatToStr(time)+"元");
        this.setSpeakString(null);
    }

    public void initItem(int points) {
        this.setItem(name);
        this.setDescription("所需积分:" + points + "分");
        this.setSpeakString(null);
    }


    /**
     * 初始化名称和价格描述，需要时附带所需积分
     */
    public void initItem(float time, int points, boolean isPoint) {
        this.setItem(name);
        if (isPoint) {
            // points goes through getFloatToStr as a float, so it is formatted like the price;
            // when isPoint is false, points is ignored.
            this.setDescription("价格:" + MMCUtil.getFloatToStr(time)
                    + "元"
                    + "，所需积分:"
                    + MMCUtil.getFloatToStr(points)
                    + "分"
            );
        } else {
            this.setDescription("价格:" + MMCUtil.getFloatToStr(time) + "元");
        }
        this.setSpeakString(null);
    }

	public String getOnceContent() {
		// Empty JSON gives an empty string without any parsing.
		if (TextUtils.isEmpty(onceCardInfos)) {
			return "";
		}
		return OnceCardInfo.toListDisplay(getOnceCardInfoList());
	}

	public List<OnceCardInfo> getOnceCardInfoList() {
		if (TextUtils.isEmpty(onceCardInfos)) {
			// Returns a new empty list rather than null, so callers can iterate without a null
			// check; the list is rebuilt on each call, so changes to it are not stored back.
			return new ArrayList<>();
		}
		return JSON.parseArray(onceCardInfos, OnceCardInfo.class);
	}

	public float getCountsCardCommission() {
		return onceCardCommission / 100f;
	}

	public void setCountsCardCommission(float commission) {
		// Adding 0.5 before the int cast rounds non-negative values to the nearest hundredth:
		// 1.236 becomes 123.6, then 124.1, then 124.
		onceCardCommission = (int) (commission * 100 + 0.5f);
	}

	/**
	 * 可充次卡、充值卡可有充值功能
	 */
	public boolean enableRecharge() {
		// Points cards never recharge and counts cards follow onceCardRepeatBuy; any other type,
		// including a null cardType, needs rechargeable to equal 1.
		return cardType == CardType.POINTS ? false :
				cardType == CardType.ONCE_CARD ? onceCardRepeatBuy :
						rechargeable == 1;
	}

	/**
	 * 是否是含服务次数的次卡
 	 */
	public boolean hasServiceCounts() {
		if (cardType != CardType.ONCE_CARD) {
			return false;
		}
		// A counts card whose JSON parses to an empty list is treated as having no services.
		return !Fusion.isEmpty(getOnceCardInfoList());
	}

	@JSONField(serialize = false)
	public ChargeActivity getCountsRechargeActivity() {
		if (!hasServiceCounts()) {
			return null;
		}
		// The activity reuses the card's own fee, term and service JSON, so buying the card again
		// appears as a recharge choice named after the service summary.
		ChargeActivity chargeActivity = new ChargeActivity();
		chargeActivity.setName(getOnceContent());
		chargeActivity.setGradeId(this.id);
		chargeActivity.setGradeName(this.name);
		chargeActivity.setChargeValue(getFee());
		chargeActivity.setGiveCountsData(getOnceCardInfos());
		chargeActivity.setTerm(getTerm());
		chargeActivity.setTermType(getTermType());
		chargeActivity.setCountsRecharge(true);
		// The item takes the activity name, and the description is set to an empty string rather
		// than left unset.
		chargeActivity.setItem(chargeActivity.getName());
		chargeActivity.setDescription("");
		return chargeActivity;
	}
}
