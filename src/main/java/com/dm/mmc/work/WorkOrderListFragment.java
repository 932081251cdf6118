/*
 * Lists the server's work orders and turns a tap on an order into a set of allowed actions.
 * fillListView starts an async fetch while workOrders is null, and the callback stores the result
 * and refreshes the list. On a tap, checkOrderOperate filters the actions by payment state,
 * modifiability and the start/finish dates of the details. The chosen action goes through
 * doOptionWorkOrder to a checkout screen, the add-clock screen, a delete confirmation or the
 * detail screen. workOrders is shared state: checkout, delete and update edit it in place, and
 * split checkout clears it so the list is fetched again.
 */
package com.dm.mmc.work;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.CheckOutListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MultipleSelCommonListFragment;
import com.dm.mmc.UseInstructionsListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.reservation.client.ReservationCheckoutFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.AACheckoutOrder;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.support.okhttp.model.WorkOrderModel;
import com.dm.ui.activity.HomeActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderListFragment extends CommonListFragment {

    /**
     * Work-order API client bound to this activity, used for listing and deleting.
     */
    private final WorkOrderModel apiInstance;

    public WorkOrderListFragment(CommonListActivity mActivity) {
        super(mActivity);
        apiInstance = ApiModel.Builder.getInstance(WorkOrderModel.class).context(mActivity).progress(true).get();
      }

    /**
     * Null means not fetched yet; each fill while it is null starts another fetch.
     */
    List<WorkOrder> workOrders = null;

    @Override
    public void fillListView(List<ListItem> listModel) {
        // While the fetch is pending only the help item is shown; the fetch callback refreshes the
        // list.
        if (workOrders == null) {
            syncWorkOrderList();
        } else {
            listModel.addAll(workOrders);
        }

        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
    }

    /**
     * True when a service detail (goodId not positive) has a cdate but no fdate; goods lines never
     * count.
     */
    private boolean hasWorkingDetail(WorkOrder order) {
        for (WorkOrderDetail detail : order.getOrderDetail()) {
            if (detail.getService() != null && detail.getGoodId() <= 0 && detail.getCdate() != null && detail.getFdate() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a service detail has neither cdate nor fdate set.
     */
    private boolean hasUndoWorkOrderDetail(WorkOrder order){
        for (WorkOrderDetail detail : order.getOrderDetail()) {
            if (detail.getService() != null && detail.getGoodId() <= 0 && detail.getCdate() == null && detail.getFdate() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A positive detailId links a detail to a parent detail, which is how split checkout finds
     * add-clock items.
     */
    private boolean hasAddItemDetail(WorkOrder order) {
        for (WorkOrderDetail detail : order.getOrderDetail()) {
            if (detail.getDetailId() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId,"H_WORKORDERMANAGER");
    }

    /**
     * Declaration order is the order in which allowed actions appear in the selector, since
     * values() is iterated.
     */
    enum WorkOrderOperate {
        CREATE("新建"),
        CHECKOUT("结帐"),
        CHECKOUT_WITH_OTHERS("与其他工单一起结帐"),
        CHECKOUT_WITH_SPLIT("拆单结账"),
        ASSIGN("上钟"),
        OFF("下钟"),
        ADD("加钟"),
        ADD_MODIFY("修改加钟项"),
        BATCH_ADD("批量加钟"),
        BATCH_ADD_MODIFY("批量修改加钟项"),
        CHECK("查看"),
        UPDATE("修改"),
        DELETE("删除");

        private final String name;

        WorkOrderOperate(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (!(item instanceof WorkOrder)) return;

        final WorkOrder workOrder = (WorkOrder) item;
        List<WorkOrderOperate> items = new ArrayList<WorkOrderOperate>();

        // Example: take an unpaid, modifiable order with one service detail that has a cdate and
        // no fdate, while several orders are listed. It offers CHECKOUT, CHECKOUT_WITH_OTHERS,
        // OFF, ADD, BATCH_ADD, CHECK, UPDATE and DELETE. It does not offer CHECKOUT_WITH_SPLIT,
        // because that needs more than one detail, and CREATE has no case and always stays false.
        for (WorkOrderOperate el : WorkOrderOperate.values()) {
            if (checkOrderOperate(workOrder, el)) {
                items.add(el);
            }
        }
        DataSelector.enter(mActivity, items, new RefreshRequestHandler() {
            @Override
            public void onRefreshRequest(Object object) {
                // Pops the selector first, so any screen opened next sits on this list.
                mActivity.back();

                if (!(object instanceof WorkOrderOperate)) return;

                doOptionWorkOrder(workOrder, (WorkOrderOperate) object);
            }
        }, operate -> operate.getName());
    }

    private boolean checkOrderOperate(WorkOrder workOrder, WorkOrderOperate op) {
        // Operations without a case, here CREATE, stay false and are never offered.
        boolean result = false;
        switch (op) {
            case CHECKOUT:
                result = !workOrder.isPaidOrder();
                break;
            case CHECKOUT_WITH_OTHERS:
                // Checking out with others needs at least one other listed order to pick.
                if (!workOrder.isPaidOrder() && workOrders != null && workOrders.size() > 1) {
                    result = true;
                }
                break;
            case CHECKOUT_WITH_SPLIT:
                result = !workOrder.isPaidOrder() && workOrder.getOrderDetail().size() > 1 ? true : false;
                break;
            case ASSIGN:
                result = hasUndoWorkOrderDetail(workOrder);
                break;
            case OFF:
                result = hasWorkingDetail(workOrder);
                break;
            case ADD:
            case BATCH_ADD:
                result = hasUndoWorkOrderDetail(workOrder) || hasWorkingDetail(workOrder);
                break;
            case CHECK:
                result = true;
                break;
            case UPDATE://修改
                result = !workOrder.isUnmodifiable();
                break;
            case ADD_MODIFY://修改加钟项
            case BATCH_ADD_MODIFY://批量修改加钟项
                result = hasAddItemDetail(workOrder);
                break;
            case DELETE://删除
                result = true;
                break;
        }
        return result;
    }

    private void doOptionWorkOrder(final WorkOrder workOrder, WorkOrderOperate op) {
        switch (op) {
            case CHECKOUT:
                checkout(workOrder);
                break;
            case CHECKOUT_WITH_OTHERS:
                checkoutWithOther(workOrder);
                break;
            case CHECKOUT_WITH_SPLIT:
                checkoutWithSplit(workOrder);
                break;
            case ADD:
            case ADD_MODIFY:
            case BATCH_ADD:
            case BATCH_ADD_MODIFY:
                // The MODIFY variants set the modify flag and the BATCH variants set the batch
                // flag, for example BATCH_ADD gives modify false and batch true.
                addModifyAddClock(workOrder, op == WorkOrderOperate.ADD_MODIFY || op == WorkOrderOperate.BATCH_ADD_MODIFY, op == WorkOrderOperate.BATCH_ADD || op == WorkOrderOperate.BATCH_ADD_MODIFY);
                break;
            case DELETE://删除工单
                deleteWorkOrder(workOrder);
                break;
            default:
                // Covers CHECK, UPDATE, ASSIGN and OFF. Only an UPDATE result that is a WorkOrder
                // swaps the old order for the returned one, appended at the end, and goes back;
                // other results are ignored here.
                mActivity.enter(new WorkOrderDetailListFragment(mActivity, workOrder, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object object) {
                        if (op == WorkOrderOperate.UPDATE && object instanceof WorkOrder) {
                            workOrders.remove(workOrder);
                            workOrders.add((WorkOrder) object);
                            mActivity.back();
                        }
                    }
                }, op));
        }
    }

    /**
     * A nonzero result from the cache check leads to a reservation lookup. If the reservation
     * allows checkout pay, the reservation checkout opens; a lookup failure or a refusal falls
     * back to plain checkout of this one order. A zero result goes straight to plain checkout.
     */
    private void checkout(final WorkOrder workOrder) {
        int reservationId = workOrder.getRid();
        if (MemCache.checkPayedWorkOrderWithReservation(reservationId, workOrder) != 0) {
            //查询预约单
            ApiModel.Builder.getInstance(ReservationModel.class).get().queryReservationById(reservationId, new DefaultApiCallback<DataResponse<Reservation>>() {
                @Override
                public void syncSuccess(DataResponse<Reservation> data) {
                    final Reservation reservation = data.getObject();
                    if (reservation.canCheckoutPay()) {
                        mActivity.enter(new ReservationCheckoutFragment(mActivity, new RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object object) {
                                // Drops the paid order from the shared list before going back.
                                workOrders.remove(workOrder);
                                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                            }
                        }, reservation, workOrder));
                    } else {
                        List<WorkOrder> obList = new ArrayList<>();
                        obList.add(workOrder);
                        mActivity.enter(new CheckOutListFragment(mActivity, workOrders, obList, null));
                    }
                }

                @Override
                public void syncFailed(String msg) {
                    List<WorkOrder> obList = new ArrayList<>();
                    obList.add(workOrder);
                    mActivity.enter(new CheckOutListFragment(mActivity, workOrders, obList, null));
                }
            });
        } else {
            List<WorkOrder> obList = new ArrayList<>();
            obList.add(workOrder);
            mActivity.enter(new CheckOutListFragment(mActivity, workOrders, obList, null));
        }
    }

    private void checkoutWithSplit(final WorkOrder workOrder) {
        // Shows only base details (detailId 0). Each is labelled with the total service count of
        // the details whose detailId equals its id: base id 7 with linked counts 1 and 2 gets the
        // addCount 3, formatted by MMCUtil.getFloatStr, appended to its item text.
        mActivity.enter(new CommonListFragment(mActivity, handler) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                for (WorkOrderDetail detail : workOrder.getOrderDetail()) {
                    if (detail.getDetailId() == 0) {
                        float addCount = 0;
                        for (WorkOrderDetail od : workOrder.getOrderDetail()) {
                            if (od.getDetailId() == detail.getId()) {
                                addCount += od.getServiceCount();
                            }
                        }
                        if (addCount > 0) {
                            detail.setReachItem(detail.getItem() + "，加钟" + MMCUtil.getFloatStr(addCount) + "次");
                        }
                        listModel.add(detail);
                    }
                }
            }

            @Override
            public void onDataItemClicked(ListItem item) {
                if (!(item instanceof WorkOrderDetail)) return;
                final WorkOrderDetail detail = (WorkOrderDetail) item;
                List<WorkOrder> obList = new ArrayList<>();
                obList.add(workOrder);

                List<WorkOrder> splitOrders = new ArrayList<>();
                // The split order has id -1 and holds the tapped base detail followed by all
                // details linked to it.
                WorkOrder splitOrder = new WorkOrder();
                List<WorkOrderDetail> splitDetails = new ArrayList<>();

                splitOrder.setId(-1);
                splitDetails.add(detail);

                for (WorkOrderDetail od : workOrder.getOrderDetail()) {
                    if (od.getDetailId() == detail.getId()) {
                        splitDetails.add(od);
                    }
                }
                splitOrder.setOrderDetail(splitDetails);
                splitOrders.add(splitOrder);

                AACheckoutOrder checkoutOrder = new AACheckoutOrder();
                checkoutOrder.setOrder(workOrder);
                checkoutOrder.setDetails(splitDetails);

                // Clearing the list makes this screen fetch fresh orders when it is filled again.
                workOrders = null;
                mActivity.enter(new CheckOutListFragment(mActivity, obList, splitOrders, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object object) {
                    }
                }, checkoutOrder));
            }

            @Override
            public String getPromptText() {
                return "详单界面";
            }
        });
    }

    private void checkoutWithOther(final WorkOrder workOrder) {
        mActivity.enter(new MultipleSelCommonListFragment(mActivity) {

            @Override
            public String getPromptText() {
                return "工单选择界面";
            }

            @Override
            protected List<BeanListItem> getListItems() {
                List<BeanListItem> items = new ArrayList<BeanListItem>();
                for (WorkOrder el : workOrders) {
                    // The tapped order is excluded by equals, so it cannot be picked twice.
                    if (!workOrder.equals(el)) {
                        items.add(el);
                    }
                }
                return items;
            }

            @Override
            protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
                MMCUtil.syncForcePrompt("已添加选中的工单");
                mActivity.back();

                // The tapped order goes first, then only the selections that are WorkOrder
                // instances.
                List<WorkOrder> obList = new ArrayList<>();
                obList.add(workOrder);
                for (BeanListItem o : itemsSelected) {
                    if (o instanceof WorkOrder) {
                        WorkOrder other = (WorkOrder) o;
                        obList.add(other);
                    }
                }

                mActivity.enter(new CheckOutListFragment(mActivity, workOrders, obList, null));
            }
        });
    }

    private void addModifyAddClock(final WorkOrder workOrder, boolean modify, boolean batch) {
        // After an add-clock change the list is fetched again. The add-clock screen is popped only
        // in single mode, because batch mode never enters it.
        CommonListFragment.RefreshRequestHandler refresh = new RefreshRequestHandler() {
            @Override
            public void onRefreshRequest(Object object) {
                syncWorkOrderList();
                if(!batch) {
                    mActivity.back();
                }
                // Runs right away on the current list; the async fetch refreshes again when it
                // returns.
                refreshListView();//刷新
            }
        };
        WorkOrderAddClockFragment addClockFragment = new WorkOrderAddClockFragment(mActivity, modify, workOrder, refresh);
        if(batch){
            // Batch mode skips entering the fragment and goes straight to its count input.
            addClockFragment.inputAddCount();
        }else{
            mActivity.enter(addClockFragment);
        }
    }

    private void deleteWorkOrder(final WorkOrder workOrder) {
        ConfirmDialog.open(mActivity, "确定要删除该工单吗？", new ConfirmDialog.IBack() {
            @Override
            public void doSomething(boolean isOK) {
                if (!isOK) return;
                String employeeName = null;
                // The first detail with a cdate and no fdate supplies the employee name used in
                // the follow-up question.
                for (WorkOrderDetail em : workOrder.getOrderDetail()) {
                    if (em.getCdate() != null && em.getFdate() == null) {
                        employeeName = em.getEmployee().getName();
                        break;
                    }

                }
                if (employeeName != null) {
                    ConfirmDialog.open(mActivity, MessageFormat.format("是否将员工 {0} 放到排钟顺序原来位置", employeeName), new ConfirmDialog.IBack() {
                        @Override
                        public void doSomething(boolean keepNo) {
                            // Answering yes sends keepNo 1 and answering no sends 0; orders
                            // without such a detail always send 0.
                            if (keepNo) {
                                doDeleteWorkOrder(workOrder, 1);
                            } else {
                                doDeleteWorkOrder(workOrder, 0);
                            }
                        }
                    });
                } else {
                    doDeleteWorkOrder(workOrder, 0);
                }
            }
        });
    }

    private void syncWorkOrderList() {
        apiInstance.list(new DefaultApiCallback<QueryResponse<WorkOrder>>() {
            @Override
            public void syncSuccess(QueryResponse<WorkOrder> data) {
                // An empty-list code shows a dialog that leaves the screen, and workOrders stays
                // null.
                if (MMCUtil.isListEmptyCode(data)) {
                    data.setResult("没有任何工单");
                    ConfirmDialog.open(mActivity, data.getResult(), "", new ConfirmDialog.IBack() {
                        @Override
                        public void doSomething(boolean t) {
                            mActivity.back();
                        }
                    });
                    return;
                }
                workOrders = data.getItems();
                refreshListView();
            }
        });
    }

    private void doDeleteWorkOrder(final WorkOrder workOrder, int keepNo) {
        apiInstance.delete(workOrder.getId(), keepNo, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse data) {
                // A non-OK code shows the server's message and leaves the local list untouched.
                if (data.getCode() != IResponseCode.RC_OK) {
                    MMCUtil.syncForcePrompt(data.getResult());
                    return;
                }
                MMCUtil.syncForcePrompt("删除成功");
                // Removes the order locally, and leaves the screen once no orders remain.
                workOrders.remove(workOrder);
                if (workOrders.size() == 0) {
                    mActivity.back();
                } else {
                    refreshListView();
                }
                // Tells the home screen that employee and order data changed after a successful
                // delete.
                HomeActivity.notifyEmployeeChange();
                HomeActivity.notifyOrderChange();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "工单界面";
    }
}
