package com.dm.mmc.data;

/**
 * 门店或员工地址：省、市、区县与详细地址
 */
public class Address {

    private String province;
    private String city;
    private String location;//区县
    private String address;//详细地址

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    /**
     * 省市区县，缺少的部分不写
     */
    public String getFullLocation() {
        StringBuilder sb = new StringBuilder();
        if (province != null) {
            sb.append(province);
        }
        if (city != null) {
            sb.append(city);
        }
        if (location != null) {
            sb.append(location);
        }
        return sb.toString();
    }

    /**
     * 省市区县加详细地址
     */
    public String getFullAddress() {
        return address == null ? getFullLocation() : getFullLocation() + address;
    }
}
