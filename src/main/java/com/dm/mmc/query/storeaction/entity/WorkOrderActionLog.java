package com.dm.mmc.query.storeaction.entity;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Date;

/**
 * 工单操作日志
 */
public class WorkOrderActionLog extends BeanListItem {

    private String operatorName;
    private WorkOrderAction action;
    private String content;
    private Date cdate;

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public WorkOrderAction getAction() {
        return action;
    }

    public void setAction(WorkOrderAction action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    @Override
    public String getItem() {
        String mean = action == null ? "" : action.mean;
        return content == null ? mean : mean + "：" + content;
    }

    @Override
    public String getDescription() {
        return "操作员：" + (operatorName == null ? "无（系统操作）" : operatorName) + "，操作时间：" + MMCUtil.getCommonDateFormat(cdate);
    }
}
