/*
 * Settles a member customer's bill and posts it to the server. Work-order lines become a Consume
 * record and goods lines become a Supply expense record, and the paid amount is divided between
 * card balance, a second payment method and the goods. Callers fill state through the setters,
 * then usually call checkOutPrompt, preDoAction and doAction; counts-card customers instead call
 * countCardPreCheckout and then countCardCheckout. Both paths end in onCheckSuccess, which chains
 * ticket printing, SMS, WeChat notice, sendSmsFinished and checkOverBack. Amounts such as realPay
 * and consumeDebt are fields shared across these steps, so the order in which the steps run
 * matters.
 */
package com.dm.mmc.action;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Sms;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.SMSDataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CheckOutListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.SmsListFragment;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.linkage.LinkageManualSelector;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.query.consume.ConsumeManagerListFragment;
import com.dm.mms.entity.AACheckoutOrder;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.SmsType;
import com.dm.support.SpeakerUtil;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ConsumeModel;
import com.dm.support.okhttp.model.NotificationModel;
import com.dm.support.okhttp.model.WorkOrderModel;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.HomeActivity;
import com.dm.xprinter.XPrinterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckOutAction extends CustomerAction {

    /**
     * Points spent when isPointConsume is set; printConsumeTicket resets it to 0 before local
     * printing in every other case.
     */
    private int points;
    /**
     * Card shortfall that doAction records when no second payment covers it; it feeds the
     * normal-card arrears text and the printed ticket.
     */
    private float debt;
    /**
     * Total amount collected for this checkout; countCardCheckout overwrites it with the sum of
     * the deductible details.
     */
    private float realPay;
    private float shouldPay;
    private String remark;
    /**
     * Part of realPay charged to the second payment method, taken before any goods share is moved
     * to the Supply record.
     */
    private float secondPayValue;
    /**
     * Server id of the created consume, set in onSuccess and sent to the linkage server and the
     * print selector.
     */
    private long consumeId;
    /**
     * Card balance captured before the local customer is updated, so the ticket can show both
     * balances.
     */
    private float moneyBeforeConsume;
    private float moneyAfterConsume;
    private CommonListFragment.RefreshRequestHandler handler;
    /**
     * Activity kept for the post-checkout chain (print, SMS, navigation); it must be set before
     * onCheckSuccess runs, which happens in onSuccess and countCardPreCheckout.
     */
    private CommonListActivity mActivity = null;
    /**
     * Every order shown to the user; checkOverBack removes the settled ones from this same list
     * object, so the caller's list changes too.
     */
    private List<WorkOrder> allWorkOrders = null;
    private AACheckoutOrder aaCheckoutOrder = null;
    /**
     * Orders being settled now; when null, serviceItems is used as the source of lines instead.
     */
    private List<WorkOrder> consumeWorkOrders = null;
    private List<WorkOrderDetail> serviceItems = null;
    private List<ConsumeDetail> consumeDetails = null;
    private boolean isPointConsume = false;
    private boolean bossCheckout = false;
    /**
     * Serial sent as the consume's sn on both the normal and the counts-card path.
     */
    private final String checkout_serial;
    private Payment payment = null;
    private String sqbOrderSn;
    private boolean isLinkageMode = false;
    /**
     * Debt of this checkout, set only by checkOutPrompt when realPay exceeds the card-paid value
     * and no second payment is chosen; doAction subtracts it before earning points and the SMS
     * reports it.
     */
    private float consumeDebt = 0;
    public CheckOutAction(String serial) {
        checkout_serial = serial;
    }

    /**
     * Builds the consume from the current fields and submits it. If an AA order is pending, that
     * order is updated first and this method returns early. When only goods are present, the work
     * is handed to GoodSaleAction.
     */
    @Override
    public void doAction(final CommonListActivity activity) {
        // doUpdateAACheckout clears aaCheckoutOrder right after starting its request, so when its
        // success callback calls back into doAction this check falls through.
        if (doUpdateAACheckout(activity)) return;

        final Consume consume = new Consume();
        consume.setConsumeDetail(consumeDetails);
        // Each detail is stamped with the customer, and an empty "[]" off-counts list is sent as
        // null instead of as a string.
        for (ConsumeDetail detail : consumeDetails) {
            detail.setCustomerId(customer.getId());
            if ("[]".equals(detail.getOffCountsDetail())) {
                detail.setOffCountsDetail(null);
            }
        }

        consume.setCustomerId(customer.getId());
        consume.setMajorPaymentType(PaymentType.VIP);
        consume.setMajorPaymentId(PaymentType.VIP.getId());

        // With a second payment, the card pays getVipPayValue() and the rest goes to the second
        // method. For example, realPay 150 and balance 100 give major 100 and secondary 50.
        // Without one, the full 150 is booked on the card and the 50 shortfall becomes debt.
        if (payment != null) {
            consume.setSecondaryPaymentId(payment.getId());
            consume.setMajorPaymentValue(getVipPayValue());
            float secondPayValue = realPay - getVipPayValue();
            consume.setSecondaryPaymentValue(secondPayValue);
            setSecondPayValue(secondPayValue);
        } else {
            consume.setMajorPaymentValue(realPay);
            if (realPay - getVipPayValue() > 0) {
                setDebt(realPay - getVipPayValue());
            }
        }

        consume.setShouldPay(shouldPay);
        consume.setRealPay(realPay);
        consume.setRemark(remark);
        consume.setSn(checkout_serial);
        // A points checkout pays in points and earns none. Otherwise points are earned only when
        // the store's points feature is on, the card type's earning switch is on, the exchange
        // value is above 0.01 and the grade is pointable.
        if (isPointConsume) {
            consume.setPointPaymentValue(points);
        } else {
            if(MemCache.getVip_points_turn_on()){
                if (customer.getGrade().getCardType() == CardType.NORMAL && MemCache.getVip_storedcard_consumepoints_turn_on()) {
                    if (MemCache.getVip_storedcard_consumepoints_exchangevalue() <= 0.01) {
                        consume.setPoints(0);
                    } else {
                        if (1 == PreferenceCache.getGradePointable(customer.getGrade().getId())) {
                            // Stored-value cards earn on the amount actually covered. For example,
                            // realPay 120, consumeDebt 20 and exchange value 10 give (int)(100/10)
                            // = 10 points.
                            consume.setPoints((int) ((realPay-consumeDebt) / MemCache.getVip_storedcard_consumepoints_exchangevalue()));
                        } else {
                            //如果当前等级不参与积分就设置积分为0
                            consume.setPoints(0);
                        }
                    }
                } else if (customer.getGrade().getCardType() == CardType.POINTS && MemCache.getVip_scorecard_consumepoints_turn_on()) {
                    if (MemCache.getVip_scorecard_consumepoints_exchangevalue() <= 0.01) {
                        consume.setPoints(0);
                    } else {
                        if (1 == PreferenceCache.getGradePointable(customer.getGrade().getId())) {
                            // Points cards earn on the whole realPay; the fraction is truncated by
                            // the int cast.
                            consume.setPoints((int) (realPay / MemCache.getVip_scorecard_consumepoints_exchangevalue()));
                        } else {
                            //如果当前等级不参与积分就设置积分为0
                            consume.setPoints(0);
                        }
                    }
                }
                consume.setGradeId(customer.getGrade().getId());
            }
        }

        // Goods in the orders form a Supply record whose share is carved out of this consume. The
        // goods are paid from the second payment first and then from the card.
        Supply supply = getSupply();
        if (supply != null) {
            int checkoutPointValue = consume.getPointPaymentValue();
            // A zero point payment means a money checkout, so the goods' price is taken out of the
            // consume's should-pay and payment values.
            if (checkoutPointValue == 0) {
            	consume.setShouldPay(shouldPay - supply.getShouldPay());
                float pay = consume.getSecondaryPaymentValue();
                float value = consume.getMajorPaymentValue();
                if (pay > 0) {
                    float result = pay - supply.getShouldPay();
                    supply.setSecondaryPaymentId(consume.getSecondaryPaymentId());
                    supply.setSecondaryPaymentName(consume.getSecondaryPaymentName());
                    // The second payment doesn't cover the goods. All of it moves to the supply,
                    // and the rest of the goods comes from the card. For example, secondary 30,
                    // card 100 and goods 50 give supply secondary 30, supply card 20 and consume
                    // card 80.
                    if (result <= 0) {
                        supply.setSecondaryPaymentValue(consume.getSecondaryPaymentValue());
                        consume.setSecondaryPaymentId(0);
                        consume.setSecondaryPaymentValue(0.0f);
                        consume.setSecondaryPaymentName("");

                        float tmp = value - Math.abs(result);
                        // The card can't cover the rest either, so the supply takes the whole card
                        // value and the consume keeps none.
                        if (tmp < 0) {
                            supply.setMajorPaymentValue(consume.getMajorPaymentValue());
                            consume.setMajorPaymentValue(0.0f);
                        } else {
                            consume.setMajorPaymentValue(tmp);
                            supply.setMajorPaymentValue(Math.abs(result));
                        }

                        // -2 is the payment id written for the card-paid part of the supply.
                        supply.setMajorPaymentId(-2);
                        supply.setMajorPaymentName("会员卡支付");
                    } else {
                        supply.setSecondaryPaymentValue(supply.getShouldPay());
                        consume.setSecondaryPaymentValue(result);
                    }
                } else {
                    // No second payment, so the goods come from the card value alone. For example,
                    // card 100 and goods 40 leave 60 on the consume, while card 30 and goods 40
                    // move all 30 to the supply.
                    float result = value - supply.getShouldPay();
                    if (result <= 0) {
                        supply.setMajorPaymentValue(consume.getMajorPaymentValue());
                        consume.setMajorPaymentValue(0.0f);
                    } else {
                        consume.setMajorPaymentValue(result);
                        supply.setMajorPaymentValue(supply.getShouldPay());
                    }
                    supply.setMajorPaymentId(-2);
                    supply.setMajorPaymentName("会员卡支付");
                }
                // Both real-pay totals are recomputed from the split values so that each record
                // matches its own payment parts.
                consume.setRealPay(consume.getMajorPaymentValue() + consume.getSecondaryPaymentValue());
                supply.setRealMoney(supply.getMajorPaymentValue() + supply.getSecondaryPaymentValue());
            } else {
                // In a points checkout, the goods' points are moved from the consume's point
                // payment to the supply.
                int result = supply.getPoints();

                consume.setPointPaymentValue(checkoutPointValue - result);
                supply.setPointPaymentValue(result);
                supply.setMajorPaymentId(PaymentType.POINTS.getId());
                supply.setMajorPaymentName("积分支付");
            }

            // Each expense line takes the supply's major payment id, and lines with no employee
            // get no commission.
            int size = supply.getSupplyExpenses().size();
            for (int j = 0; j < size; j++) {
                supply.getSupplyExpenses().get(j).setPaymentId(supply.getMajorPaymentId());
                if (supply.getSupplyExpenses().get(j).getEmployeeId() == 0) {
                    supply.getSupplyExpenses().get(j).setCommission(0.0f);
                }
            }

            // Only goods and no service details: GoodSaleAction is given the same state and
            // performs the whole sale, so this method stops here.
            if (Fusion.isEmpty(consume.getConsumeDetail())) {
                GoodSaleAction action = new GoodSaleAction();
                action.setCustomer(customer);
                action.setDebt(debt);
                action.setLinkageMode(isLinkageMode);
                action.setPayment(payment);
                action.setPointExchange(isPointConsume);
                action.setPoints(points);
                action.setRealPay(realPay);
                action.setRemark(remark);
                action.setShouldPay(shouldPay);
                action.setSecondPayValue(secondPayValue);
                action.setSupply(supply);
                action.setConsumeWorkOrders(consumeWorkOrders);
                action.doAction(activity);
                return;
            }
        }

        final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "提交结帐");
        // A boss checkout is sent with force=1 instead of the customer's card password.
        if (bossCheckout) {
            dialog.setHeader("force", "1");
        } else {
            String passwd = customer.getPasswd();
            if (passwd != null) {
                dialog.setHeader("password", passwd);
            }
        }
        if(!TextUtils.isEmpty(sqbOrderSn)){
            consume.setSqbOrderSn(sqbOrderSn);
            dialog.setHeader("sqbOrderSn", sqbOrderSn);
        }
        // Per-detail real pay is sent as 0; the paid amounts travel only in the consume-level
        // values.
        for (int index = 0, count = consume.getConsumeDetail().size(); index < count; index++) {
            consume.getConsumeDetail().get(index).setRealPay(0);
        }
        dialog.setHeader("consume", consume.toJSONString());
        if (supply != null) {
            dialog.setHeader("expense", supply.toJSONString());
        }
        // The ids of the orders to close are sent as a JSON array, and orders with id -1 are left
        // out.
        if (consumeWorkOrders != null) {
            List<Integer> idList = new ArrayList<>();
            for (WorkOrder order : consumeWorkOrders) {
                if (order.getId() != -1) {
                    idList.add(order.getId());
                }
            }
            dialog.setHeader("ordercriteria", JSON.toJSONString(idList));
        }
        dialog.setHeader("gradeid", String.valueOf(customer.getGrade().getId()));
        dialog.setHeader("sendWx", "false");
        // 语音播报使用的实收金额
        final float speakRealPay = consume.getRealPay();

        dialog.request(MMCUtil.getUrl("api/consume/create.do"), new AsyncPostDialog.IAsyncPostTask() {

            SMSDataResponse<Consume> response = null;
            JSONObject supplyObject = null;

            @Override
            public int handleResponse(String json) {
                try {
                    // The body is parsed twice: once typed, for the consume and SMS data, and once
                    // raw, for the "supply" object used by the SMS and WeChat steps. A parse
                    // failure or a null response counts as an exception.
                    this.response = JSON.parseObject(json, new TypeReference<SMSDataResponse<Consume>>(){});
                    supplyObject = JSON.parseObject(json).getJSONObject("supply");
                    if (response != null) {
                        return response.getCode();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                // Employee and order views are told to refresh before anything is shown to the
                // user.
                HomeActivity.notifyEmployeeChange();
                HomeActivity.notifyOrderChange();
                if (activity instanceof DMFragmentActivity) {
                    ((DMFragmentActivity) activity).needBack = false;
                }

                // When the server returns updated card counts, they replace countsCardRemain for
                // the SMS text.
                if (null != response.getSms1()) {
				    Customer customer = response.getSms1().getCustomer();
				    if (null != customer) {
					    // 更新次卡剩余次数
					    countsCardRemain = new ArrayList<>(customer.getRemainCountsMap().values());
				    }
                }

                final Consume object = response.getObject();
                // The balance is read before updateItem overwrites it with the post-consume
                // amount.
                moneyBeforeConsume = CheckOutAction.this.customer.getBalance();
                moneyAfterConsume = object.getMoneyAfterConsume();
                customer.updateItem(moneyAfterConsume, object.getPointsAfterConsume());
                consumeId = object.getId();
                mActivity = activity;

                int type = PreferenceCache.getDMSpeakerType(activity);
                // Voice output needs the speaker preference, a speaker type of 1 or 2, and an
                // initialized speaker.
                boolean isEnableSpeaker = PreferenceCache.getDMSpeakerEnable(activity) && (type == 1 || type == 2) && MMCUtil.getSpeakerUtil().isIsInitSpeak();
                List<String> speakList = new ArrayList<>();
                if (isEnableSpeaker) {
                    speakList.add("尊敬的客户您好");
                }

                String msg;
                // Stored-value cards report the spent amount, balance, total arrears and points,
                // while point-paid checkouts and points cards show points only and stay silent.
                if (customer.getGrade().getCardType() == CardType.NORMAL) {
                    if (!isPointConsume) {
                        // 获取总欠款
                        float arrears = debt + customer.getOwCharge() + customer.getOwConsume();
                        if (isEnableSpeaker) {
                            speakList.add("您本次消费");
                            speakList.addAll(SpeakerUtil.parseNumberArray(speakRealPay, true));
                            speakList.add("元");
                            if (PreferenceCache.getDMSpeakerBalanceEnable(activity)) {
                                speakList.add("卡内余额");
                                speakList.addAll(SpeakerUtil.parseNumberArray(moneyAfterConsume, true));
                                speakList.add("元");
                                if (arrears > 0f) {
                                    speakList.add("共计欠款");
                                    speakList.addAll(SpeakerUtil.parseNumberArray(arrears, true));
                                    speakList.add("元");
                                }
                            }
                            // The expiry date is spoken as year, month and day; Calendar months
                            // start at 0, so 1 is added.
                            if (PreferenceCache.getDMSpeakerValidEnable() && customer.getVdate() != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(customer.getVdate());
                                speakList.add("会员有效期到");
                                speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.YEAR), false));
                                speakList.add("年");
                                speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.MONTH) + 1, true));
                                speakList.add("月");
                                speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.DAY_OF_MONTH), true));
                                speakList.add("日");
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append("结账成功，您本次消费").append(MMCUtil.getFloatToStr(realPay)).append("元，");
                        builder.append("卡上余额").append(MMCUtil.getFloatToStr(moneyAfterConsume)).append("元，");
                        if (arrears > 0f) {
                            builder.append("共计欠款").append(MMCUtil.getFloatToStr(arrears)).append("元，");
                        }
                        builder.append("卡上剩余积分").append(object.getPointsAfterConsume()).append("分");
                        msg = builder.toString();
                        if (isEnableSpeaker && MemCache.getVip_points_turn_on()) {
                            speakList.add("会员积分");
                            speakList.addAll(SpeakerUtil.parseNumberArray(object.getPointsAfterConsume(), true));
                            speakList.add("分");
                        }
                    } else {
                        msg = MessageFormat.format("结帐成功，卡上积分{0}", MMCUtil.getFloatToStr(object.getPointsAfterConsume()));
                        isEnableSpeaker = false;
                    }
                }else if (customer.getGrade().getCardType() == CardType.POINTS){
					msg = MessageFormat.format("结帐成功，卡上积分{0}", MMCUtil.getFloatToStr(object.getPointsAfterConsume()));
					isEnableSpeaker = false;
				}else {
                    msg = MessageFormat.format("结帐成功，卡上余额{0}元，卡上积分{1}", MMCUtil.getFloatToStr(moneyAfterConsume), MMCUtil.getFloatToStr(object.getPointsAfterConsume()));
                    if (isEnableSpeaker) {
                        speakList.add("您本次消费");
                        speakList.addAll(SpeakerUtil.parseNumberArray(speakRealPay, true));
                        speakList.add("元");
                        if (PreferenceCache.getDMSpeakerBalanceEnable(activity)) {
                            speakList.add("卡内余额");
                            speakList.addAll(SpeakerUtil.parseNumberArray(moneyAfterConsume, true));
                            speakList.add("元");
                            float arrears = consumeDebt + customer.getOwCharge() + customer.getOwConsume();
                            if (arrears > 0f) {
                                speakList.add("共计欠款");
                                speakList.addAll(SpeakerUtil.parseNumberArray(arrears, true));
                                speakList.add("元");
                            }
                        }
                        if (PreferenceCache.getDMSpeakerValidEnable() && customer.getVdate() != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(customer.getVdate());
                            speakList.add("会员有效期到");
                            speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.YEAR), false));
                            speakList.add("年");
                            speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.MONTH) + 1, true));
                            speakList.add("月");
                            speakList.addAll(SpeakerUtil.parseNumberArray(calendar.get(Calendar.DAY_OF_MONTH), true));
                            speakList.add("日");
                        }
                        if (MemCache.getVip_points_turn_on()) {
                            speakList.add("会员积分");
                            speakList.addAll(SpeakerUtil.parseNumberArray(object.getPointsAfterConsume(), true));
                            speakList.add("分");
                        }
                    }
                }

                // When the text is spoken, no dialog is shown and the chain goes straight on.
                // Otherwise the chain waits until the message dialog, which has no cancel button,
                // is confirmed.
                if (isEnableSpeaker) {
                    speakList.add("请您带好随身物品欢迎您的下次光临");
                    MMCUtil.getSpeakerUtil().speakAsync(speakList);
                    onCheckSuccess(object, supplyObject);
                } else {
                    final SimpleConfirmDialog confirmDialog = new SimpleConfirmDialog(activity, result -> onCheckSuccess(object, supplyObject));
                    confirmDialog.setCancelString("");
                    confirmDialog.setContent(msg);
                    confirmDialog.show();
                }

                return true;
            }

            @Override
            public boolean onFail() {
                // A server message is shown in a dialog and the failure counts as handled; with no
                // message, false is returned.
                if (response == null || response.getResult() == null) {
                    return false;
                } else {
                    ConfirmDialog.open(activity, response.getResult(), "", result -> {
                    });
                    return true;
                }
            }
        });
    }

    /**
     * Previews a counts-card checkout. Each detail is split into the part the customer's remaining
     * counts can cover and the part they can't, the cards' remaining counts are reduced on the
     * way, and the user is asked to confirm.
     */
    public void countCardPreCheckout(final CommonListActivity activity) {
        mActivity = activity;
        // The three counts-card lists are reused fields, so they are emptied here, which stops a
        // second preview from adding to the first one's results.
        if (countsCardEnableCheckoutDetails == null) {
            countsCardEnableCheckoutDetails = new ArrayList<>();
        } else {
            countsCardEnableCheckoutDetails.clear();
        }
        if (countsCardDisableCheckoutDetails == null) {
            countsCardDisableCheckoutDetails = new ArrayList<>();
        } else {
            countsCardDisableCheckoutDetails.clear();
        }
        if (countsCardRemain == null) {
            countsCardRemain = new ArrayList<>();
        } else {
            countsCardRemain.clear();
        }

        countsCardRemain.addAll(customer.getRemainCountsMap().values());

        for (ConsumeDetail detail : consumeDetails) {
            float serviceCount = detail.getServiceCount();
            float remainCount = serviceCount;
            boolean checked = false;
            // 只按第一张同服务的次卡核销
            for (OnceCardInfo card : countsCardRemain) {
                if (card.getServiceId() == detail.getServiceId()) {
                    if (card.getServiceCount() > 0) {
                        if (serviceCount > card.getServiceCount()) {
                            remainCount = serviceCount - card.getServiceCount();
                            serviceCount = card.getServiceCount();
                            card.setServiceCount(0);
                        } else {
                            card.setServiceCount(card.getServiceCount() - serviceCount);
                            remainCount = 0;
                        }
                        checked = true;
                    }
                    break;
                }
            }
            // No card with counts left means nothing is deducted, and remainCount still holds the
            // full amount.
            if (!checked) {
                serviceCount = 0;
            }

            if (serviceCount > 0) {
                // Copies are stored so that the original details keep their full counts. Only
                // deductible copies get the customer id.
                ConsumeDetail copy = MMCUtil.copyObject(detail, ConsumeDetail.class);
                copy.setServiceCount(serviceCount);
                copy.setCustomerId(customer.getId());
                countsCardEnableCheckoutDetails.add(copy);
            }
            if (remainCount > 0) {
                ConsumeDetail copy2 = MMCUtil.copyObject(detail, ConsumeDetail.class);
                copy2.setServiceCount(remainCount);
                countsCardDisableCheckoutDetails.add(copy2);
            }
        }

        StringBuilder goodInformationBuilder = new StringBuilder();
        // Goods can't be paid with counts, so their names and amounts are listed separately for
        // the confirmation text.
        if (!Fusion.isEmpty(serviceItems)) {
            for (WorkOrderDetail item : serviceItems) {
                if (item.getGoodId() > 0) {
                    if (goodInformationBuilder.length() > 0) {
                        goodInformationBuilder.append("，");
                    }
                    goodInformationBuilder.append(item.getGname());
                    goodInformationBuilder.append(MMCUtil.getFloatToStr(item.getServiceCount()));
                    goodInformationBuilder.append("个");
                }
            }
        }

        if (goodInformationBuilder.length() > 0) {
            goodInformationBuilder.insert(0, "，商品：");
        }

        // Nothing is deductible. The message says the counts ran out if any undeducted service
        // appears on the grade's counts-card list, and otherwise says that no service can be
        // deducted; confirming leaves the screen.
        if (Fusion.isEmpty(countsCardEnableCheckoutDetails)) {
            boolean isCountsCard = false;
            List<OnceCardInfo> onceCardInfoList = customer.getGrade().getOnceCardInfoList();
            if (!Fusion.isEmpty(countsCardDisableCheckoutDetails) && !Fusion.isEmpty(onceCardInfoList)) {
                for (ConsumeDetail consumeDetail : countsCardDisableCheckoutDetails) {
                    for (OnceCardInfo onceCardInfo : onceCardInfoList) {
                        if (onceCardInfo.getServiceId() == consumeDetail.getServiceId()) {
                            isCountsCard = true;
                            break;
                        }
                    }
                    if (isCountsCard) {
                        break;
                    }
                }
            }

            SimpleConfirmDialog dialog = new SimpleConfirmDialog(activity, result -> activity.back());
            dialog.setContent(isCountsCard ? "该会员剩余次数不足！" : "该会员无法核销任何服务项目");
            dialog.setCancelString("");
            dialog.show();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("本次核销 ").append(parserConsumeDetailsDisplay(countsCardEnableCheckoutDetails));
            // The non-deductible part is listed only when there are leftover services or goods.
            if (!Fusion.isEmpty(countsCardDisableCheckoutDetails) || goodInformationBuilder.length() > 0) {
                builder.append("，不可核销 ").append(parserConsumeDetailsDisplay(countsCardDisableCheckoutDetails));
                builder.append(goodInformationBuilder);
            }
            builder.append("，确认要结账吗？");
            ConfirmDialog.open(activity, builder.toString(), result -> {
                if (result) {
                    countCardCheckout();
                }
            });
        }
    }

    /**
     * 结帐前的提示
     */
    public void checkOutPrompt(final CommonListActivity activity, final CheckSQBPay callBack) {
        // The text starts with the customer's earlier recharge and consume debts, which are
        // skipped for point checkouts.
        StringBuilder builder = new StringBuilder();
        boolean isDebt = customer.getOwCharge() > 0 || customer.getOwConsume() > 0;
        if (!isPointConsume && isDebt) {
            builder.append("此会员存在");

            if (customer.getOwCharge() > 0) {
                builder.append("充值欠款").append(MMCUtil.getFloatToStr(customer.getOwCharge())).append("元");
            }

            if (customer.getOwConsume() > 0) {
                builder.append("消费欠款").append(MMCUtil.getFloatToStr(customer.getOwConsume())).append("元");
            }

            builder.append("，");
        }

        builder.append("本次消费");
        // A second payment on a non-points card, with the store option on, means the bill is
        // settled at non-member prices; this always forces the confirm dialog.
        boolean isNormalDiff = payment != null && customer.getGrade().getCardType() != CardType.POINTS && Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VIP_CHECKOUT_DIFF_NORMAL_VALUE));
        if (!isPointConsume) {
            if (isNormalDiff) {
                builder.append("因当前会员余额不足，将使用非会员价格进行结算操作，");
            }
            builder.append("应收金额").append(MMCUtil.getFloatToStr(shouldPay)).append("元，");
            // The card-paid amount shown is the smaller of realPay and money plus bonus.
            float balance = customer.getMoney() + customer.getBonus();
            builder.append("实收金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");

            if (customer.getGrade().getCardType() == CardType.NORMAL) {
                if (realPay > balance) {
                    builder.append("刷卡金额").append(MMCUtil.getFloatToStr(balance)).append("元，");
                } else {
                    builder.append("刷卡金额").append(MMCUtil.getFloatToStr(realPay)).append("元，");
                }
            } else {
                if (payment != null) {
                    builder.append(payment.getName()).append(MMCUtil.getFloatToStr(realPay)).append("元。");
                }
            }

            // Without a second payment, any amount beyond the card-paid value becomes consumeDebt.
            // For example, realPay 150 and card value 100 give 50, which doAction and the SMS read
            // later.
            if (payment != null) {
                if (customer.getGrade().getCardType() != CardType.POINTS) {
                    builder.append(payment.getName()).append("补差价").append(MMCUtil.getFloatToStr(realPay - getVipPayValue())).append("元。");
                }
            } else if (realPay > getVipPayValue()) {
                consumeDebt = realPay - getVipPayValue();
                builder.append("本次消费欠款").append(MMCUtil.getFloatToStr(consumeDebt)).append("元。");
            }
        } else {
            builder.append(" 积分").append(points).append("，");
        }

        String enable_str = PreferenceCache.getStoreOption(Option.ENABLE_DEBT_COMMAND);
        final boolean enableDebtCommand = Boolean.parseBoolean(enable_str);
        // When the customer owes money and the debt-command option is on, the typed command must
        // match the stored one before checkout goes ahead.
        if (isDebt && enableDebtCommand) {
            final String password = PreferenceCache.getStoreOption(Option.DEBT_COMMAND_VALUE);
            MmcInputDialog.openInput(activity, builder + "请输入口令", null, null, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, result -> {
                if (password.equals(result)) {
                    preDoAction(activity, callBack);
                } else {
                    MMCUtil.syncForcePrompt("口令不正确！");
                }
            });
        } else {
            // The confirm dialog is skipped only when prices aren't switched to non-member and the
            // checkout confirmation preference is off.
            if (!isNormalDiff && !PreferenceCache.isEnableCheckoutConfirmDialog(activity)) {
                preDoAction(activity, callBack);
            } else {
                ConfirmDialog.open(activity, builder + "确定要结帐吗？", result -> {
                    if (result) preDoAction(activity, callBack);
                });
            }
        }
    }

    /**
     * Takes the AA-split details out of their order and posts the smaller order. On success it
     * re-enters the matching checkout path. Returns true whenever it started that update, so the
     * caller must stop.
     */
    private boolean doUpdateAACheckout(final CommonListActivity activity) {
        if (aaCheckoutOrder == null) {
            return false;
        }

        WorkOrder order = aaCheckoutOrder.getOrder();
        order.getOrderDetail().removeAll(aaCheckoutOrder.getDetails());

        final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "");
        dialog.setHeader("id", String.valueOf(order.getId()));
        dialog.setHeader("workorder", order.toJSONString());
        if (MemCache.getMiniProgram() == 1) {
            dialog.setHeader("knPhone", "1");
        }
        dialog.request(MMCUtil.getUrl("api/order/update.do"), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<WorkOrder> response = null;

            @Override
            public int handleResponse(String json) {
                try {
                    this.response = JSON.parseObject(json, new TypeReference<DataResponse<WorkOrder>>(){});
                    if (response != null) {
                        return response.getCode();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                HomeActivity.notifyEmployeeChange();
                // Re-entry picks the counts-card path or the normal path, and reaches this method
                // again only after aaCheckoutOrder is null.
                if(customer!=null&&customer.isCountsCard()){
                    countCardCheckout();
                }else{
                    doAction(activity);
                }
                HomeActivity.notifyOrderChange();
                return true;
            }

            @Override
            public boolean onFail() {
                if (response == null || response.getResult() == null) {
                    return false;
                } else {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                }
            }
        });

        aaCheckoutOrder = null;
        return true;
    }

    /**
     * Goods commission from the cached goods list. Type 0 pays per item, so count 3 at rate 2
     * gives 6. Any other type is a percentage of price, so price 200 at 5 gives 10. A missing
     * cache or good gives 0.
     */
    private float getCommission(int goodId, int goodCount, float price) {
        if (PreferenceCache.getSupplyGoods() == null) {
            return 0.0f;
        }

        for (SupplyGood good : PreferenceCache.getSupplyGoods()) {
            if (good.getId() == goodId) {
                if (good.getCommType() == 0) {
                    return goodCount * good.getCommission();
                } else {
                    return (price * good.getCommission()) / 100;
                }
            }
        }
        return 0.0f;
    }

    /**
     * Looks up the grade-specific goods price and returns null when the cache, the grade entry or
     * the good is missing.
     */
    private SupplyGoodPrice getGoodsPrice(int gradeId, int goodId) {
        if (PreferenceCache.getGradeSupplygoodprices() == null) {
            return null;
        }

        if (!PreferenceCache.getGradeSupplygoodprices().containsKey(gradeId)) {
            return null;
        }

        List<SupplyGoodPrice> prices = PreferenceCache.getGradeSupplygoodprices().get(gradeId);
        if (Fusion.isEmpty(prices)) {
            return null;
        }

        for (SupplyGoodPrice price : prices) {
            if (price.getGood().getId() == goodId) {
                return price;
            }
        }

        return null;
    }

    /**
     * One expense per goods line (goodId not 0), taken from consumeWorkOrders when set and
     * otherwise from serviceItems. The count is truncated to an int, so 2.5 becomes 2.
     */
    private List<SupplyExpense> setExpenseDetails() {
        List<SupplyExpense> expenses = new ArrayList<SupplyExpense>();
        if(consumeWorkOrders != null){
            for (WorkOrder order : consumeWorkOrders) {
                for (WorkOrderDetail detail : order.getOrderDetail()) {
                    if (detail.getGoodId() == 0) {
                        continue;
                    }

                    SupplyExpense expense = new SupplyExpense();
                    expense.setGname(detail.getGname());
                    expense.setGoodId(detail.getGoodId());
                    expense.setGoodCount((int) detail.getServiceCount());
                    if (detail.getEmployee() != null) {
                        expense.setEmployeeId(detail.getEmployee().getId());
                    }
                    expenses.add(expense);
                }
            }
        } else {
            for (WorkOrderDetail detail : serviceItems) {
                if (detail.getGoodId() == 0) {
                    continue;
                }

                SupplyExpense expense = new SupplyExpense();
                expense.setGname(detail.getGname());
                expense.setGoodId(detail.getGoodId());
                expense.setGoodCount((int) detail.getServiceCount());
                if (detail.getEmployee() != null) {
                    expense.setEmployeeId(detail.getEmployee().getId());
                }
                expenses.add(expense);
            }
        }
        return expenses;
    }

    /**
     * Returns null when there are no goods lines. Otherwise each expense is priced from the
     * grade's goods price times its count, a missing price gives 0 money and 0 points, and the
     * totals become the supply's should-pay and points.
     */
    private Supply getSupply() {
        List<SupplyExpense> expenses = setExpenseDetails();
        if (Fusion.isEmpty(expenses)) {
            return null;
        }

        Supply supply = new Supply();
        int gradeId = customer.getGrade().getId();
        float shouldPay = 0.0f;
        int points = 0;
        for (SupplyExpense expense : expenses) {
            SupplyGoodPrice price = getGoodsPrice(gradeId, expense.getGoodId());
            float shouldPayExpense = price == null ? 0.0f : price.getPrice() * expense.getGoodCount();
            int pointsExpense = price == null ? 0 : price.getPoints() * expense.getGoodCount();

            // Commission uses the line total just computed, so percentage commission on an
            // unpriced good is 0.
            expense.setCommission(getCommission(expense.getGoodId(), expense.getGoodCount(), shouldPayExpense));
            expense.setPoint(pointsExpense);

            shouldPay += shouldPayExpense;
            points += pointsExpense;
        }

        supply.setSupplyExpenses(expenses);
        supply.setShouldPay(shouldPay);
        supply.setPoints(points);

        return supply;
    }

    /**
     * Card-paid part of realPay. For example, balance 80 and realPay 100 give 80; balance 120
     * gives 100; a balance of 0 or less gives 0.
     */
    private float getVipPayValue(){
        float balance = customer.getBalance();
        return balance > 0 ? Math.min(balance, realPay) : 0;
    }

    /**
     * Returns null when every goods line and service line has a positive price for the grade.
     * Otherwise it returns a message naming each unpriced item, and a null grade name reads as
     * non-member. Lines with neither a good nor a service id are ignored.
     */
    public static String checkServicePrice(List<WorkOrderDetail> orderDetails, int gradeId, String gradeName){
        StringBuilder sb = new StringBuilder();
        boolean flag = true;
        sb.append("服务项目：");
        for (WorkOrderDetail detail : orderDetails){
            if(detail.getGoodId()>0){
                SupplyGoodPrice cardCustomerGoodPrice = PreferenceCache.getSupplyGoodPrice(gradeId, detail.getGoodId());
                if(cardCustomerGoodPrice==null||cardCustomerGoodPrice.getPrice()<=0){
                    flag = false;
                    sb.append(detail.getGname()).append("、");
                }
            }else{
                if(detail.getService()!=null&&detail.getService().getId()>0){
                    if(PreferenceCache.getServicePrice(gradeId, detail.getService().getId()) <= 0){
                        flag = false;
                        sb.append(detail.getService().getName()).append("、");
                    }
                }
            }
        }
        sb.append("没有设置对应").append(gradeName == null ? "非会员" : gradeName).append("的价格，不允许结帐");
        return flag ? null:sb.toString();
    }

    /**
     * Flattens all selected orders' lines into a new list, or copies serviceItems when no orders
     * are set.
     */
    public List<WorkOrderDetail> getWorkOrderDetails() {
        List<WorkOrderDetail> orderDetails = new ArrayList<>();
        if(consumeWorkOrders != null){
            for (WorkOrder order : consumeWorkOrders) {
                orderDetails.addAll(order.getOrderDetail());
            }
        }else{
            orderDetails.addAll(serviceItems);
        }
        return orderDetails;
    }

    /**
     * Rebuilds consumeDetails from the work-order lines. Lines without a service or an employee
     * are skipped, and an empty source leaves the previous details untouched.
     */
    public void resetConsumeDetails(){
        if(consumeDetails == null){
            consumeDetails = new ArrayList<>();
        }
        List<WorkOrderDetail> workOrderDetails = getWorkOrderDetails();
        if(workOrderDetails.isEmpty()) {
            return;
        }

        consumeDetails.clear();
        Map<Integer, OnceCardInfo> cardMap = null;
        if (customer != null) {
             cardMap = customer.getRemainCountsMap();
        }

        for (WorkOrderDetail w : workOrderDetails) {
            if(w.getService() == null || w.getEmployee() == null){
                continue;
            }

            ConsumeDetail detail = new ConsumeDetail();
            Service service = w.getService();
            detail.setServiceId(service.getId());
            detail.setSname(service.getName());
            detail.setServiceCount(w.getServiceCount());
            detail.setAssignType(w.getAssignType());
            detail.setEmployeeId(w.getEmployee().getId());
            detail.setEname(w.getEmployee().getName());
            detail.setShouldPay(w.detailShouldPay);
            detail.setRealPay(w.detailRealPay);
            detail.setOffCountsDetail(OnceCardInfo.toListJsonString(w.offDetails));
            // Lines that used card counts record how many were used and, when the customer holds a
            // card for that service, its expiry time.
            if (cardMap != null && w.offCount != 0) {
                detail.setOffCounts(w.offCount);
                OnceCardInfo offCard = cardMap.get(service.getId());
                if (offCard != null) {
                    detail.setOffCountsExpiredTime(offCard.getExpiredTime());
                }
            }

            consumeDetails.add(detail);
        }
    }

    /**
     * Sends the WeChat notice for the consume and supply ids, then goes on to sendSmsFinished
     * whatever the response.
     */
    private void sendWechatMessage(long consumeId, long supplyId) {
        NotificationModel.consumeWechatNotify(mActivity, customer, consumeId, supplyId, 0, response -> sendSmsFinished());
    }

    /**
     * For counts-card customers, collects what the card did not pay for: each undeducted service
     * as a new work-order line, plus the goods lines. These go to a further checkout screen; with
     * nothing left, the screen is left.
     */
    private void sendSmsFinished() {
        List<WorkOrderDetail> consumeDetails = new ArrayList<>();
        if (customer.isCountsCard()) {
             if (!Fusion.isEmpty(countsCardDisableCheckoutDetails)) {
                for (ConsumeDetail consumeDetail : countsCardDisableCheckoutDetails) {
                    Service service = PreferenceCache.getServiceById(consumeDetail.getServiceId());
                    if (null == service) continue;

                    WorkOrderDetail detail = new WorkOrderDetail();
                    detail.setService(service);
                    detail.setServiceCount(consumeDetail.getServiceCount());
                    // Employees come from the cache, or else from serviceItems with the same id;
                    // the line keeps a null employee if neither has it.
                    Employee employee = PreferenceCache.getEmployeeById(consumeDetail.getEmployeeId());
                    if (null == employee) {
                        //如果在缓存中找不到员工，就直接在传入的明细的员工中搜索
                        for (final WorkOrderDetail orderDetail : serviceItems) {
                            if (null != orderDetail.getEmployee() && orderDetail.getEmployee().getId() == consumeDetail.getEmployeeId()) {
                                employee = orderDetail.getEmployee();
                                break;
                            }
                        }
                    }
                    detail.setEmployee(employee);
                    detail.setAssignType(consumeDetail.getAssignType());
                    StringBuilder builder = new StringBuilder();
                    builder.append(service.getName());
                    if (null != detail.getEmployee()) {
                        builder.append("，上钟人员：").append(detail.getEmployee().getItem());
                    }
                    detail.setItem(builder.toString());
                    // Describes count and total minutes. For example, count 2 of a 30-minute
                    // service gives 60 minutes, followed by the assignment type.
                    detail.setDescription(MMCUtil.getFloatToStr(detail.getServiceCount()) + "，次，" +
                            MMCUtil.getFloatToStr(service.getDuration() * detail.getServiceCount()) + "分钟，" +
                            detail.getAssignType().getDescription());
                    consumeDetails.add(detail);
                }
            }
            if (!Fusion.isEmpty(serviceItems)) {
                for (WorkOrderDetail detail : serviceItems) {
                    if (detail.getGoodId() > 0) {
                        consumeDetails.add(detail);
                    }
                }
            }
        }
        // needBack is set from whether anything is left to settle, before checkOverBack navigates,
        // and is set to true again after the follow-up screen opens.
        if (mActivity instanceof DMFragmentActivity) {
            ((DMFragmentActivity) mActivity).needBack = Fusion.isEmpty(consumeDetails);
        }

        checkOverBack();
        if(!Fusion.isEmpty(consumeDetails)){
            mActivity.enter(new CheckOutListFragment(mActivity, consumeDetails));
            if (mActivity instanceof DMFragmentActivity) {
                ((DMFragmentActivity) mActivity).needBack = true;
            }
        }else{
            mActivity.back();
        }
    }

    /**
     * Opens the SMS screen with the consume summary and sends by cloud when the method is 1, by
     * remote when it is 2, and locally otherwise or when system sending is on. Closing the screen
     * leads on to the WeChat notice.
     */
    private void sendConsumeNotificationSms(final Consume consume, final JSONObject supplyObject) {
        //获取短信发送方式
        int sendMethod = SmsSettingsListFragment.getInstance(mActivity).getSmsSendMethod();
        boolean directSend = PreferenceCache.sendSmsBySystem(mActivity);
        Sms sms = new Sms();
        if (isPointConsume) {
            sms.setPoints(points);
        } else {
            // When goods were sold, the balance comes from the server's supply object, which is
            // read as the later of the two balances.
            if (supplyObject != null) {
                sms.setMoneyAfterConsume(supplyObject.getFloatValue("moneyAfterConsume"));
            }else{
                sms.setMoneyAfterConsume(moneyAfterConsume);
            }
            sms.setRealPay(realPay);
            sms.setThistimeArrears(consumeDebt);
        }
        sms.setPointAfterConsume(consume.getPointsAfterConsume());
        sms.setSmsType(SmsType.CONSUME);
        //短信中显示次卡可核销的明细
        if (countsCardEnableCheckoutDetails != null) {
            consume.setConsumeDetail(countsCardEnableCheckoutDetails);
        }
        sms.consumeDetails = consume.getConsumeDetailContentDisplay();
        sms.remainDetails = OnceCardInfo.toListDisplay(countsCardRemain);
        SmsListFragment fragment = new SmsListFragment(mActivity, customer, sms, consume.getId(), callback -> {
            int smsId = supplyObject == null ? 0 : supplyObject.getIntValue("id");
            sendWechatMessage(consume.getId(), smsId);
        });
        mActivity.enter(fragment);
        if (!directSend && sendMethod == 1) {
            if (supplyObject != null) {
                fragment.sendSmsByCloud(consume.getId(), supplyObject.getIntValue("id"));
            } else {
                fragment.sendSmsByCloud(consume.getId());
            }
        } else if (!directSend && sendMethod == 2) {
            fragment.sendSmsByRemote();
        } else {
            fragment.sendSmsByLocate();
        }
    }

    private void onCheckoutSuccessSendSms(Consume consume, JSONObject supplyObject) {
        boolean receiveSms = customer.isReceiveSms();
        // Option 2 sends no SMS and 1 asks first. Any other value sends directly, except that a
        // boss checkout always asks. Customers who don't receive SMS go straight to WeChat.
        int sendTimes = Integer.parseInt(PreferenceCache.getStoreOption(Option.CONSUME_SMS));
        if (receiveSms && sendTimes != 2) {
            if (sendTimes == 1 || bossCheckout /*老板开单始终进行提示*/) {
                ConfirmDialog.open(mActivity, "是否要给用户发送消费提醒短信？", result -> {
                    if (result) {
                        sendConsumeNotificationSms(consume, supplyObject);
                    } else {
                        int smsId = supplyObject == null ? 0 : supplyObject.getIntValue("id");
                        sendWechatMessage(consume.getId(), smsId);
                    }
                });
            } else {
                //该分支中是非老板开单且非始终提示的状态
                //用户接收短信，直接发送短信
                sendConsumeNotificationSms(consume, supplyObject);
            }
        } else {
            int smsId = supplyObject == null ? 0 : supplyObject.getIntValue("id");
            sendWechatMessage(consume.getId(), smsId);
        }
    }

    /**
     * Printing runs first and its completion starts the SMS chain. The refresh handler is called
     * right away with the settled orders and does not wait for printing.
     */
    private void onCheckSuccess(Consume consume, JSONObject object) {
        printConsumeTicket(o -> {
            onCheckoutSuccessSendSms(consume, object);
        });

        if (handler != null) {
            handler.onRefreshRequest(consumeWorkOrders);
        }
    }

    /**
     * Drops the settled orders from the full list and leaves the screen once none remain. It then
     * asks the activity to step back a number of levels chosen by the static isRecharge flag and
     * by whether a second payment was used, and it resets that flag.
     */
    private void checkOverBack() {
        if (consumeWorkOrders != null && allWorkOrders != null) {
            allWorkOrders.removeAll(consumeWorkOrders);
            if (allWorkOrders.size() == 0) {
                mActivity.back();
            }
        }

        if (!ConsumeManagerListFragment.isRecharge) {
            if (payment == null) {
                mActivity.notifyBackToPreviousLevel(mActivity, 3);
            } else {
                mActivity.notifyBackToPreviousLevel(mActivity, 4);
            }
        } else {
            ConsumeManagerListFragment.isRecharge = false;
            if (payment == null) {
                mActivity.notifyBackToPreviousLevel(mActivity, 2);
            } else {
                mActivity.notifyBackToPreviousLevel(mActivity, 3);
            }
        }
    }

    /**
     * A second payment of type SQB on a normal or points card is handed to the callback as an
     * amount in hundredths. For example, realPay 120 with card value 100.5 gives
     * (int)(19.5×100+0.5) = 1950. A zero amount, another card type or a null callback checks out
     * directly.
     */
    private void preDoAction(final CommonListActivity activity, final CheckSQBPay callBack) {
        if(payment!=null&&payment.getId()== PaymentType.SQB.getId()){
            int pay = 0;
            if (customer.getGrade().getCardType() == CardType.NORMAL) {
                pay = (int) (((realPay - getVipPayValue()) * 100) + 0.5);
            }else if (customer.getGrade().getCardType() == CardType.POINTS) {
                pay = (int) ((realPay * 100) + 0.5);
            }
            if (pay <= 0 || callBack == null) {
                doAction(activity);
            } else {
                callBack.doSQBPay(pay, "服务消费");
            }
        }else{
            doAction(activity);
        }
    }

    /**
     * 结帐小票打印确认
     */
    private void printConsumeTicket(final CommonListFragment.RefreshRequestHandler refreshHandler) {
        // In linkage mode, a background thread tells the linkage server about this consume;
        // failing to connect only skips the notice.
        if (isLinkageMode()) {
            new Thread() {
                @Override
                public void run() {
                    int serverId = MemCache.getServerId();
                    int storeId = PreferenceCache.getCurrentStoreId(mActivity);
                    LinkageClient client = new LinkageClient(serverId, storeId);
                    if (client.connect()) {
                        client.sendConsumePromptRequestPacket(consumeId);
                        client.sessionClose();
                    }
                }
            }.start();
        }

        XPrinterHelper xPrinter = XPrinterHelper.getInstance();
        xPrinter.changeActivity(mActivity);
        // Print option 2 skips printing, and the chain continues at once.
        if (xPrinter.getConsumePrintOption() == 2) {
            refreshHandler.onRefreshRequest(null);
            return;
        }

        final float secondPayValue = payment != null ? this.secondPayValue : 0;

        // Collects the employee of every line, duplicates included, for the ticket.
        List<Employee> employees = new ArrayList<>();
        if (!Fusion.isEmpty(consumeWorkOrders)) {
            for (WorkOrder order : consumeWorkOrders) {
                if (order == null || Fusion.isEmpty(order.getOrderDetail())) {
                    continue;
                }
                for (WorkOrderDetail detail : order.getOrderDetail()) {
                    if (detail.getEmployee() == null) {
                        continue;
                    }
                    employees.add(detail.getEmployee());
                }
            }
        } else if (!Fusion.isEmpty(serviceItems)) {
            for (WorkOrderDetail detail : serviceItems) {
                if (detail.getEmployee() == null) {
                    continue;
                }
                employees.add(detail.getEmployee());
            }
        }

        if (isLinkageMode()) {
            // In linkage mode the user chooses linkage printing or local printing. Either choice
            // leaves the selector and continues the chain, and backing out also continues it
            // through isBackConfirm.
            LinkageManualSelector selector = new LinkageManualSelector(mActivity, LinkageTaskDialog.REQUEST_FOR_PRINT, new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object object) {
                    mActivity.back();
                    if (((LinkageManualSelector.LinkageManualResult) object).getSelectMode() == LinkageManualSelector.SELECTMODE_LINKAGE) {
                        MMCUtil.syncForcePrompt("联动打印成功");
                    } else {
                        xPrinter.printConsume(employees, customer, moneyBeforeConsume, moneyAfterConsume, shouldPay, realPay, debt, secondPayValue);
                    }
                    refreshHandler.onRefreshRequest(null);
                }
            }) {
                @Override
                public boolean isBackConfirm() {
                    //指定回调函数，作为小票打印，用户无论是打印还是取消
                    //都意味着处理结束
                    refreshHandler.onRefreshRequest(null);
                    return super.isBackConfirm();
                }
            };
            selector.setConsumeId(consumeId);
            mActivity.enter(selector);
        } else {
            // Only a point checkout prints the points value, so the field is cleared here for
            // every other checkout.
            if (!isPointConsume) {
                points = 0;
            }
            xPrinter.doPrintConsume(employees, customer, moneyBeforeConsume, moneyAfterConsume, shouldPay, realPay, debt, secondPayValue, points, refreshHandler);
        }
    }

    public boolean isLinkageMode() {
        return isLinkageMode;
    }

    public void setLinkageMode(boolean isLinkageMode) {
        this.isLinkageMode = isLinkageMode;
    }

    public void setAaCheckoutOrder(AACheckoutOrder aaCheckoutOrder) {
        this.aaCheckoutOrder = aaCheckoutOrder;
    }

    /**
     * The order serial is sent both as a request header and on the consume.
     */
    public void setSqbOrderSn(String sqbOrderSn) {
        this.sqbOrderSn = sqbOrderSn;
    }

    /**
     * Sends the force header instead of the card password and always asks before sending an SMS.
     */
    public void setBossCheckout(boolean bossCheckout) {
        this.bossCheckout = bossCheckout;
    }

    /**
     * Called with consumeWorkOrders once checkout succeeds.
     */
    public void setHandler(CommonListFragment.RefreshRequestHandler handler) {
        this.handler = handler;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPointConsume(boolean isPointConsume) {
        this.isPointConsume = isPointConsume;
    }

    public void setConsumeDetails(List<ConsumeDetail> consumeDetails) {
        this.consumeDetails = consumeDetails;
    }

    public void setShouldPay(float shouldPay) {
        this.shouldPay = shouldPay;
    }

    public void setRealPay(float readPay) {
        this.realPay = readPay;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDebt(float debt) {
        this.debt = debt;
    }

    public void setSecondPayValue(float secondPayValue) {
        this.secondPayValue = secondPayValue;
    }

    /**
     * Reprices each detail from the first price entry for its service. For example, price 80, 3
     * points and count 2.5 give 200 and (int)7.5 = 7. A count of exactly 0.5 uses the half-time
     * price and points when configured. Details with no price entry keep their old value and add
     * nothing to the total.
     */
    public void resetShouldPay(List<ServicePrice> prices) {
        float value = 0;
        for (ConsumeDetail detail : consumeDetails) {
            int serviceId = detail.getServiceId();
            float serviceCount = detail.getServiceCount();
            for (ServicePrice price : prices) {
                if (price.getService().getId() == serviceId) {
                    float detailRealPayPrice;
                    int consumePoints;
                    if (0.5 == serviceCount) {
                        //判断当前服务商品是否有半次的折扣核销设置
                        HalfPrice data = MMCUtil.getHalfPrice(PreferenceCache.getServiceById(serviceId));
                        //获取该服务商品的充次的半次价对象
                        HalfPriceFeature halfPriceFeature = MMCUtil.getHalfPriceFeatureByCardTypeId(data, serviceId, price.getGrade().getId());
                        if (halfPriceFeature != null) {
                            detailRealPayPrice = halfPriceFeature.getHalfTimePrice();
                            consumePoints = halfPriceFeature.getIntegration();
                        } else {
                            detailRealPayPrice = price.getPrice() * serviceCount;
                            //积分取整
                            consumePoints = (int)(serviceCount * price.getPoints());
                        }
                    } else {
                        detailRealPayPrice = price.getPrice() * serviceCount;
                        //积分取整
                        consumePoints = (int)(serviceCount * price.getPoints());
                    }

                    value += detailRealPayPrice;
                    detail.setShouldPay(detailRealPayPrice);
                    detail.setPoints(consumePoints);
                    break;
                }
            }
        }

        setShouldPay(value);
    }

    /**
     * Both lists are kept by reference; checkOverBack later removes the settled orders from
     * allWorkOrders.
     */
    public void setWorkOrder(List<WorkOrder> allWorkOrders, List<WorkOrder> consumeWorkOrders) {
        this.allWorkOrders = allWorkOrders;
        this.consumeWorkOrders = consumeWorkOrders;
    }

    public void setServiceItems(List<WorkOrderDetail> serviceItems) {
        this.serviceItems = serviceItems;
    }

    /**
     * Result of countCardPreCheckout: the detail parts the customer's cards can cover and the
     * parts they can't; countsCardRemain holds the card counts left after that deduction.
     */
    private List<ConsumeDetail> countsCardEnableCheckoutDetails, countsCardDisableCheckoutDetails;
    private List<OnceCardInfo> countsCardRemain;

    /**
     * Submits the counts-card part. Closed orders go in the criteria list, partly used orders are
     * updated with their leftover lines, and the consume is booked entirely on the card at the
     * deductible details' should-pay.
     */
    private void countCardCheckout() {
        if (doUpdateAACheckout(mActivity)) return;
        String workOrderCriteria = null;
        if (!Fusion.isEmpty(consumeWorkOrders)) {
            List<Integer> ids = new ArrayList<>();
            // When every counted item is deductible, the orders are closed whole. Orders with id
            // -1 are left out of the criteria list.
            if (Fusion.isEmpty(countsCardDisableCheckoutDetails)) {
                for (WorkOrder order : consumeWorkOrders) {
                    if (order.getId() == -1) continue;
                    ids.add(order.getId());
                }
            } else {
                // 复制一份可核销明细，按服务、员工和指派类型从工单明细中扣除已核销的次数
                List<ConsumeDetail> tmpEnableCheckDetails = MMCUtil.copyList(countsCardEnableCheckoutDetails, ConsumeDetail.class);

                for (WorkOrder order : consumeWorkOrders) {
                    List<WorkOrderDetail> details = order.getOrderDetail();
                    for (WorkOrderDetail workOrderDetail : details) {
                        if (workOrderDetail.getService() == null || workOrderDetail.getGoodId() > 0) {
                            continue;
                        }
                        int serviceId = workOrderDetail.getService().getId();
                        int employeeId = workOrderDetail.getEmployee().getId();
                        AssignType type = workOrderDetail.getAssignType();
                        float count = workOrderDetail.getServiceCount();
                        // 在可核销的列表中查找该项目，找到则扣减次数
                        for (ConsumeDetail consumeDetail : tmpEnableCheckDetails) {
                            if (consumeDetail.getServiceCount() == 0) {
                                continue;
                            }
                            if (serviceId == consumeDetail.getServiceId() && employeeId == consumeDetail.getEmployeeId() &&
                                    type == consumeDetail.getAssignType()) {
                                float remove = consumeDetail.getServiceCount();
                                if (count >= remove) {
                                    count -= remove;
                                    consumeDetail.setServiceCount(0);
                                } else {
                                    consumeDetail.setServiceCount(remove - count);
                                    count = 0;
                                }
                                if (count == 0) break;
                            }
                        }
                        // 工单明细中剩余未核销的次数
                        workOrderDetail.setServiceCount(count);
                    }
                }
                // 重新缓存一份需要更新的工单，放到所需更新工单集合中
                if (countsCardNeedUpdateOrders == null) {
                    countsCardNeedUpdateOrders = new ArrayList<>();
                } else {
                    countsCardNeedUpdateOrders.clear();
                }
                // 删除次数已为0的明细；明细全部删除的工单随本次结帐提交，其余工单单独更新
                for (WorkOrder order : consumeWorkOrders) {
                    // Removes lines with no count left; i is stepped back so that the element
                    // shifted into slot i is not skipped.
                    for (int i = 0; i < order.getOrderDetail().size(); i++) {
                        if (!(order.getOrderDetail().get(i).getServiceCount() > 0)) {
                            order.getOrderDetail().remove(i);
                            i--;
                        }
                    }
                    // Orders with every line used up are closed by this consume, while the others
                    // are updated separately. No check against -1 is made here.
                    if (Fusion.isEmpty(order.getOrderDetail())) {
                        ids.add(order.getId());
                    } else {
                        countsCardNeedUpdateOrders.add(order);
                    }
                }
                // Order updates are sent before the consume and are not waited for.
                countCardUpdateWorkOrder();
            }

            if (!Fusion.isEmpty(ids)) {
                workOrderCriteria = JSON.toJSONString(ids);
            }
        }

        float total = 0;
        for (ConsumeDetail detail : countsCardEnableCheckoutDetails) {
            total += detail.getShouldPay();
        }
        shouldPay = total;
        realPay = total;

        Consume consume = new Consume();
        consume.setConsumeDetail(countsCardEnableCheckoutDetails);
        consume.setCustomerId(customer.getId());
        consume.setGradeId(customer.getGrade().getId());
        consume.setMajorPaymentType(PaymentType.VIP);
        consume.setMajorPaymentId(PaymentType.VIP.getId());
        consume.setMajorPaymentValue(realPay);
        consume.setShouldPay(shouldPay);
        consume.setRealPay(realPay);
        consume.setRemark(remark);
        consume.setSn(checkout_serial);

        ConsumeModel consumeModel = ApiModel.Builder.getInstance(ConsumeModel.class)
                .context(mActivity)
                .progress(true).get();
        consumeModel.create(consume, null, workOrderCriteria, customer.getPasswd(), new DefaultApiCallback<SMSDataResponse<Consume>>() {
            @Override
            public void syncSuccess(SMSDataResponse<Consume> response) {
                onCountCardCheckoutSuccess(response);
            }
        });
    }

    private List<WorkOrder> countsCardNeedUpdateOrders;

    /**
     * Sends one update per partly used order and refreshes the order views after each succeeds.
     */
    private void countCardUpdateWorkOrder() {
        if (Fusion.isEmpty(countsCardNeedUpdateOrders)) return;
        for (WorkOrder order : countsCardNeedUpdateOrders) {
            ApiModel.Builder.getInstance(WorkOrderModel.class)
                    .get().update(order, new DefaultApiCallback<DataResponse<WorkOrder>>() {
                @Override
                public void syncSuccess(DataResponse<WorkOrder> response) {
                    HomeActivity.notifyOrderChange();
                }
            });
        }
    }

    /**
     * A non-OK code shows the server message and stops the chain. Otherwise the dialog shows the
     * counts left, or says none are left when the display text is empty, and confirming continues
     * with onCheckSuccess without a supply object.
     */
    private void onCountCardCheckoutSuccess(SMSDataResponse<Consume> response) {
        HomeActivity.notifyEmployeeChange();
        HomeActivity.notifyOrderChange();
        if (response.getCode() != IResponseCode.RC_OK) {
            MMCUtil.syncPrompt(response.getResult());
            return;
        }
        StringBuilder builder = new StringBuilder("结账成功！次卡内余额：");
        String remained = OnceCardInfo.toListDisplay(countsCardRemain);
        if (Fusion.isEmpty(remained)) remained = "无剩余次数。";
        builder.append(remained);
        SimpleConfirmDialog dialog = new SimpleConfirmDialog(mActivity, result -> onCheckSuccess(response.getObject(), null));
        dialog.setContent(builder.toString());
        dialog.setCancelString(null);
        dialog.show();
    }

    /**
     * Sums counts per service, so A 1, A 0.5 and B 2 give A1.5次 and B2次. Each service is named by
     * the last detail seen, and the output order follows HashMap iteration, not the input order.
     */
    public static String parserConsumeDetailsDisplay(List<ConsumeDetail> details) {
        if (Fusion.isEmpty(details)) return "";
        Map<Integer, Float> countMap = new HashMap<>();
        Map<Integer, String> nameMap = new HashMap<>();
        for (ConsumeDetail detail : details) {
            int serviceId = detail.getServiceId();
            float count = detail.getServiceCount();
            if (countMap.containsKey(serviceId)) {
                Float countBef = countMap.get(serviceId);
                countBef = countBef == null ? 0 : countBef;
                count += countBef;
            }
            countMap.put(serviceId, count);
            nameMap.put(serviceId, detail.getSname());
        }
        StringBuilder payDetailsBuilder = new StringBuilder();
        for (int serviceId : countMap.keySet()) {
            if (payDetailsBuilder.length() > 0) {
                payDetailsBuilder.append("，");
            }
            payDetailsBuilder.append(nameMap.get(serviceId));
            Float countBef = countMap.get(serviceId);
            payDetailsBuilder.append(MMCUtil.getFloatToStr(countBef == null ? 0 : countBef)).append("次");
        }
        return payDetailsBuilder.toString();
    }

    /**
     * Receives the amount in hundredths worked out in preDoAction, together with a title for the
     * payment.
     */
    public interface CheckSQBPay {
        void doSQBPay(int amount, String title);
    }
}
