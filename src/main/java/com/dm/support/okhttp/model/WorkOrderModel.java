/*
 * Sends work-order list, create, update and delete requests through a WorkOrderApi service and
 * reports each outcome to an ApiCallback. list and delete reset the inherited apiInstance, fill
 * the shared paramsBuilder and hand the call to the inherited execute. create and update instead
 * start from the default parameter map, add the work order as JSON and subscribe themselves. Their
 * network work runs on the io scheduler and the callback runs on the Android main thread.
 */
package com.dm.support.okhttp.model;

import android.support.annotation.NonNull;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WorkOrder;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.WorkOrderApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class WorkOrderModel extends AbstractNetModel<WorkOrderApi> {

    private static final String field_work_order = "workorder";
    private static final String field_kn_model = "knPhone";

    protected WorkOrderModel() {
    }

    public void list(@NonNull ApiCallback<QueryResponse<WorkOrder>> callback){
        // apiInstance is read on the next line, so it must be reset before the request is built.
        resetApiInstance();
        execute(apiInstance.queryList(paramsBuilder.resetPageDefault().build()),callback);
    }

    public void create(WorkOrder workOrder, @NonNull ApiCallback<DataResponse<WorkOrder>> callback){
        Map<String,String> param = getApiDefaultParam();
        param.put(field_work_order,workOrder.toJSONString());
        // The knPhone flag is sent as "1" only when MemCache reports a mini-program value of
        // exactly 1; any other value leaves the key out of the request.
        if(MemCache.getMiniProgram() == 1){
            param.put(field_kn_model,"1");
        }
        RetrofitUtils.get(WorkOrderApi.class)
                .create(parseRequestBody(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<WorkOrder>>(context,callback,progress){
                    @Override
                    public void onNext(DataResponse<WorkOrder> response) {
                        // Only RC_OK reaches syncSuccess, which gets the whole response; any other
                        // code calls syncFailed with no arguments, so the server's code is not
                        // passed on here.
                        if(response.getCode() == IResponseCode.RC_OK){
                            callback.syncSuccess(response);
                        }else{
                            callback.syncFailed();
                        }
                    }
                });
    }

    public void update(WorkOrder workOrder, @NonNull ApiCallback<DataResponse<WorkOrder>> callback){
        Map<String,String> param = getApiDefaultParam();
        // Unlike create, update sends the work order's id as a separate "id" field next to the
        // JSON body, built with String.valueOf, so an id of 42 is sent as "42".
        param.put("id",String.valueOf(workOrder.getId()));
        param.put(field_work_order,workOrder.toJSONString());
        if(MemCache.getMiniProgram() == 1){
            param.put(field_kn_model,"1");
        }
        RetrofitUtils.get(WorkOrderApi.class)
                .update(parseRequestBody(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<WorkOrder>>(context,callback,progress){
                    @Override
                    public void onNext(DataResponse<WorkOrder> response) {
                        if(response.getCode() == IResponseCode.RC_OK){
                            callback.syncSuccess(response);
                        }else{
                            callback.syncFailed();
                        }
                    }
                });
    }

    public void delete(int workOrderId, int cancel, @NonNull ApiCallback<ApiResponse> callback){
        resetApiInstance();
        // The builder is reset before the "id" and "cancel" values are added, and both ints are
        // sent exactly as the caller passes them.
        execute(apiInstance.delete(paramsBuilder.resetDefault()
                .put("id",workOrderId)
                .put("cancel",cancel)
                .toRequestBody()),callback);
    }
}
