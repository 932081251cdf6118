/*
 * Turns a reservation into a work order after the user reviews it. The constructor copies the
 * reservation's generated order details into detailList. The list shows those details plus rows
 * for the customer, extra services, room or bed and work token, each row shown or hidden by
 * reservation data and store options. Confirming checks every detail and creates the order with
 * the chosen room, bed and token. It then optionally assigns all employees, marks the reservation
 * finished and hands it to the refresh handler. Choices made in child pickers stay in the room,
 * bed, workToken and customer fields until submit.
 */
package com.dm.mmc.reservation.client;

import android.util.Log;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.DataSelectedFragment;
import com.dm.mmc.reservation.ReservationOrderDetail;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.entity.WorkToken;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReservState;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.support.okhttp.model.WorkOrderModel;
import com.dm.support.okhttp.model.WorkTokenModel;

import java.util.ArrayList;
import java.util.List;

public class ReservationGeneratorOrderConfirmFragment extends CommonListFragment {

    private final boolean enableRoom;

    private final boolean enableToken;

    private final boolean enableBed;

    private final Reservation reservation;

    /**
     * Editable copy of the generated details; edits and added services go here, not into the
     * reservation.
     */
    private final List<ReservationOrderDetail> detailList;

    /**
     * Room chosen in the room picker; picking a new room clears bed, and both are applied to every
     * detail on submit.
     */
    private Room room;

    private Bed bed;

    private WorkToken workToken;

    /**
     * Null until syncCustomer's lookup returns; it decides the placeholder text and the remark
     * prefix on submit.
     */
    private Customer customer;

    public ReservationGeneratorOrderConfirmFragment(CommonListActivity activity, RefreshRequestHandler handler, Reservation reservation) {
        super(activity, handler);
        // Read once at construction, so later changes to these options do not alter this screen's
        // rows.
        enableRoom = PreferenceCache.getBooleanStoreOption(Option.ENABLE_ROOM);
        enableToken = PreferenceCache.getBooleanStoreOption(Option.ENABLE_TOKEN);
        enableBed = PreferenceCache.getBooleanStoreOption(Option.ENABLE_BED);
        this.reservation = reservation;
        this.detailList = new ArrayList<>();
        this.detailList.addAll(reservation.generatorOrderDetailList());
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.addAll(detailList);

        // Only reservations with a positive customer id show a customer row. Every fill with such
        // an id starts a new lookup, and the row reads a loading placeholder until customer has
        // been set.
        if (reservation.getCustomerId() > 0) {
            listItems.add(new MmcListItem(R.string.reservation_customer, null == customer ? "正在获取..." : customer.getCustomerInfo(), mActivity.getString(R.string.reservation_customer)));

            syncCustomer();
        }

        // Once-card reservations cannot gain extra services; the same flag is also passed to the
        // detail editor.
        if (!reservation.isOnceCard()) {
            listItems.add(new MmcListItem(R.string.add_service, mActivity));
        }

        if (enableRoom) {
            listItems.add(new MmcListItem(R.string.roombed, getRoomBedDisplay(), mActivity.getString(R.string.roombed)));
        }

        if (enableToken) {
            listItems.add(new MmcListItem(R.string.worktoken, getTokenDisplay(), mActivity.getString(R.string.worktoken)));
        }

        listItems.add(new MmcListItem(R.string.reservation_to_work_order, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.reservation_to_work_order:
                preSubmitOrder();
                break;
            case R.string.add_service:
                addService();
                break;
            case R.string.roombed:
                setRoom();
                break;
            case R.string.worktoken:
                setWorkToken();
                break;
        }
    }

    @Override
    public void onDataItemClicked(final ListItem item) {
        if (item instanceof ReservationOrderDetail) {
            // The returned object's fields are copied onto the clicked item rather than replacing
            // it, so the entry in detailList stays the same object.
            mActivity.enter(new ReservationOrderDetailInfoFragment(mActivity, object -> {
                mActivity.back();
                if(object instanceof ReservationOrderDetail){
                    ReservationOrderDetail detail = (ReservationOrderDetail) object;
                    ReservationOrderDetail reservationOrderDetail = (ReservationOrderDetail) item;
                    reservationOrderDetail.setItemCount(detail.getItemCount());
                    reservationOrderDetail.setAssignType(detail.getAssignType());
                    reservationOrderDetail.setEmployee(detail.getEmployee());
                    reservationOrderDetail.setService(detail.getService());
                    reservationOrderDetail.setGood(detail.getGood());
                    refreshListView();
                }
            }, (ReservationOrderDetail) item, reservation.isOnceCard()));
        }
    }

    @Override
    public String getPromptText() {
        return "预约生成工单确认窗口";
    }

    /**
     * True only when each detail can make a work order detail; an empty list passes.
     */
    private boolean checkOrder() {
        for (ReservationOrderDetail detail : detailList) {
            if (!detail.canGeneratorWorkOrderDetail()) return false;
        }
        return true;
    }

    private void preSubmitOrder() {
        if (checkOrder()) {
            ConfirmDialog.open(mActivity, "确认要生成工单吗？", choice -> {
                if (choice) {
                    submitOrder();
                }
            });
        } else {
            MMCUtil.syncPrompt("当前工单服务项目不完整，请检查后再试！");
        }
    }

    private void submitOrder() {
        // Pay type and amount come from the reservation. The remark starts with the member prefix
        // only if the customer lookup has already set customer, followed by the reservation phone
        // number.
        WorkOrder order = new WorkOrder();
        order.setRid(reservation.getId());
        order.setWxhPayType(reservation.getPayType());
        order.setWxhPayMoney(reservation.getPayMoney());
        order.setRemark((null == customer ? "非会员预约：" : "会员预约：") + reservation.getTel());
        order.setToken(workToken);
        List<WorkOrderDetail> workOrderDetailList = new ArrayList<>();
        // Every detail gets the same room and bed, which stay null when none was picked.
        for (ReservationOrderDetail detail : detailList) {
            WorkOrderDetail workOrderDetail = detail.generatorWorkOrderDetail();
            workOrderDetail.setRoom(room);
            workOrderDetail.setBed(bed);
            workOrderDetailList.add(workOrderDetail);
        }
        order.setOrderDetail(workOrderDetailList);
        // Orders from once-card reservations are flagged unmodifiable.
        order.setUnmodifiable(reservation.isOnceCard());
        ApiModel.Builder.getInstance(WorkOrderModel.class).context(mActivity).progress(true).get()
                .create(order, new DefaultApiCallback<DataResponse<WorkOrder>>() {
                    @Override
                    public void syncSuccess(DataResponse<WorkOrder> response) {
                        MMCUtil.syncPrompt("创建工单成功！");
                        afterOrderCreateConfirm(response.getObject());
                    }

                    @Override
                    public void syncFailed() {
                        MMCUtil.syncPrompt("工单创建失败!");
                    }
                });
    }

    private void afterOrderCreateConfirm(final WorkOrder order) {
        // With the store preference set, employees are assigned at once with no prompt; otherwise
        // declining the prompt goes straight to finishing the reservation.
        if (PreferenceCache.isEnableWorkAfterOrderCreate(mActivity)) {
            workOrderExecute(order);
        } else {
            ConfirmDialog.open(mActivity, "开单成功，是否要所有员工马上上钟？", choice -> {
                if (choice) {
                    workOrderExecute(order);
                } else {
                    handleReservation();
                }
            });
        }
    }

    private void workOrderExecute(WorkOrder order) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "所有员工上钟");
        dialog.setHeader("id", String.valueOf(order.getId()));
        // Only onSuccess is overridden, so handleReservation runs only after a successful
        // assign-all; a failure leaves the reservation state untouched here.
        dialog.request(MMCUtil.getUrl("api/order/assignall.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                MMCUtil.syncPrompt("所有技师上钟成功！");
                handleReservation();
                return true;
            }
        });
    }

    private void handleReservation() {
        Log.d("DM_DEBUG", "create work order -> handle reservation");
        ApiModel.Builder.getInstance(ReservationModel.class).progress(false).get()
                .finishReservation(reservation, new DefaultApiCallback<DataResponse<Reservation>>() {
                    @Override
                    public void syncSuccess() {
                        Log.d("DM_DEBUG", "handle reservation -> success");
                        // The local object is marked FINISHED only after the server accepts, then
                        // passed to the caller's refresh handler.
                        reservation.setState(ReservState.FINISHED);
                        handler.onRefreshRequest(reservation);
                    }

                    @Override
                    public void syncFailed() {
                        Log.d("DM_DEBUG", "handle reservation -> fail");
                        MMCUtil.syncPrompt("预约状态更新失败！");
                    }
                });
    }

    private void addService() {
        mActivity.enter(new ReservationOrderDetailInfoFragment(mActivity, object -> {
            mActivity.back();
            if(object instanceof ReservationOrderDetail) {
                detailList.add((ReservationOrderDetail) object);
                refreshListView();
            }
        }, new ReservationOrderDetail(), reservation.isOnceCard()));
    }

    private void setRoom() {
        // With no cached rooms, a room sync runs first, and setRoom is called again only if the
        // cache then has rooms. A failed sync does nothing.
        if (Fusion.isEmpty(PreferenceCache.getRoomList())) {
            AsyncMemCacheUtils.syncRoom(new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... result) {
                    if (Fusion.isEmpty(PreferenceCache.getRoomList())) {
                        MMCUtil.syncPrompt("当前没有可选择的房间！");
                    } else {
                        setRoom();
                    }
                }

                @Override
                public void asyncFailed(Object... result) {
                }
            });
            return;
        }

        mActivity.enter(new DataSelectedFragment(mActivity, object -> {
            if (object instanceof Room) {
                room = (Room) object;
                // A new room clears the earlier bed. When beds are enabled and the room has beds,
                // the room picker stays open and the bed picker opens on top; otherwise the picker
                // is closed.
                bed = null;
                if (enableBed && !Fusion.isEmpty(room.getBedList())) {
                    setBed(room);
                } else {
                    mActivity.back();
                    refreshListView();
                }
            } else {
                mActivity.back();
                refreshListView();
            }
        }, "房间选择窗口", PreferenceCache.getRoomList()));
    }

    private void setBed(Room room) {
        mActivity.enter(new DataSelectedFragment(mActivity, object -> {
            // Steps back two levels, closing this bed picker and the room picker left open beneath
            // it. A non-Bed result keeps the room with no bed.
            mActivity.notifyBackToPreviousLevel(mActivity, 2);
            if(object instanceof Bed) {
                bed = (Bed) object;
            }
            refreshListView();
        }, "床位选择窗口", room.getBedList()));
    }

    private void setWorkToken() {
        // Same load-then-retry pattern as setRoom: after the work token query the cached list is
        // checked again before retrying.
        if (Fusion.isEmpty(PreferenceCache.getWorktokenList())) {
            ApiModel.Builder.getInstance(WorkTokenModel.class).progress(false).get().queryList(new DefaultApiCallback<QueryResponse<WorkToken>>() {
                @Override
                public void syncSuccess() {
                    if (Fusion.isEmpty(PreferenceCache.getWorktokenList())) {
                        MMCUtil.syncPrompt("当前没有可选择的手牌！");
                    } else {
                        setWorkToken();
                    }
                }
            });
            return;
        }

        // Any result closes the picker, but only a WorkToken replaces the current choice and
        // refreshes.
        mActivity.enter(new DataSelectedFragment(mActivity, object -> {
            mActivity.back();
            if (object instanceof WorkToken) {
                workToken = (WorkToken) object;
                refreshListView();
            }
        }, "手牌选择窗口", PreferenceCache.getWorktokenList()));
    }

    /**
     * A chosen bed is shown in place of its room; with neither chosen, an unselected label is
     * shown.
     */
    private String getRoomBedDisplay() {
        if (null != bed) {
            return String.format("%s", bed.getItem());
        } else if (null != room) {
            return String.format("%s", room.getItem());
        }
        return "未选择";
    }

    private String getTokenDisplay() {
        return null == workToken ? "未选择" : workToken.getName();
    }

    private void syncCustomer() {
        ApiModel.Builder.getInstance(CustomerModel.class).progress(false).get().queryCustomerById(
                reservation.getCustomerId(), new DefaultApiCallback<DataResponse<Customer>>() {
                    @Override
                    public void syncSuccess(DataResponse<Customer> result) {
                        // Updates the customer row's text through updateCmdItem, then calls
                        // refreshModel.
                        customer = result.getObject();
                        updateCmdItem(R.string.reservation_customer, customer.getCustomerInfo());
                        refreshModel();
                    }
                });
    }

}
