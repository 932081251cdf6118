/*
 * Queries WeChat customer logs through QueryApi, building each request body with the inherited
 * paramsBuilder rather than a map. The two list methods share the listWechatCustomerLog endpoint
 * and differ only in the style value: listWechatConsumeLog sends "Order" and listWechatRechargeLog
 * sends "Activity", the enum constant names returned by name(). Both pass the whole QueryResponse
 * on RC_OK and call syncFailed with no message otherwise. sumWechatCustomerLog hands back the
 * server's string as it arrives.
 */
package com.dm.support.okhttp.model;

import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.WechatCustomerLog;
import com.dm.mms.enumerate.WechatCustomerLogEnum;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.QueryApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WechatReservationDataModel extends ApiModel {

    /**
     * Key under which the WechatCustomerLogEnum constant name is sent.
     */
    private static final String field_style = "style";

    protected WechatReservationDataModel() {
    }

    /**
     * paramsBuilder is an instance field shared by all three methods, so each call resets it
     * before filling it. toRequestBody is read on the calling thread before subscribe, so the body
     * is settled before the async request starts. page is put last, after resetPageDefault.
     */
    public void listWechatConsumeLog(int page, String criteria, final ApiCallback<QueryResponse<WechatCustomerLog>> callback) {
        paramsBuilder.resetPageDefault().put("criteria", criteria).put(field_style, WechatCustomerLogEnum.Order.name()).put("page",page);
        RetrofitUtils.get(QueryApi.class).listWechatCustomerLog(paramsBuilder.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<WechatCustomerLog>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<WechatCustomerLog> responseMessage) {
                        // Any code other than RC_OK becomes syncFailed with no message, even when
                        // items are present.
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess(responseMessage);
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    public void listWechatRechargeLog(int page, String criteria, final ApiCallback<QueryResponse<WechatCustomerLog>> callback) {
        paramsBuilder.resetPageDefault().put("criteria", criteria).put(field_style, WechatCustomerLogEnum.Activity.name()).put("page",page);
        RetrofitUtils.get(QueryApi.class).listWechatCustomerLog(paramsBuilder.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<WechatCustomerLog>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<WechatCustomerLog> responseMessage) {
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess(responseMessage);
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * Uses resetDefault instead of resetPageDefault and sends only criteria, with no style or
     * page. There is no code check: whatever string arrives, empty included, goes to syncSuccess.
     */
    public void sumWechatCustomerLog(String criteria, final ApiCallback<String> callback) {
        paramsBuilder.resetDefault().put("criteria", criteria);
        RetrofitUtils.get(QueryApi.class).sumWechatCustomerLog(paramsBuilder.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<String>(context, callback, progress) {
                    @Override
                    public void onNext(String response) {
                        callback.syncSuccess(response);
                    }
                });
    }
}
