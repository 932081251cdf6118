/*
 * Sends consume and recharge notifications through NotificationApi and decides, per store option,
 * whether a WeChat message is sent after a consume or recharge is created, modified or deleted.
 * The static entry points look up the customer by id, read the store's notification policy,
 * optionally ask the user with a ConfirmDialog, and then call the instance methods on a
 * NotificationModel built for the activity. onOver receives null on every path where no message is
 * sent.
 */
package com.dm.support.okhttp.model;

import android.app.Activity;
import android.content.Context;

import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.SMSDataResponse;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.SecureLog;
import com.dm.mms.enumerate.NotificationPolicyEnum;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.NotificationApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class NotificationModel extends ApiModel {

    protected NotificationModel() {
    }

    public static NotificationModel getInstance(Context context) {
        return ApiModel.Builder.getInstance(NotificationModel.class).context(context).get();
    }

    /**
     * 消费成功，发送消息
     * @param consumeId
     * @param expenseId
     * @param callback
     */
    public void consumeNotify(long consumeId, long expenseId, boolean wechat, int type,ApiCallback<SMSDataResponse<Consume>> callback) {
        NotificationApi api = RetrofitUtils.get(NotificationApi.class);
        Map<String, String> params = getApiDefaultParam();
        // sendWx is only added when wechat is true; rechargeNotify instead always sends it as true
        // or false.
        if(wechat){
            params.put("sendWx", "true");
        }
        // type 1 adds modify=1 and type 2 adds delete=1; any other value, such as 0 for a new
        // record, adds neither.
        if(type == 1){
            params.put("modify", "1");
        }else if(type == 2){
            params.put("delete", "1");
        }
        Observable<SMSDataResponse<Consume>> observable;
        // Routes by which ids are non-zero: expenseId 0 sends consumeSms with id=consumeId;
        // consumeId 0 sends expenseSms with id=expenseId; both non-zero send consumeSmsV2 with
        // consumeid and supplyid. With both 0 the first branch is taken and id=0 is sent.
        if (expenseId == 0) {
            params.put("id", String.valueOf(consumeId));
            observable = api.consumeSms(params);
        } else {
            if (consumeId == 0) {
                params.put("id", String.valueOf(expenseId));
                observable = api.expenseSms(params);
            } else {
                params.put("consumeid", String.valueOf(consumeId));
                params.put("supplyid", String.valueOf(expenseId));
                observable = api.consumeSmsV2(params);
            }
        }
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<SMSDataResponse<Consume>>(context) {
                    @Override
                    public void onNext(SMSDataResponse<Consume> response) {
                        callback.syncSuccess(response);
                    }
                });
    }

    /**
     * 充值成功，发送消息
     *
     * @param logId
     * @param callback
     */
    public void rechargeNotify(long logId,boolean wechat,int type, ApiCallback<SMSDataResponse<SecureLog>> callback) {
        Map<String, String> params = getApiDefaultParam();
        params.put("logid", String.valueOf(logId));
        params.put("sendWx", String.valueOf(wechat));
        if(type == 1){
            params.put("modify", "1");
        }else if(type == 2){
            params.put("delete", "1");
        }
        RetrofitUtils.get(NotificationApi.class).rechargeSms(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<SMSDataResponse<SecureLog>>(context) {
                    @Override
                    public void onNext(SMSDataResponse<SecureLog> response) {
                        callback.syncSuccess(response);
                    }
                });
    }

    /**
     * Called when a notification flow ends; data is null when no message was sent or the customer
     * lookup did not return a customer.
     */
    public interface OnSendOver {
        void onOver(SMSDataResponse<? extends ListItem> data);
    }

    /**
     * 消费发送微信提醒
     * @param activity
     * @param customerId
     * @param type 0= 创建 1=修改 2=删除
     * @param callback
     */
    public static void consumeWechatNotify(Activity activity, int customerId, long consumeId, long supplyId,int type, OnSendOver callback) {
        // The customer is fetched with a CustomerModel built on the application context, and the
        // overload below runs only when the code is RC_OK and a customer is present; otherwise the
        // result text is shown with MMCUtil.syncForcePrompt and onOver gets null.
        CustomerModel customerModel = ApiModel.Builder.getInstance(CustomerModel.class).context(DmBTSPPApplication.getContext()).get();
        customerModel.queryCustomerById(customerId, new DefaultApiCallback<DataResponse<Customer>>() {
            @Override
            public void syncSuccess(DataResponse<Customer> result) {
                if (result.getCode() == IResponseCode.RC_OK && result.getObject() != null) {
                    consumeWechatNotify(activity, result.getObject(), consumeId, supplyId, type,callback);
                } else {
                    MMCUtil.syncForcePrompt(result.getResult());
                    callback.onOver(null);
                }
            }
        });
    }

    public static void consumeWechatNotify(Activity activity, Customer customer, long consumeId, long supplyId,int type, OnSendOver callback) {
        // type 0 reads the WECHAT_AFTER_CONSUME policy and any other type the modify/delete
        // policy, so create and change notifications are configured apart, e.g. type 2 uses
        // WECHAT_AFTER_CONSUME_MODIFY_DELETE.
        NotificationPolicyEnum npe = NotificationPolicyEnum.parser(type == 0? PreferenceCache.getIntegerStoreOption(Option.WECHAT_AFTER_CONSUME)
                : PreferenceCache.getIntegerStoreOption(Option.WECHAT_AFTER_CONSUME_MODIFY_DELETE));
        switch (npe) {
            case DISABLE:
                callback.onOver(null);
                break;
            case ASK:
                // ASK only offers the dialog when customer.isWx() is true; DIRECT below sends
                // without checking isWx().
                if (customer.isWx()) {
                    ConfirmDialog.open(activity, "是否需要发送微信消息？", result -> {
                        if (result) {
                            sendConsumeWechatMessage(activity, consumeId, supplyId,type, callback);
                        } else {
                            callback.onOver(null);
                        }
                    });
                } else {
                    callback.onOver(null);
                }
                break;
            case DIRECT:
                sendConsumeWechatMessage(activity, consumeId, supplyId,type, callback);
                break;
        }
    }

    /**
     * Always sends with wechat=true and passes supplyId as the expense id, so consumeNotify picks
     * its endpoint from which of consumeId and supplyId is non-zero. onOver is called only from
     * the overridden syncSuccess; other outcomes are left to DefaultApiCallback.
     */
    private static void sendConsumeWechatMessage(Activity activity, long consumeId, long supplyId,int type, OnSendOver callback) {
        NotificationModel notificationModel = ApiModel.Builder.getInstance(NotificationModel.class).context(activity).get();
        notificationModel.consumeNotify(consumeId, supplyId, true,type, new DefaultApiCallback<SMSDataResponse<Consume>>() {
            @Override
            public void syncSuccess(SMSDataResponse<Consume> result) {
                callback.onOver(result);
            }
        });
    }

    /**
     * Same flow as the consume lookup by customer id, continuing in the recharge overload.
     */
    public static void rechargeWechatNotify(Activity activity, int customerId, int logId, int type,OnSendOver callback) {
        CustomerModel customerModel = ApiModel.Builder.getInstance(CustomerModel.class).context(DmBTSPPApplication.getContext()).get();
        customerModel.queryCustomerById(customerId, new DefaultApiCallback<DataResponse<Customer>>() {
            @Override
            public void syncSuccess(DataResponse<Customer> result) {
                if (result.getCode() == IResponseCode.RC_OK && result.getObject() != null) {
                    rechargeWechatNotify(activity, result.getObject(), logId, type,callback);
                } else {
                    MMCUtil.syncForcePrompt(result.getResult());
                    callback.onOver(null);
                }
            }
        });
    }

    public static void rechargeWechatNotify(Activity activity, Customer customer, int logId, int type,OnSendOver callback) {
        // type 0 reads WECHAT_AFTER_RECHARGE and other types WECHAT_AFTER_RECHARGE_MODIFY_DELETE;
        // the DISABLE, ASK and DIRECT branches then behave as in the consume case.
        NotificationPolicyEnum npe = NotificationPolicyEnum.parser(type == 0?PreferenceCache.getIntegerStoreOption(Option.WECHAT_AFTER_RECHARGE):PreferenceCache.getIntegerStoreOption(Option.WECHAT_AFTER_RECHARGE_MODIFY_DELETE));
        switch (npe) {
            case DISABLE:
                callback.onOver(null);
                break;
            case ASK:
                if (customer.isWx()) {
                    ConfirmDialog.open(activity, "是否需要发送微信消息？", result -> {
                        if (result) {
                            sendRechargeWechatMessage(activity, logId,type,callback);
                        } else {
                            callback.onOver(null);
                        }
                    });
                } else {
                    callback.onOver(null);
                }
                break;
            case DIRECT:
                sendRechargeWechatMessage(activity, logId,type,callback);
                break;
        }
    }

    /**
     * Public and, unlike the consume sender, accepts a null callback, in which case the recharge
     * message is still sent and the result is dropped.
     */
    public static void sendRechargeWechatMessage(Activity activity, int logId,int type, OnSendOver callback) {
        NotificationModel notificationModel = ApiModel.Builder.getInstance(NotificationModel.class).context(activity).get();
        notificationModel.rechargeNotify(logId, true, type,new DefaultApiCallback<SMSDataResponse<SecureLog>>() {
            @Override
            public void syncSuccess(SMSDataResponse<SecureLog> result) {
                if (callback != null) {
                    callback.onOver(result);
                }
            }
        });
    }

}
