/*
 * Settles a reservation at the counter. It builds a list of bill items, taken either from an
 * existing work order or from the reservation itself, and prices each item by the current customer
 * grade. It then splits the amount still due between a major payment and an optional secondary
 * payment. On confirmation it uploads a consume record, plus a commission record when any item
 * yields one. The constructors run initialize, which may fetch a customer; pricing then runs
 * through calculationShouldPay and resetPayInfo, and each refresh rebuilds the menu in
 * resetFragmentList. Click handlers edit items, payments, the real amount or the customer, and
 * each edit re-runs pricing or the payment split over the shared fields.
 */
package com.dm.mmc.reservation.client;

import android.text.InputType;
import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.SMSDataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CustomerManagerListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.DataSelectedFragment;
import com.dm.mmc.reservation.ReservationOrderDetail;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.ReservationData;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.WxPayType;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ConsumeModel;
import com.dm.support.okhttp.model.CustomerModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 预约结账界面
 */
public class ReservationCheckoutFragment extends CommonListFragment {

    /**
     * Stays null in direct checkout. When set, its details seed the bill, and its isUnmodifiable
     * flag makes countingCardPay return true.
     */
    private WorkOrder workOrder;

    /**
     * Lets calculationShouldPay request the goods-price sync at most once per grade. It is reset
     * to false whenever the customer, and with it gradeId, changes.
     */
    private boolean loadedSupplyPrice = false;

    /**
     * 预约订单对象（传递过来，全局引用）
     */
    private final Reservation reservation;

    /**
     * 快速结账模式，true：新增订单，进行结账，false：取单结账模式
     */
    private final boolean directCheckout;

    /**
     * 客户对象
     */
    private Customer customer;

    /**
     * 公共非会员等级id
     */
    private CustomerGrade nonMemberGrade;

    /**
     * 当前消费等级的id
     */
    private int gradeId;

    /**
     * 订单条件
     */
    private String orderCriteria;

    /**
     * Read from a store option. It adds the add-commodity entry only in direct checkout mode.
     */
    private boolean enableAddGoods;

    /**
     * 预约订单内容
     */
    private List<ReservationOrderDetail> billDetail;

    /**
     * 当前结账界面的全部Menu
     */
    private final List<ListItem> fragmentMenus = new ArrayList<>();

    /**
     * 消费订单
     */
    private Consume consume;

    /**
     * 消费提成信息
     */
    private Supply supply;

    /**
     * 应收现金
     */
    private float shouldPay;

    /**
     * 实收现金
     */
    private float realPay;

    /**
     * 主支付编号
     */
    private int majorPaymentId;

    /**
     * 次支付编号
     */
    private int secondaryPaymentId;

    /**
     * 主支付名称
     */
    private String majorPaymentName;

    /**
     * 次支付名称
     */
    private String secondaryPaymentName;

    /**
     * 主支付价格
     */
    private float majorPayValue;

    /**
     * 次支付价格
     */
    private float secondaryPayValue;

    /**
     * @param handler      结账完成后的回调接口
     * @param reservation  当前的预约订单信息
     */
    public ReservationCheckoutFragment(CommonListActivity parent, RefreshRequestHandler handler, Reservation reservation) {
        // Direct mode leaves workOrder and orderCriteria null, so initialize builds the bill from
        // the reservation and the upload sends no order criteria.
        super(parent, handler);
        this.directCheckout = true;
        this.reservation = reservation;
        initialize();
    }

    /**
     * @param handler      结账完成后的回调接口
     * @param reservation  当前的预约订单信息
     * @param workOrder    此预约订单对应的服务订单
     */
    public ReservationCheckoutFragment(CommonListActivity parent, RefreshRequestHandler handler, Reservation reservation, WorkOrder workOrder) {
        super(parent, handler);
        this.directCheckout = false;
        this.reservation = reservation;
        this.workOrder = workOrder;
        // Wraps the work order id in brackets, so id 12 becomes "[12]". The value is sent with the
        // consume upload in doCheckout.
        this.orderCriteria = String.format(Locale.CHINA, "[%d]", workOrder.getId());
        initialize();
    }

    /**
     * (弹出结账窗口的时候一定会同步支付方式)
     * 1. 同步支付方式，设置消费等级
     * 2. 拷贝订单内容
     * 3. 若有会员，则获取会员信息，根据会员信息获取等级，再同步价格
     * 4. 若无会员，则直接计算应收
     */
    private void initialize() {
        // 同步支付方式
        AsyncMemCacheUtils.syncPaymentList(mActivity, new AsyncMemCacheUtils.DefaultAsyncPostCallback());
        // 设置无会员等级价格信息，设置是否开启商品选定
        if (customer == null) {
            // initialize runs only from the constructors, before any customer is loaded, so the
            // grade comes from the cached non-member grade, or 0 when none is cached.
            nonMemberGrade = PreferenceCache.getNoVipGrade();
            gradeId = nonMemberGrade == null ? 0 : nonMemberGrade.getId();
        } else {
            gradeId = customer.getGrade().getId();
        }
        enableAddGoods = PreferenceCache.getBooleanStoreOption(Option.ORDER_CHECKOUT_WITH_GOODS);
        // 拷贝data数据部分
        billDetail = new ArrayList<>();
        // 如果是服务订单中的结账，那么使用服务订单中的子订单信息，否则根据预约信息来进行结账
        if (workOrder != null) {
            // Wraps each work order detail so the bill holds one item type, whichever way it was
            // built.
            for (WorkOrderDetail it : workOrder.getOrderDetail()) {
                billDetail.add(new ReservationOrderDetail(it));
            }
        } else {
            // 从预约中获取计费订单
            if (PreferenceCache.getServiceList() == null) {
                // The reservation needs the service list to generate its items, so the bill stays
                // empty until the sync returns. The callback then fills it and reprices.
                MMCUtil.syncServiceList(this, false, reservation.getStoreId(), object -> {
                    billDetail = reservation.generatorOrderDetailList();
                    calculationShouldPay();
                });
            } else {
                billDetail = reservation.generatorOrderDetailList();
            }
        }
        // When the reservation names a customer, pricing waits for the customer query, which sets
        // gradeId and then calls calculationShouldPay itself.
        if (reservation.getCustomerId() > 0) {
            getCustomer(reservation.getCustomerId());
        } else {
            calculationShouldPay();
        }
    }

    /**
     * 重新设置当前列表
     */
    private void resetFragmentList() {
        // Rebuilt from scratch on every fill, in a fixed order: items, add entries, reservation
        // info, customer, payment rows, and finally a confirm row or an error row.
        fragmentMenus.clear();
        // 显示订单内容
        if (!Fusion.isEmpty(billDetail)) {
            fragmentMenus.addAll(billDetail);
        }
        // New items can be added only when the order is created here and is not a prepaid
        // counting-card order.
        if (directCheckout && !countingCardPay()) {
            fragmentMenus.add(new MmcListItem(R.string.add_service, mActivity));
            if (enableAddGoods) {
                fragmentMenus.add(new MmcListItem(R.string.add_commodity, mActivity));
            }
        }
        // 显示预约消息
        fragmentMenus.add(new MmcListItem(R.string.reservation_info, reservation.getOrderInfo(), "预约信息"));
        // 有会员或会员不可更改时显示会员信息
        if (customer != null || unableChangeCustomer()) {
            fragmentMenus.add(new MmcListItem(R.string.reservation_customer, getCustomerInfo(), "会员信息"));
        }

        // Prepaid orders hide every payment row, because nothing more is collected.
        if (countingCardPay()) {
            fragmentMenus.add(new MmcListItem(R.string.empty_content, "此订单已预先消费，无需额外支付"));
        } else {
            fragmentMenus.add(new MmcListItem(R.string.shouldpay, getShouldPayInfo(), "账单应收"));
            fragmentMenus.add(new MmcListItem(R.string.realpay, getRealPayInfo(), "账单实际支付价格（可根据实际情况修改）"));

            fragmentMenus.add(new MmcListItem(R.string.major_pay, getMajorPayInfo(), "支付方式"));
            // The secondary row appears only once resetPayInfo or the secondary picker has set a
            // non-zero secondary id.
            if (canUseSecondaryPay()) {
                fragmentMenus.add(new MmcListItem(R.string.secondary_pay, getSecondaryPayInfo(), "补差价支付方式"));
            }
        }

        // If validation fails, the last row is a cancel row carrying the first error, for example
        // "<service>未选择技师" followed by the cannot-checkout suffix, instead of the confirm row.
        String errorInfo = preCheckErrorInfo();
        if (Fusion.isEmpty(errorInfo)) {
            fragmentMenus.add(new MmcListItem(R.string.confirm_checkout, mActivity));
        } else {
            fragmentMenus.add(new MmcListItem(R.string.cancel, errorInfo + "无法进行结账操作"));
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Rebuilds fragmentMenus and then replaces the displayed model with it, so each refresh
        // reflects the current fields.
        resetFragmentList();
        listModel.clear();
        listModel.addAll(fragmentMenus);
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.add_service:
            case R.string.add_commodity:
                if (!directCheckout) {
                    return;
                }
                // A null detail tells changeOrderDetail to create a new item. The editor returns a
                // ReservationOrderDetail on save, and the bill is repriced on any result.
                changeOrderDetail(null, item.cmdStrId == R.string.add_service, object -> {
                    mActivity.back();
                    if (object instanceof ReservationOrderDetail) {
                        billDetail.add((ReservationOrderDetail) object);
                        refreshListView();
                    }
                    calculationShouldPay();
                });
                break;
            case R.string.confirm_checkout:
                // The dialog text comes from getPreConsumeInfo, and checkout starts only on a
                // positive answer.
                ConfirmDialog.open(this, getPreConsumeInfo(), result -> {
                    if (result) {
                        doCheckout();
                    }
                });
                break;
            case R.string.major_pay:
                // When the reservation is bound to a customer, resetPayInfo always forces the
                // member card as the major payment, so the major payment cannot be changed here.
                if (unableChangeCustomer()) {
                    return;
                }
                changePayment(true, object -> {
                    mActivity.back();
                    if (object instanceof Payment) {
                        Payment payment = (Payment) object;
                        // -2 is the id this class pairs with the member-card payment name.
                        // Choosing it opens the customer picker instead of setting the payment
                        // directly.
                        if (payment.getId() == -2) {
                            getCustomer();
                        } else if (customer == null) {
                            // Without a customer, the user types the major amount, defaulting to
                            // the current value. resetPayInfo(false) then moves any remainder to
                            // the secondary payment.
                            MmcInputDialog.openInput(this, "请输入主支付金额", MMCUtil.getFloatToStr(majorPayValue), true,
                                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                    MMCUtil.getNumberInputValidator(),
                                    text -> {
                                        majorPayValue = Float.parseFloat(text);
                                        majorPaymentId = payment.getId();
                                        majorPaymentName = payment.getName();
                                        resetPayInfo(false);
                                    });
                        } else {
                            // Picking a non-card payment while a customer is loaded drops the
                            // customer and falls back to the non-member grade. Clearing the flag
                            // forces goods prices to be fetched again before repricing under that
                            // grade.
                            customer = null;
                            gradeId = nonMemberGrade == null ? 0 : nonMemberGrade.getId();
                            loadedSupplyPrice = false;
                            majorPaymentId = payment.getId();
                            majorPaymentName = payment.getName();
                            calculationShouldPay();
                            refreshListView();
                        }
                    }
                });
                break;
            case R.string.secondary_pay:
                // Only the secondary id and name change here; the amount stays as it was. The row
                // is updated in place instead of being rebuilt.
                changePayment(false, object -> {
                    mActivity.back();
                    if (object instanceof Payment) {
                        Payment payment = (Payment) object;
                        secondaryPaymentId = payment.getId();
                        secondaryPaymentName = payment.getName();
                        updateCmdItem(R.string.secondary_pay, getSecondaryPayInfo());
                        refreshModel();
                    }
                });
                break;
            case R.string.realpay:
                // The prompt defaults to shouldPay, not to the current realPay. resetPayInfo()
                // then redistributes the new amount between the two payments.
                MmcInputDialog.openInput(this, "请输入实收金额", MMCUtil.getFloatToStr(shouldPay), true,
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        MMCUtil.getNumberInputValidator(),
                        text -> {
                            realPay = Float.parseFloat(text);
                            resetPayInfo();
                        });
                break;
            case R.string.reservation_customer:
                // The customer row opens the picker only when the reservation id is not positive.
                if (reservation.getId() > 0) {
                    return;
                }
                getCustomer();
                break;
        }
    }

    @Override
    public void onDataItemClicked(final ListItem item) {
        // Existing items are editable only in direct mode and never for prepaid orders.
        if (!directCheckout) {
            return;
        }
        if (countingCardPay()) {
            return;
        }
        if (item instanceof ReservationOrderDetail) {
            final ReservationOrderDetail reservationOrderDetail = (ReservationOrderDetail) item;
            // A returned detail overwrites the clicked item's data. Any other result removes the
            // item from the bill, and the bill is repriced either way.
            changeOrderDetail(reservationOrderDetail, reservationOrderDetail.isServiceItem(), object -> {
                mActivity.back();
                if (object instanceof ReservationOrderDetail) {
                    ((ReservationOrderDetail) item).copyData((ReservationOrderDetail) object);
                } else {
                    billDetail.remove(item);
                }
                refreshListView();
                calculationShouldPay();
            });
        }
    }

    /**
     * 结账操作
     */
    private void doCheckout() {
        // 设置消费订单信息
        consume = new Consume();
        // A random UUID serves as the consume serial number.
        consume.setSn(UUID.randomUUID().toString());
        consume.setRid(reservation.getId());
        // For prepaid reservations, the online payment and coupon figures travel with the consume
        // record.
        if (reservation.isPay()) {
            consume.setWxhPayMoney(reservation.getPayMoney());
            consume.setCouponMoney(reservation.getCouponMoney());
            consume.setWxhPayType(reservation.getPayType());
            consume.setUseCoupon(reservation.getUseCoupon());
        }
        consume.setConsumeDetail(listConsumeDetail());

        // 提成订单
        List<SupplyExpense> supplyExpenses = listSupplyExpense();
        // supply stays null unless at least one item yields a commission record, and in that case
        // null is what gets uploaded.
        if (!Fusion.isEmpty(supplyExpenses)) {
            supply = new Supply();
            supply.setSupplyExpenses(supplyExpenses);
        }

        // 设置会员&提成信息
        if (customer != null) {
            // 设置客户信息
            consume.setCustomerId(customer.getId());
            consume.setCname(customer.getName());
            consume.setGradeId(customer.getGrade().getId());
            consume.setGradeName(customer.getGrade().getName());
            consume.setSerial(customer.getSerial());

            if (supply != null) {
                supply.setCustomer(customer);
                supply.setCustomerId(customer.getId());
                supply.setCname(customer.getName());
                supply.setSerial(customer.getSerial());
                supply.setGradeName(customer.getGrade().getName());
            }
        }

        // These copies start as the full amounts. The service share is later taken out of them, so
        // the consume record carries the rest and supply carries the service part.
        float update_should = shouldPay;
        float update_major = majorPayValue;
        float update_next = secondaryPayValue;

        // 设置提成金额
        if (supply != null) {
            float serviceTotalPay = 0f;
            for (SupplyExpense it : supplyExpenses) {
                serviceTotalPay += it.getPrice();
            }
            update_should -= serviceTotalPay;
            // For example, with shouldPay 100 and services summing to 60, the ratio is 0.6. A
            // major value of 90 then gives a service major of 54, leaving 36 for consume, and
            // update_should becomes 40.
            float serviceRatio = serviceTotalPay / shouldPay;
            // 服务部分折算后的实收为0时，提成主支付金额为0
            if (Math.round(serviceRatio * realPay) == 0) {
                supply.setMajorPaymentId(majorPaymentId);
                supply.setMajorPaymentName(majorPaymentName);
                supply.setMajorPaymentValue(0f);
            } else {
                float service_major = Math.round(majorPayValue * serviceRatio);
                update_major -= service_major;
                supply.setMajorPaymentId(majorPaymentId);
                supply.setMajorPaymentName(majorPaymentName);
                supply.setMajorPaymentValue(service_major);
                // 如果存在次支付，也需要折算到次支付中
                if (secondaryPaymentId != 0) {
                    // The secondary payment is split the same way: a secondary value of 20 at
                    // ratio 0.6 gives 12 to supply and leaves 8 for consume.
                    float service_next = Math.round(secondaryPayValue * serviceRatio);
                    update_next -= service_next;
                    supply.setSecondaryPaymentId(secondaryPaymentId);
                    supply.setSecondaryPaymentName(secondaryPaymentName);
                    supply.setSecondaryPaymentValue(service_next);
                }
            }
            // 设置应收实收信息
            supply.setShouldPay(serviceTotalPay);
            // The commission's real money is the sum of its two split payment values.
            supply.setRealMoney(supply.getMajorPaymentValue() + supply.getSecondaryPaymentValue());

        }

        if (reservation.isPay()) {
            // For this pay type, the prepaid money is added to the major amount. The secondary
            // payment is recorded only when something is left for it after the service split.
            if (reservation.getPayType() == WxPayType.Customer) {
                consume.setMajorPaymentId(majorPaymentId);
                consume.setMajorPaymentName(majorPaymentName);
                consume.setMajorPaymentValue(update_major + reservation.getPayMoney());
                if (secondaryPaymentId != 0 && update_next > 0) {
                    consume.setSecondaryPaymentId(secondaryPaymentId);
                    consume.setSecondaryPaymentName(secondaryPaymentName);
                    consume.setSecondaryPaymentValue(update_next);
                }
            } else if (reservation.getPayType() == WxPayType.WX) {
                // With a secondary payment, a major value that rounds to 0 records the prepaid
                // money as the major payment, under id -5. Otherwise the major is recorded as
                // member card (-2) with the unsplit major value.
                if (secondaryPaymentId != 0) {
                    if (Math.round(majorPayValue) == 0) {
                        consume.setMajorPaymentId(-5);
                        consume.setMajorPaymentName("微信公众号支付");
                        consume.setMajorPaymentValue(reservation.getPayMoney());
                    } else {
                        consume.setMajorPaymentId(-2);
                        consume.setMajorPaymentValue(majorPayValue);
                        consume.setMajorPaymentName("会员卡支付");
                    }
                    consume.setSecondaryPaymentId(secondaryPaymentId);
                    consume.setSecondaryPaymentValue(secondaryPayValue);
                    consume.setSecondaryPaymentName(secondaryPaymentName);
                } else {
                    // With no secondary payment, the member card takes the major slot and the
                    // prepaid money is recorded as the secondary payment under id -5.
                    consume.setMajorPaymentValue(majorPayValue);
                    consume.setMajorPaymentId(-2);
                    consume.setMajorPaymentName("会员卡支付");
                    consume.setSecondaryPaymentId(-5);
                    consume.setSecondaryPaymentName("公众号微信支付");
                    consume.setSecondaryPaymentValue(reservation.getPayMoney());
                }
            } else {
                // Any other pay type stops checkout before anything is uploaded.
                MMCUtil.syncPrompt("预约信息错误！无法支付");
                return;
            }
        } else {
            // Reservations that are not prepaid record the service-adjusted payment amounts
            // directly.
            consume.setMajorPaymentId(majorPaymentId);
            consume.setMajorPaymentName(majorPaymentName);
            consume.setMajorPaymentValue(update_major);
            if (secondaryPaymentId != 0) {
                consume.setSecondaryPaymentId(secondaryPaymentId);
                consume.setSecondaryPaymentName(secondaryPaymentName);
                consume.setSecondaryPaymentValue(update_next);
            }
        }

        // Should-pay is the non-service remainder plus the reservation's pay money. Real pay is
        // whatever the two recorded payment values add up to.
        consume.setShouldPay(update_should + reservation.getPayMoney());
        consume.setRealPay(consume.getMajorPaymentValue() + consume.getSecondaryPaymentValue());

        // Each reservation entry is matched to the first consume detail that has the same service
        // id and the same count at one decimal place, compared as count×10 rounded, so 1.5 becomes
        // 15. A matched detail receives the once-card info and that rounded count. Details already
        // matched are skipped, so each detail is claimed at most once.
        if (reservation.isOnceCard()) {
            List<ReservationData> appointmentArrayList = MMCUtil.copyList(reservation.getData(), ReservationData.class);
            for (ReservationData it : appointmentArrayList) {
                for (ConsumeDetail subDetail : consume.getConsumeDetail()) {
                    // 如果已存在按次设定，则跳过
                    if (!Fusion.isEmpty(subDetail.getOffCountsDetail())) {
                        continue;
                    }
                    // 根据服务id查询，根据次数查询
                    if (subDetail.getServiceId() == it.getServiceId()) {
                        if ((int) (subDetail.getServiceCount() * 10d + 0.5) == (int) (it.getCount() * 10.0 + 0.5)) {
                            subDetail.setOffCountsDetail(OnceCardInfo.toListJsonString(it.getOnceCardInfos()));
                            subDetail.setOffCounts((int) (subDetail.getServiceCount() * 10.0 + 0.5));
                            break;
                        }
                    }
                }
            }
        }

        // 上传订单数据，返回的信息保存到consume中
        ConsumeModel consumeModel = ApiModel.Builder.getInstance(ConsumeModel.class)
                .context(mActivity).progress(true).get();
        // Sends the consume record, the commission record (which may be null), the order criteria
        // (null in direct mode) and the customer's password, or null when there is no customer.
        consumeModel.create(consume, supply, orderCriteria, getSafePassword(), new DefaultApiCallback<SMSDataResponse<Consume>>() {
            @Override
            public void syncSuccess(SMSDataResponse<Consume> result) {
                // On success, the server's copy replaces the local consume and is passed to the
                // parent handler. Any other code only shows the server's message.
                if (result.getCode() == IResponseCode.RC_OK) {
                    consume = result.getObject();
                    MMCUtil.syncPrompt("支付成功！");
                    // 通知上层刷新
                    handler.onRefreshRequest(consume);
                } else {
                    MMCUtil.syncPrompt(result.getResult());
                }
            }
        });
    }

    /**
     * 安全密码获取
     */
    private String getSafePassword() {
        // Null when no customer is loaded, so the upload carries no password.
        return customer == null ? null : customer.getPasswd();
    }

    /**
     * 根据订单内容转换为消费数据
     */
    private List<ConsumeDetail> listConsumeDetail() {
        // Items whose generatorConsumeDetail returns null are skipped, so the list can be shorter
        // than the bill, or empty.
        List<ConsumeDetail> result = new ArrayList<>();
        ConsumeDetail item;
        for (ReservationOrderDetail it : billDetail) {
            item = it.generatorConsumeDetail();
            if (item == null) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /*
     * 根据订单信息转换为服务提成记录，过滤为null的数据
     * 返回：提成记录，无可提成订单时为空列表
     */
    private List<SupplyExpense> listSupplyExpense() {
        // Filters the same way: only items that produce a commission record are kept.
        List<SupplyExpense> result = new ArrayList<>();
        SupplyExpense item;
        for (ReservationOrderDetail it : billDetail) {
            item = it.generatorSupplyExpense();
            if (item == null) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * 更改特定的订单项目
     *
     * @param refreshHandler 回调接口
     */
    private void changeOrderDetail(ReservationOrderDetail detail, boolean serviceMode, RefreshRequestHandler refreshHandler) {
        // A new item is created in service or goods mode. The last editor argument tells it
        // whether the bill has more than one item.
        if (detail == null) {
            detail = new ReservationOrderDetail(serviceMode);
        }
        ReservationOrderDetailInfoFragment fragment;
        fragment = new ReservationOrderDetailInfoFragment(mActivity, refreshHandler, detail, reservation.isOnceCard(), billDetail.size() > 1);
        mActivity.enter(fragment);
    }

    /**
     * 进入支付方式选择界面
     *
     * @param major true：修改选定的主支付方式，否则修改选定的次支付方式
     * @param refreshHandler 回调接口
     */
    private void changePayment(boolean major, RefreshRequestHandler refreshHandler) {
        List<Payment> listModel = new ArrayList<>();
        Payment cashPayment = Payment.getCashPayment();
        Payment vipPayment = Payment.getVipPayment();
        // 现金支付与会员卡支付是固定的，而现金支付根据是否在两者中使用过决定是否进入选择列表项目中
        if (major) {
            if (customer == null) {
                listModel.add(vipPayment);
            }
            if (secondaryPaymentId != cashPayment.getId()) {
                listModel.add(cashPayment);
            }
        } else if (majorPaymentId != cashPayment.getId()) {
            listModel.add(cashPayment);
        }

        // Cached device payments are offered except the one used by the other slot, so the two
        // slots cannot pick the same one.
        List<Payment> deviceList = PreferenceCache.getPaymentList();
        if (!Fusion.isEmpty(deviceList)) {
            for (Payment it : deviceList) {
                if (major ? it.getId() == secondaryPaymentId : it.getId() == majorPaymentId) {
                    continue;
                }
                listModel.add(it);
            }
        }
        DataSelectedFragment fragment;
        fragment = new DataSelectedFragment(mActivity, refreshHandler, "支付方式选择窗口", listModel);
        mActivity.enter(fragment);
    }

    /*
     * 检查订单内容是否完整（服务、技师、次数、价格）
     * 返回：
     *   1. Null：订单合法
     *   2. Non-null：订单存在错误
     */
    private String preCheckErrorInfo() {
        // Checks run item by item in this order and stop at the first failure. They mirror the
        // early exits in calculationShouldPay, so the message names the item that zeroed the
        // total.
        for (ReservationOrderDetail it : billDetail) {
            if (!it.isSafeData()){
                return it.isServiceItem() ? "项目未选择服务" : "项目未选择商品";
            }
            if (it.isServiceItem() && it.getEmployee() == null) {
                return it.getService().getName() + "未选择技师";
            }
            if (it.getItemCount() <= 0) {
                return it.getItemNameDisplay() + "未指定次数";
            }
            if (calculationReservationOrderDetailPrice(it) == 0) {
                return it.getItemNameDisplay() + "未设置价格";
            }
        }
        return null;
    }

    /**
     * 计算多个订单项目的总价格
     *
     */
    private void calculationShouldPay() {
        Log.d("DM_DEBUG", "grade id: " + gradeId);
        // 检测是否同步
        if (Fusion.isEmpty(PreferenceCache.getServicePrices(gradeId))) {
            MMCUtil.syncServicePrice(mActivity, gradeId, object -> calculationShouldPay());
            return;
        }
        // 至少同步一次
        if (!loadedSupplyPrice) {
            if (Fusion.isEmpty(PreferenceCache.getSupplygoodprices(gradeId))) {
                MMCUtil.syncGoodPrice(mActivity, gradeId, object -> calculationShouldPay());
                loadedSupplyPrice = true;
                return;
            }
        }

        // Any invalid item zeroes shouldPay and returns early, leaving realPay and the payment
        // split unchanged and skipping the refresh.
        shouldPay = 0f;
        int size = billDetail.size();
        // 计费总价为所有子项目的和
        for (int i = 0; i < size; i++) {
            ReservationOrderDetail it = billDetail.get(i);
            if (!it.isSafeData()) {
                shouldPay = 0f;
                return;
            }
            if (it.isServiceItem() && it.getEmployee() == null) {
                shouldPay = 0f;
                return;
            }
            if (it.getItemCount() <= 0) {
                shouldPay = 0f;
                return;
            }
            float servicePrice = calculationReservationOrderDetailPrice(it);
            // 途中计价出错
            if (servicePrice == 0) {
                shouldPay = 0f;
                return;
            }
            // A goods item's unit price is refreshed from the current grade, so changing the grade
            // updates the displayed price.
            if (!it.isServiceItem() && it.getGood()!=null){
                float price = getSupplyGoodPrice(it.getGood().getId());
                billDetail.get(i).setOncePrice(price);
            }
            shouldPay += servicePrice;
        }
        // 减去客户已经支付的部分
        if (reservation.isPay()) {
            shouldPay -= reservation.getOrderTotalPay();
        }
        // Every reprice resets realPay to shouldPay, discarding any amount the user typed in.
        realPay = shouldPay;
        resetPayInfo();
    }

    /**
     * 根据应收现金信息内容重新设置支付方式
     */
    private void resetPayInfo() {
        resetPayInfo(true);
    }

    /*
     * 根据实收金额重新设置支付方式
     * changeRealPay
     *   true：实收金额已变更，据此调整主/次支付金额
     *   false：主支付金额已变更，据此调整次支付信息
     */
    private void resetPayInfo(boolean changeRealPay) {
        // With a customer, the major slot is always the member card, id -2.
        if (customer != null) {
            majorPaymentId = -2;
            majorPaymentName = "会员卡支付";
            float balance = customer.getBalance();
            // A prepaid order treats the balance as exactly realPay, so the card covers everything
            // and no secondary payment is set.
            if (countingCardPay()) {
                balance = realPay;
            }
            // For example, a balance of 30 against a realPay of 50 puts 30 on the card and 20 on
            // the secondary payment, which defaults to cash (id -1) if none was chosen.
            if (balance >= realPay) {
                majorPayValue = realPay;
                secondaryPaymentId = 0;
                secondaryPayValue = 0;
                secondaryPaymentName = "";
            } else {
                majorPayValue = balance;
                if (secondaryPaymentId == 0) {
                    secondaryPaymentId = -1;
                    secondaryPaymentName = "现金支付";
                }
                secondaryPayValue = realPay - balance;
            }
        } else {
            // Without a customer, an unset major slot or a zero major amount sends the whole real
            // payment to cash (id -1) and clears the secondary payment.
            if (majorPaymentId == 0 || majorPayValue == 0) {
                majorPaymentId = -1;
                majorPaymentName = "现金支付";
                majorPayValue = realPay;
                secondaryPaymentId = 0;
                secondaryPaymentName = "";
                secondaryPayValue = 0;
            } else {
                // The first cached device payment becomes the default secondary when a typed major
                // amount leaves a remainder.
                Payment nextPayment;
                if (Fusion.isEmpty(PreferenceCache.getPaymentList())) {
                    nextPayment = null;
                } else {
                    nextPayment = PreferenceCache.getPaymentList().get(0);
                }
                // When real pay changes, an existing secondary takes any excess; with a major of
                // 30 and a new real pay of 50, the secondary becomes 20. Without a secondary, the
                // major grows to match. A real pay at or below the major clears the secondary.
                if (changeRealPay) {
                    if (realPay > majorPayValue) {
                        if (secondaryPaymentId != 0) {
                            secondaryPayValue = realPay - majorPayValue;
                        } else {
                            majorPayValue = realPay;
                        }
                    } else {
                        secondaryPaymentId = 0;
                        secondaryPayValue = 0;
                        secondaryPaymentName = "";
                        majorPayValue = realPay;
                    }
                } else {
                    // When the major amount changes, the remainder goes to the secondary: cash
                    // when the major is id -2, otherwise the first cached payment. A major at or
                    // above real pay raises realPay to match, so typing 60 against 50 makes
                    // realPay 60.
                    if (realPay > majorPayValue) {
                        if (secondaryPaymentId == 0) {
                            if (majorPaymentId == -2) {
                                secondaryPaymentId = -1;
                                secondaryPaymentName = "现金";
                            } else if (nextPayment != null) {
                                secondaryPaymentId = nextPayment.getId();
                                secondaryPaymentName = nextPayment.getName();
                            }
                        }
                        secondaryPayValue = realPay - majorPayValue;
                    } else {
                        realPay = majorPayValue;
                        secondaryPaymentId = 0;
                        secondaryPayValue = 0;
                        secondaryPaymentName = "";
                    }
                }
            }
        }
        refreshListView();
    }

    /**
     * @return 应收金额的内容（例如：应收50.00元）
     */
    private String getShouldPayInfo() {
        return String.format(Locale.CHINA, "应收%s元", MMCUtil.getFloatToStr(shouldPay));
    }

    /**
     * @return 实际收取价格的内容（例如：实收50.00元）
     */
    private String getRealPayInfo() {
        return String.format(Locale.CHINA, "实收%s元", MMCUtil.getFloatToStr(realPay));
    }

    /**
     * @return 返回显示的主支付方式（例如：会员卡支付50.00元；现金支付50.00元）
     */
    private String getMajorPayInfo() {
        // Shows the not-selected text until both an id and a name are set.
        if (majorPaymentId == 0 || Fusion.isEmpty(majorPaymentName)) {
            return "未选择";
        }
        return String.format(Locale.CHINA, "%s%s元", MMCUtil.formatPaymentName(majorPaymentName), MMCUtil.getFloatToStr(majorPayValue));
    }

    /**
     * @return 返回次级支付方式（例如：会员卡支付50.00元；现金支付50.00元）
     */
    private String getSecondaryPayInfo() {
        if (secondaryPaymentId == 0 || Fusion.isEmpty(secondaryPaymentName)) {
            return "未选择";
        }
        return String.format(Locale.CHINA, "%s%s元", MMCUtil.formatPaymentName(secondaryPaymentName), MMCUtil.getFloatToStr(secondaryPayValue));
    }

    /**
     * @return 返回会员信息描述
     */
    private String getCustomerInfo() {
        return customer == null ? "无会员信息" : customer.getCustomerInfo();
    }

    /**
     * 返回账单结账信息
     */
    private String getPreConsumeInfo() {
        if (countingCardPay()) {
            return "此订单已预先消费，是否立即结账核销？";
        }
        StringBuilder builder = new StringBuilder();
        // Adds the prepaid total back to shouldPay so the dialog shows the full bill: 70 due plus
        // 50 prepaid shows 120.
        builder.append("账单应收").append(MMCUtil.getFloatToStr(shouldPay + reservation.getOrderTotalPay())).append("元");
        if (reservation.isPay()) {
            builder.append("，客户预约已通过").append(reservation.getPayType().getDisplay());
            builder.append(MMCUtil.getFloatToStr(reservation.getOrderTotalPay())).append("元");
            if (reservation.getCouponMoney() > 0) {
                builder.append("（优惠金额").append(MMCUtil.getFloatToStr(reservation.getCouponMoney())).append("元）");
            }
        }
        builder.append("，客户还需支付").append(MMCUtil.getFloatToStr(realPay)).append("元");
        if (majorPaymentId != 0 && majorPayValue > 0) {
            builder.append("，").append(majorPaymentName).append(MMCUtil.getFloatToStr(majorPayValue)).append("元");
        }
        if (secondaryPaymentId != 0 && secondaryPayValue > 0) {
            builder.append("，").append(secondaryPaymentName).append(MMCUtil.getFloatToStr(secondaryPayValue)).append("元");
        }
        if (customer != null) {
            // The balance after payment is the current balance minus the major amount, which is
            // the card charge whenever a customer is loaded.
            builder.append("，支付后会员卡余额").append(MMCUtil.getFloatToStr(customer.getBalance() - majorPayValue)).append("元");
        }
        builder.append("，是否立即结账？");
        return builder.toString();
    }

    /**
     * 获得单个订单项目的价格
     *
     * @param orderDetail 订单项目
     */
    private float calculationReservationOrderDetailPrice(ReservationOrderDetail orderDetail) {
        if (orderDetail.isServiceItem()) {
            boolean halfMode;
            // Half mode applies when MMCUtil.get100Integer returns 50 for the item count. The half
            // price is then taken once, without multiplying by the count.
            halfMode = MMCUtil.get100Integer(orderDetail.getItemCount()) == 50;
            float dealRealPrice = getServicePrice(orderDetail.getService().getId(), halfMode);
            if (!halfMode) {
                // Otherwise the unit price is multiplied by the count: 40 × 2 gives 80.
                dealRealPrice *= orderDetail.getItemCount();
            }
            return dealRealPrice;
        } else {
            // A goods item with no cached price comes out as 0, which preCheckErrorInfo reports as
            // an unset price.
            return getSupplyGoodPrice(orderDetail.getGood().getId()) * orderDetail.getItemCount();
        }
    }

    /**
     * 根据服务号码与服务等级获取服务消费价格
     */
    private float getServicePrice(int serviceId, boolean halfMode) {
        // A matching reservation entry with a non-zero once price wins, using its half price in
        // half mode. This keeps the prices fixed in the reservation.
        for (ReservationData reservationData : reservation.getData()) {
            if (reservationData.getServiceId() != serviceId) {
                continue;
            }
            if (reservationData.getOncePrice() != 0) {
                return halfMode ? reservationData.getHalfPrice() : reservationData.getOncePrice();
            }
        }
        // Otherwise half mode uses the service's half-price setting for the grade, when that
        // setting's allowHalfTime is 1.
        Service service = PreferenceCache.getServiceById(serviceId);
        if (halfMode) {
            HalfPrice halfPrice = MMCUtil.getHalfPrice(service);
            if (halfPrice.getAllowHalfTime() == 1) {
                return halfPrice.getServicePrice(gradeId);
            }
        }
        // As a last resort it takes the cached grade price, halved in half mode, so 80 becomes 40.
        float price = PreferenceCache.getServicePrice(gradeId, serviceId);
        if (halfMode) {
            price *= 0.5f;
        }
        return price;
    }

    /**
     * 根据商品号码获取商品价格
     */
    private float getSupplyGoodPrice(int goodId) {
        // A missing price entry yields 0, not an exception.
        SupplyGoodPrice gPrice = PreferenceCache.getSupplyGoodPrice(gradeId, goodId);
        return gPrice == null ? 0 : gPrice.getPrice();
    }

    /**
     * @return true：此消费订单是预先消费，不进行价格计算
     */
    private boolean countingCardPay() {
        // Either a once-card reservation or an unmodifiable work order counts as prepaid. That
        // hides the payment rows, blocks item edits and lets the card cover the full amount.
        return (reservation != null && reservation.isOnceCard()) || (workOrder != null && workOrder.isUnmodifiable());
    }

    /**
     * @return true：支持次支付，即次支付编号不为0
     */
    private boolean canUseSecondaryPay() {
        return secondaryPaymentId != 0;
    }

    /**
     * @return true：不可以变更对应的会员数据
     */
    private boolean unableChangeCustomer() {
        // A positive customer id locks the major payment and keeps the customer row visible.
        return reservation.getCustomerId() > 0;
    }

    /**
     * 加载客户数据
     */
    private void getCustomer() {
        // Passing -1 opens the customer picker instead of querying by id.
        getCustomer(-1);
    }

    /**
     * @param customerId 客户编号，不大于0时进入客户选择界面
     */
    private void getCustomer(int customerId) {
        CustomerModel customerModel = ApiModel.Builder.getInstance(CustomerModel.class)
                .context(mActivity).progress(true).get();
        // 获取客户信息
        if (customerId > 0) {
            // The queried customer's grade replaces gradeId, and clearing the flag forces goods
            // prices to be fetched again before repricing.
            customerModel.queryCustomerById(customerId, new DefaultApiCallback<DataResponse<Customer>>() {
                @Override
                public void syncSuccess(DataResponse<Customer> result) {
                    customer = result.getObject();
                    gradeId = customer.getGrade().getId();
                    loadedSupplyPrice = false;
                    refreshListView();
                    calculationShouldPay();
                }
            });
        } else {
            // If the picker returns something other than a Customer, the current customer stays as
            // it is, but the list is still refreshed and repriced.
            mActivity.enter(new CustomerManagerListFragment(mActivity, object -> {
                mActivity.back();
                if (object instanceof Customer) {
                    customer = (Customer) object;
                    gradeId = customer.getGrade().getId();
                    loadedSupplyPrice = false;
                }
                refreshListView();
                calculationShouldPay();
            }));
        }
    }

    @Override
    public String getPromptText() {
        return "预约结账窗口";
    }
}
