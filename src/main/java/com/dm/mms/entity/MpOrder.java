/*
 * Represents a customer's service order as a list bean whose item, description and speak text are
 * computed on each call from its fields. getItem builds the heading from an optional status, the
 * formatted vdate and the contact's name with an honorific. getDescription adds the headcount,
 * package name, remarks and phone number, and getSpeakString joins the two. The two display flags
 * have setters only and serve to steer getItem.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.OrderStatus;

import java.util.Date;

public class MpOrder extends BeanListItem {

    private int id;

    private OrderStatus status;
    private String uuid;
    private long storeId;
    private String shopName;
    private boolean home;
    private int count;
    private Date vdate;
    /**
     * pay is an int while price is a float, so the paid amount carries no fractional part.
     */
    private int pay;//实付
    private float price;//面价
    private long couponId;
    private Coupon coupon;
    private long customerId;
    private Date udate;
    private String remark;
    private String storeRemark;
    private ServicePackage pack;
    private MpUserAddress address;
    private Delivery delivery;
    private boolean commented;

    private boolean needShowStatus;
    private boolean needHideConfirm=false;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getVdate() {
        return vdate;
    }

    public void setVdate(Date vdate) {
        this.vdate = vdate;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStoreRemark() {
        return storeRemark;
    }

    public void setStoreRemark(String storeRemark) {
        this.storeRemark = storeRemark;
    }

    public ServicePackage getPack() {
        return pack;
    }

    public void setPack(ServicePackage pack) {
        this.pack = pack;
    }

    public MpUserAddress getAddress() {
        return address;
    }

    public void setAddress(MpUserAddress address) {
        this.address = address;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public Date getUdate() {
        return udate;
    }

    public void setUdate(Date udate) {
        this.udate = udate;
    }

    public int getPay() {
        return pay;
    }

    public void setPay(int pay) {
        this.pay = pay;
    }
    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }
    public long getCouponId() {
        return couponId;
    }

    public void setCouponId(long couponId) {
        this.couponId = couponId;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }
    public void setNeedShowStatus(boolean needShowStatus) {
        this.needShowStatus = needShowStatus;
    }

    public void setNeedHideConfirm(boolean needHideConfirm) {
        this.needHideConfirm = needHideConfirm;
    }

    @Override
    public String getItem() {
        StringBuilder buffer = new StringBuilder();
        // Status text is added only when needShowStatus is set, and status must then be non-null
        // because its name is read. A Paid order shows its status unless needHideConfirm is also
        // set, while every other status is always shown. For example, Paid with needHideConfirm
        // true starts directly with the time.
        if (needShowStatus) {
            if(status==OrderStatus.Paid){
                if(!needHideConfirm) {
                    buffer.append(status.getName()).append("，");
                }
            }else {
                buffer.append(status.getName()).append("，");
            }
        }
        // The time part is always present, and it comes first whenever the status is left out.
        buffer.append(MMCUtil.formatResTime(vdate));
        if (address != null && !Fusion.isEmpty(address.getName())) {
            buffer.append("，");
            buffer.append(address.getName());
            // Any gender value other than exactly 男 gets 女士. getGender must return non-null
            // because equals is called on its result.
            buffer.append(address.getGender().equals("男") ? "先生" : "女士");
        }
        return buffer.toString();
    }

    @Override
    public String getDescription() {
        // pack must be set before this is called, since its name is appended without a null check.
        // Remarks and the mobile number are added only when non-empty, each after a full-width
        // comma. For count 2 with no remarks or address, the text is 2人， followed by the package
        // name.
        StringBuilder buffer = new StringBuilder();
        // 人数
        buffer.append(count).append("人，");
        // 套餐
        buffer.append(pack.getName());
        // 用户备注
        if (!Fusion.isEmpty(remark)) {
            buffer.append("，用户备注：").append(remark);
        }
        // 商家备注
        if (!Fusion.isEmpty(storeRemark)) {
            buffer.append("，商家备注：").append(storeRemark);
        }
        if (address != null && !Fusion.isEmpty(address.getMobile())) {
            buffer.append("，").append(address.getMobile());
        }
        return buffer.toString();
    }

    @Override
    public String getSpeakString() {
        // Joining the two with a full-width comma gives the spoken text, so it follows any change
        // to the item or description rules.
        return getItem() + "，" + getDescription();
    }
}
