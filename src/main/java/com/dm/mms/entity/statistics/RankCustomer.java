package com.dm.mms.entity.statistics;

import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

/**
 * 会员消费排行项
 */
public class RankCustomer extends BeanListItem {

    private String name;
    private float money;//消费金额
    private int count;//消费次数

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getItem() {
        return name;
    }

    @Override
    public String getDescription() {
        return "消费" + count + "次，" + MMCUtil.getFloatToStr(money) + "元";
    }
}
