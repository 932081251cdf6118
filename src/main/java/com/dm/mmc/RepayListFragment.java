/*
 * Lets the user repay a customer's debt: one screen shows the repay amount, payment method, actual
 * amount, a settle toggle and a remark, and then submits the repayment. fillListView waits until
 * the payment list is cached and a default payment is chosen. On confirm, onCmdItemClicked checks
 * the inputs and asks for confirmation, then calls doRepay(true). When the payment is the SQB
 * type, doRepay converts realPay to cents in the static amount and opens the QR scanner. The scan
 * result flows through onActivityResult, sqb_pay and check_sqb_response to doRepay(false), which
 * posts to api/customer/repay.do and then lowers the customer's local debt.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.PaymentType;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class RepayListFragment extends CommonInfoListFragment {

    /**
     * Matched in onActivityResult so that only the scanner started by doRepay is handled here.
     */
    private final static int SQB_QR_CODE_SCAN_REQUEST_CODE = 135;
    private Customer currentCustomer;
    private Payment payment;
    
    /**
     * Chooses which local balance onUpdate lowers: 0 means owConsume and any other value means
     * owCharge; it is also sent as the "ow" header.
     */
    private final int ow;
    /**
     * The outstanding debt; money and realPay start at this value, and confirm refuses a money
     * above it.
     */
    private final float owMoney;
    private float realPay;
    /**
     * Only the constructor assigns this in this class, so it stays equal to owMoney unless changed
     * elsewhere.
     */
    private float money;
    
    /**
     * When true, the posted "money" header and the local debt reduction use money instead of
     * realPay, and the mustClear check on confirm is skipped.
     */
    private boolean isSettle = false;
    /**
     * When true, confirm refuses a realPay below owMoney unless isSettle is on.
     */
    private final boolean mustClear;
    private String remark;
    
    public RepayListFragment(CommonListActivity mActivity, Customer customer, int ow, float ow_money, boolean mustClear) {
        super(mActivity);
        currentCustomer = customer;
        this.ow = ow;
        this.owMoney = ow_money;
        this.money = ow_money;
        this.realPay = ow_money;
        this.mustClear = mustClear;
    }
    
    /**
     * Returns true when the payment list is not cached yet and an async sync was started. The
     * caller must stop filling, because the callback refills the list once the sync finishes.
     * Either path sets payment to the first entry of the list while the user has picked none.
     */
    private boolean syncPaymentData() {
        Runnable syncInitPayment = () -> {
            if (payment == null) {
                payment = PreferenceCache.getSafeAllPaymentsList(PaymentType.VIP, PaymentType.POINTS, PaymentType.MULTI, PaymentType.SQB).get(0);
            }
        };
        if (PreferenceCache.getPaymentList() == null) {
            MMCUtil.syncPayMentList(mActivity, success -> {
                syncInitPayment.run();
                refreshListView();
            });
            return true;
        } else {
            syncInitPayment.run();
        }
        return false;
    }
    
    @Override
    public void fillListView(List<ListItem> listModel) {
        // While a sync is in progress the list is left empty; the sync callback fills it later.
        if(syncPaymentData()) { return; }
        
        listModel.add(new MmcListItem(R.string.repaymoney, mActivity, MMCUtil.getFloatToStr(money) + "元"));
        listModel.add(new MmcListItem(R.string.paytype, mActivity, payment == null ? null : payment.getName()));
        // This row uses the id R.string.realpay, which onCmdItemClicked maps to the actual-amount
        // input.
        listModel.add(new MmcListItem(R.string.realpay, "实际还款金额", MMCUtil.getFloatToStr(realPay) + "元"));
        listModel.add(new CmdListItem(R.string.settle_accounts, mActivity.getString(R.string.settle_accounts), isSettle ? "是" : "否"));
        listModel.add(new MmcListItem(R.string.remark, mActivity, remark));
        listModel.add(new MmcListItem(R.string.confirm, "确定还款"));
    }
    
    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        switch(item.cmdStrId) {
        case R.string.settle_accounts:
            // item.cmdDes is updated in place so that the shown row matches the new state.
            isSettle = !isSettle;
            MMCUtil.syncPrompt("已切换为：" + (isSettle? "是":"否"));
            item.cmdDes = isSettle? "是":"否";
            refreshModel();
            break;
        case R.string.paytype:
            // The picker callback casts the chosen entry to Payment, marks the screen changed and
            // returns to this screen.
            mActivity.enter(new PaymentManagerListFragment(mActivity, input -> {
                setChanged(true);
                payment = (Payment) input;
                mActivity.back();
            }, 0));
            break;
        case R.string.realpay:
            // The input accepts decimal numbers, is prefilled with the current realPay and is
            // checked by MMCUtil's number validator before onInput parses it.
            MmcInputDialog.openInput(this, "请输入实收金额", MMCUtil.getFloatStr(realPay), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                public void onInput(String s) {
                	setChanged(true);
                    realPay = Float.parseFloat(s);
                    item.cmdDes = MMCUtil.getFloatToStr(realPay) + "元";
                    refreshModel();
                }
            });
            break;
        case R.string.remark:
            MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, null, 
                    new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(String input) {
                        	setChanged(true);
                            remark = input;
                            item.cmdDes = input;
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        }
                    });
            break;
        case R.string.confirm:
            // The checks run in order, and the first one that fails prompts and stops the confirm.
            // Example: owMoney 100, money 100, realPay 80, mustClear true and isSettle false pass
            // the first three checks but fail the fourth; with isSettle true the dialog opens.
            if(payment == null) { MMCUtil.syncPrompt("支付方式不能为空，请选择支付方式"); break; }
            if(money > owMoney) { MMCUtil.syncPrompt("还款金额不应大于欠款金额，请重新输入还款金额"); break; }
            if(realPay > money) { MMCUtil.syncPrompt("实收金额不应大于还款金额，请重新输入实收金额"); break; }
            if(mustClear && realPay < owMoney && (isSettle == false)) {
                MMCUtil.syncPrompt("当前会员因欠费导致技师提成没有全额发放，必须结清欠款！请重新输入还款金额"); break; 
            }
            // Only a positive answer continues; passing true makes doRepay decide whether an SQB
            // scan is needed first.
            ConfirmDialog.open(this, MessageFormat.format("还款金额{0}元，实收金额{1}元，{2}，确定还款吗？", money, realPay, payment.getName()), result -> {
                if(result) {
                    doRepay(true);
                }
            });
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result code is ignored; an empty scan result only prompts.
        if (requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE && resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN){
            String qr_result = data.getStringExtra("qr_scan_result");
            if (!TextUtils.isEmpty(qr_result)) {
                sqb_pay(qr_result);
            } else {
                MMCUtil.syncPrompt("二维码无效！请重试！");
            }
        }
    }
    
    private void sqb_pay(String dynamic_id) {
        // amount is already in cents. A response without biz_response counts as a failure, which
        // shows the server's error message when there is one and a generic prompt otherwise.
        SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), "消费", dynamic_id, (r) -> {
            SQBResponse response = r;
            if (response.getBiz_response() != null) {
                // An in-progress result code leads to polling by the order's sn; the final
                // response goes through the same check_sqb_response.
                if (SQBProxy.check_query_in_progress(response.getBiz_response().getResult_code())) {
                    SQBProxy.getInstance().polling_query_paid(mActivity, response.getBiz_response().getData().getSn(), sqbResponse -> {
                        check_sqb_response(sqbResponse);
                    });
                } else {
                    check_sqb_response(response);
                }
            } else {
                if (!TextUtils.isEmpty(response.getError_message())) {
                    MMCUtil.syncPrompt(response.getError_message());
                } else {
                    MMCUtil.syncPrompt("支付失败！请重试！");
                }
            }
        });
    }
    
    private void check_sqb_response(SQBResponse sqbResponse) {
        // A payment succeeds only when the response passes check_result and the order status
        // counts as paid. The prompt divides the cents by 100 back to yuan, and doRepay(false)
        // then posts the repayment without scanning again.
        if (SQBProxy.check_result(sqbResponse) && SQBProxy.check_paid(sqbResponse.getBiz_response().getData().getOrder_status())) {
            MMCUtil.syncPrompt(String.format(Locale.CHINA ,"收钱吧到账%s元", MMCUtil.getFloatStr(amount / 100f)));
            doRepay(false);
        } else {
            if (!TextUtils.isEmpty(sqbResponse.getError_message())) {
                MMCUtil.syncPrompt(sqbResponse.getError_message());
            } else {
                MMCUtil.syncPrompt("支付失败！请重试！");
            }
        }
    }
    
    /**
     * Static, so the cents value set by doRepay(true) survives until the asynchronous scan and pay
     * callbacks read it; every instance of this class shares it.
     */
    private static int amount;
    private void doRepay(boolean needCheckSQB) {
        if (needCheckSQB) {
            // Reset first so that a non-SQB payment leaves amount at 0 and skips the scanner.
            amount = 0;
            if (payment.getId() == PaymentType.SQB.getId()) {
                // Converts yuan to rounded cents. Example: 19.99f * 100 may come out as 1998.9999;
                // adding 0.5 gives about 1999.4999, and truncation yields 1999, whereas plain
                // truncation would give 1998.
                amount = (int) (realPay * 100 + 0.5);
            }
            // Only an SQB payment with a positive amount opens the scanner and returns; an SQB
            // payment with realPay 0 falls through and posts directly.
            if (amount > 0) {
                Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
                mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
                return;
            }
        }
        
        MmcAsyncPostDialog mmcAsyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "提交还款");
        
        mmcAsyncPostDialog.setHeader("realpay", String.valueOf(realPay));
        mmcAsyncPostDialog.setHeader("ow", String.valueOf(ow));
        mmcAsyncPostDialog.setHeader("paymentid", String.valueOf(payment.getId()));
        mmcAsyncPostDialog.setHeader("id", String.valueOf(currentCustomer.getId()));
        mmcAsyncPostDialog.setHeader("remark", remark);
        // Example: money 100, realPay 80 and isSettle true post realpay "80" and money "100", and
        // the local debt drops by 100.
        final float realRepay = isSettle ? money : realPay;
        mmcAsyncPostDialog.setHeader("money", MMCUtil.getFloatToStr(realRepay));
        mmcAsyncPostDialog.request(MMCUtil.getUrl("api/customer/repay.do"), new DefaultIAsyncPostTask(currentCustomer,
                "还款成功") {
            
            @Override
            public void onUpdate() {
                // Lowers the cached customer's balance by the same realRepay that was posted, then
                // leaves this screen.
                if (ow == 0)
                    currentCustomer.setOwConsume(currentCustomer.getOwConsume() - realRepay);
                else
                    currentCustomer.setOwCharge(currentCustomer.getOwCharge() - realRepay);

                mActivity.back();
            }
        });
    }
    
    @Override
    public String getPromptText() {
        return "会员还款界面";
    }

}
