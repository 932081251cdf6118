/*
 * Builds the amount-confirmation list shown before a checkout or consumption is settled. It groups
 * work-order details into ServiceItem rows per service and per good, prices each by customer
 * grade, and applies half-visit prices, discount activity rules and walk-in payment prices; it
 * also works out how many tenths of a visit each once-card can cover. initialize() first makes
 * sure service lists and prices are cached, re-entering itself from each sync callback, then calls
 * calculateShouldPay(). That call may pause on a confirm dialog raised by calculateRemainCounts()
 * and resumes through its callback. The totals and the static serviceItems list feed
 * fillListView(), and the confirm row passes a RealPay to the handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.discount.entity.DiscountActivityEntity;
import com.dm.mmc.discount.entity.DiscountRuleEntity;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.CardType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实收金额和备注编辑界面
 */
public class RealPayListFragment extends CommonListFragment {

    /**
     * Fixed per instance; when true, fillListView shows a points total instead of money totals and
     * the confirm result carries the points as the pay value.
     */
    private final boolean isPointConsume;

    /**
     * Stays false until calculateShouldPay finishes once; until then fillListView omits the item
     * rows and the confirm row, so an unpriced bill cannot be confirmed.
     */
    private boolean isAfterInitialize = false;
    private boolean isRecharge;// 门店储值是否充值(充值为true)
    /**
     * Running totals rebuilt by calculateShouldPay; realPay can later be overwritten by hand from
     * the real-pay input dialog.
     */
    private float shouldPay = 0, realPay = 0;
    private int points = 0;
    private String remark = null;
    private final boolean disableOffer;
    /**
     * Read once at construction; gradeId equal to this id means a walk-in checkout, see
     * isNoMemberCheckout().
     */
    private final int noMemberGradeId = PreferenceCache.findNoMemberGradeId();
    /**
     * Set only after the user declines the half-visit prompt; bfsOffCountScheme then avoids
     * splitting a whole card count into a fractional leftover.
     */
    private boolean noSplitHalf;//不拆分半次核销
    /**
     * Cleared the first time the prompt is shown, so the half-visit question is asked at most once
     * per fragment.
     */
    private boolean askedNoSplitHalf = true;//询问次卡半次消费是否拆分成一半价格
    /**
     * Guards calculateShouldPay so the once-card split is worked out once per pricing pass;
     * initialize resets it to true.
     */
    private boolean noCalculatedRemainCounts = true;//没有计算次卡消费详情
    /**
     * Remaining once-card counts by service id, in tenths of a visit. putAll copies the entries,
     * but the OnceCardInfo values are the caller's objects, so the count decreases made in
     * calculateShouldPay show through to them.
     */
    private final Map<Integer, OnceCardInfo> remainCountMap = new HashMap<>();

    private List<WorkOrderDetail> workOrderDetails;
    private int gradeId;
    private boolean isOnceCardType;
    /**
     * Only set by the checkout constructor; other constructors leave it null and paymentPrice then
     * returns the list price.
     */
    private Payment payment;//散客
    private List<SupplyGoodPrice> supplyGoodPriceList;

    /**
     * Static, so one list is shared by every instance; each calculateShouldPay clears and refills
     * it with the rows it has just priced.
     */
    public static Collection<ServiceItem> serviceItems = null;

    //结账接口
    public RealPayListFragment(CommonListActivity mActivity, List<WorkOrderDetail> workOrderDetails, int gradeId, Payment payment, boolean disableOffer, RefreshRequestHandler handler) {
        // Checkout entry: never a points consumption or recharge, and the payment is kept for
        // walk-in pricing.
        super(mActivity, handler);
        isPointConsume = false;
        isRecharge = false;
        this.workOrderDetails = workOrderDetails;
        this.gradeId = gradeId;
        this.payment = payment;
        this.disableOffer = disableOffer;
        initialize();
    }

    //消费接口
    public RealPayListFragment(CommonListActivity mActivity, boolean isPointConsume, boolean isRecharge, boolean disableOffer, List<WorkOrderDetail> workOrderDetails, int gradeId, RefreshRequestHandler handler) {
        // Consumption entry without once-card data; remainCountMap stays empty, so no visits are
        // deducted from a card.
        super(mActivity, handler);
        this.disableOffer = disableOffer;
        this.isPointConsume = isPointConsume;
        this.isRecharge = isRecharge;
        this.workOrderDetails = workOrderDetails;
        this.gradeId = gradeId;
        initialize();
    }

    //消费接口（次卡）
    public RealPayListFragment(CommonListActivity mActivity, boolean isPointConsume, boolean isRecharge, boolean disableOffer, List<WorkOrderDetail> workOrderDetails, int gradeId, RefreshRequestHandler handler, Map<Integer, OnceCardInfo> remainCountMap) {
        // A null map is allowed and behaves like the constructor without once-card data.
        super(mActivity, handler);
        this.disableOffer = disableOffer;
        this.isPointConsume = isPointConsume;
        this.isRecharge = isRecharge;
        this.workOrderDetails = workOrderDetails;
        this.gradeId = gradeId;
        if (remainCountMap != null) this.remainCountMap.putAll(remainCountMap);
        initialize();
    }

    //消费接口
    public RealPayListFragment(CommonListActivity mActivity, boolean isPointConsume, boolean isRecharge, List<WorkOrderDetail> workOrderDetails, int gradeId, RefreshRequestHandler handler) {
        // Delegates with disableOffer false, so discount activities may apply.
        this(mActivity, isPointConsume, isRecharge, false, workOrderDetails, gradeId, handler);
    }

    /**
     * True when at least one detail is a good rather than a service (no service and a positive
     * good id), which means good prices must be fetched before pricing.
     */
    private boolean needSyncGoodsPrice() {
        if (Fusion.isEmpty(workOrderDetails)) return false;
        for (WorkOrderDetail detail : workOrderDetails)
            if (detail.getService() == null && detail.getGoodId() > 0) return true;
        return false;
    }

    /**
     * Each step below checks one cache and, if it is missing, stores an empty placeholder before
     * starting the sync, then returns; the sync callback calls initialize again. The placeholder
     * makes the repeated call pass that check and move on to the next one, so the order is service
     * list, store services, grade prices, good prices, and only then pricing.
     */
    private void initialize() {
        CustomerGrade customerGrade = PreferenceCache.getCustomerGrade(gradeId);
        // Once-card grades change pricing: discounts are skipped, card unit prices replace
        // amounts, and fillListView hides the money totals.
        isOnceCardType = customerGrade != null && customerGrade.getCardType() == CardType.ONCE_CARD;

        //同步服务项目
        if (PreferenceCache.getServiceList() == null) {
            PreferenceCache.saveServiceList(new ArrayList<>());
            MMCUtil.syncServiceList(this, true, -1,
                    o -> initialize());
            return;
        }
        //同步门店服务项目
        int currentStoreId = PreferenceCache.getCurrentStoreId(mActivity);
        if (PreferenceCache.getStoreServices(currentStoreId) == null) {
            PreferenceCache.saveStoreServices(currentStoreId, new ArrayList<>());
            MMCUtil.syncServiceList(this, false, currentStoreId, o -> initialize());
            return;
        }

        if (PreferenceCache.getServicePrices(gradeId) == null) {
            PreferenceCache.saveServicePrices(gradeId, new ArrayList<>());
            MMCUtil.syncServicePrice(mActivity, gradeId, (o) ->
                    initialize());
            return;
        }

        // Every new pricing pass must work out the once-card split again.
        noCalculatedRemainCounts = true;
        if (needSyncGoodsPrice()) {
            // The list is set to empty before the request, so a second pass through initialize
            // goes straight to calculateShouldPay instead of syncing again.
            if (supplyGoodPriceList == null) {
                supplyGoodPriceList = new ArrayList<>();
                MMCUtil.syncGoodPrice(mActivity, gradeId, result -> {
                    supplyGoodPriceList = MMCUtil.parseListObject(result, SupplyGoodPrice.class);
                    calculateShouldPay();
                });
                return;
            }
        }

        calculateShouldPay();
    }

    //半次方案结果:[半次数*2，消费金额]
    private int[] schemeCost(List<WorkOrderDetail> workOrderDetails, ServicePriceData data, int[] scheme) {
        int count = 0, cost = 0;
        for (int i = 0; i < scheme.length; i++) {
            int selectCount = scheme[i];
            // Counts are floats, so they are scaled to tenths and rounded half up; 1.5 becomes 15.
            int oneCount = (int) (workOrderDetails.get(i).getServiceCount() * 10 + 0.5f);
            count += selectCount == oneCount ? selectCount : (selectCount >> 1);
            cost += data.calculateCost(oneCount - selectCount);
        }
        return new int[]{count, cost};
    }

    //验证半次方案1是否更优(true)
    private boolean leftBest(List<WorkOrderDetail> workOrderDetails, ServicePriceData data, int[] scheme1, int[] scheme2) {
        int amounts1[] = schemeCost(workOrderDetails, data, scheme1);
        int amounts2[] = schemeCost(workOrderDetails, data, scheme2);
        int half1 = amounts1[0], price1 = amounts1[1];
        int half2 = amounts2[0], price2 = amounts2[1];
        return half1 == half2 ? price1 < price2 : half1 > half2;
    }

    //求出给定拆数最优的选择方法
    private int[] bfsOffCountScheme(List<WorkOrderDetail> workOrderDetails, ServicePriceData data, int[] scheme, int deep, int offCount) {
        // Past the last detail or with no card count left, the scheme built so far is returned
        // unchanged.
        if (deep == scheme.length || offCount == 0)
            return scheme;
        int bfs1Scheme[] = Arrays.copyOf(scheme, scheme.length);
        int bfs1[] = bfsOffCountScheme(workOrderDetails, data, bfs1Scheme, deep + 1, offCount);
        int itemCount = (int) (workOrderDetails.get(deep).getServiceCount() * 10 + 0.5f);
        // When half prices exist and the user refused splitting, a whole card count must not be
        // split into a fractional leftover. Example: offCount 20 and a 1.5 detail (15) would leave
        // 5, so this branch applies.
        if (data.haveHalfPrice && noSplitHalf && offCount % 10 == 0 && offCount > itemCount &&
                (offCount - itemCount) % 10 != 0) {
            // Positions from deep onward are still zero in the scheme passed down, so left equals
            // offCount here and only the branch that leaves this detail alone is kept.
            int curWDCount = 0;
            for (int curDeep = deep; curDeep < scheme.length; curDeep++)
                curWDCount += scheme[curDeep];
            int left = offCount - curWDCount;
            if (left < 0 || left % 10 == 0) return bfs1;
        }
        int bfs2Scheme[] = Arrays.copyOf(scheme, scheme.length);
        // Takes the whole detail if the card can cover it, otherwise whatever the card has left; 8
        // tenths against a 15-tenth detail takes 8.
        bfs2Scheme[deep] = Math.min(offCount, itemCount);
        int bfs2[] = bfsOffCountScheme(workOrderDetails, data, bfs2Scheme, deep + 1, offCount - bfs2Scheme[deep]);
        return leftBest(workOrderDetails, data, bfs1, bfs2) ? bfs1 : bfs2;
    }

    /**
     * Prices one service for a grade in integer hundredths so that splits compare without float
     * drift; unitPrice 25.00 becomes 2500.
     */
    private static class ServicePriceData {
        String serviceName;
        int serviceId;
        int unitPrice;
        int halfPrice;
        boolean haveHalfPrice;

        /**
         * Expects the service to be in the cached list; service.getName() is called on whatever
         * getServiceById returns.
         */
        ServicePriceData(int serviceID, int gradeId) {
            Service service = PreferenceCache.getServiceById(serviceID);
            serviceId = serviceID;
            serviceName = service.getName();
            unitPrice = (int) (PreferenceCache.getServicePrice(gradeId, serviceID) * 100 + 0.5f);
            HalfPrice halfPrice = MMCUtil.getHalfPriceById(serviceID);
            // The half price applies only when a HalfPrice record exists and is enabled for this
            // grade; otherwise haveHalfPrice stays false and halfPrice stays 0.
            if (halfPrice != null && halfPrice.enableHalfPrice(gradeId)) {
                haveHalfPrice = true;
                this.halfPrice = (int) (halfPrice.getServicePrice(gradeId) * 100 + 0.5f);
            }
        }

        /**
         * Price in currency units for a float count; only a count of exactly half a visit uses the
         * half price, and 1.5 is charged as 1.5 full units.
         */
        float calculatePrice(float count) {
            int countX10 = (int) (count * 10 + 0.5f);
            return countX10 == 5 && haveHalfPrice ? halfPrice / 100f : unitPrice * count / 100f;
        }

        /**
         * Same rule as the float version, but the count is given in tenths, so the unit price is
         * divided by 100 and by 10.
         */
        float calculatePrice(int countX10) {
            return countX10 == 5 && haveHalfPrice ? halfPrice / 100f : unitPrice * countX10 / 100f / 10f;
        }

        /**
         * Cost for count10 tenths in scaled integers, used only to compare splits in schemeCost; a
         * remainder of exactly 5 costs the half price when one exists.
         */
        int calculateCost(int count10) {
            return count10 == 5 && haveHalfPrice ? halfPrice : count10 * unitPrice;
        }
    }

    /**
     * Resets offCount on every service detail, then fills in for each service with card counts the
     * best number of tenths to take off each detail. Returns true only when it opened the
     * half-visit dialog; the caller must then stop and wait for calculateOver, which the dialog
     * always calls after the user answers.
     */
    private boolean calculateRemainCounts(final RefreshRequestHandler calculateOver) {
        //次卡预处理
        if (remainCountMap.size() != 0) {
            Map<Integer, List<WorkOrderDetail>> serviceIdDetailsMap = new HashMap<>();
            for (WorkOrderDetail detail : workOrderDetails) {
                if (detail.getService() == null) continue;
                int serviceId = detail.getService().getId();
                List<WorkOrderDetail> list = serviceIdDetailsMap.get(serviceId);
                // Groups details by service id so each card is matched against the details of its
                // own service only.
                if (list == null) serviceIdDetailsMap.put(serviceId, list = new ArrayList<>());
                list.add(detail);
                detail.offCount = 0;
            }

            for (Map.Entry<Integer, OnceCardInfo> entry : remainCountMap.entrySet()) {
                int serviceID = entry.getKey();
                OnceCardInfo curCardInfo = entry.getValue();
                List<WorkOrderDetail> workOrderDetails = serviceIdDetailsMap.get(serviceID);
                if (workOrderDetails == null) {// 如果次卡存在但work order 中没有这个服务则忽略
                    continue;
                }
                // Whole-number counts come first, then fractional ones, and larger counts come
                // first within each group. Example: 0.5, 1.0, 2.0 sorts to 2.0, 1.0, 0.5, so the
                // search meets whole visits first.
                Collections.sort(workOrderDetails, (o1, o2) -> {
                    int v1 = (int) (10 * o1.getServiceCount() + 0.5f);
                    int v2 = (int) (10 * o2.getServiceCount() + 0.5f);
                    int m1 = v1 % 10, m2 = v2 % 10;
                    return m1 == m2 ? v2 - v1 : m1 - m2;
                });
                int counts = curCardInfo.getCounts(); //单位为0.1
                int scheme[] = new int[workOrderDetails.size()];
                ServicePriceData data = new ServicePriceData(serviceID, gradeId);
                int bestScheme[] = bfsOffCountScheme(workOrderDetails, data, scheme, 0, counts);
                // Taken before counts is reduced by the chosen scheme below, so it describes the
                // card as it was.
                boolean countsIsInt = counts % 10 == 0;
                boolean haveHalf = false;
                for (int offCount : bestScheme) if (offCount == 5) haveHalf = true;
                for (int i = 0; i < bestScheme.length; i++) {
                    counts -= bestScheme[i];
                    workOrderDetails.get(i).offCount = bestScheme[i];
                }
                // Asks only when the card held whole visits, the chosen split takes a half visit
                // from some detail, and half a visit is left on the card. Example: card 30,
                // details 2.0 and 0.5 take 20 and 5, leaving 5.
                if (askedNoSplitHalf && !noSplitHalf && countsIsInt && haveHalf && counts % 10 == 5) {
                    askedNoSplitHalf = false;
                    ConfirmDialog.open(mActivity, data.serviceName +
                            "存在半次价格，账单中存在半次服务但会员卡中剩余次数为整数次，是否继续核销？", result -> {
                        // Declining sets noSplitHalf and reruns the split so whole card counts are
                        // not broken into halves; with askedNoSplitHalf now false, no second
                        // dialog opens.
                        if (!result) {
                            noSplitHalf = true;
                            calculateRemainCounts(calculateOver);
                        }
                        calculateOver.onRefreshRequest(null);
                    });
                    // Any services after this one are not processed in this call; the split is
                    // completed by the rerun in the dialog callback if the user declined.
                    return true;
                }
            }
        }
        return false;
    }

    //计算应收金额
    private void calculateShouldPay() {
        // The flag passed to the discount lookups is true when gradeId differs from
        // noMemberGradeId; note it is the inverse of isNoMemberCheckout(), which paymentPrice
        // relies on.
        boolean isNoMemberCheckout = gradeId != noMemberGradeId;
        //获取制定会员等级的折扣活动
        DiscountActivityEntity discountActiity = PreferenceCache.offerMemcache.getValidActivity(workOrderDetails, gradeId, isNoMemberCheckout);
        //活动存在，并且不禁用折扣优惠，且不是次卡方式结算
        boolean isMeetDiscount = (discountActiity != null && discountActiity.isEnable() && !disableOffer && !isOnceCardType && !isPointConsume) ? discountActiity.matched(workOrderDetails, gradeId, isNoMemberCheckout) : false;

        // On the first pass the card split runs; if it opened a dialog, pricing stops here and the
        // dialog callback re-enters with the flag cleared so the split is not redone.
        if (noCalculatedRemainCounts && calculateRemainCounts((o) -> {
            noCalculatedRemainCounts = false;
            calculateShouldPay();
        })) {
            noCalculatedRemainCounts = false;
            return;
        }
        // Rows are keyed by service id, with goods stored under their negated good id so a good
        // and a service sharing a numeric id do not merge.
        Map<Integer, ServiceItemTuple> serviceItemMap = new HashMap<>();
        for (WorkOrderDetail workOrderDetail : workOrderDetails) {
            if (workOrderDetail.getService() != null) {
                int serviceId = workOrderDetail.getService().getId();
                Service service = PreferenceCache.getServiceById(serviceId);
                if (service == null) continue;//服务已经被删除了
                ServiceItemTuple serviceItemTuple = serviceItemMap.get(serviceId);
                if (serviceItemTuple == null) {
                    serviceItemTuple = new ServiceItemTuple();
                }
                //服务是半次消费。
                HalfPrice halfPrice = MMCUtil.getHalfPrice(service);
                //四舍五入获取服务次数
                int count10 = (int) (workOrderDetail.getServiceCount() * 10 + 0.5f);
                boolean isHalfPrice = count10 == 5 && halfPrice != null && halfPrice.enableHalfPrice(gradeId);
                // Merging: a half detail with no card deduction adds one to the existing half row
                // and a plain detail adds its count to the normal row. Details with a card
                // deduction, or the first detail of each kind, fall through and create a new row.
                if (isHalfPrice && serviceItemTuple.half != null && workOrderDetail.offCount == 0) {//最优结账方式中的半次消费和原有的半次消费
                    serviceItemTuple.half.addCount(1);
                } else if (!isHalfPrice && serviceItemTuple.normal != null && workOrderDetail.offCount == 0) {
                    serviceItemTuple.normal.addCount(workOrderDetail.getServiceCount());
                } else {
                    //get service price
                    float servicePrice = PreferenceCache.getServicePrice(gradeId, serviceId);
                    float payPrice = servicePrice;
                    int servicePoint = PreferenceCache.getServicePoint(gradeId, serviceId);
                    if (isHalfPrice) {
                        servicePrice = payPrice = halfPrice.getServicePrice(gradeId);
                        servicePoint = halfPrice.getServicePoint(gradeId);
                        // Without a configured half-visit point value, half of the full points is
                        // used, rounded down; 15 points gives 7.
                        if (servicePoint == 0) servicePoint = PreferenceCache.getServicePoint(gradeId, serviceId) >> 1;
                    } else if (isNoMemberCheckout() && payment != null) {
                        // A walk-in checkout with a payment record takes its price from
                        // paymentPrice; a half-visit price is never replaced this way.
                        payPrice = paymentPrice(serviceId, servicePrice);
                    }

                    //计算折扣价格
                    if (isMeetDiscount) {
                        DiscountRuleEntity rule = discountActiity.findDiscountRule(serviceId, gradeId, isNoMemberCheckout);
                        if (rule != null) {
                            payPrice = rule.calculate(payPrice);
                        }
                    }
                    ServiceItem serviceItem = new ServiceItem();
                    serviceItem.setService(service);
                    serviceItem.setCount(workOrderDetail.getServiceCount());
                    serviceItem.setGradId(gradeId);
                    serviceItem.setPrice(servicePrice);
                    serviceItem.setRealPay(payPrice);
                    serviceItem.setPoint(servicePoint);
                    serviceItem.setHalfService(isHalfPrice);
                    serviceItem.setOnceCard(isOnceCardType);
                    serviceItem.setPointConsume(isPointConsume);

                    //固定单次账单金额
                    workOrderDetail.detailShouldPay = (isHalfPrice ? 1f : workOrderDetail.getServiceCount()) * servicePrice;
                    //固定单笔账单实付金额
                    workOrderDetail.detailRealPay = payPrice * (isHalfPrice ? 1f : workOrderDetail.getServiceCount());
                    // A card covers part or all of this detail: should-pay stays at full price,
                    // while real pay and points are charged only for the tenths left. Example:
                    // count 2.0 with 15 taken leaves 5 tenths, so real pay is half the unit pay,
                    // and points become point × (5/10) = 0 by integer division.
                    if (workOrderDetail.offCount > 0) {
                        int left10 = (int) (workOrderDetail.getServiceCount() * 10 + 0.5f) - workOrderDetail.offCount;
                        float shouldPayPrice = serviceItem.getPrice() * (isHalfPrice ? 1f : workOrderDetail.getServiceCount());
                        float realPayPrice = serviceItem.getRealPay() * left10 / 10f;
                        // The covered part is settled from the card, so this row is not treated as
                        // a points consumption.
                        serviceItem.setPointConsume(false);
                        serviceItem.setPoint(serviceItem.point * (left10 / 10));
                        serviceItem.setOffCount(workOrderDetail.offCount);
                        serviceItem.setShouldPay(shouldPayPrice);
                        serviceItem.setRealPay(realPayPrice);
                        workOrderDetail.detailShouldPay = shouldPayPrice;
                        workOrderDetail.detailRealPay = realPayPrice;
                        if (workOrderDetail.offDetails == null) workOrderDetail.offDetails = new ArrayList<>();
                        else workOrderDetail.offDetails.clear();
                        OnceCardInfo cardInfo = remainCountMap.get(serviceId);
                        if (cardInfo != null) {
                            // A card without per-batch details is deducted as one block, recording
                            // the whole offCount with the card's own unit price and expiry.
                            if (cardInfo.details == null || cardInfo.details.isEmpty()) {
                                OnceCardInfo detailCardInfo = new OnceCardInfo();
                                detailCardInfo.setCounts(workOrderDetail.offCount);//拆几次
                                detailCardInfo.setServiceId(serviceId);
                                detailCardInfo.setUnitPrice(cardInfo.getUnitPrice());
                                detailCardInfo.setServiceName(cardInfo.getServiceName());
                                detailCardInfo.setExpiredTime(cardInfo.getExpiredTime());
                                workOrderDetail.offDetails.add(detailCardInfo);
                                cardInfo.setCounts(cardInfo.getCounts() - workOrderDetail.offCount);//次卡中对应服务数量减少
                                if (isOnceCardType) {
                                    //按次卡单价计算金额
                                    float pay = detailCardInfo.getUnitPrice() * workOrderDetail.offCount / 1000f;
                                    if (pay > 0) workOrderDetail.detailShouldPay = workOrderDetail.detailRealPay = pay;
                                }
                            } else {//依次从各次卡详情中扣除
                                // Takes visits from the card's batches in list order, skipping
                                // empty ones; needing 15 from batches of 10 and 20 takes 10, then
                                // 5, leaving the second batch with 15.
                                int offCount = workOrderDetail.offCount;//拆几次
                                int offCountPay = 0;
                                for (int i = 0, size = cardInfo.details.size(); i < size; i++) {
                                    OnceCardInfo wdInfo = cardInfo.details.get(i);
                                    if (wdInfo.getCounts() == 0) continue;
                                    int minn = Math.min(offCount, wdInfo.getCounts());
                                    //核销的次卡详情
                                    OnceCardInfo detailCardInfo = new OnceCardInfo();
                                    detailCardInfo.setServiceId(serviceId);
                                    detailCardInfo.setServiceName(cardInfo.getServiceName());
                                    detailCardInfo.setUnitPrice(wdInfo.getUnitPrice());
                                    detailCardInfo.setExpiredTime(wdInfo.getExpiredTime());
                                    detailCardInfo.setCounts(minn);//扣除了多少次
                                    workOrderDetail.offDetails.add(detailCardInfo);
                                    wdInfo.setCounts(wdInfo.getCounts() - minn);//减去扣除的
                                    if (isOnceCardType) {
                                        offCountPay += detailCardInfo.getUnitPrice() * minn;//总价计算（散客）
                                    }
                                    offCount -= minn;//剩余拆除次数
                                    if (offCount == 0) break;
                                }
                                // For once-card grades the batch unit prices, summed as price ×
                                // tenths, replace the detail amounts when positive; the scale is
                                // the same as the single-block case.
                                if (offCountPay > 0) {
                                    workOrderDetail.detailRealPay = workOrderDetail.detailShouldPay = offCountPay / 1000f;
                                }
                            }
                        }
                        // A once-card bill charges what it should pay, so real pay is made equal
                        // to should-pay on both the detail and the row.
                        if (isOnceCardType) {
                            workOrderDetail.detailRealPay = workOrderDetail.detailShouldPay;
                            serviceItem.setRealPay(serviceItem.getShouldPay());
                        }
                        if (serviceItemTuple.offCounts == null) {
                            serviceItemTuple.offCounts = new ArrayList<>();
                        }
                        serviceItemTuple.offCounts.add(serviceItem);
                    } else if ((isHalfPrice)) {
                        // A half row counts half visits as whole units, so the total below is half
                        // price × number of half details.
                        serviceItem.setCount(1);
                        serviceItem.setHalfPoint(servicePoint);
                        serviceItem.setHalfPrice(servicePrice);
                        serviceItemTuple.half = serviceItem;
                    } else {
                        serviceItemTuple.normal = serviceItem;
                    }
                    serviceItemMap.put(serviceId, serviceItemTuple);
                }
            } else if (workOrderDetail.getGoodId() > 0) {// 服务和货两种都有id，这里把货的id转成负值
                int supplyGoodId = workOrderDetail.getGoodId();
                // Goods never use card counts or half prices; all details of the same good add up
                // into one normal row.
                ServiceItemTuple serviceItemTuple = serviceItemMap.get(supplyGoodId * (-1));
                if (serviceItemTuple == null) {
                    serviceItemTuple = new ServiceItemTuple();
                }
                if (serviceItemTuple.normal != null) {
                    serviceItemTuple.normal.addCount(workOrderDetail.getServiceCount());
                } else {
                    SupplyGoodPrice goodPrice = PreferenceCache.getSupplyGoodPrice(gradeId, supplyGoodId);
                    // A good with no price for this grade is priced at 0 with 0 points instead of
                    // being dropped.
                    float supplyGoodPrice = goodPrice != null ? goodPrice.getPrice() : 0f;
                    int supplyGoodPoint = goodPrice == null ? 0 : goodPrice.getPoints();
                    Service service = new Service();
                    service.setId(supplyGoodId);
                    service.setName(workOrderDetail.getGname());
                    serviceItemTuple.normal = new ServiceItem(service, supplyGoodPrice, workOrderDetail.getServiceCount());
                    serviceItemTuple.normal.setRealPay(supplyGoodPrice);
                    serviceItemTuple.normal.setPoint(supplyGoodPoint);
                    serviceItemTuple.normal.setPointConsume(isPointConsume);
                    serviceItemTuple.normal.setOnceCard(isOnceCardType);
                    serviceItemTuple.normal.setGradId(gradeId);
                    serviceItemMap.put(supplyGoodId * (-1), serviceItemTuple);
                }
            }
        }
        // Totals are rebuilt from scratch on every pass, so a real pay typed earlier is
        // overwritten.
        shouldPay = 0;
        points = 0;
        realPay = 0;
        if (serviceItems == null) serviceItems = new ArrayList<>();
        else serviceItems.clear();
        for (ServiceItemTuple serviceItemTuple : serviceItemMap.values()) {
            if (serviceItemTuple.normal != null) {
                // Normal and half rows still hold per-unit price, pay and points at this point, so
                // they are multiplied by the merged count here; the point cast drops fractions, 10
                // points × 1.5 gives 15. Card-deduction rows already hold totals and are only
                // added up.
                serviceItemTuple.normal.setShouldPay(serviceItemTuple.normal.getPrice() * serviceItemTuple.normal.getCount());
                serviceItemTuple.normal.setRealPay(serviceItemTuple.normal.getRealPay() * serviceItemTuple.normal.getCount());
                serviceItemTuple.normal.setPoint((int) (serviceItemTuple.normal.point * serviceItemTuple.normal.getCount()));
                shouldPay += serviceItemTuple.normal.getShouldPay();
                realPay += serviceItemTuple.normal.getRealPay();
                points += serviceItemTuple.normal.point;
                serviceItems.add(serviceItemTuple.normal);
            }
            if (serviceItemTuple.half != null) {
                serviceItemTuple.half.setShouldPay(serviceItemTuple.half.getPrice() * serviceItemTuple.half.getCount());
                serviceItemTuple.half.setRealPay(serviceItemTuple.half.getRealPay() * serviceItemTuple.half.getCount());
                serviceItemTuple.half.setPoint((int) (serviceItemTuple.half.point * serviceItemTuple.half.getCount()));
                shouldPay += serviceItemTuple.half.getShouldPay();
                realPay += serviceItemTuple.half.getRealPay();
                points += serviceItemTuple.half.point;
                serviceItems.add(serviceItemTuple.half);
            }
            if (serviceItemTuple.offCounts != null) {
                serviceItems.addAll(serviceItemTuple.offCounts);
                for (ServiceItem item : serviceItemTuple.offCounts) {
                    shouldPay += item.getShouldPay();
                    realPay += item.getRealPay();
                    points += item.point;
                }
            }
        }
        // 清空充值服务缓存。
        if (isRecharge) {
            // A recharge invalidates the cached store services, so they are cleared once and the
            // flag is dropped so a later pass does not clear them again.
            PreferenceCache.clearStoreServices();
            isRecharge = false;
        }
        isAfterInitialize = true;
        refreshListView();
    }

    @Override
    public void fillListView(List<ListItem> mModel) {
        // Priced rows appear only once pricing has finished; before that only the total rows and
        // the remark row are shown.
        if (isAfterInitialize) {
            if (serviceItems != null) {
                mModel.addAll(serviceItems);
            }
        }

        // 非计次消费需要计算总金额
        if (isPointConsume) {
            mModel.add(new MmcListItem(R.string.shouldpointspay, mActivity.getString(R.string.shouldpointspay), String.valueOf(points)));
        } else if (!isOnceCardType) {
            mModel.add(new MmcListItem(R.string.shouldpay, mActivity.getString(R.string.shouldpay), MMCUtil.getFloatToStr(shouldPay) + "元"));
            mModel.add(new MmcListItem(R.string.realpay, mActivity.getString(R.string.realpay), MMCUtil.getFloatToStr(realPay) + "元"));
        }
        mModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
        if (isAfterInitialize) {
            // The confirm row appears only after pricing; its label depends on whether the
            // checkout confirm dialog is enabled in the preferences.
            mModel.add(new MmcListItem(R.string.confirm, PreferenceCache.isEnableCheckoutConfirmDialog(mActivity) ? mActivity.getString(R.string.confirm) : "确认结账"));
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {

        switch (item.cmdStrId) {
            default:
                break;
            // Hands the current totals and remark to the handler; the pay point value is filled
            // only for a points consumption, otherwise it stays 0.
            case R.string.confirm: {// 结算
                RealPay realPay = new RealPay();
                realPay.setShouldPay(shouldPay);
                realPay.setRealPay(this.realPay);
                realPay.setRemark(remark);
                if (isPointConsume)
                    realPay.setPayPointValue(points);
                handler.onRefreshRequest(realPay);
                break;
            }
            case R.string.remark://备注
                MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null,
                        (text) -> {
                            // The remark is kept both in the field read on confirm and as the row
                            // description, then the list is rebuilt and the new value is spoken.
                            remark = text;
                            item.cmdDes = text;
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.points:// 修改积分
                MmcInputDialog.openInput(this, "请输入积分数额", MMCUtil.getFloatStr(points), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
                        (text) -> {
                            // Integer.parseInt is used on text from a field that allows a decimal
                            // point, so only whole-number input is read as points.
                            points = Integer.parseInt(text);
                            item.cmdDes = String.valueOf(points);
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.realpay:// 修改实收金额
                MmcInputDialog.openInput(this, "请输入实收金额", MMCUtil.getFloatStr(realPay), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
                        (text) -> {
                            // A hand-entered amount replaces the computed real pay until the next
                            // pricing pass.
                            realPay = Float.parseFloat(text);
                            item.cmdDes = MMCUtil.getFloatToStr(realPay) + "元";
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        });
                break;
        }
    }

    private boolean isNoMemberCheckout() {
        return noMemberGradeId == gradeId;
    }

    /**
     * A custom unit price for the service, in hundredths, takes priority; 0 means none, and the
     * list price is then scaled by the payment ratio and rounded. Example: price 50 with ratio 90
     * gives 4500, returned as 45.0.
     */
    private float paymentPrice(int serviceId, float servicePrice) {
        if (payment == null) return servicePrice;
        int customUnitPrice = payment.findCustomUnitPrice(serviceId);// 优先使用定制价格
        if (customUnitPrice == 0) customUnitPrice = (int) (servicePrice * payment.getRatio() + 0.5f);
        return customUnitPrice / 100f;
    }

    /**
     * Up to three kinds of row per service or good: one merged normal row, one merged half row,
     * and a separate row for each detail with a card deduction.
     */
    private static class ServiceItemTuple {
        public ServiceItem normal;
        public ServiceItem half;
        public List<ServiceItem> offCounts;
    }

    /**
     * A list row for one service or good on the bill; calculateShouldPay fills price, pay and
     * points through setters, and getItem and getDescription turn them into the shown and spoken
     * text.
     */
    public static class ServiceItem extends ListItem {
        private boolean isHalfService = false;
        private boolean isPointConsume = false;
        private boolean isFastCheckout = false;
        private boolean isOnceCard = false;
        private int gradId;
        private Service service;
        private float price;
        private float count;
        private String ename;
        private int point;
        private SupplyGood good;
        private float shouldPay;
        private float realPay;
        private float halfPrice;
        private int halfPoint;
        /**
         * Tenths of a visit covered by a once-card; any positive value switches getDescription to
         * the deduction format.
         */
        private int offCount;//可能拆除的数量
        private List<OnceCardInfo> offDetails;//对应次卡详情

        public ServiceItem() {
        }

        /**
         * Sets only the unit price and count, so should-pay and real-pay stay 0 until they are
         * set.
         */
        public ServiceItem(Service s, float ved, float c) {
            service = s;
            price = ved;
            count = c;
        }

        /**
         * Takes final should-pay and real-pay amounts directly instead of a unit price, for fast
         * checkout rows.
         */
        public ServiceItem(Service s, float payPrice, float feePrice, float c, String eName,
                           boolean isFastCheckout) {
            service = s;
            shouldPay = payPrice;
            realPay = feePrice;
            count = c;
            ename = eName;
            this.isFastCheckout = isFastCheckout;
        }

        public ServiceItem(Service s, float ved, float c, String name) {
            service = s;
            price = ved;
            count = c;
            ename = name;
        }

        /**
         * Holds points instead of a price, for points consumption rows.
         */
        public ServiceItem(Service s, int ved, float c, boolean isPointConsume) {
            service = s;
            point = ved;
            count = c;
            this.isPointConsume = isPointConsume;
        }

        public ServiceItem(SupplyGood g, float ved, float c) {
            good = g;
            price = ved;
            count = c;
        }

        public ServiceItem(SupplyGood good, float payPrice, float feePrice, float c, String eName,
                           boolean isFastCheckout) {
            this.good = good;
            shouldPay = payPrice;
            realPay = feePrice;
            count = c;
            ename = eName;
            this.isFastCheckout = isFastCheckout;
        }

        public boolean isHalfService() {
            return isHalfService;
        }

        public void setHalfService(boolean halfService) {
            isHalfService = halfService;
        }

        public boolean isPointConsume() {
            return isPointConsume;
        }

        public void setPointConsume(boolean pointConsume) {
            isPointConsume = pointConsume;
        }

        public void setOnceCard(boolean onceCard) {
            isOnceCard = onceCard;
        }

        /**
         * Used to merge further details of the same service or good into one row.
         */
        public void addCount(float num) {
            count += num;
        }

        public void setHalfPrice(float halfPrice) {
            this.halfPrice = halfPrice;
        }

        public float getHalfPrice() {
            return halfPrice;
        }

        public void setHalfPoint(int halfPoint) {
            this.halfPoint = halfPoint;
        }

        public int getHalfPoint() {
            return halfPoint;
        }

        @Override
        protected String getSpeakString() {
            // The spoken form is the item text and the description joined by a comma.
            String speakString = getItem() + "，" + getDescription();
            return speakString;
        }

        @Override
        protected String getItem() {
            // An optional name prefix, then the service or good name, with a half-visit marker for
            // half rows; once-card rows add the count with a unit for a visit or a piece.
            StringBuilder builder = new StringBuilder();
            if (!Fusion.isEmpty(ename)) {
                builder.append(ename).append(" ");
            }
            if (service != null) {
                builder.append(service.getName());
                if (isHalfService) {
                    builder.append("（半次）");
                }
            } else if (good != null) {
                builder.append(good.getName());
            }
            if (isOnceCard) {
                builder.append("，")
                        .append(MMCUtil.getFloatToStr(count)).append(service != null ? "次" : "个");
            }
            return builder.toString();
        }

        @Override
        protected String getDescription() {
            // Once-card rows show no description, since their count is already in getItem.
            String description = "";
            if(isOnceCard){
                return description;
            }
            if (good != null) {
                if (isPointConsume) {
                    // Goods show count with count × unit points or count × unit price.
                    description = MessageFormat.format("{0}个，{1}积分", count, count * point);
                } else {
                    description = MessageFormat.format("{0}个，{1}元", count, count * price);
                }
            }
            else {
                // Card-deduction rows show tenths converted back to visits plus the stored
                // should-pay and real-pay totals.
                if (isUsedOffCount()) {
                    description = MessageFormat.format("{0}次，抵扣{1}次，应收{2}元, 实收{3}元", count, offCount / 10f, shouldPay, realPay);
                } else {
                    HalfPrice halfPrice = MMCUtil.getHalfPrice(service);
                    HalfPriceFeature halfFeature = MMCUtil.getHalfPriceFeatureByCardTypeId(
                            halfPrice, service.getId(), gradId);
                    if (isPointConsume) {
                        // For a half visit with a half-price feature for this grade, the feature's
                        // points or half-visit price are shown instead of the stored values.
                        if (count == 0.5 && halfFeature != null) {
                            description = MessageFormat.format("{0}次，{1}积分", count,
                                    halfFeature.getIntegration());
                        } else {
                            description = MessageFormat.format("{0}次，{1}积分", count, point);
                        }
                    }
                    else if (isFastCheckout) {
                        description = MessageFormat.format("{0}次，应收{1}元", count, shouldPay);
                    } else if (price != 0) {
                        if (count == 0.5 && halfFeature != null) {
                            description = MessageFormat.format("{0}次，{1}元", count,
                                    halfFeature.getHalfTimePrice());
                        } else {
                            description = MessageFormat.format("{0}次，{1}元", count, price * count);
                        }
                    } else {
                        description = MessageFormat.format("{0}次，应收{1}元", count, shouldPay);
                    }
                }
            }
            return description;
        }

        public void setGradId(int gradId) {
            this.gradId = gradId;
        }

        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }

        public void setPrice(float price) {
            this.price = price;
        }

        public float getPrice() {
            return price;
        }

        public float getCount() {
            return count;
        }

        public String getEname() {
            return ename;
        }

        public void setEname(String ename) {
            this.ename = ename;
        }

        /**
         * Returns points times count, rounded half up; point 10 with count 1.5 gives 15.
         */
        public int getPoint() {
            return (int) (point * count + 0.5f);
        }

        public void setPoint(int point) {
            this.point = point;
        }

        public SupplyGood getGood() {
            return good;
        }

        public void setGood(SupplyGood good) {
            this.good = good;
        }

        public void setCount(float count) {
            this.count = count;
        }

        public boolean isFastCheckout() {
            return isFastCheckout;
        }

        public void setFastCheckout(boolean fastCheckout) {
            isFastCheckout = fastCheckout;
        }

        public boolean isOnceCard() {
            return isOnceCard;
        }

        public float getShouldPay() {
            return shouldPay;
        }

        public void setShouldPay(float shouldPay) {
            this.shouldPay = shouldPay;
        }

        public int getGradId() {
            return gradId;
        }

        public float getRealPay() {
            return realPay;
        }

        public void setRealPay(float realPay) {
            this.realPay = realPay;
        }

        public boolean isUsedOffCount() {
            return offCount > 0;
        }

        public void setOffCount(int offCount) {
            this.offCount = offCount;
        }
    }

    @Override
    public String getPromptText() {
        return "应收金额确认界面";
    }

    /**
     * The result handed to the refresh handler on confirm; pay point value is the points spent in
     * a points consumption.
     */
    public static class RealPay {
        private int payPointValue;// 支付积分
        private int points;
        private float shouldPay = 0, realPay = 0;
        private String remark = null;

        public int getPayPointValue() {
            return payPointValue;
        }

        public void setPayPointValue(int payPointValue) {
            this.payPointValue = payPointValue;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public float getShouldPay() {
            return shouldPay;
        }

        public void setShouldPay(float shouldPay) {
            this.shouldPay = shouldPay;
        }

        public float getRealPay() {
            return realPay;
        }

        public void setRealPay(float realPay) {
            this.realPay = realPay;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

}
