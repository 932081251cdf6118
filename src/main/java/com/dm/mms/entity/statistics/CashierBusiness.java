/*
 * Groups a store's cashier money figures with an operator Employee for use as a list item. It only
 * stores values: profit_money and balance_money are set by callers and are not computed here from
 * the receipt and expense figures.
 */
package com.dm.mms.entity.statistics;

import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;

public class CashierBusiness extends BeanListItem {

    /**
     * 门店id
     */
    private int storeId;

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    /**
     * 营业收入
     */
    private float receipt_money;

    /**
     * 营业支出
     */
    private float expense_money;

    /**
     * 最开始一个交款人
     */
    private Employee operator;

    /**
     * 营业额
     */
    private float consume_money;
    /**
     * 会员充值
     */
    private float income_money;

    /**
     * 余额金额
     */
    private float balance_money;

    /**
     * 利润
     */
    private float profit_money;

    /**
     * Leaves every amount at 0 and operator null until the setters are called.
     */
    public CashierBusiness() {
    }


    public float getReceipt_money() {
        return receipt_money;
    }

    public void setReceipt_money(float receipt_money) {
        this.receipt_money = receipt_money;
    }

    public float getExpense_money() {
        return expense_money;
    }

    public void setExpense_money(float expense_money) {
        this.expense_money = expense_money;
    }

    public Employee getOperator() {
        return operator;
    }

    /**
     * Keeps a reference to the given Employee rather than a copy, so later changes to that object
     * show through getOperator; null is accepted.
     */
    public void setOperator(Employee operator) {
        this.operator = operator;
    }

    public float getConsume_money() {
        return consume_money;
    }

    public void setConsume_money(float consume_money) {
        this.consume_money = consume_money;
    }

    public float getIncome_money() {
        return income_money;
    }

    public void setIncome_money(float income_money) {
        this.income_money = income_money;
    }

    public float getBalance_money() {
        return balance_money;
    }

    public void setBalance_money(float balance_money) {
        this.balance_money = balance_money;
    }

    public float getProfit_money() {
        return profit_money;
    }

    public void setProfit_money(float profit_money) {
        this.profit_money = profit_money;
    }
}
