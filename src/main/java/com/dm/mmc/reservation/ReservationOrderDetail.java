/*
 * Holds one line of a reservation order form, either a service line or a goods line, fixed at
 * construction. Each line carries its count, assigned employee, assignment type and prices. It
 * renders itself as a list row and as display strings, and converts into a WorkOrderDetail, a
 * ConsumeDetail for service lines or a SupplyExpense for goods lines. Each converter returns null
 * when the fields it needs are missing. Prices are set only through the setters or copyData, so
 * they stay 0 when built from a WorkOrderDetail.
 */
package com.dm.mmc.reservation;

import com.elvator.common.ListItem;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;

/**
 * <p>
 * 用于预约下单时表单设计，统一服务项目和商品项目，两者必然选择一个
 * </p>
 */
public class ReservationOrderDetail extends ListItem {

    /**
     * Fixed kind of the line; it chooses whether service or good drives the text and conversions,
     * and copyData never changes it.
     */
    private final boolean isServiceItem;
    private Service service;
    private SupplyGood good;
    /*技师指定*/
    private Employee employee;
    /**
     * Defaults to one and may be fractional; the converters round it where an integer is needed.
     */
    private float itemCount = 1;
    private float oncePrice;
    private float halfPrice;
    private AssignType assignType = AssignType.APPOINT;


    public ReservationOrderDetail() {
        this.isServiceItem = true;
    }

    public ReservationOrderDetail(boolean isService) {
        this.isServiceItem = isService;
    }

    /**
     * The kind follows whether the detail has a service, but the good is still looked up from the
     * cache by goodId; prices are not taken from the detail.
     */
    public ReservationOrderDetail(WorkOrderDetail detail) {
        this.isServiceItem = detail.getService() != null;
        service = detail.getService();
        good = PreferenceCache.getSupplyGoodById(detail.getGoodId());
        employee = detail.getEmployee();
        itemCount = detail.getServiceCount();
        assignType = detail.getAssignType();
    }

    @Override
    protected String getItem() {
        if (!isSafeData()) {
            return "无效的数据";
        }

        StringBuilder stringBuilder = new StringBuilder();

        if (isServiceItem()) {
            stringBuilder.append(service.getName());
            stringBuilder.append("，")
                    .append(assignType.getDescription());
        } else {
            stringBuilder.append(good.getName());
        }

        // For a service line with count 2 and no employee, the row reads: name, assignment
        // description, the formatted count with unit 次, then 技师不指定. Goods lines use 个 and omit the
        // assignment.
        return stringBuilder.append("，")
                .append(MMCUtil.getFloatStr(itemCount))
                .append(isServiceItem() ? "次" : "个")
                .append("，")
                .append(employee == null ? "技师不指定" : employee.getItem()).toString();
    }

    @Override
    protected String getDescription() {
        return isServiceItem() ? "服务项目" : "商品项目";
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

    public float getItemCount() {
        return itemCount;
    }

    public void setItemCount(float itemCount) {
        this.itemCount = itemCount;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public SupplyGood getGood() {
        return good;
    }

    public void setGood(SupplyGood good) {
        this.good = good;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public AssignType getAssignType() {
        return assignType;
    }

    public void setAssignType(AssignType assignType) {
        this.assignType = assignType;
    }

    /**
     * Copies every field except the final kind, so a line stays a service or goods line whatever
     * it copies from.
     */
    public void copyData(ReservationOrderDetail from) {
        this.oncePrice = from.getOncePrice();
        this.halfPrice = from.getHalfPrice();
        this.service = from.getService();
        this.good = from.getGood();
        this.assignType = from.getAssignType();
        this.employee = from.getEmployee();
        this.itemCount = from.getItemCount();
    }

    public boolean isServiceItem() {
        return isServiceItem;
    }


    public boolean isSafeData() {
        return service != null || good != null;
    }

    /**
     * Decided by the service field, not the kind: a line with a service also needs an employee,
     * while one without needs only a good.
     */
    public boolean canGeneratorWorkOrderDetail() {
        if (service == null) {
            return good != null;
        } else {
            return employee != null;
        }
    }

    public WorkOrderDetail generatorWorkOrderDetail() {
        if (!canGeneratorWorkOrderDetail()) {
            return null;
        }

        WorkOrderDetail detail = new WorkOrderDetail();
        detail.setEmployee(employee);
        detail.setAssignType(assignType);
        detail.setServiceCount(itemCount);

        if (isServiceItem()) {
            detail.setService(service);
            // Duration scales with the count: a service duration of 25 at count 1.5 gives
            // Math.round(37.5) = 38.
            detail.setDuration(Math.round(service.getDuration() * itemCount));
        } else {
            detail.setGoodId(good.getId());
            detail.setGname(good.getName());
        }

        return detail;
    }

    public ConsumeDetail generatorConsumeDetail() {
        // Only a service line with both service and employee converts; prices come from the
        // setters and are 0 unless set.
        if (!isServiceItem || service == null || employee == null) {
            return null;
        }
        ConsumeDetail consumeDetail = new ConsumeDetail();
        consumeDetail.setServiceId(service.getId());
        consumeDetail.setAssignType(assignType);
        consumeDetail.setOncePrice(oncePrice);
        consumeDetail.setHalfPrice(halfPrice);
        consumeDetail.setServiceCount(itemCount);
        consumeDetail.setSname(service.getName());

        consumeDetail.setEmployeeId(employee.getId());
        consumeDetail.setEname(employee.getName());
        return consumeDetail;
    }

    public SupplyExpense generatorSupplyExpense() {
        if (isServiceItem || good == null) {
            return null;
        }
        SupplyExpense supplyExpense = new SupplyExpense();
        supplyExpense.setGood(good);
        supplyExpense.setGname(good.getName());
        supplyExpense.setGoodId(good.getId());
        // The count is rounded for the expense while the price uses the exact count: price 10 at
        // count 2.5 gives a count of 3 but a price of 25.
        supplyExpense.setGoodCount(Math.round(itemCount));
        supplyExpense.setSinglPrice(oncePrice);
        supplyExpense.setPrice(oncePrice * itemCount);
        if (employee != null) {
            supplyExpense.setEmployeeId(employee.getId());
            supplyExpense.setEname(employee.getName());
            // Commission type 0 pays a fixed amount per item (5 × 2 = 10); other types take a
            // percentage of the price (5% of 25 = 1.25).
            supplyExpense.setCommission(good.getCommType() == 0 ? good.getCommission() * itemCount :
                    good.getCommission() * supplyExpense.getPrice() / 100);
        }

        return supplyExpense;
    }

    public String getServiceDisplay() {
        return service == null ? "服务项目未选择" : service.getName();
    }

    public String getGoodDisplay() {
        return good == null ? "商品未选择" : good.getName();
    }

    /**
     * Picks the service or goods placeholder by the line's kind, not by which field is set.
     */
    public String getItemNameDisplay() {
        return isServiceItem() ? getServiceDisplay() : getGoodDisplay();
    }

    public String getEmployeeDisplay() {
        return employee == null ? "技师未选择" : employee.getItem();
    }

    public String getItemCountDisplay() {
        return MMCUtil.getFloatStr(itemCount) + (isServiceItem() ? "次" : "个");
    }
}
