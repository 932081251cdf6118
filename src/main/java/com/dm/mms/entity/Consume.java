/*
 * Consume models one consumption record: amounts, up to two payment slots, customer and operator
 * data, and a list of ConsumeDetail lines. fastjson serializes it through a shared property filter
 * that drops display-only and name fields. getItem builds a one-line Chinese summary from the
 * fields, caches it in itemStr, and getSpeakString returns the same text. Because of that cache,
 * all setters that affect the summary must run before the first getItem call, or resetItemStr must
 * be called afterwards. resetTotalItem replaces the cached text with a totals sentence.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.PaymentManagerListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.WxPayType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Consume extends ListItem {

	/**
	 * An id of 0 makes getItem treat the record as a total bill: it skips the non-member prefix
	 * and per-bill amounts and appends the total block instead.
	 */
	private long id;
	private String sn;
	private int storeId;
	private int customerId;
	private int operatorId;
	private Date cdate;
	private float moneyAfterConsume;
	private float shouldPay;
	private float realPay;
	private int majorPaymentId;
	private String majorPaymentName;
	private float majorPaymentValue;
	private PaymentType majorPaymentType;
	private float realMoney;
	private float debt;
	private String useCoupon;
	private float couponMoney;

	private int secondaryPaymentId;
	private String secondaryPaymentName;
	private float secondaryPaymentValue;
	private float wxhPayMoney;
	private List<ConsumeDetail> consumeDetail;
	private String oname;
	private String remark;
	private String cname;
	private String serial;
	private String gradeName;
	private String console;
	private String sqbOrderSn;
	private int gradeId;
	private int rid;
	// 积分值
	private int points;
	private int pointPaymentValue;
	private int pointsAfterConsume;
	// 是否为临时顾客
	private int temperory;
	private CardType pointGrade;
	private WxPayType wxhPayType;
	private MpOrder orderObject;

	// 序列化时需要排除的字段
	private static final List<String> fieldSet = new ArrayList<>();
	static {
		// Property names removed from JSON output; they include ListItem display properties and
		// the customer, grade, serial and operator name fields.
		fieldSet.add("commonIconId");
		fieldSet.add("multiSelected");
		fieldSet.add("transFormedCommonTitle");
		fieldSet.add("isDummy");
		fieldSet.add("itemId");
		fieldSet.add("commonTitle");
		fieldSet.add("item");
		fieldSet.add("speakString");
		fieldSet.add("description");
		fieldSet.add("itemStr");
		fieldSet.add("cname");
		fieldSet.add("gradeName");
		fieldSet.add("serial");
		fieldSet.add("oname");
	}
	/**
	 * Returns false, meaning omit, for any property name found in fieldSet, and true for all
	 * others; the lookup is a linear scan made once per serialized property.
	 */
	protected static final PropertyFilter filter = (o, name, value) -> {
		boolean result = true;
		for (String f : fieldSet) {
			if (f.equals(name)) {
				result = false;
				break;
			}
		}
		return result;
	};

	/**
	 * Exposes the same filter instance so callers serializing Consume objects themselves leave out
	 * the same properties.
	 */
	public static PropertyFilter getPropertyFilter() {
		return filter;
	}


	/**
	 * Serializes this object with the exclusion filter applied.
	 */
	public String toJSONString() {
		return JSON.toJSONString(this, filter);
	}

	public int getPointsAfterConsume() {
		return pointsAfterConsume;
	}

	public void setPointsAfterConsume(int pointsAfterConsume) {
		this.pointsAfterConsume = pointsAfterConsume;
	}

	public int getPointPaymentValue() {
		return pointPaymentValue;
	}

	public void setPointPaymentValue(int pointPaymentValue) {
		this.pointPaymentValue = pointPaymentValue;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public int getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(int operatorId) {
		this.operatorId = operatorId;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public float getMoneyAfterConsume() {
		return moneyAfterConsume;
	}

	public PaymentType getMajorPaymentType() {
		return majorPaymentType;
	}

	public void setMajorPaymentType(PaymentType majorPaymentType) {
		this.majorPaymentType = majorPaymentType;
	}

	public void setMoneyAfterConsume(float moneyAfterConsume) {
		this.moneyAfterConsume = moneyAfterConsume;
	}

	public float getShouldPay() {
		return shouldPay;
	}

	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
	}

	public float getRealPay() {
		return realPay;
	}

	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}

	public List<ConsumeDetail> getConsumeDetail() {
		return consumeDetail;
	}

	public void setConsumeDetail(List<ConsumeDetail> consumeDetail) {
		this.consumeDetail = consumeDetail;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getMajorPaymentId() {
		return majorPaymentId;
	}

	public String getMajorPaymentName() {
		// An id matching the SQB payment type always yields the fixed SQB label, whatever name was
		// stored.
		return majorPaymentId == PaymentType.SQB.getId() ? "收钱吧支付" : majorPaymentName;
	}

	public void setMajorPaymentName(String majorPaymentName) {
		this.majorPaymentName = majorPaymentName;
	}

	/**
	 * The SQB id wins first; otherwise a null name falls back to the cash label, while an empty
	 * string is returned as is.
	 */
	public String getSecondaryPaymentName() {
		String name;
		if (secondaryPaymentId == PaymentType.SQB.getId()) {
			name = "收钱吧支付";
		} else {
			name = secondaryPaymentName == null ? "现金" : secondaryPaymentName;
		}
		return name;
	}

	public void setSecondaryPaymentName(String secondaryPaymentName) {
		this.secondaryPaymentName = secondaryPaymentName;
	}

	public void setMajorPaymentId(int majorPaymentId) {
		this.majorPaymentId = majorPaymentId;
	}

	public float getMajorPaymentValue() {
		return majorPaymentValue;
	}

	public void setMajorPaymentValue(float majorPaymentValue) {
		this.majorPaymentValue = majorPaymentValue;
	}

	public int getSecondaryPaymentId() {
		return secondaryPaymentId;
	}

	public void setSecondaryPaymentId(int secondaryPaymentId) {
		this.secondaryPaymentId = secondaryPaymentId;
	}

	public float getSecondaryPaymentValue() {
		return secondaryPaymentValue;
	}

	public void setSecondaryPaymentValue(float secondaryPaymentValue) {
		this.secondaryPaymentValue = secondaryPaymentValue;
	}

	public String getOname() {
		return oname;
	}

	public void setOname(String oname) {
		this.oname = oname;
	}

	public float getRealMoney() {
		return realMoney;
	}

	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}

	public float getDebt() {
		return debt;
	}

	public void setDebt(float debt) {
		this.debt = debt;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getTemperory() {
		return temperory;
	}

	public CardType getPointGrade() {
		return pointGrade;
	}

	public void setTemperory(int temperory) {
		this.temperory = temperory;
	}

	public void setPointGrade(CardType pointGrade) {
		this.pointGrade = pointGrade;
	}

	public String getConsole() {
		return console;
	}

	public void setConsole(String console) {
		this.console = console;
	}

	public MpOrder getOrderObject() {
		return orderObject;
	}

	public void setOrderObject(MpOrder orderObject) {
		this.orderObject = orderObject;
	}

	public String getSqbOrderSn() {
		return sqbOrderSn;
	}

	public void setSqbOrderSn(String sqbOrderSn) {
		this.sqbOrderSn = sqbOrderSn;
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public WxPayType getWxhPayType() {
		return wxhPayType;
	}

	public void setWxhPayType(WxPayType wxhPayType) {
		this.wxhPayType = wxhPayType;
	}

	public float getWxhPayMoney() {
		return wxhPayMoney;
	}

	public void setWxhPayMoney(float wxhPayMoney) {
		this.wxhPayMoney = wxhPayMoney;
	}

	public float getCouponMoney() {
		return couponMoney;
	}

	public void setCouponMoney(float couponMoney) {
		this.couponMoney = couponMoney;
	}

	public String getUseCoupon() {
		return useCoupon;
	}

	public void setUseCoupon(String useCoupon) {
		this.useCoupon = useCoupon;
	}

	/**
	 * Cached summary used by getItem; null means the next getItem call rebuilds it from the
	 * current fields.
	 */
	private String itemStr = null;

	/**
	 * Call after changing fields that getItem reads, because the old cached text is otherwise
	 * returned.
	 */
	public void resetItemStr() {
		itemStr = null;
	}

	/**
	 * Overwrites the cache directly, so getItem returns this sentence until resetItemStr is
	 * called. The spent total is majorPaymentValue plus secondaryPaymentValue: for example 80 and
	 * 20.5 give 100.5, which is formatted by MMCUtil.getFloatToStr.
	 */
	public void resetTotalItem(String pName) {
		itemStr = "总计：账单总应收" + MMCUtil.getFloatToStr(shouldPay) + "元，" + pName + "消费总计" +
				MMCUtil.getFloatToStr(majorPaymentValue + secondaryPaymentValue) + "元。";
	}

	@Override
	protected String getItem() {
		if (itemStr == null) {
			StringBuilder item = new StringBuilder();
			// VIP bills show the serial with a 号 suffix, the customer name, and, for non-temporary
			// customers only, the grade name.
			if (this.majorPaymentType == PaymentType.VIP) {
				if (!Fusion.isEmpty(serial)) {
					item.append(serial).append("号");
				}
				item.append(cname).append("，");
				if (this.temperory == 0) {
					item.append(gradeName).append("，");
				}
			} else if (id != 0) {
				item.append("非会员，");
			}
			// Each detail line is prefixed with the employee's sn when a matching employee id is
			// found in the cached list. The suffix 号 is added only if the sn does not already end
			// with it. The break stops at the first match, and a detail with no match is still
			// listed without a prefix.
			if (!Fusion.isEmpty(consumeDetail) && !Fusion.isEmpty(PreferenceCache.getEmployeeList())) { // 此步为了区别次卡消费和普卡消费
				if (this.pointGrade == CardType.ONCE_CARD) {
					item.append("次卡消费：");
				}
				for (ConsumeDetail d : consumeDetail) {
					for (Employee e : PreferenceCache.getEmployeeList()) {
						if (d.getEmployeeId() == e.getId()) {
							if (e.getSn() != null && e.getSn().trim().length() > 0) {
								if (e.getSn().endsWith("号")) {
									item.append(e.getSn());
								} else {
									item.append(e.getSn()).append("号");
								}
							}
							break;
						}
					}
					item.append(d.getEname()).append(d.getSname())
					.append(MMCUtil.getFloatToStr(d.getServiceCount())).append("次")
					.append(MMCUtil.getFloatToStr(d.getHours())).append("钟").append("，");
				}
			}
			// The secondary payment part is added only when its value is positive.
			if (id == 0) { // 总账单
				item.append("总计").append("，").append("应收额").append(MMCUtil.getFloatToStr(shouldPay)).append("元，")
				.append("实收额").append(MMCUtil.getFloatToStr(realPay)).append("元");
				if (secondaryPaymentValue > 0) {
					item.append("，").append(getSecondaryPaymentName());
					if (pointGrade == CardType.NORMAL) {
						item.append("补差价");
					}
					if (getSecondaryPaymentName().indexOf("支付") <= 0) { // 如果支付方式名字里本身有“支付”两个字，就不需要再加了
						item.append("支付");
					}
					item.append(MMCUtil.getFloatToStr(secondaryPaymentValue)).append("元");
				}
			}
			// The three cases are tried in order: a secondary top-up, then debt, then a single
			// payment. For example, majorPaymentValue 100 with debt 30 and no secondary value
			// reports 70 paid by card and 30 owed.
			if (this.temperory == 1) { //临时顾客使用快速结账
				item.append("快速结账金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
				if (secondaryPaymentValue > 0) { //会员存在补差额，否则不用额外计算
					item.append("会员卡支付").append(MMCUtil.getFloatToStr(majorPaymentValue)).append("元").append("，")
					.append(getSecondaryPaymentName());
					if (pointGrade == CardType.NORMAL) {
						item.append("补差价");
					}
					if (getSecondaryPaymentName().indexOf("支付") <= 0) { // 如果支付方式名字里本身有“支付”两个字，就不需要再加了
						item.append("支付");
					}
					item.append(MMCUtil.getFloatToStr(secondaryPaymentValue)).append("元");
				} else if (debt > 0) {// 欠款消费
					item.append("会员卡支付").append(MMCUtil.getFloatToStr(majorPaymentValue - debt)).append("元");
					item.append("，").append("消费欠款").append(MMCUtil.getFloatToStr(debt)).append("元");
				} else {
					// The shown amount is major plus secondary value, and 支付 is appended unless
					// the name already contains it after its first character.
					String payName = getMajorPaymentName();
					item.append(payName.indexOf("支付") <= 0 ? (payName + "支付") : payName)
					.append(MMCUtil.getFloatToStr(majorPaymentValue + secondaryPaymentValue)).append("元");
				}
			} else {
				// A positive point payment takes precedence and suppresses the ordinary amount
				// text. Ordinary amounts appear only when no points were used and the record is
				// not a total bill.
				if (this.pointPaymentValue > 0) {
					item.append("消费").append(pointPaymentValue).append("积分");
				} else if (pointPaymentValue == 0 && id != 0) { // 普通消费
					// Once-card bills omit the amounts. Otherwise the received amount excludes
					// debt: realPay 100 with debt 40 shows 60.
					if (pointGrade != CardType.ONCE_CARD) {
						item.append("应收金额").append(MMCUtil.getFloatToStr(shouldPay)).append("元，").append("实收金额")
								.append(MMCUtil.getFloatToStr(realPay - debt)).append("元");
					}
					// For any id other than -2, the name is looked up through
					// PaymentManagerListFragment, and the split into two amounts is shown only
					// when a secondary payment id is set. For -2, only a positive secondary value
					// is mentioned.
					if (majorPaymentId != -2) {
						String majorPaymentName = PaymentManagerListFragment.getPaymentNameById(majorPaymentId);
						item.append("，").append(majorPaymentName);
						if (this.secondaryPaymentId != 0) {
							item.append("支付").append(MMCUtil.getFloatToStr(majorPaymentValue)).append("元，")
									.append(getSecondaryPaymentName()).append("支付")
									.append(MMCUtil.getFloatToStr(secondaryPaymentValue)).append("元");
						}
					} else {
						if (this.secondaryPaymentValue > 0) {// 存在补差金额时才播报
							item.append("，");
							item.append(getSecondaryPaymentName());
							if (pointGrade == CardType.NORMAL) {
								item.append("补差价");
							}
							if (getSecondaryPaymentName().indexOf("支付") <= 0) { // 如果支付方式名字里本身有“支付”两个字，就不需要再加了
								item.append("支付");
							}
							item.append(MMCUtil.getFloatToStr(secondaryPaymentValue)).append("元");
						}
					}
				}
				// The debt clause is added after any of the branches above. A separating comma is
				// inserted only when MMCUtil.containsPunctuation reports punctuation already in
				// the text.
				if (this.debt > 0) { // 欠款消费
					if (MMCUtil.containsPunctuation(item)) {
						item.append("，");
					}
					item.append("会员卡支付").append(MMCUtil.getFloatToStr(this.realPay - this.debt)).append("元，")
						.append("消费欠款").append(MMCUtil.getFloatToStr(this.debt)).append("元");
				}
			}
			if (!Fusion.isEmpty(remark)) {
				item.append("，备注：").append(remark);
			}
			// The store name comes from MemCache; when the store is not cached, the name is simply
			// left out.
			Store store = MemCache.getStore(this.storeId);
			if (store != null) { // 门店名称用标点符号分隔
				if (MMCUtil.containsPunctuation(item)) {
					item.append("，");
				}
				item.append(store.getShopName());
			}
			// Cached so later getItem and getSpeakString calls reuse this text without rebuilding
			// it.
			itemStr = item.toString();
		}
		return itemStr;
	}

	@Override
	protected String getDescription() {
		StringBuilder description = new StringBuilder();
		if (!Fusion.isEmpty(oname)) // 操作员
			description.append("操作员：").append(oname);
		if (!Fusion.isEmpty(console)) {
			description.append("，");
			description.append("设备：").append(console);
		}
		if (cdate != null) // 时间
			description.append("，").append(MMCUtil.getCommonDateFormat(cdate));
		return description.toString().equals("null") ? "" : description.toString();
	}

	@Override
	protected String getSpeakString() {
		// Shares getItem's cache, so spoken and displayed text stay identical.
		return getItem();
	}

	public boolean isCustomerConsume() {
		// Any one of three conditions is enough: a VIP major payment type, the special major
		// payment id -2, or a positive customer id.
		return majorPaymentType == PaymentType.VIP || majorPaymentId == -2 || this.customerId > 0;
	}

	public boolean isPointConsume() {
		// Points count only on customer bills; a positive pointPaymentValue alone is not enough.
		return isCustomerConsume() && this.pointPaymentValue > 0;
	}

	public String getConsumeDetailContentDisplay() {
		// A null or empty detail list yields an empty string; otherwise each service name and
		// count with 次 is joined by commas, with no comma before the first entry.
		if (Fusion.isEmpty(consumeDetail)) {
			return "";
		}
		StringBuilder content = new StringBuilder();
		for (ConsumeDetail d : consumeDetail) {
			if (content.length() > 0) {
				content.append("，");
			}
			content.append(d.getSname()).append(MMCUtil.getFloatToStr(d.getServiceCount())).append("次");
		}
		return content.toString();
	}
}
