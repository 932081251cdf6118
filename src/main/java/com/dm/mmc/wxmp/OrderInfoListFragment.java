package com.dm.mmc.wxmp;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Coupon;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpOrderDetail;
import com.dm.mms.entity.MpUserAddress;
import com.dm.mms.enumerate.OrderStatus;
import com.dm.mms.enumerate.Role;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderInfoListFragment extends CommonListFragment {
    private static final int LD_TEL = 0;
    private static final int LD_TIME = 1;
    private static final int LD_SERVICE = 2;
    private static final int LD_COUPON = 3;
    private static final int LD_REMARK = 4;
    private static final int LD_STORE_REMARK = 5;
    private static final int LD_USE_TIME = 6;

    private MpOrder order;
    private List<MpOrderDetail> detailList;

    private int storeId;

    private boolean showItem;

    private boolean isFirstSync = true;

    public OrderInfoListFragment(CommonListActivity parent, MpOrder order) {
        super(parent);
        this.order = order;
        this.showItem = true;
        this.storeId = -1;
    }

    public OrderInfoListFragment(CommonListActivity parent, MpOrder order, RefreshRequestHandler handler, int storeId) {
        super(parent, handler);
        this.order = order;
        this.showItem = true;
        this.storeId = storeId;
    }

    public OrderInfoListFragment(CommonListActivity parent, MpOrder order, Boolean simple) {
        super(parent);
        this.order = order;
        this.showItem = simple;
        this.storeId = -1;
    }

    @Override
    public void fillListView(List<ListItem> listItemList) {
        OrderStatus status = order.getStatus();
        if (showItem) {
            if (status == OrderStatus.Paid || status == OrderStatus.Refund) {
                String action = status == OrderStatus.Paid ? "接单" : "退款";
                listItemList.add(new CmdListItem(R.string.wxmp_order_access,
                        mActivity.getString(R.string.wxmp_order_access) + action));
                listItemList.add(
                        new CmdListItem(R.string.wxmp_order_refuse, mActivity.getString(R.string.wxmp_order_refuse)
                                + action));
            }

            if (status == OrderStatus.Confirmed && MemCache.getRole() == Role.BOSS) {
                listItemList.add(new CmdListItem(R.string.wxmp_order_refund, mActivity
                        .getString(R.string.wxmp_order_refund)));
            }

            if (order.isCommented()) {
                listItemList.add(new CmdListItem(R.string.wxmp_order_reply, mActivity
                        .getString(R.string.wxmp_order_reply)));
            }
        }

        listItemList.add(new CmdListItem(R.string.wxmp_order_log, mActivity.getString(R.string.wxmp_order_log)));

        StringBuilder sb = new StringBuilder();
        boolean extra = false;
        MpUserAddress address = order.getAddress();
        if (address != null) {
            if (!Fusion.isEmpty(address.getMobile())) {
                sb.append(address.getMobile());
                extra = true;
            }

            if (!Fusion.isEmpty(address.getName())) {
                sb.append("，");
                sb.append(address.getName());
                sb.append("男".equals(address.getGender()) ? "先生" : "女士");
            }

            listItemList.add(new SimpleSpeakItem(LD_TEL, "号码", sb.toString(), extra));

        }

        Date now = Calendar.getInstance().getTime();
        String pattern = "MM月dd日 HH:mm:ss";
        if (now.getYear() != order.getVdate().getYear()) {
            pattern = "yyyy年MM月dd日 HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        listItemList.add(new CmdListItem(LD_TIME, "预订时间", sdf.format(order.getVdate())));
        sb.setLength(0);
        if (order.getPack() != null) {
            sb.append(order.getPack().getName());
        }
        listItemList.add(new CmdListItem(LD_SERVICE, "内容", sb.toString()));

        sb.setLength(0);
        sb.append(order.getCount());
        sb.append("人，");
        sb.append("共");
        sb.append(MMCUtil.getFloatStr(order.getPrice()));
        sb.append("元");
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            sb.append("，优惠券:");
            sb.append(coupon.getName());
            sb.append("，");

            if (coupon.getSatisfy() <= 0) {
                sb.append("直降");
                sb.append(coupon.getMoney());
                sb.append("元");
            }
            else {
                sb.append(String.format(Locale.CHINA, "满%.2f元减%.2f元", coupon.getSatisfy(), coupon.getMoney()));
            }
        }

        listItemList.add(new CmdListItem(LD_COUPON, "支付", sb.toString()));
        if (!Fusion.isEmpty(order.getRemark())) {
            listItemList.add(new CmdListItem(LD_REMARK, "用户备注", order.getRemark()));
        }
        else {
            listItemList.add(new CmdListItem(LD_REMARK, "用户备注", "无"));
        }

        sb.setLength(0);
        if (!Fusion.isEmpty(order.getStoreRemark())) {
            sb.append(order.getStoreRemark());
        }
        else {
            sb.append("无");
        }
        listItemList.add(new CmdListItem(LD_STORE_REMARK, "商家备注", sb.toString()));

        sb.setLength(0);
        if (status == OrderStatus.Used || status == OrderStatus.Done) {
            pattern = "MM月dd日 HH:mm:ss";
            if (now.getYear() != order.getUdate().getYear()) {
                pattern = "yyyy年MM月dd日 HH:mm:ss";
            }
            sdf = new SimpleDateFormat(pattern);
            listItemList.add(new CmdListItem(LD_USE_TIME, "验券时间", sdf.format(order.getUdate())));
            listItemList.add(new CmdListItem(R.string.wxmp_order_detail, "查看服务信息"));
        }
    }

    private static boolean needBack;

    private class SimpleSpeakItem extends CmdListItem {

        boolean speak;

        SimpleSpeakItem(int cmdStrId, String item, String description, Boolean speak) {
            super(cmdStrId, item, description);
            this.speak = speak;
        }

        @Override
        protected String getSpeakString() {
            return getItem() + "：" + getDescription() + (speak ? "，点击可拨打电话" : "");
        }
    }

    @Override
    public void onDataItemClicked(final ListItem listItem) {
        if (listItem instanceof MpOrderDetail) {
            mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(final Object selected) {
                    ConfirmDialog.open(mActivity, "修改员工仅影响订单评价中的员工，不会影响查询与统计中的员工提成等信息。确认要修改吗？",
                            new FullScreenDialog.onResultListener() {
                                @Override
                                public void onResult(boolean ret) {
                                    if (ret) {
                                        MmcAsyncPostDialog dialog =
                                                new MmcAsyncPostDialog(mActivity, null, "");
                                        if (storeId != -1) {
                                            dialog.setHeader("storeid", String.valueOf(storeId));
                                        }
                                        dialog.setHeader("id", String.valueOf(((MpOrderDetail) listItem).getId()));
                                        dialog.setHeader("employeeid",
                                                String.valueOf(selected == null ? 0 : ((Employee) selected).getId()));
                                        dialog.request(MMCUtil.getUrl("api/mp/replydetail.do"),
                                                new AsyncPostDialog.IAsyncPostTask() {
                                                    ApiResponse response;

                                                    @Override
                                                    public int handleResponse(String body) throws Exception {
                                                        try {
                                                            Log.d("----------submit queue response:" + body);
                                                            response = JSON.parseObject(body,
                                                                    new TypeReference<ApiResponse>() {});

                                                            if (response != null) {
                                                                return response.getCode();
                                                            }
                                                        }
                                                        catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        return AsyncPostDialog.HANDLE_EXCEPTION;
                                                    }

                                                    @Override
                                                    public boolean onSuccess() {
                                                        if (response != null && response.getCode() == IResponseCode.RC_OK) {
                                                            MMCUtil.syncPrompt("操作成功");

                                                            mActivity.back();
                                                            if (selected != null) {
                                                                ((MpOrderDetail) listItem)
                                                                        .setEmployeeId(((Employee) selected).getId());
                                                                ((MpOrderDetail) listItem)
                                                                        .setEmployeeName(((Employee) selected).getName());
                                                            }
                                                            else {
                                                                ((MpOrderDetail) listItem).setEmployeeName("");
                                                                ((MpOrderDetail) listItem).setEmployeeId(0L);
                                                            }
                                                            refreshModel();
                                                        }
                                                        else {
                                                            MMCUtil.syncPrompt(response != null ? response.getResult()
                                                                    : "操作失败!");
                                                            return true;
                                                        }

                                                        return true;
                                                    }

                                                    @Override
                                                    public boolean onFail() {
                                                        return false;
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }) {
                @Override
                public void fillListView(List<ListItem> listItemList) {
                    listItemList.add(new CmdListItem(0, "不选择"));
                    listItemList.addAll(PreferenceCache.getEmployeeList());
                }

                @Override
                public void onDataItemClicked(ListItem listItem) {
                    if (listItem instanceof Employee) {
                        handler.onRefreshRequest(listItem);
                    }
                }

                @Override
                public void onCmdItemClicked(CmdListItem cmdListItem) {
                    if (cmdListItem.cmdStrId == 0) {
                        handler.onRefreshRequest(null);
                    }
                }

                @Override
                public String getPromptText() {
                    return "员工选择界面";
                }
            });
        }
    }

    private void callPhone(final String phone) {
        ConfirmDialog.open(mActivity, "确认要拨打电话给客户吗？", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean ret) {
                if (ret) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + phone);
                    intent.setData(data);
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    private AsyncPostDialog.IAsyncPostTask simpleOrderRequestHandle = new AsyncPostDialog.IAsyncPostTask() {

        DataResponse<MpOrder> response;

        @Override
        public int handleResponse(String body) throws Exception {
            try {
                Log.d("----------submit queue response:" + body);
                response = JSON.parseObject(body, new TypeReference<DataResponse<MpOrder>>() {});

                if (response != null) {
                    return response.getCode();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return AsyncPostDialog.HANDLE_EXCEPTION;
        }

        @Override
        public boolean onSuccess() {
            if (response != null) {
                if (response.getCode() != IResponseCode.RC_OK) {
                    MMCUtil.syncPrompt(response.getResult());
                }
                else if (response.getObject() != null) {
                    MMCUtil.syncForcePrompt("操作成功！");
                    if (needBack && handler != null) {
                        handler.onRefreshRequest(null);
                    }
                    else {
                        order = response.getObject();
                        refreshListView();
                    }
                }
                return true;
            }

            return false;
        }

        @Override
        public boolean onFail() {
            return false;
        }
    };

    @Override
    public void onCmdItemClicked(final CmdListItem cmdListItem) {
        needBack = false;
        switch (cmdListItem.cmdStrId) {
            case R.string.wxmp_order_access: {
                needBack = true;
                String url;
                String prompt;
                if (order.getStatus() == OrderStatus.Paid) {
                    url = MMCUtil.getUrl("api/mp/confirm.do");
                    prompt = "确认要接单吗？";
                }
                else if (order.getStatus() == OrderStatus.Refund) {
                    url = MMCUtil.getUrl("api/mp/refund.do");
                    prompt = "确认退款吗？";
                }
                else {
                    break;
                }

                ConfirmDialog.open(this, prompt, new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean ret) {
                        if (ret) {
                            MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
                            if (storeId != -1) {
                                dialog.setHeader("storeid", String.valueOf(storeId));
                            }
                            dialog.setHeader("id", String.valueOf(order.getId()));
                            dialog.request(url, simpleOrderRequestHandle);
                        }
                    }
                });
            }
            break;

            case R.string.wxmp_order_refuse: {
                needBack = true;
                String url;
                String prompt;
                if (order.getStatus() == OrderStatus.Paid) {
                    url = MMCUtil.getUrl("api/mp/refuse.do");
                    prompt = "请填写拒绝原因，拒绝后将自动退款给会员，拒绝原因填写后可在订单记录中查询";
                }
                else if (order.getStatus() == OrderStatus.Refund) {
                    url = MMCUtil.getUrl("api/mp/reject.do");
                    prompt = "请填写拒绝原因，拒绝原因填写后可在订单记录中查询";
                }
                else {
                    break;
                }

                MmcInputDialog.openInput(this, prompt, null, InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String text) {
                                if (!Fusion.isEmpty(text)) {
                                    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
                                    if (storeId != -1) {
                                        dialog.setHeader("storeid", String.valueOf(storeId));
                                    }
                                    dialog.setHeader("id", String.valueOf(order.getId()));
                                    dialog.setHeader("remark", text);
                                    dialog.request(url, simpleOrderRequestHandle);
                                }
                            }
                        });
            }
            break;

            case R.string.wxmp_order_refund:
                needBack = true;
                MmcInputDialog.openInput(this, "请填写退款原因，退款后将自动退款给会员，且会员有权评价此订单", null,
                        InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String text) {
                                if (!Fusion.isEmpty(text)) {
                                    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
                                    if (storeId != -1) {
                                        dialog.setHeader("storeid", String.valueOf(storeId));
                                    }
                                    dialog.setHeader("id", String.valueOf(order.getId()));
                                    dialog.setHeader("remark", text);
                                    dialog.request(MMCUtil.getUrl("api/mp/refund.do"),
                                            simpleOrderRequestHandle);
                                }
                            }
                        });
                break;

            case R.string.wxmp_order_log:
                mActivity.enter(new OrderLogListFragment(mActivity, order, storeId));
                break;

            case R.string.wxmp_order_reply:
                mActivity.enter(new EvaluateDetailListFragment(mActivity, order.getId()));
                break;

            case R.string.wxmp_order_detail:
                mActivity.enter(new OrderDetailListFragment(mActivity, null, order));
                break;

            case LD_TEL:
                String phone = order.getAddress().getMobile();
                String other = null;
                if (phone == null) {
                    phone = order.getAddress().getBindMobile();
                }
                else if (order.getAddress().getBindMobile() != null && !phone.equals(order.getAddress().getBindMobile())) {
                    other = order.getAddress().getBindMobile();
                }

                if (phone != null) {
                    if (other != null) {
                        final String firstNumber = phone;
                        final String secondNumber = other;
                        mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object obj) {
                                callPhone((String) obj);
                            }
                        }) {
                            @Override
                            public void fillListView(List<ListItem> listItemList) {
                                listItemList.add(new CmdListItem(0, firstNumber));
                                listItemList.add(new CmdListItem(0, secondNumber));
                            }

                            @Override
                            public void onCmdItemClicked(CmdListItem cmdListItem) {
                                handler.onRefreshRequest(cmdListItem.cmdStr);
                            }

                            @Override
                            public String getPromptText() {
                                return "电话选择界面";
                            }
                        });
                    }
                    else {
                        callPhone(phone);
                    }
                }
                break;
            case LD_STORE_REMARK:
                String remark = order.getStoreRemark();
                MmcInputDialog.openInput(this, "请输入商家备注", remark == null ? "" : remark, InputType.TYPE_CLASS_TEXT,
                        new InputValidator(0, 200, true),
                        new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String text) {
                        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
                        if (storeId != -1) {
                            dialog.setHeader("storeid", String.valueOf(storeId));
                        }
                        dialog.setHeader("id", String.valueOf(order.getId()));
                        dialog.setHeader("remark", text);
                        dialog.request(MMCUtil.getUrl("api/mp/remark.do"), simpleOrderRequestHandle);

                        order.setStoreRemark(text);
                        cmdListItem.cmdStr = "商家备注" + text;
                        refreshModel();
                    }
                });
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "订单详情界面";
    }
}
