/*
 * Records one cashier cash movement and turns it into display text. Callers fill the fields and
 * then call init, which writes the composed line into the inherited item through setItem. The
 * action decides which of the three amounts appear and what each one means, so cash, cash1 and
 * cash2 play different roles per action.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.CashierAction;

import java.util.Date;

public class CashierLog extends BeanListItem
{
	private int storeId;
	public int getStoreId()
	{
		return storeId;
	}
	public void setStoreId(int storeId)
	{
		this.storeId = storeId;
	}

	/**
	 * Primary amount. It is the sum left for the incoming employee on ONDUTY, and the withdrawn or
	 * supplied sum on TAKE, SUPPLY and TAKEBY.
	 */
	private float cash;
	public float getCash()
	{
		return cash;
	}
	public void setCash(float cash)
	{
		this.cash = cash;
	}

	/**
	 * Secondary amount. It is the sum taken away by the on-duty employee on ONDUTY, and the
	 * balance after the move on TAKE and SUPPLY; TAKEBY never prints it.
	 */
	private float cash1;
	public float getCash1()
	{
		return cash1;
	}
	public void setCash1(float cash1)
	{
		this.cash1 = cash1;
	}

	/**
	 * Printed only for ONDUTY, as the incoming employee's remaining sum, and for TAKEBY, as the
	 * balance left after the withdrawal.
	 */
	private float cash2;
	public float getCash2()
	{
		return cash2;
	}
	public void setCash2(float cash2)
	{
		this.cash2 = cash2;
	}

	private CashierAction action;
	public void setAction(CashierAction action)
	{
		this.action = action;
	}
	public CashierAction getAction()
	{
		return action;
	}

	private int employeeId;
	public int getEmployeeId()
	{
		return employeeId;
	}
	public void setEmployeeId(int employeeId)
	{
		this.employeeId = employeeId;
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

	private Employee operator;
	public Employee getOperator()
	{
		return operator;
	}
	public void setOperator(Employee operator)
	{
		this.operator = operator;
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
	
	/**
	 * Must run after the fields are set, because it reads them once and stores the resulting text;
	 * later setter calls do not refresh the item. An action outside the four handled ones, or a
	 * null action, yields only the optional remark and the date.
	 */
	public void init()
	{
		StringBuilder sb = new StringBuilder();
		if(action==CashierAction.ONDUTY)
		{
			sb.append("接班员工：");
			sb.append(name);
			sb.append("，");
			sb.append("当班员工：");
			// operator is dereferenced here and in the TAKE and SUPPLY branches, so it must be set
			// for those actions.
			sb.append(operator.getItem());
			sb.append("，");
			sb.append("当班人员取走金额：");
			sb.append(MMCUtil.getFloatToStr(cash1));
			sb.append("，");
			sb.append("留给接班人员金额：");
			sb.append(MMCUtil.getFloatToStr(cash));
			sb.append("，");
			sb.append("接班人员剩余金额：");
			sb.append(MMCUtil.getFloatToStr(cash2));
			sb.append("，");
		}
		else if(action==CashierAction.TAKE)
		{
			sb.append("提款员工：");
			sb.append(name);
			sb.append("，");
			sb.append("当班员工：");
			sb.append(operator.getItem());
			sb.append("，");
			sb.append("提款金额：");
			sb.append(MMCUtil.getFloatToStr(cash));
			sb.append("，");
			sb.append("提款后剩余金额：");
			sb.append(MMCUtil.getFloatToStr(cash1));
			sb.append("，");
		}
		else if(action==CashierAction.SUPPLY)
		{
			sb.append("放款员工：");
			sb.append(name);
			sb.append("，");
			sb.append("当班员工：");
			sb.append(operator.getItem());
			sb.append("，");
			sb.append("放款金额：");
			sb.append(MMCUtil.getFloatToStr(cash));
			sb.append("，");
			sb.append("放款后剩余金额：");
			sb.append(MMCUtil.getFloatToStr(cash1));
			sb.append("，");
		}
		else if(action==CashierAction.TAKEBY)
		{
			sb.append("被提款员工：");
			sb.append(name);
			sb.append("，");
			sb.append("提款金额：");
			sb.append(MMCUtil.getFloatToStr(cash));
			sb.append("，");
			sb.append("提款后余额：");
			sb.append(MMCUtil.getFloatToStr(cash2));
			sb.append("，");
		}
		if(!Fusion.isEmpty(remark))
		{
			sb.append("备注：");
			sb.append(remark);
			sb.append("，");
		}
		// The date closes the text with no trailing separator; every earlier segment ends in a
		// full-width comma.
		sb.append(MMCUtil.getCommonDateFormat(cdate));
		setItem(sb.toString());
	}
}
