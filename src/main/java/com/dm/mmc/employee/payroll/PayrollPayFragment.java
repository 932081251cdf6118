/*
 * A form for one pay record: either a new payment toward an employee's monthly wages or an edit of
 * an existing record. Its rows are the summary, amount, payment method, pay time, remark and
 * confirm. Each editable row opens an input, a selector or a time picker, stores the value and
 * refreshes. Before the first fill the payment methods are loaded, from the cache or by syncing
 * them. Confirm converts the amount to cents and then creates a record or updates the log, and the
 * RefreshRequestHandler is called after a success, or after a failed create.
 */
package com.dm.mmc.employee.payroll;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableListFragment;
import com.dm.mmc.employee.payroll.entity.PayrollLog;
import com.dm.mmc.employee.payroll.impl.PayrollImpl;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Payment;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayrollPayFragment extends TableListFragment implements ApiCallback<ApiResponse> {

    /**
     * Each constructor sets one of wages and log and leaves the other null; wages is for a new
     * payment, log for an edit.
     */
    private final PayrollManageFragment.EmployeeWagesEntity wages;
    private final PayrollLog log;
    private final int month;
    private float money;
    private Date payTime;
    private String remark;
    private final List<Payment> payments = new ArrayList<>();
    /**
     * Starts at -1, which findPaymentName shows as the fallback name unless a loaded payment has
     * that id.
     */
    private int paymentId = -1;

    public PayrollPayFragment(CommonListActivity mActivity, int month, PayrollManageFragment.EmployeeWagesEntity wages, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.log = null;
        this.month = month;
        this.wages = wages;
        // A new payment defaults to the whole pending amount.
        money = maxSalary();
        payTime = new Date();
    }

    public PayrollPayFragment(CommonListActivity mActivity, PayrollLog log, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.wages = null;
        this.log = MMCUtil.copyObject(log, PayrollLog.class);
        // The stored money is in cents, so 1250 becomes 12.5 for editing.
        money = (float) log.getMoney() / 100;
        month = log.getMonth();
        remark = log.getRemark();
        paymentId = log.getPaymentId();
        payTime = log.getCdate();
    }

    private String _formatYuan(float yuan) {
        return MMCUtil.getFloatToStr(yuan) + "元";
    }

    @Override
    protected boolean doPreFillList() {
        // The load runs while payments is empty; the listener fills the list and refreshes the
        // view. The method returns true when it started a load and false once the methods are
        // present.
        if(payments.isEmpty()) {
            final PreferenceCache.OnSyncDataFinishListener listener = result -> {
                // keep non-negative payment ids plus the special id -1
                for (Payment payment : PreferenceCache.getSafeAllPaymentsList()) {
                    if (payment.getId() >= 0 || payment.getId() == -1) {
                        payments.add(payment);
                    }
                }
                // Only a new payment takes a default method; an edit keeps the record's paymentId.
                if (log == null) {
                    paymentId = payments.get(0).getId();
                }
                refreshListView();
            };
            // With no cached list the methods are synced first; otherwise the listener runs at
            // once with the cache.
            if(PreferenceCache.getPaymentList() == null) {
               PreferenceCache.syncPayment(mActivity, listener);
            } else {
                listener.onSyncResult(true);
            }
            return true;
        }
        return false;
    }

    @Override
    protected int[] sectionIds(int section) {
        // Every section shows the same rows; id 0 is the summary row, filled from the wages entry
        // or from the log.
        return new int[]{0, R.string.payroll_money, R.string.paytype, R.string.payroll_create_time, R.string.remark, R.string.confirm};
    }

    @Override
    protected String sourceItem(int id) {
        if(id == 0) {
            if(wages != null) {
                return wages.getItem();
            } else if(log != null) {
                return log.getItem();
            }
        }
        return super.sourceItem(id);
    }

    @Override
    protected String sourceDesc(int id) {
        if(id == 0) {
            if(wages != null) {
                return wages.getDescription();
            } else if(log != null) {
                return log.getDescription();
            }
        } else if(id == R.string.payroll_create_time) {
            return formatDate(payTime);
        } else if(id == R.string.payroll_money) {
            return _formatYuan(money);
        } else if(id == R.string.paytype) {
            return findPaymentName(paymentId);
        } else if(id == R.string.remark) {
            return remark;
        }
        return super.sourceDesc(id);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.payroll_money:
                inputMoney();
                break;
            case R.string.paytype:
                selectPayment();
                break;
            case R.string.payroll_create_time:
                selectPayTime();
                break;
            case R.string.remark:
                inputRemark();
                break;
            case R.string.confirm:
                doPayWages();
                break;
        }
    }

    private float maxSalary() {
        if(wages != null) return wages.audit.getTotalSalary();
        return 0;
    }

    private void inputMoney() {
        MmcInputDialog.openInput(this, "请输入实发工资", "" + money, InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, content -> {
            // Returns a message that rejects the input, or null when the input is accepted.
            if(TextUtils.isEmpty(content)) return "输入内容不能为空！";
            final float p;
            try {
                p = Float.parseFloat(content);
            } catch (NumberFormatException e) {
                return "请输入正确的金额！";
            }
            // Only a new payment has a limit, which is the pending wages; an edit, or a pending
            // amount of zero, allows any value. For example, pending 3000 rejects 3200.
            final float limit = maxSalary();
            if(limit != 0 && p > limit)
                return "实发工资金额不能大于" + _formatYuan(maxSalary()) + "，如需额外发放请考虑加减项操作";
            return null;
        }, content -> {
            money = Float.parseFloat(content);
            refreshListView();
        });
    }

    private void selectPayment() {
        DataSelector.enter(mActivity, payments, object -> {
            mActivity.back();
            if(object instanceof Payment) {
                paymentId = ((Payment) object).getId();
                updateCmdDesc(R.string.paytype, findPaymentName(paymentId));
                refreshModel();
            }
        });
    }

    private void selectPayTime() {
        openTimeSelector(payTime);
    }

    @Override
    protected void onGetDate(Date date) {
        payTime = date;
        refreshListView();
    }

    private void inputRemark() {
        MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, content -> {
            remark = content;
            refreshListView();
        });
    }

    private void doPayWages() {
        // amount in cents
        final int value = Math.round(money * 100);
        // The amount is rounded to whole cents, so 12.5 becomes 1250. Amounts under half a cent
        // become 0 and are rejected here.
        if(value == 0) {
            MMCUtil.syncForcePrompt("实发工资不能等于0！");
            return;
        }
        final PayrollImpl apiInstance = PayrollImpl.newInstance(mActivity);
        if(wages != null) {
            // A new payment sends the employee, month, cents, method, remark and time; the reply
            // arrives at this fragment's syncSuccess or syncFailed.
            apiInstance.crate(wages.audit.getEmployeeId(), month, value, paymentId, remark, payTime, this);
        } else if(log != null) {
            // An edit writes the form values onto the stored log and sends the whole log.
            log.setMoney(value);
            log.setPaymentId(paymentId);
            log.setCdate(payTime);
            log.setRemark(remark);
            apiInstance.update(log, new DefaultApiCallback<ApiResponse>() {
                @Override
                public void syncSuccess(ApiResponse response) {
                    String message = response.getCode() == IResponseCode.RC_OK ? "修改成功！" : response.getResult();
                    // The handler runs only after the dialog is answered and only on success, so a
                    // failed edit leaves the form open.
                    ConfirmDialog.open(mActivity, message, "", result -> {
                        if (response.getCode() == IResponseCode.RC_OK) {
                            handler.onRefreshRequest(null);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void syncSuccess() { }

    @Override
    public void syncSuccess(ApiResponse response) {
        String message = response.getCode() == IResponseCode.RC_OK ? "发放成功！" : response.getResult();
        // As with an edit, the handler is called after the dialog and only on success.
        ConfirmDialog.open(mActivity, message, "", result -> {
            if(response.getCode() == IResponseCode.RC_OK) {
                handler.onRefreshRequest(null);
            }
        });
    }

    @Override
    public void syncFailed(String errInfo) {
        ApiCallback.super.syncFailed(errInfo);
        // On a failure the handler is still called; both handlers shown call back(), so the form
        // closes.
        handler.onRefreshRequest(null);
    }

    /**
     * Unknown ids, including -1 when no listed payment has it, show the fallback name.
     */
    private String findPaymentName(int paymentId) {
        for(Payment payment : payments) {
            if(payment.getId() == paymentId) return payment.getName();
        }
        return "其他支付方式支付";
    }
}
