/*
 * Shows a paged list of reservations, lets staff act on one of them, and reloads the list after
 * actions that change it. fillListView starts the first load through syncReservations. That load
 * fills reservations and, on the HTTP path, pagination, then calls refreshListView to rebuild the
 * rows. Clicking a row stores currentReservation and opens a role-dependent option menu whose
 * choices run onHandleOptional. Callbacks that return here after a change set isBackThisFragment
 * or null out reservations, so the next load or fill fetches the data again.
 */
package com.dm.mmc.reservation.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.common.OptionalSelectedFragment;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Reservation;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.support.ReservationWarner;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ReservationManagerListFragment extends CommonListFragment {

    /**
     * Request code matched in onActivityResult, where a matching result reloads the list with page
     * -1.
     */
    public static final int RESERVATION_MANAGER_LIST_FRAGMENT_REQUEST = 3585;

    /**
     * Null means the list has not been loaded; fillListView then loads instead of drawing, so
     * setting it to null forces a fresh fetch.
     */
    private List<Reservation> reservations = null;
    private Reservation currentReservation = null;
    /**
     * Set only by the HTTP query path; the "state" path leaves it as it is. While it is still
     * null, a failed HTTP load also leaves the screen.
     */
    private Pagination pagination = null;
    /**
     * -1 means no "storeid" header is sent and the plain loading dialog is used; the isOld
     * constructor keeps this value.
     */
    private int storeId = -1;
    /**
     * Chooses descending "vdate" order when true and ascending otherwise.
     */
    private boolean isOld = false;
    /**
     * Any criteria containing "state" makes the list load from AsyncMemCacheUtils instead of the
     * paged HTTP query, and causes an empty list to close the screen.
     */
    private final String criteria;
    /**
     * When true, the page header is sent as -1, results pass through
     * MemCache.getCancelReservations, and opening any reservation records it as seen.
     */
    private boolean cancel = false; // 是否显示已取消的预约

    /**
     * Lists reservations for the given store; cancel stays false.
     */
    public ReservationManagerListFragment(CommonListActivity mActivity, String criteria, int storeId) {
        super(mActivity);
        this.criteria = criteria;
        this.storeId = storeId;
    }

    public ReservationManagerListFragment(CommonListActivity mActivity, String criteria, int storeId, boolean cancel) {
        super(mActivity);
        this.criteria = criteria;
        this.storeId = storeId;
        this.cancel = cancel;
    }

    /**
     * Used for lists ordered by visit date, newest first when isOld is true; storeId stays -1.
     */
    public ReservationManagerListFragment(CommonListActivity mActivity, String criteria, boolean isOld) {
        super(mActivity);
        this.criteria = criteria;
        this.isOld = isOld;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The first fill adds no rows and only starts loading page 1; the rows appear when the
        // load calls refreshListView.
        if (reservations == null) {
            syncReservations(1);
        } else {
            // removeIf needs API 24, so older devices show every row. A row is dropped if it has a
            // payId, is unpaid and is not refunded, or if it has no payId, is unpaid, has a
            // positive payMoney and has a pay-fail reason; for example payId 5, isPay false and
            // state FINISHED is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Fusion.isEmpty(reservations)) {
                reservations.removeIf(e -> (e.getPayId() > 0 && !e.isPay() && e.getState() != ReservState.REFUNDED)
                        || (e.getPayId() == 0 && !e.isPay() && e.getPayMoney() > 0 && !Fusion.isEmpty(e.getPayFailReason())));
            }
            // The previous-page and next-page command rows wrap the data rows and appear only when
            // the server's pagination says such a page exists.
            if (pagination != null && pagination.isHasPrev()) {
                listModel.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
            }
            listModel.addAll(reservations);
            if (pagination != null && pagination.isHasNext()) {
                listModel.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
            }

            // Posting the back call 100 ms later leaves the screen after this fill has returned
            // rather than from inside it.
            if ((cancel || criteria.contains("state")) && Fusion.isEmpty(reservations)) { // 状态查询的就不用显示了
                new Handler().postDelayed(mActivity::back, 100);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request code reloads the list; other codes go to the parent handler.
        if (requestCode == RESERVATION_MANAGER_LIST_FRAGMENT_REQUEST) {
            syncReservations(-1);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The paging commands are added only when pagination is non-null, so it is set whenever
        // these cases run; they request the neighbouring page number.
        switch (item.cmdStrId) {
            case R.string.nextpage:
                syncReservations(pagination.getPage() + 1);
                break;
            case R.string.previouspage:
                syncReservations(pagination.getPage() - 1);
                break;
            // Marks every canceled reservation in the current list as seen in MemCache and then
            // leaves; with an empty list nothing happens.
            case R.string.reservation_know_cancel:
                if (!Fusion.isEmpty(reservations)) {
                    for (Reservation reservation : reservations) {
                        if (reservation.getState() == ReservState.CANCELED) {
                            MemCache.putCancelReservationId(reservation.getId());
                        }
                    }
                    mActivity.back();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Only reservation rows open the option menu; command rows arrive in onCmdItemClicked
        // instead.
        if (item instanceof Reservation) {
            this.currentReservation = (Reservation) item;

            onReservationClicked();
        }
    }

    /**
     * Kept so the work-order callback can rebuild and redraw the menu that is already on screen.
     */
    private OptionalSelectedFragment optionalFragment;

    /**
     * Returns an empty list for any role other than boss, manager or cashier, which makes
     * onReservationClicked open nothing.
     */
    private List<ListItem> getReservationOptions() {
        Role role = MemCache.getRole();
        if (role != Role.BOSS && role != Role.MANAGER && role != Role.CASHIER) {
            return new ArrayList<>();
        }

        boolean canUpdate = false;
        // A boss can always update; a manager needs "m_reservation_update" and a cashier needs
        // "c_reservation_update".
        if (role == Role.BOSS || RolePermission.hasPermission(role, role == Role.MANAGER?"m_reservation_update":"c_reservation_update")) {
            canUpdate = true;
        }
        OptionalSelectedFragment.OptionalItemBuilder builder = OptionalSelectedFragment.OptionalItemBuilder.newInstance();
        builder.put(R.string.check, mActivity);
        // For canceled lists only check, call and delete can appear.
        if (!cancel) {
            if (canUpdate && !currentReservation.canNotModify() && !currentReservation.isOnceCard()) {
                builder.put(R.string.update, mActivity);
            }
            // The handle option is always offered here and carries the reservation's current state
            // description; permission is checked again when it is chosen.
            builder.put(R.string.reservation_handle, mActivity, currentReservation.getState().getDescription());
            if (currentReservation.canCheckoutPay() && !currentReservation.isOnceCard()) {
                builder.put(R.string.reservation_checkout, mActivity);
            }
            if (!currentReservation.canNotModify()) {
                builder.put(R.string.reservation_to_work_order, mActivity);
            }
            if (currentReservation.canShowPayInfo()) {
                builder.put(R.string.reservation_show_order, mActivity);
            }
            if (currentReservation.canRefuseRefund()) {
                builder.put(R.string.reservation_refuse_refund, mActivity);
            }
            if (currentReservation.canRefund()) {
                builder.put(R.string.reservation_refund, mActivity);
            }
        }

        // Calling is always offered to a boss; other roles get it only outside special mode.
        if (role == Role.BOSS || !MemCache.isSpecialMode()) {
            builder.put(R.string.call_phone, mActivity);
        }
        // Delete needs update rights and is hidden once payment info can be shown for the
        // reservation.
        if (canUpdate && !currentReservation.canShowPayInfo()) {
            builder.put(R.string.delete, mActivity);
        }
        return builder.build();
    }

    private void onReservationClicked() {
        List<ListItem> items = getReservationOptions();
        if (Fusion.isEmpty(items)) {
            return;
        }

        // An Integer result is the chosen option's string id; any other result is treated as
        // leaving the menu, so it pops the menu and redraws this list.
        optionalFragment = new OptionalSelectedFragment(mActivity, o -> {
            if (o instanceof Integer) {
                onHandleOptional((Integer) o);
            } else { // 返回并刷新列表
                mActivity.back();
                refreshListView();
            }
        }, "预约处理窗口", items);
        mActivity.enter(optionalFragment);
    }

    /**
     * Set by flows that come back here after changing a reservation; doSomethingAfterLoad consumes
     * it to reload the whole list.
     */
    boolean isBackThisFragment = false;

    private void onHandleOptional(int clickedId) {
        // This runs for every option chosen, so a canceled reservation is recorded as seen even if
        // the user only views it.
        if (cancel) { // 取消的预约显示过后不再出现
            MemCache.putCancelReservationId(currentReservation.getId());
        }

        switch (clickedId) {
            case R.string.check:
                mActivity.enter(new ReservationInfoListFragment(mActivity, currentReservation, InfoOperate.CHECK));
                break;
            case R.string.update:
                mActivity.enter(new ReservationInfoListFragment(mActivity, currentReservation, InfoOperate.UPDATE));
                break;
            case R.string.delete:
                ConfirmDialog.open(mActivity, "确定要删除该预约吗?", ret -> {
                    if (ret)
                        deleteReservation();
                });
                break;
            case R.string.call_phone:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                ConfirmDialog.open(mActivity, "确定要拨电话" + currentReservation.getTel() + "吗？", ret -> {
                    if (!ret) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentReservation.getTel()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                });
                break;
            case R.string.reservation_to_work_order:
                // When the work-order screen reports back, it is popped and any returned
                // Reservation replaces the current one. The still-open menu is then rebuilt,
                // because the new state can change which options apply.
                mActivity.enter(new ReservationGeneratorOrderConfirmFragment(mActivity, result -> {
                    mActivity.back();
                    if (result instanceof Reservation) {
                        currentReservation = (Reservation) result;
                    }
                    this.optionalFragment.setItems(getReservationOptions());
                    this.optionalFragment.refreshListView();
                    isBackThisFragment = true;
                }, currentReservation));
                break;
            case R.string.reservation_handle:
                // Repeats the role and permission test from getReservationOptions, because the
                // handle option is listed even without update rights.
                Role role = MemCache.getRole();
                if (role == Role.BOSS || role == Role.MANAGER || role == Role.CASHIER) {
                    boolean canUpdate = false;
                    if (role == Role.BOSS || RolePermission.hasPermission(role, role == Role.MANAGER?"m_reservation_update":"c_reservation_update")) {
                        canUpdate = true;
                    }
                    if (canUpdate && !currentReservation.canNotModify()) {
                        // After the state is handled, the app goes back two levels and discards
                        // the list, so the refresh reloads from page 1.
                        mActivity.enter(new ReservationHandleFragment(mActivity, currentReservation, isChangeState -> {
                            mActivity.notifyBackToPreviousLevel(mActivity, 2);
                            reservations.clear();
                            reservations = null;
                            refreshListView();
                        }));
                    } else {
                        MMCUtil.syncPrompt("无法修改该预约的状态！");
                    }
                }
                break;
            case R.string.reservation_show_order:
                mActivity.enter(new ReservationPayOrderFragment(mActivity, currentReservation));
                break;
            case R.string.reservation_refuse_refund:
                // The entered text is sent as the refusal reason; on success the flag makes this
                // list reload once the screen is shown again.
                MmcInputDialog.openInput(this, "请输入拒绝退款原因", "", true, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, text -> {
                    ApiModel.Builder.getInstance(ReservationModel.class)
                            .context(mActivity)
                            .progress(true)
                            .get().refuse(currentReservation, text, new DefaultApiCallback<ApiResponse>() {
                        @Override
                        public void syncSuccess() {
                            MMCUtil.syncPrompt("已拒绝退款!");
                            isBackThisFragment = true;
                            mActivity.back();
                        }
                    });
                });
                break;
            case R.string.reservation_refund:
                ConfirmDialog.open(mActivity, "确认要退款给用户吗？", ret -> {
                    if (!ret) {
                        return;
                    }
                    ApiModel.Builder.getInstance(ReservationModel.class)
                            .context(mActivity)
                            .progress(true)
                            .get().refund(currentReservation, new DefaultApiCallback<ApiResponse>() {
                        @Override
                        public void syncSuccess() {
                            MMCUtil.syncPrompt("退款成功!");
                            isBackThisFragment = true;
                            mActivity.back();
                        }
                    });
                });
                break;
            case R.string.reservation_checkout:
                // Once-card reservations and those with no customer (id 0 or less) go straight to
                // checkout; otherwise the customer is fetched first so counts-card members can be
                // stopped.
                if (currentReservation.isOnceCard() || currentReservation.getCustomerId() <= 0) {
                    reservationCheckout();
                    break;
                }

                ApiModel.Builder.getInstance(CustomerModel.class)
                    .context(mActivity)
                    .progress(true)
                    .get().queryCustomerById(currentReservation.getCustomerId(), new DefaultApiCallback<DataResponse<Customer>>() {
                    @Override
                    public void syncSuccess(DataResponse<Customer> result) {
                        // Counts-card members get a notice to create a work order first, and
                        // checkout is not opened.
                        if (result.getObject().isCountsCard()) {
                            ConfirmDialog.open(mActivity, "暂不支持次卡会员电话预约直接结账，"
                                            + "请生成工单后进行工单结账操作！", "", ret -> {
                                    });
                            return;
                        }
                        reservationCheckout();
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * When checkout returns a Consume, its id is stored on the reservation and a finish request is
     * sent without waiting for its answer. The state is set to FINISHED locally; for any result
     * the app then goes back two levels and redraws.
     */
    private void reservationCheckout() {
        mActivity.enter(new ReservationCheckoutFragment(mActivity, result -> {
            if (result instanceof Consume) {
                currentReservation.setConsumeId(((Consume) result).getId());
                ApiModel.Builder.getInstance(ReservationModel.class)
                    .get()
                    .finishReservation(currentReservation, new DefaultApiCallback<>());
                currentReservation.setState(ReservState.FINISHED);
            }
            mActivity.notifyBackToPreviousLevel(mActivity, 2);
            refreshListView();
        }, currentReservation));
    }

    @Override
    public void doSomethingAfterLoad() {
        super.doSomethingAfterLoad();
        // Runs only when the flag is set and rows exist, so with an empty list the flag stays set
        // for a later load; the flag is cleared before the reload starts.
        if (isBackThisFragment && !Fusion.isEmpty(reservations)) {
            isBackThisFragment = false;
            reservations.clear();
            reservations = null;
            refreshListView();
        }
    }

    /**
     * Loads one page of reservations into the fields and redraws; failures and empty results
     * usually close this screen.
     */
    private void syncReservations(int page) {
        // The "state" path ignores page and storeId and takes the first Reservation[] in the
        // callback's objects.
        if (criteria.contains("state")) {
            AsyncMemCacheUtils.syncReservationList(null, criteria, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... objects) {
                    if (!Fusion.isEmpty(objects)) {
                        for (Object object : objects) {
                            if (object instanceof Reservation[]) {
                                if (reservations == null) {
                                    reservations = new ArrayList<>();
                                } else {
                                    reservations.clear();
                                }
                                for (Reservation reservation : (Reservation[]) object) {
                                    // Each item is reset before it is added; the existing list
                                    // object is reused when there is one.
                                    reservation.resetItem();
                                    reservations.add(reservation);
                                }
                                if (cancel) {
                                    reservations = MemCache.getCancelReservations(reservations);
                                }
                                // Inside a DMFragmentActivity the list is redrawn only while this
                                // fragment class is on top, so a screen opened above it is not
                                // redrawn underneath.
                                if (mActivity instanceof DMFragmentActivity) {
                                    if (((DMFragmentActivity)mActivity).isTop(ReservationManagerListFragment.class)) {
                                        refreshListView();
                                    }
                                } else {
                                    refreshListView();
                                }
                                // An empty result notifies the home screen and leaves, so an
                                // exhausted state query does not stay open.
                                if (Fusion.isEmpty(reservations)) {
                                    HomeActivity.notifyReservationChange();
                                    mActivity.back();
                                }
                                return;
                            }
                        }
                    }
                    // Reached when no Reservation[] was delivered, and like a failure it leaves
                    // the screen.
                    mActivity.back();
                }

                @Override
                public void asyncFailed(Object... objects) {
                    mActivity.back();
                }
            });
        } else {
            MmcAsyncPostDialog loading;
            // With a store id, the four-argument dialog is used and the id is sent in the
            // "storeid" header.
            if (storeId == -1) {
                loading = new MmcAsyncPostDialog(mActivity, null, "加载预约列表");
            } else {
                loading = new MmcAsyncPostDialog(mActivity, null, "加载预约列表", true);
                loading.setHeader("storeid", String.valueOf(storeId));
            }
            // Canceled lists always request page -1, whatever page was asked for.
            if (cancel) {
                loading.setHeader("page", String.valueOf(-1));
            } else {
                loading.setHeader("page", String.valueOf(page));
            }
            loading.setHeader("order", JSON.toJSONString(new OrderPair("vdate", isOld ? OrderPair.DESCENDING : OrderPair.ASCENDING)));
            loading.setHeader("criteria", criteria);

            loading.request(MMCUtil.getUrl("api/reservation/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
                QueryResponse<Reservation> response = null;

                @Override
                public int handleResponse(String responseValue) {
                    try {
                        response = JSON.parseObject(responseValue,
                            new TypeReference<QueryResponse<Reservation>>() {
                            });
                        if (response != null) {
                            return response.getCode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }

                @Override
                public boolean onSuccess() {
                    // Replaces both pagination and the list with the server's page; canceled lists
                    // are first filtered through MemCache.
                    pagination = response.getPage();
                    if (cancel) {
                        reservations = MemCache.getCancelReservations(response.getItems());
                    } else {
                        reservations = response.getItems();
                    }
                    if (mActivity instanceof DMFragmentActivity) {
                        if (((DMFragmentActivity)mActivity).isTop(ReservationManagerListFragment.class)) {
                            refreshListView();
                        }
                    } else {
                        refreshListView();
                    }
                    return true;
                }

                @Override
                public boolean onFail() {
                    // The empty-list code is shown as a friendly message instead of the server
                    // text.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有找到任何预约");
                    }
                    // Shows the server message in a dialog with no cancel button and reports it as
                    // handled; without a message it returns false.
                    try {
                        if (response != null && response.getResult() != null) {
                            SimpleConfirmDialog dialog = new SimpleConfirmDialog(mActivity, bool->{});
                            dialog.setContent(response.getResult());
                            dialog.setCancelString("");
                            dialog.show();
                            return true;
                        }
                        return false;
                    } finally {
                        if (pagination == null) {
                            mActivity.back();
                        }
                    }
                }
            });
        }
    }

    /**
     * Pops the menu and redraws first, then sends the delete request with the reservation's id and
     * store id.
     */
    private void deleteReservation() {
        mActivity.back();
        refreshListView();
        MmcAsyncPostDialog loading = new MmcAsyncPostDialog(mActivity, null, "删除预约");
        loading.setHeader("id", String.valueOf(currentReservation.getId()));
        loading.setHeader("storeid", String.valueOf(currentReservation.getStoreId()));

        loading.request(MMCUtil.getUrl("api/reservation/delete.do"), new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                HomeActivity.notifyReservationChange();
                // The size check is made before the list is rebuilt, so a model of one row or
                // fewer means the deleted reservation was the only row and the screen is left.
                reservations.remove(currentReservation);
                if (getListModel().size() <= 1) {
                    mActivity.back();
                } else {
                    refreshListView();
                }
                MMCUtil.syncForcePrompt("删除成功");
                // Tells ReservationWarner that the reservation set changed.
                ReservationWarner.getInstance().change();
                return true;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "预约列表界面";
    }
}
