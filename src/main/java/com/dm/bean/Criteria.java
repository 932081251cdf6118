package com.dm.bean;

/**
 * 查询条件：显示名称与条件字符串
 */
public class Criteria {

    private String name;
    private String criteria;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
