/*
 * Shows one wage-prepay (loan) record as a list of rows and, when adding, posts it to the server.
 * The constructors copy the LoanItem into local fields. Each edit handler then updates both the
 * local field and the LoanItem, sets the row's text and refreshes. fillListView rebuilds the rows
 * from the local fields and calls syncPaymentData, which may load the payment list asynchronously
 * and refresh once more. The confirm row checks employee, month and amount, then addUpdateBalance
 * sends the LoanItem and passes it back through the handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.LoanItem;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.PaymentType;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class WageprepayInfoListFragment extends CommonInfoListFragment {
    /**
     * Record that is sent on confirm; every edit is written both here and into the matching local
     * field below.
     */
    private LoanItem loanItem;
    /**
     * Year and month packed as digits, for example 202403; 0 means none chosen, and confirm
     * refuses that.
     */
    private int month;
    private Employee employee;
    /**
     * 0 means no payment chosen yet, in which case syncPaymentData takes the first payment of the
     * list.
     */
    private int     paymentId;
    private float   money;
    private String  remark;
    private Date    cdate;

    /**
     * Resolved payment whose item text fills the pay type row; set by syncPaymentData or by the
     * payment picker.
     */
    private Payment payment;

    public WageprepayInfoListFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * For ADD, starts from an empty LoanItem, with every local field at its default value.
     */
    public WageprepayInfoListFragment(CommonListActivity activity, InfoOperate infoType,
            CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler, infoType);
        if(infoType == InfoOperate.ADD) {
            loanItem = new LoanItem();
        }
    }

    /**
     * A null record is replaced by an empty LoanItem before its fields are copied, so fillListView
     * can show an existing record.
     */
    public WageprepayInfoListFragment(CommonListActivity activity, LoanItem loanItem,
            InfoOperate infoType, CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler, infoType);
        if (loanItem == null) {
            loanItem = new LoanItem();
        }
        this.loanItem = loanItem;
        paymentId = loanItem.getPaymentId();
        remark = loanItem.getRemark();
        money = loanItem.getMoney();
        employee = loanItem.getEmployee();
        month = loanItem.getMonth();
        cdate = loanItem.getCdate();
    }

    /**
     * Formats the packed month for display, for example 202403 becomes "2024年3月". Returns an empty
     * string for 0.
     */
    private String getMonthTime() {
        try{
            if(month != 0){
                String year = String.valueOf(month).substring(0,4);
                String month;
                // Drops a leading zero from the month digits, so 202403 yields "3" while 202411
                // yields "11".
                if("0".equals(String.valueOf(this.month).substring(4,5))){
                    month = String.valueOf(this.month).substring(5,6);
                }else{
                    month = String.valueOf(this.month).substring(4,6);
                }
                return new StringBuffer().append(year).append("年").append(month).append("月").toString();
            }
        }catch(StringIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves payment from paymentId. If no payment list is cached, it loads the list and returns
     * true. The callback then resolves the payment and refreshes, so the caller can leave out the
     * pay type row for now. Otherwise it resolves at once and returns false.
     */
    private boolean syncPaymentData() {
        Runnable run = () -> {
            List<Payment> list = PreferenceCache.getSafeAllPaymentsList(PaymentType.VIP,
                    PaymentType.POINTS, PaymentType.MULTI, PaymentType.SQB);
            if (paymentId == 0) {
                payment = list.get(0);
            } else {
                for (Payment p : list) {
                    if (p.getId() == paymentId) {
                        payment = p;
                    }
                }
                // When no entry matches the id and no payment was set earlier, it falls back to
                // the first entry.
                if (payment == null) payment = list.get(0);
            }
            // Writes the resolved id back, so a 0 id becomes a real payment id.
            paymentId = payment.getId();
        };
        if (PreferenceCache.getPaymentList() == null) {
            MMCUtil.syncPayMentList(mActivity, b -> {
                run.run();
                refreshListView();
            });
            return true;
        } else {
            run.run();
            return false;
        }
    }

    /**
     * Row order: employee, month, amount, pay type (only once payments are cached), remark, then
     * either the confirm row for ADD or the creation time for CHECK.
     */
    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new MmcListItem(R.string.select_employee, mActivity.getString(R.string.select_employee),
                employee == null ? "" : employee.getName()));

        items.add(new MmcListItem(R.string.wageprepays_time, mActivity.getString(R.string.wageprepays_time),getMonthTime()));

        items.add(new MmcListItem(R.string.wageprepays_money, mActivity.getString(R.string.wageprepays_money),
                money == 0 ? "" : String.valueOf(money) + "元"));
        if (!syncPaymentData()) {
            items.add(new MmcListItem(R.string.paytype, mActivity.getString(R.string.paytype),
                    payment == null ? null : payment.getItem()));
        }
        items.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));

        if (operate == InfoOperate.ADD) {
            items.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if(operate == InfoOperate.CHECK) {
            items.add(new MmcListItem(R.string.records_time, mActivity.getString(R.string.records_time),
                    cdate != null ? MMCUtil.getCommonDateFormat(cdate) : ""));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // 如果是查看状态时，不点击
        if(operate == InfoOperate.CHECK) {
            return;
        }
        switch (item.cmdStrId) {
        case R.string.select_employee: {
            mActivity.enter(new EmployeeManagerListFragment(mActivity, false,
                    new CommonListFragment.RefreshRequestHandler() {
                        @Override
                        public void onRefreshRequest(Object model) {
                            if (model instanceof Employee) {
                                employee = (Employee) model;
                                item.cmdDes = (employee == null) ? "" : employee.getName();
                                loanItem.setEmployee(employee);
                                refreshModel();
                                mActivity.back();
                            }
                        }
                    }));
            break;
        }
        case R.string.wageprepays_time: {
            mActivity.enter(new P3A4DateListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object data) {
                    // Only a completed month choice is used; the chosen month string is parsed
                    // into the packed digits that getMonthTime reads.
                    if (P3A4DateListFragment.isMonthSelected()) {
                        month = Integer.parseInt(P3A4DateListFragment.getMonth());
                        Util.Log("DMRC", "Enter into this month is:" + month);
                        item.cmdDes = getMonthTime();
                        loanItem.setMonth(month);
                        refreshModel();
                        mActivity.back();
                    }
                }
            }, true));
            break;
        }
        case R.string.wageprepays_money: {
            MmcInputDialog.openInput(this, "请输入金额", MMCUtil.getFloatStr(money),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    MMCUtil.getNumberInputValidator(),
                    new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(final String text) {
                            // Compares against the float's text form, so with money 100.0, typing
                            // "100" still counts as a change because it differs from "100.0".
                            setChanged(!text.equals(String.valueOf(money)));
                            // Accepts digits with an optional decimal part, such as "12" or
                            // "12.5". It rejects ".5", "12." and negative values, which leaves
                            // money unchanged.
                            if(Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(text).matches()) {
                                money = Float.valueOf(text);
                                loanItem.setMoney(money);
                                item.cmdDes = text + "元";
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            } else {
                                MMCUtil.syncPrompt("输入格式有误，请检查");
                            }
                        }
                    });
            break;
        }
        case R.string.paytype: {
            // The pay type can only be changed while adding.
            if (operate != InfoOperate.ADD)
                return;
            mActivity.enter(new PaymentManagerListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object data) {
                    // Unlike the other handlers, this one rebuilds the whole list, so the pay type
                    // row is redrawn from payment.
                    changed = true;
                    payment = (Payment) data;
                    paymentId = payment.getId();
                    loanItem.setPaymentId(paymentId);
                    refreshListView();
                    mActivity.back();
                }
            }, 0));
            break;
        }
        case R.string.remark: {
            MmcInputDialog.openInput(this, "请输入备注", remark,
                    InputType.TYPE_CLASS_TEXT,
                    null,
                    new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(final String text) {
                            setChanged(!text.equals(remark));
                            remark = text;
                            item.cmdDes = text;
                            loanItem.setRemark(remark);
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        }
                    });
            break;
        }
        // Checks in order, employee, then month, then amount above 0, and speaks the first problem
        // it finds. Only when all three pass does it post.
        case R.string.confirmadd: {
            if(employee == null) {
                MMCUtil.syncPrompt("员工不可为空，请选择工资预提的员工");
            } else if (month == 0) {
                MMCUtil.syncPrompt("工资预提的时间不可为空");
            } else if (money <= 0) {
                MMCUtil.syncPrompt("金额不能为空，请输入金额");
            } else {
                addUpdateBalance(true);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Posts the record as a JSON header, with the employee id in its own header. paymentId is
     * copied in first, because syncPaymentData may have changed it without touching loanItem.
     */
    private void addUpdateBalance(final boolean isAdd) {
        MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null, "添加工资预提项");
        loanItem.setPaymentId(paymentId);
        request.setHeader("loan", JSON.toJSONString(loanItem));
        request.setHeader("employeeid", String.valueOf(employee.getId()));
        request.request(MMCUtil.getUrl("api/loan/create.do"), new DefaultIAsyncPostTask(loanItem, isAdd) {
            @Override
            public void onUpdate() {
                // After the update, copies the current local fields into the record and passes it
                // to the opener's handler, which inserts it into its list.
                if (loanItem == null)
                    loanItem = new LoanItem();
                loanItem.setMonth(month);
                loanItem.setEmployee(employee);
                loanItem.setPaymentId(paymentId);
                loanItem.setMoney(money);
                loanItem.setRemark(remark);
                if (handler != null)
                    handler.onRefreshRequest(loanItem);
            }
        });
    }

    @Override
    public String getPromptText() {
        // Returns null for any operation other than ADD or CHECK.
        if(operate == InfoOperate.ADD) return "工资预提添加界面";
        else if(operate == InfoOperate.CHECK) return "工资预提查看界面";
        return null;
    }
}
