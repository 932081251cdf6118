/*
 * Shows a list screen where the cashier picks a major and an optional secondary payment method
 * with amounts, either for a recharge of a fixed amount or for a work order whose lines are priced
 * here. In work-order mode, beforeInitialize makes sure the store services, the goods (only when a
 * line is a good) and the global service list are cached, syncing any that are missing and
 * re-entering itself from the callback. Once they are cached, initialize prices each line into
 * merged list items, sums shouldPay and sets initialize_over. fillListView draws nothing before
 * initialize_over is set. Clicks then fill the payment fields, and confirming hands a
 * MultiPaymentData to the refresh handler.
 */
package com.dm.ui.fragment.mmc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AccessibilityHelper;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.PaymentManagerListFragment;
import com.dm.mmc.R;
import com.dm.mmc.RealPayListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WorkOrderDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiPaymentSelectFragment extends CommonListFragment {
    /**
     * Android keyboard flags for the amount dialogs: digits plus a decimal point, so amounts like
     * 12.5 can be typed.
     */
    private final static int INPUT_MONEY_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * In recharge mode this comes from the constructor; in work-order mode it starts at 0 and
     * initialize adds each line's price times count to it.
     */
    private float shouldPay = 0;
    /**
     * Starts equal to shouldPay after initialize; the handler then recomputes it as major amount
     * plus secondary amount.
     */
    private float realPay = 0;
    private String remark = "";
    private int member_grade_id;//当前用的哪种的价格展示
    private int current_store_id;

    private List<SupplyGood> goodList;
    private List<Service> serviceList;
    /**
     * Stays false until initialize has finished, so fillListView cannot draw rows from half-built
     * data while async syncs are pending.
     */
    private boolean initialize_over;

    //主支付方式
    private int majorPaymentId;
    private float majorPaymentMoney;
    private String majorPaymentName;
    //次支付方式
    private int secondaryPaymentId;
    private String secondaryPaymentName;
    private float secondaryPaymentMoney;

    /**
     * True only from the amount constructor; it hides the item rows, the should-pay row and the
     * remark row, and skips copying items on confirm.
     */
    private boolean recharge;
    /**
     * Static, so it is shared by every instance: initialize assigns it and fillListView reads it.
     */
    public static Collection<RealPayListFragment.ServiceItem> serviceItems;

    /**
     * 充值的构造器
     */
    public MultiPaymentSelectFragment(CommonListActivity act, RefreshRequestHandler refreshRequestHandler, float shouldPay) {
        super(act, refreshRequestHandler);
        this.shouldPay = shouldPay;
        this.member_grade_id = getReadOnlyGradeId();
        this.current_store_id = PreferenceCache.getCurrentStoreId(mActivity);
        this.recharge = true;
        initialize();
    }

    /**
     * Returns the id of the first cached customer grade whose readonly flag is 1, or 0 if none has
     * it; every price and point lookup here uses that grade.
     */
    private int getReadOnlyGradeId() {
        for (CustomerGrade customerGrade : PreferenceCache.getCustomerGradeList()) {
            if (customerGrade.getReadonly() == 1) return customerGrade.getId();
        }
        return 0;
    }

    /**
     * Stays null for a recharge; otherwise it holds the order lines that initialize turns into
     * list items.
     */
    private List<WorkOrderDetail> workOrderDetails = null;

    public MultiPaymentSelectFragment(CommonListActivity act, RefreshRequestHandler refreshRequestHandler, List<WorkOrderDetail> workOrderDetails) {
        super(act, refreshRequestHandler);
        this.workOrderDetails = workOrderDetails;
        this.member_grade_id = getReadOnlyGradeId();
        this.current_store_id = PreferenceCache.getCurrentStoreId(mActivity);
        this.recharge = false;
        beforeInitialize();
    }

    /**
     * Each missing list starts a sync, puts an empty placeholder in the field and returns; the
     * callback calls this method again. On re-entry the field is non-null, whether filled or still
     * the placeholder, so the same sync is not started twice.
     */
    private void beforeInitialize() {
        if (serviceList == null && (serviceList = PreferenceCache.getStoreServices(current_store_id)) == null) {
            MMCUtil.syncServiceList(this, false, current_store_id, o -> {
                if (o instanceof ArrayList) {
                    if (serviceList == null) serviceList = new ArrayList<>();
                    serviceList.clear();
                    for (Object item : (ArrayList) o) {
                        if (item instanceof Service) serviceList.add((Service) item);
                    }
                }
                beforeInitialize();
            });
            serviceList = new ArrayList<>();
            return;
        }
        //判断有没有服务项目是商品，添加给商品
        boolean hasGoods = false;
        // A line with no service and a positive good id is a good, so the goods list is only
        // loaded when at least one such line exists.
        for (WorkOrderDetail workOrderDetail : workOrderDetails) {
            if (workOrderDetail.getService() == null && workOrderDetail.getGoodId() > 0) {
                hasGoods = true;
                break;
            }
        }
        if (hasGoods) {
            if (goodList == null && (goodList = PreferenceCache.getSupplyGoods()) == null) {
                MMCUtil.syncCommodityList(this, object -> {
                    // After a sync the goods are re-read for the current store only, while the
                    // first cache read takes the unfiltered list.
                    goodList = PreferenceCache.getSupplyGoodByStoreId(AsyncMemCacheUtils.getCurrentStore().getId());
                    beforeInitialize();
                });
                goodList = new ArrayList<>();
                return;
            }
        }
        // The global service list must be cached before initialize, because half-count lines look
        // up their service through PreferenceCache.getServiceById.
        if (PreferenceCache.getServiceList() == null) {
            MMCUtil.syncServiceList(this, true, -1, o -> initialize());
        } else {
            initialize();
        }
    }

    /**
     * Only the work-order path prices lines; the recharge path skips to resetting both payments
     * with shouldPay already set.
     */
    private void initialize() {
        if (!recharge && workOrderDetails != null) {
            Map<Integer, RealPayListFragment.ServiceItem> serviceItemMap = new LinkedHashMap<>();
            for (WorkOrderDetail workOrderDetail : workOrderDetails) {
                RealPayListFragment.ServiceItem serviceItem = null;
                int id = workOrderDetail.getService() != null ? workOrderDetail.getService().getId() : workOrderDetail.getGoodId();
                // Goods are keyed by the negated good id, so a good never meets a service of the same id.
                int key = workOrderDetail.getService() != null ? id : -id;
                float price = 0;
                // A repeat of a service or good already in the map only adds to its count, unless
                // the line is a half count. For example, service 7 at price 30 with counts 1 and 2
                // gives one item of count 3 and adds 30 then 60 to shouldPay.
                if ((serviceItem = serviceItemMap.get(key)) != null && workOrderDetail.getServiceCount() != .5) {
                    serviceItem.addCount(workOrderDetail.getServiceCount());
                    price = serviceItem.getPrice();
                } else {
                    if (workOrderDetail.getService() != null) {
                        Service service = getServiceById(workOrderDetail.getService().getId());
                        price = PreferenceCache.getServicePrice(member_grade_id, id);
                        float points = PreferenceCache.getServicePoint(member_grade_id, id);
                        serviceItem = new RealPayListFragment.ServiceItem(service, price, workOrderDetail.getServiceCount());
                        serviceItem.setPoint((int) points);
                    } else if (workOrderDetail.getGoodId() > 0) {
                        // Good counts are cut to whole numbers, e.g. 2.7 becomes 2, so a good line
                        // can never take the half-count branch below.
                        workOrderDetail.setServiceCount((int) workOrderDetail.getServiceCount());
                        SupplyGood supplyGood = getSupplyGoodById(workOrderDetail.getGoodId());
                        // Goods missing from the loaded list, or with no price for the chosen
                        // grade, are skipped entirely and add nothing to shouldPay.
                        if (supplyGood == null) continue;
                        SupplyGoodPrice priceInfo = PreferenceCache.getSupplyGoodPrice(member_grade_id, workOrderDetail.getGoodId());
                        if (priceInfo == null) continue;
                        price = priceInfo.getPrice();
                        float points = priceInfo.getPoints();
                        serviceItem = new RealPayListFragment.ServiceItem(supplyGood, price, workOrderDetail.getServiceCount());
                        serviceItem.setPoint((int) points);
                    }
                    if (serviceItem == null) continue;
                    // Half-count lines get their own key, Integer.MIN_VALUE plus the current map
                    // size, so they never merge with each other or with full-count lines. For
                    // example, with two entries already in the map, the key is MIN_VALUE+2.
                    serviceItemMap.put(workOrderDetail.getServiceCount() == .5 ? Integer.MIN_VALUE + serviceItemMap.size() : key, serviceItem);
                }
                // Only service lines reach this branch, because good counts were truncated above,
                // so getService() is non-null here.
                if (workOrderDetail.getServiceCount() == .5) {
                    Service byServiceId = PreferenceCache.getServiceById(workOrderDetail.getService().getId());
                    // If the service has a half-price feature for this grade, its half-time price
                    // and points replace half the normal price. Otherwise a price of 30 adds 15 to
                    // shouldPay and gives 15 half points.
                    HalfPriceFeature halfPriceFeature = MMCUtil.getHalfPriceFeatureByCardTypeId(MMCUtil.getHalfPrice(byServiceId), byServiceId.getId(), member_grade_id);
                    if (halfPriceFeature != null) {
                        shouldPay += halfPriceFeature.getHalfTimePrice();
                        serviceItem.setHalfPoint(halfPriceFeature.getIntegration());
                        serviceItem.setHalfPrice(halfPriceFeature.getHalfTimePrice());
                    } else {
                        shouldPay += price * workOrderDetail.getServiceCount();
                        serviceItem.setHalfPoint((int) (price * workOrderDetail.getServiceCount()));
                        serviceItem.setHalfPrice((price * workOrderDetail.getServiceCount()));
                    }
                } else {
                    shouldPay += price * workOrderDetail.getServiceCount();
                }
            }
            // The map's values come back in insertion order, so the rows follow the order of the
            // work-order lines.
            serviceItems = serviceItemMap.values();
        }
        // Both payments are cleared, so confirming requires a fresh choice of major payment.
        realPay = shouldPay;
        majorPaymentId = 0;
        majorPaymentMoney = 0;
        majorPaymentName = "";
        secondaryPaymentId = 0;
        secondaryPaymentName = "";
        secondaryPaymentMoney = 0;
        // Set just before the refresh, after every field is ready, since fillListView returns
        // early while it is false.
        initialize_over = true;
        refreshListView();
    }

    /**
     * Linear search of the store service list; returns null when the id is absent.
     */
    private Service getServiceById(int id) {
        for (Service service : serviceList) {
            if (service.getId() == id) return service;
        }
        return null;
    }

    private SupplyGood getSupplyGoodById(int id) {
        for (SupplyGood supplyGood : goodList) {
            if (supplyGood.getId() == id) return supplyGood;
        }
        return null;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (!initialize_over) {
            return;
        }
        if (!recharge && workOrderDetails != null) {
            list.addAll(serviceItems);
            list.add(new MmcListItem(R.string.shouldpay, mActivity.getString(R.string.shouldpay), MMCUtil.getFloatToStr(shouldPay) + "元"));
        }
        list.add(new MmcListItem(R.string.checkout_payment_major, mActivity, getPaymentDesc(true)));
        list.add(new MmcListItem(R.string.checkout_payment_secondary, mActivity, getPaymentDesc(false)));
        if (!recharge) list.add(new MmcListItem(R.string.remark, mActivity, remark));
        list.add(new MmcListItem(R.string.ok, mActivity));
    }

    /**
     * Returns "无" unless both a name and a non-zero id are set. The replace keeps a name that
     * already ends in 支付 from doubling, e.g. 微信支付 becomes 微信支付20元 rather than 微信支付支付20元.
     */
    private String getPaymentDesc(boolean main) {
        String result = "无";
        if (main) {
            if (!Fusion.isEmpty(majorPaymentName) && majorPaymentId != 0) {
                result = String.format(Locale.CHINA, "%s支付%s元", majorPaymentName, MMCUtil.getFloatToStr(majorPaymentMoney));
            }
        } else {
            if (!Fusion.isEmpty(secondaryPaymentName) && secondaryPaymentId != 0) {
                result = String.format(Locale.CHINA, "%s支付%s元", secondaryPaymentName, MMCUtil.getFloatToStr(secondaryPaymentMoney));
            }
        }
        return result.replace("支付支付", "支付");
    }

    /**
     * Runs on the main looper, so the dialog callbacks can post to it and the list is rewritten on
     * the UI thread. It walks the list model, rewrites the descriptions of the payment rows in
     * place, then redraws.
     */
    private Handler freshItemsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The secondary amount counts only when a secondary method is chosen, since the major
            // dialog may preset secondaryPaymentMoney without one.
            realPay = majorPaymentMoney + (secondaryPaymentId == 0 ? 0 : secondaryPaymentMoney);
            for (int i = 0; i < getListModel().size(); i++) {
                ListItem item = getListModel().get(i);
                switch (item instanceof CmdListItem ? ((CmdListItem) item).cmdStrId : 0) {
                    case R.string.checkout_payment_major:
                        ((CmdListItem) getListModel().get(i)).cmdDes = getPaymentDesc(true);
                        break;
                    case R.string.checkout_payment_secondary:
                        ((CmdListItem) getListModel().get(i)).cmdDes = getPaymentDesc(false);
                        break;
                    case R.string.realpay:
                        ((CmdListItem) getListModel().get(i)).cmdDes = MMCUtil.getFloatToStr(realPay) + "元";
                        break;
                }
            }
            refreshModel();
        }
    };

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.ok:
                // Confirming needs a major id, a non-zero major amount and a name; otherwise a
                // dialog opens, and closing it triggers a redraw.
                if (majorPaymentId == 0 || majorPaymentMoney == 0 || Fusion.isEmpty(majorPaymentName)) {
                    ConfirmDialog.open(mActivity, "主支付方式不允许为空", o -> freshItemsHandler.sendEmptyMessageDelayed(0, 100));
                } else {
                    MultiPaymentData multiPaymentData = new MultiPaymentData();
                    multiPaymentData.shouldPay = shouldPay;
                    multiPaymentData.realPay = realPay;
                    multiPaymentData.remark = remark;
                    multiPaymentData.majorPaymentId = majorPaymentId;
                    multiPaymentData.majorPaymentName = majorPaymentName;
                    multiPaymentData.majorPaymentMoney = majorPaymentMoney;
                    // Without a secondary method, the secondary fields keep their defaults, 0 and
                    // null, in the data passed on.
                    if (secondaryPaymentId != 0) {
                        multiPaymentData.secondaryPaymentId = secondaryPaymentId;
                        multiPaymentData.secondaryPaymentName = secondaryPaymentName;
                        multiPaymentData.secondaryPaymentMoney = secondaryPaymentMoney;
                    }
                    handler.onRefreshRequest(multiPaymentData);
                    // Hands a copy of the current items to RealPayListFragment's static list; a
                    // recharge has no items to pass.
                    if (!recharge) RealPayListFragment.serviceItems = new ArrayList<>(serviceItems);
                }
                break;
            case R.string.checkout_payment_major:
                // Choosing a payment returns to this screen, stores its id and name, then asks for
                // the amount, with the current amount shown as the hint.
                mActivity.enter(new PaymentManagerListFragment(mActivity, object -> {
                    mActivity.back();
                    if (object instanceof Payment) {
                        Payment payment = (Payment) object;
                        majorPaymentId = payment.getId();
                        majorPaymentName = payment.getName();
                        new SimpleInputDialog.Builder(mActivity).title("请输入主支付金额").inputType(INPUT_MONEY_TYPE).validator(MMCUtil.getNumberInputValidator()).defaultHint(true).hint(MMCUtil.getFloatStr(majorPaymentMoney)).resultCallBack(input -> {
                            majorPaymentMoney = Float.parseFloat(input);
                            // When no secondary method is set, the secondary amount is preset to
                            // what remains of shouldPay, floored at 0. For example, 100 due with
                            // 60 major gives 40, and 120 major gives 0.
                            if (secondaryPaymentId == 0 && (secondaryPaymentMoney = shouldPay - majorPaymentMoney) < 0)
                                secondaryPaymentMoney = 0;
                            cmdListItem.cmdDes = getPaymentDesc(true);
                            freshItemsHandler.sendEmptyMessageDelayed(0, 100);
                        }).cancelCallBack(this::refreshListView).build().show();
                    }
                }, secondaryPaymentId));
                break;
            case R.string.checkout_payment_secondary:
                MultiPaymentSelectFragment paymentSelectFragment = this;
                mActivity.enter(new PaymentManagerListFragment(mActivity, object -> {
                    mActivity.back();
                    if (object instanceof Payment) {
                        Payment payment = (Payment) object;
                        secondaryPaymentId = payment.getId();
                        secondaryPaymentName = payment.getName();
                        new SimpleInputDialog.Builder(mActivity).title("请输入次支付金额").hint(MMCUtil.getFloatStr(secondaryPaymentMoney)).defaultHint(true).inputType(INPUT_MONEY_TYPE).validator(MMCUtil.getNumberInputValidator()).resultCallBack(input -> {
                            // The secondary amount is taken as typed; unlike the major dialog, it
                            // does not change the other amount.
                            secondaryPaymentMoney = Float.parseFloat(input);
                            cmdListItem.cmdDes = getPaymentDesc(false);
                            paymentSelectFragment.refreshModel();
                            freshItemsHandler.sendEmptyMessageDelayed(0, 100);
                        }).cancelCallBack(this::refreshListView).build().show();
                    }
                }, majorPaymentId));
                break;
            case R.string.remark:
                // Stores the typed remark and shows it on the row; the dismiss callback turns off
                // the speaker through AccessibilityHelper.
                MmcInputDialog.openInput(this, "请输入备注", remark, 1, MmcInputDialog.DefaultValidator, text -> {
                    remark = text;
                    cmdListItem.cmdDes = text;
                    refreshModel();
                }, dialog -> AccessibilityHelper.getInstance().disableDMSpeaker());
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "多支付方式选择界面";
    }

    /**
     * A plain value object passed to the refresh handler on confirm; its secondary fields are
     * filled only when a secondary method was chosen.
     */
    public static class MultiPaymentData {
        public float shouldPay = 0f;
        public float realPay = 0f;
        public String remark = "";

        //主支付方式
        public int majorPaymentId;
        public float majorPaymentMoney;
        public String majorPaymentName;
        //次支付方式
        public int secondaryPaymentId;
        public String secondaryPaymentName;
        public float secondaryPaymentMoney;

        /**
         * Builds the confirm prompt: amount due, amount received, then one "name 支付 amount 元" part
         * for each payment whose id and name are set, and finally a question asking whether to
         * pay.
         */
        public String toTips() {
            StringBuilder toTips = new StringBuilder();
            toTips.append("应收").append(MMCUtil.getFloatToStr(shouldPay)).append("元，")
                    .append("实收").append(MMCUtil.getFloatToStr(realPay)).append("元，");
            if (majorPaymentId != 0 && !Fusion.isEmpty(majorPaymentName)) {
                toTips.append(majorPaymentName).append("支付").append(MMCUtil.getFloatToStr(majorPaymentMoney)).append("元，");
            }
            if (secondaryPaymentId != 0 && !Fusion.isEmpty(secondaryPaymentName)) {
                toTips.append(secondaryPaymentName).append("支付").append(MMCUtil.getFloatToStr(secondaryPaymentMoney)).append("元，");
            }
            toTips.append("确认要支付吗？");
            return toTips.toString();
        }
    }
}
