/*
 * Represents one goods line for a SupplyGood, with counts, amounts, points, payment, salesperson,
 * operator, store and date. The builders use it for purchase, sale, checkout and commission rows.
 * initItem writes a purchase row, initSaleItem a sale line, initPayItem a checkout summary over a
 * whole cart, and initDeductItem a commission record. Payment names come from PreferenceCache,
 * store names from MemCache and formatting from MMCUtil. Each builder overwrites the BeanListItem
 * item and description, so the last one called decides the text.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.SupplyExpenseType;
import com.dm.mms.enumerate.ValidState;

import java.util.Date;
import java.util.List;

public class SupplyExpense extends BeanListItem {
	private int id;
	private ValidState vs;
	private SupplyExpenseType type;
	private int goodCount;
	private int totalCount;
	private float price;
	private float commission;
	private float singlPrice;
	private String remark;
	private float point;
	private int paymentId;
	private int goodId;
	private int employeeId;
	private String ename;

	private SupplyGood good;
	private int storeId;
	private String gname;
	private Date cdate;
	private Employee operator;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public SupplyExpenseType getType() {
		return type;
	}

	public void setType(SupplyExpenseType type) {
		this.type = type;
	}

	public int getGoodCount() {
		return goodCount;
	}

	public void setGoodCount(int goodCount) {
		this.goodCount = goodCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getGoodId() {
		return goodId;
	}

	public void setGoodId(int goodId) {
		this.goodId = goodId;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}
	
	public int getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}
	
	public float getCommission() {
		return commission;
	}

	public void setCommission(float commission) {
		this.commission = commission;
	}
	
	public Employee getOperator() {
		return operator;
	}

	public float getSinglPrice() {
		return singlPrice;
	}

	public void setSinglPrice(float singlPrice) {
		this.singlPrice = singlPrice;
	}

	public void setOperator(Employee operator) {
		this.operator = operator;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	public SupplyGood getGood() {
		return good;
	}

	public void setGood(SupplyGood good) {
		this.good = good;
	}

	public int getStoreId() {
		return storeId;
	}
	
	public float getPoint() {
		return point;
	}

	public void setPoint(float point) {
		this.point = point;
	}

	/**
	 * Builds a purchase row, so gname, goodCount, price and cdate should be set first. A paymentId
	 * of -1 prints cash, and any other id is looked up in the cached payment list. An unknown id
	 * or a missing list leaves the payment part out entirely.
	 */
	public void initItem() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(gname);
		builder.append("，");
		builder.append("采购数量");
		builder.append(String.valueOf(goodCount));
		builder.append("，");
		builder.append("采购金额");
		builder.append(MMCUtil.getFloatToStr(price));
		builder.append("元，");
		
		if(paymentId == -1) {
			builder.append("现金支付，");
		} else {
			if(PreferenceCache.getPaymentList() != null) {
				for(Payment payment : PreferenceCache.getPaymentList()) {
					if(payment.getId() == paymentId) {
						builder.append(payment.getName());
						// Adds the 支付 suffix only when the configured name lacks it, so a name
						// already ending in 支付 is kept as it is.
						if(!payment.getName().endsWith("支付")) builder.append("支付");
						
						builder.append("，");
						break;
					}
				}
			}
		}
		if(operator !=null){
			builder.append("操作员:");
			builder.append(operator.getName());
			builder.append("，");
		}
		builder.append(MMCUtil.getCommonDateFormat(cdate));
		
		setItem(builder.toString());
		setDescription(null);
		
	}
	
	public void initSaleItem() {
		
		StringBuilder builder = new StringBuilder();
		builder.append(gname);
		builder.append("，");
		builder.append(String.valueOf(goodCount));
		builder.append("件，");
		
		// An empty salesperson name prints 未指定销售人员 rather than a blank label.
		if(Fusion.isEmpty(ename)){
			builder.append("未指定销售人员");
		} else {
			builder.append("销售人员:");
			builder.append(ename);
		}
		
		setItem(builder.toString());
		setDescription(null);
		setSpeakString(null);
		
	}
	
	/**
	 * Summarises the cart passed in, not this line alone: counts, prices and points are summed
	 * over expenses, while the title is this line's gname. Two lines of 2 and 3 items priced 10
	 * and 15 give 5件 and a total price of 25. A null or empty list gives 0件 and a zero total.
	 */
	public void initPayItem(List<SupplyExpense> expenses, boolean isPointsGoods) {
		Util.Log("UtilDebug", "Enter into this initPayItem and this supplyExpenses is:" + JSON.toJSONString(expenses));
		StringBuilder builder = new StringBuilder();
		
		// 结算中需要根据当前购物车的情况来计算商品的总额和价格
		int count = 0;
		float total = 0f;
		float totalPoints = 0f;
		if(!Fusion.isEmpty(expenses)) {
			for(SupplyExpense expense : expenses) {
				count += expense.getGoodCount();
				total += expense.getPrice();
				// point is a float, so the running sum is kept as a float too. 2.5 + 2.5 gives 5.
				totalPoints += expense.getPoint();
			}
		}
		
		builder.append(String.valueOf(count));
		builder.append("件，");
		
		// Points goods show only the point total, and money goods show only the price total.
		if(isPointsGoods) {
			builder.append("积分:");
			builder.append(MMCUtil.getFloatToStr(totalPoints));
		} else {
			builder.append("价格:");
			builder.append(MMCUtil.getFloatToStr(total));
			builder.append("元");
		}
		
		setItem(gname);
		setDescription(builder.toString());
		setSpeakString(null);
		
		setSpeakString(null);
		
	}
	
	/**
	 * Builds a commission row. paymentName is shown only when it is non-empty, and the store name
	 * only when MemCache knows storeId. Otherwise the line ends with a trailing comma after the
	 * date.
	 */
	public void initDeductItem(String paymentName) {
		
		StringBuilder builder = new StringBuilder();
		builder.append(gname);
		builder.append("，");
		builder.append("销售数量");
		builder.append(goodCount);
		builder.append("，");
		
		if(!Fusion.isEmpty(paymentName)) {
			builder.append(paymentName);
			builder.append("，");;
		}
		
		builder.append("销售人员:");
		builder.append((Fusion.isEmpty(ename))?"未指定":ename);
		builder.append("，");
		builder.append("销售提成");
		builder.append(MMCUtil.getFloatToStr(commission));
		builder.append("元，");
		if(!Fusion.isEmpty(operator)){
			builder.append("操作员:");
			builder.append(operator.getName());
			builder.append("，");
		}
		builder.append(MMCUtil.getCommonDateFormat(cdate));
		builder.append("，");
		Store store = MemCache.getStore(storeId);
		if(store != null) {
			builder.append(store.getShopName());
		}
		setItem(builder.toString());
		setDescription(null);
		setSpeakString(null);
		
	}
}
