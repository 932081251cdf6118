package com.dm.mmc.data;

import com.dm.mms.entity.BeanListItem;

/**
 * 行政区划：名称与编码
 */
public class LocationItem extends BeanListItem {

    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LocationItem(String name, String code) {
        super(name);
        this.name = name;
        this.code = code;
    }
}
