/*
 * Fetches service lists through ServiceApi, either the standard list or the full list, using the
 * same page-default parameters from paramsBuilder.build().
 */
package com.dm.support.okhttp.model;

import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Service;
import com.dm.support.okhttp.api.ServiceApi;
import com.dm.support.okhttp.inter.ApiCallback;

public class ServiceModel extends AbstractNetModel<ServiceApi> {

    protected ServiceModel() {

    }

    public void queryList(ApiCallback<QueryResponse<Service>> callback) {
        resetApiInstance();
        execute(apiInstance.queryList(paramsBuilder.resetPageDefault().build()), callback);
    }

    /**
     * Differs from queryList only in the endpoint called; the parameters are identical.
     */
    public void queryListAll(ApiCallback<QueryResponse<Service>> callback) {
        resetApiInstance();
        execute(apiInstance.queryListAll(paramsBuilder.resetPageDefault().build()), callback);
    }
}
