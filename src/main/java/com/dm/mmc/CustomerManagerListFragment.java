package com.dm.mmc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.action.CheckOutAction;
import com.dm.mmc.action.GoodSaleAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.model.DiscountActivityMemcache;
import com.dm.mmc.customer.CustomerUtils;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.TempConsume;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.MemberState;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GradeModel;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomerManagerListFragment extends ManagerListFragment {
    /**
     * Preset password, compared as-is with the member's stored password in enterInputPasswd;
     * checkPasswd(String) sets it to null after a mismatch, so the next attempt asks the user to
     * type the password instead.
     */
    private String password;

    /**
     * Query text sent as the "criteria" header. While it is null and no list is loaded,
     * fillListView opens the input dialog rather than querying; some constructors pass it through
     * Customer.wildcard and others store it unchanged.
     */
    private String criteria = null;
    /**
     * Null until the first query succeeds; fillListView treats null as "query not yet run" and an
     * empty list as a finished query with no matches.
     */
    private List<Customer> customers = null;
    /**
     * Paging info from the last successful query. It stays null until a query succeeds, and onFail
     * relies on that to decide whether to leave the screen or ask for criteria again.
     */
    private Pagination currentPagination = null;

    /**
     * 执行操作的会员
     */
    private Customer currentCustomer = null;

    /**
     * 结算动作
     */
    private CheckOutAction customerAction = null;
    /**
     * Set by the low-balance screen when the arrears option is chosen and cleared by any other
     * option there; when true, checkBalanceAfterInputRealPay charges the full amount without a
     * payment-method screen, and fastCheckOut records the shortfall as debt.
     */
    private boolean isArrears = false;
    /**
     * When true, a failed query that leaves no loaded page makes the fragment go back instead of
     * reopening the criteria dialog.
     */
    private boolean isQueryExtect = false;
    /**
     * Routes the flow through tempConsume and FastCheckOutListFragment.fastPay instead of
     * customerAction or saleAction.
     */
    private boolean isFastCheckOut = false;
    private TempConsume tempConsume = null;
    /**
     * Loaded in fillListView, which returns before listing members while it is null, so
     * onDataItemClicked can copy the card type from the matching grade onto the picked member.
     */
    private List<CustomerGrade> customergrades = null;
    /**
     * Also switches checkBalance to count points instead of money, and makes checkPasswd finish
     * through doPointConsume.
     */
    private boolean isPointConsume = false;//是否为积分消费
    /**
     * Passed on unchanged to every RealPayListFragment this class opens.
     */
    private boolean isRecharege = false;
    /**
     * When true, the query is ordered by serial and the list shows only the first customer
     * returned, with no paging rows.
     */
    private boolean isGetMaxNumber = false;
    /**
     * Set by the callback of a real-pay screen. checkBalance, checkSellBalance and
     * checkBalanceAfterInputRealPay read it, so those paths must only run after a real-pay screen
     * has returned; fast checkout and points consumption read their amounts elsewhere.
     */
    private RealPayListFragment.RealPay mRealPay;

    /**
     * 销售操作
     */
    private GoodSaleAction saleAction = null;

    /**
     * When true, password checks are skipped, and the flag is copied onto customerAction before
     * its checkout prompt.
     */
    private boolean bossCheckout = false;

    /**
     * Id of the member handed to the management screen, or -1. fillListView uses it to reload that
     * member once the list is redrawn.
     */
    private int optionCustomerId = -1;
    /**
     * Id the managed member had before the management screen reported a different customer, so
     * flushSingleCustomerData can find the old list entry by either id; -1 when unused.
     */
    private int originCustomerId = -1;

    /**
     * Subject and amount come from the confirmation prompt just before the QR scan starts, and
     * sqb_pay and check_sqb_response read them later. amount is divided by 100 in the success
     * prompt, so it is held in hundredths of the displayed unit.
     */
    private String subject;
    private int amount;

    /**
     * Set only by the max-number constructor; makes mHandler query at once instead of showing the
     * criteria dialog.
     */
    private boolean toQuery = false;

    // 没有查询条件时，延迟弹出查询条件输入框或直接查询
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // fillListView posts a message here with a 50 ms delay when there is no criteria; the
        // message code is not read.
        @Override
        public void handleMessage(Message msg) {
            if (toQuery) {
                queryCustomer(1);
            } else {
                enterInputCondition();
            }
        }
    };

    /**
     * @param mActivity 会员操作界面
     */
    public CustomerManagerListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    /**
     * A non-null criteria is wildcarded and queried as soon as the list is filled; null means the
     * criteria dialog opens first.
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, String criteria) {
        super(mActivity, null);
        this.customerAction = customerAction;
        if (criteria != null) {
            this.criteria = Customer.wildcard(criteria);
        }
    }

    /**
     * Preselects the member and carries the recharge flag; without criteria the list still starts
     * from the criteria dialog, and a click replaces currentCustomer.
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, boolean isRecharege, Customer customer) {
        super(mActivity);
        this.customerAction = customerAction;
        this.isRecharege = isRecharege;
        this.currentCustomer = customer;
    }

    /**
     * 销售操作
     *
     * @param mActivity
     * @param saleAction
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, GoodSaleAction saleAction) {
        super(mActivity);
        this.saleAction = saleAction;
    }

    /**
     * Fast-checkout variant: the picked member pays tempConsume, and the flow ends in
     * FastCheckOutListFragment.fastPay.
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, TempConsume tempConsume, boolean isFastCheckOut) {
        super(mActivity);
        this.tempConsume = tempConsume;
        this.isFastCheckOut = isFastCheckOut;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, TempConsume tempConsume, boolean isFastCheckOut, String criteria) {
        super(mActivity, null);
        this.tempConsume = tempConsume;
        this.isFastCheckOut = isFastCheckOut;
        if (criteria != null) {
            this.criteria = Customer.wildcard(criteria);
        }
    }

    /**
     * Stores the criteria without wildcarding and marks the query as exact, so a failed query goes
     * back instead of reprompting.
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, String criterial) {
        super(mActivity);
        this.criteria = criterial;
        isQueryExtect = true;
    }

    /**
     * Lookup that shows only the first customer ordered by serial; toQuery and isQueryExtect keep
     * it from ever showing the criteria dialog.
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, boolean isGetMaxNumber, String criterial) {
        super(mActivity);
        this.criteria = criterial;
        this.isGetMaxNumber = isGetMaxNumber;
        isQueryExtect = true;
        toQuery = true;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, boolean isPointConsume) {
        // The String cast selects the checkout constructor with a null criteria, so this path
        // starts with the criteria dialog.
        this(mActivity, customerAction, (String) null);
        this.isPointConsume = isPointConsume;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, boolean isPointConsume, String password) {
        this(mActivity, customerAction, isPointConsume);
        this.password = password;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, boolean isPointConsume, boolean bossCheckout) {
        // Same null-criteria delegation as above, adding the option to skip the password check.
        this(mActivity, customerAction, (String) null);
        this.isPointConsume = isPointConsume;
        this.bossCheckout = bossCheckout;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, boolean isPointConsume, boolean bossCheckout, String password) {
        this(mActivity, customerAction, isPointConsume, bossCheckout);
        this.password = password;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, Customer customer, boolean isPointConsume) {
        // Preselects the member; a click in the list still overwrites currentCustomer.
        this(mActivity, customerAction, (String) null);
        this.isPointConsume = isPointConsume;
        this.currentCustomer = customer;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction customerAction, Customer customer, boolean isPointConsume, String password) {
        this(mActivity, customerAction, customer, isPointConsume);
        this.password = password;
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CheckOutAction checkOutAction, String phoneNumber, String password) {
        // The phone number becomes the criteria and is wildcarded by the delegated constructor, so
        // the list is queried at once.
        this(mActivity, checkOutAction, phoneNumber);
        this.password = password;
    }

    /**
     * @param mActivity 会员查询界面
     * @param handler   查询后的回调
     */
    public CustomerManagerListFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler handler) {
        // Selection-only variant: with no checkout or sale action, a picked member is handed to
        // the handler.
        this(mActivity, handler, null);
    }

    public CustomerManagerListFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler handler, String criteria) {
        super(mActivity, handler);
        // 先查询符合条件的会员,
        if (criteria != null) {
            this.criteria = Customer.wildcard(criteria);
        }

    }

    /**
     * One-shot guard shared by onDataItemClicked and checkOut: goods prices are fetched at most
     * once per fragment, and because each fetch callback calls its caller again, clearing the flag
     * first keeps that second call from fetching again even when the result is empty.
     */
    private boolean isFirstSyncGoodsPrice = true;

    /**
     * True only when customerAction holds at least one detail with no service and a positive good
     * id; false with no action or no details.
     */
    private boolean needSyncGoodsPrice() {
        if (customerAction == null) {
            return false;
        }
        List<WorkOrderDetail> details = customerAction.getWorkOrderDetails();
        if (Fusion.isEmpty(details)) {
            return false;
        }
        for (WorkOrderDetail detail : details) {
            if (detail.getService() == null && detail.getGoodId() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goods prices for the member's grade as parsed from the one-time sync; checkBalance reads the
     * points and price of goods from it and treats a missing or empty list as zero points.
     */
    private List<SupplyGoodPrice> tempSupplyGoodPrices;

    @Override
    public void fillListView(List<ListItem> listModel) {
        customergrades = PreferenceCache.getCustomerGradeList();
        if (customergrades == null) {
            // Returns without listing anything; the grade list must be present before a member can
            // be picked, because onDataItemClicked loops over it.
            MMCUtil.syncCustomerGrades(this);
            return;
        }
        if (customers == null) {
            if (criteria == null) {
                if (isGetMaxNumber) {
                    queryCustomer(1);
                    return;
                } else {
                    // No return here, so the pending-refresh check at the end still runs.
                    this.mHandler.sendEmptyMessageDelayed(1, 50);
                }
            } else {
                queryCustomer(1);
            }
        } else {
            // Max-number mode shows one row and returns early, which also skips the reload of a
            // managed member.
            if (isGetMaxNumber) {
                if (!customers.isEmpty()) {
                    listModel.add(customers.get(0));
                }
                return;
            } else {
                if (currentPagination != null && currentPagination.isHasPrev()) {
                    listModel.add(new CmdListItem(R.string.previouspage, this.mActivity.getString(R.string.previouspage)));
                }
                // Cashier and manager roles check different permission keys; the result decides
                // whether resetDes includes points in each member's description.
                String permissionKey = MemCache.getRole() == Role.CASHIER ? "c_cqp" : "m_cqp";
                boolean isShowPoint = RolePermission.getInstance().isAuthorized(permissionKey);
                for (Customer customer : customers) {
                    customer.resetDes(isShowPoint);
                    listModel.add(customer);
                }
                if (currentPagination != null && currentPagination.isHasNext()) {
                    listModel.add(new CmdListItem(R.string.nextpage, this.mActivity.getString(R.string.nextpage)));
                }
                //打开了查询显示积分的开关，且在查询关键字后，才能显示“清除搜索结果积分”的菜单项。
                if (!Fusion.isEmpty(criteria) && MemCache.getVip_points_turn_on()
                        && Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CUSTOMER_SHOW_POINTS))) {
                    String operatePower = MemCache.getRole() == Role.CASHIER ? "c_csp" : "m_csp";
                    if (RolePermission.getInstance().isAuthorized(operatePower)) {
                        listModel.add(new MmcListItem(R.string.clear_searched_points, mActivity));
                    }
                }
            }
        }

        // Reached after coming back from the management screen, which set optionCustomerId; the
        // reload runs after the list has been filled.
        if (optionCustomerId != -1) {
            flushSingleCustomerData.sendEmptyMessage(0);
        }

    }

    /**
     * Fetches the managed member by id and swaps the fresh object into the same list position,
     * matching either its new id or the id it had before, so a member whose id changed is still
     * replaced in place. Both ids are reset afterwards and the list is redrawn.
     */
    private final Handler flushSingleCustomerData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Nothing to replace when the list is empty or not loaded; the ids stay set in that
            // case.
            if (Fusion.isEmpty(customers)) {
                return;
            }
            MMCUtil.getCustomerInfoById(CustomerManagerListFragment.this, optionCustomerId, object -> {
                if (object instanceof Customer) {
                    Customer newCustomer = (Customer) object;
                    int newCustomerId = newCustomer.getId();
                    for (int i = 0, size = customers.size(); i < size; i++) {
                        int customerId = customers.get(i).getId();
                        if (customerId == newCustomerId || customerId == originCustomerId) {
                            String operatePower = MemCache.getRole() == Role.CASHIER ? "c_cqp" : "m_cqp";
                            boolean isShowPoint = RolePermission.getInstance().isAuthorized(operatePower);
                            newCustomer.resetDes(isShowPoint);
                            customers.remove(i);
                            customers.add(i, newCustomer);
                            break;
                        }
                    }
                }
                originCustomerId = -1;
                refreshListView();
            });
            // Cleared as soon as the request is sent, so another fillListView call before the
            // reply does not start a second fetch.
            optionCustomerId = -1;
        }
    };

    @Override
    public void onDataItemClicked(ListItem item) {
        optionCustomerId = -1;
        originCustomerId = -1;
        if (item instanceof Customer) {
            this.currentCustomer = (Customer) item;
            // customergrades is non-null here because fillListView lists no members until it is
            // loaded; a grade with no match keeps its own card type.
            for (CustomerGrade customerGrade : customergrades) {
                if (this.currentCustomer.getGrade().getId() == customerGrade.getId()) {
                    this.currentCustomer.getGrade().setCardType(customerGrade.getCardType());
                    break;
                }
            }
            if (needSyncGoodsPrice() && tempSupplyGoodPrices == null && isFirstSyncGoodsPrice) {
                if (currentCustomer.getGrade() != null) {
                    isFirstSyncGoodsPrice = false;
                    // The callback stores the parsed prices and handles the same click again;
                    // since isFirstSyncGoodsPrice is now false, the second pass skips this block
                    // whatever the fetch returned.
                    MMCUtil.syncGoodPrice(mActivity, currentCustomer.getGrade().getId(), result -> {
                        this.tempSupplyGoodPrices = MMCUtil.parseListObject(result, SupplyGoodPrice.class);
                        this.onDataItemClicked(item);
                    });
                    return;
                }
            }

            if (isFastCheckOut) {
                checkExpired();
                return;
            }
            if (this.saleAction != null) {
                this.saleAction.setCustomer(this.currentCustomer);
                checkExpired();
                return;
            }
            // This branch does not return, so after the management screen is entered the handler
            // or checkout steps below still run for the same click.
            if (this.operate == ActionOperate.MANAGER) {
                optionCustomerId = this.currentCustomer.getId();
                this.mActivity.enter(new CustomerOperateListFragment(this.mActivity, this.currentCustomer, this.criteria, result -> {
                    if (result instanceof Customer) {
                        // The management screen reported a customer; the old id is kept so the
                        // list entry can still be found if the id changed.
                        originCustomerId = optionCustomerId;
                        optionCustomerId = ((Customer) result).getId();
                    }
                }));
            }

            if (this.customerAction == null) {
                if (this.handler != null) {
                    this.handler.onRefreshRequest(this.currentCustomer);
                }
                return;
            }
            this.customerAction.setCustomer(this.currentCustomer);
            checkExpired();
        }
    }

    /**
     * 判断是否会员已过期，若已过期则根据参数设置执行处理操作
     */
    public void checkExpired() {
        // 查看会员是否过期
        if (currentCustomer.isExpired()) {
            int expiredOption = Integer.parseInt(PreferenceCache.getStoreOption(Option.CUSTOMER_EXPIRED_CONSUME));
            switch (expiredOption) {
                case 0:
                case 5:
                    break;
                case 1:
                    // 提示"很抱歉，过期会员不允许消费"，操作结束。
                    MMCUtil.syncPrompt("很抱歉，过期会员不允许消费");
                    return;
                case 2:
                    // After confirmation it takes the same route as a non-expired member but
                    // without the once-card checks that apply below.
                    ConfirmDialog.open(this.mActivity, "该会员已经过期，确定允许会员结帐？", result -> {
                        if (result) {
                            if (isFastCheckOut) {
                                checkOut(false);
                            } else if (isGoodSaleOperate()) {
                                handleSaleAction();
                            } else {
                                handleCustomAction();
                            }
                        }
                    });
                    return;
                case 3:
                    String permissionKey = MemCache.getRole() == Role.CASHIER ? "c_dcv" : "m_dcv";
                    if (RolePermission.getInstance().isAuthorized(permissionKey)) {
                        // 判断该用户是否有“延期会员”的权限。有，则提示“该会员已经过期，是否要延期”，确定后弹出“延期窗口”，然后重新判断。
                        ConfirmDialog.open(this.mActivity, "该会员已经过期，是否要延期？", result -> {
                            if (result) {
                                // The validity screen's callback closes it and runs this check
                                // again, so a member still expired after the screen goes through
                                // the same option once more.
                                this.mActivity.enter(new ValidityDateSeletor(this.mActivity, ValidityDateSeletor.Usefor.EXTEND, object -> {
                                    // 返回到会员操作界面，并重新判断
                                    this.mActivity.back();
                                    checkExpired();
                                }, this.currentCustomer));
                            }
                        });
                        return;
                    }
                    // 没有，则提示“很抱歉，过期会员不允许消费”，操作结束。
                    MMCUtil.syncPrompt("很抱歉，过期会员不允许消费");
                    return;
                case 4:
                    if (isFastCheckOut) {
                        checkOut(false);
                        return;
                    }
                    // Option 4 refuses once-card members outright, since they cannot change card
                    // type.
                    if (currentCustomer.getGrade().getCardType() == CardType.ONCE_CARD) {
                        MMCUtil.syncPrompt("很抱歉，次卡会员不允许更换会员卡类型，所以无法消费。");
                        return;
                    }
                    ConfirmDialog.open(mActivity,
                            "该会员已经过期，请更换会员卡类型，若不更换无法继续进行结账操作，是否立即更换会员卡类型？",
                            result -> {
                                if (result) {
                                    // On success the new customer object replaces currentCustomer
                                    // and is pushed into whichever action exists; a String result
                                    // is shown as an error.
                                    CustomerUtils.changeCustomerGrade(mActivity, object -> {
                                        mActivity.back();
                                        if (object instanceof Customer) {
                                            currentCustomer = (Customer) object;
                                            if (customerAction != null) {
                                                customerAction.setCustomer(currentCustomer);
                                            } else if (saleAction != null) {
                                                saleAction.setCustomer(currentCustomer);
                                            }
                                            // Re-runs the expiry check 300 ms later on the main
                                            // looper against the member with the new grade.
                                            new Handler(Looper.getMainLooper())
                                                    .postDelayed(CustomerManagerListFragment.this::checkExpired, 300);
                                        } else if (object instanceof String) {
                                            MMCUtil.syncForcePrompt((String) object);
                                        }
                                    }, currentCustomer);
                                }
                            });
                    return;
                default:
                    return;
            }
            // 允许过期会员直接消费
            if (isFastCheckOut) {
                checkOut(false);
            } else if (isGoodSaleOperate()) {
                handleSaleAction();
            } else {
                handleCustomAction();
            }
            return;
        }
        // 下面是会员未过期的操作
        if (isFastCheckOut) {
            if (currentCustomer.getGrade().getCardType() == CardType.ONCE_CARD) {
                MMCUtil.syncPrompt("很抱歉，次卡会员无法快速结账！");
            } else {
                checkOut(false);
            }
        } else if (isGoodSaleOperate()) {
            if (currentCustomer.getGrade().getCardType() == CardType.ONCE_CARD) {
                MMCUtil.syncPrompt("很抱歉，次卡会员无法消费商品！");
            } else {
                handleSaleAction();
            }
        } else if (isPointConsume && this.currentCustomer.isCountsCard()) {
            MMCUtil.syncPrompt("很抱歉，次卡会员无法使用积分兑换！");
        } else {
            handleCustomAction();
        }
    }

    /**
     * Uses the per-grade goods price cache, fetches it from the server with the grade id in the
     * "id" header on a miss, caches the reply and then prices the sale in checkGoodPrice.
     */
    private void handleSaleAction() {
        if (this.saleAction == null) {
            return;
        }
        final int gradeId = this.currentCustomer.getGrade().getId();
        List<SupplyGoodPrice> supplygoodprices = PreferenceCache.getSupplygoodprices(gradeId);
        if (supplygoodprices == null) {
            MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品价格列表");
            dialog.setHeader("id", String.valueOf(gradeId));
            dialog.request(MMCUtil.getUrl("api/grade/querygoodprice.do"), new AsyncPostDialog.IAsyncPostTask() {
                private QueryResponse<SupplyGoodPrice> response = null;

                @Override
                public boolean onSuccess() {
                    List<SupplyGoodPrice> supplygoodprices = response.getItems();
                    PreferenceCache.saveSupplygoodprices(gradeId, supplygoodprices);
                    checkGoodPrice(supplygoodprices);
                    return true;
                }

                @Override
                public boolean onFail() {
                    // onFail shows the server's message and reports it handled; with no message it
                    // returns false.
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                }

                @Override
                public int handleResponse(String jsonString) {
                    try {

                        Log.d(" queryprices response:" + jsonString);
                        response = JSON.parseObject(jsonString, new TypeReference<QueryResponse<SupplyGoodPrice>>() {
                        });
                        if (response != null) {
                            return response.getCode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }

            });
        } else {
            checkGoodPrice(supplygoodprices);
        }

    }

    /**
     * Prices each sale line from the grade's goods prices and sums the totals before opening the
     * real-pay screen. Example: 3 units at price 10 with 2 points each give price 30, point 6 and
     * singlPrice 10; with commType 0 and commission 1.5 the commission is 3 × 1.5 = 4.5, otherwise
     * a commission of 20 gives 20 / 100 × 30 = 6.
     */
    private void checkGoodPrice(List<SupplyGoodPrice> supplygoodprices) {
        List<SupplyExpense> supplyExpenses = this.saleAction.getSupply().getSupplyExpenses();
        float shouldPay = 0;
        int shouldPayPointValue = 0;
        for (SupplyExpense supplyExpense : supplyExpenses) {
            float price, singlPrice;
            int point;
            // Lines with no matching price entry keep zero price and points and count nothing
            // towards the totals; their commission is left as it was.
            price = singlPrice = point = 0;
            for (SupplyGoodPrice supplygoodprice : supplygoodprices) {
                if (supplyExpense.getGoodId() == supplygoodprice.getGood().getId()) {
                    price = supplyExpense.getGoodCount() * supplygoodprice.getPrice();
                    Util.Log("MMC", "Enter into checkGoodPrice and this getPoints is :" + supplygoodprice.getPoints()
                            + ",supplyExpense.getGoodCount() is:" + supplyExpense.getGoodCount());
                    point = supplyExpense.getGoodCount() * supplygoodprice.getPoints();
                    singlPrice = supplygoodprice.getPrice();
                    //算积分兑换的提成，积分兑换也有提成
                    int commType = supplyExpense.getGood().getCommType();
                    float comm = supplyExpense.getGood().getCommission();
                    //如果是百分比，预防传整数百分百；固定提成需要乘以购买数量
                    float commission = commType == 0 ? supplyExpense.getGoodCount() * comm : (comm / 100) * price;
                    supplyExpense.setCommission(commission);
                    break;
                }
            }
            supplyExpense.setSinglPrice(singlPrice);
            Util.Log("MMC", "Enter into checkGoodPrice and this totalPoints is :" + point);
            supplyExpense.setPoint(point);
            supplyExpense.setPrice(price);
            shouldPay += price;
            shouldPayPointValue += point;
        }
        this.saleAction.getSupply().setSupplyExpenses(supplyExpenses);
        this.saleAction.getSupply().setShouldPay(shouldPay);
        this.saleAction.setShouldPay(shouldPay);
        this.saleAction.setRealPay(shouldPay);//这里先取应付金额
        this.saleAction.setShouldPayPointValue(shouldPayPointValue);
        enterSaleRealpayListFragment();
    }

    private void enterSaleRealpayListFragment() {
        // When the goods real-pay screen returns, its result is stored in mRealPay before the
        // state and balance checks run.
        CommonListFragment.RefreshRequestHandler gotRealPayHandler = object -> {
            mRealPay = (RealPayListFragment.RealPay) object;
            checkPayProcess(false);
        };
        this.mActivity.enter(new CommodityRealPayListFragment(this.mActivity, this.saleAction, gotRealPayHandler));
    }

    /**
     * 根据实收金额 计算 储值卡结账时所需付出的金额
     *
     * @param isReChareged
     */
    private void checkPayProcess(boolean isReChareged) {
        Util.Log("MMC", "Enter into checkPayProcess");
        // 比较会员现有积分或余额与实收金额，若积分或余额不足，则进入到会员余额不足的操作界面。
        if (this.checkMemberState()) {
            if (this.checkSellBalance(this.saleAction, isReChareged)) {
                Util.Log("MMC", "Enter into checkSellBalance is true");
                checkPasswd();
            }
        }
    }

    /**
     * 根据实收金额 计算 储值卡结账时所需付出的金额
     *
     * @param isReChareged
     */
    private boolean checkSellBalance(final GoodSaleAction sellAction, boolean isReChareged) {
        float realPay = this.mRealPay.getRealPay(), money = this.currentCustomer.getMoney() + this.currentCustomer.getBonus();
        if (sellAction.isPointExchange()) {
            List<SupplyExpense> comsumeDetails = sellAction.getSupply().getSupplyExpenses();
            List<SupplyGoodPrice> supplygoodprices = PreferenceCache.getSupplygoodprices(this.currentCustomer.getGrade().getId());
            boolean valid = true;
            for (SupplyExpense supplyExpense : comsumeDetails) {
                for (SupplyGoodPrice supplygoodprice : supplygoodprices) {
                    if (supplyExpense.getGoodId() == supplygoodprice.getGood().getId()) {
                        if (supplygoodprice.getPoints() <= 0 || sellAction.getPoints() > this.currentCustomer.getPoints()) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (!valid) {
                    break;
                }
            }
            if (valid) {
                // The points payment value is recorded on the supply before returning true.
                sellAction.getSupply().setPointPaymentValue(sellAction.getShouldPayPointValue());
                return true;
            } else {
                MMCUtil.syncPrompt("账户积分不足或者该商品不参与积分兑换");
                return false;
            }
        }

        if (money < realPay) {
            // The shortfall message is only shown when this check follows a recharge.
            if (isReChareged) {
                MMCUtil.syncForcePrompt(MessageFormat.format(
                        "充值后余额{0}元，应付金额{1}元，余额还是不足",
                        MMCUtil.getFloatToStr(money),
                        MMCUtil.getFloatToStr(realPay)));
            }
            //区分普通卡和储值卡，普通卡进入余额不足界面
            if (this.currentCustomer.getGrade().getCardType() == CardType.NORMAL) {
                enterPayOnLowListFragment();
            } else {
                // Cards other than NORMAL skip the low-balance screen: the chosen payment method
                // takes the whole real pay as secondary payment, the major payment is zero, and
                // the confirmation leads to the QR scan.
                this.mActivity.enter(new PaymentManagerListFragment(this.mActivity, result -> {
                    Payment payment = (Payment) result;
                    sellAction.setPayment(payment);
                    sellAction.getSupply().setSecondaryPaymentId(payment.getId());
                    sellAction.getSupply().setShouldPay(sellAction.getShouldPay());
                    if (sellAction.isPointExchange()) {
                        sellAction.getSupply().setPointPaymentValue(sellAction.getShouldPayPointValue());
                    }
                    sellAction.setRealPay(this.mRealPay.getRealPay());
                    sellAction.getSupply().setRealMoney(this.mRealPay.getRealPay());
                    sellAction.getSupply().setMajorPaymentValue(0);
                    sellAction.getSupply().setSecondaryPaymentValue(this.mRealPay.getRealPay());
                    Util.Log("MMC", "Enter into checkSellBalance and this payment is:" + payment.getId() + ",this setShouldPay is:" + sellAction.getShouldPay() + ",this realpay is:" + sellAction.getRealPay() + ",this realpay2 is:" + this.mRealPay.getRealPay() + ",this getShouldPayPointValue is:" + sellAction.getShouldPayPointValue());
                    sellAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
                                this.amount = amount;
                                this.subject = subject;
                                Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                                this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                            }
                    );
                }));
            }
        }
        return (money >= realPay) ? true : false;
    }

    /**
     * Opens a non-points real-pay screen for the checkout details at the member's grade and checks
     * out once it returns a RealPay.
     */
    private void countsCardCheckout() {
        mActivity.enter(new RealPayListFragment(mActivity, false, isRecharege, customerAction.getWorkOrderDetails(), this.currentCustomer.getGrade().getId(), realPayObj -> {
            if (realPayObj instanceof RealPayListFragment.RealPay) {
                mRealPay = (RealPayListFragment.RealPay) realPayObj;
                checkOut(false);
            }
        }));
    }

    /**
     * 处理结算操作
     */
    private void handleCustomAction() {
        // With no checkout action there is nothing to price, so the click ends here.
        if (this.customerAction == null)
            return;
        int gradeId;
        // An expired member under store option 5 is priced with the non-member grade;
        // getReadOnlyGradeId gives 0 when no such grade is cached.
        if (currentCustomer.getVdate() != null && currentCustomer.isExpired() &&
                Integer.parseInt(PreferenceCache.getStoreOption(Option.CUSTOMER_EXPIRED_CONSUME)) == 5) {
            gradeId = getReadOnlyGradeId();
        } else {
            gradeId = this.currentCustomer.getGrade().getId();
        }

        List<ServicePrice> serviceprices = PreferenceCache.getServicePrices(gradeId);
        if (serviceprices == null) {
            final int id = gradeId;
            // Fetches the grade's service prices without a progress dialog on a cache miss, caches
            // them and continues; failures are left to DefaultApiCallback.
            ApiModel.Builder.getInstance(GradeModel.class).progress(false).get().queryServicePriceByGradeId(gradeId, new DefaultApiCallback<List<ServicePrice>>() {
                @Override
                public void syncSuccess(List<ServicePrice> result) {
                    PreferenceCache.saveServicePrices(id, result);
                    preCheckOut(id, result);
                }
            });
        } else {
            preCheckOut(gradeId, serviceprices);
        }
    }

    private void preCheckOut(int gradeId, List<ServicePrice> serviceprices) {
        // The service-price error is ignored for points consumption and counts cards; otherwise it
        // is shown and checkout stops.
        String errorMsg = CheckOutAction.checkServicePrice(this.customerAction.getWorkOrderDetails(), gradeId, null);
        if (errorMsg != null && !isPointConsume && !this.currentCustomer.isCountsCard()) {
            MMCUtil.syncPrompt(errorMsg);
        } else {
            // Should-pay is recomputed from the chosen grade's prices before any payment step.
            this.customerAction.resetShouldPay(serviceprices);
            if (isPointConsume || isFastCheckOut) {
                checkOut(false);
            } else {
                enterRealPayListFragment(gradeId);
            }
        }
    }

    private void enterRealPayListFragment(final int gradeId) {
        // Stale discount data is reloaded first and this method is called again once loading
        // finishes.
        if (PreferenceCache.offerMemcache.isNeedUpdateData()) {
            PreferenceCache.offerMemcache.reloadActivities(() -> enterRealPayListFragment(gradeId));
            return;
        }
        CommonListFragment.RefreshRequestHandler handler = object -> {
            if (object instanceof RealPayListFragment.RealPay) {
                mRealPay = (RealPayListFragment.RealPay) object;
                // The consume details are rebuilt after the real-pay screen and before the balance
                // and password checks.
                customerAction.resetConsumeDetails();
                checkOut(false);
            }
        };
        String title = null;
        // The grade differs only when handleCustomAction swapped in the non-member grade for an
        // expired member.
        if (gradeId != this.currentCustomer.getGrade().getId()){
            title = "会员过期，将按照非会员价格结算！";
        }
        List<WorkOrderDetail> details = this.customerAction.getWorkOrderDetails();
        boolean isNorm = false;
        // ASK means the services may fall in a discount period; the dialog's second button chooses
        // non-discount pricing, so normByOffer is the negation of the dialog result.
        if (PreferenceCache.offerMemcache.matched(details, gradeId, true) == DiscountActivityMemcache.PreValidationResultEnum.ASK) {
            title = "服务可能处于优惠时间段，是否按照优惠时间段金额计算？";
            isNorm = true;
        }
        if (!Fusion.isEmpty(title) && isNorm) {
            ConfirmDialog.open(mActivity, title, "按非优惠金额计算", result -> enterRealPayInfoFragment(gradeId, details, !result, handler));
        } else {
            // The expired notice is only informational: its callback is empty, and the real-pay
            // screen is entered at once without waiting for the dialog.
            if (!Fusion.isEmpty(title)) {
                ConfirmDialog.open(mActivity, title, "", result -> {
                });
            }
            enterRealPayInfoFragment(gradeId, details, false, handler);
        }
    }

    /**
     * Passes the member's remaining counts so the real-pay screen can charge counts cards from
     * them.
     */
    private void enterRealPayInfoFragment(int gradeId, List<WorkOrderDetail> details, boolean normByOffer, CommonListFragment.RefreshRequestHandler handler) {
        this.mActivity.enter(new RealPayListFragment(this.mActivity, false, isRecharege, normByOffer, details, gradeId, handler, currentCustomer.getRemainCountsMap()));
    }

    /**
     * 结账前按需同步商品价格，再检查会员状态、余额并验证密码
     */
    private void checkOut(final boolean isReCharged) {
        // Before the first checkout, goods prices are fetched once when the checkout holds goods,
        // and this method is run again from the callback with the same recharge flag.
        if (isFirstSyncGoodsPrice) {
            if (currentCustomer != null && currentCustomer.getGrade() != null) {
                if (customerAction != null && hasGoods(customerAction.getWorkOrderDetails())) {
                    isFirstSyncGoodsPrice = false;
                    MMCUtil.syncGoodPrice(mActivity, currentCustomer.getGrade().getId(), result -> {
                        tempSupplyGoodPrices = MMCUtil.parseListObject(result, SupplyGoodPrice.class);
                        checkOut(isReCharged);
                    });
                    return;
                }
            }
        }
        // 比较会员现有积分或余额与实收金额，若积分或余额不足，则进入到会员余额不足的操作界面。
        if (this.checkMemberState()) {
            // Counts cards skip the balance check. When checkBalance returns false it has already
            // opened the low-balance screen or the payment path, so this call stops.
            if (!this.currentCustomer.isCountsCard() && !this.checkBalance(this.customerAction, isReCharged)) {
                return;
            }
            checkPasswd();
        }
    }

    /**
     * 检查 会员的状态
     */
    private boolean checkMemberState() {
        // 若会员处于挂失状态，判断是否用户有“会员状态异常时允许结账”的权限。如果有，则提示“会员**处于挂失状态，是否要解挂？”，如“确定”，则弹出“会员操作”窗口，但只显示“解挂会员”的功能项，操作完“会员解挂功能”后，继续执行处理“如果没有这个，则提示“该会员处于挂失状态不允许结帐！”，操作结束。
        if (this.currentCustomer.getVs() == MemberState.LOSS) {
            // The manager role checks the m_ key and every other role the c_ key.
            String power = MemCache.getRole() == Role.MANAGER ?
                    "m_lul1"
                    : "c_lul1";
            if (RolePermission.getInstance().isAuthorized(power)) {
                ConfirmDialog.open(this.mActivity, String.format("会员%s处于挂失状态，是否要解挂？", this.currentCustomer.getName()), result -> {
                    if (result) {
                        this.mActivity.enter(new CustomerOperateListFragment(this.mActivity, this.currentCustomer, object -> {
                            this.mActivity.back();
                            if ((boolean) object) {
                                if (isGoodSaleOperate()) {
                                    checkPayProcess(false);
                                } else {
                                    checkOut(false);
                                }
                            }
                        }));
                    }
                });
            } else {
                MMCUtil.syncPrompt("该会员处于挂失状态不允许结帐！");
            }
        }
        return (this.currentCustomer.getVs() == MemberState.VALID) ? true : false;

    }

    private void doCheckPasswordAfterPay(final CheckOutAction checkOutAction) {
        // Reached from checkBalance for non-NORMAL cards short on balance: the password is checked
        // unless there is none or this is a boss checkout, then a payment method is chosen. The
        // linkage flag comes from tempConsume in fast checkout and from the action otherwise.
        if (Fusion.isEmpty(this.currentCustomer.getPasswd()) || this.bossCheckout) {
            doCheckLowBalancePay(checkOutAction);
        } else {
            if (isFastCheckOut ? tempConsume.isLinkageMode() : checkOutAction.isLinkageMode()) {
                // The selector either returns a linkage reading, which is hashed with
                // MMCUtil.getMD5passwd like typed input, or sends the user back to typing.
                this.mActivity.enter(new LinkageManualSelector(this.mActivity, LinkageTaskDialog.REQUEST_FOR_PASSWORD, result -> {
                    this.mActivity.back();
                    LinkageManualSelector.LinkageManualResult manual = (LinkageManualSelector.LinkageManualResult) result;
                    if (manual.getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE) {
                        checkOtherPass(MMCUtil.getMD5passwd(manual.getLinkageResult()), checkOutAction);
                    } else {
                        inputAndCheckPass(checkOutAction);
                    }
                }));
            } else {
                inputAndCheckPass(checkOutAction);
            }
        }
    }

    private void inputAndCheckPass(final CheckOutAction checkOutAction) {
        // Opens a password input; the typed text is hashed before it is compared.
        MmcInputDialog.openInput(this, "请输入会员密码", null, (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), true, 1, MmcInputDialog.DefaultValidator, s ->
                checkOtherPass(MMCUtil.getMD5passwd(s), checkOutAction));
    }

    private void checkOtherPass(String pass, CheckOutAction checkOutAction) {
        // A mismatch reopens the input dialog, so this repeats until the right password is given
        // or the dialog is dismissed.
        if (Fusion.isEmpty(this.currentCustomer.getPasswd()) || this.currentCustomer.getPasswd().equals(pass)) {
            doCheckLowBalancePay(checkOutAction);
        } else {
            inputAndCheckPass(checkOutAction);
        }
    }

    private void doCheckLowBalancePay(final CheckOutAction checkOutAction) {
        //结算时选择支付方式
        this.mActivity.enter(new PaymentManagerListFragment(this.mActivity, object -> {
            final Payment payment = (Payment) object;
            if (isFastCheckOut) {
                tempConsume.setMajorPaymentValue(0);
                tempConsume.setRealPay(0);
                tempConsume.setSecondaryPaymentId(payment.getId());
                tempConsume.setSecondaryPaymentName(payment.getName());
                tempConsume.setSecondaryPaymentValue(tempConsume.getShouldPay());
                tempConsume.setCustomer(currentCustomer);
                FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
            } else {
                setRealPayListFragmentSeriverItems(checkOutAction, currentCustomer.getGrade().getId(), o -> {
                    checkOutAction.setPayment(payment);
                    checkOutAction.setShouldPay(mRealPay.getShouldPay());
                    checkOutAction.setRealPay(mRealPay.getRealPay());
                    checkOutAction.checkOutPrompt(mActivity, (amount, subject) -> {
                                this.amount = amount;
                                this.subject = subject;
                                Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                                this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                            }
                    );
                });
            }
        }));
    }

    /**
     * True when any detail has a positive good id or no service at all; an empty or null list
     * gives false.
     */
    private boolean hasGoods(List<WorkOrderDetail> workOrderDetails) {
        if (Fusion.isEmpty(workOrderDetails)) {
            return false;
        }
        for (WorkOrderDetail workOrderDetail : workOrderDetails) {
            if (workOrderDetail.getGoodId() > 0 || workOrderDetail.getService() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断会员积分或余额是否足够支付当前结算
     *
     * @param isReCharged
     * @return
     */
    private boolean checkBalance(final CheckOutAction checkOutAction, boolean isReCharged) {
        // In points mode it adds up service points (a half-count service with a half-price feature
        // adds that feature's points instead of the per-unit points) and stops at the first line
        // worth zero points or once the sum exceeds the member's points. In money mode it compares
        // money plus bonus with the amount due and, when short, opens the low-balance screen for
        // NORMAL cards or the password-then-payment path for others.
        boolean isEnoughPoints = true;

        if (isPointConsume) {
            float shouldPayPoint = 0;
            for (WorkOrderDetail detail : checkOutAction.getWorkOrderDetails()) {
                float singlePoint;
                if (detail.getService() != null && detail.getGoodId() <= 0) {
                    //判断积分消费是否足够，当全场半价时，进行特殊处理
                    singlePoint = PreferenceCache.getServicePoint(currentCustomer.getGrade().getId(), detail.getService().getId());
                    boolean isHalfMulti = false;
                    // A service count of exactly 0.5 marks a half service; without a matching
                    // feature it falls back to count times per-unit points.
                    if (detail.getServiceCount() == 0.5) {
                        HalfPriceFeature feature = MMCUtil.getHalfPriceFeatureByCardTypeId(MMCUtil.getHalfPrice(PreferenceCache.getServiceById(detail.getService().getId())), detail.getService().getId(), currentCustomer.getGrade().getId());
                        if (feature != null) {
                            isHalfMulti = true;
                            shouldPayPoint += feature.getIntegration();
                        }
                    }
                    if (!isHalfMulti) {
                        shouldPayPoint += detail.getServiceCount() * singlePoint;
                    }
                } else {
                    float goodPoint = 0;
                    if (!Fusion.isEmpty(tempSupplyGoodPrices)) {
                        int id = detail.getGoodId();
                        for (SupplyGoodPrice price : tempSupplyGoodPrices) {
                            if (price.getGood().getId() == id) {
                                // A good's point value is its points multiplied by its price;
                                // goods without a synced price count as zero and end the check as
                                // not enough.
                                goodPoint = price.getPoints() * price.getPrice();
                                break;
                            }
                        }
                    }
                    singlePoint = goodPoint;
                }
                // Only service lines add to shouldPayPoint, so for goods lines only the
                // zero-points test can fail here.
                if (singlePoint <= 0 || shouldPayPoint > currentCustomer.getPoints()) {
                    isEnoughPoints = false;
                    break;
                }
            }
            if (isEnoughPoints) {
                return true;
            } else {
                MMCUtil.syncPrompt("账户余额不足或者该服务不参与积分消费");
                return false;
            }
        }
        float sum;
        // Fast checkout compares against the temporary consumption's should-pay; every other path
        // uses the real pay from mRealPay.
        if (isFastCheckOut) {
            sum = tempConsume.getShouldPay();
        } else {
            sum = this.mRealPay.getRealPay();
        }

        float money = this.currentCustomer.getMoney() + this.currentCustomer.getBonus();
        if (money < sum) {
            // Fast checkout calls this with isReCharged true, so the negated fast flag keeps that
            // call from showing the after-recharge message.
            if (isReCharged && !isFastCheckOut) {
                MMCUtil.syncForcePrompt(MessageFormat.format(
                        "充值后余额{0}元，应付金额{1}元，余额还是不足",
                        MMCUtil.getFloatToStr(money),
                        MMCUtil.getFloatToStr(sum)));
            }
            if (this.currentCustomer.getGrade().getCardType() == CardType.NORMAL) {
                enterPayOnLowListFragment();
            } else {
                doCheckPasswordAfterPay(checkOutAction);
            }
        }
        return (money >= sum) ? true : false;
    }

    public void doPointConsume(CheckOutAction checkOutAction) {
        // Opens the real-pay screen in points mode; its real pay is the points to charge, its
        // should-pay the original points, and the points to pay are set before the checkout prompt
        // and QR scan.
        this.mActivity.enter(new RealPayListFragment(this.mActivity, true, isRecharege, checkOutAction.getWorkOrderDetails(), this.currentCustomer.getGrade().getId(), object -> {
            RealPayListFragment.RealPay realPay = (RealPayListFragment.RealPay) object;
            float payPointValue = realPay.getRealPay();// 积分要付的积分

            if (isPointConsume) {
                this.customerAction.setShouldPay(realPay.getShouldPay());// 原始应该付的积分
                this.customerAction.setRealPay(payPointValue);

                this.customerAction.setPoints(realPay.getPayPointValue());

                this.customerAction.setPointConsume(isPointConsume);
                this.customerAction.checkOutPrompt(mActivity, (amount, subject) -> {
                            this.amount = amount;
                            this.subject = subject;
                            Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                            this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                        }
                );
            }
        }));
    }

    /**
     * 填充RealPayListFragment中的serviceItems
     *
     * @param checkOutAction
     * @param guestGradeId
     * @param handler
     */
    public void setRealPayListFragmentSeriverItems(CheckOutAction checkOutAction, int guestGradeId, final CommonListFragment.RefreshRequestHandler handler) {
        // Groups the checkout's service details by service id, summing counts and pricing each
        // service at the given grade, then stores the list in the static
        // RealPayListFragment.serviceItems and passes it to the handler. For example, service 7
        // with counts 1 and 0.5 becomes one item with count 1.5; details without a service are
        // skipped.
        Map<Integer, RealPayListFragment.ServiceItem> map = new HashMap<Integer, RealPayListFragment.ServiceItem>();

        for (WorkOrderDetail detail : checkOutAction.getWorkOrderDetails()) {
            if (detail.getService() == null) {
                continue;
            }
            int serviceId = detail.getService().getId();

            RealPayListFragment.ServiceItem si = map.get(serviceId);
            float price = PreferenceCache.getServicePrice(guestGradeId, serviceId);
            if (si == null) {
                Service service = detail.getService();
                si = new RealPayListFragment.ServiceItem(service, price, detail.getServiceCount());
                map.put(serviceId, si);

            } else {
                si.addCount(detail.getServiceCount());
            }
        }

        RealPayListFragment.serviceItems = new ArrayList<>(map.values());

        handler.onRefreshRequest(RealPayListFragment.serviceItems);
    }

    /**
     * 余额不足时的操作选择界面：继续结账、充值或欠款
     */
    private void enterPayOnLowListFragment() {
        // Offers going on anyway, recharge (only for NORMAL cards whose grade is rechargeable when
        // the role holds the recharge permission) and arrears (when the store allows debt). Every
        // option first closes this screen.
        this.mActivity.enter(new CommonListFragment(this.mActivity) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new CmdListItem(R.string.goonanyway, mActivity.getString(R.string.goonanyway)));
                String power = MemCache.getRole() == Role.CASHIER ? "c_cr" : "m_cr";
                if (currentCustomer.getGrade().getCardType() == CardType.NORMAL
                        && currentCustomer.getGrade().getRechargeable() == 1
                        && RolePermission.getInstance().isAuthorized(power)) {
                    listModel.add(new CmdListItem(R.string.recharge, mActivity.getString(R.string.recharge)));
                }
                if (Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CUSTOMER_PAY_DEBT))) {
                    listModel.add(new CmdListItem(R.string.arrears, mActivity.getString(R.string.arrears)));
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                mActivity.back();
                // Set on each pick, so choosing another option clears an earlier arrears choice.
                isArrears = item.cmdStrId == R.string.arrears;
                switch (item.cmdStrId) {
                    case R.string.arrears:
                        CustomerManagerListFragment.this.checkPasswd();
                        break;
                    case R.string.goonanyway:
                        // With that store option set, the non-member grade prices are synced
                        // first; success and failure both go on to the password check.
                        if (Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE))) {
                            ApiModel.Builder.getInstance(GradeModel.class).context(mActivity).progress(true)
                                    .get().syncNoVipGradePrice(new DefaultApiCallback<Integer>() {
                                @Override
                                public void syncSuccess() {
                                    CustomerManagerListFragment.this.checkPasswd();
                                }

                                @Override
                                public void syncFailed() {
                                    CustomerManagerListFragment.this.checkPasswd();
                                }
                            });
                        } else {
                            CustomerManagerListFragment.this.checkPasswd();
                        }
                        break;
                    case R.string.recharge:
                        if (customergrades == null) {
                            customergrades = PreferenceCache.getCustomerGradeList();
                        }
                        // The card type is refreshed from the cached grade list before recharging,
                        // since points cards cannot be recharged.
                        for (CustomerGrade grade : customergrades) {
                            if (currentCustomer.getGrade().getId() == grade.getId()) {
                                currentCustomer.getGrade().setCardType(grade.getCardType());
                            }
                        }
                        if (currentCustomer.getGrade().getCardType() == CardType.POINTS) {
                            MMCUtil.syncPrompt("积分卡不可以进行充值");
                            return;
                        }
                        currentCustomer.setReChargeType(ReChargeType.CHECKOUT);
                        // After recharging, the sale or checkout is retried with the recharged
                        // flag so a remaining shortfall is reported.
                        mActivity.enter(new RechargeListFragment(mActivity, object -> {
                            if (CustomerManagerListFragment.this.isGoodSaleOperate()) {
                                CustomerManagerListFragment.this.checkPayProcess(true);
                            } else {
                                CustomerManagerListFragment.this.checkOut(true);
                            }
                        }, currentCustomer));
                        break;
                }
            }

            @Override
            public String getPromptText() {
                return "余额不足操作选择界面";
            }
        });
    }

    /**
     * 处理翻页和清除搜索结果积分的命令
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // currentPagination is non-null here because the paging rows are only listed when it
        // reports a previous or next page.
        switch (item.cmdStrId) {
            case R.string.nextpage:
                queryCustomer(currentPagination.getPage() + 1);
                break;
            case R.string.previouspage:
                queryCustomer(currentPagination.getPage() - 1);
                break;
            case R.string.clear_searched_points:
                ConfirmDialog.open(mActivity, "确定要清除搜索结果中的会员积分吗？", result -> {
                    if (result) {
                        clearSearchedPoints(customers, criteria);
                    }
                });
                break;
        }
    }

    /**
     * 清除搜索结果中的会员积分
     *
     * @param customers 所有需要清除积分的会员
     * @param criteria  清除积分是搜索的关键字段
     */
    public void clearSearchedPoints(final List<Customer> customers, String criteria) {
        // Asks the server to reset points for everyone matching the criteria, then zeroes the
        // loaded customers locally and patches their descriptions. Example: a member with 120
        // points has "积分120" in the text replaced by "积分0". Only the members of the loaded page
        // are updated locally.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "清除搜索结果中的会员积分");
        dialog.setHeader("criteria", criteria);
        dialog.request(MMCUtil.getUrl("api/customer/resetpoints.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                for (Customer customer : customers) {
                    int points = customer.getPoints();
                    String description = customer.getItem();
                    String oldStr = "积分" + points;
                    String newStr = "积分0";
                    customer.setPoints(0);
                    customer.setItem(description.replace(oldStr, newStr));
                }
                MMCUtil.syncForcePrompt("清除成功！");
                refreshListView();
                return true;
            }
        });
    }

    private void enterInputCondition() {
        // Fuzzy mode accepts empty input; otherwise the validator rejects empty text. Cancelling
        // sets needBack on a DMFragmentActivity and leaves the screen.
        final boolean isFuzzy = Customer.isFuzzy();
        SimpleInputDialog.Builder simpleInputDialog = new SimpleInputDialog.Builder(getActivity())
                .title("请输入会员的卡号或姓名或姓名首字母或电话号码")
                .inputType(InputType.TYPE_CLASS_TEXT).numberIsFirst(true).defaultHint(false).hint("").resultCallBack(input -> {
                    // New input replaces the criteria and restarts the query from page 1.
                    criteria = Customer.wildcard(input);
                    queryCustomer(1);
                }
                ).cancelCallBack(() -> {
                    if (mActivity instanceof DMFragmentActivity) {
                        ((DMFragmentActivity) mActivity).needBack = true;
                    }
                    mActivity.back();
                }
        ).actionEnter(true)
                .validator(new Validator() {
                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }

                    @Override
                    public String isValid(String text) {
                        if (isFuzzy) {
                            return null;
                        } else {
                            if (Fusion.isEmpty(text)) {
                                return "输入内容不能为空";
                            }
                            return null;
                        }
                    }

                    @Override
                    public String getLimitString() {
                        if (isFuzzy) {
                            return null;
                        }
                        return "输入内容不能为空";
                    }

                    @Override
                    public int getMaxLength() {
                        return -1;
                    }
                });
        simpleInputDialog.build().show();

    }

    /**
     * 根据查询内容取得会员
     *
     * @param pageNo 指定页号
     */
    private void queryCustomer(int pageNo) {
        // Sends criteria, page number and a JSON order pair (serial in max-number mode, cdate
        // otherwise) and replaces customers and paging on success before redrawing the list.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
        dialog.setHeader("criteria", criteria);
        dialog.setHeader("page", String.valueOf(pageNo));
        dialog.setHeader("order", JSON.toJSONString(isGetMaxNumber ? new OrderPair("serial", 1) : new OrderPair("cdate", 1)));
        dialog.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            private QueryResponse<Customer> response = null;

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("查询成功");
                currentPagination = response.getPage();
                customers = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // The finally block runs whether or not a message was shown: when no query has
                // ever succeeded, the fragment goes back in exact-query mode or reopens the
                // criteria dialog otherwise.
                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                    return false;
                } finally {
                    if (currentPagination == null) {
                        if (isQueryExtect) {
                            mActivity.back();
                        } else {
                            enterInputCondition();
                        }
                    }
                }
            }

            @Override
            public int handleResponse(String jsonString) {
                // Logs the raw reply and returns the parsed code; a null parse or any exception
                // returns HANDLE_EXCEPTION.
                try {
                    android.util.Log.d("DM_RESPONSE", jsonString);
                    response = JSON.parseObject(jsonString, new TypeReference<QueryResponse<Customer>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

        });
    }

    /**
     * 判断是否是商品销售操作
     *
     * @return
     */
    private boolean isGoodSaleOperate() {
        return this.saleAction != null;
    }

    private void checkPasswd() {
        // With no member password or a boss checkout it goes straight to the next step: points
        // consumption, fast checkout, or applying the real pay. Otherwise the linkage flag of the
        // active flow decides between the linkage selector and a typed password.
        if (Fusion.isEmpty(this.currentCustomer.getPasswd()) || this.bossCheckout) {
            // 没有密码不需要验证密码
            if (customerAction != null) {
                customerAction.setBossCheckout(bossCheckout);
            }
            if (isPointConsume) {
                this.doPointConsume(this.customerAction);
            } else if (isFastCheckOut) {
                fastCheckOut();
            } else {
                // This branch reads mRealPay, so it must have been set by a real-pay screen.
                this.checkBalanceAfterInputRealPay(this.mRealPay.getRealPay(), this.mRealPay.getRemark());
            }
        } else {
            boolean isLinkageMode = false;
            if (isGoodSaleOperate()) {
                isLinkageMode = saleAction.isLinkageMode();
            } else if (isFastCheckOut) {
                isLinkageMode = tempConsume.isLinkageMode();
            } else if (customerAction != null) {
                isLinkageMode = customerAction.isLinkageMode();
            }

            if (!isLinkageMode) {
                enterInputPasswd();
            } else {
                this.mActivity.enter(new LinkageManualSelector(this.mActivity, LinkageTaskDialog.REQUEST_FOR_PASSWORD, result -> {
                    this.mActivity.back();
                    LinkageManualSelector.LinkageManualResult manual = (LinkageManualSelector.LinkageManualResult) result;
                    if (manual.getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE) {
                        checkPasswd(MMCUtil.getMD5passwd(manual.getLinkageResult()));
                    } else {
                        enterInputPasswd();
                    }
                }));
            }
        }
    }

    private void enterInputPasswd() {
        // A preset password is compared without hashing, so it must already be in the stored form;
        // without one the typed input is hashed first.
        if (Fusion.isEmpty(password)) {
            MmcInputDialog.openInput(this, "请输入会员密码", null, (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),
                    true, 1, MmcInputDialog.DefaultValidator, s -> checkPasswd(MMCUtil.getMD5passwd(s)));
        } else {
            checkPasswd(password);
        }
    }

    private void checkPasswd(String md5passwd) {
        // On a match it finishes like the no-password case in checkPasswd(). On a mismatch the
        // preset password is dropped and the check starts over, which asks for typed input; a
        // wrong typed password just reopens the dialog.
        if (md5passwd.equals(this.currentCustomer.getPasswd())) {
            if (isPointConsume) {
                this.doPointConsume(this.customerAction);
            } else if (isFastCheckOut) {
                fastCheckOut();
            } else {
                this.checkBalanceAfterInputRealPay(this.mRealPay.getRealPay(), this.mRealPay.getRemark());
            }
        } else {
            // 预设密码错误时改为手动输入
            password = null;
            this.checkPasswd();
        }
    }

    private void checkBalanceAfterInputRealPay(float realPay, String remark) {
        // For sales, points exchange goes straight to confirmation with a zero major value. A
        // shortfall without arrears splits the bill: money 50 against real pay 80 makes the major
        // value 50 and the secondary 30, and the payment screen opens; otherwise the whole real
        // pay is the major value. Service checkout sends counts cards to countCardPreCheckout and
        // otherwise clears the payment and opens the payment screen or the checkout prompt by the
        // same balance rule.
        float money = this.currentCustomer.getMoney() + this.currentCustomer.getBonus();
        if (isGoodSaleOperate()) {
            final GoodSaleAction sellAction = this.saleAction;
            sellAction.setRealPay(realPay);
            sellAction.setRemark(remark);
            if (sellAction.isPointExchange()) {
                sellAction.getSupply().setMajorPaymentValue(0);
                sellAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
                            this.amount = amount;
                            this.subject = subject;
                            Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                            this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                        }
                );
            } else {
                if (money < realPay && !isArrears) {
                    sellAction.getSupply().setMajorPaymentValue(money);
                    sellAction.getSupply().setSecondaryPaymentValue(realPay - money);
                    this.mActivity.enter(new PaymentManagerListFragment(this.mActivity, sellAction));
                } else {
                    sellAction.getSupply().setMajorPaymentValue(realPay);
                    sellAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
                                this.amount = amount;
                                this.subject = subject;
                                Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                                this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                            }
                    );
                }
            }
        } else {
            final CheckOutAction checkOutAction = this.customerAction;
            checkOutAction.setShouldPay(this.mRealPay.getShouldPay());// 原始应该付的金额
            checkOutAction.setRealPay(realPay);
            checkOutAction.setRemark(remark);
            if (this.currentCustomer.isCountsCard()) {
                checkOutAction.countCardPreCheckout(mActivity);
            } else {
                checkOutAction.setPayment(null);
                if (money < realPay && !isArrears) {
                    //结算时选择支付方式
                    this.mActivity.enter(new PaymentManagerListFragment(this.mActivity, checkOutAction));
                } else {
                    // The boss flag is copied again here, since this path is reached both with and
                    // without the password check.
                    customerAction.setBossCheckout(bossCheckout);
                    this.customerAction.checkOutPrompt(mActivity, (amount, subject) -> {
                                this.amount = amount;
                                this.subject = subject;
                                Intent intent = new Intent(this.mActivity, SQBScanQrCodeActivity.class);
                                this.mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                            }
                    );
                }
            }
        }

    }

    private void fastCheckOut() {
        // Closes the current screen, attaches the member and checks the balance against the
        // temporary should-pay. Enough balance charges it all as major value; otherwise a second
        // screen is closed and either arrears are recorded or a top-up payment screen opens.
        if (isFastCheckOut) {
            mActivity.back();
            tempConsume.setCustomer(currentCustomer);
            if (checkBalance(null, true)) {
                tempConsume.setMajorPaymentValue(tempConsume.getShouldPay());
                FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
            } else {
                mActivity.back();
                if (isArrears) {
                    tempConsume.setMajorPaymentValue(tempConsume.getShouldPay());
                    tempConsume.setRealPay(tempConsume.getShouldPay());
                    tempConsume.setArrears(true);
                    // Debt is the shortfall: should-pay 100 against balance 60 records debt 40 and
                    // keeps 60 as current money.
                    tempConsume.setDebt(tempConsume.getShouldPay() - currentCustomer.getBalance());
                    tempConsume.setCurrentMoney(currentCustomer.getBalance());
                    FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
                } else {
                    mActivity.enter(new CommonListFragment(mActivity) {
                        @Override
                        public void onCmdItemClicked(CmdListItem item) {
                            // The add-payment row charges the balance as major value and the
                            // shortfall through a payment chosen on the payment info screen.
                            if (item.cmdStrId == R.string.addpayment) {
                                tempConsume.setMajorPaymentValue(currentCustomer.getBalance());
                                tempConsume.setSecondaryPaymentValue(calculateExtraPay());
                                mActivity.enter(new PaymentInfoListFragment(mActivity, object -> {
                                    if (isFastCheckOut) {
                                        Payment payment = (Payment) object;
                                        tempConsume.setSecondaryPaymentId(payment.getId());
                                        tempConsume.setSecondaryPaymentName("补差价 " + payment.getName());
                                        FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
                                    }
                                }));
                            }
                        }

                        private List<Payment> fullPayments = null;

                        // Loads the payment list once, leaving out the MULTI, SQB, VIP and POINTS
                        // types. When the cache is empty it fetches the list, fills it in the
                        // callback and redraws, returning true so the first fill shows nothing; a
                        // failed fetch redraws with an empty list.
                        private boolean syncData() {
                            if (fullPayments == null) {
                                fullPayments = new ArrayList<>();
                                final Runnable runnable = () -> fullPayments.addAll(
                                        PreferenceCache.getSafeAllPaymentsList(
                                                PaymentType.MULTI, PaymentType.SQB,
                                                PaymentType.VIP, PaymentType.POINTS
                                        )
                                );
                                if (PreferenceCache.getPaymentList() == null) {
                                    MMCUtil.syncPayMentList(mActivity, success -> {
                                        runnable.run();
                                        refreshListView();
                                    }, fail -> refreshListView());
                                    return true;
                                } else {
                                    runnable.run();
                                }
                            }
                            return false;
                        }

                        @Override
                        public void fillListView(List<ListItem> listModel) {
                            if (syncData()) {
                                return;
                            }
                            for (Payment payment : fullPayments) {
                                listModel.add(new FastPayList(payment));
                            }
                            listModel.add(new CmdListItem(R.string.addpayment, mActivity.getString(R.string.addpayment)));
                        }


                        @Override
                        public void onDataItemClicked(ListItem item) {
                            // Positive ids go to otherPay and an id of -1 to cashPay; any other id
                            // does nothing.
                            if (item instanceof FastPayList) {
                                FastPayList fastPayList = (FastPayList) item;
                                Payment payment = fastPayList.getPayment();
                                if (payment.getId() > 0) {
                                    otherPay(payment);
                                } else if (payment.getId() == -1) {
                                    cashPay();
                                }
                            }
                        }

                        // List row for a top-up payment: the label is the payment's item with a
                        // fixed prefix, and the spoken text adds the description after a comma
                        // when there is one.
                        class FastPayList extends ListItem {
                            private final Payment payment;

                            public Payment getPayment() {
                                return payment;
                            }

                            public FastPayList(Payment payment) {
                                this.payment = payment;
                            }

                            @Override
                            protected String getItem() {
                                return "补差价" + payment.getItem();
                            }

                            @Override
                            protected String getDescription() {
                                return payment.getDescription();
                            }

                            @Override
                            protected String getSpeakString() {
                                StringBuilder sb = new StringBuilder(getItem());
                                String desc = getDescription();
                                if (!Fusion.isEmpty(desc)) {
                                    sb.append(",");
                                    sb.append(desc);
                                }
                                return sb.toString();
                            }
                        }

                        private void otherPay(Payment payment) {
                            // The major value here is money plus bonus, while cashPay and the
                            // add-payment row use getBalance; the secondary value is always
                            // calculateExtraPay.
                            tempConsume.setMajorPaymentValue(currentCustomer.getMoney() + currentCustomer.getBonus());
                            tempConsume.setSecondaryPaymentName("补差价 " + payment.getName());
                            tempConsume.setSecondaryPaymentValue(calculateExtraPay());
                            tempConsume.setSecondaryPaymentId(payment.getId());
                            FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
                        }

                        private void cashPay() {
                            tempConsume.setMajorPaymentValue(currentCustomer.getBalance());
                            tempConsume.setSecondaryPaymentName("补差价现金支付 ");
                            tempConsume.setSecondaryPaymentValue(calculateExtraPay());
                            tempConsume.setSecondaryPaymentId(PaymentType.CASH.getId());
                            FastCheckOutListFragment.fastPay(mActivity, tempConsume, currentCustomer);
                        }

                        public float calculateExtraPay() {
                            // Shortfall between the temporary should-pay and the member's balance,
                            // e.g. 100 − 60 = 40.
                            return tempConsume.getShouldPay() - currentCustomer.getBalance();
                        }

                        @Override
                        public String getPromptText() {
                            return "补差价支付界面";
                        }
                    });
                }
            }

        }
    }


    @Override
    public String getPromptText() {
        if (this.operate == ActionOperate.MANAGER) {
            return "会员管理界面";
        }
        return "会员选择界面";
    }

    //**************************************************************订单扫码部分
    //扫码结果
    private static final int SQB_QR_CODE_SCAN_REQUEST_CODE = 137;
    private static final int SQB_QR_CODE_SCAN_RESULT_CODE = 162;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SQB_QR_CODE_SCAN_REQUEST_CODE == requestCode && SQB_QR_CODE_SCAN_RESULT_CODE == resultCode) {
            String content = data.getStringExtra("qr_scan_result");
            if (TextUtils.isEmpty(content)) {
                MMCUtil.syncPrompt("二维码无效！请重试！");
            } else {
                sqb_pay(content);
            }
        }
    }

    private void sqb_pay(String dynamic_id) {
        // Pays the stored amount and subject with the scanned code. A result code that means the
        // payment is still in progress starts polling by order serial number; any other business
        // response is checked at once, and a reply without a business part shows its error message
        // or a generic failure.
        SQBProxy.getInstance().pay(this.mActivity,
                String.valueOf(this.amount),
                this.subject,
                dynamic_id, response -> {
                    if (null != response.getBiz_response()) {
                        if (SQBProxy.check_query_in_progress(response.getBiz_response().getResult_code())) {
                            SQBProxy.getInstance().polling_query_paid(mActivity,
                                    response.getBiz_response().getData().getSn(),
                                    response1 -> check_sqb_response(response1));
                        } else {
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
        // A successful and paid response shows the amount divided by 100, so 1250 is shown as
        // 12.5, then stores the order serial number on the sale action if there is one, otherwise
        // on the checkout action, and runs its doAction.
        if (SQBProxy.check_result(response) && SQBProxy.check_paid(response.getBiz_response().getData().getOrder_status())) {
            MMCUtil.syncPrompt(String.format(Locale.CHINA, "收钱吧到账%s元", MMCUtil.getFloatStr(((float) this.amount) / 100)));
            String order_sn = response.getBiz_response().getData().getSn();
            if (null != this.saleAction) {
                this.saleAction.setSqbOrderSn(order_sn);
                this.saleAction.doAction(this.mActivity);
            } else if (null != this.customerAction) {
                this.customerAction.setSqbOrderSn(order_sn);
                this.customerAction.doAction(mActivity);
            }
        } else {
            if (!TextUtils.isEmpty(response.getError_message())) {
                MMCUtil.syncPrompt(response.getError_message());
            } else {
                MMCUtil.syncPrompt("支付失败！请重试！");
            }
        }
    }

    private int getReadOnlyGradeId() {
        // Id of the cached non-member grade, or 0 when none is cached.
        CustomerGrade mGrade = PreferenceCache.getNoVipGrade();
        return mGrade == null ? 0 : mGrade.getId();
    }
}
