/*
 * Pages through a customer's log entries from the query endpoint, adds a "print all receipts" row
 * to each loaded page, and acts on taps according to each entry's action. Recharge entries open an
 * operation menu (update, commission, delete with a reason, resend SMS, WeChat message, print),
 * and consume and sell entries fetch their details for viewing. The added row starts a print
 * chain: printAllReceipt scans from curPrintItem, starts one fetch and returns, and each fetch's
 * onSuccess prints, advances curPrintItem and calls printAllReceipt again. Resending an SMS either
 * lets the server send it or fetches the text and posts it to sendSmsHandler.
 */
package com.dm.mmc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.bean.response.SMSDataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.log.charge.ChargeCommissionAddModifyListFragment;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.query.commodity.GoodSellInfoListFragment;
import com.dm.mmc.query.consume.ConsumeInfoListFragment;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.SMSLog;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.Supply;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 会员日志浏览
 */
public class CustomerLogListFragment extends CommonPageListFragment {
    /**
     * Base query condition sent as the "criteria" header. For a boss with several stores,
     * syncItems works on a copy of it and never changes this field.
     */
    private final String criteria;
    /**
     * Action filter for the list. It chooses the label in getLogName, and null (all actions) is
     * required before syncItems widens the store condition.
     */
    private final CustomerAction customerAction;
    /**
     * Customer to restrict the query to. -1 means no "customerid" header is sent.
     */
    private final int customerId;
    /**
     * Position in items where the print-all chain resumes. It is set to 0 when the chain starts
     * and advanced by each successful fetch callback, so a failed fetch leaves it on the failing
     * entry.
     */
    private int curPrintItem = 0;    // 当前打印单据项
    /**
     * True only when the caller passed isManage and the current role holds the matching permission
     * key; it decides between the recharge operation menu and the read-only recharge view.
     */
    private final boolean editAble;

    /**
     * 查询时是否附带 total 标记.
     */
    private boolean total = false;

    /**
     * The total flag keeps its default false here; only the overload below sets it.
     */
    public CustomerLogListFragment(CommonListActivity commonListActivity, CustomerAction customerAction,
                                   String criteria, boolean isManage,
                                   int customerId) {
        super(commonListActivity);
        this.customerAction = customerAction;
        this.criteria = criteria;
        final Role role = MemCache.getRole();
        // Cashiers are checked against the "c_udrr" key and every other role against "m_udrr".
        final String operateKey = role == Role.CASHIER ? "c_udrr" : "m_udrr";
        this.editAble = isManage && RolePermission.getInstance().isAuthorized(operateKey);
        SecureLog.setQueryAction(customerAction);
        this.customerId = customerId;
    }

    /**
     * Delegates first, so total is still false while the other constructor runs and is set only
     * afterwards.
     */
    public CustomerLogListFragment(CommonListActivity commonListActivity, CustomerAction customerAction,
                                   String criteria, boolean isManage, boolean total,
                                   int customerId) {
        this(commonListActivity, customerAction, criteria, isManage, customerId);
        this.total = total;
    }

    /**
     * Bound to the main looper, so SMS send dialogs are opened on the main thread whichever thread
     * posts the message.
     */
    @SuppressLint("HandlerLeak")
    private final Handler sendSmsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String tel = msg.getData().getString("tel");
            String content = msg.getData().getString("content");
            // Only what == 2 takes the remote path. Any other value, including the default 0 of a
            // new Message, sends from the device.
            if (msg.what == 2) {
                sendSmsByRemote(tel, content);
            } else {
                sendSmsByLocate(tel, content);
            }
        }
    };

    private void sendSmsByLocate(String tel, String content) {
        // The slot comes from the SMS settings. A value of -2 ends the send without any prompt,
        // and any other value is passed on as the slot.
        int by = SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot();

        if (by == -2) {
            return;
        }
        sendSmsByLocate(by, tel, content);
    }

    /**
     * Wraps the single number and the text in a SendSmsItem and hands the result, cast to
     * SendSmsResult, to the shared result handler.
     */
    private void sendSmsByLocate(int by, String tel, String content) {
        SendSmsItem sendSmsItem = new SendSmsItem();
        List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(tel);
        sendSmsItem.setPhoneNumber(phoneNumberList);
        sendSmsItem.setContent(content);

        SmsSendByLocateTaskDialog smsSendByLocateTaskDialog = new SmsSendByLocateTaskDialog(mActivity, null,
                "发送充值提醒短信");
        smsSendByLocateTaskDialog.open(by, object -> {
            SendSmsResult sendSmsResult = (SendSmsResult) object;
            handleSendByLocateResponse(sendSmsResult);
        }, sendSmsItem);
    }

    /**
     * Same request as the device path but through the linkage dialog, with no slot; results go to
     * the same handler.
     */
    private void sendSmsByRemote(String tel, String content) {
        SendSmsItem sendSmsItem = new SendSmsItem();
        List<String> phoneNumberList = new ArrayList<>();
        phoneNumberList.add(tel);
        sendSmsItem.setPhoneNumber(phoneNumberList);
        sendSmsItem.setContent(content);
        SmsLinkageTaskDialog smsLinkageTaskDialog = new SmsLinkageTaskDialog(mActivity, null,
                "发送充值提醒短信");
        smsLinkageTaskDialog.open(object -> {
            SendSmsResult sendSmsResult = (SendSmsResult) object;
            handleSendByLocateResponse(sendSmsResult);

        }, sendSmsItem);
    }

    /**
     * 处理短信发送结果
     */
    private void handleSendByLocateResponse(SendSmsResult mSendSmsResult) {
        // On failure the reason code is turned into text by SmsSender.getFailDes before it is
        // shown.
        if (!mSendSmsResult.isSuccess()) {
            MMCUtil.syncForcePrompt(MessageFormat.format("发送充值提醒短信失败，失败原因:{0}!",
                    SmsSender.getFailDes(mSendSmsResult.getReason())));
        } else {
            MMCUtil.syncForcePrompt("提醒短信发送成功");
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        // Accounting and goods-manager roles, and any item that is not a SecureLog, get no
        // reaction to a tap.
        Role role = MemCache.getRole();
        if (role != Role.ACCOUNTING && role != Role.GOODMANAGER && listItem instanceof SecureLog) {
            SecureLog secureLog = (SecureLog) listItem;
            // Entries with id 0 are ignored. The added print-all row has id -1, so it gets past
            // this check.
            if (secureLog.getId() == 0) {
                return;
            }

            if (secureLog.getAction() == CustomerAction.RECHARGE) {
                if (editAble) {
                    // Receives the choice made in the operation menu opened further below. The
                    // menu is built only after the customer lookup succeeds.
                    final CommonListFragment.RefreshRequestHandler operateHandler = new CommonListFragment.RefreshRequestHandler() {
                        public void onRefreshRequest(Object t) {
                            // Leaves the menu first, so the next screen or dialog opens from the
                            // log list level.
                            mActivity.back();

                            if (t instanceof InfoOperate) {
                                InfoOperate operate = (InfoOperate) t;

                                if (operate == InfoOperate.DELETE) {
                                    // Deleting needs a reason. deleteCashierLog runs only with
                                    // text that the default validator accepts.
                                    MmcInputDialog.openInput(mActivity, "请输入删除原因", null, null, InputType.TYPE_CLASS_TEXT,
                                            MmcInputDialog.DefaultValidator, remark -> deleteCashierLog(remark, secureLog));
                                } else if (operate == InfoOperate.UPDATE) {
                                    // Opens the recharge record in edit mode (true).
                                    mActivity.enter(new RechargeInfoListFragment(mActivity, secureLog, true));
                                }
                            } else if (t instanceof CmdListItem) {
                                CmdListItem cmditem = (CmdListItem) t;
                                switch (cmditem.cmdStrId) {
                                    case R.string.modify_charge_log_commission:
                                        mActivity.enter(new ChargeCommissionAddModifyListFragment(mActivity,
                                                object -> {
                                                    // After the commission is saved, goes back two
                                                    // levels and reloads the list.
                                                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                                                    refreshListView();
                                                }, secureLog.getId()));
                                        break;
                                    case R.string.printreceipt:
                                        XPrinterHelper.getInstance().changeActivity(mActivity);
                                        // Prints from the fee fields already on the listed entry,
                                        // without a new request, unlike the print-all path, which
                                        // refetches through syncChargeDetail.
                                        XPrinterHelper.getInstance().printRecharge(secureLog.getCustomer(),
                                                secureLog.getFee1(), secureLog.getFee4(), secureLog.getFee5(),
                                                secureLog.getFee3(), secureLog.getCdate(), false);
                                        break;
                                    case R.string.send_wechat_message:
                                        notifyWechatMessage(secureLog.getId());
                                        break;
                                    case R.string.sendsmscustomer:
                                        ConfirmDialog.open(mActivity, "确认要补发充值提醒短信吗？", result -> {
                                            if (result) {

                                                // Send method 2 is refused and method 1 lets the
                                                // server send. Any other value fetches the text
                                                // first and sends it from this app.
                                                int smsSendMethod = SmsSettingsListFragment
                                                        .getInstance(mActivity)
                                                        .getSmsSendMethod();

                                                if (smsSendMethod == 2) {
                                                    MMCUtil.syncForcePrompt("补发短信不支持该短信发送设备发送！");
                                                    return;
                                                } else if (smsSendMethod == 1) {
                                                    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,
                                                            "发送充值提醒短信");
                                                    // The server finds the recharge by the log id passed
                                                    // in the header.
                                                    dialog.setHeader("logid", String.valueOf(secureLog.getId()));
                                                    dialog.request(MMCUtil.getUrl("api/customer/chargesmsv2.do"),
                                                            new AsyncPostDialog.IAsyncPostTask() {
                                                                private SMSDataResponse<Consume> response = null;

                                                                // With no parsed body, it only logs and reloads the
                                                                // list. Otherwise it reads sms1: codes 1 and 200
                                                                // count as sent, and any other code shows that log's
                                                                // remark.
                                                                public void handleSendByCloudResponse(SMSDataResponse<?> response) {
                                                                    if (response == null) {
                                                                        Log.e("handleSendByCloudResponse 失败了");
                                                                        refreshListView();
                                                                    } else {
                                                                        SMSLog mSMSLog = response.getSms1();
                                                                        if (mSMSLog == null) {
                                                                            MMCUtil.syncForcePrompt("发送充值提醒短信失败");
                                                                            return;
                                                                        }
                                                                        int code = mSMSLog.getCode();
                                                                        if (code != 1 && code != 200) {
                                                                            MMCUtil.syncForcePrompt(mSMSLog.getRemark());
                                                                        } else {
                                                                            MMCUtil.syncForcePrompt("发送充值提醒短信成功");
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public int handleResponse(String responseStr) {
                                                                    try {
                                                                        Log.d("sendSms response:" + responseStr);
                                                                        // The parsed body is kept in the field so onSuccess
                                                                        // and onFail can both use it. A null parse result or
                                                                        // an exception gives HANDLE_EXCEPTION.
                                                                        response = JSON.parseObject(responseStr,
                                                                                new TypeReference<SMSDataResponse<Consume>>() {
                                                                                });
                                                                        if (null != response) {
                                                                            return response.getCode();
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    return AsyncPostDialog.HANDLE_EXCEPTION;
                                                                }

                                                                @Override
                                                                public boolean onSuccess() {
                                                                    handleSendByCloudResponse(response);
                                                                    return true;
                                                                }

                                                                @Override
                                                                public boolean onFail() {
                                                                    // Returns true only when a body was parsed, and in
                                                                    // that case the prompt has already been shown by
                                                                    // handleSendByCloudResponse.
                                                                    handleSendByCloudResponse(response);
                                                                    return response != null;
                                                                }
                                                            });
                                                    return;
                                                }
                                                // The customer is taken from the log entry, and its
                                                // phone number becomes the recipient once the text
                                                // arrives.
                                                final Customer mSCustomer = secureLog.getCustomer();
                                                MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "封装短信内容");
                                                dialog.setHeader("logid", String.valueOf(secureLog.getId()));
                                                dialog.request(MMCUtil.getUrl("api/customer/chargesmstext.do"), new AsyncPostDialog.IAsyncPostTask() {
                                                    // code and result keep 0 and "" until a body is
                                                    // parsed.
                                                    private int code = 0;
                                                    private String result = "";

                                                    @Override
                                                    public int handleResponse(String responseStr) {
                                                        try {
                                                            JSONObject jsonObject = JSON.parseObject(responseStr);
                                                            // getInteger yields null when "code" is absent, and
                                                            // unboxing it throws inside the try, so code becomes
                                                            // HANDLE_EXCEPTION.
                                                            code = jsonObject.getInteger("code");
                                                            result = jsonObject.getString("result");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            code = AsyncPostDialog.HANDLE_EXCEPTION;
                                                        }
                                                        return code;
                                                    }

                                                    @Override
                                                    public boolean onSuccess() {
                                                        // Only code 200 sends. The Message carries tel and
                                                        // content but leaves what at 0, so the handler takes
                                                        // the device path.
                                                        if (code == 200) {
                                                            Message message = new Message();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("tel", mSCustomer.getTel());
                                                            bundle.putString("content", result);
                                                            message.setData(bundle);
                                                            sendSmsHandler.sendMessage(message);
                                                            return true;
                                                        }
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onFail() {
                                                        // Any code other than 200 reports the failure as
                                                        // handled here.
                                                        return code != 200;
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                    };

                    // Customer client used to look up the entry's customer, so the menu knows
                    // whether to offer the WeChat item.
                    CustomerModel client = ApiModel.Builder.getInstance(CustomerModel.class)
                            .context(DmBTSPPApplication.getContext())
                            .get();

                    client.queryCustomerById(secureLog.getCustomer().getId(), new DefaultApiCallback<DataResponse<Customer>>() {

                        @Override
                        public void syncSuccess(DataResponse<Customer> response) {
                            // The WeChat item appears only when the lookup returns a customer
                            // whose isWx is true.
                            boolean wechatEnable = response.getObject() != null && response.getObject().isWx();

                            mActivity.enter(new CommonOperateListFragment(mActivity, "充值记录操作界面", operateHandler) {

                                @Override
                                public void fillListView(List<ListItem> items) {
                                    // Menu order: update, commission, delete, resend SMS, optional
                                    // WeChat message, print receipt.
                                    items.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update)));
                                    items.add(new CmdListItem(R.string.modify_charge_log_commission,
                                            mActivity.getString(R.string.modify_charge_log_commission)));
                                    items.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
                                    items.add(new CmdListItem(R.string.sendsmscustomer, mActivity.getString(R.string.sendsmscustomer)));

                                    if (wechatEnable) {
                                        items.add(new MmcListItem(R.string.send_wechat_message, mActivity));
                                    }

                                    items.add(new CmdListItem(R.string.printreceipt, mActivity.getString(R.string.printreceipt)));
                                }
                            });
                        }
                    });
                } else {
                    // Without edit rights, the recharge record opens read-only (false).
                    mActivity.enter(new RechargeInfoListFragment(mActivity, secureLog, false));
                }
            } else if (secureLog.getAction() == CustomerAction.CONSUME) {
                // bPrint false makes the detail fetch open a view instead of printing.
                syncConsumeDetail(secureLog.getConsumeId(), false);
            } else if (secureLog.getAction() == CustomerAction.SELL) {
                syncGoodSellDetail(secureLog.getSellId(), false);
            } else if (secureLog.getAction() == null) {
                curPrintItem = 0;
                printAllReceipt();
            }
        }
    }

    /**
     * 从当前项开始依次打印消费、商品销售和充值单据
     */
    private void printAllReceipt() {
        // Skips every item that is not a printable SecureLog, and returns as soon as one fetch is
        // started; that fetch's callback advances the index and re-enters. Example: [consume id 5,
        // create id 6, sell id 7, row id -1] fetches item 0, then skips 1, fetches 2, skips 3 and
        // ends at index 4.
        for (; curPrintItem < items.size(); ) {
            ListItem listItem = items.get(curPrintItem);
            if (listItem instanceof SecureLog) {
                SecureLog secureLog = (SecureLog) listItem;

                // An entry is fetched only when its fee6 is zero or less and its id is positive,
                // so the -1 row and entries with positive fee6 are never printed.
                if (secureLog.getFee6() <= 0 && secureLog.getId() > 0) {
                    if (secureLog.getAction() == CustomerAction.CONSUME) {
                        syncConsumeDetail(secureLog.getConsumeId(), true);
                        return;
                    } else if (secureLog.getAction() == CustomerAction.SELL) {
                        syncGoodSellDetail(secureLog.getSellId(), true);
                        return;
                    } else if (secureLog.getAction() == CustomerAction.RECHARGE) {
                        syncChargeDetail(secureLog.getId());
                        return;
                    }
                }
            }
            ++curPrintItem;
        }
    }

    /**
     * 延时操作
     */
    private void delay() {
        try {
            Thread.currentThread();
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 充值的单据打印
     */
    private void syncChargeDetail(int id) {
        // Fetches one recharge record by id, prints it and continues the chain. On failure the
        // chain stops, and tapping the print-all row again restarts from the first item.
        final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取充值记录详单");
        dialog.setHeader("id", String.valueOf(id));
        dialog.request(MMCUtil.getUrl("api/cashier/query.do"), new AsyncPostDialog.IAsyncPostTask() {
            // Filled by handleResponse before onSuccess or onFail runs.
            DataResponse<SecureLog> response = null;

            public boolean onSuccess() {
                // 打印单据
                delay();
                SecureLog mSecureLog = response.getObject();
                XPrinterHelper.getInstance().changeActivity(mActivity);
                XPrinterHelper.getInstance().printRecharge(mSecureLog.getCustomer(),
                        mSecureLog.getFee1(), mSecureLog.getFee4(), mSecureLog.getFee5(), mSecureLog.getFee3(),
                        mSecureLog.getCdate(), false);
                // Reset is done on this dialog before the chain moves to the next entry.
                dialog.resetNet();
                delay();
                // 继续打印下一项
                ++curPrintItem;
                printAllReceipt();
                return true;
            }

            public boolean onFail() {
                // Shows the server's result text when one exists; otherwise it returns false and
                // leaves the failure to the dialog.
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public int handleResponse(String responseStr) {
                try {
                    response = JSON.parseObject(responseStr, new TypeReference<DataResponse<SecureLog>>() {
                    });
                    if (null != response) {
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
     * 查询商品销售对象信息
     */
    private void syncGoodSellDetail(int id, final boolean bPrint) {
        // With bPrint, prints the sale and continues the chain; without it, opens the sale for
        // checking only.
        final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取购买商品记录详细信息");
        dialog.setHeader("id", String.valueOf(id));
        dialog.request(MMCUtil.getUrl("api/expense/query.do"), new AsyncPostDialog.IAsyncPostTask() {
            private DataResponse<Supply> response = null;

            @Override
            public boolean onSuccess() {
                // Read without a null check, so it relies on a successful code coming with an
                // object.
                Supply supply = response.getObject();
                if (bPrint) {
                    delay();
                    XPrinterHelper.getInstance().changeActivity(mActivity);
                    XPrinterHelper.getInstance().printGoodSell(supply, false);
                    delay();
                    // 继续打印下一项
                    ++curPrintItem;
                    printAllReceipt();
                } else {
                    mActivity.enter(new GoodSellInfoListFragment(mActivity, supply, InfoOperate.CHECK, null));
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                }

                return false;
            }

            @Override
            public int handleResponse(String responseStr) {
                try {
                    Log.d("----------consume query response:" + responseStr);
                    response = JSON.parseObject(responseStr, new TypeReference<DataResponse<Supply>>() {
                    });
                    if (null != response) {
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
     * 处理消费单据打印
     */
    private void printConsume(Consume consume) {
        // Collects one cached employee per consume detail. Unknown ids are dropped, and a repeated
        // employee id adds that employee again. Example: details for employees 3, 3 and 9, with 9
        // not cached, give [3, 3].
        List<Employee> employees = new ArrayList<>();

        // A null or empty consume, or one without details, still prints, with an empty employee
        // list.
        if (!Fusion.isEmpty(consume) && !Fusion.isEmpty(consume.getConsumeDetail())) {
            for (ConsumeDetail consumeDetail : consume.getConsumeDetail()) {
                Employee employee = PreferenceCache.getEmployeeById(consumeDetail.getEmployeeId());
                if (employee != null) {
                    employees.add(employee);
                }
            }
        }

        XPrinterHelper.getInstance().changeActivity(mActivity);
        XPrinterHelper.getInstance().printConsume(employees, consume, false);
    }

    /**
     * 查询消费单据
     */
    private void syncConsumeDetail(long id, final boolean bPrint) {
        // Fetches a consume record. With bPrint, it prints and continues the chain; otherwise it
        // opens the record for checking.
        final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取消费记录详细信息");
        dialog.setHeader("id", String.valueOf(id));
        dialog.request(MMCUtil.getUrl("api/consume/query.do"), new AsyncPostDialog.IAsyncPostTask() {
            private DataResponse<Consume> response = null;

            public boolean onSuccess() {
                Consume consume = response.getObject();
                if (bPrint) {
                    delay();
                    // Printing, pacing and the chain step are grouped so they can run now or after
                    // the employee list has loaded.
                    Runnable printAndGoOn = () -> {
                        printConsume(consume);
                        delay();
                        // 继续打印下一项
                        ++curPrintItem;
                        printAllReceipt();
                    };
                    // An empty employee cache is loaded first, so printConsume can find employee
                    // names for the details.
                    if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
                        MMCUtil.syncEmployeeList(CustomerLogListFragment.this, (result) -> printAndGoOn.run());
                    } else {
                        printAndGoOn.run();
                    }
                } else {
                    mActivity.enter(new ConsumeInfoListFragment(mActivity, consume, false, InfoOperate.CHECK, null));
                }
                return true;
            }

            public boolean onFail() {
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                }

                return false;
            }

            @Override
            public int handleResponse(String responseStr) {
                try {
                    Log.d("----------consume query response:" + responseStr);
                    response = JSON.parseObject(responseStr, new TypeReference<DataResponse<Consume>>() {
                    });
                    if (null != response) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    protected void syncItems(final int page) {
        // Works on a local copy, so repeated page loads always start from the same base condition.
        String tempCriteria = criteria;

        // Widening to all stores needs a boss role, no action filter and a store list with more
        // than one entry.
        if (MemCache.getRole() == Role.BOSS && customerAction == null && null != MemCache.getStores()
                && MemCache.getStores().size() > 1) {
            // 老板角色且有多个门店时，去掉默认添加的当前门店 storeId 条件，重新组装全部门店供筛选

            Store currentStore = PreferenceCache.getCurrentStore();
            // Removed only on an exact text match. Example: current store 12 gives "and
            // ({alias}.storeId = 12)"; with any other spacing, replace changes nothing and the
            // clause stays.
            String replaceStoreStr = "and ({alias}.storeId = " + currentStore.getId() + ")";
            tempCriteria = tempCriteria.replace(replaceStoreStr, "");

            // Stores 3 and 7 with cloud id 5 give " and (({alias}.storeId = 3) or ({alias}.storeId
            // = 7)or ({alias}.storeId = -5))".
            StringBuilder sb = new StringBuilder();
            sb.append(" and (");
            int i = 0;
            for (Store mStore : MemCache.getStores()) {
                if (i != 0) {
                    sb.append(" or ");
                }

                sb.append("({alias}.storeId = ");
                sb.append(mStore.getId());
                sb.append(")");
                ++i;
            }
            sb.append("or ({alias}.storeId = ");
            // The current store's cloud id, negated, is also accepted as a store id.
            sb.append(AsyncMemCacheUtils.getCurrentStore().getCloudId() * (-1));
            sb.append(")");
            sb.append(")");

            tempCriteria = tempCriteria + sb.toString();
        }
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载" + getLogName());

        dialog.setHeader("criteria", tempCriteria);
        dialog.setHeader("nvm", String.valueOf(1));
        dialog.setHeader("page", String.valueOf(page));
        // Results are ordered by cdate, with the pair's second value set to 1.
        dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
        dialog.setHeader("total", total ? "1" : "0");
        // Only a real customer id, anything but -1, narrows the query.
        if (customerId != -1) {
            dialog.setHeader("customerid", String.valueOf(customerId));
        }

        dialog.request(MMCUtil.getUrl("api/query/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SecureLog> response = null;

            public boolean onSuccess() {
                // 列表末尾追加“打印所有票据”项
                SecureLog mSecureLog = new SecureLog();
                // Added to every page that loads. The -1 id keeps it out of the print chain and
                // lets the delete check recognise it, and its action is left unset.
                mSecureLog.setId(-1);
                mSecureLog.setConsumeId(0);
                mSecureLog.setSellId(0);
                mSecureLog.setItemStr("打印所有票据");
                response.getItems().add(mSecureLog);
                // The page number from the response is passed with the items so the base class can
                // track pagination.
                setItems(response.getItems(), response.getPage());
                return true;
            }

            public boolean onFail() {
                try {
                    // An empty-list code is turned into a "no related records" message using the
                    // log name.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("没有相关的" + getLogName());
                    }

                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                    } else {
                        return false;
                    }
                } finally {
                    // Runs even when false is returned. If no page has loaded yet, the screen is
                    // left, since there is nothing to show.
                    if (currentPagination == null) {
                        mActivity.back();
                    }
                }

                return true;
            }

            @Override
            public int handleResponse(String responseStr) {
                try {
                    // A null parse result or an exception becomes HANDLE_EXCEPTION, which leads to
                    // onFail with response possibly null.
                    response = JSON.parseObject(responseStr, new TypeReference<QueryResponse<SecureLog>>() {
                    });
                    if (null != response) {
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
     * 删除充值记录
     */
    private void deleteCashierLog(final String remark, final SecureLog log) {
        // Sends the reason and the log id, and on success removes the entry locally before
        // deciding what to show.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除充值记录");
        dialog.setHeader("remark", remark);
        dialog.setHeader("id", String.valueOf(log.getId()));

        dialog.request(MMCUtil.getUrl("api/cashier/delete.do"), new ApiResponseIAsyncPostTask() {
            public boolean onSuccess() {
                items.remove(log);
                MMCUtil.syncForcePrompt("删除成功！");
                // Leaves the screen when nothing is left, or when only the added print-all row (id
                // -1) remains; otherwise it redraws the list.
                if (Fusion.isEmpty(items) || (items.size() == 1 && items.get(0) instanceof SecureLog
                        && ((SecureLog) items.get(0)).getId() == -1)) {
                    mActivity.back();
                } else {
                    refreshListView();
                }
                return true;
            }
        });
    }

    /**
     * Both transfer directions share one label. Null and any action not listed fall back to the
     * generic member-log label.
     */
    private String getLogName() {
        if (customerAction == CustomerAction.CONSUME)
            return "消费记录";
        else if (customerAction == CustomerAction.RECHARGE)
            return "充值记录";
        else if (customerAction == CustomerAction.CREATE)
            return "会员办卡记录";
        else if (customerAction == CustomerAction.CHANGE)
            return "换卡记录";
        else if (customerAction == CustomerAction.TRANSFERIN || customerAction == CustomerAction.TRANSFEROUT)
            return "转帐记录";
        else
            return "会员日志";
    }


    @Override
    public String getPromptText() {
        // Prompt text is the log name plus the list-screen suffix, so it follows the same action
        // mapping.
        return getLogName() + "列表界面";
    }

    private void notifyWechatMessage(int logId) {
        // Sends the recharge WeChat notice for this log id with 0 as the second value. A null
        // response shows no prompt.
        NotificationModel.sendRechargeWechatMessage(mActivity, logId, 0, response -> {
            if (response != null)
                MMCUtil.syncForcePrompt(response.getResult());
        });
    }
}
