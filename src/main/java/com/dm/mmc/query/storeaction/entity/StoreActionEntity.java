package com.dm.mmc.query.storeaction.entity;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.util.Date;

/**
 * 店内操作日志。action 为操作对象，type 为 StoreActionTypeEnum 的序号
 */
public class StoreActionEntity extends BeanListItem {

    private String operatorName;
    private StoreActionEnum action;
    private int type;
    private String content;
    private Date cdate;

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public StoreActionEnum getAction() {
        return action;
    }

    public void setAction(StoreActionEnum action) {
        this.action = action;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
        StringBuilder sb = new StringBuilder();
        sb.append(StoreActionTypeEnum.getByTypeId(type).displayName);
        sb.append(action == null ? "" : action.description);
        if (content != null) {
            sb.append("：");
            sb.append(content);
        }
        return sb.toString();
    }

    @Override
    public String getDescription() {
        return "操作员：" + (operatorName == null ? "无（系统操作）" : operatorName) + "，操作时间：" + MMCUtil.getCommonDateFormat(cdate);
    }
}
