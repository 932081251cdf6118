/*
 * Holds one employee's audited service counts, hours and pay amounts, and turns them into the row
 * text shown for that employee. initItem(boolean) and initItemDescription first call resetName,
 * which overwrites name with the display name from PreferenceCache's employee list. initItem()
 * skips that lookup and uses whatever name is already stored. Each builder writes its text through
 * the inherited setItem or setDescription and then passes null to setSpeakString. In
 * initItem(boolean) and initItemDescription, deductSalary is shown only when
 * MMCUtil.getLookPermission() is true; initItem() shows it regardless.
 */
package com.dm.mms.entity.statistics;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

import java.util.HashMap;
import java.util.List;

public class AuditEmployee  extends BeanListItem{
	private int id;
	private int month;
	/**
	 * Six count/hour pairs (appoint, queue, condition, temp, add, addWork) feed the per-category
	 * figures and the summed totals in the init methods; all are floats, so a count can hold a
	 * fractional value.
	 */
	private float appointCount;
	private float queueCount;
	private float conditionCount;
	private float tempCount;
	private float addCount;
	private float addWorkCount;
	private float appointHour;
	private float queueHour;
	private float tempHour;
	private float conditionHour;
	private float addHour;
	private float addWorkHour;
	private float paidSalary;
	private int employeeId;
	private String name;
	private float totalSalary;
	private float deductSalary;//服务提成
	private float addSalary;
	private float minusSalary;
	private float baseSalary;
	private float cardDeductSalary;
	private float chargeDeductSalary;
	private float loan;
	
	private float sale;//服务推荐提成
	/**
	 * Matched against employee ids in resetName together with employeeId; whichever of the two ids
	 * is met first in list order supplies the display name.
	 */
	private int refId;
	
	private String shopName;
	private int storeId;
	
	/**
	 * Starts as an empty map, so getMaps returns a non-null map until setMaps is given null.
	 * setMaps stores the caller's map object itself, and getMaps hands out that live map, so
	 * changes through either reference are shared. Nothing else in this class reads it.
	 */
	private HashMap<String, List<AuditEmployee>> maps = new HashMap<>();
	
	public HashMap<String, List<AuditEmployee>> getMaps() {
		return maps;
	}

	private float sellDeductSalary;//商品销售提成

	public AuditEmployee() {

	}
	public void setMaps(HashMap<String, List<AuditEmployee>> maps) {
		this.maps = maps;
	}

	public float getAppointCount() {
		return appointCount;
	}

	public void setAppointCount(float appointCount) {
		this.appointCount = appointCount;
	}

	public float getQueueCount() {
		return queueCount;
	}

	public void setQueueCount(float queueCount) {
		this.queueCount = queueCount;
	}

	public float getAppointHour() {
		return appointHour;
	}

	public void setAppointHour(float appointHour) {
		this.appointHour = appointHour;
	}

	public float getQueueHour() {
		return queueHour;
	}

	public void setQueueHour(float queueHour) {
		this.queueHour = queueHour;
	}

	public int getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getTotalSalary() {
		return totalSalary;
	}

	public void setTotalSalary(float totalSalary) {
		this.totalSalary = totalSalary;
	}

	public float getAddSalary() {
		return addSalary;
	}

	public void setAddSalary(float addSalary) {
		this.addSalary = addSalary;
	}

	public float getMinusSalary() {
		return minusSalary;
	}

	public void setMinusSalary(float minusSalary) {
		this.minusSalary = minusSalary;
	}

	public float getBaseSalary() {
		return baseSalary;
	}

	public void setBaseSalary(float baseSalary) {
		this.baseSalary = baseSalary;
	}

	public float getDeductSalary() {
		return deductSalary;
	}

	public void setDeductSalary(float deductSalary) {
		this.deductSalary = deductSalary;
	}

	public int getStoreId() {
		return storeId;
	}

	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public float getChargeDeductSalary() {
		return chargeDeductSalary;
	}

	public void setChargeDeductSalary(float chargeDeductSalary) {
		this.chargeDeductSalary = chargeDeductSalary;
	}

	public float getCardDeductSalary() {
		return cardDeductSalary;
	}

	public void setCardDeductSalary(float cardDeductSalary) {
		this.cardDeductSalary = cardDeductSalary;
	}

	public int getRefId() {
		return refId;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}


	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public float getLoan() {
		return loan;
	}

	public void setLoan(float loan) {
		this.loan = loan;
	}


	public float getAddCount() {
		return addCount;
	}
	public void setAddCount(float addCount) {
		this.addCount = addCount;
	}
	public float getAddHour() {
		return addHour;
	}
	public void setAddHour(float addHour) {
		this.addHour = addHour;
	}
	public float getAddWorkCount() {
		return addWorkCount;
	}
	public void setAddWorkCount(float addWorkCount) {
		this.addWorkCount = addWorkCount;
	}
	public float getAddWorkHour() {
		return addWorkHour;
	}
	
	public void setAddWorkHour(float addWorkHour) {
		this.addWorkHour = addWorkHour;
	}

	public float getPaidSalary() {
		return paidSalary;
	}

	public void setPaidSalary(float paidSalary) {
		this.paidSalary = paidSalary;
	}
	
	/**
	 * Builds the full summary row with full-width comma separators; isMonth adds the base salary
	 * and, with view permission, the payable salary at the end. Example: queueHour 2, appointHour
	 * 1.5 and the other hours 0 give a total hour figure of 3.5, formatted by
	 * MMCUtil.getFloatToStr.
	 */
	public void initItem(boolean isMonth) {
		StringBuilder sb = new StringBuilder();
		// Must run before name is appended, otherwise the row would show the previous name, or
		// null, instead of the cached display name.
		resetName();
		sb.append(name).append("，");
		
		if (!Fusion.isEmpty(shopName)) {
			// Every full-width comma inside the shop name is removed because the same character
			// separates the fields of the row; left in, the shop name would read as several
			// fields.
			sb.append(shopName.replace("，","")).append("，");
		}

		if (MMCUtil.getLookPermission()) {
			sb.append("服务提成").append(MMCUtil.getFloatToStr(deductSalary)).append("元，");
		}

		// 大于0时才显示数值
		if (sale > 0) {
			sb.append("服务推荐提成").append(MMCUtil.getFloatToStr(sale)).append("元，");
		}

		sb.append("加项总额").append(MMCUtil.getFloatToStr(addSalary)).append("元，");
		// minusSalary is printed as its absolute value, so a stored -30 and a stored 30 both show
		// as 30.
		sb.append("减项总额").append(MMCUtil.getFloatToStr(Math.abs(minusSalary))).append("元，");
		// Card and recharge commissions are stored separately but shown as one sum; for example,
		// 20 and 15 show as 35.
		sb.append("办卡充值提成").append(MMCUtil.getFloatToStr(cardDeductSalary + chargeDeductSalary)).append("元，");
		sb.append("商品销售提成").append(MMCUtil.getFloatToStr(sellDeductSalary)).append("元，");

		sb.append("工资预提").append(MMCUtil.getFloatToStr(loan)).append("元，");
		sb.append("轮钟数").append(MMCUtil.getFloatToStr(queueHour)).append("，");
		sb.append("点钟数").append(MMCUtil.getFloatToStr(appointHour)).append("，");
		sb.append("选钟数").append(MMCUtil.getFloatToStr(conditionHour)).append("，");
		sb.append("加钟数").append(MMCUtil.getFloatToStr(addHour)).append("，");
		sb.append("不排钟数").append(MMCUtil.getFloatToStr(tempHour)).append("，");
		sb.append("加班钟数").append(MMCUtil.getFloatToStr(addWorkHour)).append("，");
		// Total hours and total counts add all six categories, unlike initItem(), whose total
		// covers only queue, appoint and add hours.
		sb.append("服务总钟数").append(MMCUtil.getFloatToStr(queueHour + appointHour + conditionHour + tempHour + addHour + addWorkHour)).append("，");
		// The last fixed field has no trailing separator; each optional monthly field below begins
		// with its own comma instead.
		sb.append("服务总次数").append(MMCUtil.getFloatToStr(queueCount + appointCount + conditionCount + tempCount + addCount + addWorkCount));
		
		if (isMonth) {
			sb.append("，保底工资").append(MMCUtil.getFloatToStr(baseSalary)).append("元");
		}
		// Payable salary needs both a monthly view and view permission, while base salary needs
		// only the monthly view.
		if (isMonth && MMCUtil.getLookPermission()) {
			sb.append("，应发工资").append(MMCUtil.getFloatToStr(totalSalary)).append("元");
		}
		setItem(sb.toString());
		setSpeakString(null);
	}
	/**
	 * Short row format with no name lookup: name is used as stored, and a null name is
	 * concatenated as the text "null". Total hours here is queueHour + appointHour + addHour only;
	 * for example, 2, 1.5 and 1 give 4.5.
	 */
	public void initItem() {
		setItem(name + "，点钟数" + MMCUtil.getFloatToStr(appointHour)
		+ "，轮钟数" + MMCUtil.getFloatToStr(queueHour)
				+ "，加钟数" + MMCUtil.getFloatToStr(addHour)
				+ "，总钟数" + MMCUtil.getFloatToStr(queueHour+appointHour+addHour) + "，提成总额" + MMCUtil.getFloatToStr(deductSalary) + "元");
		
		setSpeakString(null);
	}
	/**
	 * Splits the display into item, the resolved name, and description, the breakdown. A category
	 * appears only when its count is above 0, written as its count of times followed by its hours;
	 * for example, queueCount 3 and queueHour 4.5 give the queue entry with 3 and 4.5. The totals
	 * entry is always present, even when every count is 0.
	 */
	public void initItemDescription() {
		resetName();
		setItem(name);
		StringBuilder sb = new StringBuilder();
		if (queueCount>0) {
			sb.append("轮钟").append(MMCUtil.getFloatToStr(queueCount)).append("次").append(MMCUtil.getFloatToStr(queueHour)).append("钟，");
		}
		if (appointCount>0) {
			sb.append("点钟").append(MMCUtil.getFloatToStr(appointCount)).append("次").append(MMCUtil.getFloatToStr(appointHour)).append("钟，");
		}
		if (conditionCount>0) {
			sb.append("选钟").append(MMCUtil.getFloatToStr(conditionCount)).append("次").append(MMCUtil.getFloatToStr(conditionHour)).append("钟，");
		}
		if (addCount>0) {
			sb.append("加钟").append(MMCUtil.getFloatToStr(addCount)).append("次").append(MMCUtil.getFloatToStr(addHour)).append("钟，");
		}
		if (tempCount>0) {
			sb.append("不排钟").append(MMCUtil.getFloatToStr(tempCount)).append("次").append(MMCUtil.getFloatToStr(tempHour)).append("钟，");
		}
		if (addWorkCount>0) {
			sb.append("加班钟数").append(MMCUtil.getFloatToStr(addWorkCount)).append("次").append(MMCUtil.getFloatToStr(addWorkHour)).append("钟，");
		}
		// Sums the counts and hours of all six categories, including those skipped above because
		// their count was 0.
		sb.append("总钟数").append(MMCUtil.getFloatToStr(queueCount+appointCount+conditionCount+tempCount+addCount+addWorkCount)).append("次")
				.append(MMCUtil.getFloatToStr(queueHour+appointHour+conditionHour+tempHour+addHour+addWorkHour)).append("钟，");
		if (MMCUtil.getLookPermission()) {
			sb.append("提成").append(MMCUtil.getFloatToStr(deductSalary)).append("元，");
		}
		// A null or empty shopName adds nothing here. Only one leading
		// full-width comma is dropped.
		if (!Fusion.isEmpty(shopName)) {
		sb.append(
				shopName.charAt(0)=='，'?
						shopName.substring(1, shopName.length())
						:shopName
				);
		}
		
		setDescription(sb.toString());
		setSpeakString(null);
	}

	/**
	 * Walks the cached employee list once and stops at the first employee whose id equals refId or
	 * employeeId. For example, with list order [id 5, id 7], refId 7 and employeeId 5, id 5 is
	 * reached first and its display name wins. If the list is null or no id matches, name keeps
	 * its previous value.
	 */
	private void resetName() {
		List<Employee> employeeList = PreferenceCache.getEmployeeList();
		if (employeeList != null) {
			for (Employee employee : employeeList) {
				if (refId != employee.getId()) {
					if (employeeId == employee.getId()) {
						name = employee.getDisplayName();
						break;
					}
				}else {
					name = employee.getDisplayName();
					break;
				}
			}
		}
	}

	public float getConditionCount() {
		return conditionCount;
	}
	public float getConditionHour() {
		return conditionHour;
	}
	public float getTempCount() {
		return tempCount;
	}
	public float getTempHour() {
		return tempHour;
	}
	public void setConditionCount(float conditionCount) {
		this.conditionCount = conditionCount;
	}
	public void setConditionHour(float conditionHour) {
		this.conditionHour = conditionHour;
	}
	public void setTempCount(float tempCount) {
		this.tempCount = tempCount;
	}
	public void setTempHour(float tempHour) {
		this.tempHour = tempHour;
	}

	public float getSellDeductSalary() {
		return sellDeductSalary;
	}

	public void setSellDeductSalary(float sellDeductSalary) {
		this.sellDeductSalary = sellDeductSalary;
	}

	public float getSale() {
		return sale;
	}

	public void setSale(float sale) {
		this.sale = sale;
	}
}
