package com.dm.mmc.log.charge;

/**
 * 充值提成分配项：员工与提成金额
 */
public class ChargeCommissionItem {

    private int referId;//推荐员工编号
    private float money;

    public int getReferId() {
        return referId;
    }

    public void setReferId(int referId) {
        this.referId = referId;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }
}
