package com.dm.mms.entity;

import java.util.List;

/**
 * AA 结账：工单与本次结账的明细
 */
public class AACheckoutOrder {

    private WorkOrder order;
    private List<WorkOrderDetail> details;

    public WorkOrder getOrder() {
        return order;
    }

    public void setOrder(WorkOrder order) {
        this.order = order;
    }

    public List<WorkOrderDetail> getDetails() {
        return details;
    }

    public void setDetails(List<WorkOrderDetail> details) {
        this.details = details;
    }
}
