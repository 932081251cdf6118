/*
 * Holds one queue change record as a list item. The queue before and the queue after are kept as
 * JSON text and are parsed into Employee lists only when shown. getItem builds the main line from
 * the reason, the superclass description and both queues. getDescription names the operator and
 * adds the superclass item text as the operation time.
 */
package com.dm.mmc.query.storeaction.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

import java.util.ArrayList;
import java.util.List;

/**
 * 排钟变更日志实体类
 */
public class QueueActionLogEntity extends BeanListItem {
    private int operatorId;
    private String operatorName;
    private String last_queue;
    private String queue;
    /**
     * 变更原因
     *
     * @see QueueActionEnum
     */
    private QueueActionEnum type;

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getLast_queue() {
        return last_queue;
    }

    public void setLast_queue(String last_queue) {
        this.last_queue = last_queue;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public QueueActionEnum getType() {
        return type;
    }

    public void setType(QueueActionEnum type) {
        this.type = type;
    }

    /**
     * 转换之前的排钟状态
     *
     * @return 之前的排钟状态
     */
    @JSONField(serialize = false)
    public List<Employee> getOldQueue() {
        // Any exception while parsing gives a new empty list, so the display code receives a list
        // instead of an exception.
        try {
            return JSON.parseArray(last_queue, Employee.class);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 转换之后的排钟状态
     *
     * @return 之后的排钟状态
     */
    @JSONField(serialize = false)
    public List<Employee> getNewQueue() {
        // Same rule as getOldQueue, applied to the queue after the change.
        try {
            return JSON.parseArray(queue, Employee.class);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public String getItem() {
        return "排钟状态变更原因：" + getSafeTypename() + "，" + super.getDescription() + "，变更前：【" + getQueueDisplay(getOldQueue()) + "】 变更后：【" + getQueueDisplay(getNewQueue()) + "】";
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append("操作员：");
        // A null or empty operator name is shown as a system operation.
        if (TextUtils.isEmpty(operatorName)) {
            builder.append("无（系统操作）");
        } else {
            builder.append(operatorName);
        }
        // The time part is added only when the superclass item text is not empty.
        if (!TextUtils.isEmpty(super.getItem())) {
            builder.append("，操作时间：");
            builder.append(super.getItem());
        }
        return builder.toString();
    }

    /**
     * 获取排钟状态显示内容
     */
    private String getQueueDisplay(List<Employee> employees) {
        // Example: an employee with sn "3", no name, turnCount 2 and isLeaved true gives
        // "3号(2圈)(停排)". Entries are separated by "，", and a missing sn or name is skipped, but the
        // turn count is always shown.
        if (Fusion.isEmpty(employees)) {
            return "空";
        }
        StringBuilder builder = new StringBuilder();
        for (Employee employee : employees) {
            if (builder.length() > 0) {
                builder.append("，");
            }
            if (!TextUtils.isEmpty(employee.getSn())) {
                builder.append(employee.getSn());
                builder.append("号");
            }
            if (!TextUtils.isEmpty(employee.getName())) {
                builder.append(employee.getName());
            }
            builder.append("(");
            builder.append(employee.getTurnCount());
            builder.append("圈)");
            if (employee.isLeaved()) {
                builder.append("(停排)");
            }
        }
        return builder.toString();
    }

    private String getSafeTypename() {
        // A null type shows "未知类型" instead of throwing.
        return type == null ? "未知类型" : type.actionName;
    }
}
