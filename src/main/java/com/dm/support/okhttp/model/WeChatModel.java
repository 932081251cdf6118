/*
 * Manages WeChat reply settings and keyword replies on a separate service whose base URL is chosen
 * when the class loads. Every call builds a request from getApiTokenParam (getOption sends only
 * the MemCache token), sends it through RetrofitUtils with baseUrl and WeChatApi, runs it on the
 * IO scheduler and handles the answer on the main thread. Answers go to the callback in three
 * tiers: a success test, else the server's result text when Fusion.isEmpty does not flag it, else
 * syncFailed with no message. The success test varies by method: a non-null object, the RC_OK code
 * or a non-empty item list. Each observer also receives callback and the inherited progress field.
 */
package com.dm.support.okhttp.model;

import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WeChatOption;
import com.dm.mms.entity.WeChatReply;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.WeChatApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;
import com.dm.support.okhttp.inter.DefaultApiCallback;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.cache.PreferenceCache;

import java.util.List;
import java.util.Map;

public class WeChatModel extends ApiModel {

    /**
     * Evaluated once, when the class is initialised: debug builds use a constant test address, and
     * others read the account service from PreferenceCache with the application context. Because
     * it is static final, a later change to that preference is not seen by this class.
     */
    private static final String baseUrl = MMCUtil.isDebug ? "https://test.store-service.example/mml/" : PreferenceCache.getAccountService(DmBTSPPApplication.getContext());

    /**
     * Request parameter keys shared by setOption and the reply methods.
     */
    private static final String field_welcome = "welcome";
    private static final String field_member = "member";
    private static final String field_service = "service";
    private static final String field_keyword = "keyword";
    private static final String field_content = "content";

    protected WeChatModel() {
    }

    /**
     * Passes the token directly to WeChatApi rather than building a parameter map.
     */
    public void getOption(final ApiCallback<WeChatOption> callback) {
        RetrofitUtils.get(baseUrl, WeChatApi.class).getOption(MemCache.getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<DataResponse<WeChatOption>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<WeChatOption> responseMessage) {
                        // Success is judged by a non-null object alone; the response code is not
                        // checked.
                        if (responseMessage.getObject() != null) {
                            callback.syncSuccess(responseMessage.getObject());
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * member and service are sent as "1" or "0"; for example member=true and service=false give
     * member="1" and service="0". A null or empty welcome leaves the welcome key out of the
     * request.
     */
    public void setOption(boolean member, boolean service, String welcome, final DefaultApiCallback<WeChatOption> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put(field_member, String.valueOf(member ? 1 : 0));
        paramMap.put(field_service, String.valueOf(service ? 1 : 0));
        if (!Fusion.isEmpty(welcome)) {
            paramMap.put(field_welcome, welcome);
        }
        RetrofitUtils.get(baseUrl, WeChatApi.class).setOption(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<DataResponse<WeChatOption>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<WeChatOption> responseMessage) {
                        // Here the code decides success, so syncSuccess can receive a null object
                        // when the server returns RC_OK without one.
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess(responseMessage.getObject());
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * Asks for page "-1" and treats an empty list as failure, so a store with no replies gets
     * syncFailed rather than an empty list.
     */
    public void queryWeChatReplyList(final ApiCallback<List<WeChatReply>> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put("page", "-1");
        RetrofitUtils.get(baseUrl, WeChatApi.class).queryReplyList(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<QueryResponse<WeChatReply>>(context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<WeChatReply> responseMessage) {
                        if (!Fusion.isEmpty(responseMessage.getItems())) {
                            callback.syncSuccess(responseMessage.getItems());
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * The keyword is left out when empty, while content is always put, whatever its value. Success
     * is a non-null returned reply.
     */
    public void createWeChatReply(String keyWord, String content, final ApiCallback<WeChatReply> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        if (!Fusion.isEmpty(keyWord)) {
            paramMap.put(field_keyword, keyWord);
        }
        paramMap.put(field_content, content);
        RetrofitUtils.get(baseUrl, WeChatApi.class).createReply(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<DataResponse<WeChatReply>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<WeChatReply> responseMessage) {
                        if (responseMessage.getObject() != null) {
                            callback.syncSuccess(responseMessage.getObject());
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * Same as createWeChatReply, plus the reply id sent as a decimal string to say which reply is
     * replaced.
     */
    public void updateWeChatReply(int replyId, String keyWord, String content, final ApiCallback<WeChatReply> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put("id", String.valueOf(replyId));
        if (!Fusion.isEmpty(keyWord)) {
            paramMap.put(field_keyword, keyWord);
        }
        paramMap.put(field_content, content);
        RetrofitUtils.get(baseUrl, WeChatApi.class).updateReply(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<DataResponse<WeChatReply>>(context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<WeChatReply> responseMessage) {
                        if (responseMessage.getObject() != null) {
                            callback.syncSuccess(responseMessage.getObject());
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * Sends only the id. Success is the RC_OK code, and syncSuccess is called with no argument.
     */
    public void deleteWeChatReply(int replyId, final ApiCallback<?> callback) {
        Map<String, String> paramMap = getApiTokenParam();
        paramMap.put("id", String.valueOf(replyId));
        RetrofitUtils.get(baseUrl, WeChatApi.class).deleteReply(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse responseMessage) {
                        if (responseMessage.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess();
                        } else if (!Fusion.isEmpty(responseMessage.getResult())) {
                            callback.syncFailed(responseMessage.getResult());
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }
}
