package com.dm.mms.entity;

import com.dm.mms.enumerate.ApplicantState;
import com.dm.mms.enumerate.Gender;

import java.util.Date;

/**
 * 申请加入门店的员工
 */
public class Applicant extends BeanListItem {

    private String name;
    private String tel;
    private Gender gender;
    private String identity;
    private String location;
    private String address;
    private String remark;//验证信息
    private ApplicantState state;
    private int storeId;
    private Date cdate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public ApplicantState getState() {
        return state;
    }

    public void setState(ApplicantState state) {
        this.state = state;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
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
