/*
 * Holds one service line of a reservation: which employee performs which service, how many times,
 * for which customer number, and the once-card prices. initItem fills the list item's title and
 * description text. The two generator methods turn the line into a work-order detail or a
 * reservation order detail, looking up the service and employee in PreferenceCache.
 */
package com.dm.mms.entity;

import com.elvator.support.Fusion;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.reservation.ReservationOrderDetail;
import com.dm.mms.enumerate.AssignType;

import java.util.Date;
import java.util.List;

public class ReservationData extends BeanListItem {
    private int employeeId;
    private String ename;
    private int serviceId;
    private String sname;
    private float count;
    private Date startDate;
    private Date endDate;
    /**
     * Customer number within a reservation, 1 by default; initItem shows it only in new WeChat
     * reservation mode.
     */
    private int customerIndex = 1;

    private float oncePrice;
    private float halfPrice;
    private List<OnceCardInfo> onceCardInfos;

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Returns a placeholder instead of an empty name; initItem reads the field directly and uses
     * its own placeholders.
     */
    public String getEname() {
        return Fusion.isEmpty(ename) ? "技师未指定" : ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getSname() {
        return Fusion.isEmpty(sname) ? "服务未指定" : sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCustomerIndex() {
        return customerIndex;
    }

    public void setCustomerIndex(int customerIndex) {
        this.customerIndex = customerIndex;
    }

    public float getOncePrice() {
        return oncePrice;
    }

    public void setOncePrice(float oncePrice) {
        this.oncePrice = oncePrice;
    }

    public float getHalfPrice() {
        return halfPrice;
    }

    public void setHalfPrice(float halfPrice) {
        this.halfPrice = halfPrice;
    }

    public List<OnceCardInfo> getOnceCardInfos() {
        return onceCardInfos;
    }

    public void setOnceCardInfos(List<OnceCardInfo> onceCardInfos) {
        this.onceCardInfos = onceCardInfos;
    }

    /**
     * Customer number 2, no employee name and count 1.5 give the description "2号顾客，服务人员：不指定 ,
     * 服务次数：1.5次". A whole count is appended as a float, e.g. "1.0次". The speak string is cleared
     * each time.
     */
    public void initItem() {
        if (Fusion.isEmpty(sname))
            setItem("服务项目未指定");
        else
            setItem(sname);
        StringBuilder sb = new StringBuilder();
        if (MemCache.isNewWechatReservation()) {
            sb.append(customerIndex);
            sb.append("号顾客，");
        }
        sb.append("服务人员：").append(Fusion.isEmpty(ename) ? "不指定" : ename);
        sb.append(" , 服务次数：").append(count).append("次");
        setDescription(sb.toString());
        setSpeakString(null);
    }

    /**
     * Returns null unless an employee is assigned and both employee and service are cached.
     * Duration is the count times the service duration, rounded, e.g. count 1.5 and duration 40
     * give 60.
     */
    public WorkOrderDetail generatorWorkOrderDetail() {
        if (employeeId <= 0) return null;
        Employee emp = PreferenceCache.getEmployeeById(employeeId);
        if (emp == null) return null;
        Service service = PreferenceCache.getServiceById(serviceId);
        if (service == null) return null;
        WorkOrderDetail detail = new WorkOrderDetail();
        detail.setService(service);
        detail.setEmployee(emp);
        detail.setServiceCount(count);
        detail.setDuration(Math.round(count * service.getDuration()));
        detail.setAssignType(AssignType.APPOINT);
        return detail;
    }

    /**
     * Only the service has to resolve; the employee may be null, so lines without an assigned
     * employee still produce a detail.
     */
    public ReservationOrderDetail generatorReservationOrderDetail() {
        Service service = PreferenceCache.getServiceById(serviceId);
        if (service == null) return null;
        Employee employee = PreferenceCache.getEmployeeById(employeeId);
        ReservationOrderDetail detail = new ReservationOrderDetail();
        detail.setService(service);
        detail.setEmployee(employee);
        detail.setItemCount(count);
        detail.setOncePrice(oncePrice);
        detail.setHalfPrice(halfPrice);
        return detail;
    }
}
