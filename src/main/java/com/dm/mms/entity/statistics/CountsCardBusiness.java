/*
 * Summarises one counted-card grade as its recharge total in cents plus its list of consumption
 * records, and renders them as an item line and a description line. grade and consume_infos must
 * be set before getItemDisplay is called, and the totals loop over consume_infos on every call.
 */
package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.OnceCardInfo;

import java.util.List;

/**
 * 计次卡营业情况
 */
public class CountsCardBusiness {

    /**
     * 计次卡的级别
     */
    private CustomerGrade grade;

    public CustomerGrade getGrade() {
        return grade;
    }

    public void setGrade(CustomerGrade grade) {
        this.grade = grade;
    }

    /**
     * 会员充值
     *
     * @note cents
     */
    private int recharge_money;

    public int getRecharge_money() {
        return recharge_money;
    }

    public void setRecharge_money(int recharge_money) {
        this.recharge_money = recharge_money;
    }

    /**
     * 计次卡消费记录
     *
     * @note OnceCardInfo是借用，该column字段在此不适用
     */
    private List<OnceCardInfo> consume_infos;

    public List<OnceCardInfo> getConsume_infos() {
        return consume_infos;
    }

    /**
     * Adds unitPrice × counts / 1e3f for each record; for example, 2500 × 20 gives 50. An empty
     * list gives 0, and a list that was never set throws NullPointerException.
     */
    public float getTotalCostValue() {
        float totalCost = 0;
        for (OnceCardInfo info : consume_infos) {
            totalCost += info.getUnitPrice() * info.getCounts() / 1e3f;
        }
        return totalCost;
    }

    public void setConsume_infos(List<OnceCardInfo> consume_infos) {
        this.consume_infos = consume_infos;
    }

    /**
     * Plain sum of counts over all records; getItemDisplay divides it by 10, so a sum of 25 is
     * shown as 2.5.
     */
    private int getTotalCounts() {
        int total_counts = 0;
        for (OnceCardInfo info : consume_infos) {
            total_counts += info.getCounts();
        }
        return total_counts;
    }

    /**
     * recharge_money is held in cents, so dividing by 100f turns 12345 into 123.45.
     */
    public String getItemDisplay() {
        return grade.getName() + "，会员充值 " + MMCUtil.getFloatToStr(recharge_money / 100f) + "元"
                + "，累计核销服务项目 " + MMCUtil.getFloatToStr(getTotalCounts() / 10f) + "次"
                + "（折合" + MMCUtil.getFloatToStr(getTotalCostValue()) + "元）";

    }

    public String getDescDisplay() {
        return OnceCardInfo.toListDisplay(consume_infos);
    }
}
