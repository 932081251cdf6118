/*
 * Runs a goods sale screen: it lists the sale lines entered so far, then an add-commodity command,
 * then the payment options once at least one line exists. Adding a line goes from the goods picker
 * through the quantity dialog and its stock check to the salesperson picker, whose handler finally
 * appends the line. Cash and configured payments load customer grades and a grade price list, then
 * calculateTotalShouldPay prices every line and opens the real-pay screen. VIP and points payment
 * skip pricing and pass a Supply to the customer picker. supplyExpenses, goodMap, goodCount,
 * supplyGood and majorPaymentId are shared by these callbacks.
 */
package com.dm.mmc;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.GoodSaleAction;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.enumerate.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 商品销售界面
 */
public class CommoditySalesListFragment extends CommonListFragment {
    /**
     * Sale lines in display order; edits replace a line at the same index, deletes remove it, and
     * the whole list is handed to Supply on payment.
     */
    private final List<SupplyExpense> supplyExpenses = new ArrayList<>();

    /**
     * Set by whichever payment row was clicked and read later, after asynchronous loads, when the
     * Supply is built.
     */
    private int majorPaymentId;
    /**
     * Good id to units already placed on sale lines, so a new quantity is checked against stock
     * minus earlier lines. Example: stock 5 with a line of 3 already stored; entering 3 gives 6 >
     * 5 and is rejected.
     */
    private final HashMap<Integer, Integer> goodMap = new HashMap<>();
    /**
     * Makes the add-commodity flow open automatically on the first fill only.
     */
    private boolean firstEnter = true;
    /**
     * Quantity from the last dialog, used as its prefill and copied into the new line; reset to 1
     * after each line is added.
     */
    private int goodCount = 1;
    /**
     * Good chosen in the picker, held until the salesperson handler builds the line from it.
     */
    private SupplyGood supplyGood = null;
    private Supply supply = null;
    /**
     * Payment rows below the sale lines; null until the first call to syncData.
     */
    private List<Payment> fullPayments = null;

    public CommoditySalesListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    // return true 如果需要联网同步数据
    private boolean syncData() {
        // Assigned before any fetch starts, so later fills skip this block even while the fetch is
        // still running.
        if (null == fullPayments) {
            fullPayments = new ArrayList<>();

            // Deferred so it can run after the payment list has been fetched when the cache has
            // none.
            Runnable r = () -> fullPayments.addAll(PreferenceCache.getSafeAllPaymentsList(PaymentType.MULTI,
                    PaymentType.SQB));

            if (null == PreferenceCache.getPaymentList()) {
                // Both success and error callbacks fill the list and redraw, so the screen updates
                // even if the fetch fails; true tells the caller to stop filling on this pass.
                MMCUtil.syncPayMentList(mActivity, response -> {
                    r.run();
                    refreshListView();
                }, error -> {
                    r.run();
                    refreshListView();
                });
                return true;
            } else {
                r.run();
            }
        }
        return false;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (!Fusion.isEmpty(supplyExpenses)) {
            // initSaleItem runs on every fill, so each line's display reflects its current fields.
            for (SupplyExpense expense : supplyExpenses) {
                expense.initSaleItem();
            }
            listModel.addAll(supplyExpenses);
        }
        listModel.add(new CmdListItem(R.string.add_commodity, mActivity.getString(R.string.add_commodity)));// 添加商品
        // With no sale lines only the add command is listed; payment rows need at least one line.
        if (!Fusion.isEmpty(supplyExpenses)) {
            if(syncData()) {
                // Leaves the payment rows out until the fetch callback calls refreshListView.
                return;
            }
            listModel.addAll(fullPayments);
        }

        if (firstEnter) {
            firstEnter = false;
            // Posted 200 ms later so the goods picker opens after this fill has finished rather
            // than in the middle of it.
            new Handler().postDelayed(() -> onCmdItemClicked(new MmcListItem(R.string.add_commodity, mActivity)), 200);
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.add_commodity:
                addCommodity();
                break;
        }
    }

    private void addCommodity() {
        mActivity.enter(new CommodityInStoreManagerListFragment(mActivity, (data) -> {
            supplyGood = (SupplyGood) data;
            setPurchaseCount(supplyGood);
        }));
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof Payment) {
            Payment payment = (Payment) listItem;
            // A positive id marks a configured payment priced through otherPay; an id of zero or
            // below is a built-in entry dispatched by category.
            if (payment.getId() > 0) {
                otherPay(payment);
            } else {
                switch (payment.getCategory()) {
                    case CASH:
                        cashPay();
                        break;
                    case VIP:
                        vipPay();
                        break;
                    case POINTS:
                        pointsPay();
                        break;
                    default:
                        break;
                }
            }

        } else {
            // Anything that is not a Payment is treated as a sale line.
            updateCommodity(listItem);
        }
    }

    /**
     * Opens the operations menu for a line; its handler closes the menu first, then either
     * confirms deletion or opens the edit screen with the chosen operation.
     */
    private void updateCommodity(ListItem item) {
        if (!(item instanceof SupplyExpense))
            return;
        SupplyExpense expense = (SupplyExpense) item;
        RefreshRequestHandler handler = (opt) -> {
            mActivity.back();

            InfoOperate o = (InfoOperate) opt;
            if (o == InfoOperate.DELETE) {
                ConfirmDialog.open(mActivity, "确定要删除该商品吗？", (y) -> {
                    if (y) {
                        supplyExpenses.remove(item);
                        // Gives the line's units back so the stock check allows them again.
                        // Example: map holds 5, deleted line has 2, map becomes 3.
                        goodMap.put(expense.getGoodId(), getCurrentSupplyGoodCount(expense.getGoodId()) - expense.getGoodCount());
                        refreshListView();
                        MMCUtil.syncPrompt("删除成功！");
                    }
                });
            } else {
                mActivity.enter(new CommoditySalesInfoListFragment(mActivity, expense, (data) -> {
                    // Replacing at the old index keeps the line in the same list position.
                    int index = supplyExpenses.indexOf(item);
                    supplyExpenses.remove(index);
                    supplyExpenses.add(index, (SupplyExpense) data);
                    mActivity.back();
                }, o));
            }
        };

        mActivity.enter(new CommonOperateListFragment(mActivity, "商品操作界面", handler));
    }

    private void cashPay() {
        // Cash goes through the same pricing path as configured payments, differing only in the id
        // stored.
        majorPaymentId = PaymentType.CASH.getId();
        setCommoditySalesPrice(supplyExpenses);
    }

    /**
     * No pricing happens here; the Supply with the current lines and payment id goes to the
     * customer picker inside a GoodSaleAction.
     */
    private void vipPay() {
        majorPaymentId = PaymentType.VIP.getId();
        // 设置默认的付款方式
        GoodSaleAction goodSaleAction = new GoodSaleAction();
        supply = new Supply();
        supply.setSupplyExpenses(supplyExpenses);
        supply.setMajorPaymentId(majorPaymentId);
        goodSaleAction.setSupply(supply);
        mActivity.enter(new CustomerManagerListFragment(mActivity, goodSaleAction));
    }

    private void pointsPay() {
        // Uses the same payment id and Supply as vipPay; the only difference is the point exchange
        // flag.
        majorPaymentId = PaymentType.VIP.getId();
        // 设置默认的付款方式
        GoodSaleAction goodSaleAction = new GoodSaleAction();
        supply = new Supply();
        supply.setSupplyExpenses(supplyExpenses);
        supply.setMajorPaymentId(majorPaymentId);
        goodSaleAction.setSupply(supply);
        goodSaleAction.setPointExchange(true);
        mActivity.enter(new CustomerManagerListFragment(mActivity, goodSaleAction));
    }

    private void otherPay(Payment payment) {
        majorPaymentId = payment.getId();
        setCommoditySalesPrice(supplyExpenses);
    }

    /**
     * Asks for a quantity, checks it against stock minus units already on lines, and on success
     * moves to the salesperson step.
     */
    private void setPurchaseCount(final SupplyGood supplyGood) {

        InputValidator validator = new InputValidator(1, 7, false) {
            @Override
            public String isValid(String str) {
                String result = super.isValid(str);
                if (!Fusion.isEmpty(result)) {
                    return result;
                }
                // Accepts digits with an optional fractional part, e.g. "3" or "2.5"; "2." or ".5"
                // fails.
                Pattern pattern = Pattern.compile("^\\d+$|^\\d+\\.\\d+$");
                Matcher matcher = pattern.matcher(str);
                if (!matcher.matches()) {
                    MMCUtil.syncPrompt("输入格式有误，请检查");
                    return "输入格式有误，请检查";
                } else {
                    float f = Float.parseFloat(str);
                    int i = str.indexOf('.');
                    if (i != -1) {
                        // Allows at most three decimals. Example: "1.234" has its dot at 1 and
                        // length 5, 5 - 1 = 4 passes; "1.2345" gives 5 and is rejected.
                        if (str.length() - i > 4) {
                            return "数字只能精确到小数点后三位";
                        }
                    }
                    if (f <= 0) {
                        return "商品数必须大于0";
                    }

                    return null;
                }
            }
        };

        MmcInputDialog.openInput(this, "请输入商品数量", MMCUtil.getFloatStr(goodCount), true, InputType.TYPE_CLASS_NUMBER,
                validator, text -> {
                    // An empty result falls back to a quantity of 1.
                    if (Fusion.isEmpty(text)) goodCount = 1;
                    else goodCount = Integer.parseInt(text);
                    int count = goodCount + getCurrentSupplyGoodCount(supplyGood.getId());
                    // The stock check counts units already on earlier lines for the same good,
                    // using getCurrentCount as the limit.
                    if (count > supplyGood.getCurrentCount()) {
                        MMCUtil.syncForcePrompt("购买的数量已经大于库存,请重新输入!");
                    } else {
                        setSalesMan();
                    }
                });
    }

    /**
     * Opens the employee picker; its handler builds the line from supplyGood and goodCount, and
     * the employee fields are set only when one was chosen.
     */
    private void setSalesMan() {
        RefreshRequestHandler salesManHandler = (data) -> {
            Employee employee = (Employee) data;
            SupplyExpense expense = new SupplyExpense();
            expense.setGood(supplyGood);
            expense.setGname(supplyGood.getName());
            expense.setGoodId(supplyGood.getId());
            expense.setGoodCount(goodCount);
            if (null != employee) {
                expense.setEmployeeId(employee.getId());
                expense.setOperator(employee);
                expense.setEname(employee.getName());
            }
            supplyExpenses.add(expense);
            // goodMap grows only here, after the line is actually added, so leaving the
            // salesperson screen reserves nothing.
            int count = goodCount + getCurrentSupplyGoodCount(supplyGood.getId());
            goodMap.put(supplyGood.getId(), count);
            // Restores the default so the next quantity dialog is prefilled with 1.
            goodCount = 1;
            mActivity.notifyBackToPreviousLevel(mActivity, 1);// 父Activity刷新列表
            mActivity.back();
        };
        mActivity.enter(new EmployeeManagerListFragment(mActivity, true, salesManHandler));
    }

    private int getCurrentSupplyGoodCount(int id) {
        // A good with no entry, or a null value, counts as 0 units on lines.
        if (!goodMap.containsKey(id)) return 0;
        Integer count = goodMap.get(id);
        return null == count ? 0 : count;
    }

    private void setCommoditySalesPrice(final List<SupplyExpense> supplyExpenses) {
        // Each grade with readonly equal to 1 starts its own pricing pass, and each pass opens the
        // real-pay screen.
        MMCUtil.syncCustomerGrades(this, response -> {
            List<CustomerGrade> grades = MMCUtil.parseListObject(response, CustomerGrade.class);
            for (CustomerGrade grade : grades) {
                if (grade.getReadonly() == 1) {
                    syncGradePrice(supplyExpenses, grade.getId());
                }
            }
        });
    }

    private void syncGradePrice(List<SupplyExpense> supplyExpenses, int gradeId) {
        // Uses the cached price list for the grade when present, otherwise fetches it and prices
        // the lines in the callback.
        List<SupplyGoodPrice> supplygoodprices = PreferenceCache.getSupplygoodprices(gradeId);
        if (null == supplygoodprices) {
            MMCUtil.syncGoodPrice(mActivity, gradeId, (response) -> {
                List<SupplyGoodPrice> goodPrices = MMCUtil.parseListObject(response, SupplyGoodPrice.class);
                calculateTotalShouldPay(supplyExpenses, goodPrices);
            });
        } else {
            calculateTotalShouldPay(supplyExpenses, supplygoodprices);
        }
    }

    /**
     * Builds a fresh Supply and prices each line from the first price entry whose good id matches,
     * summing money and points. Example: 2 units at 15.0 with 3 points each give price 30.0 and 6
     * points; a commission of 10 gives 20.0 when commType is 0 (per unit) and 3.0 otherwise
     * (percent of the line price).
     */
    private void calculateTotalShouldPay(List<SupplyExpense> supplyExpenses, List<SupplyGoodPrice> supplyGoodPrices) {
        GoodSaleAction goodSaleAction = new GoodSaleAction();
        supply = new Supply();
        supply.setMajorPaymentId(majorPaymentId);
        float totalMoney = 0f;
        int totalPoint = 0;
        List<SupplyExpense> supplyExpensesTemp = new ArrayList<>();
        // With no price entries the Supply has no lines attached and the real-pay screen opens
        // with 0 to pay.
        if (Fusion.isEmpty(supplyGoodPrices)) {
            goodSaleAction.setSupply(supply);
            goodSaleAction.setShouldPay(totalMoney);
            goodSaleAction.setRealPay(totalMoney);
            goodSaleAction.setPointExchange(false);
            mActivity.enter(new CommodityRealPayListFragment(mActivity, goodSaleAction));
            return;
        }
        for (SupplyExpense supplyExpense : supplyExpenses) {
            int point = 0;
            // A line with no matching price entry stays at price 0, 0 points and an unchanged
            // commission, but is still included.
            float singlPrice = 0;
            float price = 0;
            for (SupplyGoodPrice supplyGoodPrice : supplyGoodPrices) {
                if (supplyExpense.getGoodId() == supplyGoodPrice.getGood().getId()) {
                    singlPrice = supplyGoodPrice.getPrice();
                    price = supplyExpense.getGoodCount()
                            * supplyGoodPrice.getPrice();
                    point = supplyExpense.getGoodCount()
                            * supplyGoodPrice.getPoints();

                    int commType = supplyExpense.getGood().getCommType();
                    float commission = supplyExpense.getGood().getCommission();
                    supplyExpense.setCommission(commType == 0 ? (supplyExpense.getGoodCount() * commission) : (price * (commission / 100)));
                    break;
                }
            }
            totalMoney += price;
            totalPoint += point;
            supplyExpense.setPrice(price);
            supplyExpense.setSinglPrice(singlPrice);
            supplyExpensesTemp.add(supplyExpense);
        }
        supply.setMajorPaymentValue(totalMoney);
        supply.setPointPaymentValue(totalPoint);
        supply.setSupplyExpenses(supplyExpensesTemp);
        goodSaleAction.setSupply(supply);
        // Should-pay and real-pay both start as the full total; the real-pay screen receives them
        // together.
        goodSaleAction.setShouldPay(totalMoney);
        goodSaleAction.setRealPay(totalMoney);
        goodSaleAction.setPointExchange(false);
        mActivity.enter(new CommodityRealPayListFragment(mActivity, goodSaleAction));
    }

    @Override
    public String getPromptText() {
        return "商品销售界面";
    }
}
