/*
 * Describes one line of an order: the service and its count, the assigned employee, and the
 * customer's rating and comment. The list text is built on each call, and the rating and comment
 * part appears only when needShowComment is set.
 */
package com.dm.mms.entity;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.dm.mms.enumerate.AssignType;

public class MpOrderDetail extends ListItem {

    private long id;
    private float count;
    /**
     * Read by getDescription, which divides it by 20 using integer division before showing it.
     */
    private int prize;

    //服务
    private String serviceName;

    //员工
    private long employeeId;
    private String employeeName;
    private String employeeIcon;

    /**
     * Stored and exposed only; none of the text built here uses it.
     */
    private AssignType assignType;

    //评价
    private boolean needShowComment;
    private String comment;
    private String reply;
    private boolean anonymous;
    private boolean autoComment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    private long serviceId;

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public int getPrize() {
        return prize;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeIcon() {
        return employeeIcon;
    }

    public void setEmployeeIcon(String employeeIcon) {
        this.employeeIcon = employeeIcon;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isAutoComment() {
        return autoComment;
    }

    public void setAutoComment(boolean autoComment) {
        this.autoComment = autoComment;
    }

    public AssignType getAssignType() {
        return assignType;
    }

    public void setAssignType(AssignType assignType) {
        this.assignType = assignType;
    }

    public boolean isNeedShowComment() {
        return needShowComment;
    }

    public void setNeedShowComment(boolean needShowComment) {
        this.needShowComment = needShowComment;
    }

    @Override
    protected String getItem() {
        // Because count is a float, Java renders a whole number with a decimal, so count 1 shows
        // as 1.0次. A null serviceName appends the text null.
        StringBuilder builder = new StringBuilder();
        // 项目名称
        builder.append(serviceName);
        // 次数
        builder.append("，").append(count).append("次");
        return builder.toString();
    }

    @Override
    protected String getDescription() {
        // The employee name is shown only when the id is nonzero and the name is non-empty. A name
        // without an id, or an id without a name, shows 员工未选择.
        StringBuilder builder = new StringBuilder();
        // 员工名字
        if (employeeId != 0 && !Fusion.isEmpty(employeeName)) {
            builder.append("员工：").append(employeeName);
        } else {
            builder.append("员工未选择");
        }

        // Integer division truncates the score: prize 100 gives 5分, 90 gives 4分, and anything
        // below 20 gives 0分. Written comment text takes precedence over the auto-comment flag,
        // which in turn takes precedence over the no-comment message.
        if (needShowComment) {
            // 评分
            builder.append("，").append(prize / 20).append("分");
            // 评论
            if (!Fusion.isEmpty(comment)) {
                builder.append("，").append(comment);
            } else if (autoComment) {
                builder.append("，").append("默认好评");
            } else {
                builder.append("，").append("此用户没有填写评价");
            }
        }

        return builder.toString();
    }

    @Override
    protected String getSpeakString() {
        // Uses the same joining rule as MpOrder, with a full-width comma between the item and the
        // description.
        return getItem() + "，" + getDescription();
    }
}
