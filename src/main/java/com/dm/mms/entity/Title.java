package com.dm.mms.entity;

import com.dm.mms.enumerate.DeductType;

/**
 * 员工职位
 */
public class Title extends BeanListItem {

    private String name;
    private float salary;//底薪
    private int accumulation;
    private DeductType deduct;//提成策略
    private String data;//提成数据

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSalary() {
        return salary;
    }

    public void setSalary(float salary) {
        this.salary = salary;
    }

    public int getAccumulation() {
        return accumulation;
    }

    public void setAccumulation(int accumulation) {
        this.accumulation = accumulation;
    }

    public DeductType getDeduct() {
        return deduct;
    }

    public void setDeduct(DeductType deduct) {
        this.deduct = deduct;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The item set by the caller, or the name when none was set.
     */
    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? name : item;
    }
}
