package com.dm.mmc.employee.payroll.entity;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

import java.util.Date;

/**
 * 工资发放记录。money 以分为单位，month 为 yyyyMM
 */
public class PayrollLog extends BeanListItem {

    private Employee employee;
    private int month;
    private int money;
    private int paymentId;
    private String remark;
    private Date cdate;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    @Override
    public String getItem() {
        StringBuilder sb = new StringBuilder();
        if (employee != null) {
            sb.append(employee.getName());
            sb.append("，");
        }
        sb.append(month);
        sb.append("工资");
        sb.append(MMCUtil.getFloatToStr(money / 100f));
        sb.append("元");
        return sb.toString();
    }

    @Override
    public String getDescription() {
        String date = MMCUtil.getCommonDateFormat(cdate);
        return remark == null ? date : date + "，" + remark;
    }
}
