/*
 * Manages discount activities through OfferApi: create, read, list, update, delete and enabling.
 * Every method follows the same order: resetApiInstance(), then a body built on the inherited
 * paramsBuilder starting from a reset call, then execute() with the callback, so each request is
 * assembled on the shared builder and api instance of this model.
 */
package com.dm.support.okhttp.model;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.discount.entity.DiscountActivityEntity;
import com.dm.support.okhttp.api.OfferApi;
import com.dm.support.okhttp.inter.ApiCallback;

public class OfferModel extends AbstractNetModel<OfferApi> {

    protected OfferModel() {
    }

    /**
     * The whole DiscountActivityEntity is put under the single key activity, while update sends
     * its fields one by one.
     */
    public void create(DiscountActivityEntity activity, ApiCallback<DataResponse<DiscountActivityEntity>> callback) {
        resetApiInstance();
        execute(apiInstance.create(paramsBuilder.resetDefault()
                .put("activity", activity)
                .toRequestBody()), callback);
    }


    public void delete(int id, ApiCallback<ApiResponse> callback) {
        resetApiInstance();
        execute(apiInstance.delete(paramsBuilder.resetDefault()
                .put("id", id)
                .toRequestBody()), callback);
    }

    /**
     * Keys are added across several statements on the shared builder, so toRequestBody must come
     * after the date branch below; getPeriodLoop() must be non-null because name() is called on
     * it.
     */
    public void update(DiscountActivityEntity activity, ApiCallback<ApiResponse> callback) {
        resetApiInstance();
        paramsBuilder.resetDefault()
                .put("id", activity.getId())
                .put("name", activity.getName())
                .put("description", activity.getDescription())
                .put("showInWechat", activity.isShowInWechat())
                .put("enable", activity.isEnable())
                .put("periodLoop", activity.getPeriodLoop().name())
                .put("startTime", activity.getStartTime())
                .put("endTime", activity.getEndTime())
                .put("rules", activity.getRules());
        // Week loops send weekDays and no dates; all other loops send startDate and endDate and no
        // weekDays.
        if (activity.isWeekLoop()) {
            paramsBuilder.put("weekDays", activity.getWeekDays());
        } else {
            paramsBuilder.put("startDate", activity.getStartDate());
            paramsBuilder.put("endDate", activity.getEndDate());
        }
        execute(apiInstance.update(paramsBuilder.toRequestBody()), callback);
    }

    /**
     * Uses resetPageDefault instead of resetDefault and adds no other keys.
     */
    public void queryList(ApiCallback<QueryResponse<DiscountActivityEntity>> callback) {
        resetApiInstance();
        execute(apiInstance.queryList(paramsBuilder.resetPageDefault().toRequestBody()), callback);
    }

    public void query(int id, ApiCallback<DataResponse<DiscountActivityEntity>> callback) {
        resetApiInstance();
        execute(apiInstance.query(paramsBuilder.resetDefault()
                .put("id", id)
                .toRequestBody()), callback);
    }

    public void enable(int id, boolean enable, ApiCallback<ApiResponse> callback) {
        resetApiInstance();
        execute(apiInstance.enable(paramsBuilder.resetDefault()
                .put("id", id)
                .put("enable", enable)
                .toRequestBody()), callback);
    }

    /**
     * ids is sent as given and enable is always true, so this method only enables activities;
     * disabling goes through enable(id, false) one id at a time.
     */
    public void batchEnable(String ids, ApiCallback<ApiResponse> callback) {
        resetApiInstance();
        execute(apiInstance.batchEnable(paramsBuilder.resetDefault()
                .put("ids", ids)
                .put("enable", true)
                .toRequestBody()), callback);
    }
}
