/*
 * Wraps customer operations on CustomerApi: grade changes with a term, lookup by id, paged list
 * queries, debt-deduction lookup and moving a customer from an old card to a new one. The first
 * three methods build their parameters and subscribe to the call themselves, with io-thread work
 * and main-thread delivery. queryDebtDeduct and old2newCard reset apiInstance and go through
 * execute instead. updateGradeWithTerm is the only method that checks the response code before
 * calling back.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Customer;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.CustomerApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class CustomerModel extends AbstractNetModel<CustomerApi> {
    private static final String field_grade_id = "gradeid";
    private static final String field_organization = "organization";
    private static final String field_tel = "tel";
    private static final String field_identity = "identity";
    private static final String field_flag = "flag";
    private static final String field_remark = "remark";
    private static final String field_sn = "sn";
    private static final String field_gender = "gender";
    private static final String field_month = "month";
    private static final String field_day = "day";
    private static final String field_sms = "sms";
    private static final String field_fingerprint = "fingerprint";
    private static final String field_points = "points";
    private static final String field_name = "name";
    private static final String field_lunar = "lunar";
    private static final String field_field = "field";
    private static final String field_term = "term";

    protected CustomerModel() {
    }

    /**
     * The term field is sent as the enum constant's name() and term as its raw number, so a null
     * field throws before any request is built.
     */
    public void updateGradeWithTerm(int customerId, int gradeId, CustomerTerm field, long term, ApiCallback<DataResponse<Customer>> callback) {
        Map<String, String> requestParam = getApiDefaultParam();
        requestParam.put("id", String.valueOf(customerId));
        requestParam.put(field_grade_id, String.valueOf(gradeId));
        requestParam.put(field_field, field.name());
        requestParam.put(field_term, String.valueOf(term));

        RetrofitUtils.get(CustomerApi.class).update(parseRequestBody(requestParam)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiModelObserver<DataResponse<Customer>>(context, callback, progress) {
            @Override
            public void onNext(DataResponse<Customer> response) {
                // Only RC_OK counts as success. Any other code goes to syncFailed with the
                // response's getResult() value, so the callback sees server-side rejections even
                // when the HTTP call itself succeeded.
                if (response.getCode() == IResponseCode.RC_OK) {
                    callback.syncSuccess(response);
                } else {
                    callback.syncFailed(response.getResult());
                }
            }
        });
    }

    public void queryCustomerById(int customerId, ApiCallback<DataResponse<Customer>> callback) {
        Map<String, String> requestParam = getApiDefaultParam();
        requestParam.put("id", String.valueOf(customerId));
        // The response is passed on as is, whatever its code.
        RetrofitUtils.get(CustomerApi.class).queryById(parseRequestBody(requestParam)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiModelObserver<DataResponse<Customer>>(context, callback, progress) {
            @Override
            public void onNext(DataResponse<Customer> response) {
                callback.syncSuccess(response);
            }
        });
    }

    public void queryList(String criteria, ApiCallback<QueryResponse<Customer>> callback) {
        // Starts from the paging defaults and orders by the inherited dateDescending pair,
        // serialized with fastjson. Criteria is attached only when non-empty, so an empty string
        // lists customers without a filter.
        paramsBuilder.resetPageDefault().put("order", JSON.toJSONString(dateDescending));
        if (!Fusion.isEmpty(criteria)) {
            paramsBuilder.put("criteria", criteria);
        }
        RetrofitUtils.get(CustomerApi.class).queryList(paramsBuilder.toRequestBody()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiModelObserver<QueryResponse<Customer>>(context, callback, progress) {
            @Override
            public void onNext(QueryResponse<Customer> response) {
                callback.syncSuccess(response);
            }
        });
    }

    public void queryDebtDeduct(int customerId, ApiCallback<DataResponse<Float>> callback) {
        // resetApiInstance runs before apiInstance is read, as in every execute-based method here;
        // the body holds only the defaults plus the customer id.
        resetApiInstance();
        execute(apiInstance.queryDebtDeduct(paramsBuilder.resetDefault().put("id", customerId).toRequestBody()), callback);
    }

	/**
	 * 旧卡换新卡
	 */
    public void old2newCard(int id, boolean transPoint, String serial, int gradeId, String field, long term, ApiCallback<ApiResponse> callback) {
        // All values go to the API as separate arguments rather than through paramsBuilder;
        // transPoint, serial, gradeId, field and term are passed through unchanged.
        resetApiInstance();
        execute(apiInstance.old2new(id, transPoint, serial, gradeId, field, term), callback);
    }
}
