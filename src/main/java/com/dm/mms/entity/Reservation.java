/*
 * Holds one reservation as a list item: its customer, store, visit time, state, per-customer
 * service lines in data, and the online payment fields, and derives display text and action checks
 * from them. getItem and getTel hide the phone number in special mode unless the current role is
 * BOSS. getDescription adds the payment status and the reasons from getFullerRemark. The can*
 * checks read state, pay, waitRefund and consumeId to decide which actions apply. The generator
 * methods turn each ReservationData into work-order or order-detail rows through PreferenceCache.
 * Fields marked serialize = false are left out when fastjson writes this object.
 */
package com.dm.mms.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.reservation.ReservationOrderDetail;
import com.dm.mms.enumerate.ReservSrc;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.ValidState;
import com.dm.mms.enumerate.WxPayType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 预约
 *
 * @see ReservationData
 * @see ValidState
 * @see ReservState
 */
public class Reservation extends BeanListItem {
    private int id;
    private int storeId;
    private String name;
    private String remark;
    private String tel;
    private int serviceId;
    private String sname;
    private int employeeId;
    private String ename;
    private Date cdate;
    private Date vdate;
    private float hour;

    private int customerId;
    private float times;
    private String src;

    private ValidState vs;
    private ReservState state;
    private Calendar alarmCalendar = null;

    /**
     * Service lines, one per service and customer; the two generator methods and getOrderInfo
     * iterate it without a null or empty check, so it must be set before they are called.
     */
    private List<ReservationData> data;
    private int customerCount;
    private ReservSrc rs;
    private String statusNote; // 状态
    private boolean remind;    // 是否提醒
    @JSONField(serialize = false)
    private boolean commentable;
    @JSONField(serialize = false)
    private boolean commented;
    /**
     * 预约描述项
     */
    private String reservDataDescription;

    // 联网预约支付相关
    @JSONField(serialize = false)
    private int payId;
    @JSONField(serialize = false)
    private String payRecordObj;
    @JSONField(serialize = false)
    private boolean pay;
    @JSONField(serialize = false)
    private float payMoney;
    @JSONField(serialize = false)
    private float realMoney;
    @JSONField(serialize = false)
    private float bonusMoney;
    @JSONField(serialize = false)
    private float couponMoney;
    @JSONField(serialize = false)
    private String useCoupon;
    @JSONField(serialize = false)
    private String payFailReason;
    @JSONField(serialize = false)
    private String refundReason;
    @JSONField(serialize = false)
    private String refuseReason;
    /**
     * True together with a non-empty refundReason means a refund request is pending (see
     * canRefuseRefund); false with a non-empty refuseReason is shown as a refused refund in
     * getDescription.
     */
    @JSONField(serialize = false)
    private boolean waitRefund;
    /**
     * Above zero means the reservation has been consumed: getDescription and getOrderInfo then
     * show 已消费, and canCheckoutPay returns false.
     */
    @JSONField(serialize = false)
    private long consumeId;
    @JSONField(serialize = false)
    private WxPayType payType;
    /**
     * Unlike the payment fields above, this one is serialized; when pay is true, getOrderInfo uses
     * it to list per-line counts instead of a paid amount.
     */
    private boolean onceCard;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Prefixes the store's shop name from MemCache and a full-width comma to the stored item, e.g.
     * shop "A" and item "X" give "A，X". It builds on whatever item is currently stored. A missing
     * store or an empty shop name leaves the item as it was.
     */
    public void resetItem() {
        Store store = MemCache.getStore(storeId);
        String shopName = store == null ? "" : store.getShopName();
        this.setItem((!Fusion.isEmpty(shopName) ? shopName + "，" : "") + super.getItem());
    }

    @Override
    public String getItem() {
        String item = super.getItem();
        // In special mode, a non-BOSS role gets the item with every "，" followed by the phone
        // number removed, so "Name，tel" becomes "Name". A phone number without that leading comma
        // stays in the text.
        if (!MemCache.isSpecialMode() || MemCache.getRole() == Role.BOSS) return item;
        return item.replace("，" + tel, "");
    }

    @Override
    public String getDescription() {
        String prefix = super.getDescription();
        // A remark made only of whitespace counts as empty and adds nothing.
        prefix += ((Fusion.isEmpty(remark) || remark.trim().isEmpty()) ? "" : "，备注：" + remark);
        String postfix;
        // 支付
        if (pay && state != ReservState.REFUNDED) {
            if (waitRefund && !Fusion.isEmpty(refundReason)) {
                postfix = "，申请退款";
            } else if (!waitRefund && !Fusion.isEmpty(refuseReason)) {
                postfix = "，拒绝退款";
            } else if (consumeId > 0) {
                postfix = "，已消费";
            } else {
                postfix = "，已支付";
            }
            prefix += postfix;
        }
        // 未支付
        else if (payId > 0 && !pay && state != ReservState.REFUNDED) {
            prefix += "，待支付";
        }
        // 支付失败
        else if (payId == 0 && !pay && payMoney > 0 && !Fusion.isEmpty(payFailReason)) {
            prefix += "，支付失败！";
        }
        // Reason texts are added after the status word, e.g. "，已支付，退款原因：…".
        String fullerRemark = getFullerRemark();
        if (!TextUtils.isEmpty(fullerRemark)) {
            prefix += fullerRemark;
        }
        return prefix;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The hidden case returns an empty string, not null.
     */
    public String getTel() {
        if (!MemCache.isSpecialMode()) return tel;
        if (MemCache.getRole() == Role.BOSS) return tel;
        return "";
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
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

    public float getHour() {
        return hour;
    }

    public void setHour(float hour) {
        this.hour = hour;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public float getTimes() {
        return times;
    }

    public void setTimes(float times) {
        this.times = times;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public ValidState getVs() {
        return vs;
    }

    public void setVs(ValidState vs) {
        this.vs = vs;
    }

    public ReservState getState() {
        return state;
    }

    public void setState(ReservState state) {
        this.state = state;
    }

    public Calendar getAlarmCalendar() {
        return alarmCalendar;
    }

    public void setAlarmCalendar(Calendar alarmCalendar) {
        this.alarmCalendar = alarmCalendar;
    }

    public List<ReservationData> getData() {
        return data;
    }

    public void setData(List<ReservationData> data) {
        this.data = data;
    }

    public int getCustomerCount() {
        return customerCount;
    }

    public void setCustomerCount(int customerCount) {
        this.customerCount = customerCount;
    }

    public ReservSrc getRs() {
        return rs;
    }

    public void setRs(ReservSrc rs) {
        this.rs = rs;
    }

    public String getStatusNote() {
        return statusNote;
    }

    public void setStatusNote(String statusNote) {
        this.statusNote = statusNote;
    }

    public boolean isRemind() {
        return remind;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public String getReservDataDescription() {
        return reservDataDescription;
    }

    public void setReservDataDescription(String reservDataDescription) {
        this.reservDataDescription = reservDataDescription;
    }

    public boolean isCommentable() {
        return commentable;
    }

    public void setCommentable(boolean commentable) {
        this.commentable = commentable;
    }

    public boolean isCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }

    public int getPayId() {
        return payId;
    }

    public void setPayId(int payId) {
        this.payId = payId;
    }

    public String getPayRecordObj() {
        return payRecordObj;
    }

    public void setPayRecordObj(String payRecordObj) {
        this.payRecordObj = payRecordObj;
    }

    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public float getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(float payMoney) {
        this.payMoney = payMoney;
    }

    public float getRealMoney() {
        return realMoney;
    }

    public void setRealMoney(float realMoney) {
        this.realMoney = realMoney;
    }

    public float getBonusMoney() {
        return bonusMoney;
    }

    public void setBonusMoney(float bonusMoney) {
        this.bonusMoney = bonusMoney;
    }

    public float getCouponMoney() {
        return couponMoney;
    }

    public void setCouponMoney(float couponMoney) {
        this.couponMoney = couponMoney;
    }

    public String getUseCoupon() {
        return useCoupon;
    }

    public void setUseCoupon(String useCoupon) {
        this.useCoupon = useCoupon;
    }

    public String getPayFailReason() {
        return payFailReason;
    }

    public void setPayFailReason(String payFailReason) {
        this.payFailReason = payFailReason;
    }

    public String getRefundReason() {
        return refundReason;
    }

    public void setRefundReason(String refundReason) {
        this.refundReason = refundReason;
    }

    public String getRefuseReason() {
        return refuseReason;
    }

    public void setRefuseReason(String refuseReason) {
        this.refuseReason = refuseReason;
    }

    public boolean isWaitRefund() {
        return waitRefund;
    }

    public void setWaitRefund(boolean waitRefund) {
        this.waitRefund = waitRefund;
    }

    public long getConsumeId() {
        return consumeId;
    }

    public void setConsumeId(long consumeId) {
        this.consumeId = consumeId;
    }

    public WxPayType getPayType() {
        return payType;
    }

    public void setPayType(WxPayType payType) {
        this.payType = payType;
    }

    public boolean isOnceCard() {
        return onceCard;
    }

    public void setOnceCard(boolean onceCard) {
        this.onceCard = onceCard;
    }

    /**
     * The coupon share counts toward the order total, e.g. payMoney 80 and couponMoney 20 give
     * 100.
     */
    public float getOrderTotalPay() {
        return payMoney + couponMoney;
    }

    /**
     * REFUNDED or COMMENTED states show payment info even when pay is false.
     */
    public boolean canShowPayInfo() {
        return pay || state == ReservState.REFUNDED || state == ReservState.COMMENTED;
    }

    public boolean canRefund() {
        return canShowPayInfo() && state != ReservState.REFUNDED;
    }

    public boolean canRefuseRefund() {
        return waitRefund && !Fusion.isEmpty(refundReason);
    }

    /**
     * These four states are terminal for editing; every other state, including a null state,
     * allows changes.
     */
    public boolean canNotModify() {
        return state == ReservState.CANCELED || state == ReservState.COMMENTED
                || state == ReservState.FINISHED || state == ReservState.REFUNDED;
    }

    /**
     * Checkout is allowed only when nothing has been consumed and the state is none of the four
     * listed; FINISHED still passes.
     */
    public boolean canCheckoutPay() {
        return consumeId <= 0 && state != ReservState.CANCELED && state != ReservState.COMMENTED
                && state != ReservState.REFUSE && state != ReservState.REFUNDED;
    }

    /**
     * Every line's service and employee must resolve in PreferenceCache; empty or null data gives
     * false.
     */
    public boolean canGeneratorWorkOrder() {
        if (Fusion.isEmpty(data)) return false;
        for (ReservationData datum : data) {
            if (PreferenceCache.getServiceById(datum.getServiceId()) == null) return false;
            if (PreferenceCache.getEmployeeById(datum.getEmployeeId()) == null) return false;
        }
        return true;
    }

    /**
     * All or nothing: as soon as one line cannot produce a detail, the list is cleared and the
     * loop stops, so the caller gets either every row or an empty list.
     */
    public List<WorkOrderDetail> generatorWorkOrderDetailList() {
        List<WorkOrderDetail> list = new ArrayList<>();
        for (ReservationData datum : data) {
            WorkOrderDetail tmp = datum.generatorWorkOrderDetail();
            if (tmp == null) {
                list.clear();
                break;
            } else {
                list.add(tmp);
            }
        }
        return list;
    }

    /**
     * Unlike the work-order list, lines whose service is not cached are skipped and the rest are
     * kept.
     */
    public List<ReservationOrderDetail> generatorOrderDetailList() {
        List<ReservationOrderDetail> list = new ArrayList<>();
        for (ReservationData datum : data) {
            ReservationOrderDetail tmp = datum.generatorReservationOrderDetail();
            if (tmp != null) list.add(tmp);
        }
        return list;
    }

    /**
     * Starts with the reservation source's description, so rs must be set. When pay is false, only
     * the source and the item are joined by a full-width comma.
     */
    public String getOrderInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(rs.getDescription());
        if (pay) {
            if (onceCard) {
                // With count 2 for A and 1 for B, the once-card branch produces "，次卡消费服务：2次A，1次B".
                sb.append("，次卡消费服务：");
                for (int i = 0, size = data.size(); i < size; i++) {
                    if (i > 0) sb.append("，");
                    ReservationData ord = data.get(i);
                    sb.append(MMCUtil.getFloatToStr(ord.getCount()));
                    sb.append("次");
                    sb.append(ord.getSname());
                }
            } else {
                // A paid order that is not a once-card order needs payType set; the text is the
                // pay-type display followed by the amount in 元.
                sb.append("，").append(payType.getDisplay());
                sb.append(MMCUtil.getFloatToStr(payMoney));
                sb.append("元");
            }
            if (state == ReservState.REFUNDED) sb.append("，已退款");
            else if (consumeId > 0) sb.append("，已消费");
            else sb.append("，待消费");
        }
        sb.append("，");
        sb.append(getItem());
        return sb.toString();
    }

    /**
     * Empty or null data gives "[]". Otherwise, only the six listed properties of each line are
     * written, because the filter returns true to keep a property.
     */
    public String getDetailListJson() {
        if (Fusion.isEmpty(data)) return "[]";
        return JSON.toJSONString(data, (PropertyFilter) (object, propertyName, propertyValue) -> {
            String[] filter = {"employeeId", "ename", "serviceId", "sname", "count", "customerIndex"};
            for (String aFilter : filter) {
                if (aFilter.equals(propertyName)) return true;
            }
            return false;
        });
    }

    /**
     * Lists the lines with no assigned employee (id 0) or assigned to the current employee. Each
     * line is shown as 指定 or 不指定, then the customer name, visit date, service name and count, e.g.
     * "不指定，顾客Name，<date>，A，2次".
     */
    public List<String> getOwnerDisplay() {
        if (Fusion.isEmpty(data)) return new ArrayList<>();
        List<String> result = new ArrayList<>();
        for (ReservationData rd : data) {
            if (rd.getEmployeeId() == 0 || rd.getEmployeeId() == MemCache.getEmployeeId()) {
                result.add(String.format(Locale.CHINA, "%s，顾客%s，%s，%s，%s次", rd.getEmployeeId() != 0 ? "指定" : "不指定", name, MMCUtil.getCommonDateFormat(vdate),
                        rd.getSname(), MMCUtil.getFloatToStr(rd.getCount())));
            }
        }
        return result;
    }

    /**
     * Each non-empty reason is added with its own label and a leading full-width comma; with no
     * reasons the result is an empty string, which getDescription skips.
     */
    public String getFullerRemark() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(payFailReason)) {
            sb.append("，支付失败原因：");
            sb.append(payFailReason);
        }
        if (!TextUtils.isEmpty(refundReason)) {
            sb.append("，退款原因：");
            sb.append(refundReason);
        }
        if (!TextUtils.isEmpty(refuseReason)) {
            sb.append("，拒绝退款原因：");
            sb.append(refuseReason);
        }
        return sb.toString();
    }
}
