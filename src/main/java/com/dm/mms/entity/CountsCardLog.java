/*
 * Represents one counts-card operation log entry and renders it as a list row. getItem joins the
 * action's log type, the customer's serial when present, the card grade name, any recharge amount
 * and the services parsed from the JSON infos string. getDescription gives the operator, device
 * and time. customer, its grade, action and operator are all dereferenced without checks, so they
 * must be set before either method is called.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.CountsCardLogTypeEnum;

import java.util.Date;
import java.util.List;

public class CountsCardLog extends BeanListItem {
    /**
     * 记录Id
     */
    private int id;

    /**
     *记录时间
     */
    private Date cdate;

    /**
     *  门店Id
     */
    private int storeId;

    /**
     *  客户对象
     */
    private Customer customer;

    /**
     * 充值金额
     */
    private int recharge_money;
    /**
     * 计次卡操作类型
     */
    private CountsCardLogTypeEnum action;
    /**
     * 操作设备
     * 终端名
     */
    private String console;
    /**
     * 操作人员
     */
    private Employee operator;
    /**
     * 操作经历的Json串
     */
    private String infos;

    public String getInfos() {
        return infos;
    }

    public void setInfos(String infos) {
        this.infos = infos;
    }


    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getRecharge_money() {
        return recharge_money;
    }

    public void setRecharge_money(int reMoney) {
        this.recharge_money = reMoney;
    }

    public CountsCardLogTypeEnum getAction() {
        return action;
    }

    public void setAction(CountsCardLogTypeEnum action) {
        this.action = action;
    }

    public String getConsole() {
        return console;
    }

    public void setConsole(String console) {
        this.console = console;
    }

    public Employee getOperator() {
        return operator;
    }

    public void setOperator(Employee operator) {
        this.operator = operator;
    }

    /**
     * Parses infos as a JSON array of OnceCardInfo on every call; empty infos gives null rather
     * than an empty list.
     */
    public List<OnceCardInfo> getOnceCardInfoList() {
        return Fusion.isEmpty(getInfos()) ? null :
                JSON.parseArray(getInfos(), OnceCardInfo.class);
    }

    @Override
    public String getItem() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAction().getLogType());
        sb.append("，");
        if(!Fusion.isEmpty(getCustomer().getSerial())) {
            sb.append(getCustomer().getSerial());
            sb.append("，");
        }
        sb.append(getCustomer().getGrade().getName());
        if (getRecharge_money() != 0) {
            sb.append("，充值：");
            // The stored amount is divided by 100 for display, so 2550 shows as 25.5 yuan.
            sb.append(MMCUtil.getFloatStr(getRecharge_money() / 100.0f));
            sb.append("元");
        }
        List<OnceCardInfo> infos = getOnceCardInfoList();
        if (!Fusion.isEmpty(infos)) {
            // Only RECHARGE is worded as services gained; every other action lists them as
            // consumed.
            sb.append(action == CountsCardLogTypeEnum.RECHARGE ? "，获得服务：" : "，消费服务：");
            for (int i = 0; i < infos.size(); i++) {
                if (i > 0)
                    sb.append("，");
                OnceCardInfo entity = infos.get(i);
                // Counts are stored times ten, so 25 renders as 2.5 uses.
                sb.append(entity.getServiceName()).append(MMCUtil.getFloatStr(entity.getCounts()/10.0f));
                sb.append("次");
            }
        }
        return sb.toString();
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("操作员：");
        sb.append(getOperator().getItem());
        sb.append("，操作设备：");
        // A null console is printed as the text "null", because StringBuilder.append writes that
        // for null.
        sb.append(getConsole());
        sb.append("，操作时间：");
        sb.append(MMCUtil.getCommonDateFormat(getCdate()));
        return sb.toString();
    }

}
