package com.dm.mmc.contactus;

import com.dm.mms.entity.BeanListItem;

/**
 * 客服人员：姓名与电话
 */
public class StaffEntity extends BeanListItem {

    private String name;
    private String tel;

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

    @Override
    public String getItem() {
        return name;
    }

    @Override
    public String getDescription() {
        return tel;
    }
}
