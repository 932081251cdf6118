/*
 * Describes a store's recharge promotion: the amount paid, any bonus money, and optional bonus
 * service counts, which are kept as a raw JSON string and parsed on demand. getDescription and
 * getSafeDisplay build readable text from these values. The fastjson annotations decide which
 * members reach JSON: the stored counts travel under addOnceCardInfos, the count-card flag under
 * onceCard, and the computed getters are kept out. isCountsRecharge switches the wording between a
 * count-card recharge and an ordinary member-card recharge.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.CustomerTerm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChargeActivity extends BeanListItem
{
	private int id;
	@Override
	public int getId()
	{
		return id;
	}
	@Override
	public void setId(int id)
	{
		this.id = id;
	}

	private int storeId;
	public int getStoreId()
	{
		return storeId;
	}
	public void setStoreId(int storeId)
	{
		this.storeId = storeId;
	}

	private int gradeId;
	public int getGradeId() {
		return gradeId;
	}
	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	private String gradeName;
	public String getGradeName()
	{
		return gradeName;
	}
	public void setGradeName(String gradeName)
	{
		this.gradeName = gradeName;
	}

	private String name;
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	private String remark;
	public String getRemark()
	{
		return remark;
	}
	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	private Date cdate;
	public Date getCdate() {
		return cdate;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	private float chargeValue;
	public float getChargeValue()
	{
		return chargeValue;
	}
	public void setChargeValue(float chargeValue)
	{
		this.chargeValue = chargeValue;
	}

	private float addValue;
	public float getAddValue()
	{
		return addValue;
	}
	public void setAddValue(float addValue)
	{
		this.addValue = addValue;
	}
	
	private CustomerTerm termType;
	public CustomerTerm getTermType() {
		return termType;
	}
	public void setTermType(CustomerTerm termType) {
		this.termType = termType;
	}
	
	private long term;
	public long getTerm() {
		return term;
	}
	public void setTerm(long term) {
		this.term = term;
	}

	private float commission_money;
	public float getCommission_money() {
		return commission_money;
	}
	public void setCommission_money(float commission_money) {
		this.commission_money = commission_money;
	}

	private float card_commission_money;
	public float getCard_commission_money() {
		return card_commission_money;
	}
	public void setCard_commission_money(float card_commission_money) {
		this.card_commission_money = card_commission_money;
	}

	// json序列化字段: 充值活动-赠次
	@JSONField(name = "addOnceCardInfos")
	private String giveCountsData;

	@JSONField(name = "addOnceCardInfos")
	public String getGiveCountsData() {
		return giveCountsData;
	}

	@JSONField(name = "addOnceCardInfos")
	public void setGiveCountsData(String giveCountsData) {
		this.giveCountsData = giveCountsData;
	}

	// 标识该次充值活动为次卡充值
	@JSONField(name = "onceCard")
	private boolean isCountsRecharge;

	@JSONField(name = "onceCard")
	public boolean isCountsRecharge() {
		return isCountsRecharge;
	}

	@JSONField(name = "onceCard")
	public void setCountsRecharge(boolean countsRecharge) {
		isCountsRecharge = countsRecharge;
	}

	@Override
	public String getDescription()
	{
		// With no grade name set, the card type falls back to an "all" label, using the count-card
		// wording when isCountsRecharge is true. The base description is appended only when it is
		// non-empty.
		StringBuilder sb = new StringBuilder();
		if (isCountsRecharge)
			sb.append("次卡充值活动，");
		String cardTypeText = getGradeName();
		if (Fusion.isEmpty(cardTypeText))
			cardTypeText = isCountsRecharge ? "全部次卡" : "全部";
		sb.append("会员卡类型：");
		sb.append(cardTypeText);
		if (hasGiveCounts()) {
			if (isCountsRecharge)
				sb.append("，包含次数：");
			else
				sb.append("，赠送次数：");
			sb.append(getGiveCountsDisplay());
		}
		String descr = super.getDescription();
		if(!Fusion.isEmpty(descr)) {
			sb.append("，");
			sb.append(descr);
		}
		return sb.toString();
	}

	@Override
	public String toJSONString() {
		// Starts from the base class serialization and then adds the two amounts under the
		// lowercase keys addvalue and chargevalue, next to whatever keys the base output already
		// holds.
		String jstr = super.toJSONString();
		JSONObject jobj = JSONObject.parseObject(jstr);
		jobj.put("addvalue", getAddValue());
		jobj.put("chargevalue", getChargeValue());
		return jobj.toJSONString();
	}

	// 赠送服务，用于赠送次数；跳过已不存在的服务
	@JSONField(serialize = false)
	public List<OnceCardInfo> getGiveCounts() {
		// Parses the stored JSON on every call, so each call returns a new list. Entries whose
		// service PreferenceCache no longer finds are dropped from the result but stay in
		// giveCountsData.
		if (Fusion.isEmpty(giveCountsData))
			return new ArrayList<>();
		List<OnceCardInfo> array = JSONObject.parseArray(giveCountsData, OnceCardInfo.class);
		List<OnceCardInfo> result = new ArrayList<>();
		for (OnceCardInfo info: array) {
			if (PreferenceCache.getServiceById(info.getServiceId()) == null)
				continue;
			result.add(info);
		}
		return result;
	}

	@JSONField(deserialize = false)
	public void setGiveCounts(List<OnceCardInfo> giveCounts) {
		// A list that Fusion.isEmpty reports as empty is stored as the literal "[]", so
		// getGiveCounts then parses it to an empty list.
		giveCountsData = Fusion.isEmpty(giveCounts) ? "[]" : OnceCardInfo.toListJsonString(giveCounts);
	}

	@JSONField(serialize = false)
	public boolean hasGiveCounts() {
		// Counts only entries that pass the service filter. Stored data that names only removed
		// services therefore reads as having no bonus counts.
		return !Fusion.isEmpty(getGiveCounts());
	}

	@JSONField(serialize = false)
	public String getGiveCountsDisplay() {
		return hasGiveCounts() ? OnceCardInfo.toListDisplay(getGiveCounts()) : "";
	}

	// 活动的显示文本
	@JSONField(serialize = false)
	public String getSafeDisplay() {
		// Example: a member-card activity named A with chargeValue 100, addValue 20 and some
		// counts gives "A，充值<100>元，赠送<20>元，<counts>", with the amounts formatted by
		// MMCUtil.getFloatToStr. With addValue 0 and no counts, the whole 赠送 part is omitted.
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append("，");
		// Count-card activities show the paid amount and the included counts and ignore addValue.
		// If no counts pass the filter, the text ends right after 包含.
		if (isCountsRecharge) { //次卡充值
			sb.append(MMCUtil.getFloatToStr(chargeValue));
			sb.append("元，包含");
			sb.append(getGiveCountsDisplay());
		} else { //会员卡充值
			sb.append("充值");
			sb.append(MMCUtil.getFloatToStr(chargeValue));
			sb.append("元");
			if (addValue > 0 || hasGiveCounts()) {
				sb.append("，赠送");
				if (addValue > 0) {
					sb.append(MMCUtil.getFloatToStr(addValue));
					sb.append("元");
				}
				if (hasGiveCounts()) {
					// A separator is needed only when a money bonus was written before the counts.
					if (addValue > 0)
						sb.append("，");
					sb.append(getGiveCountsDisplay());
				}
			}
		}
		return sb.toString();
	}
}
