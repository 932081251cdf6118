/*
 * Shows one consume record as a spoken list screen, either read-only or editable depending on the
 * InfoOperate passed in. Edits go to a working copy, a local list of detail rows and separate
 * major and secondary payment fields. calculationShouldPay rebalances the two payments whenever
 * details change. On submit, consumeUpdate writes these fields back into the copy and posts it to
 * the server. After a successful update it may send a change SMS, sends a WeChat notice for
 * customer consumes, passes the server's record to the caller's handler and goes back. The
 * reservation and customer card data are fetched in the background and redraw the list when they
 * arrive. In read-only mode the screen offers resending the SMS, sending a WeChat message and
 * printing a receipt.
 */
package com.dm.mmc.query.consume;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment.RefreshRequestHandler;
import com.dm.bean.Sms;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.SmsListFragment;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.StartActivityRequestCode;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.DataSelectedFragment;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.SendSmsResult;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.SmsType;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.elvator.support.app.InputDialog.DefaultValidator;
import static com.dm.mmc.MMCUtil.arrayToHashSet;
import static com.dm.mmc.MMCUtil.formatByRes;
import static com.dm.mmc.MMCUtil.formatPaymentName;
import static com.dm.mmc.MMCUtil.getCommonDateFormat;
import static com.dm.mmc.MMCUtil.getFloatStr;
import static com.dm.mmc.MMCUtil.getFloatToStr;
import static com.dm.mmc.MMCUtil.getNumberInputValidator;
import static com.dm.mmc.MMCUtil.getUrl;
import static com.dm.mmc.MMCUtil.syncEmployeeList;
import static com.dm.mmc.MMCUtil.syncForcePrompt;
import static com.dm.mmc.MMCUtil.syncPrompt;

/**
 * 消费记录查看/修改界面
 */
public class ConsumeInfoListFragment extends CommonInfoListFragment {

    /**
     * Intent extra keys reused by both picker steps. The date result carries year, month and day
     * under them, and the time result carries hour, minute and second under the same three keys.
     */
    private final static String field_time_result_1 = "SelectResult1";
    private final static String field_time_result_2 = "SelectResult2";
    private final static String field_time_result_3 = "SelectResult3";

    /**
     * Payment ids whose amount and type cannot be changed here. selectPayment always excludes
     * them, and checkPaymentUnmodifiable treats them as fixed when totals are rebalanced.
     */
    private final static Integer[] unmodifiable_payment_ids = { PaymentType.MP.getId(),
            PaymentType.WXH.getId(), PaymentType.SQB.getId(), PaymentType.POINTS.getId()};

    /**
     * Working record built with MMCUtil.copyObject from the constructor argument. Remark and date
     * edits are written into it directly, and consumeUpdate writes the staged payments and details
     * into it before it is serialized.
     */
    private final Consume consume;  //  查询到的消费对象信息
    /**
     * A second copyObject of the same argument, so its values stay as they were when the screen
     * opened. It decides whether the debt row is shown, gives the original real pay for the SMS
     * and is the base for the real-pay difference.
     */
    private final Consume consumeCopy;  //  查询到的消费对象快照，用于校验修改前后的变化

    /**
     * When true, setRealPay is allowed, major pay edits change only the amount, secondary pay is
     * edited without choosing a payment, the secondary row is hidden while unused, and
     * calculationShouldPay does nothing.
     */
    private final boolean fastCheckoutLog;  //  是否为快速结账日志
    /**
     * Staged payment values, loaded from the record in init and changed by the setters and
     * calculationShouldPay. They reach the record only inside consumeUpdate, so cancelling the
     * screen leaves the record's payments untouched.
     */
    private int majorPayId;
    private String majorPayName;
    private float majorPayValue;
    private int secondaryPayId;
    private String secondaryPayName;
    private float secondaryPayValue;
    /**
     * Display mode stamped on every detail row, including rows added later through addService, so
     * that all rows render in the same mode.
     */
    private ConsumeDetail.ShowModelEnum showModelEnum;  //  服务详单显示模式

    /**
     * Date chosen in the first picker step and held until the time step finishes. month is 1-based
     * here; both time handlers subtract 1 before setting Calendar.MONTH.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Shared calendar that both time handlers set field by field. Only the six fields they set are
     * replaced.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Starts true and is set false as soon as the user chooses an action on a detail row. While
     * true, consumeUpdate zeroes every detail's real pay before uploading.
     */
    private boolean bNeedDistributionInServer = true;   //  是否由服务器进行服务实收的分配

    /**
     * Null until the background query in init returns a reservation. fillListView and the detail
     * editors read it.
     */
    private Reservation reservation;    //  预约信息
    /**
     * Stays null unless the customer query succeeds. Deleting a detail only gives counts back when
     * the map is present.
     */
    private Map<Integer, OnceCardInfo> remainCountsMap; //  客户的次卡信息
    private boolean isCountsCardConsume = false;    //  是否为次卡消费的消费记录

    /**
     * Detail rows shown in the list and uploaded on submit. It starts with the working record's
     * own detail objects, and add and delete operate on this list.
     */
    private final List<ConsumeDetail> consumeDetails = new ArrayList<>();

    /**
     * Called by the parent screen. infoOperate picks check or update mode, and requestHandler
     * receives the server's updated record after a successful submit.
     */
    public ConsumeInfoListFragment(CommonListActivity activity, Consume consume,
                                   boolean fastCheckoutLog, InfoOperate infoOperate, RefreshRequestHandler requestHandler) {
        super(activity, requestHandler, infoOperate);
        this.fastCheckoutLog = fastCheckoutLog;
        this.consume = MMCUtil.copyObject(consume, Consume.class);
        this.consumeCopy = MMCUtil.copyObject(consume, Consume.class);
        // Must run after both copies are assigned, because it reads the working record.
        init();
    }

    /**
     * Loads the staged payment fields and the detail list from the working record, then starts up
     * to two background queries. Each query redraws the list when it succeeds; failures leave the
     * related fields unchanged.
     */
    private void init() {
        majorPayId = consume.getMajorPaymentId();
        majorPayName = consume.getMajorPaymentName();
        majorPayValue = consume.getMajorPaymentValue();
        secondaryPayId = consume.getSecondaryPaymentId();
        secondaryPayName = consume.getSecondaryPaymentName();
        secondaryPayValue = consume.getSecondaryPaymentValue();
        showModelEnum = consume.isPointConsume() ? ConsumeDetail.ShowModelEnum.POINTS_CONSUME : ConsumeDetail.ShowModelEnum.CONSUME;
        // When the record has no details, consumeDetails stays empty and the total getters fall
        // back to the record's own shouldPay and realPay.
        if (!Fusion.isEmpty(consume.getConsumeDetail())) {
            for (ConsumeDetail consumeDetail : consume.getConsumeDetail()) {
                consumeDetail.showModelEnum = showModelEnum;
                consumeDetails.add(consumeDetail);
            }
        }
        // In update mode, service prices for the record's grade are synced ahead of editing. The
        // callback ignores the result.
        if (isModifyModel()) MMCUtil.syncServicePrice(mActivity, consume.getGradeId(), gradeInfo -> {});
        // Only records tied to a reservation (rid above 0) query it. progress(false) means no
        // dialog is shown, so the reservation row appears only after refreshListView runs.
        if (consume.getRid() > 0) {
            ReservationModel model = ApiModel.Builder.getInstance(ReservationModel.class).progress(false).get();
            model.queryReservationById(consume.getRid(), new DefaultApiCallback<DataResponse<Reservation>>() {
                @Override
                public void syncSuccess(DataResponse<Reservation> result) {
                    if (result.getCode() == IResponseCode.RC_OK && result.getObject() != null) {
                        reservation = result.getObject();
                        refreshListView();
                    }
                }
            });
        }
        // The customer query supplies the counts-card map and flag. Once the flag is true, the
        // redraw switches fillListView to the counts-card branch, which drops the payment rows.
        if (consume.getCustomerId() > 0) {
            CustomerModel model = ApiModel.Builder.getInstance(CustomerModel.class).progress(false).get();
            model.queryCustomerById(consume.getCustomerId(), new DefaultApiCallback<DataResponse<Customer>>() {
                @Override
                public void syncSuccess(DataResponse<Customer> result) {
                    if (result.getCode() == IResponseCode.RC_OK && result.getObject() != null) {
                        remainCountsMap = result.getObject().getRemainCountsMap();
                        isCountsCardConsume = result.getObject().isCountsCard();
                        refreshListView();
                    }
                }
            });
        }
    }

    @Override
    public String getPromptText() {
        if (operate == InfoOperate.CHECK) return "消费记录查看界面";
        else return "消费记录修改界面";
    }

    /**
     * Handles two two-step date flows. The standard picker returns RESULT_OK, and the simple input
     * screen returns RESPONSE_CODE_INPUT. In each flow the date step stores year, month and day
     * and opens the time step, seeded with the current consume time. The time step builds the
     * final date, stores it and updates the date row.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            if (request == StartActivityRequestCode.REQUESTCODE_DATESELECT) { //   选择日期
                // Extras that are missing default to 0.
                year = data.getIntExtra(field_time_result_1, 0);
                month = data.getIntExtra(field_time_result_2, 0);
                day = data.getIntExtra(field_time_result_3, 0);
                // A local calendar that shadows the field. It only seeds the time picker with the
                // record's existing time and does not touch the staged date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(consume.getCdate());
                MMCUtil.timeSelect(mActivity, StartActivityRequestCode.REQUESTCODE_TIMESELECT, false, calendar);
            } else if (request == StartActivityRequestCode.REQUESTCODE_TIMESELECT) { //  选择时间
                int hour = data.getIntExtra(field_time_result_1, 0);
                int minute = data.getIntExtra(field_time_result_2, 0);
                int second = data.getIntExtra(field_time_result_3, 0);
                // The stored month is 1-based, so a chosen month of 3 is set as Calendar.MONTH 2.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                consume.setCdate(calendar.getTime());
                // Sets the changed flag that the confirm-update command tests, so a later confirm
                // submits instead of just going back.
                setChanged(true);
                updateCmdDesc(R.string.consumedate, getCommonDateFormat(calendar.getTime()));
                refreshModel();
            }
        } else if (result == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
            if (request == StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE) {    //  选择日期
                SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                    @Override
                    public void onError() {
                        Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInputDate(Date date) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Converted to the same 1-based month the standard picker returns, so
                        // onInputTime can subtract 1 exactly as the other flow does.
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH) + 1;
                        day = calendar.get(Calendar.DAY_OF_MONTH);
                        calendar.setTime(consume.getCdate());
                        MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME, false, true, false, calendar);
                    }
                });

            } else if (request == StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME) { //  选择时间
                SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                    @Override
                    public void onError() {
                        Toast.makeText(mActivity, "您输入的时间有误！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onInputTime(int hour, int minute) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // The simple time input gives only hours and minutes, so seconds are
                        // forced to 0.
                        calendar.set(Calendar.SECOND, 0);
                        consume.setCdate(calendar.getTime());
                        setChanged(true);
                        updateCmdDesc(R.string.consumedate, getCommonDateFormat(calendar.getTime()));
                        refreshModel();
                    }
                });

            }
        }
    }

    /**
     * Builds the rows in this order: customer name, detail rows, then a payment block that depends
     * on the record type, then remark, date and finally the mode's command rows. It runs again on
     * every refresh, so rows appear as the background queries fill their fields.
     */
    @Override
    public void fillListView(List<ListItem> datalist) {
        if (consume.isCustomerConsume()) {
            datalist.add(new MmcListItem(R.string.customername, mActivity, consume.getCname()));
        }
        datalist.addAll(consumeDetails);
        // Point-redeemed records show only the points used. They have no add-service row and no
        // payment rows.
        if (consume.isPointConsume()) {
            datalist.add(new MmcListItem(R.string.points, mActivity, getFloatToStr(consume.getPointPaymentValue())));
        } else if (!isCountsCardConsume) {  //  非计次卡消费
            if (isModifyModel()) datalist.add(new MmcListItem(R.string.addservice, mActivity));
            // The prepaid reservation note appears only after the async query has returned a
            // reservation that isPay reports as paid.
            if (reservation != null && reservation.isPay()) {
                datalist.add(new MmcListItem(R.string.reservation_wx,
                        String.format(Locale.CHINA, "用户已通过预约支付%s元%s",
                                getFloatToStr(reservation.getOrderTotalPay()),
                                reservation.getCouponMoney() > 0 ? String.format(Locale.CHINA,
                                        "其中优惠%s元", reservation.getCouponMoney()) : "")));
            }
            // Should-pay is always the sum over the current detail rows, so it follows adds,
            // deletes and edits at once.
            datalist.add(new MmcListItem(R.string.shouldpay, "账单总应收金额", getFloatToStr(getDetailTotalShouldPay()) + "元"));
            if (isModifyModel()) {
                datalist.add(new MmcListItem(R.string.major_pay, mActivity, getMajorPaymentInfo()));
                // For a fast checkout record with no secondary payment the row is hidden. A normal
                // record always shows it so that one can be added.
                if (!fastCheckoutLog || secondaryPayId > 0)
                    datalist.add(new MmcListItem(R.string.secondary_pay, mActivity, getSecondaryPaymentInfo()));
            } else {
                datalist.add(new MmcListItem(R.string.realpay, "账单总实收金额", getFloatToStr(getDetailTotalRealPay()) + "元"));
                if (consume.getPoints() > 0)
                    datalist.add(new MmcListItem(R.string.points, mActivity, getFloatToStr(consume.getPoints())));
                // In check mode, major pay is listed when it has an amount or when its id is -2,
                // and secondary pay only when its amount is above 0.
                if (majorPayValue > 0 || majorPayId == -2) datalist.add(new MmcListItem(R.string.major_pay, mActivity, getMajorPaymentInfo()));
                if (secondaryPayValue > 0) datalist.add(new MmcListItem(R.string.secondary_pay, mActivity, getSecondaryPaymentInfo()));
            }
            // Whether the debt row appears depends on the snapshot; the amount shown comes from
            // the working record.
            if (consumeCopy.getDebt() > 0) datalist.add(new MmcListItem(R.string.debt_consume, formatByRes(mActivity, R.string.debt_command_value, getFloatToStr(consume.getDebt()))));
        } else {
            if (isModifyModel()) datalist.add(new MmcListItem(R.string.addservice, mActivity));
        }
        datalist.add(new MmcListItem(R.string.remark, mActivity, consume.getRemark()));
        datalist.add(new MmcListItem(R.string.consumedate, mActivity, getCommonDateFormat(consume.getCdate())));
        if (operate == InfoOperate.UPDATE) {  //  消费记录修改
            datalist.add(new MmcListItem(R.string.confirmupdate, mActivity));
        } else {
            if (consume.isCustomerConsume()) {
                datalist.add(new MmcListItem(R.string.sendsmscustomer,"补发短信"));
                datalist.add(new MmcListItem(R.string.send_wechat_message, mActivity));
            }
            datalist.add(new MmcListItem(R.string.printreceipt, mActivity));
        }
    }

    @Override
    public void onDataItemClicked(ListItem object) {
        if (object instanceof ConsumeDetail) {
            ConsumeDetail consumeDetail = (ConsumeDetail) object;
            if (operate == InfoOperate.UPDATE) {    //  可以修改
                // Receives the InfoOperate chosen on the operation screen: DELETE or an edit.
                RefreshRequestHandler handler = obj -> {  //  操作处理逻辑
                    // After any detail action, the existing detail real pay values are kept on
                    // submit instead of being zeroed for server distribution.
                    bNeedDistributionInServer = false;
                    InfoOperate infoOperate = (InfoOperate) obj;
                    if (infoOperate == InfoOperate.DELETE) {
                        ConfirmDialog.open(mActivity, "确定要删除该服务项目吗？", b -> {
                            if (b) {
                                setChanged(true);
                                // Removes the row from the working list only; nothing reaches the
                                // server until confirm update.
                                consumeDetails.remove(consumeDetail);
                                calculationShouldPay();
                                syncPrompt("删除成功！");
                                // Gives deducted card counts back to the in-memory counts map so
                                // that a re-added service can use them again. If the service has
                                // no entry, one is created with 0 counts and the detail's expiry.
                                // A plain count is then added, for example 3 remaining plus 2
                                // deducted gives 5. When per-item deduction details exist, they
                                // are appended instead.
                                if (remainCountsMap != null && consumeDetail.isUsedOffCounts()) {
                                    OnceCardInfo countsInfo = remainCountsMap.get(consumeDetail.getServiceId());
                                    if (countsInfo == null) {
                                        countsInfo = new OnceCardInfo();
                                        countsInfo.setServiceId(consumeDetail.getServiceId());
                                        countsInfo.setExpiredTime(consumeDetail.getOffCountsExpiredTime());
                                        countsInfo.setCounts(0);
                                        remainCountsMap.put(consumeDetail.getServiceId(), countsInfo);
                                    }
                                    if (Fusion.isEmpty(consumeDetail.getOffCountsDetail())) {
                                        // intValue drops any fractional part of the deducted
                                        // count.
                                        countsInfo.setCounts(countsInfo.getCounts() + consumeDetail.getOffCounts().intValue());
                                    } else {
                                        countsInfo.appendDetails(consumeDetail.getOffCountsDetail());
                                    }
                                }
                            }
                            // Runs whether or not the delete was confirmed, closing the operation
                            // screen.
                            mActivity.back();
                        });
                    } else {    //  修改
                        // Closes the operation screen first, so going back from the detail editor
                        // returns to this list.
                        mActivity.back();
                        mActivity.enter(new ConsumeDetailInfoListFragment(mActivity, consumeDetail, consume, reservation, updatedDetail -> {
                            setChanged(true);
                            //  计算应收金额
                            calculationShouldPay();
                            syncPrompt("修改成功");
                            mActivity.back();
                        }, infoOperate, remainCountsMap, isCountsCardConsume));
                        refreshModel();
                    }

                };
                CommonOperateListFragment operateListFragment = new CommonOperateListFragment(mActivity, "服务项操作界面", handler);
                mActivity.enter(operateListFragment);
            } else {    //  不能修改，仅保持浏览
                // Read-only view with no callback, so nothing on this screen can change.
                mActivity.enter(new ConsumeDetailInfoListFragment(mActivity, consumeDetail, consume, reservation, null, InfoOperate.CHECK, remainCountsMap, isCountsCardConsume));
            }

        }
    }

    /**
     * Command rows are split by mode. Check mode handles SMS, printing and WeChat. Update mode
     * handles the edit commands and submit.
     */
    @Override
    public void onCmdItemClicked(CmdListItem object) {
        CmdListItem cmdListItem = object;
        if (!isModifyModel()) {
            switch (cmdListItem.cmdStrId) {
                case R.string.sendsmscustomer:
                    ConfirmDialog.open(mActivity, "确认要发送消费短信吗？", isTrue -> {
                        if (isTrue) sendNotifySms();
                    });
                    break;
                case R.string.printreceipt:
                    // Printing resolves an employee for each detail from the cached list, so the
                    // list is synced first when the cache is empty.
                    if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
                        syncEmployeeList(this, handler -> printTicket());
                    } else {
                        printTicket();
                    }
                    break;
                case R.string.send_wechat_message:
                    ConfirmDialog.open(mActivity, "确认要发送微信消息吗？", b -> {
                        if (b) {
                            NotificationModel.getInstance(mActivity).consumeNotify(consume.getId(), 0, true, 0, new DefaultApiCallback<>());
                        }
                    });
                    break;
                default:
                    break;
            }
        } else {
            switch (cmdListItem.cmdStrId) {
                case R.string.consumedate:  //  消费日期修改
                    setConsumeTime();
                    break;
                case R.string.confirmupdate:    //  提交修改
                    // If nothing was marked changed, confirm simply leaves without posting.
                    if (changed) {
                        consumeUpdate();
                    } else {
                        mActivity.back();
                    }
                    break;
                case R.string.addservice:   //  添加服务
                    addService();
                    break;
                case R.string.realpay:
                    setRealPay();
                    break;
                case R.string.major_pay:
                    setMajorPay();
                    break;
                case R.string.secondary_pay:
                    setSecondaryPay();
                    break;
                case R.string.remark:
                    setRemark();
                    break;
            }
        }
    }

    /**
     * Builds the add-service editor with a callback that marks each new detail as added, applies
     * the current display mode, appends it and rebalances payments. Counts-card consumes open the
     * editor screen itself; others go straight to its service selection through setService.
     */
    private void addService() {
        ConsumeDetailInfoListFragment listFragment = new ConsumeDetailInfoListFragment(mActivity, obj -> {
            if (obj instanceof ConsumeDetail) {
                setChanged(true);
                ConsumeDetail addConsumeDetail = (ConsumeDetail) obj;
                addConsumeDetail.showModelEnum = showModelEnum;
                addConsumeDetail.isAddModel = true;
                consumeDetails.add(addConsumeDetail);
                //  计算应收金额
                calculationShouldPay();
            }
            // Redraws even when the callback returns something other than a detail.
            refreshModel();
        }, reservation, consume.getGradeId(), remainCountsMap, isCountsCardConsume);
        if (isCountsCardConsume) {
            mActivity.enter(listFragment);
        } else {
            listFragment.setService();
        }
    }

    /**
     * Returns at once for normal records. For fast checkout records, the entered amount is written
     * to both the record's real pay and its major payment value.
     */
    private void setRealPay() { //  只有快速结账才有实际支付金额
        if (!fastCheckoutLog) return;
        inputDecimalNumber(R.string.realpay, getFloatStr(consume.getRealPay()), value -> {
            setChanged(true);
            float realPay = Float.parseFloat(value);
            consume.setRealPay(realPay);
            consume.setMajorPaymentValue(realPay);
            updateCmdDesc(R.string.realpay, getFloatToStr(realPay) + "元");
            refreshModel();
            speakItem(R.string.realpay);
        });
    }

    /**
     * Three cases. Unmodifiable payments only get a prompt. Id -2 or fast checkout records change
     * only the amount. Other records pick a payment type first, then enter the amount.
     */
    private void setMajorPay() {
        if (arrayToHashSet(unmodifiable_payment_ids).contains(majorPayId)) {
            syncPrompt("当前支付内容无法修改！");
        } else {
            // For id -2 the prompt uses the customer-pay label instead of major pay.
            if (majorPayId == -2 || fastCheckoutLog) {   //  主支付id为-2或者快速结账时只修改金额
                inputDecimalNumber(fastCheckoutLog ? R.string.major_pay : R.string.customer_pay_value, getFloatToStr(majorPayValue), value -> {
                    setChanged(true);
                    majorPayValue = Float.parseFloat(value);
                    updateCmdDesc(R.string.major_pay, getMajorPaymentInfo());
                    refreshModel();
                    speakItem(R.string.major_pay);
                });
            } else {
                // The chosen payment's id and name are applied only inside the amount callback, so
                // cancelling the amount keeps the old payment. The selector excludes the "none"
                // entry (id 0) and the current secondary payment, and for non-customer records
                // also id -2.
                selectPayment(obj -> {
                    if (obj instanceof Payment) {
                        Payment payment = (Payment) obj;
                        mActivity.back();
                        inputDecimalNumber(R.string.major_pay, getFloatToStr(majorPayValue), value -> {
                            setChanged(true);
                            majorPayId = payment.getId();
                            majorPayName = payment.getName();
                            majorPayValue = Float.parseFloat(value);
                            updateCmdDesc(R.string.major_pay, getMajorPaymentInfo());
                            refreshModel();
                            speakItem(R.string.major_pay);
                        });
                    }
                }, 0, secondaryPayId, consume.getCustomerId() > 0 ? 0 : -2);   //  排除“不选择”项和补差价支付，非客户消费还排除id为-2的支付
            }
        }
    }

    /**
     * Unmodifiable payments only get a prompt. Fast checkout records change only the amount.
     * Normal records pick a payment, where the "none" entry clears the secondary payment, and then
     * enter an amount.
     */
    private void setSecondaryPay() {
        if (arrayToHashSet(unmodifiable_payment_ids).contains(secondaryPayId)) {
            syncPrompt("当前支付内容无法修改！");
        } else {
            if (fastCheckoutLog) {  //  快速结账消费可以直接修改补差价支付金额
                inputDecimalNumber(R.string.secondary_pay, getFloatToStr(secondaryPayValue), value -> {
                    setChanged(true);
                    secondaryPayValue = Float.parseFloat(value);
                    updateCmdDesc(R.string.secondary_pay, getSecondaryPaymentInfo());
                    refreshModel();
                    speakItem(R.string.secondary_pay);
                });
            } else {    //  正常消费记录
                selectPayment(obj -> {
                    if (obj instanceof Payment) {
                        Payment payment = (Payment) obj;
                        // Id 0 is the "none" entry that selectPayment adds when 0 is not excluded.
                        // Here it clears all three secondary fields at once, with no amount
                        // dialog.
                        if (payment.getId() == 0) { //  不选择则清空补差支付内容
                            secondaryPayId = 0;
                            secondaryPayValue = 0;
                            secondaryPayName = "";
                        } else {    //  选择了补差支付项
                            // Suggests whatever the major payment leaves uncovered. For example,
                            // should-pay 100 and major 80 suggest 20, while major 120 gives -20,
                            // which is clamped to 0.
                            float defaultValue = getDetailTotalShouldPay() - majorPayValue; //  默认值金额是服务总应收金额-主支付金额
                            if (defaultValue < 0) defaultValue = 0;
                            inputDecimalNumber(R.string.secondary_pay, getFloatToStr(defaultValue), value -> {
                                setChanged(true);
                                secondaryPayId = payment.getId();
                                secondaryPayName = payment.getName();
                                secondaryPayValue = Float.parseFloat(value);
                                updateCmdDesc(R.string.secondary_pay, getSecondaryPaymentInfo());
                                refreshModel();
                                speakItem(R.string.secondary_pay);
                            });
                        }
                        // Closes the selection screen. The amount dialog, if any, applies its
                        // values later in its own callback.
                        mActivity.back();
                    }
                }, majorPayId, -2);   //  排除当前主支付和id为-2的支付
            }
        }
    }

    private void setRemark() {
        inputText(R.string.remark, consume.getRemark(), value -> {
            setChanged(true);
            consume.setRemark(value);
            updateCmdDesc(R.string.remark, value);
            refreshModel();
        });
    }

    /**
     * Starts the date step of the flow chosen in preferences, seeded with the current consume
     * time. Both steps finish in onActivityResult.
     */
    private void setConsumeTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(consume.getCdate());
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, true, calendar);
        } else {
            MMCUtil.startDateSelect(mActivity, StartActivityRequestCode.REQUESTCODE_DATESELECT, false, false, calendar);
        }
    }

    private void consumeUpdate() {
        consumeUpdate(false);
    }

    /**
     * Validates and submits the staged edits. forceContinue is true only on the second call, made
     * after the user agreed to submit although the paid total differs from the detail real pay
     * sum.
     */
    private void consumeUpdate(boolean forceContinue) {
        // A record with no service rows cannot be submitted.
        if (Fusion.isEmpty(consumeDetails)) {
            syncPrompt("服务不能为空，请添加服务");
            return;
        }
        final float majorAndSecondaryPaySum = majorPayValue + secondaryPayValue;
        // Exact float comparison. For example, major 80 plus secondary 20 is 100, and details
        // whose real pay sums to 90 bring up the confirmation. Agreeing calls this method again
        // with forceContinue.
        if (majorAndSecondaryPaySum != getDetailTotalRealPay() && !forceContinue) {
            ConfirmDialog.open(this, "服务项目实收之和不等于实际支付金额，是否将实际金额按服务价格" +
                    "分配到各个服务详单的实收并进行修改操作？", b -> {
                if (b) consumeUpdate(true);
            });
        } else {
            // Zeroed real pay values tell the server to spread the paid total over the details by
            // price. This is skipped once a detail was edited or deleted here.
            if (bNeedDistributionInServer) {    //  如果由服务器进行服务实收的分配，那么就将实收清零
                int size = consumeDetails.size();
                for (int i = 0; i < size; i++) {
                    consumeDetails.get(i).setRealPay(0f);
                }
            }
            consume.setConsumeDetail(consumeDetails);   //  设置详单
            //  清空详单优惠
            for (ConsumeDetail consumeDetail : consumeDetails) {
                // Every detail's benefit is reset to 0 before upload.
                consumeDetail.setBenefit(0f);
            }
            //  主支付方式相关信息
            consume.setMajorPaymentId(majorPayId);
            consume.setMajorPaymentName(majorPayName);
            consume.setMajorPaymentValue(majorPayValue);
            //  补差支付方式相关信息
            consume.setSecondaryPaymentId(secondaryPayId);
            consume.setSecondaryPaymentName(secondaryPayName);
            consume.setSecondaryPaymentValue(secondaryPayValue);

            // Point-redeemed records upload no cash payment: major id -2 with value 0, no
            // secondary payment and real pay 0, whatever was staged.
            if (consume.isPointConsume()) { //  积分抵扣
                consume.setMajorPaymentValue(0);
                consume.setMajorPaymentId(-2);
                consume.setRealPay(0);
                consume.setSecondaryPaymentId(0);
                consume.setSecondaryPaymentValue(0);
            } else {    //  正常消费
                //  修改应收
                consume.setShouldPay(getDetailTotalShouldPay());
                //  设置实际支付金额
                consume.setRealPay(majorAndSecondaryPaySum);
            }

            Log.d("DM_DEBUG", "consume: " + consume.toJSONString());

            // Positive when the updated real pay is higher than at opening. A nonzero value is
            // needed for the card-balance SMS branch.
            float changeValue = consume.getRealPay() - consumeCopy.getRealPay();    // 差值计算
            // Both SMS settings are read before the request, so the callbacks use the settings as
            // they were at submit time.
            final int uploadMethod = SmsSettingsListFragment.getInstance(mActivity).getSmsSendMethod();
            final int modifyType = SmsSettingsListFragment.getInstance(mActivity).getModifySmsMethod();

            MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "修改消费记录");
            // The record id and the full serialized record travel as request headers.
            asyncPostDialog.setHeader("id", String.valueOf(consume.getId()));
            asyncPostDialog.setHeader("consume", consume.toJSONString());
            // The server is told not to notify; for customer consumes afterSmsHandler sends the WeChat
            // notice itself once the update succeeds.
            asyncPostDialog.setHeader("sendWx", String.valueOf(false));    //  不在此处发起微信消息提醒，改由修改成功后发起
            asyncPostDialog.request(getUrl("api/consume/updatev2.do"), new ApiResponseIAsyncPostTask() {
                @Override
                public boolean onSuccess() {
                    syncForcePrompt(fastCheckoutLog ? "修改快速结账消费记录成功" : "修改消费记录成功");
                    // The server's copy of the record, parsed by handleResponse below.
                    Consume remoteConsume = ((DataResponse<Consume>) response).getObject();
                    // The last step shared by every success path. It hands the server's record,
                    // with the local grade id and name copied in, to the caller's handler and
                    // leaves the screen. Customer records first wait for the WeChat notice call to
                    // return.
                    RefreshRequestHandler afterSmsHandler = s -> {  //  短信处理完成后的回调
                        if (consume.getCustomerId() == 0) {
                            if (handler != null) {
                                remoteConsume.setGradeId(consume.getGradeId());
                                remoteConsume.setGradeName(consume.getGradeName());
                                handler.onRefreshRequest(remoteConsume);
                            }
                            mActivity.back();
                        } else {
                            //  这边发起微信消费消息提醒
                            NotificationModel.consumeWechatNotify(mActivity, consume.getCustomerId(), consume.getId(), 0, 1, resp -> {
                                if (handler != null) {
                                    remoteConsume.setGradeId(consume.getGradeId());
                                    remoteConsume.setGradeName(consume.getGradeName());
                                    handler.onRefreshRequest(remoteConsume);
                                }
                                mActivity.back();
                            });
                        }
                    };
                    //  消费记录修改成功且支付方式是卡支付(主支付)
                    if (remoteConsume.getMajorPaymentId() == PaymentType.VIP.getId() && changeValue != 0) {
                        // Runs only when the server reports the major payment as card payment and
                        // real pay changed. It fetches the customer for the current balance and
                        // SMS policy.
                        MMCUtil.getCustomerInfoById(ConsumeInfoListFragment.this, consume.getCustomerId(), cResponse -> {
                            Customer customer = (Customer) cResponse;
                            // initItem runs before the SMS policy is read.
                            customer.initItem();
                            // Only a policy of exactly 0xFF continues to the SMS. Any other value
                            // skips it but still completes through afterSmsHandler.
                            if (customer.getSmsPolicy() != 0xFF) {  //  不发送短信
                                afterSmsHandler.onRefreshRequest(null);
                                return;
                            }
                            // The SMS carries the balance after the change, the new and original
                            // real pay, and the detail text.
                            Sms sms = new Sms();
                            sms.setMoneyAfterConsume(customer.getBalance());
                            sms.setRealPay(consume.getRealPay());
                            sms.setOriginRealPay(consumeCopy.getRealPay());
                            sms.setSmsType(SmsType.MODIFYCONSUME);
                            sms.consumeDetails = consume.getConsumeDetailContentDisplay();
                            //  发送短信
                            SmsListFragment fragment = new SmsListFragment(mActivity, customer, sms, consume.getId(), afterSmsHandler);
                            // modifyType 0 sends at once. uploadMethod 1 sends through the server,
                            // 2 through a remote device, and any other value from this phone.
                            if (modifyType == 0) {
                                mActivity.enter(fragment);
                                if (uploadMethod == 1) fragment.sendSmsByCloud(consume.getId());// 通过服务器发送
                                else if (uploadMethod == 2) fragment.sendSmsByRemote();
                                else fragment.sendSmsByLocate();   // 当前设备未设置短信发送方式|本机发送
                            } else if (modifyType == 1) {
                                //  询问是否发送提醒短信-如果无法发送就不询问
                                if (uploadMethod == 0 && SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot() == -2) {
                                    // modifyType 1 normally asks first. It skips the question when
                                    // sending would be local but no SIM slot is available (slot
                                    // -2).
                                    afterSmsHandler.onRefreshRequest(null);
                                } else {
                                    ConfirmDialog.open(mActivity, "是否要给用户发送修改消费提醒短信？", b -> {
                                        if (b) {
                                            mActivity.enter(fragment);
                                            if (uploadMethod == 1)
                                                fragment.sendSmsByCloud(consume.getId());// 通过服务器发送
                                            else if (uploadMethod == 2) fragment.sendSmsByRemote();
                                            else fragment.sendSmsByLocate();   // 当前设备未设置短信发送方式|本机发送
                                        } else {    //  不发送修改消费提醒短信
                                            afterSmsHandler.onRefreshRequest(null);
                                        }
                                    });
                                }
                            } else if (modifyType == 2) {   //  不提示
                                // modifyType 2 and any other value skip the SMS.
                                afterSmsHandler.onRefreshRequest(null);
                            } else {
                                afterSmsHandler.onRefreshRequest(null);
                            }
                        });
                    } else afterSmsHandler.onRefreshRequest(null);
                    // The screen flow continues through afterSmsHandler, so success is reported at
                    // once.
                    return true;
                }

                @Override
                public int handleResponse(String response) {
                    try {
                        this.response = JSON.parseObject(response, new TypeReference<DataResponse<Consume>>() {
                        });
                        if (this.response != null)
                            return this.response.getCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }
            });

        }
    }

    /**
     * 计算总的应收和实收
     */
    private void calculationShouldPay() {
        // Rebalances payments after details change. For example, with both payments modifiable,
        // major 80 and secondary 20: a new total of 90 makes secondary 10. A total of 70 makes
        // secondary -10, so major drops to 70 and the secondary payment is cleared.
        if (Fusion.isEmpty(consumeDetails) || fastCheckoutLog) return;  //  服务项目为空 或者 快速结账消费不进行计算
        //  计算总的实收应收
        float totalShouldPay = 0;
        float totalRealPay = 0;
        for (ConsumeDetail consumeDetail : consumeDetails) {
            totalShouldPay += consumeDetail.getShouldPay();
            totalRealPay += consumeDetail.getRealPay();
        }
        // The record's totals follow the details right away, even when no payment can be adjusted.
        consume.setShouldPay(totalShouldPay);
        consume.setRealPay(totalRealPay);
        //  1、补差支付未使用或不可修改
        if (checkPaymentUnmodifiable(secondaryPayId)) {
            // When both payments are fixed, neither amount changes, so the paid total can drift
            // from the new totals.
            if (checkPaymentUnmodifiable(majorPayId)) return;
            //  1.1、主支付可修改，由主支付承担差额
            majorPayValue = totalRealPay - secondaryPayValue;
            if (majorPayValue < 0) majorPayValue = 0;
        } else if (checkPaymentUnmodifiable(majorPayId)) {
            //  2、主支付不可修改，由补差支付承担差额
            secondaryPayValue = totalRealPay - majorPayValue;
            if (secondaryPayValue < 0) {    //  补差支付金额为负时清空补差支付
                secondaryPayId = 0;
                secondaryPayName = "";
                secondaryPayValue = 0;
            }
        } else {    //  两个支付都可修改，应收实收金额有变化那么就将支付自动加减好
            secondaryPayValue = totalRealPay - majorPayValue;
            if (secondaryPayValue < 0) {    //  如果相减的结果小于0，那么就将负值从主支付中扣除，并清空补差支付
                majorPayValue = majorPayValue + secondaryPayValue;
                secondaryPayId = 0;
                secondaryPayName = "";
                secondaryPayValue = 0;
                if (majorPayValue < 0) majorPayValue = 0;
            }
        }
    }

    /**
     * 打印消费记录
     */
    private void printTicket() {
        // Collects one cached employee per detail, in detail order, to pass to the printer along
        // with the record.
        List<Employee> employees = new ArrayList<>();
        if (!Fusion.isEmpty(consumeDetails)) {
            for (ConsumeDetail consumeDetail : consumeDetails) {
                employees.add(PreferenceCache.getEmployeeById(consumeDetail.getEmployeeId()));
            }
        }
        // Points the shared printer helper at this activity before printing.
        XPrinterHelper.getInstance().changeActivity(mActivity);
        XPrinterHelper.getInstance().printConsume(employees, consume, true);
    }

    private boolean isModifyModel() {
        return operate == InfoOperate.UPDATE;
    }

    private String getMajorPaymentInfo() {
        return formatPaymentName(majorPayName) + getFloatToStr(majorPayValue) + "元";
    }

    private String getSecondaryPaymentInfo() {
        // Shows the unused text when there is no secondary id or no positive amount, even if one
        // of the two is set.
        return secondaryPayId == 0 || secondaryPayValue <= 0 ? "未使用补差价支付" : formatPaymentName(secondaryPayName) + getFloatToStr(secondaryPayValue) + "元";
    }

    private float getDetailTotalShouldPay() {
        // Used when no detail rows exist, such as a record that had none.
        if (Fusion.isEmpty(consumeDetails)) return consume.getShouldPay();
        float totalShouldPay = 0;
        for (ConsumeDetail consumeDetail : consumeDetails) {
            totalShouldPay += consumeDetail.getShouldPay();
        }
        return totalShouldPay;
    }

    private float getDetailTotalRealPay() {
        if (Fusion.isEmpty(consumeDetails)) return consume.getRealPay();
        float totalRealPay = 0;
        for (ConsumeDetail consumeDetail : consumeDetails) {
            totalRealPay += consumeDetail.getRealPay();
        }
        return totalRealPay;
    }

    /**
     * 选择支付方式
     *
     * @param requestHandler 请求执行器
     * @param excludeIds 要排除的id集合
     */
    private void selectPayment(RefreshRequestHandler requestHandler, int... excludeIds) {
        // Opens a picker that leaves out unmodifiable payments and any ids passed in. Passing 0
        // also removes the "none" entry.
        Set<Integer> excludeSet = arrayToHashSet(unmodifiable_payment_ids);
        for (int excludeId : excludeIds) excludeSet.add(excludeId);
        List<Payment> payments = new ArrayList<>();
        //  0未被排除时提供“不选择”选项，允许清空支付方式
        if (!excludeSet.contains(0)) {
            Payment payment = new Payment();
            payment.setId(0);
            payment.setName("");
            payment.setItem("不选择");
            payments.add(payment);
        }
        // The cached payment list is fetched with POINTS and MULTI as arguments; excluded ids are
        // then skipped.
        for (Payment payment : PreferenceCache.getSafeAllPaymentsList(PaymentType.POINTS, PaymentType.MULTI)) {
            if (excludeSet.contains(payment.getId())) continue;
            payments.add(payment);
        }
        mActivity.enter(new DataSelectedFragment(mActivity, requestHandler,"支付方式选择窗口", payments));
    }

    /**
     * Opens a decimal keypad dialog with the app's number validator. The handler receives the
     * text, which callers parse with Float.parseFloat.
     */
    private void inputDecimalNumber(int command, String defaultValue, InputDialog.IInputHandler iInputHandler) {
        MmcInputDialog.openInput(this, String.format(Locale.CHINA, "请输入%s", mActivity.getString(command)),
                defaultValue, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, getNumberInputValidator(), iInputHandler);
    }

    private void inputText(int command, String defaultValue, InputDialog.IInputHandler iInputHandler) {
        MmcInputDialog.openInput(this, String.format(Locale.CHINA, "请输入%s", mActivity.getString(command)),
                defaultValue, InputType.TYPE_CLASS_TEXT, DefaultValidator, iInputHandler);
    }

    /**
     * Re-reads an updated row aloud after an edit. It does nothing if that row is not on screen.
     */
    private void speakItem(int cmdStrId) {
        CmdListItem payItem = findCmdItem(cmdStrId);
        if (payItem != null) syncPrompt(payItem.getCommonSpeakString(mActivity));
    }

    /**
     * 校验支付方式是否允许修改
     * @param paymentId 支付方式id
     * @return true: 不允许修改; false: 允许修改
     */
    private boolean checkPaymentUnmodifiable(int paymentId) {
        // Id 0 means the slot is unused. It is treated as unmodifiable so that rebalancing never
        // puts an amount into an empty slot.
        if (paymentId == 0) return true;
        else return arrayToHashSet(unmodifiable_payment_ids).contains(paymentId);
    }

    /**
     * Resends the consume SMS. With local sending (method 0) or system sending enabled, the server
     * builds the text and this phone sends it. Method 1 asks the server to send. Any other method
     * is refused with a prompt.
     */
    private void sendNotifySms() {
        final int uploadMethod = SmsSettingsListFragment.getInstance(mActivity).getSmsSendMethod();
        if (uploadMethod == 0 || PreferenceCache.sendSmsBySystem(mActivity)) {
            MMCUtil.getCustomerInfoById(this, consume.getCustomerId(), respone -> {
                Customer customer = (Customer) respone;
                //  获取补发短信内容
                MmcAsyncPostDialog sendPostDialog = new MmcAsyncPostDialog(mActivity, null, "封装短信内容");
                sendPostDialog.setHeader("id", String.valueOf(consume.getId()));
                sendPostDialog.request(getUrl("api/consume/consumesmstext.do"), new AsyncPostDialog.IAsyncPostTask() {
                    private int code = 0;
                    private String result = "";

                    @Override
                    public int handleResponse(String response) {
                        // Keeps the server's code and result text for onSuccess and onFail. A 200
                        // result is the SMS body.
                        JSONObject object = JSON.parseObject(response);
                        code = object.getInteger("code");
                        result = object.getString("result");
                        return code;
                    }

                    @Override
                    public boolean onSuccess() {
                        if (code == 200) {
                            SendSmsItem sendSmsItem = new SendSmsItem();
                            List<String> phones = new ArrayList<>();
                            phones.add(customer.getTel());
                            sendSmsItem.setPhoneNumber(phones);
                            sendSmsItem.setContent(result);
                            // Slot -2 means no SIM is available. Sending is refused only when
                            // system sending is also off.
                            final int slot = SmsSettingsListFragment.getInstance(mActivity).getSendByLocateSlot();
                            //  校验卡槽情况
                            if (slot == -2 && !PreferenceCache.sendSmsBySystem(mActivity)) {   //  没有可用的sim卡且不通过系统发送，无法发送短信
                                syncForcePrompt("您手机没有插入sim卡, 无法发送短信");
                            } else {   //  可以发送短信
                                //  使用本机发送短信
                                new SmsSendByLocateTaskDialog(mActivity, null, "发送充值提醒短信").open(slot, responseObject -> {
                                    // Reports the failure reason that SmsSender gives, or success.
                                    SendSmsResult sendResult = (SendSmsResult) responseObject;
                                    if (!sendResult.isSuccess()) { //  短信发送失败
                                        syncForcePrompt(MessageFormat.format("发送充值提醒短信失败，失败原因:{0}!", SmsSender.getFailDes(sendResult.getReason())));
                                    } else syncForcePrompt("提醒短信发送成功");
                                }, sendSmsItem);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onFail() {
                        // Shows the server's message for non-200 codes when it has text, and marks
                        // the failure as handled.
                        if (code != 200) {
                            if (!TextUtils.isEmpty(result)) {
                                syncForcePrompt(result);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            });
        } else {
            if (uploadMethod == 1) sendNotifySmsByCloud();
            else syncForcePrompt("补发短信不支持短信设备发送！");
        }
    }

    /**
     * 通过服务器发送消费提醒短信
     */
    private void sendNotifySmsByCloud() {
        // Asks the server to send the consume SMS for this record id, and reports the outcome from
        // the returned code and message.
        MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(mActivity, null, "发送消费提醒短信");
        asyncPostDialog.setHeader("id", String.valueOf(consume.getId()));
        asyncPostDialog.request(getUrl("api/consume/sendsms.do"), new AsyncPostDialog.IAsyncPostTask() {

            private int code;
            private String result;

            @Override
            public int handleResponse(String response) {
                JSONObject object = JSON.parseObject(response);
                code = object.getInteger("code");
                result = object.getString("result");
                return code;
            }

            @Override
            public boolean onSuccess() {
                if (code == 200) {
                    syncForcePrompt("消费提醒短信发送成功！");
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFail() {
                if (code != 200) {
                    if (!TextUtils.isEmpty(result)) {
                        syncForcePrompt(result);
                    }
                    return true;
                }
                return false;
            }
        });
    }

}
