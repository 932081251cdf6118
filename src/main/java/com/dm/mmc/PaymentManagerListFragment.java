/*
 * Shows the store's payment methods as a list that either manages them (add, merge, reorder, edit,
 * delete) or picks one for a caller, depending on the inherited operate mode. The rows come from
 * fullPayments, which getSafePayments creates empty on first use while a server sync runs; the
 * sync saves the list into PreferenceCache and then initializePayments rebuilds fullPayments from
 * the cache and refreshes the view. The constructor chosen sets the flags that decide which
 * payments are hidden and where a picked payment goes. When the fragment holds a checkout action,
 * a pick runs that action's checkout prompt. The prompt's callback stores amount and subject and
 * starts the QR scan activity, whose result reaches onActivityResult, then sqb_pay, then
 * check_sqb_response, which finally runs the action.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Pagination;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.mmc.action.CheckOutAction;
import com.dm.mmc.action.GoodSaleAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.PositionOrderAdjustmentFragment;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.model.PaymentApiClient;
import com.dm.ui.fragment.mmc.MultiPaymentSelectFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentManagerListFragment extends ManagerListFragment {

    /**
     * Set by onDataItemClicked and read later by the delete and edit callbacks, so it must still
     * hold the clicked payment when those callbacks run.
     */
    private Payment currentPayment = null;
    private CheckOutAction customerAction = null;
    private GoodSaleAction goodSaleAction = null;
    /**
     * Together with paymentId, hides the payment with that id in SELECT mode; it also hides the
     * VIP, POINTS and MP categories in getSafePayments.
     */
    private boolean isGetOtherPay = false;
    private boolean multi = false;
    /**
     * Passed on to the multi-payment picker; any value above zero also hides the VIP, POINTS and
     * MP categories.
     */
    private float shouldPay = 0;
    private boolean ignoreVipPayment = false;
    /**
     * In SELECT mode the payment with this id is left out; with the default 0, any payment whose
     * id is 0 is left out.
     */
    private int usedPaymentId = 0;
    /**
     * Adds a "无" row with id 0 ahead of the payments; onCmdItemClicked answers command id 0 by
     * sending null to the handler.
     */
    private boolean needEmpty = false;
    /**
     * Null until the first fillListView, then an empty list until the sync finishes and
     * initializePayments fills it.
     */
    private List<Payment> fullPayments = null;

    public PaymentManagerListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    public PaymentManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
        super(mActivity, handler);
    }

    /**
     * Hides the already used payment in SELECT mode and the VIP, POINTS and MP categories.
     */
    public PaymentManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler, int usedPaymentId) {
        super(mActivity, handler);
        this.usedPaymentId = usedPaymentId;
        this.ignoreVipPayment = true;
    }

    /**
     * Unlike the constructor above, this one leaves ignoreVipPayment false, so VIP, POINTS and MP
     * stay listed.
     */
    public PaymentManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler, int usedPaymentId, boolean needEmpty) {
        super(mActivity, handler);
        this.usedPaymentId = usedPaymentId;
        this.needEmpty = needEmpty;
    }

    /**
     * Only this constructor can show the MULTI entry; VIP, POINTS and MP are always hidden, and
     * shouldPay is handed to the multi-payment picker.
     */
    public PaymentManagerListFragment(CommonListActivity mActivity, RefreshRequestHandler handler, boolean multi, float shouldPay) {
        super(mActivity, handler);
        this.multi = multi;
        this.shouldPay = shouldPay;
        this.ignoreVipPayment = true;
    }

    /**
     * The handler is null here; a picked payment goes to handleCheckOut instead.
     */
    public PaymentManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction) {
        super(mActivity, null);
        this.customerAction = customerAction;
        this.ignoreVipPayment = true;
    }

    public PaymentManagerListFragment(CommonListActivity mActivity, GoodSaleAction goodSaleAction) {
        super(mActivity, null);
        this.goodSaleAction = goodSaleAction;
        this.ignoreVipPayment = true;
    }

    private int paymentId;

    /**
     * The payment with the given id is hidden in SELECT mode, as are VIP, POINTS and MP.
     */
    public PaymentManagerListFragment(CommonListActivity mActivity, boolean isGetOtherPay,
                                      int paymentId, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.isGetOtherPay = isGetOtherPay;
        this.paymentId = paymentId;
    }

    @Override
    public void fillListView(final List<ListItem> listModel) {
        if (this.operate == ActionOperate.MANAGER) {
            listModel.add(new CmdListItem(R.string.addpayment, mActivity.getString(R.string.addpayment)));
            //支付方式的合并
            MergeAction.PAYMENT_MERGE.addMergeItem(listModel, mActivity);
            //支付方式的排序
            listModel.add(new MmcListItem(R.string.position_adjustment_payment, mActivity));
        }

        if (needEmpty) {
            listModel.add(new MmcListItem(0, "无"));
        }

        listModel.addAll(getSafePayments());

        if (this.operate == ActionOperate.SELECT) {
            listModel.add(new CmdListItem(R.string.addpayment, mActivity.getString(R.string.addpayment)));
        }
    }

    /**
     * With no handler, the given fragment's list view is refreshed directly once the synced list
     * is saved.
     */
    public static void syncPayments(final CommonListFragment commonListFragment) {
        syncPayments(commonListFragment, null);
    }

    /**
     * Built on the spot rather than read from the cache.
     */
    public static Payment getCashPayment() {
        return getPayment(PaymentType.CASH, "现金支付", PaymentType.CASH.getId());
    }

    public static Payment getPayment(PaymentType paymentType, String name, int paymentId) {
        Payment payment = new Payment();
        payment.setId(paymentId);
        payment.setCategory(paymentType);
        payment.setName(name);
        // Item and speak string copy the name, so the list shows and speaks the name.
        payment.setItem(payment.getName());
        payment.setSpeakString(payment.getName());
        return payment;
    }

    /**
     * 根据支付方式的支付ID获取支付方式
     *
     * @param paymentId 支付方式ID
     * @return {@link Payment}
     */
    public static Payment getPaymentById(int paymentId) {
        // CASH, SQB and VIP are built locally; any other id is looked up in the cached list, and
        // null comes back when no cached payment has that id.
        if (paymentId == PaymentType.CASH.getId()) {
            return PaymentManagerListFragment.getCashPayment();
        } else if (paymentId == PaymentType.SQB.getId()) {
            return PaymentManagerListFragment.getPayment(PaymentType.SQB, "收钱吧支付", PaymentType.SQB.getId());
        } else if (paymentId == PaymentType.VIP.getId()) {
            return PaymentManagerListFragment.getPayment(PaymentType.VIP, "会员卡支付", paymentId);
        } else {
            List<Payment> paymentList = PreferenceCache.getPaymentList();
            if (!Fusion.isEmpty(paymentList)) {
                for (Payment payment : paymentList) {
                    if (payment.getId() == paymentId) {
                        return payment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据支付方式的支付ID获取支付方式的名称
     *
     * @param paymentId 支付方式ID
     * @return 支付方式的名称
     */
    public static String getPaymentNameById(int paymentId) {
        // Appends "支付" unless the name already ends with it: "现金" becomes "现金支付", while "现金支付"
        // stays unchanged. An unknown id gives "".
        Payment payment = getPaymentById(paymentId);
        if (payment != null) {
            String paymentName = payment.getName();
            if (!paymentName.endsWith("支付")) {
                paymentName += "支付";
            }
            return paymentName;
        }

        return "";
    }


    private static void syncPayments(final CommonListFragment commonListFragment,
                                     final RefreshRequestHandler handler) {

        // Fetches the list, converts it to Payment objects and saves it, then either calls the
        // handler (which decides how to rebuild) or refreshes the fragment directly.
        PaymentApiClient.newInstance(commonListFragment.getActivity()).listPayment(new PageApiCallback<Payment>() {
            @Override
            public void onListData(List<? extends Payment> data, Pagination pagination) {
                doSave(MMCUtil.parseListObject(data, Payment.class));
            }

            @Override
            public void onError(String errorInfo) {
                // An error keeps the stored list, or stores an empty one where none is stored (a
                // screen that syncs while none is stored would sync again), so the refresh below
                // runs on both paths.
                MMCUtil.syncPrompt(errorInfo);
                List<Payment> stored = PreferenceCache.getPaymentList();
                doSave(stored == null ? new ArrayList<Payment>() : stored);
            }

            private void doSave(List<Payment> payments) {
                PreferenceCache.savePaymentList(payments);

                if (handler != null)
                    handler.onRefreshRequest(null);
                else
                    commonListFragment.refreshListView();

            }
        });


    }

    /**
     * Wraps each payment in fullPayments for display. The sync is started only when fullPayments
     * is null, so later calls reuse the list that initializePayments maintains.
     */
    private List<PaymentDecorative> getSafePayments() {
        if (this.fullPayments == null) {
            this.fullPayments = new ArrayList<>();
            syncPayments(this, object -> initializePayments());
        }

        List<PaymentDecorative> paymentDecoratives = new ArrayList<>();
        for (Payment payment : fullPayments) {
            // For example, any constructor that takes a checkout action sets ignoreVipPayment, so
            // a VIP card payment is not offered there.
            if (shouldPay > 0 || isGetOtherPay || ignoreVipPayment) {
                switch (payment.getCategory()) {
                    case VIP:
                    case POINTS:
                    case MP:
                        continue;
                }
            }

            paymentDecoratives.add(new PaymentDecorative(payment));
        }

        return paymentDecoratives;
    }

    /**
     * Clears first, so repeated syncs do not add duplicates. It reads from the cache rather than
     * the server, so callers that need fresh data sync before calling it.
     */
    private void initializePayments() {
        fullPayments.clear();
        for (Payment payment : PreferenceCache.getSafeAllPaymentsList()) {
            // Negative ids are hidden in manager mode; onDataItemClicked also ignores them there.
            if (this.operate == ActionOperate.MANAGER && payment.getId() < 0) {
                continue;
            }

            if (this.operate == ActionOperate.SELECT
                    && ((isGetOtherPay && payment.getId() == paymentId)
                    || (usedPaymentId == payment.getId()))) {
                continue;
            }

            // MULTI is listed only when the multi flag was passed in.
            if (!multi && payment.getId() == PaymentType.MULTI.getId()) {
                continue;
            }

            fullPayments.add(payment);
        }

        // Needed because the sync callback arrives after the list was first drawn.
        refreshListView();
    }

    @Override
    public void onCmdItemClicked(final CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.addpayment:
                // The editor's callback rebuilds from the cache without a server sync.
                mActivity.enter(new PaymentInfoListFragment(mActivity, object -> initializePayments()));
                break;
            case 0:
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
                break;
            case R.string.position_adjustment_payment:    //支付方式的排序
                paymentPositionAdjustment();
                break;
            default:
                MergeAction.PAYMENT_MERGE.onMergeItemClick(cmdListItem.cmdStrId, this);
                //使用说明的点击事件
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, cmdListItem.cmdStrId,
                        "H_PAYMENTMANAGER");
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof PaymentDecorative) {
            this.currentPayment = ((PaymentDecorative) listItem).getPayment();
            if (this.operate == ActionOperate.MANAGER) {
                if (currentPayment.getId() < 0) {
                    return;
                }

                RefreshRequestHandler handler = object -> {
                    // Closes the operation menu first, so the confirm dialog or editor opens over
                    // this list.
                    mActivity.back();

                    InfoOperate infoOperate = (InfoOperate) object;

                    if (infoOperate == InfoOperate.DELETE) {
                        ConfirmDialog.open(mActivity, "确定要删除该支付方式吗?", confirmed -> {
                            if (confirmed) {
                                deletePayment();
                            }
                        });
                    } else {
                        mActivity.enter(new PaymentInfoListFragment(mActivity, currentPayment,
                                infoOperate, object1 -> syncPayments(this, object2 -> initializePayments())));
                    }
                };

                mActivity.enter(new CommonOperateListFragment(mActivity, "充值活动操作界面", handler));
            } else {
                if (currentPayment.getId() == PaymentType.MULTI.getId()) {
                    enterMultiPayment();
                    return;
                }

                // handleCheckOut relies on this check: when goodSaleAction is null, customerAction
                // is known to be set.
                if ((this.customerAction != null) || this.goodSaleAction != null) {
                    handleCheckOut(currentPayment);
                } else {
                    if (handler != null) {
                        handler.onRefreshRequest(currentPayment);
                    }
                }
            }
        }
    }


    /**
     * 选择多个支付方式组合
     */
    private void enterMultiPayment() {
        // The picker's result, after closing the picker, is forwarded unchanged to this fragment's
        // handler.
        mActivity.enter(new MultiPaymentSelectFragment(mActivity, object -> {
            mActivity.back();
            if (handler != null) {
                handler.onRefreshRequest(object);
            }
        }, shouldPay));
    }


    /**
     * 收钱吧二维码扫描的请求码
     */
    private final int SQB_QR_CODE_SCAN_REQUEST_CODE = 0x8f;
    /**
     * In hundredths of the currency unit, since check_sqb_response divides by 100 for display:
     * 1250 is shown as 12.5 元.
     */
    private int amount;
    private String subject;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scan request with the scan result code is handled; an empty scanned code just
        // shows a prompt.
        if (requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE && resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN) {
            String resultQrCode = data.getStringExtra("qr_scan_result");
            if (TextUtils.isEmpty(resultQrCode)) {
                MMCUtil.syncPrompt("二维码无效！请重试！");
            } else {
                sqb_pay(resultQrCode);
            }
        }
    }


    private void sqb_pay(String qrDynamicId) {
        // A response with a business part whose result code means the payment is still in progress
        // is polled by order serial until settled; any other business response is checked at once.
        SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), subject, qrDynamicId, response -> {
            if (response.getBiz_response() != null) {
                //检查result code；如果result code是下面其中一个，就需要循环查单
                if (SQBProxy.check_query_in_progress(response.getBiz_response().getResult_code())) {
                    SQBProxy.getInstance().polling_query_paid(mActivity, response.getBiz_response().getData().getSn(),
                            this::check_sqb_response);
                } else {
                    //否则直接检查
                    check_sqb_response(response);
                }
            } else if (!TextUtils.isEmpty(response.getError_message())) {
                MMCUtil.syncPrompt(response.getError_message());
            } else {
                MMCUtil.syncPrompt("支付失败！请重试！");
            }
        });
    }

    private void check_sqb_response(SQBResponse response) {
        // Both the result check and the paid status must pass. On success the order serial is
        // stored on the action and the action runs, with the goods sale preferred over the
        // customer checkout.
        if (SQBProxy.check_result(response) && SQBProxy.check_paid(response.getBiz_response().getData().getOrder_status())) {
            //成功
            MMCUtil.syncPrompt(String.format(Locale.CHINA, "收钱吧到账%s元", MMCUtil.getFloatStr(amount / 100.0F)));
            String orderSn = response.getBiz_response().getData().getSn();
            if (goodSaleAction != null) {
                goodSaleAction.setSqbOrderSn(orderSn);
                goodSaleAction.doAction(mActivity);
            } else if (customerAction != null) {
                customerAction.setSqbOrderSn(orderSn);
                customerAction.doAction(mActivity);
            }
        } else if (!TextUtils.isEmpty(response.getError_message())) {
            MMCUtil.syncPrompt(response.getError_message());
        } else {
            MMCUtil.syncPrompt("支付失败！请重试！");
        }
    }

    /**
     * Sets the payment on the action before its prompt runs. The prompt's callback is used only
     * for the QR path, which starts the scan.
     */
    private void handleCheckOut(final Payment payment) {
        if (goodSaleAction != null) {
            goodSaleAction.setPayment(payment);

            // The goods sale also records the payment id as the supply's secondary payment id.
            goodSaleAction.getSupply().setSecondaryPaymentId(payment.getId());

            goodSaleAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
                PaymentManagerListFragment.this.amount = amount;
                PaymentManagerListFragment.this.subject = subject;

                Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
                mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
            });
        } else {
            // parseBoolean returns false for null or any text other than "true" (in any case), so
            // the recompute runs only when the option is explicitly true.
            if (Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE))) {
                // Both amounts are rebuilt from non-VIP prices. For example, a good priced 30 with
                // count 2 adds 60, and a service adds getNoVipServicePrice for its id and count.
                float sum = 0;
                List<WorkOrderDetail> workOrderDetails = customerAction.getWorkOrderDetails();
                for (int i = 0; i < workOrderDetails.size(); i++) {
                    WorkOrderDetail workOrderDetail = workOrderDetails.get(i);
                    float value = workOrderDetail.getServiceCount();

                    if (workOrderDetail.getGoodId() > 0) {
                        sum += MemCache.getNoVipGoodsPrice(workOrderDetail.getGoodId()) * value;
                    } else if (workOrderDetail.getService() != null) {
                        sum += MemCache.getNoVipServicePrice(workOrderDetail.getService().getId(),
                                value);
                    }
                }

                customerAction.setShouldPay(sum);
                customerAction.setRealPay(sum);
            }

            customerAction.setPayment(payment);
            customerAction.checkOutPrompt(mActivity, (amount, subject) -> {
                PaymentManagerListFragment.this.amount = amount;
                PaymentManagerListFragment.this.subject = subject;

                Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
                mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
            });
        }
    }

    /**
     * 提示文字（即当界面的界面名称）
     *
     * @return 界面名称
     */
    @Override
    public String getPromptText() {
        // The title follows the mode: management, price-difference checkout when a customer action
        // is held, or plain selection.
        if (this.operate == ActionOperate.MANAGER) {
            return "支付方式管理界面";
        } else if (customerAction != null) {
            return "补差价支付方式选择界面";
        } else {
            return "支付方式选择界面";
        }
    }

    private void deletePayment() {
        // The cached copy is removed first, then the server list is synced and the rows rebuilt.
        MmcAsyncPostDialog mmcAsyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "删除充值活动");
        // The payment id goes in a header; on success the payments are synced again and the list
        // rebuilt (the listed payment is a copy, so deletePayment leaves the cached one).
        mmcAsyncPostDialog.setHeader("id", String.valueOf(currentPayment.getId()));

        mmcAsyncPostDialog.request(MMCUtil.getUrl("api/paytype/delete.do"),
                new ApiResponseIAsyncPostTask() {
                    @Override
                    public boolean onSuccess() {
                        MMCUtil.syncForcePrompt("删除成功");

                        PreferenceCache.deletePayment(currentPayment);

                        syncPayments(PaymentManagerListFragment.this, object -> initializePayments());
                        return true;
                    }
                });
    }

    private void paymentPositionAdjustment() {
        // The current order comes from the cache. A stored order option that parses to an empty
        // array falls back to the current ids in list order; with no stored option, oldList stays
        // empty.
        List<Payment> currentList = new ArrayList<>(PreferenceCache.getSafeAllPaymentsList());
        List<Integer> oldList = new ArrayList<>();
        String option = PreferenceCache.getStoreOption(Option.ORDER_PAYMENT_LIST);
        if (!TextUtils.isEmpty(option)) {
            oldList.addAll(JSON.parseArray(option, Integer.class));
            if (oldList.isEmpty()) {
                for (Payment payment : currentList) {
                    oldList.add(payment.getId());
                }
            }
        }

        PositionOrderAdjustmentFragment.positionAdjustment(Payment.class, mActivity,
                new PositionOrderAdjustmentFragment.DoSaveOrderOption<Payment>("支付方式", Option.ORDER_PAYMENT_LIST.getKey()) {
                    @Override
                    public void onOptionUpdate() {
                        // On save the cached payments are resorted, the adjustment screen closes
                        // and this list is redrawn.
                        PreferenceCache.resortPayment();
                        mActivity.back();
                        refreshListView();
                    }
                }, currentList, oldList);
    }

    /**
     * Wraps a Payment as a list row; while a customer checkout action is held, the title gets the
     * "补差价" prefix.
     */
    private class PaymentDecorative extends ListItem {

        private final Payment payment;

        PaymentDecorative(Payment payment) {
            this.payment = payment;
        }

        @Override
        protected String getItem() {
            if (customerAction == null) {
                return payment.getItem();
            } else {
                return "补差价" + payment.getItem();
            }
        }

        @Override
        protected String getDescription() {
            return this.payment.getDescription();
        }

        @Override
        protected String getSpeakString() {
            // Speaks the title and then, when a description exists, a comma and the description:
            // for example "现金支付,说明".
            String item = getItem() != null ? getItem() : "";
            StringBuilder speakString = new StringBuilder(item);

            String itemDescription = getDescription();
            if (!Fusion.isEmpty(itemDescription)) {
                speakString.append(",");
                speakString.append(itemDescription);
            }

            return speakString.toString();
        }

        public Payment getPayment() {
            return payment;
        }
    }
}
