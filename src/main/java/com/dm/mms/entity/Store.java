package com.dm.mms.entity;

import java.util.Date;

/**
 * 门店
 */
public class Store extends BeanListItem {

    private String shopName;
    private int cloudId;//云后台编号
    private int ownerId;
    private String tel;
    private String location;
    private String address;
    private String remark;
    private int sdate;//营业起始时间
    private int leftDays;//有效期剩余天数
    private int chargeMonths;//已购买月数
    private int applicantCount;//待处理的加入申请数
    private String imId;
    private String yuyueStart;//预约开始时间
    private String yuyueEnd;//预约结束时间
    private Date cdate;
    private Date vdate;
    private Date fdate;//到期日期

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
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

    public int getSdate() {
        return sdate;
    }

    public void setSdate(int sdate) {
        this.sdate = sdate;
    }

    public int getLeftDays() {
        return leftDays;
    }

    public void setLeftDays(int leftDays) {
        this.leftDays = leftDays;
    }

    public int getChargeMonths() {
        return chargeMonths;
    }

    public void setChargeMonths(int chargeMonths) {
        this.chargeMonths = chargeMonths;
    }

    public int getApplicantCount() {
        return applicantCount;
    }

    public void setApplicantCount(int applicantCount) {
        this.applicantCount = applicantCount;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public String getYuyueStart() {
        return yuyueStart;
    }

    public void setYuyueStart(String yuyueStart) {
        this.yuyueStart = yuyueStart;
    }

    public String getYuyueEnd() {
        return yuyueEnd;
    }

    public void setYuyueEnd(String yuyueEnd) {
        this.yuyueEnd = yuyueEnd;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public Date getVdate() {
        return vdate;
    }

    public void setVdate(Date vdate) {
        this.vdate = vdate;
    }

    public Date getFdate() {
        return fdate;
    }

    public void setFdate(Date fdate) {
        this.fdate = fdate;
    }

    /**
     * The item set by the caller, or the shop name when none was set.
     */
    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? shopName : item;
    }
}
