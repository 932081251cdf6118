/*
 * Holds a supplier good with its string-keyed prices, unit, commission setting, supplier and stock
 * count, and renders it as a list item. initItem fills the inherited description from a
 * SupplyExpense: the current count always, and when details are requested also the average
 * purchase cost, the commission and the remark. It also clears the speak string, so call it after
 * the fields it reads are set.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;
import java.util.HashMap;

public class SupplyGood extends BeanListItem {
	/**
	 * 主键
	 */
	private int id;
	/**
	 * 商户ID
	 */
	private int bossId;
	/**
	 * 商品名称
	 */
	private String name;
	/**
	 * 商品备注
	 */
	private String remark;
	/**
	 * 商品有效性
	 */
	private ValidState vs;
	/**
	 * 商品时间
	 */
	private Date cdate;
	/**
	 * 价格
	 */
	private HashMap<String, Float> prices;
	/**
	 * 商品单位
	 */
	private String unit;
	/**
	 * 提成额度
	 */
	private float commission;
	/**
	 * 提成类型
	 * 1:百分比
	 * 其他:固定金额（元）
	 */
	private int commType;
	/**
	 * 所属供应商
	 */
	private SupplyVendor supplier;
	/**
	 * 当前数量
	 */
	private int currentCount;
	
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public void setBossId(int bossId) {
		this.bossId = bossId;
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
	public HashMap<String, Float> getPrices() {
		return prices;
	}
	public void setPrices(HashMap<String, Float> prices) {
		this.prices = prices;
	}
	public Date getCdate() {
		return cdate;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	public void setVs(ValidState vs) {
		this.vs = vs;
	}
	public SupplyVendor getSupplier() {
		return supplier;
	}
	public void setSupplier(SupplyVendor supplier) {
		this.supplier = supplier;
	}
	public float getCommission() {
		return commission;
	}
	public void setCommission(float commission) {
		this.commission = commission;
	}
	public int getCommType() {
		return commType;
	}
	public void setCommType(int commType) {
		this.commType = commType;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getBossId() {
		return bossId;
	}
	public String getName() {
		return name;
	}
	public ValidState getVs() {
		return vs;
	}
	public int getCurrentCount() {
		return currentCount;
	}
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}	
	/**
	 * 初始化描述
	 */
	public void initItem(SupplyExpense supplyExpense ) {
		// Short form: with details off, only the current count is written, and nothing at all is
		// written when supplyExpense is null.
		initItem(supplyExpense, false);
	}
	
	public void initItem(SupplyExpense supplyExpense, boolean showInformation) {
		StringBuilder sb = new StringBuilder();
		if (supplyExpense != null) {
			sb.append("当前数量");
			sb.append(String.valueOf(supplyExpense.getGoodCount()));
			if (showInformation) {
				// A zero totalCount prints 0 instead of dividing. Otherwise, a price of 120 over a
				// totalCount of 8 gives an average of 15 before MMCUtil.getFloatToStr formats it.
				if (supplyExpense.getTotalCount() == 0) {
					sb.append("，平均采购成本");
					sb.append(0);
				} else {
					sb.append("，平均采购成本");
					sb.append(MMCUtil.getFloatToStr(supplyExpense.getPrice() / supplyExpense.getTotalCount()));
				}
				// commType 1 means commission is a percentage and gets a % suffix; every other
				// value is read as a fixed amount in yuan.
				String commStr = commType == 1 ? MMCUtil.getFloatToStr(commission)
						+ "%" : MMCUtil.getFloatToStr(commission) + "元";
				sb.append("，提成额度");
				sb.append(commStr);
				sb.append("，");
			}
		}
		if (showInformation && !Fusion.isEmpty(remark)) {
			sb.append(remark);
		}
		// An empty builder leaves any earlier description in place instead of overwriting it with
		// an empty string.
		if (sb.length() > 0) {
			this.setDescription(sb.toString());
		}
		this.setSpeakString(null);
	}
}
