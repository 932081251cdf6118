/*
 * Carries one employee's income totals as a list bean: points, service count, hours, actual
 * service money, actual performance, sales, a deduction, and the related employee and assignment
 * items. It only holds values; nothing here computes or checks them, so every total must be filled
 * in by the caller.
 */
package com.dm.mms.entity;

import java.util.List;

public class EmployeeInCome extends BeanListItem {
	
	private int id;

    private List<AssignItem> assigns;
	
	private int points;//积分
	/**
	 * Stored as a float, so the count may carry a fractional part rather than a whole number.
	 */
	private float serviceCount;//服务次数
	private float hours;//时长
	
	private float realMoney;//实际服务金额
	private float realPay;//实际业绩金额
	private float shouldPay;//销售金额
	
	private float csMoney;
	private float fixDeduct;//上钟扣减
	
	/**
	 * Only a reference is stored, so changes made through it affect that same Employee object.
	 */
	private Employee serviceEmployee;//关联的员工
	
	
	
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public float getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(float serviceCount) {
		this.serviceCount = serviceCount;
	}

	public float getHours() {
		return hours;
	}

	public void setHours(float hours) {
		this.hours = hours;
	}

	public float getRealMoney() {
		return realMoney;
	}

	public void setRealMoney(float realMoney) {
		this.realMoney = realMoney;
	}

	public float getRealPay() {
		return realPay;
	}

	public void setRealPay(float realPay) {
		this.realPay = realPay;
	}

	public float getShouldPay() {
		return shouldPay;
	}

	public void setShouldPay(float shouldPay) {
		this.shouldPay = shouldPay;
	}

	public float getCsMoney() {
		return csMoney;
	}

	public void setCsMoney(float csMoney) {
		this.csMoney = csMoney;
	}

	public float getFixDeduct() {
		return fixDeduct;
	}

	public void setFixDeduct(float fixDeduct) {
		this.fixDeduct = fixDeduct;
	}

	public Employee getServiceEmployee() {
		return serviceEmployee;
	}

	public void setServiceEmployee(Employee serviceEmployee) {
		this.serviceEmployee = serviceEmployee;
	}

    public List<AssignItem> getAssigns() {
        return assigns;
    }

    public void setAssigns(List<AssignItem> assigns) {
        this.assigns = assigns;
    }
}
