/*
 * Shows one goods sale record as a sectioned list of customer, sold items, payment fields and
 * commands, and in UPDATE mode lets the user edit items, payments, points, remark and date before
 * sending the edited record. The constructor works on a JSON copy of the record, so every edit
 * lands on mSupply rather than on the caller's object. doPreFillList loads customer grades, then
 * the customer, then that grade's price table, returning true while one is pending; each load's
 * callback calls refreshListView. Prices come from the grade's cache through findGoodsPrice, and
 * once items change, dataChanged makes getShouldPay sum the items instead of using the stored
 * total. A failed grade or customer load switches operate to CHECK, which blocks every edit
 * command.
 */
package com.dm.mmc.query.commodity;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.BeanProxy;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableEnumInterface;
import com.dm.mmc.common.TableEnumSectionFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.support.okhttp.model.GoodsModel;
import com.dm.xprinter.XPrinterHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GoodSellInfoListFragment extends TableEnumSectionFragment<GoodSellInfoListFragment.SectionEnum> {
    /**
     * Payment methods offered in the selectors, filled from PreferenceCache only while empty, by
     * doPreFillList or getValidPayments.
     */
    private final List<Payment> allPayments = new ArrayList<>();
    /**
     * Working copy of the record; every edit is written here and this object is what
     * doUpdateSellLog sends.
     */
    private final Supply mSupply;
    /**
     * Taken from mSupply in the constructor, so items added or removed here are part of the record
     * that gets sent.
     */
    private final List<SupplyExpense> supplyDetails;
    private InfoOperate operate;
    private GoodsModel goodsApi;
    /**
     * Loaded only for customer records; its grade selects which price table getGradeId returns.
     */
    private Customer customer;
    /**
     * Set by item, remark and payment edits; makes getShouldPay recompute the total from the items
     * instead of returning the stored value.
     */
    private boolean dataChanged;

    /**
     * Turns each SupplyExpense into a list row. In CHECK mode the row shows name, count and
     * salesperson; otherwise it shows name and count with unit price, line total and salesperson.
     */
    private final BeanProxy.Builder<SupplyExpense> proxy = new BeanProxy.Builder<SupplyExpense>(SupplyExpense.class) {
        @Override
        public String getItem(SupplyExpense cargo) {
            String cargoName = cargo.getGname();
            if (operate == InfoOperate.CHECK) {
                return cargoName;
            }
            return cargoName + "，" + formatUnit(cargo.getGoodCount(), "件");
        }

        @Override
        public String getDesc(SupplyExpense cargo) {
            String empName = cargo.getEname();
            String empStr = "，销售员：" + (TextUtils.isEmpty(empName) ? "不指定" : empName);
            if (operate == InfoOperate.CHECK) {
                return formatUnit(cargo.getGoodCount(), "件") + empStr;
            }
            // findGoodsPrice never returns null, so for price 12.5 and count 3 the row shows total
            // 37.5, and a good with no cached price shows 0.
            SupplyGoodPrice price = findGoodsPrice(cargo.getGoodId());
            return String.format(Locale.CHINA, "单价：%s，总价：%s%s",
                    formatYuan(price.getPrice()),
                    formatYuan(price.getPrice() * cargo.getGoodCount()),
                    empStr);
        }
    };

    public GoodSellInfoListFragment(CommonListActivity parent, Supply logBean, InfoOperate operate, CommonListFragment.RefreshRequestHandler handler) {
        super(parent, handler);
        this.operate = operate;
        // Serializing to JSON and parsing back builds new objects, so edits on this screen leave
        // logBean unchanged.
        mSupply = JSON.parseObject(JSON.toJSONString(logBean), Supply.class);
        supplyDetails = mSupply.getSupplyExpenses();
    }

    /**
     * Non-UPDATE modes need nothing extra and fill at once. The checks run in the order grades,
     * customer, price table because getGradeId depends on the first two. Each returns true after
     * starting an async load, so the list is not filled from incomplete data.
     */
    @Override
    protected boolean doPreFillList() {
        if (operate != InfoOperate.UPDATE) {
            return false;
        }
        if (goodsApi == null)
            goodsApi = ApiModel.Builder.newInstance(GoodsModel.class, mActivity);
        if (Fusion.isEmpty(allPayments)) {
            allPayments.addAll(PreferenceCache.getSafeAllPaymentsList());
            // Sales without a customer cannot use the payment with id -2
            if (!isCustomerLog()) {
                // Stops at the first match, so at most one entry with id -2 is removed.
                for (int i = 0; i < allPayments.size(); i++) {
                    if (allPayments.get(i).getId() == -2) {
                        allPayments.remove(i);
                        break;
                    }
                }
            }
        }
        if (Fusion.isEmpty(PreferenceCache.getCustomerGradeList())) {
            queryCustomerGrades();
            return true;
        }
        // Until customer is set, getGradeId falls back to the non-member grade, so the customer
        // must load before any price lookup.
        if (isCustomerLog() && customer == null) {
            queryCustomerById(mSupply.getCustomerId());
            return true;
        }
        // Null means no price table is cached for this grade yet; syncGoodPrice fetches it and the
        // callback redraws.
        if (PreferenceCache.getSupplygoodprices(getGradeId()) == null) {
            MMCUtil.syncGoodPrice(mActivity, getGradeId(), object -> {
                refreshListView();
            });
            return true;
        }
        return false;
    }

    @Override
    protected List<? extends ListItem> sectionData(SectionEnum sectionEnum) {
        if (sectionEnum == SectionEnum.DETAILS) {
            return proxy.list(supplyDetails);
        }
        return null;
    }

    /**
     * Returns true for rows to hide. Points-paid records hide the money rows and the add-item row;
     * the print row shows only outside UPDATE, and the confirm row only in UPDATE.
     */
    @Override
    protected boolean sourceIsHide(int strId) {
        switch (strId) {
            default:
                return false;
            case R.string.debtvalue:
                // Debt below 0.001 counts as zero, so float leftovers such as 0.0001 show no debt
                // row.
                return mSupply.getDebt() < 0.001;
            case R.string.points:
                return !isEnablePoint();
            case R.string.secondary_pay:
                // && binds before ||, so the row is hidden for points records, or in CHECK mode
                // when no secondary amount above 0.001 exists.
                return isPointsLog() || operate == InfoOperate.CHECK && getSecondaryPaymentInfo() == null;
            case R.string.realpay:
            case R.string.shouldpay:
            case R.string.major_pay:
                return isPointsLog();
            case R.string.customername:
                return !isCustomerLog();
            case R.string.printreceipt:
                return operate == InfoOperate.UPDATE;
            case R.string.add_commodity:
                return isPointsLog() || operate != InfoOperate.UPDATE;
            case R.string.confirm:
                return operate != InfoOperate.UPDATE;
        }
    }

    @Override
    protected String sourceDesc(int strId) {
        switch (strId) {
            default:
                return null;
            case R.string.customername:
                return mSupply.getCname();
            case R.string.consumedate:
                return formatDate(mSupply.getCdate());
            case R.string.debtvalue:
                return formatYuan(mSupply.getDebt());
            case R.string.points:
                // Points-paid records show the points spent; other records show the points earned.
                return formatUnit(isPointsLog() ? mSupply.getPointPaymentValue() : mSupply.getPoints(), "分");
            case R.string.shouldpay:
                return formatYuan(getShouldPay());
            case R.string.realpay:
                return formatYuan(getRealPay());
            case R.string.remark:
                return mSupply.getRemark();
            case R.string.major_pay:
                return getMajorPaymentInfo();
            case R.string.secondary_pay:
                return getSecondaryPaymentInfo();
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Printing runs in every mode, before the mode check below.
        if (cmdItem.cmdStrId == R.string.printreceipt) {
            doPrintTicket();
        }
        // Every other command acts only in UPDATE mode; in CHECK mode tapping them does nothing.
        if (operate != InfoOperate.UPDATE) {
            return;
        }
        switch (cmdItem.cmdStrId) {
            case R.string.major_pay:
                setMajorPayment();
                break;
            case R.string.secondary_pay:
                setSecondaryPayment();
                break;
            case R.string.remark:
                setRemark();
                break;
            case R.string.consumedate:
                setConsumeDate();
                break;
            case R.string.points:
                if (!isPointsLog()) {
                    setPoints();
                }
                break;
            case R.string.confirm:
                doUpdateSellLog();
                break;
            case R.string.add_commodity:
                changeDetails(null);
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Only item rows of an editable record that was not paid in points open the item editor.
        if (operate != InfoOperate.UPDATE || isPointsLog() || !(item instanceof BeanProxy)) {
            return;
        }
        changeDetails(proxy.castItem(item));
    }

    private void doPrintTicket() {
        XPrinterHelper.getInstance().changeActivity(mActivity);
        XPrinterHelper.getInstance().printGoodSell(mSupply, true);
    }

    private void doUpdateSellLog() {
        if (Fusion.isEmpty(supplyDetails)) {
            MMCUtil.syncForcePrompt("商品不能为空！");
            return;
        }
        // Stores the current total on the record before confirming, so the sent record carries the
        // recomputed should-pay.
        mSupply.setShouldPay(getShouldPay());
        ConfirmDialog.open(mActivity, "确定要修改商品销售记录吗？", result -> {
            if (!result) {
                return;
            }
            // Runs only after the user confirms. Every item id is set to 0 before the whole record
            // is sent.
            for (SupplyExpense detail : supplyDetails) {
                detail.setId(0);
            }
            goodsApi.updateSellLog(mSupply, new DefaultApiCallback<DataResponse<Supply>>() {
                @Override
                public void syncSuccess(DataResponse<Supply> response) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    // Only an RC_OK reply passes the returned record to the refresh handler; the
                    // server's message is shown in every case.
                    if (response.getCode() == IResponseCode.RC_OK && handler != null) {
                        handler.onRefreshRequest(response.getObject());
                    }
                }
            });
        });
    }

    /**
     * A null item means add; otherwise the existing item is edited. The editor's callback removes
     * the old item and puts a returned SupplyExpense back at the same index, so editing the second
     * of three items keeps it at index 1; a new item is appended. If the result is not a
     * SupplyExpense, an edited item stays removed.
     */
    private void changeDetails(BeanProxy<SupplyExpense> item) {
        SupplyExpense detail = item == null ? null : item.getData();
        mActivity.enter(new GoodSellDetailInfoFragment(mActivity, detail, object -> {
            int index = -1;
            if (item != null) {
                index = supplyDetails.indexOf(item.getData());
                supplyDetails.remove(item.getData());
            }
            if (object instanceof SupplyExpense) {
                SupplyExpense sellDetail = (SupplyExpense) object;
                if (index < 0) {
                    supplyDetails.add(sellDetail);
                } else {
                    supplyDetails.add(index, sellDetail);
                }
            }
            // Any change marks the data changed before rebalancing, so distributeShouldPay works
            // with the recomputed item total.
            dataChanged = true;
            distributeShouldPay();
            mActivity.back();
            refreshListView();
        }));
    }

    /**
     * Assigns the remaining amount to one payment after the total changes. If a secondary amount
     * exists, it becomes total minus major; otherwise major becomes total minus secondary.
     * Example: total 100, major 60, secondary 30 sets secondary to 40; with secondary 0, major
     * becomes 100.
     */
    private void distributeShouldPay() {
        float shouldPay = getShouldPay();
        float majorPayVal = mSupply.getMajorPaymentValue();
        float major2PayVal = mSupply.getSecondaryPaymentValue();
        if (major2PayVal > 0) {
            mSupply.setSecondaryPaymentValue(shouldPay - majorPayVal);
        } else {
            mSupply.setMajorPaymentValue(shouldPay - major2PayVal);
        }
    }

    private void setMajorPayment() {
        // Customer records change only the major amount and keep its method; other records pick a
        // method first through setPayment.
        if (isCustomerLog()) {
            input("请输入主支付金额", MMCUtil.getFloatToStr(mSupply.getMajorPaymentValue()), false, text -> {
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                mSupply.setMajorPaymentValue(Float.parseFloat(text));
                refreshListView();
            }, null);
            return;
        }
        setPayment(true);
    }

    private void setSecondaryPayment() {
        setPayment(false);
    }

    private void setRemark() {
        input("请输入备注", mSupply.getRemark(), true, text -> {
            dataChanged = true;
            mSupply.setRemark(text);
            refreshListView();
        }, null);
    }

    private void setConsumeDate() {
        openTimeSelector(mSupply.getCdate());
    }

    private void setPoints() {
        // Points-paid records keep their points unchanged.
        if (isPointsLog()) {
            return;
        }
        MmcInputDialog.openInput(this, "请输入获得的积分", String.valueOf(mSupply.getPoints()), InputType.TYPE_CLASS_NUMBER, null, text -> {
            // Empty input stores 0 points.
            int mPointPaymentValue = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
            mSupply.setPoints(mPointPaymentValue);
            refreshListView();
        });
    }

    @Override
    protected void onGetDate(Date date) {
        mSupply.setCdate(date);
        refreshListView();
    }

    /**
     * Opens the shared input dialog. Text mode accepts anything, including empty text; numeric
     * mode allows decimals, and its validator rejects empty input and values below 0.
     */
    private void input(String prompt, String content, boolean isText, InputDialog.IInputHandler callback, DialogInterface.OnDismissListener dismiss) {
        MmcInputDialog.openInput(this, prompt, content, isText ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new Validator() {
            @Override
            public String isValid(String content) {
                if (isText) {
                    return null;
                }
                if (Fusion.isEmpty(content)) {
                    return "内容不能为空！";
                }
                if (Float.parseFloat(content) < 0) {
                    return "输入的数不能小于0！";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return isText ? null : "输入的内容不能为空";
            }
        }, callback, dismiss);
    }

    private void setPayment(boolean isMajor) {
        // Excludes the method already used by the other slot, so major and secondary cannot pick
        // the same payment.
        List<Payment> payList = getValidPayments(isMajor ? mSupply.getSecondaryPaymentId() : mSupply.getMajorPaymentId());
        DataSelector.enter(mActivity, payList, payItem -> {
            if (!(payItem instanceof Payment)) {
                return;
            }
            Payment bean = (Payment) payItem;
            input(
                    isMajor ? "请输入主支付金额" : "请输入次支付金额",
                    formatFloat(isMajor ? mSupply.getMajorPaymentValue() : mSupply.getSecondaryPaymentValue()),
                    false,
                    text -> {
                        // The numeric validator in input rejects empty input, so the text reaching
                        // this point is not empty.
                        float amount = Float.parseFloat(text);
                        if (isMajor) {
                            mSupply.setMajorPaymentId(bean.getId());
                            mSupply.setMajorPaymentName(bean.getName());
                            mSupply.setMajorPaymentValue(amount);
                        } else {
                            mSupply.setSecondaryPaymentId(bean.getId());
                            mSupply.setSecondaryPaymentName(bean.getName());
                            mSupply.setSecondaryPaymentValue(amount);
                        }
                        dataChanged = true;
                        // Both the confirm and the dismiss handlers step back one screen and
                        // redraw.
                        mActivity.back();
                        refreshListView();
                    },
                    dialog -> {
                        mActivity.back();
                        refreshListView();
                    });
        });
    }

    private boolean isCustomerLog() {
        // A customer id above 0 marks a sale tied to a customer; 0 or below means no customer.
        return mSupply.getCustomerId() > 0;
    }

    private boolean isPointsLog() {
        // Such records keep their items and points fixed and hide the money rows.
        return isCustomerLog() && mSupply.getPointPaymentValue() > 0;
    }

    private boolean isEnablePoint() {
        // The points row shows for customer records that already carry earned or spent points, or
        // when the member points switch in MemCache is on.
        return isCustomerLog() && (mSupply.getPoints() > 0 || mSupply.getPointPaymentValue() > 0 || MemCache.getVip_points_turn_on());
    }

    private String getMajorPaymentInfo() {
        return getPaymentName(mSupply.getMajorPaymentId(), mSupply.getMajorPaymentName()) + "：" + formatYuan(mSupply.getMajorPaymentValue());
    }

    private String getSecondaryPaymentInfo() {
        // Amounts up to 0.001 count as no secondary payment; the null result hides its row in
        // CHECK mode.
        if (mSupply.getSecondaryPaymentValue() <= 0.001) {
            return null;
        }
        return getPaymentName(mSupply.getSecondaryPaymentId(), mSupply.getSecondaryPaymentName()) + "：" + formatYuan(mSupply.getSecondaryPaymentValue());
    }

    /**
     * When data has changed, sums unit price times count over the items, e.g. 2 × 5.0 plus 1 × 3.5
     * gives 13.5; goods with no cached price add 0.
     */
    private float getShouldPay() {
        if (dataChanged) {
            float price = 0;
            for (SupplyExpense detail : supplyDetails) {
                price += findGoodsPrice(detail.getGoodId()).getPrice() * detail.getGoodCount();
            }
            return price;
        }
        return mSupply.getShouldPay();
    }

    private float getRealPay() {
        return mSupply.getMajorPaymentValue() + mSupply.getSecondaryPaymentValue();
    }

    private String getPaymentName(int mId, String mName) {
        // Prefers the name from the current payment list and falls back to the name stored on the
        // record when the id is not listed; passing 0 excludes only an id-0 payment.
        for (Payment bean : getValidPayments(0)) {
            if (bean.getId() == mId) return bean.getName();
        }
        return mName;
    }

    /**
     * Returns a new list holding every payment except the one whose id equals uncheckId;
     * allPayments itself is not changed.
     */
    private List<Payment> getValidPayments(int uncheckId) {
        if (Fusion.isEmpty(allPayments)) {
            allPayments.addAll(PreferenceCache.getSafeAllPaymentsList());
        }
        List<Payment> validPayments = new ArrayList<>();
        for (Payment payment : allPayments) {
            if (payment.getId() == uncheckId) continue;
            validPayments.add(payment);
        }
        return validPayments;
    }

    /**
     * Never returns null: a good with no cached price gets a new price object set to 0.
     */
    private SupplyGoodPrice findGoodsPrice(int goodId) {
        SupplyGoodPrice item = PreferenceCache.getSupplyGoodPrice(getGradeId(), goodId);
        if (item == null) {
            item = new SupplyGoodPrice();
            item.setPrice(0);
        }
        return item;
    }

    /**
     * Uses the loaded customer's grade; otherwise the non-member grade, or 0 when none is cached.
     */
    private int getGradeId() {
        if (isCustomerLog() && customer != null) {
            return customer.getGrade().getId();
        }
        CustomerGrade defaultGrade = PreferenceCache.getNoVipGrade();
        return defaultGrade == null ? 0 : defaultGrade.getId();
    }

    private void queryCustomerGrades() {
        AsyncMemCacheUtils.syncCustomerGrades(mActivity, new AsyncMemCacheUtils.AsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... objects) {
                refreshListView();
            }

            @Override
            public void asyncFailed(Object... objects) {
                // Without grades no price table can be chosen, so the screen switches to read-only
                // CHECK mode.
                operate = InfoOperate.CHECK;
                refreshListView();
            }
        });
    }

    private void queryCustomerById(int customerId) {
        ApiModel.Builder.newInstance(CustomerModel.class, mActivity).queryCustomerById(customerId, new DefaultApiCallback<DataResponse<Customer>>() {
            @Override
            public void syncSuccess(DataResponse<Customer> result) {
                // A non-OK code or a missing customer goes through syncFailed, which shows the
                // message and switches to read-only.
                if (result.getCode() != IResponseCode.RC_OK || result.getObject() == null) {
                    syncFailed("该会员已被删除或者不存在，无法修改该消费记录！");
                    return;
                }
                customer = result.getObject();
                refreshListView();
            }

            @Override
            public void syncFailed(String errInfo) {
                MMCUtil.syncForcePrompt(errInfo);
                operate = InfoOperate.CHECK;
                refreshListView();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "购买商品记录查看界面";
    }

    /**
     * Each command section lists the string ids of its rows; DETAILS returns null ids and is the
     * only data section, filled by sectionData from the items.
     */
    enum SectionEnum implements TableEnumInterface<SectionEnum> {
        CUSTOMER,
        APPEND_DETAILS,
        DETAILS,
        PAYMENT,
        CONFIRM,
        OPTIONS;

        @Override
        public int[] idsOfSection() {
            switch (this) {
                default:
                    return null;
                case CUSTOMER:
                    return new int[]{R.string.customername};
                case PAYMENT:
                    return new int[]{
                            R.string.shouldpay,
                            R.string.realpay,
                            R.string.major_pay,
                            R.string.secondary_pay,
                            R.string.points,
                            R.string.debtvalue,
                            R.string.remark,
                            R.string.consumedate
                    };
                case APPEND_DETAILS:
                    return new int[]{R.string.add_commodity};
                case CONFIRM:
                    return new int[]{R.string.confirm};
                case OPTIONS:
                    return new int[]{R.string.printreceipt};
            }
        }

        @Override
        public boolean sectionIsData() {
            return this == DETAILS;
        }
    }
}
