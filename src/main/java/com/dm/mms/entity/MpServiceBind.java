/*
 * Binds a service item to an employee and an assignment type, and renders that binding as list
 * text. getItem gives the item's count with one decimal (formatted under Locale.CHINA) followed by
 * its name. getDescription gives the employee name and the assignment type's description, writing
 * fixed placeholder text for whichever is null. getSpeakString joins the two with a full-width
 * comma.
 */
package com.dm.mms.entity;

import com.elvator.common.ListItem;
import com.dm.mms.enumerate.AssignType;

import java.util.Locale;

public class MpServiceBind extends ListItem {

	private int index;
	
	private MpServiceItem serviceItem;
	private Employee employee;
	private AssignType assignType;
	
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	
	public MpServiceItem getServiceItem() { return serviceItem; }
	public void setServiceItem(MpServiceItem serviceItem) { this.serviceItem = serviceItem; }
	
	public Employee getEmployee() { return employee; }
	public void setEmployee(Employee employee) { this.employee = employee; }
	
	public AssignType getAssignType() { return assignType; }
	public void setAssignType(AssignType assignType) { this.assignType = assignType; }
	
	@Override
	protected String getItem() {
		StringBuilder buf = new StringBuilder();
		// With no service item the item text is empty, so getSpeakString then begins with the
		// separator.
		if (serviceItem != null) { buf.append(String.format(Locale.CHINA, "%.1f次 %s", serviceItem.getCount(), serviceItem.getName())); }
		return buf.toString();
	}
	
	@Override
	protected String getDescription() {
		StringBuilder buf = new StringBuilder();
		if (employee != null) { buf.append(employee.getName()); buf.append("，"); }
		else { buf.append("员工未指定，"); }
		if (assignType != null) { buf.append(assignType.getDescription()); }
		else { buf.append("排钟方式未指定"); }
		return buf.toString();
	}
	
	@Override
	protected String getSpeakString() { return getItem() + "，" + getDescription(); }
}
