/*
 * Holds the price and points a customer grade pays for a service, and builds the list-row text:
 * the grade's item as the title, with a description of the price and points. When the service
 * allows it, the description also gives the half-time price and points. Half-price terms come from
 * the service's own string or, when that is empty, from a lookup by service id. Per-grade terms
 * come from MMCUtil, with a halving fallback when none exist.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;

public class ServicePrice extends BeanListItem {
	public static final int VM_GRADE = 1;
	public static final int VM_SERVICE = 2;
	
	private int id;
	private float price; //价格
	private int points;  //积分
	
	private Service service;  //服务项
	private CustomerGrade grade;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Service getService() {
		return service;
	}
	public void setService(Service service) {
		this.service = service;
	}
	public CustomerGrade getGrade() {
		return grade;
	}
	public void setGrade(CustomerGrade grade) {
		this.grade = grade;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public int getPoints() {
		return points;
	}
	public void setPoints(int points) {
		this.points = points;
	}

	/**
	 * grade and service must both be set first, because both are read. With isUpdata true, only
	 * the price is shown and the half-price lookup is skipped.
	 */
	public void initItemDescription(boolean isUpdata)
	{
		setItem(grade.getItem());
		StringBuilder builder = new StringBuilder();
		builder.append("价格:");
		builder.append(MMCUtil.getFloatToStr(price));
		builder.append("元");
		
		
		if(!isUpdata) {
			builder.append("，所需积分:");
			builder.append(MMCUtil.getFloatToStr(points));
			builder.append("分");
			
			HalfPrice halfPrice;
			if(Fusion.isEmpty(service.getHalfPrice())) {
				halfPrice = MMCUtil.getHalfPriceById(service.getId());
			} else {
				halfPrice = MMCUtil.getHalfPrice(service);
			}
			
			if(null == halfPrice || halfPrice.getAllowHalfTime() != 1) {
			} else {
				HalfPriceFeature halfPriceFeature;
				halfPriceFeature = MMCUtil.getHalfPriceFeatureByCardTypeId(halfPrice, service.getId(), grade.getId());
				// With no per-grade half-price feature, the code falls back to half the full price
				// and half the points. points is an int, so 5 points gives 2, while a price of 30
				// gives 15.
				if(null == halfPriceFeature) {
					halfPriceFeature = new HalfPriceFeature();
					halfPriceFeature.setMemberTypeId(grade.getId());
					halfPriceFeature.setHalfTimePrice(price / 2);
					halfPriceFeature.setIntegration(points / 2);
				}
				
				builder.append(", 半次价格:");
				builder.append(MMCUtil.getFloatToStr(halfPriceFeature.getHalfTimePrice()));
				builder.append("元");
				
				builder.append(", 半次所需积分:");
				builder.append(MMCUtil.getFloatToStr(halfPriceFeature.getIntegration()));
				builder.append("分");
			}
		}
		
		setDescription(builder.toString());
		setSpeakString(null);
	}
}
