/*
 * Runs a checkout screen that lists the lines being paid for and the payment options, then turns
 * the chosen payment into a consume record posted to the server. Lines come either from
 * serviceItems, which are added on this screen, or from consumeWorkOrders when the fragment is
 * built with work orders. A tapped payment sets paymentType, payment or multiPaymentData. It then
 * passes through price-cache syncs and an amount screen or a customer card screen, whose callbacks
 * fill shouldPay, realPay, remark and points. doUpdateAACheckout updates an AA order first when
 * one is present, and commitCheckOut may detour through an SQB QR scan that resumes in
 * onActivityResult. Goods lines are billed separately as a Supply that takes its share out of the
 * payment legs. Most of this state lives in fields that asynchronous callbacks change.
 */
package com.dm.mmc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.action.CheckOutAction;
import com.dm.mmc.action.GoodSaleAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.model.DiscountActivityMemcache;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.work.WorkOrderDetailInfoListFragment;
import com.dm.mmc.work.WorkOrderGoodDetailInfoListFragment;
import com.dm.mms.entity.AACheckoutOrder;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.support.SpeakerUtil;
import com.dm.ui.activity.HomeActivity;
import com.dm.ui.fragment.mmc.MultiPaymentSelectFragment;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CheckOutListFragment extends CommonListFragment {

    /**
     * One random serial per fragment instance. Every CheckOutAction and the Consume sn use it, so
     * repeated submits from the same screen carry the same serial.
     */
    private final String checkout_serial = UUID.randomUUID().toString();
    /**
     * Lines added on this screen. They are read only when consumeWorkOrders is null, except that
     * hasGoods also falls back to them.
     */
    private final List<WorkOrderDetail> serviceItems = new ArrayList<>();

    /**
     * Set from the tapped payment row or by the customer pay paths. commitCheckOut reads it as the
     * major payment type when no multi-payment split exists.
     */
    private PaymentType paymentType = null;
    /**
     * Holds the tapped custom payment, which is one with an id above 0. It is null for system
     * categories, so commitCheckOut then falls back to paymentType.getId().
     */
    private Payment payment = null;
    /**
     * Filled from the RealPay result in enterRealPayListFragment. commitCheckOut overwrites it
     * from multiPaymentData when a split payment is used.
     */
    private float shouldPay = 0.0f;
    private float realPay = 0.0f;
    private String remark = null;
    private int points = 0;
    private Customer currentCustomer = null;

    /**
     * Only forwarded to CustomerManagerListFragment when no customer is known.
     */
    private boolean bossCheckout = false;
    /**
     * When non-null, doUpdateAACheckout strips its details from its order and posts an order
     * update before the consume is committed.
     */
    private AACheckoutOrder aaCheckoutOrder = null;

    /**
     * After a successful consume with no handler, the consumed orders are removed from this list,
     * and the screen backs out once it is empty.
     */
    List<WorkOrder> allWorkOrders = null;
    /**
     * Work-order mode. Its order details replace serviceItems as the line source, the add rows are
     * hidden, and checkInputDisable always passes.
     */
    private List<WorkOrder> consumeWorkOrders = null;

    /**
     * Guards the automatic jump to the add-service screen so it happens at most once per instance.
     */
    private boolean isFirstEnter = true;

    /**
     * Built lazily in syncData. Null means the payments have not been loaded yet, and an empty
     * list is left as is with no further load.
     */
    private List<Payment> fullPayments = null;

    /**
     * Passed unchanged to every CustomerManagerListFragment this screen opens.
     */
    private String password;
    /**
     * When set, a successful consume reports consumeWorkOrders to it instead of trimming
     * allWorkOrders locally. The no-customer card paths also attach it to the CheckOutAction.
     */
    private RefreshRequestHandler handler;

    public CheckOutListFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * The customer fixes the pay rows to card money and points only; see fillListView.
     */
    public CheckOutListFragment(CommonListActivity activity, Customer customer) {
        super(activity);
        currentCustomer = customer;
    }

    /**
     * The given details are appended to serviceItems, so the screen starts with lines and
     * firstEnterService does not fire.
     */
    public CheckOutListFragment(CommonListActivity activity, List<WorkOrderDetail> details) {
        super(activity);
        this.serviceItems.addAll(details);
    }

    public CheckOutListFragment(CommonListActivity activity, List<WorkOrder> allWorkOrders, List<WorkOrder> consumeWorkOrders, RefreshRequestHandler handler) {
        super(activity);
        this.allWorkOrders = allWorkOrders;
        this.consumeWorkOrders = consumeWorkOrders;
        this.handler = handler;
    }

    /**
     * Same as the work-order constructor, plus an AA order that doUpdateAACheckout must update
     * before committing.
     */
    public CheckOutListFragment(CommonListActivity activity, List<WorkOrder> allWorkOrders, List<WorkOrder> consumeWorkOrders, RefreshRequestHandler handler, AACheckoutOrder aaCheckoutOrder) {
        super(activity);
        this.aaCheckoutOrder = aaCheckoutOrder;
        this.allWorkOrders = allWorkOrders;
        this.consumeWorkOrders = consumeWorkOrders;
        this.handler = handler;
    }

    public CheckOutListFragment(CommonListActivity activity, boolean bossCheckout) {
        super(activity);
        this.bossCheckout = bossCheckout;
    }

    /**
     * Chains to the customer constructor, so the customer is set before the password is stored.
     */
    public CheckOutListFragment(CommonListActivity activity, Customer customer, String password) {
        this(activity, customer);
        this.password = password;
    }

    /**
     * Fires only for a fresh screen with no work orders and no lines, and only once. The 200 ms
     * delayed message on the main looper lets the current fillListView pass finish before another
     * fragment is entered.
     */
    private void firstEnterService() {
        if (isFirstEnter && this.consumeWorkOrders == null && this.serviceItems.isEmpty()) {
            isFirstEnter = false;
            enterAddServiceHandler.sendEmptyMessageDelayed(0, 200);
        }
    }

    /**
     * Returns true when it has started a sync and the caller must stop filling the list. The
     * caches are checked one at a time in a fixed order: services, then customer grades, then
     * payments. A sync callback that calls refreshListView re-enters fillListView, and so this
     * method, which then checks the next cache.
     */
    private boolean syncData() {
        if (PreferenceCache.getServiceList() == null) {
            MMCUtil.syncServiceList(this, true, -1, o -> refreshListView());
            return true;
        }
        if (PreferenceCache.getCustomerGradeList() == null) {
            MMCUtil.syncCustomerGrades(this);
            return true;
        }

        if (fullPayments == null) {
            // The list is assigned before it is filled, so later calls skip this block. Until the
            // loader runs, the list stays empty.
            fullPayments = new ArrayList<>();
            final Runnable preloadPaymentsRunnable = () -> {
                fullPayments.addAll(PreferenceCache.getSafeAllPaymentsList());
                // When the associate option is on, the linkage payment is inserted right after the
                // entry whose id is -2. If no entry has that id, nothing is inserted. The break
                // matters because the insert grows the list the loop is walking.
                if (PreferenceCache.isAssociateEnabled(mActivity)) {
                    for (int i = 0; i < fullPayments.size(); i++) {
                        if (fullPayments.get(i).getId() == -2) {
                            fullPayments.add(i + 1, Payment.getSystemPayment(PaymentType.VIP_LINKAGE));
                            break;
                        }
                    }
                }
            };
            // 支付方式未缓存时先同步
            if (PreferenceCache.getPaymentList() == null) {
                // Success and failure both run the loader and refresh, so the list is filled from
                // whatever PreferenceCache holds either way.
                MMCUtil.syncPayMentList(mActivity, success -> {
                    preloadPaymentsRunnable.run();
                    refreshListView();
                }, fail -> {
                    preloadPaymentsRunnable.run();
                    refreshListView();
                });
                return true;
            } else {
                preloadPaymentsRunnable.run();
            }
        }

        return false;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // An early return leaves the list empty. The sync callback's refresh fills it later.
        if (syncData()) return;

        // The add-service and add-goods rows appear only for ad-hoc checkout. In work-order mode
        // the lines are fixed.
        if (this.consumeWorkOrders == null) {
            listItems.addAll(serviceItems);
            listItems.add(new MmcListItem(R.string.addservice, mActivity.getString(R.string.addservice)));
            // The add-goods row needs three things: the customer is absent or not on a once card,
            // the store option parses as the string "true" (parseBoolean gives false for null or
            // any other text), and the current store has goods.
            if ((currentCustomer == null || currentCustomer.getGrade().getCardType() != CardType.ONCE_CARD)
                    && Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ORDER_CHECKOUT_WITH_GOODS))
                    && !Fusion.isEmpty(PreferenceCache.getSupplyGoodByStoreId(AsyncMemCacheUtils.getCurrentStore().getId()))) {
                listItems.add(new MmcListItem(R.string.add_commodity, mActivity));
            }
        }

        // With a customer, only card money and optionally points rows are shown. Without one,
        // every loaded payment row is listed.
        if (this.currentCustomer != null) {
            listItems.add(new MmcListItem(R.string.vippay, mActivity.getString(R.string.vippay)));
            if (MemCache.getVip_points_turn_on() && !this.currentCustomer.isCountsCard()) {
                listItems.add(new MmcListItem(R.string.vippointspay, mActivity.getString(R.string.vippointspay)));
            }

            firstEnterService();
        } else {
            listItems.addAll(fullPayments);

            firstEnterService();
        }
    }

    /**
     * Bound to the main looper so enterAddService runs on the UI thread. The message content is
     * ignored.
     */
    private final Handler enterAddServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            enterAddService();
        }
    };

    /**
     * Builds the service-selection fragment with a callback that appends the parsed details to
     * serviceItems. In fast mode the fragment is entered. Otherwise setService is called on it
     * directly without entering it.
     */
    private void enterAddService() {
        Log.d("DM_DEBUG", "enterAddService");
        final boolean isFastService = PreferenceCache.isEnableFastAddService(mActivity);
        WorkOrderDetailInfoListFragment serviceInfo = new WorkOrderDetailInfoListFragment(mActivity, object -> {
            List<WorkOrderDetail> list = MMCUtil.parseListObject(object, WorkOrderDetail.class);
            serviceItems.addAll(list);
            MMCUtil.syncForcePrompt("\u670d\u52a1\u9879\u76ee\u6dfb\u52a0\u6210\u529f");
            if (!MMCUtil.isDMUser()) {
                // The sound plays only for non-DM users.
                MMCUtil.cueTone(mActivity);
            }
        }, false, false, isFastService);

        // The flag is set on every add-service fragment, in fast and normal mode alike.
        serviceInfo.setNeedAddClock(true);
        if (isFastService) {
            mActivity.enter(serviceInfo);
        } else {
            serviceInfo.setService();
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Clearing the split on every command tap means a later commit uses the single-payment
        // fields unless the multi-payment flow sets it again.
        multiPaymentData = null;
        switch (item.cmdStrId) {
            case R.string.add_commodity:
                // Only a WorkOrderDetail result is kept. The goods screen is then closed and the
                // list refreshed so the new line shows.
                mActivity.enter(new WorkOrderGoodDetailInfoListFragment(mActivity, null, InfoOperate.ADD, result -> {
                    if (result instanceof WorkOrderDetail) {
                        serviceItems.add((WorkOrderDetail) result);
                        MMCUtil.syncForcePrompt("\u5546\u54c1\u6dfb\u52a0\u6210\u529f");
                        if (!MMCUtil.isDMUser()) {
                            MMCUtil.cueTone(mActivity);
                        }
                        mActivity.back();
                        refreshListView();
                    }
                }));
                break;
            case R.string.addservice:
                enterAddService();
                break;
            case R.string.vippay:
                customerPayMoney(false);
                break;
            case R.string.vippointspay:
                customerPayPoint();
                break;
        }
    }

    /**
     * Money payment from a member card; isLinkageMode is true when it comes from the linkage
     * payment row. It checks the lines first, then makes sure goods prices for the customer's
     * grade are cached, syncing and retrying this method with the same mode if not. Only then does
     * it build the CheckOutAction.
     */
    private void customerPayMoney(boolean isLinkageMode) {
        if (checkInputDisable()) return;
        if (hasGoods() && currentCustomer != null) {
            if (PreferenceCache.getSupplygoodprices(currentCustomer.getGrade().getId()) == null) {
                MMCUtil.syncGoodPrice(mActivity, currentCustomer.getGrade().getId(), o -> customerPayMoney(isLinkageMode));
                return;
            }
        }

        paymentType = PaymentType.VIP;
        List<ConsumeDetail> consumeDetails = setConsumeDetails();
        CheckOutAction action = new CheckOutAction(this.checkout_serial);
        action.setConsumeDetails(consumeDetails);
        action.setWorkOrder(allWorkOrders, consumeWorkOrders);
        action.setServiceItems(serviceItems);
        action.setAaCheckoutOrder(aaCheckoutOrder);
        action.setLinkageMode(isLinkageMode);

        // With a known customer, the fragment runs its expiry check in place without being entered
        // here. Without one, a customer must be found, through a linkage card number or manual
        // selection.
        if (this.currentCustomer != null) {
            action.setCustomer(this.currentCustomer);
            // 判断卡的情况
            CustomerManagerListFragment customerManagerListFragment = new CustomerManagerListFragment(mActivity, action,
                    this.currentCustomer, false, password);

            customerManagerListFragment.checkExpired();
        } else {
            if (this.handler != null) {
                action.setHandler(this.handler);
            }

            if (action.isLinkageMode()) {
                mActivity.enter(new LinkageManualSelector(mActivity, LinkageTaskDialog.REQUEST_FOR_CARDNUMBER, object -> {
                    mActivity.back();
                    LinkageManualSelector.LinkageManualResult linkageManualResult = (LinkageManualSelector.LinkageManualResult) object;
                    // A linkage pick hands the returned string to the customer screen. Any other
                    // pick mode falls back to plain manual customer selection.
                    if (linkageManualResult.getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE) {
                        String linkageResult = linkageManualResult.getLinkageResult();
                        mActivity.enter(new CustomerManagerListFragment(mActivity, action, linkageResult, password));
                    } else {
                        mActivity.enter(new CustomerManagerListFragment(mActivity, action, false, password));
                    }
                }));
            } else {
                mActivity.enter(new CustomerManagerListFragment(mActivity, action, false, this.bossCheckout, password));
            }
        }
    }

    /**
     * Points exchange follows the same steps as customerPayMoney with the points flag set.
     * Counts-card customers are rejected before any line check.
     */
    private void customerPayPoint() {
        if (this.currentCustomer != null && this.currentCustomer.isCountsCard()) {
            MMCUtil.syncPrompt("\u6b21\u5361\u7528\u6237\u4e0d\u5141\u8bb8\u79ef\u5206\u5151\u6362\u670d\u52a1\u9879\u76ee");
            return;
        }

        if (checkInputDisable()) return;

        if (hasGoods() && currentCustomer != null) {
            if (PreferenceCache.getSupplygoodprices(currentCustomer.getGrade().getId()) == null) {
                MMCUtil.syncGoodPrice(mActivity, currentCustomer.getGrade().getId(), o -> customerPayPoint());
                return;
            }
        }

        paymentType = PaymentType.VIP;
        List<ConsumeDetail> consumeDetails = setConsumeDetails();

        CheckOutAction action = new CheckOutAction(this.checkout_serial);
        action.setConsumeDetails(consumeDetails);
        action.setWorkOrder(allWorkOrders, consumeWorkOrders);
        action.setServiceItems(serviceItems);
        action.setAaCheckoutOrder(aaCheckoutOrder);

        if (this.currentCustomer != null) {
            action.setCustomer(this.currentCustomer);
            CustomerManagerListFragment customerManagerListFragment = new CustomerManagerListFragment(mActivity, action,
                    this.currentCustomer, true, password);

            customerManagerListFragment.checkExpired();
        } else {
            if (this.handler != null) {
                action.setHandler(this.handler);
            }
            mActivity.enter(new CustomerManagerListFragment(mActivity, action, true, this.bossCheckout, password));
        }
    }

    /**
     * A line with goodId > 0 counts as goods. The work orders are searched when that list is
     * non-empty. Otherwise serviceItems are searched, and false results when no goods line is
     * found.
     */
    private boolean hasGoods() {
        if (!Fusion.isEmpty(consumeWorkOrders)) {
            for (WorkOrder order : consumeWorkOrders) {
                if (Fusion.isEmpty(order.getOrderDetail())) continue;
                for (WorkOrderDetail detail : order.getOrderDetail()) {
                    if (detail.getGoodId() > 0) {
                        return true;
                    }
                }
            }
        } else if (!Fusion.isEmpty(serviceItems)) {
            for (WorkOrderDetail detail : serviceItems) {
                if (detail.getGoodId() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-member payments are priced at the read-only grade. Goods prices are synced first, then
     * service prices, and each sync re-runs this method. CASH uses the cash payment, SQB uses
     * Payment.getVipPayment() as written, and other types use the tapped custom payment.
     */
    private void servicePriceCheck() {
        if (checkInputDisable()) return;

        int gradeId = getReadOnlyGradeId();
        if (hasGoods() && PreferenceCache.getSupplygoodprices(gradeId) == null) {
            MMCUtil.syncGoodPrice(mActivity, getReadOnlyGradeId(), o -> servicePriceCheck());
            return;
        }

        if (PreferenceCache.getServicePrices(gradeId) != null) {
            if (paymentType == PaymentType.CASH) {
                enterRealPayListFragment(Payment.getCashPayment());
            } else if (paymentType == PaymentType.SQB) {
                enterRealPayListFragment(Payment.getVipPayment());
            } else {
                enterRealPayListFragment(payment);
            }
        } else {
            MMCUtil.syncServicePrice(mActivity, gradeId, o -> servicePriceCheck());
        }
    }

    /**
     * Split payment. It flattens the lines from the same source as checkout, checks service prices
     * and then goods prices (the reverse of servicePriceCheck), and validates the prices at the
     * read-only grade. Only then does it open the split selector.
     */
    private void enterMultiPayment() {
        if (checkInputDisable()) return;

        int gradeId = getReadOnlyGradeId();
        if (PreferenceCache.getServicePrices(gradeId) != null) {
            List<WorkOrderDetail> orderDetails = new ArrayList<>();
            if (this.consumeWorkOrders != null) {
                for (WorkOrder order : consumeWorkOrders) {
                    orderDetails.addAll(order.getOrderDetail());
                }
            } else {
                orderDetails.addAll(this.serviceItems);
            }
            boolean hasGoods = false;
            for (WorkOrderDetail detail : orderDetails) {
                if (detail.getGoodId() > 0) {
                    hasGoods = true;
                    break;
                }
            }
            if (hasGoods && PreferenceCache.getSupplygoodprices(getReadOnlyGradeId()) == null) {
                MMCUtil.syncGoodPrice(mActivity, getReadOnlyGradeId(), o -> enterMultiPayment());
                return;
            }

            String errorMsg = CheckOutAction.checkServicePrice(orderDetails, getReadOnlyGradeId(), "\u975e\u4f1a\u5458");
            if (errorMsg == null) {
                mActivity.enter(new MultiPaymentSelectFragment(mActivity, object -> {
                    if (object instanceof MultiPaymentSelectFragment.MultiPaymentData) {
                        // The split is stored before the confirm dialog opens. If the user
                        // declines, it stays set until the next row tap clears it.
                        multiPaymentData = (MultiPaymentSelectFragment.MultiPaymentData) object;

                        ConfirmDialog.open(mActivity, multiPaymentData.toTips(), boolResult -> {
                            if (boolResult) {
                                doUpdateAACheckout();
                            }
                        });
                    }
                }, orderDetails));
            } else {
                // The validation error goes through the prompt for one user type and a short Toast
                // for the other.
                if (MMCUtil.isDMUser()) {
                    MMCUtil.syncPrompt(errorMsg);
                } else {
                    Toast.makeText(DmBTSPPApplication.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            MMCUtil.syncServicePrice(mActivity, gradeId, o -> enterMultiPayment());
        }
    }

    /**
     * If the discount activities are stale, they are reloaded first and this method is re-run. The
     * lines are then validated at the read-only grade, and a non-empty error message stops the
     * flow with a prompt.
     */
    private void enterRealPayListFragment(final Payment payment) {
        if (PreferenceCache.offerMemcache.isNeedUpdateData()) {
            PreferenceCache.offerMemcache.reloadActivities(() -> enterRealPayListFragment(payment));
            return;
        }

        List<WorkOrderDetail> orderDetails = new ArrayList<>();
        if (this.consumeWorkOrders != null) {
            for (WorkOrder order : consumeWorkOrders) {
                orderDetails.addAll(order.getOrderDetail());
            }
        } else {
            orderDetails.addAll(this.serviceItems);
        }

        String errorMsg = CheckOutAction.checkServicePrice(orderDetails, getReadOnlyGradeId(), "\u975e\u4f1a\u5458");
        if (!Fusion.isEmpty(errorMsg)) {
            MMCUtil.syncForcePrompt(errorMsg);
            return;
        }

        // Copies the amounts from the RealPay screen into the fields that commitCheckOut reads. It
        // then commits either directly or after a confirm dialog, depending on the preference.
        RefreshRequestHandler paymentHandler = object -> {
            RealPayListFragment.RealPay result = (RealPayListFragment.RealPay) object;
            this.shouldPay = result.getShouldPay();
            this.realPay = result.getRealPay();
            this.remark = result.getRemark();
            this.points = result.getPoints();

            if (PreferenceCache.isEnableCheckoutConfirmDialog(mActivity)) {
                ConfirmDialog.open(mActivity, MessageFormat.format("\u5e94\u6536\u91d1\u989d{0}\u5143\uff0c\u5b9e\u6536\u91d1\u989d{1}\u5143\uff0c{2}\uff0c\u786e\u5b9a\u8981\u7ed3\u5e10\u5417\uff1f", shouldPay, realPay, payment.getName()),
                        confirmed -> {
                            if (confirmed) {
                                doUpdateAACheckout();
                            }
                        });
            } else {
                doUpdateAACheckout();
            }
        };

        // When the discount check returns ASK, the user chooses between discount and original
        // pricing. The dialog result is negated before it is passed to RealPayListFragment. Any
        // other result passes false.
        DiscountActivityMemcache.PreValidationResultEnum validationResultEnum = PreferenceCache.offerMemcache.matched(orderDetails, getReadOnlyGradeId(), false);
        if (validationResultEnum == DiscountActivityMemcache.PreValidationResultEnum.ASK) {
            ConfirmDialog.open(mActivity, "\u670d\u52a1\u53ef\u80fd\u5904\u4e8e\u4f18\u60e0\u65f6\u95f4\u6bb5\uff0c\u662f\u5426\u6309\u7167\u4f18\u60e0\u65f6\u95f4\u6bb5\u91d1\u989d\u8ba1\u7b97\uff1f",
                    "\u6309\u7167\u539f\u6709\u4ef7\u683c\u8ba1\u7b97",
                    result -> mActivity.enter(
                            new RealPayListFragment(mActivity, orderDetails, getReadOnlyGradeId(), payment, !result, paymentHandler)));
        } else {
            mActivity.enter(new RealPayListFragment(mActivity, orderDetails, getReadOnlyGradeId(), payment, false, paymentHandler));
        }
    }

    /**
     * Line rows open an operate menu. Delete removes the line after a confirm. Any other operation
     * opens the goods or service edit screen, chosen by goodId. Only serviceItems rows are ever
     * listed, so removing from serviceItems covers every line row.
     */
    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof WorkOrderDetail) {
            final WorkOrderDetail detail = (WorkOrderDetail) item;
            RefreshRequestHandler operateHandler = object -> {
                mActivity.back();
                InfoOperate infoOperate = (InfoOperate) object;
                if (infoOperate == InfoOperate.DELETE) {
                    ConfirmDialog.open(mActivity, "\u786e\u5b9a\u8981\u5220\u9664\u8be5\u670d\u52a1\u9879\u76ee\u5417\uff1f", result -> {
                        if (result) {
                            serviceItems.remove(detail);
                            refreshListView();
                            MMCUtil.syncPrompt("\u5220\u9664\u6210\u529f\uff01");
                        }
                    });
                } else {
                    RefreshRequestHandler refreshRequestHandler = result -> mActivity.back();
                    if (detail.getGoodId() > 0) {
                        mActivity.enter(new WorkOrderGoodDetailInfoListFragment(mActivity, detail, infoOperate, refreshRequestHandler));
                    } else {
                        mActivity.enter(new WorkOrderDetailInfoListFragment(mActivity, detail, refreshRequestHandler, infoOperate, false, false));
                    }
                }
            };
            mActivity.enter(new CommonOperateListFragment(mActivity, "\u670d\u52a1\u9879\u64cd\u4f5c\u754c\u9762", operateHandler));
        } else if (item instanceof Payment) {
            Payment payment = (Payment) item;
            multiPaymentData = null;
            // An id above 0 marks a custom payment, recorded as OTHERS. Otherwise the system
            // category decides the path, and payment is nulled so commitCheckOut takes the id from
            // paymentType. A category not in the switch does nothing.
            if (payment.getId() > 0) {
                this.paymentType = PaymentType.OTHERS;
                this.payment = payment;

                servicePriceCheck();
            } else {
                this.payment = null;
                switch (payment.getCategory()) {
                    case VIP:
                        customerPayMoney(false);
                        break;
                    case VIP_LINKAGE:
                        customerPayMoney(true);
                        break;
                    case CASH:
                        this.paymentType = PaymentType.CASH;
                        servicePriceCheck();
                        break;
                    case POINTS:
                        customerPayPoint();
                        break;
                    case SQB:
                        this.paymentType = PaymentType.SQB;
                        servicePriceCheck();
                        break;
                    case MULTI:
                        enterMultiPayment();
                        break;
                }
            }
        }
    }

    /**
     * When non-null, commitCheckOut builds the major and secondary legs from it instead of from
     * the single-payment fields.
     */
    private MultiPaymentSelectFragment.MultiPaymentData multiPaymentData;

    @Override
    public String getPromptText() {
        return "\u7ed3\u5e10\u754c\u9762";
    }

    // 有工单时直接放行，否则至少需要一个服务项目
    private boolean checkInputDisable() {
        // Callers return at once when this is true. Work-order mode always passes because its
        // lines come from the orders.
        if (this.consumeWorkOrders != null) {
            return false;
        }
        if (this.serviceItems.isEmpty()) {
            MMCUtil.syncForcePrompt("\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u670d\u52a1\u9879\u76ee\uff01");
            return true;
        }
        return false;
    }

    /**
     * Returns the id of the first grade marked readonly == 1, or 0 if there is none. Non-member
     * pricing uses it, and so does every detail price in commitCheckOut. syncData loads the grade
     * list before the list is filled.
     */
    private int getReadOnlyGradeId() {
        List<CustomerGrade> list = PreferenceCache.getCustomerGradeList();
        for (CustomerGrade grade : list) {
            if (grade.getReadonly() == 1) {
                return grade.getId();
            }
        }
        return 0;
    }

    /**
     * Only lines that have both a service and an employee become ConsumeDetails; lines missing
     * either are skipped here. Goods lines are billed through setExpenseDetails instead. The debug
     * date stamp is set only in the ad-hoc branch.
     */
    private List<ConsumeDetail> setConsumeDetails() {
        List<ConsumeDetail> consumeDetails = new ArrayList<>();
        if (this.consumeWorkOrders != null) {
            for (WorkOrder order : this.consumeWorkOrders) {
                for (WorkOrderDetail detail : order.getOrderDetail()) {
                    if (detail.getService() != null && detail.getEmployee() != null) {
                        ConsumeDetail consumeDetail = new ConsumeDetail();
                        Service service = detail.getService();
                        consumeDetail.setServiceId(service.getId());
                        consumeDetail.setSname(service.getName());
                        consumeDetail.setEmployeeId(detail.getEmployee().getId());
                        consumeDetail.setServiceCount(detail.getServiceCount());
                        consumeDetail.setAssignType(detail.getAssignType());
                        consumeDetail.setEmployeeId(detail.getEmployee().getId());
                        consumeDetails.add(consumeDetail);
                    }
                }
            }
        } else {
            for (WorkOrderDetail orderDetail : this.serviceItems) {
                if (orderDetail.getService() != null && orderDetail.getEmployee() != null) {
                    ConsumeDetail consumeDetail = new ConsumeDetail();
                    Service service = orderDetail.getService();
                    consumeDetail.setServiceId(service.getId());
                    consumeDetail.setSname(service.getName());
                    consumeDetail.setServiceCount(orderDetail.getServiceCount());
                    consumeDetail.setAssignType(orderDetail.getAssignType());
                    consumeDetail.setEmployeeId(orderDetail.getEmployee().getId());
                    if (MMCUtil.isDebug) {
                        consumeDetail.setCdate(new Date());
                    }
                    consumeDetails.add(consumeDetail);
                }
            }
        }
        return consumeDetails;
    }

    /**
     * With commType 0 the commission is a fixed amount per unit times the count. Any other
     * commType makes it a percentage of goodPrice. For example, commission 5 with count 3 gives
     * 15, while a percentage of 5 on a goodPrice of 200 gives 10. An unknown good or an empty
     * cache gives 0.
     */
    private float getCommission(int goodId, int goodCount, float goodPrice) {
        if (PreferenceCache.getSupplyGoods() == null) {
            return 0.0f;
        }

        for (SupplyGood supplyGood : PreferenceCache.getSupplyGoods()) {
            if (supplyGood.getId() == goodId) {
                if (supplyGood.getCommType() == 0) {
                    return supplyGood.getCommission() * goodCount;
                } else {
                    return goodPrice * supplyGood.getCommission() / 100.0f;
                }
            }
        }
        return 0.0F;
    }

    /**
     * Returns null if the cache, the grade entry or the grade's list is missing or empty.
     * Otherwise it returns the first price whose good id matches.
     */
    private SupplyGoodPrice getGoodsPrice(int gradeId, int goodsId) {
        if (PreferenceCache.getGradeSupplygoodprices() == null) return null;
        if (!PreferenceCache.getGradeSupplygoodprices().containsKey(gradeId)) return null;
        List<SupplyGoodPrice> list = PreferenceCache.getGradeSupplygoodprices().get(gradeId);
        if (Fusion.isEmpty(list)) {
            return null;
        }
        for (SupplyGoodPrice goodPrice : list) {
            if (goodPrice.getGood().getId() == goodsId) {
                return goodPrice;
            }
        }
        return null;
    }

    /**
     * Makes one SupplyExpense per line whose goodId is non-zero, from the same line source as
     * setConsumeDetails. The float count is cast to int, so 2.7 becomes 2. The employee is left
     * unset when a line has none.
     */
    public List<SupplyExpense> setExpenseDetails() {
        List<SupplyExpense> supplyExpenses = new ArrayList<>();

        if (this.consumeWorkOrders != null) {
            for (WorkOrder order : this.consumeWorkOrders) {
                for (WorkOrderDetail detail : order.getOrderDetail()) {
                    if (detail.getGoodId() == 0) continue;
                    SupplyExpense supplyExpense = new SupplyExpense();
                    supplyExpense.setGname(detail.getGname());
                    supplyExpense.setGoodId(detail.getGoodId());
                    supplyExpense.setGoodCount((int) (detail.getServiceCount()));
                    if (detail.getEmployee() != null) {
                        supplyExpense.setEmployeeId(detail.getEmployee().getId());
                    }
                    supplyExpenses.add(supplyExpense);
                }
            }
        } else {
            for (WorkOrderDetail detail : this.serviceItems) {
                if (detail.getGoodId() == 0) continue;
                SupplyExpense supplyExpense = new SupplyExpense();
                supplyExpense.setGname(detail.getGname());
                supplyExpense.setGoodId(detail.getGoodId());
                supplyExpense.setGoodCount((int) (detail.getServiceCount()));
                if (detail.getEmployee() != null) {
                    supplyExpense.setEmployeeId(detail.getEmployee().getId());
                }
                supplyExpenses.add(supplyExpense);
            }
        }

        return supplyExpenses;
    }

    /**
     * Returns null when there are no goods lines, and the caller takes that to mean there is no
     * separate goods bill. Prices use the customer's grade, or the read-only grade without a
     * customer. Example: price 30 with count 2 gives 60, points 5 with count 2 give 10, and a 10
     * percent commission gives 6. A good with no price adds 0 expense and 0 points.
     */
    public Supply getSupply() {
        List<SupplyExpense> supplyExpenses = setExpenseDetails();
        if (Fusion.isEmpty(supplyExpenses)) return null;
        Supply supply = new Supply();
        float expense = 0;
        int points = 0;

        int gradeId = currentCustomer == null ? getReadOnlyGradeId() : currentCustomer.getGrade().getId();
        for (SupplyExpense entry : supplyExpenses) {
            SupplyGoodPrice supplyGoodPrice = getGoodsPrice(gradeId, entry.getGoodId());
            float goodExpense = supplyGoodPrice == null ? 0.0F : supplyGoodPrice.getPrice() * entry.getGoodCount();
            int goodPoint = supplyGoodPrice == null ? 0 : supplyGoodPrice.getPoints() * entry.getGoodCount();

            float comm = getCommission(entry.getGoodId(), entry.getGoodCount(), goodExpense);
            entry.setCommission(comm);

            expense += goodExpense;
            points += goodPoint;
        }

        supply.setSupplyExpenses(supplyExpenses);
        supply.setShouldPay(expense);
        supply.setPoints(points);
        return supply;
    }

    private float getPrice(float count, int serviceId, int customerGradeId) {
        // A count of 0.5 uses the half-time price when a feature exists for the service and grade.
        // Otherwise the price is count times the grade price: count 2 at 50 gives 100, and count
        // 0.5 with no feature gives 25.
        if (count == 0.5) {
            HalfPriceFeature feature = MMCUtil.getHalfPriceFeatureByCardTypeId(MMCUtil.getHalfPrice(PreferenceCache.getServiceById(serviceId)), serviceId, customerGradeId);
            if (feature != null) {
                return feature.getHalfTimePrice();
            }
        }
        return count * PreferenceCache.getServicePrice(customerGradeId, serviceId);
    }

    /**
     * Matches the scan activity's result in onActivityResult.
     */
    private final static int SQB_QR_CODE_SCAN_REQUEST_CODE = 140;

    /**
     * amount holds the SQB charge in cents between commitCheckOut and the scan result.
     * sqb_consume_sn is set only after a confirmed payment and is sent with the consume.
     */
    private int amount;
    private String sqb_consume_sn, subject;

    /**
     * With no AA order, this commits directly. Otherwise the AA details are removed from the order
     * object in place, and the updated order is posted as a header. The checkout is committed only
     * from onSuccess, so a failed update leaves nothing committed.
     */
    private void doUpdateAACheckout() {
        if (this.aaCheckoutOrder == null) {
            commitCheckOut();
        } else {
            WorkOrder workOrder = this.aaCheckoutOrder.getOrder();
            workOrder.getOrderDetail().removeAll(this.aaCheckoutOrder.getDetails());
            MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
            dialog.setHeader("id", String.valueOf(workOrder.getId()));
            dialog.setHeader("workorder", workOrder.toJSONString());
            if (MemCache.getMiniProgram() == 1) {
                dialog.setHeader("knPhone", "1");
            }
            dialog.request(MMCUtil.getUrl("api/order/update.do"), new AsyncPostDialog.IAsyncPostTask() {
                DataResponse<WorkOrder> response = null;

                @Override
                public boolean onSuccess() {
                    HomeActivity.notifyEmployeeChange();
                    commitCheckOut();
                    HomeActivity.notifyOrderChange();
                    return true;
                }

                @Override
                public boolean onFail() {
                    // If the server's result text was parsed, it is shown and true is returned.
                    // Otherwise false is returned.
                    if (response != null && null != response.getResult()) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                }

                @Override
                public int handleResponse(String json) {
                    try {
                        response = JSON.parseObject(json, new TypeReference<DataResponse<WorkOrder>>() {
                        });
                        if (response != null) {
                            return response.getCode();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }
            });
        }
    }

    /**
     * Converts yuan to cents and rounds half up, because a float such as 19.99 times 100 gives
     * about 1998.9999; adding 0.5 and truncating yields 1999. For a split, the leg with id -10 is
     * charged, which commitCheckOut maps to SQB, and the major leg is checked first. Any other
     * case gives 0, which skips the scan.
     */
    private int getSQBAmount() {
        if (multiPaymentData == null) {
            if (paymentType == PaymentType.SQB) {
                return (int) (0.5D + realPay * 100);
            } else {
                return 0;
            }
        } else {
            if (multiPaymentData.majorPaymentId == -10) {
                return (int) (0.5D + multiPaymentData.majorPaymentMoney * 100);
            } else if (multiPaymentData.secondaryPaymentId == -10) {
                return (int) (0.5D + multiPaymentData.secondaryPaymentMoney * 100);
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SQB scan request with RESULT_CODE_SCAN is handled. An empty code prompts and
        // stops, and the checkout stays uncommitted until another attempt.
        if (requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE) {
            if (resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN) {
                String qrCode = data.getStringExtra("qr_scan_result");
                if (TextUtils.isEmpty(qrCode)) {
                    MMCUtil.syncPrompt("\u4e8c\u7ef4\u7801\u65e0\u6548\uff01\u8bf7\u91cd\u8bd5\uff01");
                    return;
                }
                sqb_pay(qrCode);
            }
        }
    }

    /**
     * Sends the stored cent amount and subject with the scanned code. When the result code means
     * the payment is still in progress, the order sn is polled, and the final response goes to
     * check_sqb_response. With no business response, the error message is shown, or a default
     * prompt if that is empty.
     */
    private void sqb_pay(String scanResult) {
        SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), subject, scanResult, sqb_response -> {
            if (sqb_response.getBiz_response() != null) {
                if (SQBProxy.check_query_in_progress(sqb_response.getBiz_response().getResult_code())) {
                    SQBProxy.getInstance().polling_query_paid(mActivity, sqb_response.getBiz_response().getData().getSn(), this::check_sqb_response);
                } else {
                    check_sqb_response(sqb_response);
                }
            } else {
                if (!TextUtils.isEmpty(sqb_response.getError_message())) {
                    MMCUtil.syncPrompt(sqb_response.getError_message());
                } else {
                    MMCUtil.syncPrompt("\u652f\u4ed8\u5931\u8d25\uff01\u8bf7\u91cd\u8bd5\uff01");
                }
            }
        });
    }

    /**
     * Success needs both a passing result check and a paid order status. The announced sum is
     * amount / 100, so 1999 reads as 19.99. It then stores the sn and commits with false so no
     * second scan starts.
     */
    private void check_sqb_response(SQBResponse sqb_response) {
        if (SQBProxy.check_result(sqb_response) && SQBProxy.check_paid(sqb_response.getBiz_response().getData().getOrder_status())) {
            MMCUtil.syncPrompt(String.format(Locale.CHINA, "\u6536\u94b1\u5427\u5230\u8d26%s\u5143", MMCUtil.getFloatStr(amount / 100f)));
            sqb_consume_sn = sqb_response.getBiz_response().getData().getSn();
            commitCheckOut(false);
        } else {
            if (!TextUtils.isEmpty(sqb_response.getError_message())) {
                MMCUtil.syncPrompt(sqb_response.getError_message());
            } else {
                MMCUtil.syncPrompt("\u652f\u4ed8\u5931\u8d25\uff01\u8bf7\u91cd\u8bd5\uff01");
            }
        }
    }

    private void commitCheckOut() {
        // Whether SQB is enabled decides whether the QR scan detour is taken.
        commitCheckOut(SQBProxy.getInstance().isEnable());
    }

    private void commitCheckOut(boolean isEnable) {
        // amount is recomputed only when SQB is enabled, because of the assignment inside the
        // condition. A positive amount starts the scan and returns. The flow resumes through
        // onActivityResult, sqb_pay and check_sqb_response, which calls commitCheckOut(false).
        if (isEnable && (amount = getSQBAmount()) > 0) {
            subject = "\u670d\u52a1\u6d88\u8d39";
            Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
            mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
            return;
        }

        Consume consume = new Consume();

        List<ConsumeDetail> consumeDetails = setConsumeDetails();
        for (ConsumeDetail detail : consumeDetails) {
            // Each service detail is priced at the read-only grade through getPrice, whatever the
            // customer's grade.
            detail.setShouldPay(this.getPrice(detail.getServiceCount(), detail.getServiceId(), getReadOnlyGradeId()));

            // 空的消卡明细不提交
            if ("[]".equals(detail.getOffCountsDetail())) {
                detail.setOffCountsDetail(null);
            }
        }
        consume.setConsumeDetail(consumeDetails);

        if (!TextUtils.isEmpty(sqb_consume_sn)) {
            consume.setSqbOrderSn(sqb_consume_sn);
        }

        // A single payment uses paymentType and the tapped payment's id and name, or paymentType's
        // id for system types. A split maps major id -1 to CASH, -10 to SQB and anything else to
        // OTHERS. The secondary leg is copied only when its id is non-zero and its name is not
        // empty.
        if (multiPaymentData == null) {
            consume.setMajorPaymentType(paymentType);
            if (this.payment != null) {
                consume.setMajorPaymentId(payment.getId());
                consume.setMajorPaymentName(payment.getName());
            } else {
                consume.setMajorPaymentId(paymentType.getId());
            }
            consume.setMajorPaymentValue(this.realPay);
            consume.setShouldPay(this.shouldPay);
            consume.setRealPay(this.realPay);
            consume.setRemark(this.remark);
        } else {
            PaymentType paymentType = PaymentType.OTHERS;
            if (multiPaymentData.majorPaymentId == -1) {
                paymentType = PaymentType.CASH;
            } else if (multiPaymentData.majorPaymentId == -10) {
                paymentType = PaymentType.SQB;
            }
            consume.setMajorPaymentType(paymentType);
            consume.setMajorPaymentId(multiPaymentData.majorPaymentId);
            consume.setMajorPaymentName(multiPaymentData.majorPaymentName);
            consume.setMajorPaymentValue(multiPaymentData.majorPaymentMoney);
            if (multiPaymentData.secondaryPaymentId != 0 && !Fusion.isEmpty(multiPaymentData.secondaryPaymentName)) {
                consume.setSecondaryPaymentId(multiPaymentData.secondaryPaymentId);
                consume.setSecondaryPaymentName(multiPaymentData.secondaryPaymentName);
                consume.setSecondaryPaymentValue(multiPaymentData.secondaryPaymentMoney);
            }
            consume.setShouldPay(multiPaymentData.shouldPay);
            consume.setRealPay(multiPaymentData.realPay);
            consume.setRemark(multiPaymentData.remark);
            // The fields are overwritten from the split so that the goods split, the speech and
            // the receipt below use the split's totals.
            this.realPay = multiPaymentData.realPay;
            this.shouldPay = multiPaymentData.shouldPay;
            this.remark = multiPaymentData.remark;
        }

        consume.setSn(this.checkout_serial);

        // Points are sent only when the customer's grade has pointable set to 1. Without a
        // customer they are always 0.
        if (currentCustomer != null && 1 == PreferenceCache.getGradePointable(currentCustomer.getGrade().getId())) {
            consume.setPoints(this.points);
        } else {
            consume.setPoints(0);
        }

        // 结算商品账单
        Supply supply = getSupply();
        if (supply != null) {
            // 调整应收金额
            consume.setShouldPay(this.shouldPay - supply.getShouldPay());
            // 把补款调整过去
            float secondaryPaymentValue = consume.getSecondaryPaymentValue();
            float majPaymentValue = consume.getMajorPaymentValue();
            if (secondaryPaymentValue > 0.0f) {
                float sub = secondaryPaymentValue - supply.getShouldPay();
                if (sub <= 0) {
                    supply.setSecondaryPaymentId(consume.getSecondaryPaymentId());
                    supply.setSecondaryPaymentName(consume.getSecondaryPaymentName());
                    supply.setSecondaryPaymentValue(consume.getSecondaryPaymentValue());
                    consume.setSecondaryPaymentId(0);
                    consume.setSecondaryPaymentValue(0);
                    consume.setSecondaryPaymentName("");
                    majPaymentValue = majPaymentValue - Math.abs(sub);
                    // When the major leg cannot cover the remainder (for example major 10 against
                    // a remainder of 20), the whole major leg moves to the goods bill and the
                    // consume's major drops to 0.
                    if (majPaymentValue < 0) {
                        supply.setMajorPaymentValue(consume.getMajorPaymentValue());
                        supply.setMajorPaymentId(consume.getMajorPaymentId());
                        supply.setMajorPaymentName(consume.getMajorPaymentName());
                        consume.setMajorPaymentValue(0);
                    } else {
                        consume.setMajorPaymentValue(majPaymentValue);
                        supply.setMajorPaymentValue(Math.abs(sub));
                        supply.setMajorPaymentId(consume.getMajorPaymentId());
                        supply.setMajorPaymentName(consume.getMajorPaymentName());
                    }
                } else {
                    supply.setMajorPaymentId(consume.getSecondaryPaymentId());
                    supply.setMajorPaymentName(consume.getSecondaryPaymentName());
                    supply.setMajorPaymentValue(supply.getShouldPay());
                    consume.setSecondaryPaymentValue(sub);
                }

            } else {
                // Major-only case. Major 100 with goods 50 leaves the consume 50 and the goods 50.
                // Major 40 with goods 50 moves all 40 to the goods and leaves the consume 0.
                float sub = majPaymentValue - supply.getShouldPay();
                if (sub <= 0) {

                    supply.setMajorPaymentValue(consume.getMajorPaymentValue());
                    supply.setMajorPaymentId(consume.getMajorPaymentId());
                    supply.setMajorPaymentName(consume.getMajorPaymentName());
                    consume.setMajorPaymentValue(0);
                } else {
                    consume.setMajorPaymentValue(sub);
                    supply.setMajorPaymentName(consume.getMajorPaymentName());
                    supply.setMajorPaymentId(consume.getMajorPaymentId());
                    supply.setMajorPaymentValue(supply.getShouldPay());
                }
            }
            // Both real amounts are recomputed from the legs that remain after the split, so the
            // consume and the goods bill each add up to their own share.
            consume.setRealPay(consume.getMajorPaymentValue() + consume.getSecondaryPaymentValue());

            supply.setRealMoney(supply.getMajorPaymentValue() + supply.getSecondaryPaymentValue());

            // Every expense is tagged with the goods bill's major payment id. Commission is zeroed
            // on expenses that have no employee.
            for (int i = 0, n = supply.getSupplyExpenses().size(); i < n; i++) {
                supply.getSupplyExpenses().get(i).setPaymentId(supply.getMajorPaymentId());
                if (supply.getSupplyExpenses().get(i).getEmployeeId() == 0) {
                    supply.getSupplyExpenses().get(i).setCommission(0.0f);
                }
            }
        }

        if (MMCUtil.isDebug) {
            consume.setCdate(new Date());
        }

        // Goods-only checkout: with no service details but a goods bill, the sale goes through
        // GoodSaleAction and no consume is posted.
        if (Fusion.isEmpty(consume.getConsumeDetail()) && supply != null) {
            GoodSaleAction action = new GoodSaleAction();
            action.setPayment(payment);
            action.setRemark(remark);
            action.setShouldPay(supply.getShouldPay());
            action.setRealPay(supply.getRealMoney());
            action.setSecondPayValue(supply.getSecondaryPaymentValue());
            action.setSupply(supply);
            action.setConsumeWorkOrders(consumeWorkOrders);
            action.doAction(mActivity);
        } else {
            MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "\u63d0\u4ea4\u7ed3\u5e10");

            if (!TextUtils.isEmpty(sqb_consume_sn)) {
                consume.setSqbOrderSn(sqb_consume_sn);
                dialog.setHeader("sqbOrderSn", sqb_consume_sn);
            }

            dialog.setHeader("consume", consume.toJSONString());
            if (supply != null) {
                dialog.setHeader("expense", supply.toJSONString());
            }

            // The ids of the consumed orders, excluding -1, are sent as a JSON array.
            if (this.consumeWorkOrders != null) {
                List<Integer> orderidlist = new ArrayList<>();
                for (WorkOrder order : this.consumeWorkOrders) {
                    if (order.getId() != -1) {
                        orderidlist.add(order.getId());
                    }
                }
                dialog.setHeader("ordercriteria", JSON.toJSONString(orderidlist));
            }
            dialog.setHeader("gradeid", String.valueOf(getReadOnlyGradeId()));
            // The speech decision is taken before the request: the speaker must be enabled, of
            // type 1 or 2, and initialised.
            final int dmSpeakerType = PreferenceCache.getDMSpeakerType(mActivity);
            final boolean isPlayWav = PreferenceCache.getDMSpeakerEnable(mActivity)
                    && (dmSpeakerType == 1 || dmSpeakerType == 2)
                    && MMCUtil.getSpeakerUtil().isIsInitSpeak();
            dialog.setHeader("sendWx", String.valueOf(false));
            dialog.request(MMCUtil.getUrl("api/consume/create.do"), new ApiResponseIAsyncPostTask() {
                @Override
                public boolean onSuccess() {
                    HomeActivity.notifyEmployeeChange();
                    HomeActivity.notifyOrderChange();

                    if (handler == null) {
                        if (consumeWorkOrders != null && allWorkOrders != null) {
                            allWorkOrders.removeAll(consumeWorkOrders);
                            if (allWorkOrders.size() == 0) {
                                mActivity.back();
                            }
                        }
                    } else {
                        handler.onRefreshRequest(consumeWorkOrders);
                    }

                    if (isPlayWav) {
                        List<String> words = new ArrayList<>();
                        words.add("\u5c0a\u656c\u7684\u5ba2\u6237\u60a8\u597d");
                        words.add("\u60a8\u672c\u6b21\u6d88\u8d39");
                        // Speaks the realPay field, which still holds the total before the goods
                        // split, not the consume's reduced realPay.
                        words.addAll(SpeakerUtil.parseNumberArray(realPay, true));
                        words.add("\u5143");
                        words.add("\u8bf7\u60a8\u5e26\u597d\u968f\u8eab\u7269\u54c1\u6b22\u8fce\u60a8\u7684\u4e0b\u6b21\u5149\u4e34");
                        MMCUtil.getSpeakerUtil().speakAsync(words);
                    } else {
                        MMCUtil.syncForcePrompt("\u7ed3\u5e10\u6210\u529f\uff01");
                    }

                    // Collects employees from the same line source as the checkout, skipping null
                    // orders and lines without an employee, for the receipt.
                    List employees = new ArrayList<>();
                    if (!Fusion.isEmpty(consumeWorkOrders)) {
                        for (WorkOrder order : consumeWorkOrders) {
                            if (order == null) continue;
                            if (!Fusion.isEmpty(order.getOrderDetail())) {
                                for (WorkOrderDetail orderDetail : order.getOrderDetail()) {
                                    if (orderDetail.getEmployee() == null) continue;
                                    employees.add(orderDetail.getEmployee());
                                }
                            }
                        }
                    } else {
                        if (!Fusion.isEmpty(serviceItems)) {
                            for (WorkOrderDetail orderDetail : serviceItems) {
                                if (orderDetail.getEmployee() == null) continue;
                                employees.add(orderDetail.getEmployee());
                            }
                        }
                    }
                    // 打印结帐小票
                    XPrinterHelper xPrinterHelper = XPrinterHelper.getInstance();
                    xPrinterHelper.changeActivity(mActivity);
                    // The receipt uses the field totals. When printing finishes, the callback asks
                    // the activity to go back two levels and then backs out once more.
                    xPrinterHelper.doPrintConsume(employees, null, 0f, 0f, shouldPay, realPay, 0f, 0f, 0,
                            object -> {
                                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                                mActivity.back();
                            });
                    return true;
                }
            });
        }
    }
}
