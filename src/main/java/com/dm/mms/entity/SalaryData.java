/*
 * Holds one employee's salary figures (base, additions, subtractions, deductions and a total) with
 * the employee's id and name, as a list item through BeanListItem. Nothing here derives
 * totalSalary from the other amounts, so the total is only what the caller stored.
 */
package com.dm.mms.entity;

public class SalaryData extends BeanListItem {
	private int employeeId;
	private float totalSalary;
	private float addSalary;
	private float minusSalary;
	private float baseSalary;
	private float deductSalary;
	private String name;

	public int getEmployeeId() {
		return employeeId;
	}
	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
}
