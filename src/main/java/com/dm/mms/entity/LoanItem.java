/*
 * Represents a salary advance record for an employee and builds its own list text. initItem joins
 * the employee name, a readable year and month derived from the yyyyMM month field, and the
 * formatted amount. It then clears the description and the speak text.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;

import java.util.Date;

public class LoanItem extends BeanListItem {

	private int id;// 主键
	private int storeId;// 门店编号
	private String remark;// 备注
	private int month;// 年月，如yyyyMM
	private float money;// 金额
	private Employee employee;// 员工
	private int paymentId;// 收银编号
	private Date cdate;// 创建时间
	
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public int getStoreId() {
		return storeId;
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
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public float getMoney() {
		return money;
	}
	public void setMoney(float money) {
		this.money = money;
	}
	public Employee getEmployee() {
		return employee;
	}
	public void setEmployee(Employee employee) {
		this.employee = employee;
	}
	public int getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}
	public Date getCdate() {
		return cdate;
	}
	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}
	
	public void initItem() {
		StringBuffer titleBuffer = new StringBuffer();
		// Without an employee, the text starts directly with the month or the amount.
		if(employee != null) {
		titleBuffer.append(employee.getName()).append("，");
		}
		String monthTime=getMonthTime();
		if(!Fusion.isEmpty(monthTime)){
			titleBuffer.append(monthTime).append("，");
		}
		titleBuffer.append("工资预提金额：").append(MMCUtil.getFloatToStr(money)).append("元");

		setItem(titleBuffer.toString());
		setDescription(null);
		setSpeakString(null);
	}
	
	/**
	 * Takes the first four digits as the year and the next two as the month, dropping a leading
	 * zero, so month digits 03 give 3月 and 11 give 11月. Digits beyond six are ignored. A value of
	 * 0 returns an empty string. A nonzero value shorter than six characters throws inside the
	 * try, is printed, and also returns an empty string, because dateTime is set only after both
	 * parts succeed.
	 */
	private String getMonthTime(){
		String year="";
		String months="";
		String dateTime="";
		try{
		if(month!=0){
			year = String.valueOf(month).substring(0,4);// 获得年份
			if ("0".equals(String.valueOf(month).substring(4, 5))) {
				months = String.valueOf(month).substring(5, 6);// 得到月份  
			} else {
				months = String.valueOf(month).substring(4, 6);// 得到月份
			}
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(year);
			buffer.append("年");
			buffer.append(months);
			buffer.append("月");
			dateTime=buffer.toString();
		}
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return dateTime;
	}

}
