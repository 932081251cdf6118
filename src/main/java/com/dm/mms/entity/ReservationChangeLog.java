/*
 * Records one change to a reservation, keeping JSON snapshots of it before and after in old_date
 * and new_date, and renders them as a single list line. getItem parses both snapshots with
 * fastjson and prints the change time and the operator. It then writes either a deletion or a
 * field-by-field comparison of state, name, phone, head count, visit time and service description.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ReservationChangeLog extends BeanListItem {
    private int id;
    private int storeId;
    private Date cdate;
    private int type; // 1-删除 其他-修改
    private String console;

    private Employee operator;
    private String old_date; // 修改前记录
    private String new_date; // 修改后记录

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public String getConsole() {
        return console;
    }

    public void setConsole(String console) {
        this.console = console;
    }

    public String getNew_date() {
        return new_date;
    }

    public void setNew_date(String new_date) {
        this.new_date = new_date;
    }

    public String getOld_date() {
        return old_date;
    }

    public void setOld_date(String old_date) {
        this.old_date = old_date;
    }

    public Employee getOperator() {
        return operator;
    }

    public void setOperator(Employee operator) {
        this.operator = operator;
    }

    /**
     * Parses the snapshot again on every call, so each call yields a new object and later edits to
     * it are not kept.
     */
    public Reservation getNewReservation() {
        return JSON.parseObject(new_date, Reservation.class);
    }

    public Reservation getOldReservation() {
        return JSON.parseObject(old_date, Reservation.class);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getItem() {
        StringBuilder sb = new StringBuilder();
        // Only the full timestamp pattern is used here, so cdate must be set before getItem is
        // called.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        sb.append(format.format(cdate));
        sb.append("，");
        Employee operator = getOperator();
        if (operator != null) {
            sb.append("操作员：");
            sb.append(operator.getItem());
            sb.append("，");
        }
        Reservation oldRes = getOldReservation();
        Reservation newRes = getNewReservation();
        // A missing old snapshot cannot be described. A type of 1 or a missing new snapshot is
        // shown as a deletion, using the old item and its service description.
        if (oldRes == null) {
            sb.append("未知的修改记录");
        } else if (newRes == null || type == 1) {
            sb.append("删除预约：");
            sb.append(oldRes.getItem());
            sb.append("，");
            sb.append(oldRes.getReservDataDescription());
        } else {
            // The comparison starts from the old name and phone; getTel may return an empty string
            // in special mode, and the new phone is then empty as well.
            sb.append("原预约：");
            sb.append(oldRes.getName());
            sb.append("，");
            sb.append(oldRes.getTel());
            if (oldRes.getState() != newRes.getState()) {
                sb.append("，修改状态为");
                sb.append(newRes.getState().getDescription());
            }
            // Name, phone and service description are compared with equals on the old value, so
            // these must be non-null in the old snapshot. The visit time, by contrast, goes
            // through Objects.equals and shows 未设置 for null.
            if (!oldRes.getName().equals(newRes.getName())) {
                sb.append("，修改预约人为");
                sb.append(newRes.getName());
            }
            if (!oldRes.getTel().equals(newRes.getTel())) {
                sb.append("，修改联系方式为");
                sb.append(newRes.getTel());
            }
            // For example, a change from 2 to 3 gives "，修改到店人数从2人修改为3人".
            if (oldRes.getCustomerCount() != newRes.getCustomerCount()) {
                sb.append("，修改到店人数从");
                sb.append(oldRes.getCustomerCount());
                sb.append("人修改为");
                sb.append(newRes.getCustomerCount());
                sb.append("人");
            }
            if (!Objects.equals(oldRes.getVdate(), newRes.getVdate())) {
                sb.append("，到店时间从");
                sb.append(oldRes.getVdate() == null ? "未设置" : format.format(oldRes.getVdate()));
                sb.append("修改为");
                sb.append(newRes.getVdate() == null ? "未设置" : format.format(newRes.getVdate()));
            }
            if (!oldRes.getReservDataDescription().equals(newRes.getReservDataDescription())) {
                sb.append("，预约项目从");
                sb.append(oldRes.getReservDataDescription());
                sb.append("修改为");
                sb.append(newRes.getReservDataDescription());
            }
        }
        return sb.toString();
    }

    @Override
    public String getDescription() {
        // Change-log rows carry no description line.
        return "";
    }
}
