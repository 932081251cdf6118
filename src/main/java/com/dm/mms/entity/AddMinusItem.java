/*
 * Holds one add or deduct entry for an employee's pay. initItem joins the cached employee name,
 * entry name, type label, sign-based add/deduct label, absolute amount, optional date, update time
 * and remark into one display item. getSpeakString reuses that text with a character substitution.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.AddMinusType;
import com.dm.mms.enumerate.ValidState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AddMinusItem extends BeanListItem {

	private int id;
	private int storeId;
	private int employeeId;
	private String name;
	private float value;
	private String remark;
	private Date cdate;
	private Date udate;
	private AddMinusType type;
	private ValidState vs;

	/**
	 * initItem does not read this object; it finds the name by matching employeeId against the
	 * cached employee list.
	 */
	private Employee employee;

	@Override
	public int getId() {
		return id;
	}

	public int getStoreId() {
		return storeId;
	}

	public int getEmployeeId() {
		return employeeId;
	}

	public String getName() {
		return name;
	}

	public float getValue() {
		return value;
	}

	public String getRemark() {
		return remark;
	}

	public Date getCdate() {
		return cdate;
	}

	public AddMinusType getType() {
		return type;
	}

	public ValidState getVs() {
		return vs;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setType(AddMinusType type) {
		this.type = type;
	}

	public void setVs(ValidState vs) {
		this.vs = vs;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Date getUdate() {
		return udate;
	}

	public void setUdate(Date udate) {
		this.udate = udate;
	}

	public void initItem() {
		StringBuilder sb = new StringBuilder();
		// 员工姓名，加减项名称
		List<Employee> employeeList = PreferenceCache.getEmployeeList();
		// If the cache is empty or has no matching id, the name is left out and the text starts
		// with the entry name.
		if (!Fusion.isEmpty(employeeList)) {
			for (Employee empl : employeeList) {
				if (empl.getId() == this.employeeId) {
					sb.append(empl.getName());
					sb.append("，");
					break;
				}
			}
		}
		// A null name is appended as the text "null".
		sb.append(name);
		sb.append("，");
		// 类型
		StringBuilder sb2 = new StringBuilder();
		if (type == AddMinusType.ALL_STUFF_CURRENT_MONTH) {
			sb2.append("所有员工单月");
		} else if (type == AddMinusType.ALL_STUFF_PER_MONTH) {
			sb2.append("所有员工每月");
		} else if (type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH) {
			sb2.append("个别员工单月");
		} else if (type == AddMinusType.SINGLE_STUFF_PER_MONTH) {
			sb2.append("个别员工每月");
		}
		// Zero counts as an add. A value of -150 gives the deduct label followed by getFloatToStr
		// of 150.
		if (value >= 0) {
			sb2.append("加项");
		} else {
			sb2.append("减项");
		}
		sb.append(sb2);
		sb.append("，");
		// 数值
		sb.append(MMCUtil.getFloatToStr(Math.abs(value)));
		sb.append("元，");
		// 日期
		if (type == AddMinusType.ALL_STUFF_CURRENT_MONTH || type == AddMinusType.SINGLE_STUFF_CURRENT_MONTH) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日，");
			sb.append(sdf.format(cdate));
		}
		// 更新时间
		sb.append("更新时间");
		sb.append(MMCUtil.getCommonDateFormat(udate));
		// 备注
		if (!Fusion.isEmpty(remark)) {
			sb.append("，");
			sb.append(remark);
		}
		// 保存
		setItem(sb.toString());
		// With a null description, a speak string built later comes from the item text alone.
		setDescription(null);
	}

	@Override
	@JSONField(serialize = false)
	public String getSpeakString() {
		// Replaces every 单 with 担 in the spoken text only; the displayed item keeps 单.
		return super.getSpeakString().replace("单", "担");
	}

}
