/*
 * Stores one employee's salary figures for a store and month: titled, added, minus and deducted
 * salary, the total, hours and a free-form data string. Extending StatsEntity, it implements
 * getStoreId and getMonth, so code typed against StatsEntity can read its store and month. All
 * values are plain stored fields with no derivation.
 */
package com.dm.mms.entity.statistics;

public class MonthlySalary extends StatsEntity {

    private int id;
    private int storeId;
    private int month;
    private String name;
    private int employeeId;
    private float titledSalary;
    private float addSalary;
    private float minusSalary;
    private float deductSalary;
    private float totalSalary;
    private float totalHours;
    private String data;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    @Override
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public float getTitledSalary() {
        return titledSalary;
    }

    public void setTitledSalary(float titledSalary) {
        this.titledSalary = titledSalary;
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

    public float getDeductSalary() {
        return deductSalary;
    }

    public void setDeductSalary(float deductSalary) {
        this.deductSalary = deductSalary;
    }

    public float getTotalSalary() {
        return totalSalary;
    }

    /**
     * totalSalary is set on its own; nothing here recomputes it from titled, add, minus or deduct
     * salary when those change.
     */
    public void setTotalSalary(float totalSalary) {
        this.totalSalary = totalSalary;
    }

    public float getTotalHours() {
        return totalHours;
    }

    public void setTotalHours(float totalHours) {
        this.totalHours = totalHours;
    }

    public String getData() {
        return data;
    }

    /**
     * data is stored and returned exactly as given, with no parsing or validation here.
     */
    public void setData(String data) {
        this.data = data;
    }
}
