/*
 * Shows the logged-in employee's unfinished work-order service lines and lets them start or end a
 * service, add extra time, or add or edit services. syncWorkOrder posts a query for all orders and
 * keeps only this employee's open top-level lines. It folds each line's ADD entries into that
 * line's extra duration and count, then redraws the list. fillListView then arms a one-minute poll
 * through queryFunc, which calls syncWorkOrder again. Item clicks open a small menu whose choice
 * goes to doOrder, addClock, addService or updateService, and each of these ends in a server post
 * followed by a fresh sync. When the store enables QR assignment, doOrder instead goes through a
 * camera permission check, the scanner activity and handleQrcode, with orderId and detail held in
 * fields between those steps.
 */
package com.dm.mmc;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.Option;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.HomeActivity;
import com.google.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 服务员挂牌列表
 */
public class EmployeeOrderManagerListFragment extends CommonListFragment implements DMFragmentActivity.OnCheckPermissionCallback {

    /**
     * Poll interval in milliseconds: 1000 * 60 = 60000, one minute, passed to postDelayed.
     */
    private static final int QUERY_TIME = 1000 * 60 ;// 1分钟

    /**
     * Menu codes carried by the action menu's entries and switched on in onDataItemClicked, so the
     * four values must stay distinct.
     */
    private static final int DO_ORDER = 0;
    private static final int CLOCK_ADD = 1;
    private static final int ADD_SERVICE = 2;
    private static final int UPDATE_SERVICE = 3;

    /**
     * Rows built by the last sync; null until the first sync, then cleared and refilled in place
     * by every later sync.
     */
    private List<OrderDetailItem> orderList = null;
    /**
     * Static, so it is shared by every instance. It is set true when the screen is left for lack
     * of orders, and queryFunc checks it to stop polling; each constructor and
     * doSomethingWithItemList reset it.
     */
    public static boolean isBack = false;
    /**
     * True only until the first fillListView, which is the call that starts the initial sync.
     */
    private boolean isInit;
    /**
     * Set by a sync when any of this employee's listed lines has a start time; it only selects a
     * stronger confirm message before another line is started.
     */
    private boolean isDoSth = false;

    /**
     * Scanned text must begin with this prefix; the remainder is parsed as a JSON object whose
     * store, server and room fields are compared in handleQrcode.
     */
    private static final String QRCODE_HEAD = "mmclient://";
    private static final String QRCODE_FIELD_STORE = "store";
    private static final String QRCODE_FIELD_SERVER = "server";
    private static final String QRCODE_FIELD_ROOM = "room";
    /**
     * Fixed at construction; when false, item clicks do nothing at all.
     */
    private final boolean hasDoneOrderPermission;
    /**
     * orderId and detail carry the line chosen in doOrder across the permission check and scanner
     * round trip to onActivityResult and handleQrcode.
     */
    private int orderId;
    private WorkOrderDetail detail;

    private final Handler handlerQuery = new Handler();
    // 定时重新查询工单，返回后不再查询
    // Nor while another screen is shown: showing this one again re-arms the poll.
    private final Runnable queryFunc = () -> {
        if (isBack || mActivity.getCurrentLevelListener() != this) {
            return;
        }
        // A failing sync is logged and swallowed. No new poll is posted here; only fillListView
        // and doSomethingWithItemList arm the next one.
        try {
            syncWorkOrder();
        } catch (Exception e) {
            Log.d("DM_DEBUG", e.toString(), e);
        }
    };

    /**
     * Derives the permission from the cached role. Employees need the store option that grants
     * them work-order control, boss, manager and cashier always have it, and any other role has
     * none.
     */
    public EmployeeOrderManagerListFragment(CommonListActivity activity) {
        super(activity);
        switch (MemCache.getRole()) {
            case EMPLOYEE:
                hasDoneOrderPermission = PreferenceCache.getBooleanStoreOption(Option.WORK_ORDER_EMPLOYEE_GRANT);
                break;
            case BOSS:
            case MANAGER:
            case CASHIER:
                hasDoneOrderPermission = true;
                break;
            default:
                hasDoneOrderPermission = false;
                break;
        }
        // Resets the shared static flag so a new screen polls even if an earlier instance had
        // stopped.
        isBack = false;
        isInit = true;
    }

    /**
     * Lets the caller set the permission directly instead of deriving it from the role.
     */
    public EmployeeOrderManagerListFragment(CommonListActivity activity, boolean hasDoneOrderPermission) {
        super(activity);
        this.hasDoneOrderPermission = hasDoneOrderPermission;
        isBack = false;
        isInit = true;
    }

    /**
     * On the first fill with no data, this only starts a sync and adds no rows, so the list stays
     * empty until the sync's onSuccess refreshes it. Later fills cancel any pending poll, copy the
     * cached rows, and schedule exactly one new poll, so repeated refreshes never stack timers. An
     * empty row list schedules no poll.
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        if (isInit && orderList == null) {
            syncWorkOrder();
        } else {
            handlerQuery.removeCallbacks(queryFunc);
            if (orderList != null && orderList.size() > 0) {
                listModel.addAll(orderList);
                handlerQuery.postDelayed(queryFunc, QUERY_TIME);
            }

        }
        // syncWorkOrder creates orderList synchronously, so after this point every later fill
        // takes the else branch.
        isInit = false;
    }

    @Override
    public void onDataItemClicked(final ListItem listItem) {
        if (!hasDoneOrderPermission) return;
        if (listItem instanceof OrderDetailItem) {
            final OrderDetailItem orderDetail = (OrderDetailItem) listItem;
            final WorkOrderDetail detail = orderDetail.getDetail();
            // A start time means the line is in progress, so DO_ORDER ends it rather than starting
            // it, and the menu label changes to match.
            final boolean isDoing = detail.getCdate() != null;
            mActivity.enter(new CommonListFragment(mActivity, object -> {
                // The menu is closed before acting, so any screen the chosen action opens is
                // entered from this list.
                mActivity.back();
                if (object instanceof Integer) {
                    switch ((int) object) {
                        case ADD_SERVICE:
                            addService(orderDetail);
                            break;
                        case CLOCK_ADD:
                            addClock(orderDetail);
                            break;
                        case DO_ORDER:
                            doOrder(isDoing, orderDetail.getWorkOrder().getId(), detail);
                            break;
                        case UPDATE_SERVICE:
                            updateService(orderDetail);
                            break;
                    }
                }
            }) {
                @Override
                public void fillListView(List<ListItem> listModel) {
                    listModel.add(new MmcListItem(DO_ORDER, isDoing ? "下钟" : "上钟"));
                    listModel.add(new MmcListItem(CLOCK_ADD, "加钟"));
                    listModel.add(new MmcListItem(ADD_SERVICE, "添加服务"));
                    listModel.add(new MmcListItem(UPDATE_SERVICE, "修改服务"));
                }

                @Override
                public void onCmdItemClicked(CmdListItem item) {
                    // Hands the entry's cmdStrId to the handler; the switch above acts only when
                    // it arrives as an Integer.
                    handler.onRefreshRequest(item.cmdStrId);
                }


                @Override
                public String getPromptText() {
                    return "";
                }
            });
        }
    }


    /**
     * Runs when this list is shown again. It replaces any pending poll with a fresh one-minute
     * poll and clears isBack so queryFunc will run.
     */
    @Override
    public void doSomethingWithItemList() {
        super.doSomethingWithItemList();
        handlerQuery.removeCallbacks(queryFunc);
        handlerQuery.postDelayed(queryFunc, QUERY_TIME);
        isBack = false;
    }


    @Override
    public String getPromptText() {
        return "我的上下钟管理";
    }


    /**
     * Only a result code of 161 for request 3856 is handled. The scanned text comes from the
     * qr_scan_result extra and is checked against the line saved by doOrder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3856 && resultCode == 161) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            Log.d("DM_DEBUG", scanResult);
            handleQrcode(detail, orderId, scanResult);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the add-service screen. The returned line copies employee, bed and room from the
     * clicked line, is appended to the row's whole order, and the full order is posted.
     */
    private void addService(final OrderDetailItem detail) {
        mActivity.enter(new EmployeeAddWorkOrderDetailFragment(mActivity, object -> {
            if (object instanceof WorkOrderDetail) {
                WorkOrderDetail newDetail = (WorkOrderDetail) object;
                newDetail.setEmployee(detail.getDetail().getEmployee());
                newDetail.setBed(detail.getDetail().getBed());
                newDetail.setRoom(detail.getDetail().getRoom());
                // The new line joins the order object held by the row, so updateOrder sends it
                // together with all existing lines.
                detail.order.getOrderDetail().add(newDetail);
                updateOrder(detail);
                mActivity.back();
            }
        }));
    }

    private void addClock(final OrderDetailItem detail) {
        // Lines without a service are ignored because the added duration is taken from that
        // service's cached duration.
        if (detail.detail.getService() == null) return;
        inputAddCountValue(result -> {
            if (Fusion.isEmpty(result)) return;
            // Example: a 60-minute service with input 1.5 gives setDuration((int) (60 * 1.5)) = 90
            // minutes; the int cast drops any fraction of a minute.
            float count = Float.parseFloat(result);
            WorkOrderDetail newDetail = new WorkOrderDetail();
            newDetail.setServiceCount(count);
            newDetail.setDuration((int) (PreferenceCache.getServiceById(detail.detail.getService().getId()).getDuration() * count));
            // The ADD type plus a detailId pointing at the original line is how syncWorkOrder
            // later folds this entry into that line's extra count and duration instead of listing
            // it as its own row.
            newDetail.setAssignType(AssignType.ADD);
            newDetail.setEmployee(detail.detail.getEmployee());
            newDetail.setService(detail.detail.getService());
            newDetail.setBed(detail.detail.getBed());
            newDetail.setRoom(detail.detail.getRoom());
            newDetail.setDetailId(detail.detail.getId());
            detail.order.getOrderDetail().add(newDetail);
            updateOrder(detail);
        });
    }

    /**
     * Opens the same editor preloaded with the line, then replaces the order entry whose id
     * matches the edited one; if none matches, the order is posted unchanged.
     */
    private void updateService(final OrderDetailItem detail) {
        mActivity.enter(new EmployeeAddWorkOrderDetailFragment(mActivity, object -> {
            if (object instanceof WorkOrderDetail) {
                WorkOrderDetail editedDetail = (WorkOrderDetail) object;
                int size = detail.order.getOrderDetail().size();
                for (int i = 0; i < size; ++i) {
                    if (detail.order.getOrderDetail().get(i).getId() == editedDetail.getId()) {
                        detail.order.getOrderDetail().set(i, editedDetail);
                        break;
                    }
                }
                updateOrder(detail);
                mActivity.back();
            }
        }, detail.detail));
    }

    /**
     * Posts the whole order as JSON in a header, with circular-reference detection off so objects
     * referenced more than once are written out in full rather than as references.
     */
    private void updateOrder(final OrderDetailItem detail) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, null);
        dialog.setHeader("id", String.valueOf(detail.order.getId()));
        dialog.setHeader("workorder", JSON.toJSONString(detail.order, SerializerFeature.DisableCircularReferenceDetect));
        // The knPhone header is sent only when the cached mini-program flag equals 1.
        if (MemCache.getMiniProgram() == 1) {
            dialog.setHeader("knPhone", "1");
        }
        dialog.request(MMCUtil.getUrl("api/order/update.do"), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<WorkOrder> response = null;

            @Override
            public boolean onSuccess() {
                // A successful update resyncs this list and tells the home screen that orders
                // changed.
                EmployeeOrderManagerListFragment.this.syncWorkOrder();
                HomeActivity.notifyOrderChange();
                return true;
            }

            @Override
            public boolean onFail() {
                // The server's result text is shown only when a parsed response carries one.
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } else {
                    return false;
                }
            }

            // Returns the parsed response code, or HANDLE_EXCEPTION when parsing throws or yields
            // null; the parsed object is kept for onFail.
            @Override
            public int handleResponse(String result) {
                try {
                    com.elvator.support.Log.d("update worktoken response:" + result);
                    response = JSON.parseObject(result, new TypeReference<DataResponse<WorkOrder>>() {
                    });
                    if (response != null) return response.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * Numeric input with decimals allowed, so counts such as 0.5 reach addClock's
     * Float.parseFloat.
     */
    private void inputAddCountValue(SimpleInputDialog.InputResultCallBack callBack) {
        new SimpleInputDialog
                .Builder(mActivity)
                .validator(MmcInputDialog.DefaultValidator)
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .actionEnter(true)
                .title("请输入加钟次数")
                .resultCallBack(callBack)
                .build()
                .show();
    }

    private void openCamera() {
        Intent intent = new Intent(mActivity, CaptureActivity.class);
        intent.putExtra("scan_type", "scan_qrcode");
        // Request code 3856 is the one onActivityResult and the permission callbacks check for.
        mActivity.startActivityForResult(intent, 3856);
    }

    /**
     * One list row: a service line, its parent order, the order's description, and the summed
     * extra minutes and count text from the line's ADD entries.
     */
    static class OrderDetailItem extends ListItem {
        private final WorkOrder order;
        private final WorkOrderDetail detail;
        private final String createInfo;
        private final String addClockInfo;
        /**
         * Extra minutes from ADD entries, added to the line's own duration in every displayed
         * time.
         */
        private final int addDuration;

        OrderDetailItem(WorkOrder order, WorkOrderDetail detail, String createInfo, int addDuration, String addClockInfo) {
            this.order = order;
            this.detail = detail;
            this.createInfo = createInfo;
            this.addClockInfo = addClockInfo;
            this.addDuration = addDuration;
        }


        WorkOrderDetail getDetail() {
            return detail;
        }

        WorkOrder getWorkOrder() {
            return order;
        }

        /**
         * Builds the row sentence: room, service, assignment type, any add-clock text, total time,
         * order description and start time.
         */
        @Override
        protected String getItem() {
            StringBuilder item = new StringBuilder();
            if (detail.getRoom() != null) {
                String room = detail.getRoom().getItem();
                // The room suffix is appended only when the room name does not already end with
                // it.
                item.append(room.endsWith("房") ? room : room + "房");
                item.append("，");
            }

            // The service is never null here because syncWorkOrder skips lines without one before
            // building rows.
            item.append(detail.getService().getItem());
            item.append("，");

            item.append(detail.getAssignType().getDescription());
            item.append("，");

            if (!Fusion.isEmpty(addClockInfo)) {
                item.append(addClockInfo);
                item.append("，");
            }


            // Total minutes split into hours and minutes, each part omitted when zero: 90 + 30 =
            // 120 gives 2小时 only, and 95 gives 1小时35分钟.
            item.append((detail.getDuration() + addDuration) / 60 > 0 ? (detail.getDuration() + addDuration) / 60 + "小时" : "")
                    .append((detail.getDuration() + addDuration) % 60 > 0 ? (detail.getDuration() + addDuration) % 60 + "分钟" : "");
            item.append("， ");

            item.append(createInfo);

            // A start time of epoch zero is treated the same as no start time.
            if (detail.getCdate() != null && detail.getCdate().getTime() != 0) {
                item.append("， ");
                // Removes the 今天 prefix from the formatted start time.
                item.append(MMCUtil.formatResTime(detail.getCdate()).replace("今天 ", ""));
                item.append("开始上钟");
            }

            item.append("。");
            return item.toString();
        }

        @Override
        protected String getDescription() {
            // Three states: finished when fdate is set, waiting when there is no cdate, otherwise
            // in progress with elapsed minutes compared against the total allowed time.
            if (detail.getFdate() != null)
                return "已于" + MMCUtil.formatResTime(detail.getFdate()) + "完成服务";
            else if (detail.getCdate() == null)
                return "等待安排上钟";
            else {
                // Elapsed whole minutes since the start. Example: started 100 minutes ago with 60
                // + 30 allowed gives 已服务100分钟，已超时10分钟; at 80 minutes it gives 剩余10分钟.
                long cost = (System.currentTimeMillis() - detail.getCdate().getTime()) / 1000 / 60;
                StringBuilder page = new StringBuilder();
                page.append("已服务").append(cost).append("分钟，");
                if (cost > detail.getDuration() + addDuration) {
                    page.append("已超时").append(cost - (detail.getDuration() + addDuration)).append("分钟。");
                } else {
                    page.append("剩余").append(detail.getDuration() + addDuration - cost).append("分钟。");
                }
                return page.toString();
            }
        }

        @Override
        protected String getSpeakString() {
            // Speech text is the row text directly followed by the description.
            return getItem() + getDescription();
        }
    }

    @Override
    public void checkSuccess(int requestcode) {
        // A granted camera permission for request 3856 opens the scanner. The callback is
        // unregistered whether or not the code matches, so each check fires it once.
        if (requestcode == 3856) {
            openCamera();
        }
        if (mActivity instanceof DMFragmentActivity) {
            ((DMFragmentActivity) mActivity).delPermissionCallback(EmployeeOrderManagerListFragment.this);
        }
    }

    @Override
    public void checkFailed(int requestcode) {
        // A denial only shows a notice; the saved orderId and detail remain until the next
        // doOrder.
        if (requestcode == 3856) {
            new SimpleInputDialog.Builder(mActivity)
                    .title("没有使用摄像机功能权限，无法使用该功能打卡上下钟！")
                    .build()
                    .show();
        }

        if (mActivity instanceof DMFragmentActivity) {
            ((DMFragmentActivity) mActivity).delPermissionCallback(EmployeeOrderManagerListFragment.this);
        }
    }

    /**
     * Rejects a missing line and leaves the screen, then chooses between QR scanning and a confirm
     * dialog according to the store option.
     */
    private void doOrder(final boolean isDoing, final int id, final WorkOrderDetail detail) {
        if (detail == null) {
            MMCUtil.syncPrompt("工单信息失效！请重新操作！");
            mActivity.back();
            return;
        }
        boolean enableQrcodeAssign = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.EMPLOYEE_QRCODE_ASSIGN));
        Log.d("DM_DEBUG", "enable qrcode assign " + enableQrcodeAssign);
        if (enableQrcodeAssign) {
            this.orderId = id;
            // Held for handleQrcode, which runs only after the scanner returns.
            this.detail = MMCUtil.copyObject(detail, WorkOrderDetail.class);
            if (mActivity instanceof DMFragmentActivity) {
                // Above Lollipop MR1 the camera permission is checked at run time and checkSuccess
                // opens the scanner; older versions open it directly. If the activity is not a
                // DMFragmentActivity, nothing is opened.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    ((DMFragmentActivity) mActivity).addPermissionCallback(this);
                    ((DMFragmentActivity) mActivity).checkPermission(3856, Manifest.permission.CAMERA);
                } else {
                    openCamera();
                }
            }
            return;
        }

        String msg;
        if (isDoing) {
            msg = "是否现在就下钟？";
        } else {
            // Warns when another of this employee's lines is already in progress and this one is
            // about to be started.
            if (isDoSth) {
                msg = "当前您正处于上钟状态，如果对此工单上钟会将当前上钟的工单下钟，是否任然上钟？";
            } else {
                msg = "是否现在就上钟？";
            }
        }
        ConfirmDialog.open(mActivity, msg, result -> {
            if (result)
                doAssignOrder(isDoing, id, detail);

        });
    }

    private void doAssignOrder(final boolean isDoing, int id, WorkOrderDetail detail) {
        MmcAsyncPostDialog assignOrder = new MmcAsyncPostDialog(mActivity, null, null);
        String url;
        // Ending posts to off.do with the order and line ids. Starting posts to assign.do and also
        // sends the line's employee id and append=1.
        if (isDoing) {
            url = MMCUtil.getUrl("api/order/off.do");
            assignOrder.setHeader("id", String.valueOf(id));
            assignOrder.setHeader("detailid", String.valueOf(detail.getId()));
        } else {
            url = MMCUtil.getUrl("api/order/assign.do");
            assignOrder.setHeader("id", String.valueOf(id));
            assignOrder.setHeader("detailid", String.valueOf(detail.getId()));
            assignOrder.setHeader("employeeid", String.valueOf(detail.getEmployee().getId()));
            assignOrder.setHeader("append", "1");
        }
        assignOrder.request(url, new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                // On success the list resyncs so the row shows its new started or finished state.
                MMCUtil.syncPrompt("您已成功" + (isDoing ? "打卡下钟" : "打卡上钟"));
                syncWorkOrder();
                HomeActivity.notifyOrderChange();
                return true;
            }
        });

    }

    private void syncWorkOrder() {
        // Rows are cleared before the request, so a fill during the request shows none.
        if (orderList != null)
            orderList.clear();
        else orderList = new ArrayList<>();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
        dialog.setHeader("page", "-1");
        dialog.request(MMCUtil.getUrl("api/order/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<WorkOrder> response = null;
            List<WorkOrder> orders = null;

            @Override
            public boolean onSuccess() {
                HomeActivity.notifyEmployeeChange();
                orders = response.getItems();
                // When the response has no item list, this returns false without building rows.
                if (orders == null) return false;

                // isDoSth is recomputed from scratch on every sync.
                EmployeeOrderManagerListFragment.this.isDoSth = false;
                for (WorkOrder order : orders) {
                    String createInfo = order.getDescription();
                    for (WorkOrderDetail detail : order.getOrderDetail()) {
                        // Keeps only lines that have a service, are not goods (goodId > 0), are
                        // unfinished, belong to the logged-in employee, and are not themselves
                        // add-clock entries (detailId > 0).
                        if (detail.getService() == null || detail.getGoodId() > 0 || detail.getFdate() != null)
                            continue;
                        if (detail.getEmployee() == null || detail.getEmployee().getId() != MemCache.getEmployeeId())
                            continue;
                        if (detail.getDetailId() > 0) continue;
                        if (detail.getCdate() != null) EmployeeOrderManagerListFragment.this.isDoSth = true;
                        float total = 0;

                        float addDuration = 0;
                        // Sums every ADD entry pointing at this line. Example: entries of 1 and
                        // 0.5 with 60 and 30 minutes give total 1.5 and addDuration 90, and total
                        // is formatted into the 加钟…次 text.
                        for (WorkOrderDetail addItem : order.getOrderDetail()) {
                            if (addItem.getAssignType() == AssignType.ADD) {
                                if (addItem.getDetailId() == detail.getId()) {
                                    total += addItem.getServiceCount();
                                    addDuration += addItem.getDuration();
                                }
                            }
                        }

                        String addClockInfo = total > 0 ? String.format(Locale.CHINA, "加钟%s次", MMCUtil.getFloatToStr(total)) : "";
                        OrderDetailItem orderDetail = new OrderDetailItem(order,
                                detail,
                                createInfo,
                                (int) addDuration,
                                addClockInfo);
                        orderList.add(orderDetail);
                    }
                }

                // 列表为空或已显示工单时才刷新
                boolean needRefresh = true;
                // A non-empty list holding no OrderDetailItem is left as it is and is not redrawn.
                if (!Fusion.isEmpty(getListModel())) {
                    needRefresh = false;
                    for (ListItem item : getListModel()) {
                        if (item instanceof OrderDetailItem) {
                            needRefresh = true;
                            break;
                        }
                    }
                }

                Log.d("DM_DEBUG", "needRefresh: " + needRefresh);

                // With nothing to show, the screen is left and polling stops; isBack keeps any
                // later poll from running.
                if (needRefresh && orderList.size() == 0) {
                    MMCUtil.syncForcePrompt("没有找到需要完成的工单");
                    mActivity.back();
                    handlerQuery.removeCallbacks(queryFunc);
                    isBack = true;
                    return true;
                }

                if (needRefresh) refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // Any failed query is treated like an empty result and leaves the screen in the
                // same way.
                MMCUtil.syncForcePrompt("没有找到需要完成的工单");
                mActivity.back();
                handlerQuery.removeCallbacks(queryFunc);
                isBack = true;
                return true;
            }

            @Override
            public int handleResponse(String result) {
                try {
                    Log.d("DM_DEBUG", result);
                    response = JSON.parseObject(result, new TypeReference<QueryResponse<WorkOrder>>() {
                    });
                    if (response != null) return response.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * Requires the prefix, parses the rest as JSON, and starts or ends the line only when room,
     * server and store all match.
     */
    private void handleQrcode(WorkOrderDetail detail, final int orderId, String qrcodeContent) {
        if (detail == null) {
            MMCUtil.syncPrompt("工单信息失效！请重新扫码！");
            return;
        }
        if (!qrcodeContent.startsWith(QRCODE_HEAD)) {
            MMCUtil.syncPrompt("二维码错误！无法打卡");
            return;
        }
        qrcodeContent = qrcodeContent.substring(QRCODE_HEAD.length());
        JSONObject jsonObject = JSON.parseObject(qrcodeContent);
        // getIntValue reads a missing field as 0.
        int roomId = jsonObject.getIntValue(QRCODE_FIELD_ROOM);
        int storeId = jsonObject.getIntValue(QRCODE_FIELD_STORE);
        int serverId = jsonObject.getIntValue(QRCODE_FIELD_SERVER);
        Log.d("DM_DEBUG", qrcodeContent + ", roomId: " + roomId + ", serverId: " + serverId + ", storeId: " + storeId);
        // -1 means no room was found for the line; a room or bed lookup replaces it.
        int detailRoomId = -1;
        if (detail.getRoom() != null) detailRoomId = detail.getRoom().getId();
        else if (detail.getBed() != null) {
            int bedId = detail.getBed().getId();
            if (!Fusion.isEmpty(PreferenceCache.getRoomList())) {
                for (Room room : PreferenceCache.getRoomList()) {
                    if (Fusion.isEmpty(room.getBedList())) continue;
                    for (Bed bed : room.getBedList()) {
                        if (bed.getId() == bedId) {
                            detailRoomId = room.getId();
                            break;
                        }
                    }
                    if (detailRoomId != -1) break;
                }
            }
        }
        boolean doAssign = roomId == detailRoomId
                && serverId == MemCache.getServerId()
                && storeId == AsyncMemCacheUtils.getCurrentStore().getId();
        // The line's start time decides whether the scan ends or starts it, as isDoing does in
        // doOrder.
        if (doAssign)
            doAssignOrder(detail.getCdate() != null, orderId, detail);
        else
            MMCUtil.syncPrompt("二维码房间信息和工单不匹配！无法打卡");

    }
}
