/*
 * Edits a working copy of a Consume record through a five-row list: major payment, secondary
 * payment, consume time, remark and confirm. Row clicks go through onCmdItemClicked to editors
 * that change mTempConsume, set dataChanged and refresh the list. Time editing takes two activity
 * steps, date then time, with results arriving in onActivityResult; the year, month, day, hour and
 * min fields carry values between the steps. Confirm recomputes the totals and sends the copy
 * through ConsumeModel.update, with this fragment as callback. An OK response hands the copy to
 * the refresh handler and goes back.
 */
package com.dm.mmc.query.consume;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.SMSDataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.StartActivityRequestCode;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.Option;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ConsumeModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Also serves as the ApiCallback for the update request, so the server reply comes back through
 * syncSuccess(result).
 */
public class UpdateTempConsumeFragment extends CommonListFragment implements ApiCallback<SMSDataResponse<Consume>> {
    /**
     * Holds what MMCUtil.copyObject returned, not the passed object. Every editor writes here, and
     * this object is what gets sent and handed to the handler.
     */
    private final Consume mTempConsume;

    public UpdateTempConsumeFragment(CommonListActivity activity, Consume tempConsume, RefreshRequestHandler handler) {
        super(activity, handler);
        this.mTempConsume = MMCUtil.copyObject(tempConsume, Consume.class);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Rows are added in display order with confirm last; each row is keyed by its string id,
        // which onCmdItemClicked switches on.
        listModel.add(getMajorPaymentItem());
        listModel.add(getSecondaryPaymentItem());
        listModel.add(getConsumeTimeItem());
        listModel.add(getRemarkItem());
        listModel.add(new MmcListItem(R.string.confirm, mActivity));
    }

    private ListItem getMajorPaymentItem() {
        // Joins the payment name, the formatted value and the yuan unit with no separator between
        // them.
        String desc = mTempConsume.getMajorPaymentName() + MMCUtil.getFloatToStr(mTempConsume.getMajorPaymentValue()) + "元";
        return new MmcListItem(R.string.major_pay, mActivity, desc);
    }

    private ListItem getSecondaryPaymentItem() {
        // A secondary value of zero or less shows as "无", whatever name is stored, so an unused
        // secondary payment reads as none.
        String desc = mTempConsume.getSecondaryPaymentValue() > 0 ?
                mTempConsume.getSecondaryPaymentName() + MMCUtil.getFloatToStr(mTempConsume.getSecondaryPaymentValue()) + "元"
                : "无";

        return new MmcListItem(R.string.secondary_pay, mActivity, desc);
    }

    private ListItem getConsumeTimeItem() {
        return new MmcListItem(R.string.consumedate, mActivity
                , MMCUtil.getCommonDateFormat(mTempConsume.getCdate()));
    }

    private ListItem getRemarkItem() {
        return new MmcListItem(R.string.remark, mActivity, mTempConsume.getRemark());
    }

    @Override
    public void onCmdItemClicked(CmdListItem listItem) {
        // Ids not listed here fall through silently, so a new row does nothing until a case is
        // added.
        switch (listItem.cmdStrId) {
            case R.string.confirm:
                onConfirmUpdate();
                break;
            case R.string.consumedate:
                setConsumeTime();
                break;
            case R.string.major_pay:
                setMajorPayment();
                break;
            case R.string.remark:
                setRemark();
                break;
            case R.string.secondary_pay:
                setSecondaryPayment();
                break;
        }
    }

    private boolean isCustomerConsume() {
        return mTempConsume.isCustomerConsume();
    }

    private void popInputDialog(String title, String content, boolean numberInput, InputDialog.IInputHandler callback) {
        // Numeric mode accepts decimals and uses MmcInputDialog.DefaultValidator; text mode passes
        // no validator.
        MmcInputDialog.openInput(this, title, content, numberInput ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT,
                numberInput ? MmcInputDialog.DefaultValidator : null, callback);
    }

    /**
     * Lazily built payment cache, filled once per fragment on first use by getValidPayments.
     */
    private final List<Payment> allPayments = new ArrayList<>();

    private List<Payment> getValidPayments(int exceptId) {
        // The list is rebuilt only while empty: stored payments first, then the cash payment, then
        // an optional reorder by the store's ORDER_PAYMENT_LIST option.
        if (Fusion.isEmpty(allPayments)) {
            List<Payment> payments = PreferenceCache.getPaymentList();

            if (!Fusion.isEmpty(payments)) {
                for (Payment p : payments) {
                    allPayments.add(MMCUtil.copyObject(p, Payment.class));
                }
            }

            // Cash is appended on every build, whether or not any stored payments exist.
            allPayments.add(Payment.getCashPayment());

            //对支付方式重新排序
            String sortedIds = PreferenceCache.getStoreOption(Option.ORDER_PAYMENT_LIST);
            if (!TextUtils.isEmpty(sortedIds)) {
                PreferenceCache.resortByIdJson(sortedIds, allPayments);
            }
        }

        List<Payment> list = new ArrayList<>();

        // Skips the payment already used by the other slot, so major and secondary cannot pick the
        // same method. For example, if the major id is 3, the secondary picker omits id 3.
        for (Payment p : allPayments) {
            if (p.getId() == exceptId) {
                continue;
            }

            list.add(p);
        }
        return list;
    }

    /**
     * Result hook for selectPayment. Only onConfirm must be written; errors default to a forced
     * prompt.
     */
    private interface OnPaymentDataConfirmCallback {
        void onConfirm(Payment selected, float value);

        default void onError(String error) {
            MMCUtil.syncForcePrompt(error);
        }
    }

    private void selectPayment(final String title, String content, int exceptId, OnPaymentDataConfirmCallback callback) {

        List<Payment> payments = getValidPayments(exceptId);

        // Two steps: pick a payment in DataSelector, then type its amount. A non-Payment selection
        // ends the flow with an error.
        DataSelector.enter(mActivity, payments, input -> {
            if (input instanceof Payment) {

                Payment selected = (Payment) input;

                popInputDialog(title, content, true, amountText -> {
                    // Float.parseFloat throws NumberFormatException on text that isn't a number.
                    float value = Float.parseFloat(amountText);

                    // Zero is rejected here, while the customer branch of setMajorPayment accepts
                    // it: entering 0 reports an error instead of calling onConfirm.
                    if (value <= 0) {
                        callback.onError("金额不能小于0！");
                    } else {
                        callback.onConfirm(selected, value);
                    }

                });

            } else {
                callback.onError("请选择一个正确的支付方式！");
            }
        });
    }

    private void setMajorPayment() {
        String content = MMCUtil.getFloatToStr(mTempConsume.getMajorPaymentValue());
        // For a customer consume only the amount can change and the payment method stays as is.
        // Otherwise a method is chosen, excluding the secondary payment's id.
        if (isCustomerConsume()) {
            popInputDialog("请输入会员支付金额", content, true, input -> {
                float value = Float.parseFloat(input);
                if (value < 0) {
                    MMCUtil.syncForcePrompt("支付金额不能小于0！");
                } else {
                    dataChanged = true;

                    mTempConsume.setMajorPaymentValue(value);
                    refreshListView();
                }
            });
        } else {
            selectPayment("请输入会员支付金额", content, mTempConsume.getSecondaryPaymentId(), new OnPaymentDataConfirmCallback() {
                @Override
                public void onConfirm(Payment selected, float value) {
                    dataChanged = true;

                    mTempConsume.setMajorPaymentId(selected.getId());
                    mTempConsume.setMajorPaymentName(selected.getName());
                    mTempConsume.setMajorPaymentValue(value);

                    refreshListView();
                }
            });
        }
    }

    private void setSecondaryPayment() {
        selectPayment("请输入次支付金额", MMCUtil.getFloatToStr(mTempConsume.getSecondaryPaymentValue())
                , mTempConsume.getMajorPaymentId(), new OnPaymentDataConfirmCallback() {
            @Override
            public void onConfirm(Payment selected, float value) {
                dataChanged = true;

                mTempConsume.setSecondaryPaymentId(selected.getId());
                mTempConsume.setSecondaryPaymentName(selected.getName());
                mTempConsume.setSecondaryPaymentValue(value);

                refreshListView();
            }
        });
    }

    //Date 选择之后的requestCode
    private static final int DateSelectCode = 8;
    //Time 选择后的requestCode
    private static final int TimeSelectCode = 9;
    /**
     * Gate for onConfirmUpdate: while false, confirm just leaves without a request. Every editor
     * sets it, and so does parserTime.
     */
    private boolean dataChanged = false;

    /**
     * Extra keys whose meaning depends on the request: year, month and day for the date step; hour
     * and minute for the time step (the third key is unused there).
     */
    private static final String field_time_result_1 = "SelectResult1";
    private static final String field_time_result_2 = "SelectResult2";
    private static final String field_time_result_3 = "SelectResult3";

    /**
     * Carry the chosen date from the first step to the second. hour and min are seeded from the
     * current cdate in setConsumeTime.
     */
    private int year, month, day, hour, min;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK comes from the classic date and time selectors; RESPONSE_CODE_INPUT comes from
        // the simple input activity. Each path has its own request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DateSelectCode) {
                // month is kept 1-based here, matching parserTime, which subtracts one.
                year = data.getIntExtra(field_time_result_1, 0);
                month = data.getIntExtra(field_time_result_2, 0);
                day = data.getIntExtra(field_time_result_3, 0);

                Calendar c = Calendar.getInstance();
                // Seeds the time picker with the chosen date plus the previous hour and minute.
                c.setTime(parserTime(year, month, day, hour, min));
                MMCUtil.timeSelect(mActivity, TimeSelectCode, false, c);
            } else if (requestCode == TimeSelectCode) {
                int selectedHour = data.getIntExtra(field_time_result_1, 0);
                int selectedMin = data.getIntExtra(field_time_result_2, 0);

                // Joins the selected hour and minute with the year, month and day stored by the
                // date step.
                Date date = parserTime(year, month, day, selectedHour, selectedMin);

                mTempConsume.setCdate(date);

                updateCmdDesc(R.string.consumedate, MMCUtil.getCommonDateFormat(date));
                refreshModel();
            }
        } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {

            if (requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE) {
                SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                    @Override
                    public void onError() {
                        Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInputDate(Date date) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        year = calendar.get(Calendar.YEAR);
                        // Calendar months are 0-based, so March gives MONTH 2 and is stored as 3.
                        month = calendar.get(Calendar.MONTH) + 1;
                        day = calendar.get(Calendar.DAY_OF_MONTH);

                        //设置一个默认时间
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);

                        MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME, false, true
                                , false, calendar);
                    }
                });
            } else if (requestCode == StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME) {
                SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                    @Override
                    public void onError() {
                        Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInputTime(int hour, int minute) {
                        // The parameters shadow the hour and min fields, so those fields keep
                        // their earlier values.
                        Date date = parserTime(year, month, day, hour, minute);

                        mTempConsume.setCdate(date);

                        updateCmdDesc(R.string.consumedate, MMCUtil.getCommonDateFormat(date));
                        refreshModel();
                    }
                });
            }

        }
    }

    /**
     * Builds the date from the current Calendar instance with seconds and milliseconds zeroed;
     * month is 1-based, so month 1 becomes Calendar.MONTH 0. It also sets dataChanged. Because of
     * that, finishing only the date step (through the preseed call) already marks the record as
     * changed.
     */
    private Date parserTime(int year, int month, int day, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        dataChanged = true;

        return calendar.getTime();
    }

    /**
     * Captures the current hour and minute first, so either time step starts from the existing
     * time. The preference decides which selector path is used.
     */
    private void setConsumeTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mTempConsume.getCdate());

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);

        //判断开关是否打开，打开则使用极简时间输入导航
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false
                    , false, true, calendar);
        } else {
            MMCUtil.startDateSelect(mActivity, DateSelectCode, false, false
                    , calendar);
        }
    }

    private void setRemark() {
        popInputDialog("请输入备注", mTempConsume.getRemark(), false, input -> {
            // Any confirmed remark counts as a change, even one equal to the old text.
            dataChanged = true;

            mTempConsume.setRemark(input);
            updateCmdDesc(R.string.remark, input);

            refreshModel();
        });
    }

    /**
     * If nothing changed, the screen closes with no network call.
     */
    private void onConfirmUpdate() {
        if (!dataChanged) {
            mActivity.back();
            return;
        }

        // Both totals come from the two payment values: a major of 30 plus a secondary of 20 gives
        // a shouldPay and realPay of 50.
        mTempConsume.setShouldPay(mTempConsume.getMajorPaymentValue() + mTempConsume.getSecondaryPaymentValue());
        mTempConsume.setRealPay(mTempConsume.getShouldPay());

        // The reply arrives in syncSuccess(result) on this fragment.
        ApiModel.Builder.getInstance(ConsumeModel.class)
                .context(mActivity).progress(true)
                .get().update(mTempConsume, this);
    }

    @Override
    public void syncSuccess(SMSDataResponse<Consume> result) {
        // On a non-OK code the server's text is shown and the screen stays open, so the edit can
        // be retried.
        if (result.getCode() != IResponseCode.RC_OK) {
            MMCUtil.syncForcePrompt(result.getResult());
        } else {
            MMCUtil.syncPrompt("快速结账记录修改成功！");

            // The handler receives the local edited copy, not a Consume from the response.
            if (handler != null) {
                handler.onRefreshRequest(mTempConsume);
            }

            mActivity.back();
        }
    }

    @Override
    public String getPromptText() {
        return "快速结账记录修改窗口";
    }

    /**
     * The no-argument callback variant has nothing to do here.
     */
    @Override
    public void syncSuccess() {

    }
}
